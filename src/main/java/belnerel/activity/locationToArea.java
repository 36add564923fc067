package belnerel.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.location.demo.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.HttpRequest;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.menu;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.myView.AddView;
import wc.myView.BaseDrawable;

/**
 * Shows the device's current address and the list of areas stored in the local areas table, and
 * lets the user bind, delete or add an area. Location comes from a static AMap client: setupLocal
 * must run before startLocal, and the listener stores each fix in the static local field. The
 * listener reaches the live page only through sendmsg2, which posts to the handler built in
 * setHandler. Handler message 100 rebuilds the area list after a server call succeeds, while a
 * RESULT_OK on SEL_AREA rebuilds the whole body. When the intent extra from is 2 the page runs as
 * a registration step, with skip and previous titles, a progress strip, a finish button and an
 * ignored back key.
 */
public class locationToArea extends BaseActivity {

	/**
	 * Set in onCreate and cleared in onDestroy; static callbacks use it to tell whether a page is
	 * alive to receive messages.
	 */
	static locationToArea instance;
	TextView headlefttitle,headrighttitle;
	ProgressBar pb;
	RelativeLayout pview,rl_pos;
	TextView tv_pos;
	/**
	 * Copied from the intent extra from in setData, default 0; the value 2 switches layout and
	 * navigation to the registration flow.
	 */
	int from;
	/**
	 * Set only by onActivityResult; decides whether leaving outside registration sets RESULT_OK.
	 */
	boolean isAreaChanged;
	/**
	 * Last fix received; being static it outlives the page, so a new page shows the previous
	 * address in setBody before a fresh fix arrives.
	 */
	public static AMapLocation local = null;
	/**
	 * Static and shared by all pages; null until setupLocal and again after destroyLocal.
	 */
	private static AMapLocationClient locationClient = null;
	private static AMapLocationClientOption locationOption = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base);
		instance = this;
		// setData must run before setHead and setBody because it reads from, builds headattrs and
		// may move bodytop down; setHandler must run before startLocal, whose message 0 writes
		// into tv_pos created by setBody.
		setFrame();
		setData();
		setHandler();
		setHead();
		setBody();
		refHead(headattrs[0]);
		if(from==2)
		{
			headrighttitle = (TextView) head.findViewById(R.id.headrighttitle);
			headrighttitle.setVisibility(View.VISIBLE);
			headrighttitle.setTextColor(Color.WHITE);
			headrighttitle.setText(tools.International("跳过"));
			headlefttitle = (TextView) head.findViewById(R.id.headlefttitle);
			headlefttitle.setVisibility(View.VISIBLE);
			headlefttitle.setTextColor(Color.WHITE);
			headlefttitle.setText(tools.International("上步"));
			setpro();
		}		
		// A new client is built for every page, replacing whatever client the static field held.
		setupLocal();
		startLocal();
	}
	void setpro()
	{
		// The strip sits in the band just above bodytop that setData reserved for registration,
		// spanning the full width.
		RelativeLayout rl = AddView.getInstance().AddRelativeLayoutInRelative(this, (RelativeLayout) rview, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.MATCH_PARENT, dp1 * 40, 0, bodytop-dp1*40);
		rl.setBackgroundColor(app.getUI().backcolor);
		rl.setPadding(0, dp1*5, 0, 0);
		pb = AddView.getInstance().AddProgressBarInRelative(this, rl, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.MATCH_PARENT, dp1*4, -dp1*5, dp1*8);
		// Max and progress are both 6, so the bar is drawn full.
		pb.setMax(6);
		pb.setProgress(6);
		pb.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_mini_red));
		for (int i = 0; i < 3; i++) {
			// Each circle is placed at screenWidth*(2i+1)/6, so the labels 1, 2 and 3 land at one
			// sixth, one half and five sixths of the width.
			ImageView img = AddView.getInstance().AddImageViewInRelative(this, rl, RelativeLayout.ALIGN_PARENT_LEFT, dp10*2, dp10*2,app.getUI().screenWidth*(2*i+1)/6,0);
	      	BaseDrawable tmp2 = new BaseDrawable();
	      	BaseDrawable.Attr tmp2boxattr = tmp2.getAttr();
			tmp2boxattr.iconame = null;
			tmp2boxattr.iconame =""+(i+1);
			tmp2boxattr.bgcolor =0xffffa500;
			tmp2.setAttr(tmp2boxattr);
			img.setImageDrawable(tmp2);
			img.setScaleType(ScaleType.CENTER_INSIDE );
		}
				 		
	}
	void setData() {
		pagenum = 1;
		headattrs = new HeadAttr[pagenum];
		for (int i = 0; i < pagenum; i++) {
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame = new String[] { "back", null, null };
			headattrs[i].title = tools.International("管理我的小区");
		}
		from = getIntent().getIntExtra("from", 0);
		if(from==2)
		{
			// In registration the back icon is dropped by an all-null icon array, since the header
			// titles set in onCreate take over navigation.
			headattrs[0].iconame = new String[3];
			headattrs[0].title = tools.International("选择小区");	
			// Pushes the body down to leave room for the progress strip that setpro adds.
			bodytop += dp10*4;
		}
	}

	void setBody() {
		pview = (RelativeLayout) findViewById(R.id.pview);
		
		int top = bodytop;
		// The location row is the first child of pview; setAreas keeps child 0 and rebuilds
		// everything after it, so this row must be added first.
		rl_pos = AddView.getInstance().AddRelativeLayoutInRelative(this, pview, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.MATCH_PARENT, dp10*5, 0, top);
		top+=dp10 * 5;
		rl_pos.setBackgroundColor(Color.WHITE);
		ImageView img = AddView.getInstance().AddImageViewInRelative(this, rl_pos, RelativeLayout.CENTER_VERTICAL, dp10*5, dp10*5, 0, 0);
		img.setImageResource(R.drawable.icon_item_address);
		img.setPadding(dp10*3/2, dp10*3/2, dp10*3/2, dp10*3/2);
		img.setClickable(true);
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The client may have been destroyed by destroyLocal, so it is rebuilt before
				// restarting.
				if(locationClient==null)
					setupLocal();
				startLocal();
			}
		});
		tv_pos = AddView.getInstance().AddTextViewInRelative(this, rl_pos, RelativeLayout.CENTER_VERTICAL, RelativeLayout.LayoutParams.MATCH_PARENT, dp10*5, dp10*5, 0);
		tv_pos.setTextColor(app.getUI().backcolor);
		if(local!=null)
			tv_pos.setText(local.getAddress());
		else
			tv_pos.setText("");
		tv_pos.setClickable(true);
		tv_pos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(local!=null)
				{
					// Shows the full fix details in a message box; before the first fix a click
					// does nothing.
					String detail = Utils.getLocationStr(local);
					// Newlines become <br/> and spaces become &nbsp;, so the multi-line detail
					// keeps its breaks and spacing when passed as HTML.
					detail = "<font></font><small>"+detail.replace("\n", "<br/>").replace(" ", "&nbsp;")+"</small>";
					menu.MsgBox(locationToArea.this, tools.International("详细信息"), detail, null);				
				}
			}
		});
		setAreas();
	}
	
	void setAreas(){
		// Removes every child except index 0, the location row, so repeated calls from handler
		// message 100 do not stack rows.
		while(pview.getChildCount()>1)
		{
			pview.removeViewAt(1);
		}
		// Layout starts below the location row, whose height is dp10*5.
		int top = bodytop;
		top += dp10*5;
		TextView tv = AddView.getInstance().AddTextViewInRelative(this, pview, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.MATCH_PARENT, dp10 * 3, dp10, top);
		top+=dp10 * 3;		
		// Bound areas come from the local areas table in areaid order; the area stored in sysInfo
		// counts as bound even when the table is empty.
		Cursor cursor = Pub.sqlread("areas", "select areaid,areaname from areas order by areaid");
		if(cursor.getCount()==0&&Pub.getData().sysInfo.areaid<=0)
		{
			tv.setText(tools.International("您尚未绑定小区"));
		}else
		{
			tv.setText(tools.International("您已绑定的小区"));
			// Table empty but sysInfo has an area: that single area is shown as a plain row with
			// no click handlers, so it cannot be switched or deleted here.
			if(cursor.getCount()==0){
				tv = AddView.getInstance().AddTextViewInRelative(this, pview, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.MATCH_PARENT, dp10 * 5, 0, top); 
				top+=dp10 * 5;
				tv.setPadding(dp10, 0, dp10, 0);
				tv.setBackgroundColor(Color.WHITE);
				tv.setTextColor(app.getUI().textcolor_deep);	
				tv.setText(Pub.getData().sysInfo.areaname);
			}else{
			while(cursor.moveToNext()){
				int areaid = cursor.getInt(0);
				String areaname = cursor.getString(1);
				app.log(areaid+":"+areaname);
				
				tv = AddView.getInstance().AddTextViewInRelative(this, pview, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.MATCH_PARENT, dp10 * 5, 0, top);
				// Each row advances top by its height dp10*5 plus dp1, leaving a thin gap between
				// rows.
				top+=dp10 * 5+dp1;
				tv.setPadding(dp10, 0, dp10, 0);
				tv.setBackgroundResource(R.drawable.btn_style100);
				tv.setTextColor(app.getUI().textcolor_deep);
				// The row matching sysInfo.areaid is drawn in the accent color to mark it as
				// current.
				if(areaid==Pub.getData().sysInfo.areaid)
				{
					tv.setTextColor(app.getUI().backcolor);
				}				
				// The tag carries the areaid that the click handlers parse back; the text carries
				// the name.
				tv.setTag(areaid);
				tv.setText(areaname);
				tv.setClickable(true);
				tv.setLongClickable(true);
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView tv = (TextView) v;
						final int areaid = Integer.parseInt(v.getTag().toString(), 10);
						final String areaname = tv.getText().toString();
						// Tapping the current area does nothing; any other area is bound through
						// SelectArea with the argument true.
						if(areaid!=Pub.getData().sysInfo.areaid)
						{
							Pub.getData().httpRequest.SelectArea(areaid, "true", new HttpRequest.HttpResult() {
								
								@Override
								public void onSuccess(JSONObject root) {
								try {
									String roomid = root.getString("roomid");
									String subequ = root.getString("subequ");
									int subequno = 0;
									// An empty roomid is replaced by a fixed default with subequno
									// 0, and subequ is parsed only when roomid is present.
									if("".equals(roomid))
									{
										roomid = "9999010101";
										subequno = 0;
									}else
									{
										subequno = Integer.parseInt(subequ, 10);
									}
									Pub.getData().sysInfo.areaid = areaid;						
									Pub.getData().sysInfo.areaname = areaname;
									Pub.getData().sysInfo.roomid = roomid;
									Pub.getData().sysInfo.subequno = subequno;
									// equid joins S, roomid and subequno, e.g. roomid 123 and
									// subequno 4 give S1234.
									Pub.getData().sysInfo.equid = "S"+roomid+subequno;
									
									// Only areaid, areaname, subequno and roomid are written
									// through setSysInfo.
									Pub.getData().setSysInfo("areaid", areaid+"");
									Pub.getData().setSysInfo("areaname", areaname);
									Pub.getData().setSysInfo("subequno", Pub.getData().sysInfo.subequno+"");
									Pub.getData().setSysInfo("roomid", Pub.getData().sysInfo.roomid+"");
									
									Pub.getData().readSysInfoReftime(areaid);
									Intent intent = new Intent();
			    					// The RESULT_OK set here stays in effect when the page later
			    					// finishes, even though isAreaChanged is not set.
			    					setResult(RESULT_OK, intent);
			    					app.getInstance().ref();
			    					app.getInstance().getUserInfo();
			    					// Message 100 rebuilds the list so the highlight moves to the
			    					// newly bound area.
			    					sendmsg2(100, null, 0);
								} catch (JSONException e) {
									e.printStackTrace();
								}									
								}
								
								@Override
								public void onFailed() {									
								}
							});
						}
					}
				});
				tv.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						final int areaid = Integer.parseInt(v.getTag().toString(), 10);
						// The current area cannot be deleted; long-pressing it only consumes the
						// event.
						if(areaid!=Pub.getData().sysInfo.areaid)
						{
							menu.MsgBox(locationToArea.this, "提示", "确定删除该小区", new menu.DialogCloseing() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {									
									// Only which 1 sends the delete request; any other value just
									// closes the dialog.
									if(which==1)
									{
										Pub.getData().httpRequest.SelectArea(areaid, "delete", new HttpRequest.HttpResult() {
											
											@Override
											public void onSuccess(JSONObject root) {
												// The local row is removed only after the server
												// reports success, then the list is rebuilt.
												Pub.getData().sqler.sqlexe("delete from areas where areaid="+areaid);
												sendmsg2(100, null, 0);
											}
											
											@Override
											public void onFailed() {											
											}
										});
									}	
								}
							});
						}
						// Consumed, so lifting the finger does not also bind the area.
						return true;
					}
				});
			}}
		}
		if(Pub.getData().sysInfo.areaid<=0&&cursor.getCount()==0){
			tv.setText(tools.International("您尚未绑定小区"));
		}
		// Closed after the last getCount check above, which still needs the open cursor.
		cursor.close();
		Button btn =	AddView.getInstance().AddButtonInRelative(this,pview,RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.LayoutParams.MATCH_PARENT,dp10*5,0, top);	
		rlparams = (RelativeLayout.LayoutParams) btn.getLayoutParams();
		// Margins replace the button's placement: dp10 on the sides and top plus dp10 above, which
		// is why top then grows by dp10*6 rather than the height dp10*5.
		rlparams.setMargins(dp10, dp10+top, dp10, dp10);
		top+=dp10*6;
		btn.setLayoutParams(rlparams);
		btn.setBackgroundResource(R.drawable.btn_style_login);
		btn.setTextColor(0xFFFFFFFF);
		btn.setText(tools.International("添加您所在的小区"));
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a fix, the city page gets coordinates and province, city and district as
				// search1 to search3; without one the user is asked to pick by city with blank
				// searches.
				if(local!=null){
				    Intent intent = new Intent(locationToArea.this, city.class);
				    intent.putExtra("cid", -1);
				    intent.putExtra("lng", local.getLongitude());
				    intent.putExtra("lat", local.getLatitude());
				    intent.putExtra("city", "");
				    intent.putExtra("search1", local.getProvince());
				    intent.putExtra("search2", local.getCity());
				    intent.putExtra("search3", local.getDistrict());					
			        // Request code SEL_AREA is shared with the card page. onActivityResult treats any
			        // RESULT_OK on SEL_AREA as an area change.
			        startActivityForResult(intent, SEL_AREA);
			        app.pageAnim(locationToArea.this);		
				}else
				{    
					menu.MsgBox(locationToArea.this, "提示", "尚未获取到您的位置，是否按城市选择小区", new menu.DialogCloseing() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only which 1 opens the city page.
							if(which==1)
							{
								Intent intent = new Intent(locationToArea.this, city.class);
							    intent.putExtra("city", "");
							    intent.putExtra("search1", "");
							    intent.putExtra("search2", "");
							    intent.putExtra("search3", "");							 
						        startActivityForResult(intent, SEL_AREA);
						        app.pageAnim(locationToArea.this);
							}
						}
					});
				}
			}
		} );	
		// Adds a dp10 gap under the button before the explanatory text.
		top += dp10;
		tv = AddView.getInstance().AddTextViewInRelative(this,pview,RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.LayoutParams.MATCH_PARENT,dp10*3, 0,top);
		top+=dp10 * 3;
		tv.setPadding(dp10, 0, dp10, 0);
		tv.setTextColor(app.getUI().textcolor_deep);	
		tv.setText("说明：");
		
		tv = AddView.getInstance().AddTextViewInRelative(this,pview,RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.LayoutParams.MATCH_PARENT,dp10*6, 0,top);
		top+=dp10 * 6;
		tv.setPadding(dp10, 0, dp10, 0);
		tv.setTextColor(app.getUI().textcolor_deep);	
		tv.append(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;1、如果您已在物业处领取IC卡，无需添加小区，可通过卡号直接领取小区和房号，<font color=#388FE8>点此处操作</font>。"));
		tv.setClickable(true);
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				// The card page reports back on SEL_AREA too, so a success there also rebuilds the
				// page.
				toPageForResult(locationToArea.this, cardtoarea.class,SEL_AREA);
			}
		});
		tv = AddView.getInstance().AddTextViewInRelative(this,pview,RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.LayoutParams.MATCH_PARENT,dp10*8, 0,top);
		tv.setPadding(dp10, 0, dp10, 0);
		tv.setClickable(true);
		// In registration the link goes back to the previous step with a backward slide; otherwise
		// it opens the user info page.
		if(from==2)
		{
			tv.append(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;2、如果您没有IC卡，请添加小区，添加成功后，物管将根据你的个人信息为您绑定房号，如果您尚未完善您的个人信息，<font color=#388FE8>请返回上一步设置</font>。"));
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();			        
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}
			});
		}else
		{
			tv.append(Html.fromHtml("&nbsp;&nbsp;&nbsp;&nbsp;2、如果您没有IC卡，请添加小区，添加成功后，物管将根据你的个人信息为您绑定房号，如果您尚未完善您的个人信息，<font color=#388FE8>点此处修改</font>。"));
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toPage(locationToArea.this, userinfo.class);
				}
			});
		}
		tv.setTextColor(app.getUI().textcolor_deep);	
		// Pinned to the bottom of rview rather than pview, so it stays fixed while the area list
		// is rebuilt.
		if(from==2)
		{
			Button btn1 = new Button(this);
			rlparams = new android.widget.RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.MATCH_PARENT,
				    dp1*48);
			rlparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			btn1.setLayoutParams(rlparams);	
			btn1.setBackgroundResource(R.drawable.btn_style_orange);
			btn1.setTextColor(Color.WHITE);
			btn1.setText(tools.International("完成注册"));
			btn1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					RegEnd();
				}
			});
			rview.addView(btn1);
		}
    }
	
	/**
	 * Opens the system location settings only when the GPS provider is off; request code 0 is not
	 * SEL_AREA, so onActivityResult ignores its result.
	 */
	public void openGPSSettings() {  
	    LocationManager alm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    if (!alm
	            .isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
	        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
	        startActivityForResult(intent, 0); //此为设置完成后返回到获取界面
	    }
	}
	
	/**
	 * Builds a fresh client and option in high-accuracy mode with the listener; startLocal uses
	 * both without null checks.
	 */
	public static void setupLocal(){
		locationClient = new AMapLocationClient(app.getContext());
		locationOption = new AMapLocationClientOption();
		// 设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
		locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		locationClient.setLocationListener(new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation location) {
				
				// Each non-null fix is stored, then the client is stopped so one fix is taken per
				// start; with no live page the client is destroyed instead, since nothing would
				// show the result.
				if (null != location) {
					local = location;
					if(instance==null)
						destroyLocal();
					else
						locationClient.stopLocation();
					// Message 1 writes the new address into tv_pos; with no page sendmsg2 drops
					// it.
					sendmsg2(1, null, 0);
				} 
			}
		});
	}
	public static void destroyLocal() {
		if (locationClient != null) {
			locationClient.onDestroy();
			locationClient = null;
			locationOption = null;
		}
	} 
	/**
	 * Options are reapplied on every start, then message 0 shows the locating text until the
	 * listener's message 1 replaces it.
	 */
	public static void startLocal() {
		initOption();
		locationClient.setLocationOption(locationOption);
		locationClient.startLocation();//启动定位
		sendmsg2(0, null, 0);
	}
	private static void initOption(){
		//设置是否显示地址信息
		locationOption.setNeedAddress(true);
		//设置是否gps优先定位
		locationOption.setGpsFirst(false);
		//设置是否开启缓存
		locationOption.setLocationCacheEnable(true);
		locationOption.setOnceLocationLatest(true);
		//设置定位请求的间隔为1000毫秒
		locationOption.setInterval(1000);
	}

	
    /**
     * Message 0 and 2 show status text in tv_pos, 1 shows the address of local and 100 rebuilds
     * the area list; other codes change nothing.
     */
    void setHandler(){
  	  handler = new Handler(){
  	      @Override
  	      public void handleMessage(Message msg) {
		      switch(msg.what){
		      case 0:
		    	 tv_pos.setText("正在定位...");
		      	 break;
		      case 1:
		    	 tv_pos.setText(local.getAddress());
			     break;
		      case 2:
		    	  tv_pos.setText("定位停止");
		      	 break;
		      case 100:
		    	setAreas();
		    	 break;
		      }
		      super.handleMessage(msg);
  	      }
  	  };
    }	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// instance is cleared before the client is destroyed, so late listener calls take the
		// destroyLocal path and sendmsg2 drops their messages.
		instance = null;
		destroyLocal();
	}	
	@Override
	public void onClick(View v) {
		// Header left in registration leaves without setting a result; otherwise RESULT_OK is set
		// only after an area change on SEL_AREA, though a bind in setAreas may already have set
		// it.
		if (v.getId() == R.id.headleft) {
			if(from==2)
			{
				finish();			        
		        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
			else
			{
				if(isAreaChanged)
				{
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
				}
				finish();
				overridePendingTransition(R.anim.none, R.anim.slide_out_right);
			}
		}else if(v.getId() == R.id.headright){
			RegEnd();
		}
	}	
	/**
	 * Ends the page with RESULT_OK in both modes and a forward slide, then refreshes user info.
	 */
	void RegEnd(){
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.none, R.anim.slide_out_left);
		app.getInstance().getUserInfo();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	   // Back is consumed in both modes; in registration it does nothing, so only the header
	   // titles and finish button leave the page.
	   if (keyCode == KeyEvent.KEYCODE_BACK) {
		   if(from==2)
			{
				//注册流程中不响应返回键
			}else
			{
				if(isAreaChanged)
				{
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
				}
				finish();
				overridePendingTransition(R.anim.none, R.anim.slide_out_right);
			}
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Any RESULT_OK on SEL_AREA, from the city page or the card page, marks the area changed
		// and rebuilds the whole body, location row included; pview is checked in case setBody has
		// not run.
		if(RESULT_OK==resultCode){
			if(requestCode==SEL_AREA){
				isAreaChanged = true;
				if(pview!=null)
				{
					pview.removeAllViews();
					setBody();
				}
			}
		}
	}
	
	/**
	 * Static bridge so static location callbacks can reach the live page's handler; calls made
	 * while no page exists are dropped.
	 */
	public static void sendmsg2(int what,Object obj,int time){
		if(instance!=null)
			instance.sendmsg(what, obj, time);
	}	
}
