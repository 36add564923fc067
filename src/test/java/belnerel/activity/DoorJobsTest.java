/*
 * Exercises door opening through opendoor and the Wi-Fi opening schedules in wifiopentime. Door
 * tests set up doors with withDoors(), press the screen's controls, and judge the outcome by the
 * newest AlertDialog's text and by the phone-open records the server keeps. The header menu gives,
 * by item index, the shortcut, a temporary password, tips, and settings. Schedule tests fill
 * wifiopentimeAdd through saveSpan, feed its result back to the list, and check the list rows, the
 * wifiopendoor table and the AlarmManager entries listed by alarms().
 */
package belnerel.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import belnerel.wc.newhome.AppTestBase;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.wjy.R;

/** Door opening through the opendoor screen, against the stand-in server. */
public class DoorJobsTest extends AppTestBase {

	/**
	 * Reads one sysinfo value by name, or null when there is none; the name is pasted into the
	 * SQL, so it must not contain a quote.
	 */
	static String sys(String name) {
		android.database.Cursor c = Pub.sqlread("sysinfo", "select pvalue from sysinfo where pname='" + name + "'");
		return c.moveToNext() ? c.getString(0) : null;
	}

	/**
	 * Returns the newest dialog's title and message, or "" when there is none, so waits can poll
	 * before any dialog exists.
	 */
	static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? "" : shadowOf(d).getTitle() + " " + shadowOf(d).getMessage();
	}

	@Test
	public void openDoorFromMain() {
		withDoors();
		opendoor a = start(opendoor.class);
		assertEquals("1栋1单元门口机", ((android.widget.TextView) a.findViewById(R.id.textView3)).getText().toString());
		a.findViewById(R.id.ll_opendoor).performClick();
		// The result dialog appears only after the server answers.
		waitFor("opened", 10000, () -> dialogText().contains("成功"));
		assertTrue(dialogText(), dialogText().contains("打开门口机 1栋1单元门口机 成功"));
		a.findViewById(R.id.ll_opendoor).performClick();
		// A second press at once is refused as too frequent; lastopentime is reset below so the
		// next open is not refused as well.
		assertTrue(dialogText().contains("您开门过于频繁"));
		// the offline door, chosen through the name
		opendoor.lastopentime = 0;
		a.findViewById(R.id.textView3).performClick();
		// Item 2 in the name dialog is stored as opendoorIndex "2", the offline door.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("2", sys("opendoorIndex"));
		a.findViewById(R.id.ll_opendoor).performClick();
		waitFor("offline", 10000, () -> dialogText().contains("不在线"));
		assertTrue(dialogText().contains("门口机 北门围墙机 不在线"));
	}

	/** The doors the stand-in logged as opened by a phone, in order. */
	java.util.List<String> serverOpened() {
		java.util.List<String> out = new java.util.ArrayList<>();
		synchronized (server.state()) {
			// Only records of type 5 are phone opens, each shown as door, result and note; the
			// list is copied while holding the state's lock.
			for (standin.State.Record r : server.state().records) if (r.recordtype == 5) out.add(r.to1 + " " + r.result + " " + r.note1);
		}
		return out;
	}

	static void touch(android.view.View v, int action, float x, float y) {
		// Builds a raw event with zero times and no meta state and dispatches it straight to the
		// view, which is what OpenDoorView tracks.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void openAnotherDoorByLongPress() {
		withDoors();
		opendoor a = start(opendoor.class);
		android.widget.LinearLayout ll = a.findViewById(R.id.ll_opendoor);
		// A long press adds an OpenDoorView as the layout's last child.
		ll.performLongClick();
		assertTrue(ll.getChildAt(ll.getChildCount() - 1) instanceof wc.myView.OpenDoorView);
		// At density 1, dp40 is 40 and pad is 8, so the touch lands at (80, 68).
		int dp40 = belnerel.wc.newhome.tools.dip2px(a, 40), pad = belnerel.wc.newhome.tools.dip2px(a, 4) * 2;
		touch(ll, android.view.MotionEvent.ACTION_MOVE, dp40 * 2, pad + dp40 + dp40 / 2); // second row, right half
		touch(ll, android.view.MotionEvent.ACTION_UP, dp40 * 2, pad + dp40 + dp40 / 2);
		waitFor("opened", 10000, () -> dialogText().contains("成功"));
		assertTrue(dialogText(), dialogText().contains("东门围墙机"));
		// That cell is W0001, and the server logs exactly one successful phone open.
		assertEquals("[W0001 成功 手机开门]", serverOpened().toString());
	}

	@Test
	public void desktopShortcut() {
		withDoors();
		org.robolectric.android.controller.ActivityController<opendoor> c = org.robolectric.Robolectric.buildActivity(opendoor.class).setup();
		opendoor a = c.get();
		a.findViewById(R.id.headright).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		java.util.List<Intent> sent = shadowOf(a.getApplication()).getBroadcastIntents();
		// Shortcut creation is a broadcast, so it is the last intent sent.
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("1栋1单元门口机", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		c.pause().stop().destroy(); // the open-door screen is closed when the shortcut is used
		belnerel.wc.newhome.MainActivity m = org.robolectric.Robolectric
				.buildActivity(belnerel.wc.newhome.MainActivity.class, launch).create().get();
		// Launched from the shortcut, MainActivity finishes at once; the open still reaches the
		// server, and its result is shown as a toast.
		assertTrue(m.isFinishing());
		waitFor("opened", 10000, () -> serverOpened().size() == 1);
		assertEquals("[M0101001 成功 手机开门]", serverOpened().toString());
		waitFor("result shown", 10000, () -> org.robolectric.shadows.ShadowToast.showedToast("开门成功"));
	}

	@Test
	public void temporaryPasswordShared() {
		withDoors();
		org.robolectric.android.controller.ActivityController<opendoor> c = org.robolectric.Robolectric.buildActivity(opendoor.class).setup();
		opendoor a = c.get();
		a.findViewById(R.id.headright).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The message carries a six-digit password valid for one hour; the shared text must repeat
		// the same digits.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("开门密码：(\\d{6})，有效期一小时").matcher(shadowOf(d).getMessage());
		assertTrue(shadowOf(d).getMessage().toString(), m.find());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button opens a chooser that wraps an ACTION_SEND intent.
		Intent chooser = nextStarted(a);
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("开门密码：" + m.group(1), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aStoredDoorPastTheListMakesNoShortcutOrPassword() {
		Pub.getData().setSysInfo("opendoorIndex", "2"); // chosen when the user still had three doors
		// The stored index points past this user's doors, so both menu items below must do
		// nothing: no shortcut broadcast and no password dialog.
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
		opendoor a = start(opendoor.class);
		a.findViewById(R.id.headright).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 快捷开门
		a.findViewById(R.id.headright).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 随机密码
		for (Intent i : shadowOf(a.getApplication()).getBroadcastIntents())
			assertNotEquals("com.android.launcher.action.INSTALL_SHORTCUT", i.getAction());
		assertFalse(dialogText().contains("开门密码"));
	}

	@Test
	public void tipsAndSettingsShortcut() {
		withDoors();
		org.robolectric.android.controller.ActivityController<opendoor> c = org.robolectric.Robolectric.buildActivity(opendoor.class).setup();
		opendoor a = c.get();
		a.findViewById(R.id.headright).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(dialogText(), dialogText().startsWith("使用技巧") && dialogText().contains("快捷开门"));
		a.findViewById(R.id.headright).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Intent next = nextStarted(a);
		// Item 3 opens the settings at page 1.
		assertEquals(setting.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("pageindex", 0));
		setting s = start(setting.class, next);
		assertNotNull(s);
	}

	/**
	 * Describes each scheduled alarm as its action, its trigger time in the default time zone, and
	 * " daily" when it repeats, e.g. "wifiopentime:1 07:30 daily".
	 */
	static java.util.List<String> alarms() {
		java.util.List<String> out = new java.util.ArrayList<>();
		android.app.AlarmManager am = (android.app.AlarmManager) app.getContext().getSystemService(android.content.Context.ALARM_SERVICE);
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			java.util.Calendar c = java.util.Calendar.getInstance();
			c.setTimeInMillis(a.getTriggerAtMs());
			out.add(shadowOf(a.operation).getSavedIntent().getAction()
					+ String.format(" %02d:%02d", c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE))
					+ (a.getIntervalMs() > 0 ? " daily" : ""));
		}
		return out;
	}

	/** Fills the add/edit form as the user does and hands its result back to the list. */
	static void saveSpan(wifiopentime w, Intent form, int h1, int m1, int h2, int m2, int... days) {
		wifiopentimeAdd f = start(wifiopentimeAdd.class, form);
		f.time1.setTime(h1, m1);
		f.time2.setTime(h2, m2);
		// Each day button's id is a base plus the day number, and a click toggles that day; so the
		// edit's 6 and 7, added to the saved Monday to Friday, make 每天.
		for (int d : days) f.findViewById(201609060 + d).performClick();
		// A start hour of 0 also switches the open count to unlimited; other spans keep the form's
		// default.
		if (h1 == 0) {
			f.findViewById(R.id.seltimes_ll).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 不限次数
		}
		f.findViewById(R.id.button1).performClick();
		assertTrue(f.isFinishing());
		// Returns the form's result to the list as RESULT_OK for the same request intent, as the
		// system would.
		shadowOf(w).receiveResult(form, android.app.Activity.RESULT_OK, shadowOf(f).getResultIntent());
	}

	static android.view.View row(wifiopentime w, int i) {
		// List position 0 is not a span, so span i sits at position i + 1.
		return w.listview.getAdapter().getView(i + 1, null, w.listview);
	}

	@Test
	public void openingTimeSpans() {
		wifiopentime w = start(wifiopentime.class);
		w.findViewById(R.id.headright).performClick();
		Intent add = nextStarted(w);
		assertEquals(wifiopentimeAdd.class.getName(), add.getComponent().getClassName());
		saveSpan(w, add, 7, 30, 8, 0, 1, 2, 3, 4, 5);
		assertEquals(java.util.Arrays.asList("07:30~08:00", "周一~周五"), texts(row(w, 0)));
		// Each enabled span gets one repeating alarm whose action carries the span id and which
		// fires at the span's start time.
		assertEquals("[wifiopentime:1 07:30 daily]", alarms().toString());
		// edit: the whole day, every day, any number of opens
		w.listview.performItemClick(row(w, 0), 1, 1);
		Intent edit = nextStarted(w);
		assertEquals(1, edit.getIntExtra("id", -1));
		saveSpan(w, edit, 0, 0, 23, 59, 6, 7);
		assertEquals(java.util.Arrays.asList("00:00~23:59", "每天"), texts(row(w, 0)));
		assertEquals("[wifiopentime:1 00:00 daily]", alarms().toString());
		// the alarm goes off: with active Wi-Fi opening on, the receiver starts the service
		belnerel.activity.setting.setSysinfoByName("wifi", "1");
		belnerel.activity.setting.setSysinfoByName("wifimode", "1");
		android.app.AlarmManager am = (android.app.AlarmManager) app.getContext().getSystemService(android.content.Context.ALARM_SERVICE);
		Intent fired = shadowOf(shadowOf(am).getScheduledAlarms().get(0).operation).getSavedIntent();
		new belnerel.service.myBroadcastReceiver().onReceive(app.getContext(), fired);
		assertEquals(belnerel.service.myService.class.getName(),
				shadowOf(app.getInstance()).getNextStartedService().getComponent().getClassName());
		// switch off, then delete
		row(w, 0).findViewById(R.id.img).performClick();
		// Switching off writes isvalid 0 and cancels the span's alarm.
		assertEquals("0", sqlValue("select isvalid from wifiopendoor where id=1"));
		assertEquals("[]", alarms().toString());
		w.listview.getOnItemLongClickListener().onItemLongClick(w.listview, row(w, 0), 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Deleting removes the row, so the query returns null.
		assertNull(sqlValue("select isvalid from wifiopendoor where id=1"));
		assertEquals(0, w.listitems.size());
	}

	@Test
	public void longPressOnASpanOpensOnlyTheDeleteMenu() {
		// A span written straight into the table, so the list opens with one row.
		Pub.getData().sqler.sqlexe("insert into wifiopendoor(isvalid,stime,etime,weeks,times,timeout) values('1','07:30','08:00','1111100',0,0)");
		wifiopentime w = start(wifiopentime.class);
		longPressRow(w.listview, 1);
		// A long press must not also open the edit screen.
		assertNull(nextStarted(w)); // no edit screen under the menu
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertNull(sqlValue("select isvalid from wifiopendoor"));
	}

	static String sqlValue(String sql) {
		// The first argument names the table to read.
		android.database.Cursor c = Pub.sqlread("wifiopendoor", sql);
		return c.moveToNext() ? c.getString(0) : null;
	}

	@Test
	public void refusedAndUnansweredOpensShownAsFailed() {
		withDoors();
		opendoor a = start(opendoor.class);
		// a door that is not the user's: the server answers 5
		new belnerel.service.myBroadcastReceiver().onReceive(app.getContext(),
				new Intent(app.getContext(), belnerel.service.myBroadcastReceiver.class).setAction("opendoorByServer:M0102001"));
		waitFor("refused", 10000, () -> dialogText().contains("失败"));
		assertTrue(dialogText(), dialogText().contains("打开门口机 M0102001 失败"));
		assertEquals("[M0102001 失败 手机开门]", serverOpened().toString());
		// the server does not answer: the send times out (6)
		server.stop();
		opendoor.lastopentime = 0;
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ShadowAlertDialog.reset();
		a.findViewById(R.id.ll_opendoor).performClick();
		waitFor("no answer", 15000, () -> dialogText().contains("失败"));
		assertTrue(dialogText(), dialogText().contains("打开门口机 1栋1单元门口机 失败"));
		// After a failure, the open button is enabled again.
		assertTrue(a.findViewById(R.id.ll_opendoor).isEnabled());
	}
}
