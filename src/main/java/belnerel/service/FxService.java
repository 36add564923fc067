/*
 * Shows a floating panel over other apps while the service runs. onCreate adds an inflated window
 * through WindowManager and fills it with a list of the devices in Pub's shared list; onDestroy
 * removes that window. Tapping a row opens a door through the server, at most once per 10 seconds
 * via opendoor.lastopentime. When a device's SSID appears in a Wi-Fi scan, its icon starts a Wi-Fi
 * open instead. The Wi-Fi result callbacks post to the handler, which stops the spinner and resets
 * the icon from the current connection. The close link and the message area both stop the service.
 */
package belnerel.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.util.ArrayList;

import belnerel.activity.RecordType;
import belnerel.activity.opendoor;
import belnerel.wc.newhome.MainActivity;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.classes;
import belnerel.wc.newhome.tools;
import belnerel.wc.newhome.udpfunc;
import belnerel.wc.wjy.R;

import wc.list.ListView2;
import wc.myView.MyAnimation;

public class FxService extends Service {

	TextView close;
	String path;

	/**
	 * rotate is non-null while a Wi-Fi open is running. Further icon taps on any row are ignored
	 * until the handler's message -1 clears it, so only one open runs at a time.
	 */
	Animation rotate = null;
	LinearLayout mFloatLayout;
	LinearLayout mFloatView;
	WindowManager.LayoutParams wmParams;
	WindowManager mWindowManager;
	float x0, y0;
	long lastuptime = 0;
	long downtime = 0;

	ArrayList<ListView2.ListItem1> listitems;
	static ListView2 listview;
	static Process process;
	static DataOutputStream process_os;
	private final String TAG = "FxService";
	public static class ListContent {
		String ItemName;
		String ItemNote;
		String ItemPrice;
		String ItemImg;
		String ItemTag;
		int isGet;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v("wc_UI", "FxService_onCreate");
		// sendmsg posts through this static instance, so it is set before the panel and its row
		// listeners exist.
		instance = this;
		createFloatView();
	}

	public static FxService instance;

	/**
	 * Posts what and obj to the current instance's handler: at once when millis is 0 or less,
	 * otherwise after millis milliseconds. With no instance or handler, the message is dropped.
	 */
	public void sendmsg(int what, Object obj, int millis) {

		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		if (instance != null && instance.handler != null) {
			if (millis <= 0) {
				instance.handler.sendMessage(msg);
			} else {
				instance.handler.sendMessageDelayed(msg, millis);
			}
		}

	}

	int toConnectNetworkId = -1;

