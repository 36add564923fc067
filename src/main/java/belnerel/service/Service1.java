package belnerel.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import belnerel.wc.newhome.app;

/**
 * 服务1: the keep-alive service of daemon process 1, paired with Service2.
 * It keeps myService running and, while keepService is "1", restarts the services when destroyed.
 */
public class Service1 extends Service {

	public String keepService = "1";
	private CommandReceiver receiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		app.log("service1:onStartCommand");
		try {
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
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		if ("1".equals(keepService)) {
			startService(new Intent(this, myService.class));
			startService(new Intent(this, Service2.class));
			startService(new Intent(this, Service1.class));
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			app.log("service1" + intent.getAction());
			if (intent.getAction().equals("belnerel.stop.ProtectService")
					&& intent.getIntExtra("cmd", -100) == -1) {
				keepService = "2";
				app.log("停止服务1");
				Service1.this.stopSelf();
			}
		}
	}
}
