/*
 * Checks that the property and public service menus, the bills button on the home screen and the
 * raffle and lock-car shortcuts start the expected screens with the expected URLs and titles.
 * tagged() finds menu buttons by their numeric R.id.tag_1, and tap() clicks one and returns the
 * intent it started. The web0 tests show that it appends the user's query suffix ME to server URLs
 * but not to external ones, that it runs the header script, answers the file chooser, and shows a
 * disclaimer for external pages. The last test drives the web screen's JavaScript bridge and
 * counts the door frames the server receives over Wi-Fi.
 */
package belnerel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import belnerel.wc.newhome.AppTestBase;
import belnerel.wc.newhome.main;
import belnerel.wc.wjy.R;
import wc.myView.BaseButton;

/** Service menus, bills page, web0, raffle/lock-car links and web's bridge. */
public class ServicePagesJobsTest extends AppTestBase {
	/**
	 * The query suffix pages carry for the logged-in user; its values match the loggedIn call in
	 * user().
	 */
	static final String ME = "&areaid=1&roomid=0101010101&username=13800000001";

	String server() {
		return "http://" + HOST + ":" + HTTP_PORT;
	}

	void user() {
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
		belnerel.wc.newhome.Pub.getData().setSysInfo("uid", "8F2A6C1E-3B4D-4E5F-9A7B-1C2D3E4F5A6B");
		belnerel.wc.newhome.Pub.getData(true);
	}

