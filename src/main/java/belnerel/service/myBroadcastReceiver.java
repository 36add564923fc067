/*
 * Turns custom broadcasts into door-opening and app-lifecycle calls on the udpfunc and app
 * helpers. The boot-completed action is skipped. For other actions, the prefix before the colon
 * picks the branch, and the rest of the action string becomes the equid or an integer id. Two
 * helpers compare app.runtime with the current time to judge whether the app started only moments
 * ago.
 */
package belnerel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import belnerel.activity.opendoor;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.udpfunc;

public class myBroadcastReceiver extends BroadcastReceiver {

	private String TAG = "tag";

	private int count = 0;

	@Override
	public void onReceive(Context context, Intent intent) {

		app.log("onReceive--" + intent.getAction());

		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			if (intent.getAction().startsWith("wifiopentime:")) {
				// The text after the prefix must be a base-10 integer: "wifiopentime:12" gives 12,
				// and non-digits throw NumberFormatException.
				int id = Integer.parseInt(
						intent.getAction().replace("wifiopentime:", ""), 10);
				wifiopentime(context, id);
			} else if (intent.getAction().startsWith("keeprun:")) {
				stopIfRunJustNowAfter(0);
			} else if (intent.getAction().startsWith("opendoorByServer:")) {

				// Server openings are throttled to one per 10 000 ms through the static
				// opendoor.lastopentime. With the last open 4 s ago, 4000 < 10000, so the alert
				// shows and nothing is sent. A refused attempt leaves the timestamp unchanged.
				if ((System.currentTimeMillis() - opendoor.lastopentime) < 10 * 1000) {
					app.alert0("您开门过于频繁，请稍后操作。");
					return;
				}
				opendoor.lastopentime = System.currentTimeMillis();
				String equid = intent.getAction().replace("opendoorByServer:",
						"");
				udpfunc.openDoorInServer(equid);

			} else if (intent.getAction().startsWith("opendoorByWifi:")) {
				String equid = intent.getAction()
						.replace("opendoorByWifi:", "");
				app.alert0("正在开门");
				udpfunc.openDoorByWifiInThread(context, equid, true,
						new udpfunc.onOpenDoorByWifiResult() {

							@Override
							public void onSuccess(String msg, String equid) {
								app.alert0("开门成功");
							}

							@Override
							public void onFailed(String msg, String equid) {
								app.alert0("开门失败");
							}
						});
			} else if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
			}
		}
	}

	private void putNotification(Context context, String phoneNum) {
	}

	void wifiopentime(Context context, int id) {
		// isrunning becomes true once app.runtime is at least 2000 ms old; 1500 ms after it was
		// set, it is still false.
		boolean isrunning = (System.currentTimeMillis() - app.runtime) < (2 * 1000) ? false
				: true;
		if (Pub.getData().sysInfo.wifi == 1
				&& Pub.getData().sysInfo.wifimode == 1) {
			int spanindex = udpfunc.isInOpenTimespan();
			if (spanindex != -1) {
				// stopAppWhenOpened is raised only when wifi and wifimode are both 1, the time
				// falls in an open timespan, app.startService returns -1, and app.runtime is under
				// 2 s old.
				if (app.startService(context) == -1 && !isrunning) {
					udpfunc.stopAppWhenOpened = true;
				}
			}
		}
	}

	void stopIfRunJustNowAfter(int time) {
		// This uses the same test with a 500 ms window. Message -1, with the given delay, is sent
		// only when keepService is not "1" and app.runtime was set under 500 ms ago.
		boolean isrunning = (System.currentTimeMillis() - app.runtime) < 500 ? false
				: true;
		if (!"1".equals(Pub.getData().sysInfo.keepService)
				&& !isrunning) {
			app.sendmsg(-1, null, time);
		}
	}
}
