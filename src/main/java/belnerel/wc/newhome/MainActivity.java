/*
 * Launch activity that takes one of three paths. It handles a quick door-open request, forwards
 * straight to the main page when the app is already running, or shows a five-image welcome pager
 * while shared data loads on a background thread. The op extra from the launching intent chooses
 * the path; op 11 with a door extra opens the door and sends the task to the background. On a cold
 * start, appRunTag decides whether the pager appears, sqlThr loads the data, and message 0 from
 * that thread moves on to main. isdataLoaded keeps the user on the pager while loading runs.
 */
package belnerel.wc.newhome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import belnerel.activity.opendoor;
import belnerel.service.Service1;
import belnerel.service.myService;
import belnerel.wc.wjy.R;

import wc.myView.BasePagerAdapter;

/**
 * Activity入口类
 */
public class MainActivity extends BaseActivity {
	/**
	 * Static field that hides the inherited instance; BaseActivity.sendmsg still uses the
	 * inherited field set in super.onCreate.
	 */
	public static BaseActivity instance;
	 
	ArrayList<View> listViews; 

	int pageindex;
	AbsoluteLayout pview;
	ViewPager viewpager;
	int runop = 0;
	/**
	 * Written by sqlThr and read by the click handler on the last welcome image.
	 */
	Boolean isdataLoaded = true;
	int op = 0;
	String str1="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		runop= getIntent().getIntExtra("op", 0);
		if (runop >0 && runop != 2) {
			if(runop==11){
				//检查间隔是否合理
				if(System.currentTimeMillis()-opendoor.lastopentime<10000){
					app.alert0("您开门过于频繁，请稍后操作。");
					finish();
					moveTaskToBack(true);
					return;
				}
				opendoor.lastopentime = System.currentTimeMillis();
				
				// On success the activity finishes without building any UI. If the call throws,
				// the error is logged and startup continues as usual.
				str1 = getIntent().getStringExtra("door");
				if(!"".equals(str1)){
					try{
						udpfunc.openDoorInServer(str1);
						finish();
						moveTaskToBack(true);
						return;
					} catch (Exception ex) {
						app.log(ex.toString());
					}
				}					
			}
		}
		app.log("onCreate:1");
		instance = this;

		//handler用于处理接收到的消息，与初始化界面
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					startService();
					Intent intent = new Intent(MainActivity.this, main.class);
					
					runop= getIntent().getIntExtra("op", 0);
					intent.putExtra("op", runop);
					intent.putExtra("str1", str1);
					
					startActivity(intent);
					finish();
					app.pageAnim(MainActivity.this);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		app.log("onCreate:2");
		//设置Activity布局
		setContentView(R.layout.activity_main);
		
