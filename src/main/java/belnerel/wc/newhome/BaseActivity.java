/*
 * Base activity that builds the shared page frame and title bar and handles navigation, lifecycle
 * logging and analytics for its subclasses. A subclass calls setFrame after setting its layout.
 * setFrame measures the screen, stores rview and, in landscape, attaches the right-hand menu.
 * setHead then inserts the title bar into or beside rview, and refHead styles it from a HeadAttr.
 * Title changes can be posted through sendmsg, which delivers message 101 to handler on the thread
 * that created the activity. The static toMainTag carries a landscape menu choice across finishing
 * pages until the main page consumes it in onResume.
 */
package belnerel.wc.newhome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import belnerel.activity.opendoor;
import belnerel.activity.record_;
import belnerel.activity.setting;
import belnerel.activity.web0;
import belnerel.wc.wjy.R;

import wc.myView.BaseButton;
import wc.myView.BottomMenu;

/**
 * 基础页面类
 */
public class BaseActivity extends Activity {
	public static final int ADD_GATE = 3;	//新增门禁
	public static final int ADD_OPENTIME = 8;	//新增定时开门
	public static final int ALIPAY = 4;	//缴费
	public static final int CHANGEUSERINFO = 6;	//修改用户资料
	public static final int LOGIN = 1;
	public static final int O2OLOAD = 5;	//O2O页面加载中
	public static final int QR = 7;	//扫二维码
	public static final int SEL_AREA = 2;
	public static final int USEVOUCHER = 9;	//使用优惠券
	/**
	 * Pending landscape menu choice shared by all pages. -1 means none; the right menu sets 0 or
	 * 4, and onResume acts only on values 0 to 4.
	 */
	public static int toMainTag = -1;
	/**
	 * Top offset in pixels for content below the title bar: 0 in landscape, 48dp in portrait, or
	 * 73dp on KitKat and later, where the bar gains 25dp of status bar padding.
	 */
	public int bodytop;
	public LinearLayout head;
	/**
	 * Pixel sizes of 1dp and 10dp for this screen density, filled in onCreate.
	 */
	public int dp1;
	public int dp10;
	public FrameLayout.LayoutParams flparams;
	public HeadAttr[] headattrs;	
	public LinearLayout.LayoutParams llparams; 
	public int pagenum;	
	public BottomMenu rightmenu;	
	public RelativeLayout.LayoutParams rlparams; 
	public ViewGroup rview;
	public classes.SystemInfo sysinfo;
	public Dialog waiting;
	/**
	 * Created while the activity is constructed, so messages posted through sendmsg are handled on
	 * that thread, where the views can be changed.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 101:	//设置标题
				// Message 101 carries the left title in obj and the right title under the key txt
				// in its data bundle, as built by the four-argument sendmsg.
				BaseActivity.this.setBaseTitle((String) msg.obj);
				
				Bundle bundle = msg.getData();	//读取消息中的右侧标题
				BaseActivity.this.setRightTitle(bundle.getString("txt"));
				
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Self reference used by sendmsg; cleared in onDestroy so later sends do nothing.
	 */
	public BaseActivity instance;//本Activity实例
	/**
	 * Language in effect when this page was created; onResume compares it with the current one to
	 * decide whether to rebuild the page.
	 */
	String langue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		// Registers this page as the application's current activity; onResume repeats this so the
		// most recently resumed page is recorded.
		app.getInstance().curActivity = this;

		app.log(this, "onCreate()");

		dp10 = tools.dip2px(this, 10);
		dp1 = tools.dip2px(this, 1);
		//如果不是主页面
		if (!getClass().toString().contains(".MainActivity")) {
			// Skipped for MainActivity, whose sysinfo and langue therefore stay null.
			sysinfo = Pub.getData().sysInfo;
			langue = Pub.getData().sysInfo.langue;
		}
		
