/*
 * Shows the stored records of one record type for the current area as a chat-style list, with the
 * newest at the bottom. It loads the latest ten rows from the record table, and pulling down from
 * the top loads ten older ones, keyed on mintime. For each batch, one ad row chosen at random from
 * a JSON ad list is mixed in. Right after creation, a chain of handler messages keeps scrolling to
 * the bottom until the user touches the list. Long-press deletes one record, and the header menu
 * clears all records of this type or opens the repair page.
 */
package belnerel.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.menu;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.list.ListView2;
import wc.list.ListView2.ListItem1;
import wc.myView.BaseDrawable;

@SuppressLint("NewApi") public class chat extends BaseActivity {
	/**
	 * Set in onCreate so that the static sendmsg2 methods can reach the live screen; while it is
	 * null those calls do nothing.
	 */
	static chat instance;
	/**
	 * Taken from the "recordtype" intent extra, default -1; every query, delete and title uses it.
	 */
	int recordtype=-1;
	/**
	 * Holds the stime of the oldest loaded row, and older rows are fetched with stime < mintime.
	 * If no row was loaded, it is set to the current time.
	 */
	String mintime;
	ListView3 listview;
	ArrayList<ListItem1> listitems;
	/**
	 * Turns true on the first touch and never resets, so it ends the auto-scroll loop for good.
	 */
	boolean isTouched=false;
	class Ad
	{
		String img;
		String url;
	}
	/**
	 * Stays null when the ad JSON is the blank result or cannot be parsed, and AddAd then adds
	 * nothing.
	 */
	Ad[] ads;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		instance=this;
		recordtype=getIntent().getIntExtra("recordtype",-1);
		setHandler();		
		setFrame();
		setDataAndBody();
		setHead();
		refHead(headattrs[0]);
		listview.setSelection(listview.getCount()-1);
		
