/*
 * Drives the settings screen and the background services under Robolectric, then checks the
 * results in three places: the sysinfo table, the shadow alarm manager and Robolectric's queue of
 * started services. The helpers sys, alarms and startedServices read those three. startedServices
 * drains the queue, so the tests call it once to empty the queue before an action and again
 * afterwards to see only what that action started. tap clicks a settings row through its ListView
 * adapter and returns the row's texts as rebuilt after the click.
 */
package belnerel.wc.newhome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import belnerel.activity.setting;
import belnerel.service.LockReceiver;
import belnerel.service.Service1;
import belnerel.service.Service2;
import belnerel.service.myBroadcastReceiver;
import belnerel.service.myService;
import belnerel.wc.wjy.R;

/** Settings and the background services, as Android starts them. */
public class ServiceJobsTest extends AppTestBase {
	final Application ctx = RuntimeEnvironment.getApplication();

	/**
	 * Returns pvalue from the first sysinfo row whose pname matches, or null when no row matches;
	 * values are stored as strings such as "0" and "1".
	 */
	static String sys(String name) {
		android.database.Cursor c = Pub.sqlread("sysinfo", "select pvalue from sysinfo where pname='" + name + "'");
		return c.moveToNext() ? c.getString(0) : null;
	}

	/**
	 * Collects the action of each scheduled alarm's PendingIntent in the order the shadow reports
	 * them, so a single keep-run alarm prints as "[keeprun:100000]".
	 */
	List<String> alarms() {
		List<String> out = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			out.add(shadowOf(a.operation).getSavedIntent().getAction());
		return out;
	}

	/**
	 * getNextStartedService removes each intent it returns, so this empties the queue;
	 * getShortClassName keeps the full name here because "belnerel.service.Service1" does not
	 * begin with the app package "belnerel.wc.wjy".
	 */
	List<String> startedServices() {
		List<String> out = new ArrayList<>();
		for (Intent i; (i = shadowOf(ctx).getNextStartedService()) != null; ) out.add(i.getComponent().getShortClassName());
		return out;
	}

	/** Taps row i of the settings list; returns the row's texts afterwards. */
	static List<String> tap(setting a, int i) {
		// The adapter position is i + 1, so tap(a, 1) clicks position 2 and tap(a, 3) clicks
		// position 4.
		ListView l = firstOf(a.getWindow().getDecorView(), ListView.class);
		l.performItemClick(l.getAdapter().getView(i + 1, null, l), i + 1, i + 1);
		// Runs posted work before the row is rebuilt, so the returned texts show the state after
		// the click, not before it.
		idle();
		return texts(l.getAdapter().getView(i + 1, null, l));
	}

	@Test
	public void settings() {
		// Service1 is started first so the test can later check that switching the first option
		// off makes Service1 stop itself.
		ServiceController<Service1> s1 = Robolectric.buildService(Service1.class).create().startCommand(0, 1);
		setting a = start(setting.class);
		// The tab strip is found by its numeric id; its children 0 to 2 are the three tab labels,
		// and clicking a child switches tabs.
		View tabs = a.findViewById(201605061);
		for (int k = 0; k < 3; k++) assertEquals(new String[] { "系统设置", "开门设置", "个性设置" }[k],
				((android.widget.TextView) ((android.view.ViewGroup) tabs).getChildAt(k)).getText().toString());
		// 退出程序时 off: alarm cancelled, the keep-alive services told to stop
		assertEquals("[退出程序时, 彻底退出]", tap(a, 1).toString());
		assertEquals("0", sys("keepService"));
		assertTrue(shadowOf(s1.get()).isStoppedBySelf());
		// on: confirmed, the keep-run alarm is set and Service1 started
		startedServices();
		tap(a, 1);
		// Switching on raises a confirmation dialog; the keepService, alarm and Service1 checks
		// that follow run after its positive button is clicked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1", sys("keepService"));
		assertEquals("[keeprun:100000]", alarms().toString());
		assertTrue(startedServices().contains("belnerel.service.Service1"));
		// SPK gain: +1 steps up to 12
		ListView l = firstOf(a.getWindow().getDecorView(), ListView.class);
		// Fourteen presses of the plus button still store "12", so the gain stops at 12 instead of
		// rising by one per press.
		for (int k = 0; k < 14; k++) l.getAdapter().getView(3, null, l).findViewById(R.id.imgadd).performClick();
		assertEquals("12", sys("speaker"));
		assertTrue(texts(l.getAdapter().getView(3, null, l)).contains("当前值：12"));
		// One press of minus on position 4 (mic) stores "-1", so this value may go below zero.
		l.getAdapter().getView(4, null, l).findViewById(R.id.imgminus).performClick();
		assertEquals("-1", sys("mic"));
		// 开门设置: 自动开门 enables mode and sensitivity; 灵敏度 asks for device admin
		((android.view.ViewGroup) tabs).getChildAt(1).performClick();
		assertEquals("[自动开门, 已开启]", tap(a, 1).toString());
		assertEquals("1", sys("wifi"));
		tap(a, 3);
		Intent admin = shadowOf(a).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
		assertEquals(new ComponentName(a, LockReceiver.class), admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		// Result code 0 is Activity.RESULT_CANCELED; after the refusal, wifishining must read "0".
		shadowOf(a).receiveResult(admin, 0, null); // refused: the switch goes back
		assertEquals("0", sys("wifishining"));
		// 个性设置: 免提
		((android.view.ViewGroup) tabs).getChildAt(2).performClick();
		assertEquals("[免提, 已开启]", tap(a, 3).toString());
		assertEquals("1", sys("HF"));
		// 恢复默认设置
		a.findViewById(R.id.headright).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("[0, 0, 0]", java.util.Arrays.asList(sys("HF"), sys("wifi"), sys("speaker")).toString());
		// Position 4 is the same 免提 row that tap(a, 3) toggled, because tap adds one to its index.
		assertEquals("[免提, 已关闭]", texts(l.getAdapter().getView(4, null, l)).toString());
	}

	@Test
	public void serviceOwnsUdpLinkAndStopsOnCommand() {
		app.startService(ctx);
		assertEquals("belnerel.service.myService", startedServices().get(0));
		// The controller creates a fresh service instance; the intent queued by app.startService
		// is only checked by name and is never delivered.
		ServiceController<myService> s = Robolectric.buildService(myService.class).create().startCommand(0, 1);
		assertNotNull(app.udp);
		assertTrue(app.udp.localport > 0);
		List<String> actions = new ArrayList<>();
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(ctx).getRegisteredReceivers())
			for (java.util.Iterator<String> it = w.getIntentFilter().actionsIterator(); it.hasNext(); ) actions.add(it.next());
		assertTrue(actions.toString(), actions.containsAll(java.util.Arrays.asList("belnerel.service.myService",
				"android.net.conn.CONNECTIVITY_CHANGE", "android.intent.action.PHONE_STATE")));
		// cmd 2 must leave the service running, while cmd -1 makes it stop itself; destroy() then
		// clears app.udp.
		ctx.sendBroadcast(new Intent("belnerel.service.myService").putExtra("cmd", 2));
		idle();
		assertFalse(shadowOf(s.get()).isStoppedBySelf());
		ctx.sendBroadcast(new Intent("belnerel.service.myService").putExtra("cmd", -1));
		idle();
		assertTrue(shadowOf(s.get()).isStoppedBySelf());
		s.destroy();
		assertNull(app.udp);
	}