		//横屏时全屏显示
		if (tools.isLANDSCAPE(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

	}

	/**
	 * 设置界面 
	 * 1 初始化屏幕参数;
	 * 2 横屏时设置右侧菜单;
	 */
	public void setFrame() {
		// Assumes the subclass layout contains R.id.rview; setRight and setHead both use the rview
		// found here.
		Display display = getWindowManager().getDefaultDisplay();
		// Before the KitKat branches below, a 1920px tall display with a 75px status bar yields a
		// screenHeight of 1845.
		app.getInstance().ui.top = tools.getStatusHeight(this);
		app.getInstance().ui.screenHeight = display.getHeight()
				- app.getInstance().ui.top;
		app.getInstance().ui.screenWidth = display.getWidth();
		rview = (ViewGroup) findViewById(R.id.rview);
		if (tools.isLANDSCAPE(this)) {
			app.getInstance().ui.top = 0;
			app.getInstance().ui.screenHeight = display.getHeight()
					- app.getInstance().ui.top;
			// Landscape reserves a 48dp strip on each side, one for the title bar and one for the
			// right menu. At density 3 that is 144px each, so a 1920px wide display leaves a
			// screenWidth of 1632. The matching padding on rview keeps content out of both strips.
			app.getInstance().ui.screenWidth = display.getWidth()
					- (tools.dip2px(this, 48f) * 2);
			rview.setPadding(tools.dip2px(this, 48f), 0,
					tools.dip2px(this, 48f), 0);
			bodytop = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// With a translucent status bar the content draws under it, so the full display
				// height counts as usable.
				app.getInstance().ui.screenHeight = display.getHeight();
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
			// Must come after rview is assigned, because setRight adds the menu to rview's parent.
			setRight();
		} else {
			bodytop = tools.dip2px(this, 48f);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				app.getInstance().ui.screenHeight = display.getHeight();
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				// The 48dp bar plus the 25dp top padding that setHead applies on KitKat and later.
				bodytop = tools.dip2px(this, 73f);
			}
		}
		app.log(app.getInstance().ui.top + "," + app.getInstance().ui.screenHeight);
	}

