package belnerel.wc.newhome;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.CommunityServer;

/**
 * Each test gets a fresh stand-in server and a freshly set-up app database whose sysinfo2
 * settings point the app at that server (HOST, which may be set with -Dstandin.host so that
 * several runs on one machine don't meet).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final String HOST = System.getProperty("standin.host", "127.0.0.1");
	public static final int HTTP_PORT = Integer.getInteger("standin.httpPort", 18080);
	protected CommunityServer server;

	@Before
	public void startServerAndApp() {
		dalvik.system.CloseGuard.setReporter((message, allocationSite) -> { }); // the app leaves its cursors to the collector
		server = CommunityServer.start(HTTP_PORT);
		if (app.udp != null) {
			app.udp.close();
			app.udp = null;
		}
		Pub.instance = null;
		app.isloading = false; // as in a new process: no picture queue left by the last test's screens
		app.imgstoLoad = null;
		udpfunc.mywifi = null; // nor a home Wi-Fi remembered by the last test's door opening
		Pub.getInstance().inisql();
		pointAtStandIn();
	}

	/** Writes the sysinfo2 settings that point the app at the stand-in, and reads the settings again. */
	static void pointAtStandIn() {
		Pub.getData().setSysInfo2("server", HOST + ":" + HTTP_PORT);
		Pub.getData().setSysInfo2("serverWan", HOST);
		Pub.getData().setSysInfo2("doorip", HOST);
		Pub.getData().setSysInfo2("broadcastip", HOST);
		Pub.getData().setSysInfo2("o2oimg", "http://" + HOST + ":" + HTTP_PORT + "/o2o_ec");
		Pub.getData().setSysInfo2("promotionimg", "http://" + HOST + ":" + HTTP_PORT);
		Pub.getData(true);
	}

	@After
	public void stopServer() {
		if (app.udp != null) {
			app.udp.close();
			app.udp = null;
		}
		server.stop();
	}

	/** Stores a known user of the stand-in's data as logged in, as login.logOrRegisterResult does. */
	protected void loggedIn(String username, String password, int areaid, String areaname, String roomid, int sub) {
		Pub p = Pub.getData();
		p.setSysInfo("username", username);
		p.setSysInfo("password", password);
		p.setSysInfo("areaid", "" + areaid);
		p.setSysInfo("areaname", areaname);
		p.setSysInfo("roomid", roomid);
		p.setSysInfo("subequno", "" + sub);
		Pub.getData(true);
	}

	/**
	 * Logs in and lets the app's global refresh fetch the doors (M0101001, W0001, W0003). It waits for
	 * that refresh's own answer, as a door list may be left by an earlier test.
	 */
	protected void withDoors() {
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
		app.getInstance().ref();
		waitFor("doors", 10000, () -> ShadowToast.showedToast("信息已更新") && Pub.getData().wifilist.length == 3);
		belnerel.activity.opendoor.lastopentime = 0;
	}

	/** Runs what is due on the main looper, with its clock 20 ms on, as time goes by during waits. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
	}

	/** Runs the main looper until the condition holds, failing after ms milliseconds. */
	protected static void waitFor(String what, long ms, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Holds a finger on v at (x, y) past the long-press time, then lifts it, as a user does. */
	protected static void longPress(View v, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() * 2L));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** A long press on the list's row at position, laid out on a 1080x1500 screen. */
	protected static void longPressRow(android.widget.ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1500);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		longPress(list, row.getWidth() / 2f, (row.getTop() + row.getBottom()) / 2f);
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	/** The Activity that a started one asked for next, or null. */
	protected static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The first view under v, depth first, that is a cls, or null. */
	public static <T> T firstOf(View v, Class<T> cls) {
		if (cls.isInstance(v)) return cls.cast(v);
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				T f = firstOf(((android.view.ViewGroup) v).getChildAt(i), cls);
				if (f != null) return f;
			}
		return null;
	}

	/** Every visible text under v, in order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	/** Clicks the first visible view whose text contains s. */
	protected static boolean clickText(View root, String s) {
		if (root.getVisibility() != View.VISIBLE) return false;
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(s)) {
			return root.performClick();
		}
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) if (clickText(g.getChildAt(i), s)) return true;
		}
		return false;
	}
}
