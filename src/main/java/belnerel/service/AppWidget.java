/*
 * Keeps the home-screen widget current. The system's update and options-changed callbacks, and the
 * static setDeskMsgNum, pass each widget id that has an options bundle through refRemoteViews.
 * refRemoteViews picks one of two forms from the widget's minimum width. The wide form has list
 * rows served by AppWidgetList, and row taps go to myBroadcastReceiver. The narrow form has a
 * single button that sends the FxService action. Both forms show the record count from RecordType
 * as a badge that is hidden at zero. When the stored keepService setting is "1", each redraw also
 * starts the app's service and checks its alarm.
 */
package belnerel.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import belnerel.activity.RecordType;
import belnerel.wc.newhome.MainActivity;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.wjy.R;

import wc.list.ListView2;

@SuppressLint("NewApi")
public class AppWidget extends AppWidgetProvider {
	ArrayList<ListView2.ListItem1> listitems;
	static ListView2 listview;
	private final String Send = "Send";
	private final String Send2 = "Send2";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The options-update action gets no extra handling here; the base class still dispatches
		// it to onAppWidgetOptionsChanged below.
		if (intent.getAction().equals("android.appwidget.action.APPWIDGET_UPDATE_OPTIONS")) {
		}
		super.onReceive(context, intent);
	}

	public AppWidget() {
		super();
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Toast.makeText(context, "删除小部件", Toast.LENGTH_SHORT).show();
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		Toast.makeText(context, "onDisabled", Toast.LENGTH_SHORT).show();
		super.onDisabled(context);
	}

	@Override
	@SuppressLint("NewApi")
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		Toast.makeText(context, "onAppWidgetOptionsChanged", Toast.LENGTH_SHORT).show();
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		// Redraws just this widget with the new bundle, so a resize switches between the list form
		// and the button form at once.
		refRemoteViews(context, appWidgetManager, appWidgetId, newOptions);
	}

	@Override
	public void onEnabled(Context context) {
		PackageManager pm = context.getPackageManager();
		// Asks the package manager to set a component in the com.android.settings package to
		// enabled without killing its app, before the base handling runs.
		pm.setComponentEnabledSetting(new ComponentName("com.android.settings", ".widget.SettingsAppWidgetProvider"),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		super.onEnabled(context);
	}

	@Override
	@SuppressLint("NewApi")
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Toast.makeText(context, "onUpdate", Toast.LENGTH_SHORT).show();
		for (int i = 0; i < appWidgetIds.length; i++) {
			// Ids whose options bundle is null are skipped, because refRemoteViews reads the
			// layout width from that bundle.
			Bundle newOptions = appWidgetManager.getAppWidgetOptions(appWidgetIds[i]);
			if (newOptions != null) {
				refRemoteViews(context, appWidgetManager, appWidgetIds[i], newOptions);
			}
		}
		app.getInstance().ref();
	}

	/**
	 * Builds a fresh RemoteViews for one widget and pushes it with updateAppWidget. newOptions
	 * must not be null; both callers here skip null bundles. Example: a min width of 110 takes the
	 * list form, while 90 or less, including a missing key read as 0, takes the button form.
	 */
	@SuppressLint("NewApi")
	@TargetApi(11)
	public static void refRemoteViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		// The setting is read on every redraw, so any widget refresh can restart the background
		// service and its alarm.
		if ("1".equals(Pub.getData().sysInfo.keepService)) {
			app.startService(context);
			app.checkAlarm();
		}
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.appwidgetlayout);
		// One count feeds whichever badge the chosen form shows: msgnum2 in the list form, msgnum
		// in the button form.
		int num = RecordType.getAllRecordNum();
		if (newOptions.getInt("appWidgetMinWidth") > 90) {
			rv.setViewVisibility(R.id.btnSend_rl, View.GONE);
			// List rows are served by AppWidgetList, reached through this intent, which carries
			// the widget id as an extra.
			Intent intent = new Intent(context, AppWidgetList.class);
			intent.putExtra("appWidgetId", appWidgetId);
			// set adapter
			rv.setRemoteAdapter(R.id.widget_list, intent);

			Intent componentIntent = new Intent();
			// An explicit component, so the row intents filled into this template reach
			// myBroadcastReceiver in this package.
			componentIntent.setComponent(new ComponentName(app.getInstance().getPackageName(), myBroadcastReceiver.class
					.getName()));
			// The rows fill in their "opendoorBy...:<equid>" action. Request code 1 keeps this list
			// template apart from the request code 0 activity PendingIntent set on msg_pl below.
			PendingIntent pendingIntentTemplate = PendingIntent.getBroadcast(context, 1, componentIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setPendingIntentTemplate(R.id.widget_list, pendingIntentTemplate);
			if (num > 0) {
				rv.setTextViewText(R.id.msgnum2, num + "");
				rv.setViewVisibility(R.id.msgnum2, View.VISIBLE);
			} else {
				rv.setViewVisibility(R.id.msgnum2, View.GONE);
			}
			Intent intent2 = new Intent(context, MainActivity.class);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.addCategory(Intent.CATEGORY_LAUNCHER);
			intent2.putExtra("tag", 0);// 主页签的索引值
			// Tapping msg_pl opens MainActivity in a new task with the launcher category.
			PendingIntent sender2 = PendingIntent.getActivity(context, 0, intent2,
					4194304);
			rv.setOnClickPendingIntent(R.id.msg_pl, sender2);
			appWidgetManager.updateAppWidget(appWidgetId, rv);
			// Flagging the list data as changed after the push makes the factory's
			// onDataSetChanged run, which loads the device list if it was missing before.
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
		} else {
			rv.setViewVisibility(R.id.btnSend_rl, View.VISIBLE);
			// The button fires an intent with action belnerel.service.FxService and cmd 1.
			// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
			Intent intent = new Intent("belnerel.service.FxService");
			intent.setPackage(context.getPackageName());
			intent.putExtra("cmd", 1);
			PendingIntent sender = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(R.id.btnSend, sender);
			if (num > 0) {
				rv.setTextViewText(R.id.msgnum, num + "");
				rv.setViewVisibility(R.id.msgnum, View.VISIBLE);
			} else {
				rv.setViewVisibility(R.id.msgnum, View.GONE);
			}
			// The button form has no list, so it pushes the views with no data-changed call.
			appWidgetManager.updateAppWidget(appWidgetId, rv);
		}
	}

	/**
	 * Compares each running service's class name with className, returning true on the first match
	 * and false for an empty list or no match.
	 */
	private boolean serviceIsStart(List<ActivityManager.RunningServiceInfo> mServiceList, String className) {
		for (int i = 0; i < mServiceList.size(); i++) {
			if (className.equals(mServiceList.get(i).service.getClassName()) == true) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Redraws every placed instance of this widget for callers outside the widget callbacks, such
	 * as AppWidgetList's handler. With no widgets placed, the id array is empty and nothing
	 * happens.
	 */
	public static void setDeskMsgNum(Context context) {
		ComponentName name = new ComponentName(context, AppWidget.class);
		AppWidgetManager am = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = am.getAppWidgetIds(name);
		for (int i = 0; i < appWidgetIds.length; i++) {
			Bundle newOptions = am.getAppWidgetOptions(appWidgetIds[i]);
			if (newOptions != null) {
				refRemoteViews(context, am, appWidgetIds[i], newOptions);
			}
		}
	}
}