	/*
	 * 横屏右侧菜单
	 */
	void setRight() {
		if (!getClass().toString().contains(".MainActivity")) {
			rightmenu = new BottomMenu(this);
			BottomMenu.Attr attr = rightmenu.getAttr();
			// rview's parent must be a FrameLayout; the 48dp wide menu is pinned to its right
			// edge.
			flparams = new FrameLayout.LayoutParams(tools.dip2px(this, 48f),
					FrameLayout.LayoutParams.MATCH_PARENT);
			flparams.gravity = Gravity.RIGHT;
			rightmenu.setLayoutParams(flparams);
			rightmenu.setLandscapeStyle(-1);
			rightmenu.setAttr(attr);
			FrameLayout frame = (FrameLayout) rview.getParent();
			frame.addView(rightmenu);

			BaseButton[] btns = rightmenu.btns;
			for (int i = 0; i < btns.length; i++) {
				if (btns[i] != null) {
					// Each button stores its index under tag_1 so the shared click listener can
					// tell the buttons apart.
					btns[i].setTag(R.id.tag_1, i);
					btns[i]
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									int index = Integer.parseInt(v.getTag(
											R.id.tag_1).toString(), 10);
									// Indexes 1 to 3 open a page on top of this one. Indexes 0 and
									// 4 only record toMainTag, so each page in the stack finishes
									// in onResume until the main page handles the choice.
									switch (index) {
									case 0://首页
										toMainTag = 0;
										break;
									case 1://记录
										toPage(BaseActivity.this,
												record_.class);
										break;
									case 2:
										toPage(BaseActivity.this,
												opendoor.class);
										break;
									case 3://个人
										toPage(BaseActivity.this,
												setting.class);
										break;
									case 4:
										toMainTag = 4;
										break;
									default:
										break;
									}
									// Every choice finishes the current page, including those that
									// open a new one.
									finish();
								}
							});
				}
			}
		}
	}

	/**
	 * Builds the title bar; call it after setFrame, because it needs rview. In landscape the bar
	 * is a 48dp wide vertical strip added to rview's parent, in line with the padding setFrame
	 * gave rview. In portrait it is added inside rview. Sets head, which refHead and the title
	 * setters require.
	 */
	public void setHead() {

		if (tools.isLANDSCAPE(this)) {
			// 左侧排式按钮
			View myhead = tools.getViewByXml(this, R.layout.myhead_l);
			head = (LinearLayout) myhead.findViewById(R.id.head);
			flparams = new FrameLayout.LayoutParams(
					tools.dip2px(this, 48f),
					FrameLayout.LayoutParams.MATCH_PARENT);
			head.setLayoutParams(flparams);
			FrameLayout frame = (FrameLayout) rview.getParent();
			frame.addView(myhead);

		} else {
			// 正常的横排式按钮
			View myhead = tools.getViewByXml(this, R.layout.myhead);
			head = (LinearLayout) myhead.findViewById(R.id.head);
			rview.addView(myhead);
			// Pushes the bar's content below the translucent status bar that setFrame enables on
			// KitKat and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				head.setPadding(0, tools.dip2px(this, 25f), 0, 0);
			}
		}
	}

	/**
	 * 标题栏初始化
	 * @param<pre>
	 * headattr:
	 * 	color: 标题背景颜色
	 * 	titlecolor: 标题字体颜色
	 * 	title: 标题
	 * 	iconame: 图标
	 * </pre> 
	 */
	public void refHead(HeadAttr headattr) {
		// Call after setHead, since head must be set. iconame needs at least three entries: index
		// 0 is the left icon, 1 the middle and 2 the right, and a null entry hides that icon.
		head.setBackgroundColor(headattr.color);
		if (tools.isLANDSCAPE(this)) {
			// Replaces the requested colour so the landscape strip is always opaque.
			head.setBackgroundColor(0xff2f4f4f);// 横屏不透明
		}
		// A transparent requested colour selects btn_style102 for all three button areas; any
		// other colour selects btn_style101. The test uses headattr.color even in landscape, where
		// the bar itself is painted opaque.
		if (headattr.color == Color.TRANSPARENT) {
			head.findViewById(R.id.headleft).setBackgroundResource(
					R.drawable.btn_style102);
			head.findViewById(R.id.headright).setBackgroundResource(
					R.drawable.btn_style102);
			head.findViewById(R.id.headmid).setBackgroundResource(
					R.drawable.btn_style102);
		} else {
			head.findViewById(R.id.headleft).setBackgroundResource(
					R.drawable.btn_style101);
			head.findViewById(R.id.headright).setBackgroundResource(
					R.drawable.btn_style101);
			head.findViewById(R.id.headmid).setBackgroundResource(
					R.drawable.btn_style101);
		}

		TextView tv = (TextView) head.findViewById(R.id.headtitle);
		tv.setText(headattr.title);
		tv.setTextColor(headattr.titlecolor);
		ImageView img = (ImageView) head.findViewById(R.id.headleftimg);
		if (headattr.iconame[0] == null) {
			img.setVisibility(View.GONE);
		} else {
			img.setVisibility(View.VISIBLE);
			img.setImageResource(tools.getImageIdByName(headattr.iconame[0]));
		}
		img = (ImageView) head.findViewById(R.id.headmidimg);
		// Without a middle icon the title gets 5dp padding on both sides; with one, 25dp on the
		// left leaves room for the icon. Landscape leaves the padding unchanged.
		if (headattr.iconame[1] == null) {
			img.setVisibility(View.GONE);
			TextView tv1 = (TextView) head.findViewById(R.id.headtitle);
			if (!tools.isLANDSCAPE(this)) {
				tv1.setPadding(tools.dip2px(this, 5f), 0,
						tools.dip2px(this, 5f), 0);
			}
		} else {
			img.setVisibility(View.VISIBLE);
			img.setImageResource(tools.getImageIdByName(headattr.iconame[1]));
			if (!tools.isLANDSCAPE(this)) {
				TextView tv1 = (TextView) head.findViewById(R.id.headtitle);
				tv1.setPadding(tools.dip2px(this, 25f), 0,
						tools.dip2px(this, 5f), 0);
			}
		}
		img = (ImageView) head.findViewById(R.id.headrightimg);
		if (headattr.iconame[2] == null) {
			img.setVisibility(View.GONE);
		} else {
			img.setVisibility(View.VISIBLE);
			img.setImageResource(tools.getImageIdByName(headattr.iconame[2]));
		}
	}

	/**
	 * 标题栏透明度设置
	 * @param p 透明度
	 */
	@SuppressLint("NewApi")
	public void setHeadAlpha(float p) {
		// Landscape ignores p and keeps the bar fully opaque. A null head, before setHead has run,
		// is ignored.
		if (tools.isLANDSCAPE(this)) {
			if (head != null) {
				head.setAlpha(1);
			}
		} else {
			if (head != null) {
				head.setAlpha(p);
			}
		}
	}

	/**
	 * 设置标题栏 
	 * @param txt 左侧标题
	 */
	public void setBaseTitle(String txt) {
		if (head != null) {
			TextView tv = (TextView) head.findViewById(R.id.headtitle);
			tv.setText(txt);
		}
	}

	/**
	 * 设置标题栏右侧标题
	 * @param txt 右侧标题
	 */
	public void setRightTitle(String txt) {
		// Does nothing until setHead has built the bar.
		if (head != null) {
			TextView headrighttitle = (TextView) head
					.findViewById(R.id.headrighttitle);
			headrighttitle.setVisibility(View.VISIBLE);
			headrighttitle.setTextColor(0xffffffff);
			// The text is passed through tools.International and always drawn white.
			headrighttitle.setText(tools.International(txt));
			RelativeLayout headright = (RelativeLayout) head
					.findViewById(R.id.headright);

			// 设置布局
			rlparams = (android.widget.RelativeLayout.LayoutParams) headright
					.getLayoutParams();
			// Widens the right area to 8 times dp10, which is 80dp; at density 2, dp10 is 20px,
			// giving 160px.
			rlparams.width = dp10 * 8;
			headright.setLayoutParams(rlparams);
		}
	}

	/**
	 * 获取标题栏左侧标题
	 */
	public String getBaseTitle() {
		String s;
		// Returns null when the bar has not been built.
		if (head != null) {
			TextView tv = (TextView) head.findViewById(R.id.headtitle);
			s = tv.getText().toString();
		} else {
			s = null;
		}
		return s;
	}

	/**
	 * 页面跳转
	 * @param context 上下文
	 * @param class1 跳转页面
	 */
	public void toPage(Context context, Class<?> class1) {
		// context must be an Activity, or the casts fail with ClassCastException.
		Intent intent = new Intent(context, class1);
		((Activity) context).startActivity(intent);
		
		app.pageAnim((Activity) context);
	}

	//回调跳转相关
	public void toPageForResult(Context context, Class<?> class1,int requestCode) {
		Intent intent = new Intent(context, class1);
		
		//回调跳转
		((Activity) context).startActivityForResult(intent, requestCode);
		
		app.pageAnim((Activity) context);
	}
	
	/**
	 * 跳转到指定网页
	 * @param context 上下文
	 * @param title 页面标题
	 * @param url 网址
	 */
	public void toWeb(Context context, String title, String url) {
		Intent intent = new Intent(context, web0.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		// The intent is started from this activity, while the transition animation is applied to
		// context.
		startActivity(intent);

		app.pageAnim((Activity) context);
	}
	
	public void finishWithResult(){
		// Reports RESULT_OK with an empty intent to a caller that started this page for a result,
		// as toPageForResult does.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.none, R.anim.slide_out_right);//直接结束，向右滑动返回
	}

	@Override
	protected void onResume() {
		app.getInstance(). curActivity = this;

		
		app.log(this, "onResume()");

		super.onResume();

		//语言有变化将重建本页
		if(Pub.instance!=null&&Pub.instance.sysInfo!=null&&Pub.instance.sysInfo.langue!=null
				&&!Pub.instance.sysInfo.langue.equals(langue)){
			// Starts a fresh instance of the same page class when the current language differs
			// from the one captured in onCreate, then finishes this instance.
			Intent intent = new Intent(this, this.getClass());
			startActivity(intent);
			finish();
		}
		//横屏右侧菜单
		if (tools.isLANDSCAPE(this) && toMainTag > -1&&toMainTag<5) {
			// The page whose class name contains .main clicks its own bottom menu button at index
			// toMainTag and clears the tag. Any other page finishes, so the stack unwinds toward
			// it. For example, a landscape tap on menu index 4 sets the tag, each page above
			// finishes, and the main page then clicks button 4.
			if (getClass().toString().contains(".main")) {
				main m = (main) this;
				m.bottommenu.btns[toMainTag].performClick();
				toMainTag = -1;
			} else {
				finish();
			}
		}
		//友盟统计页面开始
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		
		app.log(this, "onPause()");
		super.onPause();
		//友盟统计页面结束
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
		MobclickAgent.onPause(this);

	}

	@Override
	public void onDestroy() {
		app.log(this, "onDestroy()");
		super.onDestroy();
		// With these cleared, later sendmsg calls on this page do nothing.
		handler=null;
		instance=null;
	}

	/**
	 * 发送消息
	 * @param msgid 消息ID
	 * @param obj 对象
	 * @param delay 延时
	 */
	public void sendmsg(int msgid, Object obj, int delay) {
		Message msg = new Message();
		msg.what = msgid;
		msg.obj = obj;
		// Sends through instance.handler, so a subclass that replaces handler, as MainActivity
		// does, receives the message. A delay of 0 or less sends immediately.
		if (instance != null && instance.handler != null) {
			if (delay<=0) {
				instance.handler.sendMessage(msg);
			} else {
				instance.handler.sendMessageDelayed(msg, delay);
			}
		}
	}
	
	/***发送消息 
	 * @param msgid 消息ID
	 * @param obj 传递对象
	 * @param txt 传递文本
	 * @param delay 延时
	 */
	public void sendmsg(int msgid, Object obj,String txt,int delay) {
		Message msg = new Message();
		msg.what = msgid;
		msg.obj = obj;
		// The txt value travels in the message's data bundle, which handleMessage reads for
		// message 101.
		Bundle bundle = new Bundle();
		bundle.putString("txt", txt);
		msg.setData(bundle);
		if (instance != null && instance.handler != null) {
			if (delay<=0) {
				instance.handler.sendMessage(msg);
			} else {
				instance.handler.sendMessageDelayed(msg, delay);
			}
		}
	}	

	public void onClick(View v) {
		// Only the left title bar button is handled: it closes the page with the
		// slide-out-to-right transition.
		if (v.getId() == R.id.headleft) {
			finish();
			overridePendingTransition(R.anim.none, R.anim.slide_out_right);//直接结束，向右滑动返回
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the page with the same slide-out transition as the left title button and
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.none, R.anim.slide_out_right);//直接结束，向右滑动返回
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Title bar settings read by refHead. It is an inner class, so it is created from an activity
	 * instance, and color takes the application's ui.backcolor at that moment. The defaults are
	 * non-null, so all three icons (msg, pos and add) are shown.
	 */
	public class HeadAttr {
		/**
		 * 标题背景颜色
		 */
		public int color = app.getInstance().ui.backcolor; 
		/**
		 * 标题文字颜色
		 */
		public int titlecolor = 0xffffffff;
		/**
		 * 标题文本
		 */
		public String title = "";
		/**
		 * 图标名称
		 */
		public String[] iconame = {"msg","pos","add"};
		}
}
