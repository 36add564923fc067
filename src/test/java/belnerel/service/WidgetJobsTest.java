package belnerel.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import belnerel.wc.newhome.AppTestBase;
import belnerel.wc.newhome.Pub;
import belnerel.wc.wjy.R;

/** The home-screen widget and the floating door panel it opens. */
public class WidgetJobsTest extends AppTestBase {
	final Application ctx = RuntimeEnvironment.getApplication();

	List<String> opened() {
		List<String> out = new ArrayList<>();
		synchronized (server.state()) {
			for (standin.State.Record r : server.state().records) if (r.recordtype == 5) out.add(r.to1);
		}
		return out;
	}

	Intent lastBroadcast() {
		List<Intent> l = shadowOf(ctx).getBroadcastIntents();
		return l.get(l.size() - 1);
	}

	/** Taps a door row of the wide widget's list, the row set into a list that holds the widget list's template. */
	void tapRow(View widgetList, android.widget.RemoteViews rv, int id) {
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(rv, "addFlags",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 2)); // a collection item
		View row = rv.apply(ctx, null);
		assertEquals("东门围墙机", ((TextView) row.findViewById(R.id.title)).getText().toString());
		android.widget.ListView host = new android.widget.ListView(ctx);
		host.setTag(widgetList.getTag());
		host.setAdapter(new android.widget.BaseAdapter() {
			public int getCount() { return 1; }
			public Object getItem(int p) { return row; }
			public long getItemId(int p) { return p; }
			public View getView(int p, View c, android.view.ViewGroup g) { return row; }
		});
		host.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		host.layout(0, 0, 600, 600);
		row.findViewById(id).performClick();
		idle();
	}

	@Test
	public void widget() {
		AppWidgetManager am = AppWidgetManager.getInstance(ctx);
		int narrow = shadowOf(am).createWidget(AppWidget.class, R.layout.appwidgetlayout);
		int wide = shadowOf(am).createWidget(AppWidget.class, R.layout.appwidgetlayout);
		Bundle n = new Bundle();
		n.putInt("appWidgetMinWidth", 40);
		am.updateAppWidgetOptions(narrow, n);
		Bundle w = new Bundle();
		w.putInt("appWidgetMinWidth", 250);
		am.updateAppWidgetOptions(wide, w);
		withDoors(); // the refresh redraws the widgets
		waitFor("badge", 5000, () -> shadowOf(am).getViewFor(wide).findViewById(R.id.msgnum2).getVisibility() == View.VISIBLE);
		assertEquals("" + belnerel.activity.RecordType.getAllRecordNum(),
				((TextView) shadowOf(am).getViewFor(wide).findViewById(R.id.msgnum2)).getText().toString());
		// narrow: the button asks for the floating panel
		shadowOf(ctx).clearStartedServices();
		shadowOf(am).getViewFor(narrow).findViewById(R.id.btnSend).performClick();
		Intent fx = shadowOf(ctx).getNextStartedService();
		assertEquals("belnerel.service.FxService", fx.getAction());
		assertEquals(1, fx.getIntExtra("cmd", 0));
		// wide: the door list; a row opens its door through the server
		RemoteViewsService.RemoteViewsFactory f = Robolectric.buildService(AppWidgetList.class).create().get()
				.onGetViewFactory(new Intent(ctx, AppWidgetList.class).putExtra("appWidgetId", wide));
		assertEquals(3, f.getCount());
		tapRow(shadowOf(am).getViewFor(wide).findViewById(R.id.widget_list), f.getViewAt(1), R.id.ll1);
		new myBroadcastReceiver().onReceive(ctx, lastBroadcast());
		waitFor("opened", 10000, () -> opened().size() == 1);
		assertEquals("[W0001]", opened().toString());
	}

	/** A wide widget whose list is made while the app's start still reads its data redraws once the data is there. */
	@Test
	public void wideWidgetDuringTheStart() {
		AppWidgetManager am = AppWidgetManager.getInstance(ctx);
		int wide = shadowOf(am).createWidget(AppWidget.class, R.layout.appwidgetlayout);
		Bundle w = new Bundle();
		w.putInt("appWidgetMinWidth", 250);
		am.updateAppWidgetOptions(wide, w);
		withDoors();
		waitFor("badge", 5000, () -> shadowOf(am).getViewFor(wide).findViewById(R.id.msgnum2).getVisibility() == View.VISIBLE);
		Pub.getData().sqler.sqlexe("delete from recordnum"); // read at the next start: nothing unread
		Pub.instance = null;
		Pub.getInstance(); // MainActivity's start; its thread reads the data next
		RemoteViewsService.RemoteViewsFactory f = Robolectric.buildService(AppWidgetList.class).create().get()
				.onGetViewFactory(new Intent(ctx, AppWidgetList.class).putExtra("appWidgetId", wide));
		assertEquals(0, f.getCount());
		Pub.getData(true);
		waitFor("the widget redrawn", 5000, () -> shadowOf(am).getViewFor(wide).findViewById(R.id.msgnum2).getVisibility() == View.GONE);
		f.onDataSetChanged(); // the widget host, told that the list's data changed
		assertEquals(3, f.getCount());
	}

	@Test
	public void floatingDoorPanel() {
		withDoors();
		ServiceController<FxService> c = Robolectric.buildService(FxService.class, new Intent("belnerel.service.FxService").putExtra("cmd", 1))
				.create().startCommand(0, 1);
		android.view.WindowManager wm = (android.view.WindowManager) ctx.getSystemService(android.content.Context.WINDOW_SERVICE);
		List<View> views = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
		View panel = views.get(views.size() - 1);
		assertTrue(texts(panel).toString(), texts(panel).containsAll(java.util.Arrays.asList("1栋1单元门口机", "东门围墙机", "北门围墙机")));
		View row = FxService.listview.getAdapter().getView(2, null, FxService.listview);
		row.findViewById(R.id.ll1).performClick();
		waitFor("opened", 10000, () -> opened().size() == 1);
		assertEquals("[W0001]", opened().toString());
		row.findViewById(R.id.ll1).performClick(); // throttled
		idle();
		// the server open may bring the phone online, and its first refresh may show "信息已更新" after this
		assertTrue(ShadowToast.showedToast("您开门过于频繁，请稍后操作。"));
		// the list recycles a row of a door in Wi-Fi range for one out of range: its icon opens nothing
		ScanResult inRange = new ScanResult();
		inRange.SSID = "M010100100";
		shadowOf((WifiManager) c.get().getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>(java.util.Arrays.asList(inRange)));
		View recycled = FxService.listview.getAdapter().getView(1, null, FxService.listview);
		assertSame(recycled, FxService.listview.getAdapter().getView(2, recycled, FxService.listview));
		ImageView icon = recycled.findViewById(R.id.img);
		icon.performClick();
		assertEquals(R.drawable.ehome_on2, shadowOf(icon.getDrawable()).getCreatedFromResId());
		panel.findViewById(R.id.msg_pl).performClick();
		assertEquals(belnerel.wc.newhome.MainActivity.class.getName(), shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
		assertFalse(((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews().contains(panel));
	}

	/** The panel opened while the app's start still reads the door list shows no rows. */
	@Test
	public void panelDuringTheStart() {
		Pub.instance = null;
		Pub.getInstance(); // MainActivity's start; its thread reads the data next
		ServiceController<FxService> c = Robolectric.buildService(FxService.class).create();
		assertEquals(0, c.get().listitems.size());
		c.destroy();
	}
}
