/*
 * Builds the account screen as a RelativeLayout: a header with an avatar, the user name and room
 * id, and three value cells, the second of which shows the row count of the local redpackets
 * table. Below the header it shows either a centered login button and label image, when
 * sysInfo.username is empty, or a ListView2 that carries the header and the menu built by setdata.
 * The constructor stores the context, the height and dp10, then calls setContent, which builds the
 * whole layout once. List rows come from getView1 through the MyFunc callback, and clicks open
 * pages on the hosting BaseActivity. Logout clears stored session data and restarts through main.
 */
package belnerel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.classes;
import belnerel.wc.newhome.main;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.list.ListView2;
import wc.myView.BaseDrawable;

/**
 * The context must be a BaseActivity, because every click handler casts it to BaseActivity or
 * Activity.
 */
public class ViewMy extends RelativeLayout
{
	Context context;

	/**
	 * Pixel height this view may fill; the list gets exactly this height, and the login button is
	 * centered inside it below the header.
	 */
	int height;

	public classes.SystemInfo sysinfo;
	
	/**
	 * Ten dp in pixels; every size in the layout is a multiple or fraction of it, so dp10 = 30
	 * makes the top strip 270 px and the value strip 150 px.
	 */
	int dp10;

	public ViewMy(Context _context, int _height)
	{
		super(_context);
		
		context = _context;
		
		height = _height;
		
		sysinfo = Pub.getData().sysInfo;
		
		dp10 = tools.dip2px(_context, 10.0F);

		// setContent reads sysinfo, dp10 and height, so all three must be assigned first.
		setContent();
	}
	
	void setContent()
	{
		
		// Writes the redpackets count into values[1] before the cells below read values; in the
		// simple UI the default of "0" stays.
		if(!tools.isUISimple()){
			Cursor c = Pub.sqlread("redpackets","select count(*) from redpackets");
			if(c.moveToNext()){
				values[1]=""+c.getInt(0);
			}
			c.close();
		}
		
		int top_head_height = dp10*9;
		int bottom_head_height = dp10*5;
		
		head = new RelativeLayout(context);
		// The header is both strips plus dp10, and headbottom ends dp10 short of it, so that last
		// band shows backgroundcolor as a gap above the list or login area.
		rlparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, top_head_height+bottom_head_height+dp10);
		head.setLayoutParams(rlparams);
		head.setBackgroundColor(app.getUI().backgroundcolor);
		
