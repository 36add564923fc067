package belnerel.service;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver (policy force-lock in xml/device_admin) that lets the app call
 * DevicePolicyManager.lockNow once the user has activated it.
 */
public class LockReceiver extends DeviceAdminReceiver {
}
