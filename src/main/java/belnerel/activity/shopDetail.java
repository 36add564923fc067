/*
 * Shows one shop's details and lets the user book a time slot with it. onCreate builds the header,
 * a date text and two time pickers, then requests the shop record for the shopid extra. The reply
 * reaches the handler, which fills the text views from the first record, or closes the page when
 * there is none. A footer panel over a shade holds the booking form, which showFoot and hideFoot
 * slide in and out. onClick records the booking type, checks the chosen window and sends it, and a
 * successful send returns through the handler to hide the footer.
 */
package belnerel.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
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
import wc.myView.ValuePicker;

public class shopDetail extends BaseActivity {

	/**
	 * Set in onCreate. sendmsg2 and the request callbacks post through it and skip posting while
	 * it is null.
	 */
	public static shopDetail instance=null;

	String shopname;//名称
	String pos;//地址
	String op;
	String phone;//电话
	String email;//邮件
	String detail;//描述
	String website;//官网
	String slevel;
	
	int shopid;
	
	/**
	 * Stays null until one of the two type buttons is tapped, and sending is refused while it is
	 * null.
	 */
	String ordertype=null;
	TextView tv_date;
	LinearLayout ll_time;
	Date today;
	ValuePicker.TimerPicker time1;
	ValuePicker.TimerPicker time2;
	
	RelativeLayout rl_shade;
	RelativeLayout rl_foot;
	
	void setData(){
		pagenum=1;
		headattrs = new HeadAttr[pagenum];
		for (int i = 0; i < pagenum; i++) {
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame = new String[3];
			headattrs[i].iconame[0]="back";
			headattrs[i].title = tools.International("店铺详情");
		}
		
		today = new Date(System.currentTimeMillis());
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		
		rl_shade=(RelativeLayout)findViewById(R.id.shade);
		rl_foot=(RelativeLayout)findViewById(R.id.foot);

		ll_time=(LinearLayout)findViewById(R.id.time);
		tv_date=(TextView)findViewById(R.id.date);
		// The date text is the only store of the booking date. The date dialog parses it back as
		// yyyy-MM-dd and the send branch prefixes it to both times, so any format change must
		// match those.
		tv_date.setText(df.format(today));
		time1=new ValuePicker.TimerPicker(this,1.0f);
		time2=new ValuePicker.TimerPicker(this,1.0f);
		TextView tv=new TextView(this);
		llparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
		llparams.setMargins(dp10,0,dp10,0);
		tv.setLayoutParams(llparams);
		tv.setGravity(Gravity.CENTER);
		tv.setText("~");
		ll_time.addView(time1);
		ll_time.addView(tv);
		ll_time.addView(time2);
		
		// The default slot starts at the next full hour, capped at 23. At 14:20 both pickers show
		// 15:00; at 23:10 the raw 24 is clamped to 23:00.
		int h=today.getHours()+1;
		if(h>=23) h=23;
		time1.setTime(h,0);
		time2.setTime(h,0);
		
		// 保证截止时间不早于起始时间
		time1.setOnTimeChange(new ValuePicker.OnTimerChange() {
			@Override
			public void timeSelected(ValuePicker.TimerPicker v, int h, int m) {
				// Times are compared as minutes of the day. Moving the start to 15:30 while the
				// end is 14:00 (930 > 840) drags the end up to 15:30.
				if((time2.getHour()*60+time2.getMinute())<(time1.getHour()*60+time1.getMinute())){
					time2.setTime(time1.getHour(), time1.getMinute());
				}
			}
		});
		
		// Mirror rule: moving the end before the start pulls the start down to the end, so the
		// range never inverts.
		time2.setOnTimeChange(new ValuePicker.OnTimerChange() {
			@Override
			public void timeSelected(ValuePicker.TimerPicker v, int h, int m) {
				if((time2.getHour()*60+time2.getMinute())<(time1.getHour()*60+time1.getMinute())){
					time1.setTime(time2.getHour(), time2.getMinute());
				}
			}
		});
	}

