/*
 * Logs the action of each received broadcast, prefixed with "Receiver1", and does nothing else.
 */
package belnerel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import belnerel.wc.newhome.app;

public class Receiver1 extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		app.log("Receiver1"+intent.getAction());

	}

}
