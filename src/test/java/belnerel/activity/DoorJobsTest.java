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

/** Door opening jobs J17-J21 through the opendoor screen, against the stand-in server. */
public class DoorJobsTest extends AppTestBase {

	/** Logs in and lets the app's global refresh fetch the doors (M0101001, W0001, W0003). */
	void withDoors() {
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
		app.getInstance().ref();
		waitFor("doors", 10000, () -> Pub.getData().wifilist.length == 3);
		opendoor.lastopentime = 0;
	}

	static String sys(String name) {
		android.database.Cursor c = Pub.sqlread("sysinfo", "select pvalue from sysinfo where pname='" + name + "'");
		return c.moveToNext() ? c.getString(0) : null;
	}

	static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? "" : shadowOf(d).getTitle() + " " + shadowOf(d).getMessage();
	}

	@Test
	public void j17OpenDoorFromMain() {
		withDoors();
		opendoor a = start(opendoor.class);
		assertEquals("1栋1单元门口机", ((android.widget.TextView) a.findViewById(R.id.textView3)).getText().toString());
		a.findViewById(R.id.ll_opendoor).performClick();
		waitFor("opened", 10000, () -> dialogText().contains("成功"));
		assertTrue(dialogText(), dialogText().contains("打开门口机 1栋1单元门口机 成功"));
		a.findViewById(R.id.ll_opendoor).performClick();
		assertTrue(dialogText().contains("您开门过于频繁"));
		// the offline door, chosen through the name
		opendoor.lastopentime = 0;
		a.findViewById(R.id.textView3).performClick();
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
			for (standin.State.Record r : server.state().records) if (r.recordtype == 5) out.add(r.to1 + " " + r.result + " " + r.note1);
		}
		return out;
	}

	static void touch(android.view.View v, int action, float x, float y) {
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void j18OpenAnotherDoorByLongPress() {
		withDoors();
		opendoor a = start(opendoor.class);
		android.widget.LinearLayout ll = a.findViewById(R.id.ll_opendoor);
		ll.performLongClick();
		assertTrue(ll.getChildAt(ll.getChildCount() - 1) instanceof wc.myView.OpenDoorView);
		int dp40 = belnerel.wc.newhome.tools.dip2px(a, 40), pad = belnerel.wc.newhome.tools.dip2px(a, 4) * 2;
		touch(ll, android.view.MotionEvent.ACTION_MOVE, dp40 * 2, pad + dp40 + dp40 / 2); // second row, right half
		touch(ll, android.view.MotionEvent.ACTION_UP, dp40 * 2, pad + dp40 + dp40 / 2);
		waitFor("opened", 10000, () -> dialogText().contains("成功"));
		assertTrue(dialogText(), dialogText().contains("东门围墙机"));
		assertEquals("[W0001 成功 手机开门]", serverOpened().toString());
	}

	@Test
	public void j19DesktopShortcut() {
		withDoors();
		opendoor a = start(opendoor.class);
		a.findViewById(R.id.headright).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		java.util.List<Intent> sent = shadowOf(a.getApplication()).getBroadcastIntents();
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("1栋1单元门口机", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		belnerel.wc.newhome.MainActivity m = org.robolectric.Robolectric
				.buildActivity(belnerel.wc.newhome.MainActivity.class, launch).create().get();
		assertTrue(m.isFinishing());
		waitFor("opened", 10000, () -> serverOpened().size() == 1);
		assertEquals("[M0101001 成功 手机开门]", serverOpened().toString());
	}

	@Test
	public void j20TemporaryPasswordShared() {
		withDoors();
		opendoor a = start(opendoor.class);
		a.findViewById(R.id.headright).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("开门密码：(\\d{6})，有效期一小时").matcher(shadowOf(d).getMessage());
		assertTrue(shadowOf(d).getMessage().toString(), m.find());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent chooser = nextStarted(a);
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("开门密码：" + m.group(1), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void j21TipsAndSettingsShortcut() {
		withDoors();
		opendoor a = start(opendoor.class);
		a.findViewById(R.id.headright).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(dialogText(), dialogText().startsWith("使用技巧") && dialogText().contains("快捷开门"));
		a.findViewById(R.id.headright).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Intent next = nextStarted(a);
		assertEquals(setting.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("pageindex", 0));
		setting s = start(setting.class, next);
		assertNotNull(s);
	}
}