	void setBody(){
		// The scroll area fills the screen below the header offset, less 48dp kept free at the
		// bottom.
		int h = app.getUI().screenHeight - bodytop - dp1*48;
		ScrollView scrollView1=(ScrollView)findViewById(R.id.scrollView1);
		rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h);
		rlparams.topMargin = bodytop;
		scrollView1.setLayoutParams(rlparams);
	}
	
	void setHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Reply to the shop request. A missing key throws JSONException, which leads to
				// the same close path as an empty array.
				case 1:
					JSONObject root1 = (JSONObject) msg.obj;
					JSONObject v;
					JSONArray data1;
					try {
						data1 = root1.getJSONArray("data1");
						if(data1.length()>0){
							// 只取第一条
							for(int i=0;i<1;i++){
								// The loop runs once, so only the first record is shown even when
								// data1 holds more.
								ListView2.ListItem1 item=new ListView2.ListItem1();
								v=(JSONObject) data1.get(i);
								shopname=v.getString("shopname");
								pos=v.getString("pos");
								op=v.getString("op");
								phone=v.getString("phone");
								email=v.getString("email");
								detail=v.getString("detail");
								website=v.getString("website");
								slevel=v.getString("slevel");
								
								TextView tv=(TextView)findViewById(R.id.tv_shopname);
								tv.setText(shopname);
								TextView tv1=(TextView)findViewById(R.id.tv_pos);
								tv1.setText(pos);
								TextView tv2=(TextView)findViewById(R.id.tv_op);
								tv2.setText(op);
								TextView tv3=(TextView)findViewById(R.id.tv_phone);
								tv3.setText(phone);
								TextView tv4=(TextView)findViewById(R.id.tv_email);
								tv4.setText(email);
								TextView tv5=(TextView)findViewById(R.id.tv_detail);
								tv5.setText(detail);
								TextView tv6=(TextView)findViewById(R.id.tv_website);
								{
									if(website.contains("http")==false){
										website="http://"+website;
									}
									tv6.setText(Html.fromHtml("<a href='"+website+"'>"+website+"</a>"));
									tv6.setMovementMethod(LinkMovementMethod.getInstance());
								}
								// The tv_v view is kept only when slevel is exactly "1"; any other
								// value hides it.
								if("1".equals(slevel)==false){
									TextView tv_v=(TextView)findViewById(R.id.tv_v);
									tv_v.setVisibility(View.GONE);
								}
							}
						}else{
							// With no record, this asks for code 3 after 500 ms, which alerts and
							// closes the page.
							if (shopDetail.instance != null) {
								shopDetail.instance.sendmsg(3, null, 500);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (shopDetail.instance != null) {
							shopDetail.instance.sendmsg(3, null, 500);
						}
					}
					break;
				case 2:
					// The footer form is dismissed before the confirmation box appears.
					hideFoot();
					menu.MsgBox(shopDetail.this, tools.International("提示"), tools.International("预约成功，可在我的预约中查询"), null);
					break;
				case 3:
					app.alert0("链接有误");
					{
						// Closes with the same slide-out transition the back key uses.
						finish();
						overridePendingTransition(R.anim.none,R.anim.slide_out_right);
					}
					break;
				}
			}
		};
	}

	
	/**
	 * Fades the shade and slides the footer down by its own height over 300 ms. Both views are set
	 * GONE only in onAnimationEnd, so they stay VISIBLE while it runs.
	 */
	void hideFoot(){
		AlphaAnimation aa=new AlphaAnimation(1,0.1f);
		aa.setDuration(300);
		rl_shade.startAnimation(aa);
		
		TranslateAnimation ta=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		ta.setDuration(300);
		ta.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				rl_shade.setVisibility(View.GONE);
				rl_foot.setVisibility(View.GONE);
			}
		});
		rl_foot.startAnimation(ta);
		
	}
	void showFoot(){
		// The views are made visible before the fade-in and the slide up from one footer height
		// below start.
		rl_shade.setVisibility(View.VISIBLE);
		rl_foot.setVisibility(View.VISIBLE);
		
		AlphaAnimation aa=new AlphaAnimation(0.1f,1);
		aa.setDuration(300);
		rl_shade.startAnimation(aa);
		
		TranslateAnimation ta=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		ta.setDuration(300);
		rl_foot.startAnimation(ta);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopdetail);

		// The instance and handler must exist before any request goes out, since replies are
		// posted through them. setData must run before refHead because it fills headattrs.
		instance = this;
		setHandler();
		
		setFrame();
		setData();
		setHead();
		setBody();
		refHead(headattrs[0]);

		shopid=getIntent().getIntExtra("shopid", 0);
		// A missing or non-positive shopid (default 0) skips both the request and the image,
		// leaving the views unfilled.
		if(shopid>0){
			Pub.getData().httpRequest.readShopDetail(shopid, new HttpRequest.HttpResult() {
				@Override
				public void onSuccess(JSONObject result) {
					if (shopDetail.instance != null) {
						// Passes the JSON on as code 1 with no delay. onFailed does nothing, so a
						// failed request leaves the page as it is.
						shopDetail.instance.sendmsg(1, result, 0);
					}
				}

				@Override
				public void onFailed() {
				}
			});
			ImageView img=(ImageView)findViewById(R.id.imageView1);
			// The image is fetched from the serverWan host at /s/img/<shopid>.jpg.
			app.loadImage(img, "http://"+Pub.getData().sysInfo.serverWan+"/s/img/"+shopid+".jpg", false);
		}
	}

	/**
	 * Static entry for callbacks; it drops the message when no instance is set.
	 */
	public static void sendmsg2(int key, Object obj, int delayMillis) {
		if (instance != null) {
			instance.sendmsg(key, obj, delayMillis);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.headleft){
			super.onClick(v);
		}else if(v.getId()==R.id.button1){
			Uri uri = Uri.parse("tel:"+phone);
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
			Intent it = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(it);
		}else if(v.getId()==R.id.button2){
			showFoot();
		}else if(v.getId()==R.id.close){
			hideFoot();
		}else if(v.getId()==R.id.date){
			final DatePicker dp=new DatePicker(this);
			String[]  ss=tv_date.getText().toString().split("-");
			// DatePicker months count from 0, so a text month of 03 becomes 2 here and gets +1
			// again when written back.
			dp.init(Integer.parseInt(ss[0],10), Integer.parseInt(ss[1],10)-1,Integer.parseInt(ss[2],10),null);
			menu.MsgBox(this, tools.International("选择时间"), dp, new menu.DialogCloseing() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					// Only button 1 applies the choice; any other button leaves the date text
					// unchanged.
					if(button==1){
						tv_date.setText(String.format("%04d-%02d-%02d",dp.getYear(),dp.getMonth()+1,dp.getDayOfMonth()));
					}
				}
			});
		}else if(v.getId()==R.id.sel1){
			// The two type buttons act as a pair: the tapped one is disabled and turned white to
			// mark it chosen, and the other is re-enabled.
			ordertype="预约上门";
			Button b=(Button)v;
			b.setEnabled(false);
			b.setTextColor(0xffffffff);
			b=(Button)findViewById(R.id.sel2);
			b.setEnabled(true);
		}else if(v.getId()==R.id.sel2){
			ordertype="预约到店";
			Button b=(Button)v;
			b.setEnabled(false);
			b.setTextColor(0xffffffff);
			b=(Button)findViewById(R.id.sel1);
			b.setEnabled(true);
		}else if(v.getId()==R.id.send){
			// Both ends share the one chosen date with seconds set to 00, so a window cannot cross
			// midnight.
			String time1str=tv_date.getText()+" "+String.format("%02d:%02d:00",time1.getHour(),time1.getMinute());
			String time2str=tv_date.getText()+" "+String.format("%02d:%02d:00",time2.getHour(),time2.getMinute());
			if(ordertype==null){
				app.alert0(tools.International("请选择预约方式"));
				return;
			}else{
				try {
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date stime=df.parse(time1str);
					Date etime=df.parse(time2str);
					Date now = new Date(System.currentTimeMillis());
					// Checks run in order: start before now, end before start, then a span over 4
					// hours (14,400,000 ms). For example, 14:00 to 18:00 is exactly 4 hours and
					// passes, but 14:00 to 18:01 is rejected.
					if((stime.getTime()-now.getTime())<0){
						app.alert0(tools.International("预约时间不得早于当前时间"));
						return;
					}else if((etime.getTime()-stime.getTime())<0){
						app.alert0(tools.International("预约时间不合理"));
						return;
					}else if((etime.getTime()-stime.getTime())>(4*60*60*1000L)){
						app.alert0(tools.International("预约时段不得超过4小时"));
						return;
					}else{
						app.log(""+(etime.getTime()-stime.getTime()));
						
						// Success returns through sendmsg2 as code 2, so the footer is hidden by
						// the handler. Failure only alerts and keeps the form open.
						Pub.getData().httpRequest.around_order(shopid, ordertype, time1str, time2str, new HttpRequest.HttpResult() {
							public void onSuccess(JSONObject result) {
								sendmsg2(2,result,0);
							}
							public void onFailed() {
								app.alert0(tools.International("操作失败"));
							}
						});
						
					}
				} catch (ParseException e) {
					// Reached when the combined text does not parse with the yyyy-MM-dd HH:mm:ss
					// pattern.
					e.printStackTrace();
					app.alert0(tools.International("时间有误"));
					return;
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open booking footer, and closes the page only when the footer
			// is hidden. The key is consumed in both cases.
			if(rl_foot.getVisibility()==View.VISIBLE){
				hideFoot();
			}else{
				finish();
				overridePendingTransition(R.anim.none,R.anim.slide_out_right);
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
}
