/*
 * Lists the door-opening time slots stored in table wifiopendoor and keeps each slot's alarm in
 * step with its row. Rows are read into listitems by sqlToData, and getView1 draws them. Tapping a
 * row or the head's add icon opens wifiopentimeAdd with request code ADD_OPENTIME, and
 * onActivityResult reloads the list and re-arms the alarm from the returned extras. The row switch
 * and the long-press delete write the table directly, zero udpfunc.lastreadsqltime, then call
 * setWifiOpenAlarm, so table, list and alarm change together.
 */
package belnerel.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.menu;
import belnerel.wc.newhome.tools;
import belnerel.wc.newhome.udpfunc;
import belnerel.wc.wjy.R;

import wc.list.ListView2;
import wc.list.ListView2.ListItem1;
import wc.list.ListView2.MyFunc;

/**
 * List screen for the automatic door-opening time slots kept in table wifiopendoor. Adding and
 * editing go through wifiopentimeAdd with request code ADD_OPENTIME, and onActivityResult then reloads the
 * list and resets the slot's alarm.
 */
@SuppressLint("NewApi")
public class wifiopentime extends BaseActivity{
	/**
	 * Set in onCreate so the static sendmsg2 helpers can reach the live screen.
	 */
	static wifiopentime instance;
	/**
	 * Hint text shown in place of the list; it is visible only while listitems is empty.
	 */
	TextView hit_tv;
	