	@SuppressLint("NewApi")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (this != null) {
				switch (msg.what) {
				// Message 0 shows obj as a short toast, so obj must be a String.
				case 0:
					Toast.makeText(FxService.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
					break;
				// Message -1 ends a Wi-Fi open. obj is the row icon, and its tag holds the device
				// SSID. The icon returns to the on image only if the phone is now connected to
				// that SSID. Clearing rotate lets the next tap start a new open.
				case -1:
					if (rotate != null) {
						rotate.cancel();
						rotate = null;
					}
					ImageView img1 = (ImageView) msg.obj;
					if (img1 != null) {
						String ssid = (String) img1.getTag();
						if (ssid.equals(udpfunc.getConnectSSid(FxService.this))) {
							img1.setImageResource(R.drawable.ehome_on);
						} else {
							img1.setImageResource(R.drawable.ehome);
						}
					}
					break;
				}
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	/**
	 * Builds the floating window as a phone-type overlay centred on screen, 240 by 301 dp. It is
	 * not focusable, so it takes no key focus and touches outside it reach the windows behind.
	 */
	private void createFloatView() {
		Log.v("wc_UI", "createFloatView");
		wmParams = new WindowManager.LayoutParams();
		mWindowManager = (WindowManager) getApplication().getSystemService(getApplication().WINDOW_SERVICE);
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.gravity = Gravity.CENTER;
		wmParams.x = 0;
		wmParams.y = 0;
		wmParams.width = tools.dip2px(this, 240);
		wmParams.height = tools.dip2px(this, 301);
		mFloatLayout = (LinearLayout) LayoutInflater.from(getApplication()).inflate(R.layout.activity_fx, null);
		// The layout is attached before its children are looked up; onDestroy removes this same
		// mFloatLayout.
		mWindowManager.addView(mFloatLayout, wmParams);
		mFloatView = (LinearLayout) mFloatLayout.findViewById(R.id.float_id);
		mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
				.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		close = (TextView) mFloatLayout.findViewById(R.id.close);
		close.setClickable(true);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopping the service runs onDestroy, which takes the window off the screen.
				stopSelf();
			}
		});
		RelativeLayout rl = (RelativeLayout) mFloatLayout.findViewById(R.id.msg_pl);
		rl.setClickable(true);
		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens MainActivity in a new task and then stops the service, which removes the
				// panel.
				Intent intent = new Intent(FxService.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				FxService.this.startActivity(intent);
				FxService.this.stopSelf();
			}
		});
		// Unlike the widget badge, this count is set once when the panel is built and is hidden at
		// zero.
		int noticeNum = RecordType.getAllRecordNum();
		TextView tv = (TextView) mFloatLayout.findViewById(R.id.msgnum);
		if (noticeNum > 0) {
			tv.setText(noticeNum + "");
		} else {
			tv.setVisibility(View.GONE);
		}

		OpendoorLoad(mFloatView);
		isShow = true;
	}

	boolean isShow = false;

	/**
	 * Builds a ListView2 from a fresh copy of the device list, 220 dp high, and inserts it at
	 * child index 2 of parentView. parentView therefore needs at least two children already.
	 */
	public void OpendoorLoad(LinearLayout parentView) {
		if (parentView == null || parentView == null) {
			return;
		}
		classes.WIFIList[] wifilist = Pub.getData().wifilist;
		listitems = new ArrayList<ListView2.ListItem1>();
		// One row per device. title is the name, str1 the equid, str2 the ssid and int1 opendb;
		// getView1 reads these fields back. A list not loaded yet gives no rows.
		for (int i = 0; wifilist != null && i < wifilist.length; i++) {
			ListView2.ListItem1 item = new ListView2.ListItem1();
			item.title = wifilist[i].name;
			item.str1 = wifilist[i].equid;
			item.str2 = wifilist[i].ssid;
			item.int1 = wifilist[i].opendb;
			listitems.add(item);
		}
		// Rows are drawn by getView1 through the MyFunc hook set below. The top and bottom load
		// hooks do nothing, because the list is built only once.
		listview = new ListView2(this, R.layout.list_widget, listitems, null, false);
		listview.toprefEnable = false;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tools.dip2px(this, 220));
		listview.setLayoutParams(params);

		listview.setId(201508061);
		listview.setDivider(new ColorDrawable(0xffd1d1d1));
		listview.setDividerHeight(tools.dip2px(this, 0.5f));
		listview.setCacheColorHint(0x88ffffff);
		listview.setMyFunc(new ListView2.MyFunc() {
			@Override
			public void loadDataFromTop() {
			}

			@Override
			public void loadDataFromBottom() {
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getView1(FxService.this, position, convertView, parent);
			}

		});
		parentView.addView(listview, 2);
	}

	/**
	 * Binds one row, reusing convertView when given. The row's tags hold equid, name and opendb.
	 * Each call starts a Wi-Fi scan and reads the latest results to decide what the icon shows and
	 * does.
	 */
	View getView1(final Context context, int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.list_widget, null);
		}
		ListView2.ListItem1 item = listitems.get(position);
		rowView.setTag(R.id.tag_1, item.str1);
		rowView.setTag(R.id.tag_2, item.title);
		rowView.setTag(R.id.tag_3, item.int1);
		LinearLayout ll = (LinearLayout) rowView.findViewById(R.id.ll1);
		ll.setClickable(true);
		ll.setTag(R.id.tag_1, item.str1);
		ll.setTag(R.id.tag_2, item.title);
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: a tap 4 seconds after the last open shows the too-frequent alert, while
				// a tap 12 seconds after records the new time and sends the open. The time lives
				// in the static opendoor.lastopentime, not in this service.
				if (System.currentTimeMillis() - opendoor.lastopentime < 10000) {
					app.alert0("您开门过于频繁，请稍后操作。");
				} else {
					opendoor.lastopentime = System.currentTimeMillis();
					udpfunc.openDoorInServer(v.getTag(R.id.tag_1).toString());
				}
			}
		});
		TextView textView = (TextView) rowView.findViewById(R.id.title);
		textView.setText(item.title);
		String ssid = item.str2;
		WifiManager mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// startScan only requests a scan, and getScanResults returns the latest results on hand,
		// so a device just come into range may appear only on a later redraw.
		mWifi.startScan();
		ArrayList<ScanResult> list = (ArrayList<ScanResult>) mWifi.getScanResults();
		int index = tools.indexOfStrs(ssid, list);
		// 判断wifi是否包含设备
		if (index > -1) {
			// WifiInfo can report the SSID in double quotes, so they are stripped before comparing
			// with the device SSID.
			WifiInfo wifiInfo = mWifi.getConnectionInfo();
			String netName = wifiInfo.getSSID().replace("\"", "");
			final ImageView img = (ImageView) rowView.findViewById(R.id.img);
			// The SSID is kept on the icon itself, because the click listener and the handler read
			// it from the view, not from the row item.
			img.setTag(ssid);
			if (ssid.equals(netName)) {
				img.setImageResource(R.drawable.ehome_on);
			} else {
				img.setImageResource(R.drawable.ehome);
			}
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// Either Wi-Fi outcome posts -1 with this icon, which ends the spinner and
					// lets the next tap through.
					if (rotate == null) {
						rotate = MyAnimation.rotate(view);
						final String ssid = (String) view.getTag();
						ImageView img = (ImageView) view;
						img.setImageResource(R.drawable.shop_loading);
						MyAnimation.rotate2(view);
						udpfunc.openDoorByWifiInThread(context, ssid, true, new udpfunc.onOpenDoorByWifiResult() {
							@Override
							public void onSuccess(String value, String equid) {
								sendmsg(-1, view, 0);
							}

							@Override
							public void onFailed(String value, String equid) {
								sendmsg(-1, view, 0);
							}
						});
					}
				}
			});
		} else {
			ImageView img = (ImageView) rowView.findViewById(R.id.img);
			// When the device's SSID is not in range the icon has no click listener, not even one
			// left on a recycled row by another device.
			img.setImageResource(R.drawable.ehome_on2);
			img.setOnClickListener(null);
		}
		return rowView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("wc_UI", "service  onDestroy");
		// The window is removed only if it was built. If udpfunc.mywifi is set, it is then passed
		// to isConnectToWifi with an empty string.
		if (mFloatLayout != null) {
			mWindowManager.removeView(mFloatLayout);
			mWindowManager = null;
		}
		if (udpfunc.mywifi!=null) {
			udpfunc.isConnectToWifi(this, udpfunc.mywifi, "");
		}
	}
}
