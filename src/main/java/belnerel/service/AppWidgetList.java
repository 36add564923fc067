/*
 * Serves the rows of the widget's list form. onGetViewFactory gives the system a factory that
 * reads the device list from Pub's shared data. Each row shows a device name and fills in two
 * broadcast actions carrying its equid: "opendoorByServer:" for the row and "opendoorByWifi:" for
 * the icon. These merge with the template that AppWidget sets. While the shared list is null, the
 * factory posts message 0 to the service's handler a second later. That handler redraws every
 * widget through AppWidget.setDeskMsgNum, so the factory is asked for data again.
 */
package belnerel.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.classes;
import belnerel.wc.wjy.R;

@SuppressLint("NewApi")
@TargetApi(11)
public class AppWidgetList extends RemoteViewsService {

	@SuppressLint("NewApi")
	@Override
	public void onStart(Intent intent, int startId) {
		super.onCreate();
		instance = this;
	}

	AppWidgetList instance;
	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}

	@SuppressLint("NewApi")
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// A bound service gets no onStart, so the factory's refresh requests need instance set here.
		instance = this;
		return new ListRemoteViewsFactory(this.getApplicationContext(),
				intent);
	}
	/**
	 * The message is dropped when instance or its handler is null. instance is set in onStart
	 * and when the list factory is made. A delay of 0 or less sends at once.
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
	/**
	 * The handler is created on the looper of the thread that builds the service. Message 0
	 * carries a Context and redraws every widget; that redraw marks the list data changed, so
	 * onDataSetChanged retries the load. Other codes are ignored.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				AppWidget.setDeskMsgNum((Context)msg.obj);
				
				break;

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Holds one snapshot of the device list as a fixed-size view over Pub's array. A new array
	 * later assigned to Pub's field is not seen until mList goes back to null.
	 */
	class ListRemoteViewsFactory implements RemoteViewsFactory {

		private List<classes.WIFIList> mList;

		private final Context mContext;

		private ListRemoteViewsFactory(Context context, Intent intent) {
			Log.v("wc_UI", "AppWidgetList_ListRemoteViewsFactory");
			mContext = context;
			if (mList == null) {
				mList = getList(context);
			}
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
		}

		/**
		 * Returns null, not an empty list, while Pub's list is unloaded, and schedules message 0
		 * with c one second later; getCount reads null as zero rows. Each call made while the list
		 * is unloaded schedules another message.
		 */
		public List<classes.WIFIList> getList(Context c) {
			List<classes.WIFIList> content = null;
			if (Pub.getData().wifilist != null) {
				content = Arrays.asList(Pub.getData().wifilist);
			} else {
				sendmsg(0,c,1000);
			}
			return content;
		}

		@Override
		public void onCreate() {
		}

		@Override
		public void onDataSetChanged() {
			// The refresh that getList asked for finds the list loaded by now.
			if (mList == null) {
				mList = getList(mContext);
			}
		}

		@Override
		public void onDestroy() {
			// the list is a fixed-size view of the array and cannot be cleared
			mList = null;
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		// 显示第index item所显示内容
		@SuppressLint("NewApi")
		@Override
		public RemoteViews getViewAt(int index) {
			app.log("getViewAt" + index);
			if (mList==null) {
				mList = getList(mContext);
			}
			// An index outside the list returns no view for that position.
			if (index < 0 || index >= mList.size()) {
				return null;
			}
			RemoteViews rv = null;
			String content = mList.get(index).name;
			String ssid = mList.get(index).ssid;
			final String equid = mList.get(index).equid;
			rv = new RemoteViews(mContext.getPackageName(), R.layout.list_widget);
			rv.setTextViewText(R.id.title, content);
			// When the ll1 area is tapped, the action of this fill-in intent, "opendoorByServer:"
			// plus the equid, is merged into the list's broadcast template, so the receiver gets
			// the device id inside the action string.
			Intent intent2 = new Intent(app.getContext(), myBroadcastReceiver.class);
			intent2.setAction("opendoorByServer:" + equid);
			PendingIntent sender = PendingIntent.getBroadcast(app.getContext(), 100001, intent2, 0);
			rv.setOnClickFillInIntent(R.id.ll1, intent2);
			// A separate intent gives the img icon its own "opendoorByWifi:" action, so the two
			// tap targets on one row send different actions.
			intent2 = new Intent(app.getContext(), myBroadcastReceiver.class);
			intent2.setAction("opendoorByWifi:" + equid);
			sender = PendingIntent.getBroadcast(app.getContext(), 100002, intent2, 0);
			rv.setOnClickFillInIntent(R.id.img, intent2);
			return rv;
		}

		@Override
		public RemoteViews getLoadingView() {
			// Returning null lets the host show its default loading view.
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int index) {
			// The row id is simply its position in the list.
			return index;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Returns the position of the first scan result whose SSID, with double quotes stripped,
		 * equals a. Returns -1 when the list is null, empty or has no match.
		 */
		public int indexOfStrs(String a, ArrayList<ScanResult> itemslist) {
			if (itemslist != null) {
				for (int i = 0; i < itemslist.size(); i++) {
					ScanResult s = itemslist.get(i);
					if (s.SSID.replace("\"", "").equals(a)) {
						return i;
					}
				}

			} else {
				return -1;
			}
			return -1;
		}
	}
}