	@Test
	public void presenceHeartbeat() {
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
		// The report interval the server sends back (1) must end up in sysInfo.reporttime.
		server.setReportTime(1);
		main m = start(main.class);
		ImageView icon = m.findViewById(R.id.headleftimg);
		app.getUdp();
		waitFor("online", 10000, () -> Pub.getData().sysInfo.online);
		idle();
		assertEquals(1, Pub.getData().sysInfo.reporttime);
		assertEquals(tools.getImageIdByName("msg"), shadowOf(icon.getDrawable()).getCreatedFromResId());
		server.stop(); // no more replies
		// The offline wait is longer than the online one because going offline happens only after
		// heartbeats go unanswered once the server has stopped.
		waitFor("offline", 20000, () -> !Pub.getData().sysInfo.online);
		idle();
		assertEquals(tools.getImageIdByName("msg_off"), shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void keepAlive() {
		// keepService=1 (the default): the app starts myService and Service1 and sets the keep-run alarm
		app.startService(ctx);
		app.checkAlarm();
		assertEquals("[belnerel.service.myService, belnerel.service.Service1]", startedServices().toString());
		assertEquals("[keeprun:100000]", alarms().toString());
		// Service1 keeps myService running; when destroyed it starts all three again
		ServiceController<Service1> s1 = Robolectric.buildService(Service1.class).create().startCommand(0, 1);
		// Starting Service1 requests only myService; destroying it then requests myService,
		// Service2 and Service1, in that order.
		assertEquals("[belnerel.service.myService]", startedServices().toString());
		s1.destroy();
		assertEquals("[belnerel.service.myService, belnerel.service.Service2, belnerel.service.Service1]", startedServices().toString());
		ServiceController<Service2> s2 = Robolectric.buildService(Service2.class).create().startCommand(0, 1);
		assertEquals("[belnerel.service.myService]", startedServices().toString());
		ServiceController<myService> ms = Robolectric.buildService(myService.class).create().startCommand(0, 1);
		ms.destroy();
		// Destroying myService requests the same three services, but with Service1 before
		// Service2.
		assertEquals("[belnerel.service.myService, belnerel.service.Service1, belnerel.service.Service2]", startedServices().toString());
		// the daemon's receivers only log
		new belnerel.service.Receiver1().onReceive(ctx, new Intent("x"));
		new belnerel.service.Receiver2().onReceive(ctx, new Intent("x"));
		// the keep-run alarm: with keepService=1 the app keeps running; with 0 and started by the alarm it quits
		Intent keeprun = new Intent(ctx, myBroadcastReceiver.class).setAction("keeprun:100000");
		// Both deliveries use the same runtime and intent, so keepService is the only difference
		// between the run that keeps the process and the run that kills it.
		app.runtime = System.currentTimeMillis();
		new myBroadcastReceiver().onReceive(ctx, keeprun);
		idle();
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		setting.setSysinfoByName("keepService", "0");
		new myBroadcastReceiver().onReceive(ctx, keeprun);
		idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// Clears Robolectric's record of the kill so that it does not carry into the assertions of
		// later tests.
		ShadowProcess.clearKilledProcesses();
		// stop: Service2 stops on the stop broadcast
		ctx.sendBroadcast(new Intent("belnerel.stop.ProtectService").putExtra("cmd", -1));
		idle();
		assertTrue(shadowOf(s2.get()).isStoppedBySelf());
	}
}
