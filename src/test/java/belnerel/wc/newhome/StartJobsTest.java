/*
 * Checks the start path and the home shell end to end against the test server. It covers first-run
 * database creation and the welcome pager, the main screen's title, tabs and online icon, the
 * double-back exit, a room assigned from a heartbeat reply, the update offer through to an
 * installer intent, and the global refresh with its toasts. count and title read the database and
 * the header title. Background work is awaited with waitFor, followed by idle() so that the posted
 * UI updates have run before the assertions.
 */
package belnerel.wc.newhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import belnerel.service.UpdateService;
import belnerel.wc.wjy.R;

/* First start, the home shell, room by heartbeat, version check, global refresh. */
public class StartJobsTest extends AppTestBase {

	/**
	 * A count(*) query always returns exactly one row, so moveToNext succeeds and getInt(0) is the
	 * row count, which is 0 for an empty table.
	 */
	static int count(String table) {
		Cursor c = Pub.sqlread(table, "select count(*) from " + table);
		c.moveToNext();
		return c.getInt(0);
	}

	static String title(android.app.Activity a) {
		return ((TextView) a.findViewById(R.id.headtitle)).getText().toString();
	}

	@Test
	public void firstStartMakesTheDatabaseShowsFiveWelcomePagesAndTheLastOpensMain() {
		// Clearing Pub.instance and deleting the "belnerel" database forces the first-run set-up
		// path.
		Pub.instance = null;
		RuntimeEnvironment.getApplication().deleteDatabase("belnerel");
		MainActivity m = start(MainActivity.class);
		waitFor("first-run set-up", 10000, () -> m.isdataLoaded);
		assertNotNull(m.viewpager);
		assertEquals(5, m.viewpager.getAdapter().getCount());
		assertTrue(count("sysinfo") > 0 && count("record") == 0);
		assertEquals("", Pub.getData().sysInfo.username);
		// Index 4 is the fifth and last welcome page; clicking it must start main with op=3 and
		// finish MainActivity.
		m.viewpager.setCurrentItem(4, false);
		idle();
		m.listViews.get(4).performClick();
		Intent next = nextStarted(m);
		assertEquals(main.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("op", 0));
		assertTrue(m.isFinishing());
		assertTrue(new java.io.File("/sdcard/ehome/img/vote").isDirectory());
		// On the second start the data already exists, so the loop skips any other started
		// activities until main appears, and myService is also started.
		MainActivity again = start(MainActivity.class);
		Intent n = nextStarted(again);
		while (n != null && !n.getComponent().getClassName().equals(main.class.getName())) n = nextStarted(again);
		assertNotNull("main opened at once", n);
		assertEquals(belnerel.service.myService.class.getName(),
				shadowOf(again).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void homeShellShowsTabsTitleByStateOnlineIconAndBackTwiceExits() {
		main m = start(main.class);
		assertEquals("未登录", title(m));
		ImageView off = m.findViewById(R.id.headleftimg);
		assertEquals(tools.getImageIdByName("msg_off"), shadowOf(off.getDrawable()).getCreatedFromResId());
		java.util.List<String> t = texts(m.getWindow().getDecorView());
		assertTrue(t.toString(), t.containsAll(java.util.Arrays.asList("主页", "发现", "邻里", "我的")));
		m.bottommenu.btns[1].performClick();
		assertEquals("发现", title(m));
		m.bottommenu.btns[4].performClick();
		assertEquals("我的", title(m));
		// opendoor_ll is private, so it is read by reflection; a missing or renamed field fails
		// the test as an AssertionError.
		try {
			java.lang.reflect.Field f = main.class.getDeclaredField("opendoor_ll");
			f.setAccessible(true);
			((android.view.View) f.get(m)).performClick();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		assertEquals(belnerel.activity.opendoor.class.getName(), nextStarted(m).getComponent().getClassName());
		// With a username but no community, the title becomes 未选择小区; Pub.getData(true) reloads the
		// data from the database first.
		Pub.getData().setSysInfo("username", "13800000002");
		Pub.getData(true);
		assertEquals("未选择小区", start(main.class).mainTitleStr());
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
		main m2 = start(main.class);
		assertEquals("阳光花园", title(m2));
		ImageView icon = m2.findViewById(R.id.headleftimg);
		waitFor("heartbeat reply", 10000, () -> Pub.getData().sysInfo.online);
		idle();
		assertEquals(tools.getImageIdByName("msg"), shadowOf(icon.getDrawable()).getCreatedFromResId());
		m2.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("再点一次退出", lastToast());
		assertFalse(m2.isFinishing());
		// The second back press comes right after the first, inside the exit window, so the
		// activity finishes.
		m2.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(m2.isFinishing());
	}

	@Test
	public void heartbeatReplyAssignsTheRoomTheServerBound() {
		// The stored room 9999010101 differs from the room the server binds (0101010102), so the
		// wait below ends only after the heartbeat reply has replaced it.
		loggedIn("13800000002", "654321", 1, "阳光花园", "9999010101", 0);
		udpfunc.lastReportTime = 0;
		server.bindRoom("13800000002", 1, "0101010102");
		main m = start(main.class);
		assertEquals("请完善个人信息", title(m));
		waitFor("room from heartbeat", 30000, () -> "0101010102".equals(Pub.getData().sysInfo.roomid)
				&& shadowOf(m).peekNextStartedActivity() != null); // the reply is handled to its end: stored, main restarted
		// equid is built as "S" + roomid + subequno; with room 0101010102, that gives
		// "S0101010102" followed by subequno.
		assertEquals("S0101010102" + Pub.getData().sysInfo.subequno, Pub.getData().sysInfo.equid);
		// Reloads from the database to show that the room was stored there, not only held in
		// memory.
		Pub.getData(true);
		assertEquals("0101010102", Pub.getData().sysInfo.roomid);
		assertEquals(main.class.getName(), nextStarted(m).getComponent().getClassName());
	}

	@Test
	public void newerServerVersionOffersTheUpdateService() {
		// The version is changed while holding the state's monitor, the same way every other edit
		// of server state in these tests is done.
		synchronized (server.state()) {
			server.state().version = "2.0";
		}
		main m = start(main.class);
		waitFor("update dialog", 10000, () -> ShadowDialog.getLatestDialog() != null);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("发现新版本,建议立即升级使用。", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent s = shadowOf(m).getNextStartedService();
		while (s != null && !s.getComponent().getClassName().equals(UpdateService.class.getName())) {
			s = shadowOf(m).getNextStartedService();
		}
		assertNotNull("UpdateService started", s);
		assertEquals(2.0f, Pub.getData().appInfo.serverVersion, 0.001f);
		org.robolectric.Robolectric.buildService(UpdateService.class, s).create().startCommand(0, 1);
		Intent[] install = new Intent[1];
		// The one-element array carries the intent out of the lambda; intents that are not
		// ACTION_VIEW are consumed and the wait keeps polling.
		waitFor("installer", 10000, () -> (install[0] = nextStarted(m)) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The downloaded file's name carries the server version, WJY2_2.0.apk, and the file must
		// not be empty.
		assertTrue(install[0].getData().getPath(), install[0].getData().getPath().endsWith("/WJY2_2.0.apk")
				&& new java.io.File(install[0].getData().getPath()).length() > 0);
	}

	@Test
	public void globalRefreshFillsRecordsAndDoorsAndReportsChangedDoors() {
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
		// The first refresh must end with the 门口机权限已改变 toast, after 信息已更新, and leave 2 record
		// rows, 3 opendoor rows and 3 wifilist entries.
		app.getInstance().ref();
		waitFor("refresh", 10000, () -> ShadowToast.showedToast("门口机权限已改变"));
		assertTrue(ShadowToast.showedToast("信息已更新"));
		assertEquals(2, count("record"));
		assertEquals(3, count("opendoor"));
		assertEquals(3, Pub.getData().wifilist.length);
		// The toast count is taken as a baseline so that the wait ends on a new toast; with
		// nothing changed, the last toast is 信息已更新.
		int toasts = ShadowToast.shownToastCount();
		app.getInstance().ref();
		waitFor("second refresh", 10000, () -> ShadowToast.shownToastCount() > toasts);
		idle();
		assertEquals("信息已更新", lastToast());
		synchronized (server.state()) {
			// Renaming a door on the server makes the third refresh report 门口机权限已改变 again.
			server.state().areas.get(1).doors.get(0).name = "东门";
		}
		app.getInstance().ref();
		waitFor("doors changed", 10000, () -> "门口机权限已改变".equals(lastToast()));
	}
}