	/**
	 * Walks depth-first and collects every view carrying tag_1, keyed by the tag parsed as an int.
	 * A non-numeric tag throws NumberFormatException, and when two views share a number the one
	 * visited later is kept.
	 */
	static void tagged(View v, Map<Integer, View> out) {
		Object t = v.getTag(R.id.tag_1);
		if (t != null) out.put(Integer.parseInt(t.toString()), v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tagged(((ViewGroup) v).getChildAt(i), out);
	}

	/** Clicks menu button i and returns what it started. */
	static Intent tap(more m, int i) {
		Map<Integer, View> btns = new TreeMap<>();
		tagged(m.rview, btns);
		// Each menu must hold exactly eight tagged buttons, numbered 0 to 7 as the tests use them.
		assertEquals(8, btns.size());
		btns.get(i).performClick();
		// Returns the next started intent, or whatever nextStarted gives when nothing was started.
		return nextStarted(m);
	}

	static String cls(Intent it) {
		// Keeps only the text after the last dot, so "belnerel.activity.repair" and ".repair" both
		// give "repair".
		return it.getComponent().getShortClassName().replaceAll(".*\\.", "");
	}

	@Test
	public void propertyAndPublicServiceMenusOpenTheirPages() {
		user();
		more m = start(more.class, new Intent().putExtra("stype", 0));
		assertTrue(texts(m.rview).contains("物业服务"));
		assertEquals("repair", cls(tap(m, 0)));
		Intent complaint = tap(m, 1);
		assertEquals("repair", cls(complaint));
		// Complaint reuses the repair screen with type 1, the same extra the repair tests pass.
		assertEquals(1, complaint.getIntExtra("type", 0));
		assertEquals("record_", cls(tap(m, 2)));
		assertEquals("callto", cls(tap(m, 3)));
		String[] names = { "缴费提醒", "租售", "托管", "水电安装" };
		// Buttons 4 to 7 open web0 at their own index. For example, i = 5 gives
		// /wap/more.aspx?p=0&i=5 plus ME, titled 托管.
		for (int i = 4; i < 8; i++) {
			Intent it = tap(m, i);
			assertEquals("web0", cls(it));
			assertEquals(server() + "/wap/more.aspx?p=0&i=" + i + ME, it.getStringExtra("url"));
			assertEquals(names[i - 4], it.getStringExtra("title"));
		}
		more p = start(more.class, new Intent().putExtra("stype", 1));
		assertTrue(texts(p.rview).contains("公共服务"));
		// In the public menu these indexes open web pages, while 2, 4 and 5 open native screens,
		// checked below.
		int[] web = { 0, 1, 3, 6, 7 };
		for (int i : web) assertEquals(server() + "/wap/more.aspx?p=1&i=" + i + ME, tap(p, i).getStringExtra("url"));
		assertEquals("visitorList", cls(tap(p, 2)));
		assertEquals("alarmGate", cls(tap(p, 4)));
		Intent shop = tap(p, 5);
		assertEquals("web_o2o", cls(shop));
		// The double slash is part of the expected URL.
		assertTrue(shop.getStringExtra("url").contains("/o2o_web//html/local/local.html"));
	}

	@Test
	public void billsButtonCarriesPaymentBadgeAndOpensBill() {
		user();
		belnerel.wc.newhome.app.getInstance().ref();
		// The badge depends on the payment flag, so the test waits for the refresh to set it to
		// "true" before opening the home screen.
		waitFor("payment flag", 10000, () -> "true".equals(belnerel.wc.newhome.Pub.getData().sysInfo.payment));
		main home = start(main.class);
		BaseButton bill = null;
		for (View v : all(home.getWindow().getDecorView()))
			if (v instanceof BaseButton && "缴费".equals(((BaseButton) v).tv.getText().toString())) bill = (BaseButton) v;
		assertNotNull(bill.msg);
		assertEquals(View.VISIBLE, bill.msg.getVisibility());
		// Intents started while the home screen opened are cleared, so nextStarted returns the one
		// from the bill click.
		shadowOf(home).clearNextStartedActivities();
		bill.performClick();
		Intent it = nextStarted(home);
		assertEquals("账单", it.getStringExtra("title"));
		web0 w = start(web0.class, it);
		// Bills loads the same page as menu entry p=0, i=4 (缴费提醒), with ME appended by web0.
		assertEquals(server() + "/wap/more.aspx?p=0&i=4" + ME, shadowOf(w.webView1).getLastLoadedUrl());
	}

	/**
	 * Lists v and every descendant in pre-order.
	 */
	static java.util.List<View> all(View v) {
		java.util.List<View> out = new java.util.ArrayList<>();
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	@Test
	public void webPageLoadsCallsHeaderScriptAndAnswersFileChooser() {
		user();
		web0 w = start(web0.class, new Intent().putExtra("url", server() + "/wap/more.aspx?p=-1&i=-1").putExtra("title", "更多"));
		assertEquals(server() + "/wap/more.aspx?p=-1&i=-1" + ME, shadowOf(w.webView1).getLastLoadedUrl());
		assertTrue(texts(w.head).contains("更多"));
		w.findViewById(R.id.headright).performClick();
		// On a server page, the header's right button runs the page's headrightClick script.
		assertEquals("javascript:headrightClick()", shadowOf(w.webView1).getLastLoadedUrl());
		org.robolectric.Robolectric.setupContentProvider(RepairVisitorJobsTest.Gallery.class, "media");
		// A one-slot array lets the lambda store the callback's value.
		Uri[][] got = new Uri[1][];
		ValueCallback<Uri[]> cb = v -> got[0] = v;
		shadowOf(w.webView1).getWebChromeClient().onShowFileChooser(w.webView1, cb, null);
		Intent chooser = shadowOf(w).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(w).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		// The URI picked in the chooser comes back as the first element of the callback's array.
		assertEquals(picked, got[0][0]);
	}

	@Test
	public void externalPageGetsDisclaimerAndHiddenHead() {
		user();
		web0 w = start(web0.class, new Intent().putExtra("url", "https://example.com/a").putExtra("title", "外部")
				.putExtra("hideHead", 1));
		// External URLs load unchanged, with no ME suffix.
		assertEquals("https://example.com/a", shadowOf(w.webView1).getLastLoadedUrl());
		assertEquals(View.GONE, w.head.getVisibility());
		w.findViewById(R.id.headright).performClick();
		// For an external page the header's right button shows the disclaimer instead of running a
		// script.
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("APP免责声明"));
	}

	@Test
	public void raffleAndLockCarLinksOpenServerPages() {
		user();
		more m = start(more.class, new Intent().putExtra("stype", 0));
		// Code 100 opens the raffle and 101 the lock-car page.
		main.mainbtnClick(m, 100);
		Intent raffle = nextStarted(m);
		assertEquals("抽奖", raffle.getStringExtra("title"));
		web0 w = start(web0.class, raffle);
		assertEquals(server() + "/wap/more.aspx?p=2&i=raffle.aspx" + ME, shadowOf(w.webView1).getLastLoadedUrl());
		main.mainbtnClick(m, 101);
		// The intent's URL carries no ME; the raffle check above shows that web0 adds it when
		// loading.
		assertEquals(server() + "/wap/more.aspx?p=2&i=lockcar", nextStarted(m).getStringExtra("url"));
	}

	@Test
	public void webBridgeOpensTheWifiDoor() throws Exception {
		user();
		web w = start(web.class, new Intent().putExtra("url", server() + "/wap/more.aspx?p=-1&i=-1"));
		// The web screen loads its URL as given, without ME.
		assertEquals(server() + "/wap/more.aspx?p=-1&i=-1", shadowOf(w.webView1).getLastLoadedUrl());
		android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
		// The SSID begins with the door id W0001 that is passed to openDoorByWiFi below.
		shadowOf(info).setSSID("W000100000");
		shadowOf(info).setInetAddress(java.net.InetAddress.getByName("10.0.0.2"));
		android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) w.getSystemService(android.content.Context.WIFI_SERVICE);
		shadowOf(wm).setConnectionInfo(info);
		// The bridge call returns null at once; the door frames arrive at the server afterwards,
		// so they are awaited.
		assertEquals(null, w.new JsObject().openDoorByWiFi("W0001"));
		waitFor("door frames", 10000, () -> server.wifiReceived().size() >= 2);
		assertTrue(server.wifiReceived().toString(), server.wifiReceived().get(0).contains("room=01010101011"));
		// The second frame begins with "time ".
		assertTrue(server.wifiReceived().get(1).startsWith("time "));
		Thread.sleep(4500); // the next try of the join loop would come within this
		assertEquals("opened once", 2, server.wifiReceived().size());
		// The static instance is cleared so that later tests do not reach this activity.
		web.instance = null;
	}
}
