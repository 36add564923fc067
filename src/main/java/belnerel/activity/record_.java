package belnerel.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.HttpRequest;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.menu;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.list.ListView2;
import wc.list.ListView2.ListItem1;
import wc.myView.BaseDrawable;

public class record_ extends BaseActivity {
	static record_ instance=null;
	ListView2 listview;//消息首页面
	ArrayList<ListItem1> listitems;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Set before setHandler so the static sendmsg2 can reach this activity.
		instance=this;
		setHandler();
		setFrame();
		setDataAndBody();
		setHead();
		refHead(headattrs[0]);
		if(app.getInstance().nm!=null){
			app.getInstance().nm.cancelAll();
		}
	}

	void setHandler(){
		handler=new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
				case -1:listview.refSuc();break;//加载失败
				// The list is cleared first because sql2List only appends, and reloading without
				// clearing would duplicate every row.
				case 1:listitems.clear();sql2List();listview.refSuc();break;//加载成功
				}
				super.handleMessage(msg);
			}
		};
	}
 
	void setDataAndBody(){
		pagenum=1;
		headattrs=new HeadAttr[pagenum];
		for(int i=0;i<pagenum;i++){
			headattrs[i]=new HeadAttr();
			headattrs[i].iconame=new String[]{"back",null,"menu"};
			headattrs[i].title=tools.International("消息");
		}
		
		listitems=new ArrayList<ListItem1>();
		sql2List();
		
		listview=new ListView2(this,R.layout.list_record,listitems,null,false);
		rlparams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		rlparams.setMargins(0, bodytop, 0, 0);
		listview.setLayoutParams(rlparams);
		rview.addView(listview);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if(position>0){
					// Row positions are one higher than listitems indices. Position 0 is ignored
					// and position 1 maps to index 0.
					ListItem1 item=listitems.get(position-1);
					if(item.int3!=0){
						// The stored unread count is reset as well as the in-memory one, so it
						// stays cleared when the list is next rebuilt from the database.
						RecordType.setRecordNum(item.int1,0,2);
						item.int3=0;
						listview.refSuc();
					}
					Intent intent = new Intent(record_.this,chat.class);
					intent.putExtra("recordtype", item.int1);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
				}
			}
		});
		
		listview.setMyFunc(new ListView2.MyFunc() {
			public void loadDataFromTop() {
				Pub.getData().httpRequest.getAreaMessage(new HttpRequest.HttpResult() {
					public void onSuccess(JSONObject jo) {
						try {
							Pub.getTableByName("record").InsertData(jo,"record",2);
							Pub.getTableByName("record").InsertData(jo,"recordupdate",2);
							Pub.getTableByName("opendoor").InsertData(jo,"opendoor",1);
							Pub.getData().sysInfo.lastRefTime=jo.getString("reftime");
							Pub.getData().CheckOpendoorInfo(jo);//检测server端开门权限情况
							// The key is "reftime" plus the area id, so each area keeps its own
							// last refresh time, and a repeat refresh replaces the old value.
							Pub.getData().sqler.sqlexe("insert or replace into sysinfo values('"+sqlText("reftime"+Pub.getData().sysInfo.areaid)+"','"+sqlText(Pub.getData().sysInfo.lastRefTime)+"')");
							sendmsg2(1,null,0);
						} catch (JSONException e) {
							e.printStackTrace();
							sendmsg2(-1,null,0);
						}
					}
					
					public void onFailed() {
						sendmsg2(-1,null,0);
					}
				});
			}
			public void loadDataFromBottom() {
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getView1(position,convertView,parent);
			}
		});
	}

	/**
	 * Doubling single quotes lets the value sit inside a quoted SQL literal. A null becomes the
	 * text "null".
	 */
	private static String sqlText(Object value){
		return String.valueOf(value).replace("'", "''");
	}

	void sql2List(){
		Pub.getData().sqler.open("record",1);
		// Picks one row per recordtype: the row whose stime text joined with from1 and to1 sorts
		// highest. The result is then ordered newest first.
		Pub.getData().sqler.rsqlr("SELECT stime,etime,recordtype,from1,from2,to1,to2,result,note1 from record where areaid="+sysinfo.areaid+" and cast(stime as char(30)) || from1 || to1 in (select max(cast(stime as char(30)) || from1 || to1) from record where areaid="+sysinfo.areaid+" group by recordtype) order by stime desc");
		while(Pub.getData().sqler.cursor.moveToNext()){
			ListItem1 item=new ListItem1();
			item.title=RecordType.getRecordTitle(Pub.getData().sqler.cursor);
			item.str1=RecordType.getRecordStr1(Pub.getData().sqler.cursor);
			item.str2=RecordType.getRecordContent(Pub.getData().sqler.cursor,false);
			item.str3=RecordType.getIconame(Pub.getData().sqler.cursor);
			// Column 2 is recordtype in the SELECT list above, so reordering those columns changes
			// this value.
			item.int1=Pub.getData().sqler.cursor.getInt(2);
			// The background colour is parsed as a decimal string, so a non-numeric value throws
			// NumberFormatException.
			item.int2=Integer.parseInt(RecordType.getBgcolor(Pub.getData().sqler.cursor),10);
			item.int3=RecordType.getRecordNum(Pub.getData().sqler.cursor);
			listitems.add(item);
		}
	}
	
	
	private View getView1(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			rowView = getLayoutInflater().inflate(R.layout.list_record,null);
		}
		rowView.setTag(position);
		ListItem1 listitem=listitems.get(position);
		
		TextView title=(TextView) rowView.findViewById(R.id.title);
		title.setText(listitem.title);
		TextView str1=(TextView) rowView.findViewById(R.id.str1);
		str1.setText(listitem.str1);
		TextView str2=(TextView) rowView.findViewById(R.id.str2);
		str2.setText(listitem.str2);
		TextView str3=(TextView) rowView.findViewById(R.id.str3);
		// Appending "" passes a String. setText(int) would treat the count as a resource id.
		str3.setText(listitem.int3+"");
		if(listitem.int3==0)
			str3.setVisibility(View.GONE);
		else str3.setVisibility(View.VISIBLE);
		ImageView img=(ImageView) rowView.findViewById(R.id.img);
		BaseDrawable drable2=new BaseDrawable();
		BaseDrawable.Attr attr2 = drable2.getAttr();
		attr2.iconame = listitem.str3;
		attr2.bgcolor=listitem.int2;
		drable2.setAttr(attr2);
		img.setImageDrawable(drable2);
		return rowView;
	}

	/*****************************
	 * 供外部调用
	 ******************************/
	public static void sendmsg2(int what,Object obj,int delay){
		// Before onCreate sets instance, messages are silently dropped.
		if(instance!=null){
			instance.sendmsg(what, obj, delay);
		}
	}
	/**
	 * str is ignored, so this behaves exactly like the three-argument form.
	 */
	public static void sendmsg2(int what,Object obj,String str,int delay){
		if(instance!=null){
			instance.sendmsg(what, obj, delay);
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headleft:
			finish();
			overridePendingTransition(R.anim.none,R.anim.slide_out_left);
			break;
		case R.id.headright:
			String[] items = tools.International(new String[]{"标记为已读"});
			menu.HeadMenu(this,"",items,new menu.DialogItemSelected() {
				public void onItemClick(DialogInterface dialog, int item) {
					if (item == 0) {
						RecordType.clearRecordNum();
						for(int i=0;i<listitems.size();i++){
							listitems.get(i).int3=0;
						}
						listview.refdata();
					}
				}
			});
			break;

		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.none,R.anim.slide_out_left);
			handled = true;
		} else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}
}
