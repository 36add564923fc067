/*
 * Form for adding or editing one door-opening time slot in table wifiopendoor. The intent's "id"
 * extra picks the mode: -1 means add, and any other value loads that row through setValues after
 * the views exist. Clicks update the form state in selweek, seltimes, seltimeout and isvalid. save
 * checks that start comes before end, writes the row, and returns id, isnew, openorclose, week and
 * stime so the caller can reset the alarm.
 */
package belnerel.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.menu;
import belnerel.wc.newhome.menu.DialogItemSelected;
import belnerel.wc.newhome.tools;
import belnerel.wc.newhome.udpfunc;
import belnerel.wc.wjy.R;

import wc.myView.BaseScrollView;
import wc.myView.ValuePicker;

public class wifiopentimeAdd extends BaseActivity implements OnClickListener {
	static wifiopentimeAdd instance;
	/**
	 * One 0/1 flag per weekday, Monday at index 0; save joins them into the weeks mask.
	 */
	int[] selweek=new int[7];
	LinearLayout seltime_ll,selweek_ll,seltimes_ll,isvalid_ll;
	TextView seltimes_tv1,seltimes_tv2,seltimeout_tv2,isvalid_tv2;
	
	RelativeLayout pview;
	ValuePicker.TimerPicker time1,time2;
	/**
	 * Indexes isvalid_ops, and clicking the row flips it between 0 and 1.
	 */
	int isvalid=1;//0关闭 1打开
	/**
	 * Indexes seltimes_ops directly, so picking "3次" stores 3.
	 */
	int seltimes=1;//0不限 1～10   
	String[] seltimes_ops=new String[]{"不限次数","1次","2次","3次","4次","5次","6次","7次","8次","9次","10次"};
	String[] seltimeout_ops=new String[]{"不限时长","1分钟","2分钟","3分钟","4分钟"};
	String[] isvalid_ops=new String[]{"不启用","启用"};
	
	
	/**
	 * Indexes seltimeout_ops, 0 to 4; 0 means no time limit.
	 */
	int seltimeout=1;
	int id=-1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifiopentimeadd);
		instance=this;
		setHandler();
		setFrame();
		setData();
		setHead();
		setBody();
		refHead(headattrs[0]);
		
		// Must run after setBody, since it fills the pickers and week buttons that setBody
		// creates.
		if(id!=-1)setValues();
	}
	
	void setHandler(){
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {				
				switch(msg.what){

				
				}
				super.handleMessage(msg);
			}

		};
	}
	
	void setData(){
		id=this.getIntent().getIntExtra("id", -1);
		pagenum=1;
	    headattrs=new HeadAttr[pagenum];
	    for(int i=0;i<pagenum;i++){
	    	headattrs[i]=new HeadAttr();
	    	headattrs[i].iconame=new String[]{"back",null,null};
	    	headattrs[i].title=tools.International("添加时段");
	    }
	    if(id!=-1){
	    	headattrs[0].title=tools.International("编辑时段");
	    }
	}
	
	void setBody(){
		BaseScrollView scrollView1 = (BaseScrollView)findViewById(R.id.scrollView1);
		rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rlparams.topMargin = bodytop;
		scrollView1.setLayoutParams(rlparams);  
		pview=(RelativeLayout)findViewById(R.id.pview);
		
		seltime_ll=(LinearLayout)findViewById(R.id.seltime_ll);
		selweek_ll=(LinearLayout)findViewById(R.id.selweek_ll);
		seltimes_ll=(LinearLayout)findViewById(R.id.seltimes_ll);
		isvalid_ll=(LinearLayout)findViewById(R.id.isvalid_ll);
		seltimes_tv1=(TextView)findViewById(R.id.seltimes_tv1);
		seltimes_tv2=(TextView)findViewById(R.id.seltimes_tv2);
		seltimeout_tv2=(TextView)findViewById(R.id.seltimeout_tv2);
		isvalid_tv2=(TextView)findViewById(R.id.isvalid_tv2);
		//时间
		time1 = new ValuePicker.TimerPicker(this,1.5f);
	    time2 = new ValuePicker.TimerPicker(this,1.5f);
	    TextView tv=new TextView(this);
	    llparams =new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
	    llparams.setMargins(dp10, 0,dp10, 0);
		tv.setLayoutParams(llparams);
		tv.setGravity(Gravity.CENTER);
		tv.setText("~");
		
		seltime_ll.addView(time1);
		seltime_ll.addView(tv);
		seltime_ll.addView(time2);
		
		//星期选择按钮
		String[] week_str=new String[]{"一","二","三","四","五","六","日"}; 
		// Screen width minus 2*dp10 and the six 4dp gaps, split over seven buttons; it is used as
		// each button's height while layout weight shares out the width.
		int h=(app.getUI().screenWidth-dp10*2-dp1*4*6)/7;
		for(int i=1;i<8;i++){
			Button btn=new Button(this);
			// Ids run from base+1 for Monday to base+7 for Sunday, and onClick and setValues
			// depend on this numbering.
			btn.setId(201609060+i);
			llparams=new LinearLayout.LayoutParams(0,h); //元素的基本布局，父容器为LinearLayout的时候写LinearLayout.LayoutParams;如果为RelativeLayout的时候写RelativeLayout.LayoutParams
			llparams.weight=1.0f;
			if(i!=7){llparams.setMargins(0, 0,dp1*4, 0);}else llparams.setMargins(0, 0,0, 0);
			btn.setLayoutParams(llparams);
			btn.setText(week_str[i-1]);
			btn.setGravity(Gravity.CENTER);
			btn.setBackgroundResource(R.drawable.btn_style_check);
			btn.setTextSize(app.getUI().textsize);
			btn.setOnClickListener(this);
			selweek_ll.addView(btn);
		}
		seltimes_tv1.setText(Html.fromHtml("<font color=#2F2F2F>开门次数</font><small>  连上门口机WIFI到断开为一次</small>"));
		
	}
	
	void setValues(){
		//获取并display该id的数据
		Pub.getData();
    	Cursor cursor=Pub.sqlread("wifiopendoor", "select id,isvalid,stime,etime,weeks,times,timeout from wifiopendoor where id="+id);
    	if(cursor.moveToNext()){
    		// Reset before loading so no flags remain from a previous state.
    		selweek=new int[7];
    		String[] stime=cursor.getString(2).split(":");
    		String[] etime=cursor.getString(3).split(":");
    		String weeks=cursor.getString(4);
    		// The stored isvalid must be "0" or "1", because it is later used to index
    		// isvalid_ops.
    		isvalid=Integer.parseInt(cursor.getString(1),10);
			seltimes=cursor.getInt(5);
			seltimeout=cursor.getInt(6);
    		//weeks 0000000
    		if(weeks.length()==7){
    			for(int i=0;i<7;i++){
        			selweek[i]=Integer.parseInt(weeks.substring(i, i+1), 10);
        			if(selweek[i]==1){
        				((Button)(findViewById(201609061+i))).setBackgroundResource(R.drawable.btn_style_checked);
        			}
        		}
    		}
    		
    		//seltimes
    		if(seltimes==0){//0不限 1～10   
    			seltimes_tv2.setText("不限次数");
    		}else seltimes_tv2.setText(seltimes+"次");
    		
    		//seltimeout
    		if(seltimeout==0){//0不限 1～4   
    			seltimeout_tv2.setText("不限时长");
    		}else seltimeout_tv2.setText("连接门口机超过"+seltimeout+"分钟自动断开");
    		
    		//15:47
    		time1.setTime(Integer.parseInt(stime[0],10), Integer.parseInt(stime[1],10));	    		
    		time2.setTime(Integer.parseInt(etime[0],10), Integer.parseInt(etime[1],10));
    		isvalid_tv2.setText(isvalid_ops[isvalid]);
    	}
    	
	}

	
	

	
	@Override
	public void onClick(View v) {	
		if(v.getId()==R.id.seltimes_ll){
			menu.select(wifiopentimeAdd.this, "选择开门次数",seltimes_ops,null, new DialogItemSelected(){
				@Override
				public void onItemClick(DialogInterface dialog, int which) {
					seltimes=which;
					seltimes_tv2.setText(seltimes_ops[which]);
				}
			});	
		}else if(v.getId()==R.id.isvalid_ll){
			isvalid=1-isvalid;
			isvalid_tv2.setText(isvalid_ops[isvalid]);
		}else if(v.getId()==R.id.seltimeout_ll){
			menu.select(wifiopentimeAdd.this, "选择开门时长",seltimeout_ops,null, new DialogItemSelected(){
				@Override
				public void onItemClick(DialogInterface dialog, int which) {
					seltimeout=which;
					if(which>0)seltimeout_tv2.setText("连接门口机超过"+seltimeout_ops[which]+"自动断开");
					else seltimeout_tv2.setText(seltimeout_ops[which]);
				}
			});	
		}else if(v.getId()>201609060&&v.getId()<(201609060+8)){
				// Maps a button id back to 0..6; for example, base+3 gives index 2, Wednesday.
				int index=v.getId()-201609060-1;
				selweek[index]=1-selweek[index];
				if(selweek[index]==1){
					v.setBackgroundResource(R.drawable.btn_style_checked);
				}else{
					v.setBackgroundResource(R.drawable.btn_style_check);
				}	
		}else if(v.getId()==R.id.button1){
			save();
		}else super.onClick(v);
	}
	
	void save(){
		// Zero-padding keeps a string comparison in time order: "09:05" < "18:00". Equal times, or
		// an end earlier than the start, fall through to the alert.
		String stime=String.format("%02d:%02d", time1.getHour(),time1.getMinute());
		String etime=String.format("%02d:%02d", time2.getHour(),time2.getMinute());
		if(stime.compareTo(etime)<0){
			String weeks="";
			for(int i=0;i<selweek.length;i++){
				// Gives the mask digit by digit, so {1,1,1,1,1,0,0} becomes "1111100".
				weeks+=selweek[i];
			}
			//saveToSql
			int sendid=id;
			int isnew=0;
			if(id==-1){
				// A new row has no id yet. Only when it is enabled is max(id) read back as its id
				// and isnew set to 1; a disabled new row returns id -1.
				Pub.getData().sqler.sqlexe("insert into wifiopendoor(isvalid,stime,etime,weeks,times,timeout)  values ('"+isvalid+"','"+stime+"','"+etime+"','"+weeks+"','"+seltimes+"','"+seltimeout+"')");
				if(isvalid==1){
					isnew=1;
					//取最大id
					Pub.getData();
					Cursor cursor=Pub.sqlread("wifiopendoor", "select max(id) from wifiopendoor");
					if(cursor.moveToNext()){sendid=cursor.getInt(0);}
				}
			}else Pub.getData().sqler.sqlexe("insert or replace into wifiopendoor(id,isvalid,stime,etime,weeks,times,timeout)  values ("+id+",'"+isvalid+"','"+stime+"','"+etime+"','"+weeks+"','"+seltimes+"','"+seltimeout+"')");
			//回传给A重新设闹钟
			udpfunc.lastreadsqltime=0;
			Intent intent=new Intent();
			intent.putExtra("id", sendid);
			intent.putExtra("isnew", isnew);//新建才会重设定时器
			intent.putExtra("openorclose", isvalid);
			intent.putExtra("week", weeks);
			intent.putExtra("stime", stime);
			
			this.setResult(RESULT_OK,intent);
			finish();
			overridePendingTransition(R.anim.none, R.anim.slide_out_right);
			return;
		}
		app.alert0("时段设置不合理");
		
	}

}