	int recordtype=-1;
	String mintime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);		
		instance=this;
		// Read from the launching intent; -1 when the extra is absent.
		recordtype=this.getIntent().getIntExtra("recordtype", -1);
		setHandler();
		setFrame();
		setDataAndBody();
		setHead();
		refHead(headattrs[0]);
	}
	

	void setHandler(){
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {				
				switch(msg.what){
				case 1:
					listview.refSuc();
					break;
				}
				super.handleMessage(msg);
			}
			
		};
	}
	
	ListView2 listview;
	ArrayList<ListItem1> listitems;
	
	@SuppressLint("NewApi")
	void setDataAndBody(){
		// A single head page with a back icon, no middle icon and an add icon on the right.
		pagenum=1;
	    headattrs=new HeadAttr[pagenum];
	    for(int i=0;i<pagenum;i++){
	    	headattrs[i]=new HeadAttr();
	    	headattrs[i].iconame=new String[]{"back",null,"add"};
	    	headattrs[i].title=tools.International("自动开门时段");
	    }
	    listitems=new ArrayList<ListItem1>();       
        // The rows must be loaded before ListView2 is built, and also before the hint's visibility
        // is checked at the end of this method.
        sqlToData();
        
		listview=new ListView2(this,R.layout.list_chat,listitems,null,false);	
		listview.toprefEnable=false;
		rlparams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		rlparams.setMargins(0,bodytop, 0, 0);
		listview.setLayoutParams(rlparams);
		
		rview.setBackgroundColor(0xfff1f1f1);
		rview.addView(listview);
		
		///点击列表事件
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				//点击head，跳出
				final int index=position-1;if(index<0)return;
				final Intent intent=new Intent(wifiopentime.this,wifiopentimeAdd.class);
				intent.putExtra("id", listitems.get(index).int1);
				startActivityForResult(intent,ADD_OPENTIME);
				app.pageAnim(wifiopentime.this);
			}
		});
        //长按删除时段
		listview.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view,final int position, long idx) {
				// Same head-row offset as the click handler. Once the menu is shown the long press
				// is consumed, so lifting the finger opens no edit screen.
				final int index=position-1;if(index<0)return false;			
				menu.select(wifiopentime.this, "", new String[]{"删除"}, new menu.DialogItemSelected() {
					@Override
					public void onItemClick(DialogInterface dialog, int which) {
						
						if (which == 0) {
							//删除该时段
							ListItem1 item=listitems.get(index);
							// Delete from the table first, then from the in-memory list, so a
							// later sqlToData cannot bring the row back.
							Pub.getData().sqler.sqlexe("delete from wifiopendoor where id="+item.int1);
							listitems.remove(index);
							listview.refSuc();
							if(listitems.size()==0){
								hit_tv.setVisibility(View.VISIBLE);
							}
							udpfunc.lastreadsqltime=0;
							// Passing "0" cancels the alarm registered under this slot's id; the
							// week and time arguments are unused on that path.
							setWifiOpenAlarm(item.int1,"0","","");
							
						}
						
					}
				});
				
				
				return true;
			}
		});
		
		//设置自定义的list
		listview.setMyFunc(new MyFunc() {
			@Override
			public void loadDataFromTop() {
			}
			
			@Override
			public void loadDataFromBottom() {
			
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getView1(position, convertView, parent);
			
		}
		});
		
		hit_tv=new TextView(this);
		rlparams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		rlparams.setMargins(dp10*2,bodytop+dp10*2, dp10*2, 0);
		hit_tv.setLayoutParams(rlparams);
		hit_tv.setText("您尚未设置开门时段。主动开门模式下，APP将会24小时检测门口机，这样会比较耗电。");
		rview.addView(hit_tv);
		if(listitems.size()>0){hit_tv.setVisibility(View.GONE);}
	}
	
	///从sql中取出时段数据
	void sqlToData(){
		// Rebuilt from scratch on each call, ordered by start time, so the list index is not a
		// stable key; the row id is kept in int1.
		listitems.clear();		
		Pub.getData();
		Cursor cursor=Pub.sqlread("wifiopendoor", "select id,isvalid,stime,etime,weeks,times,timeout from wifiopendoor order by stime");
		
		while(cursor.moveToNext()){
			ListItem1 item= new ListItem1();
			item.int1=cursor.getInt(0);//id
			// title is shown as "stime~etime", str1 holds the 7-char weeks mask, str2 holds
			// isvalid as text, and str3 holds the start time for re-arming.
			item.title=cursor.getString(2)+"~"+cursor.getString(3);//开始时间~结束时间
			item.str1=cursor.getString(4);//weeks
			item.str2=cursor.getString(1);//isvalid;
			item.str3=cursor.getString(2);//stime
			listitems.add(item);
		}
	}
	
	/**
	 * Turns the 7-char weeks mask, Monday first, into a label: all zeros and all ones get fixed
	 * words, and other lengths give "". A single run of three or more days becomes a range. Trace
	 * "1110000": the count goes 1, 2, 3 with p1=0 and p2=2, so it returns 周一~周三. Once a 0 follows
	 * a run, find10 is set and any later 1 resets the count to 0. Trace "1101100": it returns the
	 * listed days 周一，周二，周四，周五, with the trailing comma cut off.
	 */
	String getWeekStr(String weeks){
		int[] selweek=new int[7];
		if("0000000".equals(weeks))return "不重复";
		else if("1111111".equals(weeks))return "每天";
		else if(weeks.length()==7){
			String temp="";
			String[] week_str=new String[]{"一","二","三","四","五","六","日"}; 
			int coutinuenum=-1;//连续个数
			int p1=0,p2=0;   boolean find10=false;
			for(int i=0;i<selweek.length;i++){
				selweek[i]=Integer.parseInt(weeks.substring(i, i+1), 10);
				if(selweek[i]==1){
					temp+="周"+week_str[i]+"，";
					if(find10){coutinuenum=0;continue;}
					if(coutinuenum==-1){coutinuenum=1;p1=i;}
					else if(coutinuenum>0){coutinuenum++;p2=i;}						
				}else{
					if(coutinuenum>0){find10=true;};
				}
			}
			if(coutinuenum>=3){
				return "周"+week_str[p1]+"~周"+week_str[p2];
			}else{
				temp=temp.substring(0, temp.length()-1);
				return temp;
			}
			
		}		
		
		return "";
	}
	//自定义的getview
	private View getView1(int position, View convertView, ViewGroup parent) {
			// Here position is the adapter position with no head offset, so it indexes listitems
			// directly.
			View rowView=convertView;
			ListItem1 _listitem=listitems.get(position);
			if(rowView==null)rowView=this.getLayoutInflater().inflate(R.layout.list_setting, null);
			// 加载widget				
			TextView textView=(TextView)rowView.findViewById(R.id.title);
			textView.setText(_listitem.title);
			TextView textView1=(TextView)rowView.findViewById(R.id.str1);
			textView1.setText(getWeekStr(_listitem.str1));
			ImageView img=(ImageView)rowView.findViewById(R.id.img);
			ImageView imgadd=(ImageView)rowView.findViewById(R.id.imgadd);
			ImageView imgminus=(ImageView)rowView.findViewById(R.id.imgminus);
			img.setVisibility(View.VISIBLE);
			imgadd.setVisibility(View.GONE);
			imgminus.setVisibility(View.GONE);
			if("1".equals(_listitem.str2)){
				img.setImageResource(R.drawable.swicth_on);
			}else  img.setImageResource(R.drawable.swicth_off);
			// The position is stored as a tag, because the shared click listener below only learns
			// which row it serves from the view it receives.
			img.setTag(position+"");
			img.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					int index=Integer.parseInt(v.getTag().toString(),10);
					ListItem1 item=listitems.get(index);
					// Flips isvalid between "1" and "0" in memory, writes it to the table, and
					// then arms or cancels the alarm to match.
					if("1".equals(item.str2)){item.str2="0";}else item.str2="1";
					Pub.getData().sqler.sqlexe("update wifiopendoor set isvalid='"+item.str2+"' where id="+item.int1);
					listview.refSuc();
					udpfunc.lastreadsqltime=0;
					setWifiOpenAlarm(item.int1,item.str2,item.str1,item.str3);
					
				}
				
			});
			
			return rowView;
	}	
	
	//设置定时器
	public static void setWifiOpenAlarm(int id,String openorclose,String week,String stime){
		if("1".equals(openorclose)){
			String[] stimes=stime.split(":");
			int hour=Integer.parseInt(stimes[0],10);
			int minute=Integer.parseInt(stimes[1],10);
			
			if("0000000".equals(week)){
				//闹钟
				tools.alarmBegin(id, hour, minute, 0,"wifiopentime");
			}else{
				//周期定时
				tools.alarmBegin(id, hour, minute, 1,"wifiopentime");
			}
		}else{
			tools.alarmCancel(id,"wifiopentime");
		}
		
	}
	
	/**
	 * Forwards to the open screen's handler after delay, or does nothing if no instance has been
	 * created.
	 */
	public static void sendmsg2(int what,Object obj,int delay){
		if(instance!=null){instance.sendmsg(what, obj, delay);}
	}
	public static void sendmsg2(int what,Object obj,String txt,int delay){
		if(instance!=null){instance.sendmsg(what, obj, delay);}
	}
	

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.headleft:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.headright:
			// Add mode: no id extra, so the editor starts blank.
			toPageForResult(this,wifiopentimeAdd.class,ADD_OPENTIME);
			break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled editor returns no OK result, so the list and alarms are left untouched.
		if(resultCode!=RESULT_OK)return;
		switch(requestCode){
		case ADD_OPENTIME:
			//从wifiopentimeAdd回传回来 重设闹钟
			sqlToData();
			listview.refSuc();
			if(listitems.size()>0){hit_tv.setVisibility(View.GONE);}
			int id=data.getIntExtra("id", -1);
			app.log("id="+id);
			// id is -1 when a new slot was saved disabled, because the editor reports the new
			// row's id only when it is enabled; the list has already been reloaded, and no alarm
			// is needed.
			if(id==-1)return;
			int isnew=data.getIntExtra("isnew", 1);
			int openorclose=data.getIntExtra("openorclose", 0);
			String week=data.getStringExtra("week");
			String stime=data.getStringExtra("stime");
			app.log("isnew="+isnew);
			app.log("openorclose="+openorclose);
			// An edited slot that stays enabled is cancelled first, so the old alarm for this id
			// is dropped before it is armed again with the new time and days.
			if(isnew==0&&1==openorclose){
				//模拟关闭 再打开
				setWifiOpenAlarm(id,"0","","");
			}
			setWifiOpenAlarm(id,openorclose+"",week,stime);
			break;
		}
	}

	class AD6{
		String img;
		String url;
	}
}
