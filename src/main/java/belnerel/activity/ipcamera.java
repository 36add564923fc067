/*
 * Lists the locally stored camera records (rows of type 'C' in the myequs table) and lets the user
 * open, rename, delete or add them. sql2List fills the shared listitems list from the database,
 * and getView1 binds each entry to a row view. Each change writes to the database and then
 * refreshes the list: a rename or delete edits listitems in place and redraws it, while an add or
 * a returning activity reloads everything. List positions are shifted down by one because position
 * 0 is never treated as a record.
 */
package belnerel.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.menu;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.list.ListView2;
import wc.myView.BaseDrawable;
import wc.myView.BaseForm;

public class ipcamera extends BaseActivity 
{
	
	/**
	 * Set to the most recently created screen in onCreate and never cleared here.
	 */
	static ipcamera instance;
	ListView2 listview;
	
	/**
	 * Shared by the binder, the click handlers and sql2List, so an index into it must match the
	 * list position minus one.
	 */
	ArrayList<ListView2.ListItem1> listitems;
	
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main); 
        
        // setDataAndBody places the list in rview with a top margin of bodytop, so it runs after
        // setFrame; it also builds headattrs, which refHead reads at the end.
        instance=this;
        

        setHandler();
        setFrame();
        setDataAndBody();
        setHead();
        refHead(headattrs[0]);
	}

    
	void setHandler()
	{
		handler=new Handler()
		{
	        public void handleMessage(Message msg)
	        {
	        	// The handler adds no message cases of its own and passes every message to the
	        	// base handler.
	        	int msgwhat=msg.what;

	            super.handleMessage(msg);
	        }
		};
		
	}
	
	void setDataAndBody()
	{
		// A single page, so headattrs has one entry and refHead uses index 0.
		pagenum=1;
		headattrs=new HeadAttr[pagenum];
		
		for(int i=0;i<pagenum;i++)
		{
			headattrs[i]=new HeadAttr();
			// The three slots are left, middle and right header icons; the middle one is empty.
			headattrs[i].iconame=new String[]{"back",null,"add"};
			headattrs[i].title=tools.International("网络摄像机");
		}
		
		sql2List();
		
        listview=new ListView2(this,R.layout.list_record,listitems,null,false);
        // Turns off the list's top refresh, so the loadDataFromTop and loadDataFromBottom
        // callbacks below can stay empty.
        listview.toprefEnable=false;
        {
            rlparams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            rlparams.setMargins(0, bodytop, 0,0);
            listview.setLayoutParams(rlparams);
            rview.addView(listview);
        }
        
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        { 
            public void onItemClick(AdapterView<?> parent,View view,int position,long id) 
            {
            	// Position 0 is skipped and every later position is shifted by one to index
            	// listitems, so position 3 opens the record at index 2.
            	if(position>0)
            	{
            		int pos=position-1;
            		ListView2.ListItem1 item=listitems.get(pos);
            		
            		// The opened screen receives the record's id, id2, name and cid under the keys
            		// id, id2, name and ssid.
            		Intent intent=new Intent(ipcamera.this,alarmGateStudy.class);
            		intent.putExtra("id", item.int1);
            		intent.putExtra("id2", item.int2);
            		intent.putExtra("name", item.title);
            		intent.putExtra("ssid", item.str1);
            		startActivity(intent);
            		app.pageAnim(ipcamera.this);
            	}
            	
            }
        });
        
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
        {
            public boolean onItemLongClick(AdapterView<?> parent,final View view, int position, long id)
            {
            	if(position>0)
            	{
            		position=position-1;
            		final int pos=position;
                	
                	// Choice 0 renames the record and choice 1 deletes it, matching the which
                	// checks below.
                	String[] items=new String[]{"重命名","删除"};
                	items=tools.International(items);
                	menu.select(ipcamera.this,tools.International("操作"), items
    				, new menu.DialogItemSelected()
    				{
    					public void onItemClick(DialogInterface dialog, int which)
    					{
    						if(which==0)
    				        {
    							ListView2.ListItem1 item=listitems.get(pos);
    							
    							BaseForm form=new BaseForm(ipcamera.this);
                	        	BaseForm.Attr attr=form.getAttr();
                	        	attr.num=1;
                	        	attr.names = tools.International(new String[] { "名称", });
                	        	attr.hits = tools.International(new String[] { "自定义名称", });
                	        	// The form starts with the current name so the user can edit it.
                	        	attr.values = tools.International(new String[] { item.title, });
                	        	form.setAttr(attr);
                	        	
                	        	menu.MsgBox(ipcamera.this, tools.International("重命名"), form,new menu.DialogCloseing()
                	    	    {
                	    			public void onClick(DialogInterface dialog, int which)
                	    			{
                	    				// Only the confirm button (1) renames.
                	    				if(which!=1)
                	    					return;
                	    				// The entry is fetched again when the dialog closes, so
                	    				// the new name goes into the entry at pos and is then
                	    				// written to the database.
                	    				ListView2.ListItem1 item=listitems.get(pos);
                	    				EditText et=form.getEditTextByIndex(0);
                	    				item.title=et.getText().toString();
                	    				// Single quotes are doubled so that a name such as O'Neil
                	    				// stays one SQL string literal.
                	    				Pub.getData().sqler.sqlexe("update myequs set name='"+et.getText().toString().replace("'","''")+"' where id="+item.int1);
                	    				listview.refdata();
                	    			}
                	    	    });
    				        	
    				        }
    				        else if(which==1)
    				        {
    				        	//删除设备及其下属记录
    				        	Pub.getData().httpRequest.defence(listitems.get(pos).int2, "", "delete", null);
    				        	// Rows whose parent matches the id are deleted with the camera row
    				        	// itself, and the cached entry is then removed so the list matches
    				        	// without a reload.
    				        	Pub.getData().sqler.sqlexe("delete from myequs where id="+listitems.get(pos).int1+" or parent="+listitems.get(pos).int1);
    				        	listitems.remove(pos);
    				        	listview.refdata();
    				        	
    				        }
    			        
    					}
    			    });
            	}
            	
                // The long press is consumed, so lifting the finger fires no item click.
                return true;
            }
        });
        
        
        listview.setMyFunc(new ListView2.MyFunc()
        {

			public void loadDataFromTop()
			{
				
			}

			public void loadDataFromBottom()
			{
				
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				return getView1(position, convertView, parent);
			}
        	
        });
        
        
	}
	
	
	/**
	 * Rebuilds listitems from scratch, keeping the same list object, so a second call never leaves
	 * duplicates.
	 */
	void sql2List()
	{
		if(listitems==null)
		{
			listitems=new ArrayList<ListView2.ListItem1>();
		}
		listitems.clear();
		
		Pub.getData().sqler.open("myequs", 1);
		// Newest first: the highest id is listed first.
		Pub.getData().sqler.rsqlr("SELECT id,id2,name,cid,curl from myequs where type='C' order by id desc");
		
		while(Pub.getData().sqler.cursor.moveToNext())
        {
			ListView2.ListItem1 item=new ListView2.ListItem1();
			item.int1=Pub.getData().sqler.cursor.getInt(0);
			item.int2=Pub.getData().sqler.cursor.getInt(1);
			item.title=Pub.getData().sqler.cursor.getString(2);
			item.str1=Pub.getData().sqler.cursor.getString(3);
			// A record with id2 5 and cid ABCD gets the subtitle "5：ABCD".
			item.str2=item.int2+"："+item.str1;
        	
        	listitems.add(item);
        }
	}
	
	
	private View getView1(int i, View view, ViewGroup viewgroup)
	{
		
        // A recycled row is reused, so each field is set again below, and the str1 and str3 views
        // are blanked or hidden every time.
        if(view == null)
        	view = getLayoutInflater().inflate(R.layout.list_record, null);
		
        // The tag records which position the row now shows.
        view.setTag(i);
		ListView2.ListItem1 lr=listitems.get(i);
		
		((TextView)view.findViewById(R.id.title)).setText(lr.title);
		((TextView)view.findViewById(R.id.str1)).setText("");
		((TextView)view.findViewById(R.id.str2)).setText(lr.str2);
		((TextView)view.findViewById(R.id.str3)).setVisibility(View.GONE);
		// Each row gets a fresh icon drawable for the type letter C, drawn on the interface's
		// background color.
		BaseDrawable drawable=new BaseDrawable();
		BaseDrawable.Attr attr=drawable.getAttr();
		attr.iconame="C";
		attr.bgcolor=app.getUI().backcolor;
		drawable.setAttr(attr);
		((ImageView)view.findViewById(R.id.img)).setImageDrawable(drawable);
		
		return view;

	}
	
	
	
	
	public void onClick(View v) 
	{
		
    	switch(v.getId())
    	{
	    	// The left header button is handled by the base class.
	    	case (R.id.headleft):
	    		{
	    			super.onClick(v);
	    			return;
	    		}
	    	case (R.id.headright):
	    		{
	    			BaseForm form=new BaseForm(this);
	    			// The id lets the close handler find this form again through the dialog.
	    			form.setId(R.id.form);
		    		rlparams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		    		form.setLayoutParams(rlparams);
		    		BaseForm.Attr attr=form.getAttr();
		    		// Four fields: name, a display-only line at index 1, camera ID and server;
		    		// only indexes 0, 2 and 3 are read on save.
		    		attr.num=4;
		        	attr.names = tools.International(new String[] { "名称", "", "相机ID","服务器",});
		        	attr.hits = tools.International(new String[] { "命名您的摄像机", 
		        			"扫描二维码获取以下信息", "例：ABCD000000EFGH0","例：camera-server.example" });
		        	attr.values = tools.International(new String[] { "", "", "ABCD000000EFGH0","camera-server.example" });
		        	form.setAttr(attr);
		        	
		        	form.getEditTextByIndex(1).setHintTextColor(app.getUI().backcolor);
		        	// Index 1 cannot be typed into, and its hint is drawn in the background color.
		        	form.getEditTextByIndex(1).setFocusableInTouchMode(false);
		        	form.getEditTextByIndex(1).setOnClickListener(new View.OnClickListener()
		        	{
						
						@Override
						public void onClick(View v)
						{
							
						}
					});
		        	
		        	menu.MsgBox(this, "添加摄像机", form, new menu.DialogCloseing()
		    	    {
		    			public void onClick(DialogInterface dialog, int which)
		    			{
		    				
		    				if(which==1)
		    				{
		    					BaseForm form=(BaseForm) ((Dialog)dialog).findViewById(R.id.form);
		    					String name=form.getEditTextByIndex(0).getText().toString();
		    					String cid=form.getEditTextByIndex(2).getText().toString();
		    					String curl=form.getEditTextByIndex(3).getText().toString();
		    					// If any of the three fields is empty, the user is alerted and
		    					// cannotclose keeps the dialog open so the input is not lost.
		    					if("".equals(name) || "".equals(cid) || "".equals(curl))
		    					{
		    						app.alert0("信息不得为空");
		    						menu.cannotclose(dialog);
		    					}
		    					else
		    					{
		    						// The new row takes its area id from the current system info,
		    						// and each text value has its quotes doubled.
		    						Pub.getData().sqler.sqlexe("insert into myequs (type,areaid,name,cid,curl) values ('C',"+Pub.getData().sysInfo.areaid+",'"+name.replace("'","''")+"','"+cid.replace("'","''")+"','"+curl.replace("'","''")+"')");
		    						// After an insert the list is reloaded from the database,
		    						// since the new row's id is not known here.
		    						sql2List();
		    						listview.refSuc();
		    						menu.canclose(dialog);
		    					}
		    					
		    				}
		    				
		    				
		    			}
		    	    });
	    			
	    			break;
	    		}
	    }

	}
	
	
	/**
	 * Only request code 3 with RESULT_OK reloads the list from the database; other results leave
	 * it as it is.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{ 
        //只处理请求码3的成功返回
        if ( resultCode == RESULT_OK && requestCode == 3 ) 
        { 
        	app.log("onActivityResult："+resultCode);
        	
        	sql2List();
        	listview.refdata();
        }
       
    }


}
