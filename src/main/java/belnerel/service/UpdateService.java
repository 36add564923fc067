/*
 * Runs an app update as a started service: onStartCommand picks the notification title and starts
 * at most one worker thread, and that thread runs download(), clears the thread field and stops
 * the service. download() builds the file name with apkName(), streams the package to external
 * storage while notice() keeps rewriting a single notification in steps of ten percent, and on
 * success both points the notification at the package installer and opens the installer at once.
 */
package belnerel.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.wjy.R;

/**
 * Downloads the version the server announced (appInfo.serverVersion) from the HTTP server
 * sysInfo.server into appInfo.downloadDir on external storage, showing the progress in a
 * notification, then offers the package installer.
 */
public class UpdateService extends Service {

	/**
	 * Non-null only while a download runs; onStartCommand checks it to refuse a second worker, and
	 * the worker clears it itself when done.
	 */
	private Thread thread;
	/**
	 * Notification title, taken from the "app_name" extra when the starting intent has one, else
	 * from the app's own name string.
	 */
	private String appName;
	private NotificationManager nm;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so no binder is returned.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getStringExtra("app_name") != null) {
			appName = intent.getStringExtra("app_name");
		} else {
			appName = getString(R.string.app_name);
		}
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A second start while downloading is ignored.
		if (thread == null) {
			thread = new Thread() {
				public void run() {
					download();
					// Cleared before stopSelf so that a start arriving after this download ends
					// can launch a new worker.
					thread = null;
					stopSelf();
				}
			};
			thread.start();
		}
		// If the process is killed mid-download the system does not recreate the service, so
		// nothing resumes on its own.
		return START_NOT_STICKY;
	}

	/** e.g. model "WJY2_" and version 2.0 give WJY2_2.0.apk */
	static String apkName() {
		return Pub.getData().appInfo.localmodel + Pub.getData().appInfo.serverVersion + ".apk";
	}

	void download() {
		String name = apkName();
		String url = "http://" + Pub.getData().sysInfo.server + "/download/" + name;
		File dir = new File(Environment.getExternalStorageDirectory(), Pub.getData().appInfo.downloadDir);
		File file = new File(dir, name);
		app.log("update:" + url + " -> " + file);
		notice("正在下载 0%", null);
		HttpURLConnection conn = null;
		try {
			// The result of mkdirs is not checked; if the folder is missing, opening the output
			// stream throws and the catch below reports the failure.
			dir.mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// Any status but 200 is turned into an exception so it takes the same failure path as
			// a network error.
			if (conn.getResponseCode() != 200) {
				throw new Exception("http " + conn.getResponseCode());
			}
			// Returns -1 when the server sends no length; progress is then never updated, only the
			// start and end notices appear.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n, got = 0, shown = 0;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				got += n;
				// Progress is posted only after it has risen ten points; with total 1,000,000 the
				// first update comes once got reaches 100,000 (10%). The 100L keeps got * 100 in
				// long, so it cannot overflow for files above about 21 MB.
				if (total > 0 && got * 100L / total >= shown + 10) {
					shown = (int) (got * 100L / total);
					notice("正在下载 " + shown + "%", null);
				}
			}
			out.close();
			in.close();
		} catch (Exception e) {
			app.log("update failed:" + e);
			// The partial file is removed, so no half-written package stays in the download
			// folder.
			file.delete();
			notice("下载失败", null);
			return;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		Intent install = new Intent(Intent.ACTION_VIEW);
		// The file URI with the package-archive MIME type lets the system package installer handle
		// the view intent.
		install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The notification keeps the install intent so the user can still tap to install after
		// dismissing the installer opened on the next line.
		notice("下载完成，点击安装", install);
		startActivity(install);
	}

	void notice(String text, Intent intent) {
		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentTitle(appName);
		builder.setContentText(text);
		builder.setSmallIcon(R.drawable.logo);
		if (intent != null) {
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT));
			builder.setAutoCancel(true);
		}
		// Every call uses the same notification id, so each notice replaces the previous one
		// instead of adding another.
		nm.notify(R.string.app_name, builder.build());
	}
}