		// Starts the auto-scroll loop: a count of 20 and a 100 ms delay.
		sendmsg2(0,20,100);
	}	
	void setHandler()
	{
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {				
				switch(msg.what)
				{
				// Each message scrolls to the bottom if needed and reposts itself with the count
				// lowered by one. From 20, messages with 19, 18, …, 1 follow, so 20 messages run
				// about 100 ms apart unless a touch stops them.
				case 0:
					if(isTouched==false)
					{						
						if(listview.getFirstVisiblePosition()!=listview.getCount()-1)
							listview.setSelection(listview.getCount()-1);
						// obj is the remaining count, read back through toString, so an Integer 20
						// becomes "20" and then 20.
						int left=Integer.parseInt(msg.obj.toString(), 10);
						left--;
						if(left>0)
							sendmsg2(0,left,100);
					}
					else
						return;
					break;
				case 1:
					listview.refSuc();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	@SuppressLint("NewApi") void setDataAndBody()
	{
		pagenum=1;
		headattrs=new HeadAttr[pagenum];		
		for(int i=0;i<pagenum;i++)
		{
			headattrs[i]=new HeadAttr();
			headattrs[i].iconame=new String[]{"back",null,"menu"};
			headattrs[i].title=RecordType.getRecordParamsByType(recordtype, "name");
		}
		
		//写入广告:
		if(!"{\"result\":\"blank\"}".equals(Pub.getData().sysInfo.ad6json))
		{
			try {
				JSONTokener jsonParser;
				JSONObject jsonObj;
				
				jsonParser = new JSONTokener(Pub.getData().sysInfo.ad6json);
				jsonObj = (JSONObject)jsonParser.nextValue();
				
				JSONArray rows=jsonObj.getJSONArray("rows");
				if(rows.length()>0)
				{
					ads=new Ad[rows.length()];
					for (int i = 0; i < rows.length(); i++) {
						JSONObject ad1 = (JSONObject) rows.get(i);
						// Image paths starting with "../" are made absolute against the configured
						// server host.
						String iconame=ad1.getString("img").replace("../", "http://"+Pub.getData().sysInfo.server+"/");
						String tempurl=ad1.getString("url");
						ads[i]=new Ad();
						ads[i].img=iconame;
						ads[i].url=tempurl;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		listitems=new ArrayList<ListItem1>();
		Pub.getData().sqler.open("record", 1);
		// Takes the ten newest rows. sql2ListByRow inserts each one at index 0, so the list ends
		// up oldest-first. For example, stimes 10:05, 10:03, 10:01 become [10:01, 10:03, 10:05],
		// and mintime ends as 10:01.
		Pub.getData().sqler.rsqlr("SELECT stime,etime,recordtype,from1,from2,to1,to2,result,note1 from record where areaid="+sysinfo.areaid+" and recordtype="+recordtype+" order by stime desc limit 0,10");
		int p=0;
		while(Pub.getData().sqler.cursor.moveToNext())
		{
			sql2ListByRow(Pub.getData().sqler.cursor);
			p++;
		}		
		AddAd(p);
		if(mintime==null)
		{
			SimpleDateFormat   formatter   =   new   SimpleDateFormat   ("yyyy-MM-dd HH:mm:ss");       
			Date   curDate   =   new   Date(System.currentTimeMillis());//获取当前时间       
			mintime   =   formatter.format(curDate);  
		}
		listview=new ListView3(this,R.layout.list_chat,listitems,null,false);
			
			rlparams=new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			rlparams.setMargins(0,bodytop,0,0);
			listview.setLayoutParams(rlparams);
			
			listview.setDividerHeight(0);
			rview.setBackgroundColor(0xfff1f1f1);
			rview.addView(listview);
			listview.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
					// Positions are offset by one against listitems, so position 0 is ignored and
					// position n maps to listitems[n-1].
					if(position>0)
					{
						ListItem1 item=listitems.get(position-1);
						// Ad rows ("m") open their link when they have one; other rows open the
						// image viewer only when their image string is longer than one character.
						if("m".equals(item.str5)&&item.str2.length()>0)
						{
							tools.toLink(chat.this, item.str2, "推广");
						}
						else
						{
							if(item.str4!=null&&item.str4.length()>1)
							{
								Intent intent=new Intent(chat.this,img.class);
								intent.putExtra("url", item.str4);
								startActivity(intent);
								overridePendingTransition(R.anim.zoomin, R.anim.none);
							}
						}
					}
				}
			});
			listview.setOnItemLongClickListener(new OnItemLongClickListener(){
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, final int position, long id) {
					final int pos=position-1;
					// Ad rows get no menu and fall through to false.
					if(pos>=0&&!"m".equals(listitems.get(position-1).str5))
					{
						String[] ops=tools.International(new String[]{"删除"});
						menu.select(chat.this,tools.International("操作"), ops, new menu.DialogItemSelected(){
							@Override
							public void onItemClick(DialogInterface dialog, int which) {
								switch(which)
								{
								case 0:
									ListItem1 item=listitems.get(pos);
									// The stime from the row selects which record to delete,
									// within the same area and type, before the row is removed
									// from the list.
									Pub.getData().sqler.sqlexe("delete from record where areaid="+sysinfo.areaid+" and stime='"+item.stime+"' and recordtype="+recordtype);
									listitems.remove(pos);												
									listview.refdata();
									break;
								}
							}});
						// The menu is shown, so the row's click does not fire as well.
						return true;
					}
					return false;
				}	
			});
			listview.setMyFunc(new ListView2.MyFunc() {
				@Override
				public void loadDataFromTop() {
					Pub.getData().sqler.open("record", 1);
					// Fetches the next ten rows older than mintime. Each one is inserted at the
					// top, and each also pushes mintime further back.
					Pub.getData().sqler.rsqlr("SELECT stime,etime,recordtype,from1,from2,to1,to2,result,note1 from record where areaid="+sysinfo.areaid+" and stime<'"+mintime+"' and recordtype="+recordtype+" order by stime desc limit 0,10");
					int p=0;
					while(Pub.getData().sqler.cursor.moveToNext())
					{
						sql2ListByRow(Pub.getData().sqler.cursor);		
						p++;
					}
					AddAd(p);
					listview.refSuc();
					// Selecting index p puts the first new row in view instead of jumping to the
					// top. When p is 0, nothing older is left, and the user is told so.
					listview.setSelection(p);
					if(p==0)
						app.alert(tools.International("已全部加载"));	
				}
				@Override
				public void loadDataFromBottom() {
				}
				@Override
				public  View getView(int position, View convertView, ViewGroup parent) {	
					return getView1(position, convertView, parent);
				}
			});
	}
	
	/**
	 * Builds one list item from the current cursor row, and every column is read by the index
	 * shown below.
	 */
	void sql2ListByRow(Cursor cursor)
	{
		/*
		SELECT stime,etime,recordtype,from1,from2,to1,to2,result,note1
		       0,    1,    2,         3,    4,    5,  6,  7,     8
		 */
		mintime=Pub.getData().sqler.cursor.getString(0);
		ListItem1 item=new ListItem1();	
		item.str1=RecordType.getRecordStr1(cursor);
		item.str2=RecordType.getRecordContent(cursor,true);
		item.str3=RecordType.getIconame(cursor);
		item.str4=RecordType.getRecordImage(cursor);
		item.str5=RecordType.getRecordPos(cursor);
		item.stime=cursor.getString(0);
		item.int1=cursor.getInt(2);
		// The background colour text must be a decimal integer, or parseInt throws.
		item.int2=Integer.parseInt(RecordType.getBgcolor(cursor),10);
		listitems.add(0,item);		
	}
	void AddAd(int p)
	{
		// Adds nothing when the batch was empty or no ads were parsed.
		if(p>0&&ads!=null&&ads.length>0)
		{
			Random random=new Random();
			int index=random.nextInt(ads.length);
			ListItem1 item=new ListItem1();	
			item.str2=ads[index].url;
			item.str4=ads[index].img;
			item.str5="m";
			// pos starts in 0..p-1; values up to 5 are mirrored to p-pos, which keeps the ad among
			// the new rows. With p=10, a draw of 3 gives 7 and a draw of 8 stays 8. With p=3,
			// draws 0, 1, 2 give 3, 2, 1, where 3 places the ad right after the new rows.
			int pos=random.nextInt(p);
			if(pos<=5)
			{
				pos=p-pos;
			}
			listitems.add(pos,item);	
		}
	}
	/**
	 * Picks the row layout from str5: "r" uses the right-side layout, "l" the left-side one, and
	 * anything else, ad rows included, the middle layout.
	 */
	private  View getView1(int position, View convertView, ViewGroup parent) { 
		View rowView; 
		ListItem1 _listitem=listitems.get(position);
			if("r".equals(_listitem.str5))
			{
				rowView = getLayoutInflater().inflate(R.layout.list_chat_right, null); 
			}
			else if("l".equals(_listitem.str5))
			{
				rowView = getLayoutInflater().inflate(R.layout.list_chat, null); 
			}
			else
			{
				rowView = getLayoutInflater().inflate(R.layout.list_chat_mid, null); 
				ImageView img=(ImageView)rowView.findViewById(R.id.img);
				// Middle rows show only a centred image 5 × dp10 narrower than the screen. They
				// return early, without a tag or text binding.
				rlparams=new LayoutParams(app.getUI().screenWidth-dp10*5,LayoutParams.WRAP_CONTENT);
				rlparams.addRule(RelativeLayout.CENTER_IN_PARENT);
				img.setLayoutParams(rlparams);
				img.setMaxWidth(app.getUI().screenWidth-dp10*5);
				img.setMaxHeight(app.getUI().screenHeight-dp10*5);
				app.loadImage(img, _listitem.str4, false);				
				// An empty link string hides the str1 view on the middle row.
				if("".equals(_listitem.str2))
				{
					TextView str1=(TextView)rowView.findViewById(R.id.str1);
					str1.setVisibility(View.INVISIBLE);
				}
				return rowView;
			}
		
		rowView.setTag(position);
		TextView str1=(TextView)rowView.findViewById(R.id.str1);
		str1.setText(_listitem.str1);

		TextView str2=(TextView)rowView.findViewById(R.id.str2);
		str2.setText(Html.fromHtml(_listitem.str2));//显示html格式的字符
										
		ImageView img1=(ImageView)rowView.findViewById(R.id.img);
		BaseDrawable drawable=new BaseDrawable();
		BaseDrawable.Attr attr=drawable.getAttr();
		// Right-side rows always draw the "photo" icon on white at factor 0.8; the other rows use
		// the row's own icon name and colour.
		if("r".equals(_listitem.str5))
		{
			attr.iconame="photo";
			attr.bgcolor=0xffffffff;
			attr.k=0.8f;
		}
		else
		{
			attr.iconame=_listitem.str3;
			attr.bgcolor=_listitem.int2;
		}
		drawable.setAttr(attr);
		img1.setImageDrawable(drawable);

		ImageView img=(ImageView)rowView.findViewById(R.id.img2);
		// An empty image string collapses img2 so that it takes no space.
		if("".equals(_listitem.str4))
		{
			img.setVisibility(View.GONE);
		}
		else
		{
			img.setVisibility(View.VISIBLE);
			app.loadImage(img, _listitem.str4, false);
		}
		
		return rowView; 
	} 
	
	
	/**
	 * Static entry point that posts a message to the live instance; it does nothing before
	 * onCreate has set instance.
	 */
	public static void sendmsg2(int what,Object obj,int delay)
	{
		if(instance!=null)
		{
			instance.sendmsg(what, obj, delay);
		}
	}
	public static void sendmsg2(int what,Object obj,String txt,int delay)
	{
		if(instance!=null)
		{
			instance.sendmsg(what, obj, delay);
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.headleft:
			finish();
			overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			break;
		case R.id.headright:
			String[] ops;
			// The second option, "报修", is offered only for record type 3, so the default branch
			// below can only be reached there.
			if(recordtype==3)
			{
				ops=tools.International(new String[]{"清空","报修"});				
			}
			else
			{
				ops=tools.International(new String[]{"清空"});
			}
			menu.select(chat.this,tools.International("操作"), ops, new menu.DialogItemSelected(){
				@Override
				public void onItemClick(DialogInterface dialog, int which) {
					switch(which)
					{
					case 0:
						// Deletes every record of this area and type, then empties the list in
						// memory to match.
						Pub.getData().sqler.sqlexe("delete from record where areaid="+sysinfo.areaid+" and recordtype="+recordtype);
						listitems.clear();
						listview.refdata();
						break;
					default:
						chat.super.toPage(chat.this,repair.class);
						break;
					}
				}});
			break;
		}	
	}
	
	/**
	 * Wraps ListView2 only so that any touch sets isTouched before normal touch handling runs.
	 */
	class ListView3 extends ListView2
	{

		public ListView3(Context context, int resource, List<ListItem1> datas,
				View head,boolean bottomref) {
			super(context, resource, datas, head,bottomref);
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(isTouched==false)
				isTouched=true;
			return super.onTouch(v, event);
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back closes the screen with the same slide animation as the header's back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}	
}