		RelativeLayout headtop = new RelativeLayout(context);
		rlparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, top_head_height);
		headtop.setLayoutParams(rlparams);
		headtop.setBackgroundColor(app.getUI().backcolor);
		headtop.setClickable(true);
		// Tapping the top strip opens login for a result when no user name is stored; otherwise it
		// opens the user info page.
		headtop.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if ("".equals(Pub.getData().sysInfo.username)) {
					((BaseActivity)context).toPageForResult(context,login.class,BaseActivity.LOGIN );
				} else {
					((BaseActivity)context).toPage(context, userinfo.class);
				}
			}
			
		});
		
		LinearLayout headbottom = new LinearLayout(context);
		rlparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, bottom_head_height);
		rlparams.topMargin = top_head_height;
		headbottom.setLayoutParams(rlparams);
		
		head.addView(headtop);
		head.addView(headbottom);

		/*** head top  ***/
		// image
		ImageView img = new ImageView(context);
		// The avatar side is 2/3 of the strip with 1/6 margins on every side, so its box fills
		// exactly top_head_height; at 270 px that is a 180 px image inset 45 px.
		rlparams = new RelativeLayout.LayoutParams(top_head_height*2/3,top_head_height*2/3);
		rlparams.setMargins(top_head_height/6,top_head_height/6,top_head_height/6,top_head_height/6);
		img.setLayoutParams(rlparams);

		BaseDrawable d = new BaseDrawable();
		BaseDrawable.Attr attr = d.getAttr();
		attr.iconame = "back3";
		if ("".equals(Pub.getData().sysInfo.username)) {
			attr.iconame = "default_avatar";
		}
		attr.bgcolor = 0;
		attr.width=top_head_height*2/3;
		attr.height=top_head_height*2/3;
		attr.k = 1.0F;
		d.setAttr(attr);

		img.setImageDrawable(d);

		headtop.addView(img);

		tv_userinfo = new TextView(context);
		rlparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, top_head_height);
		// A left margin of top_head_height starts the text right after the avatar's box.
		rlparams.leftMargin = top_head_height;
		tv_userinfo.setLayoutParams(rlparams);

		tv_userinfo.setTextColor(Color.WHITE);
		tv_userinfo.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

		String username;
		// Shows the name in large type above the room id, rendered through Html.fromHtml.
		username = "<big>"+Pub.getData().sysInfo.username+"</big>"+"<br/>"+"<font>"+Pub.getData().sysInfo.roomid+"</font>";
		tv_userinfo.setText(Html.fromHtml(username));

		headtop.addView(tv_userinfo);

		// image
		img = new ImageView(context);
		rlparams = new RelativeLayout.LayoutParams(dp10*2, dp10*2);
		rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// A top margin of half the strip minus dp10 centers this 2*dp10 icon vertically.
		rlparams.topMargin = top_head_height/2 - dp10;
		rlparams.rightMargin = dp10*2;
		img.setLayoutParams(rlparams);
		img.setImageResource(R.drawable.icon_user_enter);

		headtop.addView(img);

		/*** head bottom  ***/
		String[] txts = tools.International(new String[]{"我的余额","我的红包","我的积分"});
		// Right margins of dp10/10 on the first two cells leave thin separators between the three
		// cells; the last cell has none.
		int[] mm = {dp10/10,dp10/10,0};
		int[] cls = {-798158,-65536,-13070360};
		String[] units = tools.International(new String[]{"元","个","分"});
		tv_values = new TextView[3];
		for (int i = 0; i < 3; i++)
		{
			LinearLayout ll = new LinearLayout(context);
			llparams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
			llparams.weight = 1;
			llparams.rightMargin = mm[i];
			ll.setLayoutParams( llparams );
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBackgroundResource(R.drawable.btn_style100);
			
			ll.setClickable(true);
			// The index is stored as a string tag and parsed back in the listener. Only index 1,
			// the redpackets cell, navigates, and only outside the simple UI.
			ll.setTag(R.id.tag_1, ""+i);
			
			ll.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(!tools.isUISimple() && Integer.parseInt(v.getTag(R.id.tag_1).toString(), 10)==1){
						((BaseActivity)context).toPage(context, redpacket.class);
					}
				}
			});

				headbottom.addView(ll);


			tv_values[i] = new TextView(context);
			llparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
			// The value takes weight 2 against the label's 1.5, which is about 57% of the cell
			// height.
			llparams.weight = 2;
			tv_values[i].setLayoutParams( llparams );
			tv_values[i].setTextColor(cls[i]);
			tv_values[i].setText(Html.fromHtml("<big>"+values[i]+"</big> <small>"+units[i]+"</small>"));
			tv_values[i].setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

			ll.addView(tv_values[i]);

			TextView tv = new TextView(context);
			llparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
			llparams.weight = (float) 1.5;
			tv.setLayoutParams( llparams );
			tv.setTextColor(app.getUI().textcolor_deep);
			tv.setText(txts[i]);
			tv.setTextSize(app.getUI().textsize_small);
			tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);

			ll.addView(tv);
		}

		if("".equals(sysinfo.username)){
			// When logged out, the user line is replaced, no list is built, and head is added
			// straight to this layout instead of being passed to ListView2.
			tv_userinfo.setText(tools.International("您还未登录"));

			addView(head);

			int login_height = dp10*5;
			// Centers a block of login_height plus top_head_height in the space under the header:
			// with dp10 = 30 and height = 1500, 420 + (1500 - 420)/2 - (150 + 270)/2 = 750.
			int top_in = top_head_height+bottom_head_height +(height-top_head_height-bottom_head_height)/2 - (login_height+top_head_height)/2;

			Button login = new Button(context);
			rlparams = new RelativeLayout.LayoutParams(login_height*5, login_height);
			rlparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rlparams.topMargin = top_in;
			login.setLayoutParams(rlparams);
			login.setBackgroundResource(R.drawable.btn_style_login);
			login.setText(tools.International("登录"));
			login.setTextColor(Color.WHITE);
			login.setTextSize(app.getUI().textsize_big);
			login.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Login();
				}});

			addView(login);



			ImageView logoimage = new ImageView(context);
			rlparams = new RelativeLayout.LayoutParams(login_height*5, top_head_height*2/3);
			rlparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// The label image sits directly under the button, which is five times as wide as it is
			// tall.
			rlparams.topMargin = top_in + login_height;
			logoimage.setLayoutParams(rlparams);
			logoimage.setImageResource(R.drawable.login_label);
			logoimage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			addView(logoimage);
		}else{
			// setdata must fill listitems before ListView2 receives the list.
			setdata();
			listview = new ListView2(context, R.layout.list_my,listitems,head,false);
			listview.toprefEnable = false;
			listview.setCacheColorHint(0);
			listview.setBackgroundColor(Color.WHITE);
			listview.setDividerHeight(dp10/20);
			listview.setVerticalScrollBarEnabled(false);  
			rlparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,height);
			listview.setLayoutParams(rlparams);

			// Both load callbacks are empty, so the list never loads more data; every row comes
			// from getView1.
			listview.setMyFunc(new ListView2.MyFunc(){

			 	public void loadDataFromTop() {}

				public void loadDataFromBottom() {}

				@Override
				public View getView(int position, View convertView,	ViewGroup parent) {
					return getView1(position, convertView, parent);
				}


			});
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					
					// Case numbers are listitems indexes plus one. In the simple UI, 1 is area
					// selection and 2 is about. The logout row has no case and works through its
					// own button.
					if(tools.isUISimple()) {
						switch (position) {
						case 1:
							((BaseActivity)context).toPageForResult(context, locationToArea.class, BaseActivity.SEL_AREA);
							break;
						case 2:
							((BaseActivity)context).toPage(context, about.class);
							break;
						}
					}else{
					
						switch (position) {
		
						// Full menu: 1 opens area selection for a result, 2 opens orderaround, 3
						// to 5 open web pages in web_o2o with getO2OParams appended, and 6 opens
						// about.
						case 1:
							((BaseActivity)context).toPageForResult(context, locationToArea.class, BaseActivity.SEL_AREA);
							break;
						case 2: 
							((BaseActivity)context).toPage(context, orderaround.class);
							break;
						case 3:
							// open the favorites page in the web view
							String param3=web_o2o.getO2OParams();
							String url3= "http://203.0.113.10:8888/o2o_web//html/favorite/favorite.html"+param3;
							Intent intent3 = new Intent(context,web_o2o.class);
							intent3.putExtra("url", url3);
							((BaseActivity)context).startActivity(intent3);
							app.pageAnim((BaseActivity)context);
							break;
						case 4:
							// open the orders page in the web view
							String param=web_o2o.getO2OParams();
							String url= "http://203.0.113.10:8888/o2o_web//html/order/myOrder.html"+param;
							Intent intent = new Intent(context,web_o2o.class);
							intent.putExtra("url", url);
							((BaseActivity)context).startActivity(intent);
							app.pageAnim((BaseActivity)context);
							break;
						case 5:
							String param2=web_o2o.getO2OParams();
							String url2= "http://203.0.113.10:8888/o2o_web//html/address/address.html"+param2;
							Intent intent2 = new Intent(context,web_o2o.class);
							intent2.putExtra("url", url2);
							((BaseActivity)context).startActivity(intent2);
							app.pageAnim((BaseActivity)context);
							break;
						case 6:
							((BaseActivity)context).toPage(context, about.class);
							break;
						}
					}


				}});

			addView(listview);
		}

	}
	
	/**
	 * The list exists only when a user name is stored; listitems is refilled by setdata.
	 */
	ListView2 listview;
	ArrayList<ListView2.ListItem1> listitems;
	/**
	 * Clears and refills the same list object. The simple UI gets three entries and the full UI
	 * seven. The last entry is the only one with int1 0, which getView1 draws as a button.
	 */
	void setdata()
	{
		if (listitems==null)
			listitems = new ArrayList<ListView2.ListItem1>();
		listitems.clear();

		ListView2.ListItem1 l = new ListView2.ListItem1();
		l.title = tools.International("小区管理");
		l.int1 = R.drawable.icon_item_area;
		listitems.add(l);
		if(!tools.isUISimple()) {
			l = new ListView2.ListItem1();
			l.title = tools.International("我的预约");
			l.int1 = R.drawable.logo;
			listitems.add(l);

			l = new ListView2.ListItem1();
			l.title = tools.International("我的收藏");
			l.int1 = R.drawable.icon_item_favorite;
			listitems.add(l);

			l = new ListView2.ListItem1();
			l.title = tools.International("我的订单");
			l.int1 = R.drawable.icon_item_jfmall;
			listitems.add(l);

			l = new ListView2.ListItem1();
			l.title = tools.International("收货地址");
			l.int1 = R.drawable.icon_item_address;
			listitems.add(l);
		}
		l = new ListView2.ListItem1();
		l.title = tools.International("版本更新");
		l.int1 = R.drawable.icon_item_about;
		listitems.add(l);

		l = new ListView2.ListItem1();
		l.title = tools.International("退出登录");
		l.int1 = 0;
		listitems.add(l);
	}

	/**
	 * Inflates a fresh list_my row on each call and tags it with its position. Icon rows fill the
	 * layout's title and img views. The int1 == 0 row drops the inflated children and holds a
	 * single padded logout button, on backgroundcolor outside the simple UI.
	 */
	private View getView1(int position, View convertView, ViewGroup parent)
	{
		ViewGroup row = (ViewGroup) convertView;
		row = (ViewGroup) ((Activity)context).getLayoutInflater().inflate(R.layout.list_my, null);
		row.setTag(position);

		TextView tv;

		ListView2.ListItem1 _listitem = listitems.get(position);
		if (_listitem.int1 == 0)
		{
			// the item without an icon is the logout button row
			row.removeAllViews();
			if(!tools.isUISimple()){
				row.setBackgroundColor(app.getUI().backgroundcolor);
			}
			row.setPadding(dp10, dp10, dp10, dp10);
			Button btn = new Button(context);
			// 4.4 * dp10 is truncated to an int, for example 132 px when dp10 = 30.
			rlparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (4.4f*dp10));
			rlparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			btn.setLayoutParams(rlparams);
			btn.setBackgroundResource(R.drawable.btn_style_logout);
			btn.setText(tools.International("退出登录"));
			btn.setTextColor(Color.WHITE);
			btn.setTextSize(app.getUI().textsize_big);
			btn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Logout();
				}});

			row.addView(btn);
		}else
		{
			tv = (TextView) row.findViewById(R.id.title);
			tv.setText(_listitem.title);

			ImageView img = (ImageView)row.findViewById(R.id.img);
			img.setImageResource(_listitem.int1);

		}

		return row;
	}

	TextView[] tv_values;

	/**
	 * Defaults for the three cells; index 1 is overwritten by the redpackets count in setContent.
	 */
	String[] values = { "0.00", "0","0" };

	RelativeLayout head;
	TextView tv_userinfo;
	/**
	 * Scratch layout params, reassigned before each view that uses them.
	 */
	RelativeLayout.LayoutParams rlparams;
	LinearLayout.LayoutParams llparams;

	/**
	 * Clears the session in memory on sysInfo and in storage through setSysInfo. It then deletes
	 * the cached tables, reloads the opendoor info and clears the record counts. main.restart runs
	 * last, so it sees the logged-out state.
	 */
	void Logout()
	{
		Pub.getData().sysInfo.areaid = -1;
		Pub.getData().sysInfo.areaname = "";
		Pub.getData().sysInfo.roomid = "";
		Pub.getData().sysInfo.username = "";
		Pub.getData().sysInfo.lastRefTime = "2014-1-1";
		Pub.getData().sysInfo.online = false;
		Pub.getData().sysInfo.lastReportReply = 0;

		// Only these four fields are written to storage; the other fields reset above change in
		// memory only.
		Pub.getData().setSysInfo("areaid", "-1");
		Pub.getData().setSysInfo("areaname", "");
		Pub.getData().setSysInfo("roomid", "");
		Pub.getData().setSysInfo("username", "");

		// Removes each sysinfo entry whose pname starts with reftime, then empties each cached
		// table.
		Pub.getData().sqler.sqlexe("delete from sysinfo where pname like 'reftime%'");
		Pub.getData().sqler.sqlexe("delete from record");
		Pub.getData().sqler.sqlexe("delete from recordnum");
		Pub.getData().sqler.sqlexe("delete from opendoor");
		Pub.getData().sqler.sqlexe("delete from redpackets");
		Pub.getData().sqler.sqlexe("delete from areas");

		Pub.getData().readOpendoorInfo(1);

		RecordType.clearRecordNum();

		main.restart();
	}

	void Login()
	{
		// The LOGIN request code sends the result to the hosting activity's onActivityResult, not
		// to this view.
		Intent intent = new Intent(context, login.class);
		((Activity)context).startActivityForResult(intent, BaseActivity.LOGIN);
		app.pageAnim((Activity) context);
	}

}
