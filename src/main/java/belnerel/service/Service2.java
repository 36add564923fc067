/*
 * Keeps a background service running. Each start registers a fresh receiver for a stop action and
 * connectivity changes, and starts myService while keepService is "1". A
 * "belnerel.stop.ProtectService" broadcast with cmd -1 sets keepService to "2" and stops this
 * service, and onDestroy then kills the process. With "1", onDestroy starts myService, Service1
 * and Service2 again.
 */
package belnerel.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import belnerel.wc.newhome.app;

/**
 * 服务2
 */
public class Service2 extends Service {

	/**
	 * Every new instance starts at "1"; only the stop broadcast changes it.
	 */
	public String keepService = "1";
	private CommandReceiver receiver;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		app.log("service2:onStartCommand");
		try {
			// The old receiver is unregistered first, so repeated starts leave a single
			// registration.
			if (receiver != null) {
				unregisterReceiver(receiver);

			}
			receiver = new CommandReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("belnerel.stop.ProtectService");
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			registerReceiver(receiver, filter);
		} catch (Exception e) {
		}
		if ("1".equals(keepService)) {
			startService(new Intent(this, myService.class));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		if ("1".equals(keepService)) {
			startService(new Intent(this, myService.class));
			startService(new Intent(this, Service1.class));
			startService(new Intent(this, Service2.class));
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			app.log("service1"+intent.getAction());
			if (intent.getAction().equals("belnerel.stop.ProtectService")
					&& intent.getIntExtra("cmd", -100) == -1) {
				keepService = "2";
				app.log("停止服务2");
				Service2.this.stopSelf();
			}
		}
	}
}
