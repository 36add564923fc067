/*
 * Runs as a background service that holds Wi-Fi and CPU locks, starts the app's UDP object and
 * sound on creation, and routes broadcasts through an inner receiver. The receiver, registered on
 * the first onStartCommand, handles stop and launch commands. It also handles connectivity changes
 * that may open a door for the connected SSID, and call events that stop or resume Recorder. A
 * phone-state listener keeps isCalling in step with the call state. On destroy the receiver is
 * unregistered and the UDP object is closed and cleared. When keepService is "1", this service,
 * Service1 and Service2 are started again.
 */
package belnerel.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import belnerel.inter.Recorder;
import belnerel.wc.newhome.MainActivity;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.udpfunc;

public class myService extends Service {

	public static myService instance;
	private CommandReceiver cmdReceiver;

	/**
	 * onCreate and onStartCommand set instance to the running service, so a new object is built
	 * here only if neither has run yet.
	 */
	public static myService getInstance() {
		if (instance == null) {
			instance = new myService();
		}
		return instance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		app.log(this, "onBind()");
		return null;
	}

	@Override
	public void onCreate() {
		app.log(this, "onCreate()");
		wifiLock(this);

		instance = this;
		if (app.instance == null) {
			app.log("s1");
		}
		if (app.pub == null) {
			app.log("s2");
		}
		app.getUdp();
		app.getInstance().iniSound(this);
	}

	public void wifiLock(Context context) {

		// Any exception, such as a missing system service, skips the remaining locks because the
		// catch block is empty.
		try {
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			// 锁定wifi
			WifiManager.WifiLock mWifiLock;
			// The first lock requests high-performance Wi-Fi and stays reference counted. The
			// second has counting disabled, so a single release frees it however often it was
			// acquired.
			mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
					"belnerel.service.myService");
			mWifiLock.acquire();

			mWifiLock = wm.createWifiLock("SwiFTP");
			mWifiLock.setReferenceCounted(false);
			mWifiLock.acquire();

			// 获取电源管理器对象
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);

			// 保持CPU运行,最后的参数是LogCat里用的Tag
			PowerManager.WakeLock wl2 = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "tag");

			// 禁用引用计数
			wl2.setReferenceCounted(false);
			wl2.acquire();
		} catch (Exception ex) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		instance = this;
		app.getUdp();
		try {

			// The null check stops the receiver from being registered twice on repeated starts.
			// onDestroy clears the field, so a later start registers it again.
			if (cmdReceiver == null) {
				cmdReceiver = new CommandReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction("belnerel.service.myService");
				filter.addAction("belnerel.stop.ProtectService");

				filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);// 去电广播
				filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);// 来电广播
				filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
				this.registerReceiver(cmdReceiver, filter);
			}
		} catch (Exception e) {

		}
		app.log(this, "onStartCommand");
		TelephonyManager tele = (TelephonyManager) this
				.getSystemService(Service.TELEPHONY_SERVICE);
		tele.listen(new MyPhoneStateListener(),
				PhoneStateListener.LISTEN_CALL_STATE);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		app.log(this, "onDestroy");
		this.unregisterReceiver(cmdReceiver);
		cmdReceiver = null;

		if (app.udp != null) {
			app.getUdp().close();
			app.udp = null;
		}
		if ("1".equals(Pub.getData().sysInfo.keepService)) {
			this.startService(new Intent(this, myService.class));
			this.startService(new Intent(this, Service1.class));
			this.startService(new Intent(this, Service2.class));
		}
		super.onDestroy();
	}

	private boolean isCalling = false;

	private class CommandReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			app.log("myservice:" + intent.getAction());

			if (intent.getAction().equals("belnerel.service.myService")) {
				// A missing cmd extra reads as -100 and matches neither branch; -1 stops the
				// service and 1 opens MainActivity.
				if (intent.getIntExtra("cmd", -100) == -1) {
					app.log("停止服务");
					myService.this.stopSelf();
				} else if (intent.getIntExtra("cmd", -100) == 1) {
					Intent mainIntent = new Intent(myService.this,
							MainActivity.class);
					// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
					// application context rather than from an activity.
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					myService.this.getApplication().startActivity(mainIntent);
				}
			} else if (intent.getAction().equals("system")
					|| intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			} else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				if (Pub.getData().sysInfo.wifi == 1) {
					NetworkInfo networkInfo = intent
							.getParcelableExtra("networkInfo");
					// networkInfo is the extra that connectivity broadcasts carry. When connected,
					// a door open is tried for the current SSID. A result above -1 stores it as
					// curDoor with the connect time and uses one open timespan.
					if (networkInfo.isConnected()) {
						String curssid = udpfunc
								.getConnectSSid(myService.this);
						int openresult = udpfunc
								.openDoorInThreadWhenCloseing(myService.this,
										curssid);
						if (openresult > -1) {
							// 弹出连接上门口机
							app.alert("连上门口机：" + curssid + ","
									+ networkInfo.getState());
							udpfunc.curDoor = curssid;
							udpfunc.curDoorConnecttime = System
									.currentTimeMillis();
							udpfunc.OpenTimespanUsedOne();
						}

						// This runs on every connected event, whether or not the SSID matched a
						// door.
						udpfunc.OpenTimespaneUseBegin();
					} else {
						if (udpfunc.curDoor != null) {
							app.alert("断开路由器：" + udpfunc.curDoor);
							udpfunc.curDoor = null;
						}
					}
				}
				// 处理本地ip和mac
				app.getUdp().getLocalIp();
				app.getUdp().getLocalMacCheckChange();
			} else if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {// 去电广播
				Recorder.stop();
			} else if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {// 来电广播

				TelephonyManager tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
				// Off-hook has no case, so recording stays as the ringing or outgoing-call event
				// left it.
				switch (tm.getCallState()) {
				case TelephonyManager.CALL_STATE_IDLE:// 空闲状态
					Recorder.resume();
					break;
				case TelephonyManager.CALL_STATE_RINGING:// 来电响铃
					Recorder.stop();
					break;
				}

			}
		}

	}

	class MyPhoneStateListener extends PhoneStateListener {
		/**
		 * isCalling is true only while ringing; answering or returning to idle sets it false.
		 */
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// state 当前状态

			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				isCalling = false;
				break;

			case TelephonyManager.CALL_STATE_RINGING:
				isCalling = true;
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				isCalling = false;
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}
}