		// When the app is already running, starts the services and goes straight to main with the
		// original op.
		if(Pub.isRuning()){
			startService();
			Intent intent = new Intent(MainActivity.this, main.class);
			runop= getIntent().getIntExtra("op", 0);
			intent.putExtra("op", runop);
			intent.putExtra("str1", str1);
			startActivity(intent);
			finish();
			app.pageAnim(MainActivity.this);
		}else{
			app.log("onCreate:3");
			setFrame();
			//访问全局状态数据参数实例，以检查启动状态
			runop = Pub.getInstance().appRunTag();			
			app.log("onCreate:4:"+runop);
			if (runop < 0) {
				if (runop == -1) {
					Welcome();
				} else if (runop == -2) {
					Welcome();
				}
			}
			sqlThr sqlthr = new sqlThr();
			sqlthr.start();
		}
		
	}
	/**
	 * myService is always started; Service1 only when the keepService setting is "1".
	 */
	public void startService(){
		startService(new Intent(MainActivity.this, myService.class));
		if("1".equals(Pub.getData().sysInfo.keepService)){
			startService(new Intent(MainActivity.this, Service1.class));
		}
	}
	public void startServiceInThread(){
	}
	void Welcome() {
		pview = (AbsoluteLayout) findViewById(R.id.pview);
		int pageCount = 5;

		listViews = new ArrayList<View>(); 
		getLayoutInflater();
		 // Builds five full-screen pages from the images start1 to start5. Only the last one,
		 // where i equals pageCount, responds to clicks.
		 for (int i = 1; i < 6; i++) {
		 ImageView img = new ImageView(this);
		 img.setImageResource(tools.getImageIdByName("start"+i));
		 img.setScaleType(ImageView.ScaleType.FIT_XY);
		 LinearLayout.LayoutParams llparams;
		 llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		 img.setLayoutParams(llparams);
		 listViews.add(img);
		 if (i == pageCount) {
		 img.setOnClickListener(new View.OnClickListener() {
		 @Override
		 public void onClick(View view) {
			 if(!isdataLoaded){
				app.alert("正在初始化数据，请稍后再试");
				return;
			 }else{
				startService();
				Intent intent = new Intent();
				 intent.setClass(MainActivity.this, main.class);
				 // Leaving through the pager passes op 3 to main.
				 intent.putExtra("op", 3);
				intent.putExtra("str1", str1);
				startActivity(intent);
				finish();
				app.pageAnim(MainActivity.this);
				
			 }
		 }
		 });
		 }
		 }

		viewpager = new ViewPager(this);
		viewpager.setBackgroundColor(0);
		AbsoluteLayout.LayoutParams alparams = new AbsoluteLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
		viewpager.setLayoutParams(alparams);
		BasePagerAdapter adap = new BasePagerAdapter(listViews); 
		viewpager.setAdapter(adap);
		viewpager
				.setOnPageChangeListener(new MyOnPageChangeListener());
		viewpager.setCurrentItem(0);
		pview.addView(viewpager);
		// Overlay above the pager: a vertical layout whose two children share the height by
		// weights 1 and 7. The second child centres a row of page indicator dots.
		LinearLayout ll0 = new LinearLayout(this);
		alparams = new AbsoluteLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
		ll0.setLayoutParams(alparams);
		ll0.setOrientation(LinearLayout.VERTICAL);
		pview.addView(ll0);

		LinearLayout ll1 = new LinearLayout(this);
		LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams (
				LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		llparams.weight=1;
		ll1.setLayoutParams(llparams);
		ll0.addView(ll1);

		LinearLayout ll2 = new LinearLayout(this);
		LinearLayout.LayoutParams llparams1 = new LinearLayout.LayoutParams (
				LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		llparams1.weight=7;
		ll2.setLayoutParams(llparams1);
		ll2.setGravity(Gravity.CENTER); 
		ll0.addView(ll2);
		
		for (int i = 0; i < pageCount; i++) {
			ImageView img = new ImageView(this);
			img.setImageResource(R.drawable.page);
			if (i == 0) {
				img.setImageResource(R.drawable.page_on);
			}
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Dot ids 345900 to 345904 let the page listener find the dot for each page index.
			img.setId(345900 + i);
			ll2.addView(img);
		}
		viewpager.setCurrentItem(0);
	}
	

public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
	
	 @Override
	 public void onPageSelected(int position) {
		// Resets the dot of the previous page, kept in pageindex, and highlights the new one. For
		// example, moving from page 0 to 1 sets id 345900 back to page and 345901 to page_on.
		ImageView img = (ImageView) pview.findViewById(pageindex + 345900);
		if (img != null) {
			img.setImageResource(R.drawable.page);
		}
		pageindex = position;
		img = (ImageView) pview.findViewById(pageindex + 345900);
		if (img != null) {
			img.setImageResource(R.drawable.page_on);
		}
	}
	
	 @Override
	 public void onPageScrollStateChanged(int arg0) {
	
	 }
	
	 @Override
	 public void onPageScrolled(int arg0, float arg1, int arg2) {
	
	 }
	
	}

public class sqlThr extends Thread {
	@Override
	public void run() {
		// The flag is false while loading, so a click on the welcome exit asks the user to wait.
		// It is set true again even when loading throws.
		isdataLoaded=false;
		if(runop==-1){
			Pub.getInstance().inisql();
		}
		try{
			Pub.getData(true);
		}catch(Exception ex){
			app.log("--readParams error,ini--"+ex.toString());
			app.debug("--readParams error,ini--\r\n");
			app.debug(ex.toString()+'\r'+'\n');
		}
		isdataLoaded=true;
		 // Only a plain cold start, where appRunTag returned 0, forwards to main automatically
		 // after 1000 ms. In the welcome cases the user leaves from the last image.
		 if(runop==0){
			 sendmsg(0, null, 1000);
		 }

	}
}
}
