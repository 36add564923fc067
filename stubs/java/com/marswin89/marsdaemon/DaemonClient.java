// Stands in for the MarsDaemon keep-alive client (com.marswin89.marsdaemon, not served by any registry).
// A plain stand-in: no native daemon runs; doDaemon just starts the two configured services by name
// through the Context and tells the listener.
package com.marswin89.marsdaemon;

import android.content.Context;
import android.content.Intent;

public class DaemonClient {

	private final DaemonConfigurations configurations;

	public DaemonClient(DaemonConfigurations configurations) {
		this.configurations = configurations;
	}

	public void onAttachBaseContext(Context base) {
	}

	public void doDaemon(Context context) {
		if (configurations == null || context == null) {
			return;
		}
		start(context, configurations.PERSISTENT_CONFIG);
		start(context, configurations.DAEMON_ASSISTANT_CONFIG);
		if (configurations.LISTENER != null) {
			configurations.LISTENER.onPersistentStart(context);
			configurations.LISTENER.onDaemonAssistantStart(context);
		}
	}

	private static void start(Context context, DaemonConfigurations.DaemonConfiguration c) {
		if (c != null && c.SERVICE_NAME != null) {
			context.startService(new Intent().setClassName(context, c.SERVICE_NAME));
		}
	}
}
