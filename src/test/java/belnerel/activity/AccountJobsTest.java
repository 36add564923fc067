/*
 * Robolectric tests that drive the account screens end to end against the server in the server
 * field. Each test starts activities, fills fields, clicks and waits for the asynchronous replies.
 * It then checks three places: the UI (toasts, dialogs, titles), the app's stored data through
 * Pub.getData() and the areas table, and the server's user records read through user(). Started
 * intents are taken with nextStarted and results are handed back with receiveResult, so
 * multi-screen flows are chained by hand in the order the app would run them.
 */
package belnerel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import belnerel.service.UpdateService;
import belnerel.wc.newhome.AppTestBase;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.main;
import belnerel.wc.wjy.R;
import wc.list.ListView2;
import standin.State;

/* Log in, register, my info, passwords, communities, city picker, IC card, log out, and about. */
public class AccountJobsTest extends AppTestBase {

	/**
	 * Every text shown in the activity's window, used by the contains-style checks.
	 */
	static List<String> shown(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/**
	 * A substring match, so has(a, X) is also true for a longer label that contains X.
	 */
	static boolean has(Activity a, String s) {
		for (String t : shown(a)) if (t.contains(s)) return true;
		return false;
	}

	/* Clicks OK on the latest dialog, or types into its edit field first. */
	static void okDialog(String type) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull("a dialog", d);
		// With text, the dialog's custom view must be a single EditText, which is filled before OK
		// is pressed.
		if (type != null) ((EditText) shadowOf(d).getView()).setText(type);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String dialogText() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// No dialog yet reads as "", so a waitFor on dialogText can poll before any dialog
		// appears.
		return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	static EditText field(Activity a, int i) {
		// i counts the edit fields of the first BaseForm found in the window, in the form's own
		// order.
		return ((wc.myView.BaseForm) firstOf(a.getWindow().getDecorView(), wc.myView.BaseForm.class)).getEditTextByIndex(i);
	}

	static void click(Activity a, String text) {
		// On failure the message lists the shown texts, so a changed label is easy to find.
		assertTrue("no " + text + " in " + shown(a), clickText(a.getWindow().getDecorView(), text));
		idle();
	}

	State.User user(String name) {
		// Locks the same object the tests lock when they change server state, so the read does not
		// interleave with such a change.
		synchronized (server.state()) {
			return server.state().users.get(name);
		}
	}

	static int areaRows() {
		// Counts the rows of the local areas table. The area fetch fills it, log-out empties it,
		// and the tests poll this count.
		Cursor c = Pub.sqlread("areas", "select count(*) from areas");
		c.moveToNext();
		return c.getInt(0);
	}

	/**
	 * Clicking the home title starts login. The reply finishes login with RESULT_OK and stores the
	 * room and equipment ids. The name, id card and two areas come later from a separate user-info
	 * fetch, hence the extra waits. Feeding the result back to main makes it start a new main
	 * titled with the community name.
	 */
	@Test
	public void loginFromTheHomeTitleShowsTheCommunityAndFetchesUserInfo() {
		main m = start(main.class);
		m.findViewById(R.id.headmid).performClick();
		Intent it = nextStarted(m);
		login l = start(login.class, it);
		l.et_login_username.setText("13800000001");
		l.et_login_password.setText("123456");
		assertTrue(l.btn_login.isEnabled());
		l.btn_login.performClick();
		waitFor("login reply", 10000, l::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
		assertEquals("0101010101", Pub.getData().sysInfo.roomid);
		assertEquals("S01010101011", Pub.getData().sysInfo.equid);
		waitFor("user info", 10000, () -> "张三".equals(Pub.getData().sysInfo.name));
		assertEquals("440301199001011234", Pub.getData().sysInfo.idcard);
		waitFor("areas", 5000, () -> areaRows() == 2);
		shadowOf(m).receiveResult(it, Activity.RESULT_OK, new Intent());
		main m2 = start(main.class, nextStarted(m));
		assertEquals("阳光花园", ((TextView) m2.findViewById(R.id.headtitle)).getText().toString());
	}

	/**
	 * Three refusals. The button stays disabled with only a user name. A wrong password gives a
	 * toast, leaves the screen open and stores no user. With the server stopped, the same click
	 * ends in a timeout toast, which takes longer, hence the 20 s wait.
	 */
	@Test
	public void loginRefusesAWrongPasswordAndAnEmptyField() {
		login l = start(login.class);
		l.et_login_username.setText("13800000001");
		assertFalse(l.btn_login.isEnabled());
		l.et_login_password.setText("000000");
		l.btn_login.performClick();
		waitFor("refusal", 10000, () -> "用户名或密码错误".equals(lastToast()));
		assertFalse(l.isFinishing());
		assertTrue(l.btn_login.isEnabled());
		assertEquals("", Pub.getData().sysInfo.username);
		server.stop();
		l.btn_login.performClick();
		waitFor("timeout", 20000, () -> "连接超时".equals(lastToast()));
	}

	@Test
	public void aLoginScreenLeftByBackIsNotHeld() {
		org.robolectric.android.controller.ActivityController<login> c = org.robolectric.Robolectric.buildActivity(login.class).setup();
		c.get().findViewById(R.id.headleft).performClick();
		c.pause().stop().destroy();
		assertNull(login.instance);
	}

	/**
	 * The full sign-up chain. The right header button switches to registration, and the SMS code
	 * is read back from the server. Registering stores the user with a room id and starts login2.
	 * Saving the name and id card there starts locationToArea with from=2. Its finish button
	 * returns RESULT_OK to login2, which passes it on to login, which then finishes.
	 */
	@Test
	public void registerByPhoneThenSaveNameAndIdCard() {
		login l = start(login.class);
		l.findViewById(R.id.headright).performClick();
		l.et_reg_phone.setText("13900000009");
		l.btn_getsms.performClick();
		waitFor("sms code", 10000, () -> server.lastSmsCode("13900000009") != null);
		assertFalse(l.btn_getsms.isEnabled());
		l.et_reg_icode.setText(server.lastSmsCode("13900000009"));
		l.et_reg_password.setText("abc123");
		l.btn_reg.performClick();
		waitFor("registered", 10000, () -> "13900000009".equals(Pub.getData().sysInfo.username));
		idle();
		assertEquals("abc123", user("13900000009").password);
		assertEquals("9999010101", Pub.getData().sysInfo.roomid);
		Intent it = nextStarted(l);
		assertEquals(login2.class.getName(), it.getComponent().getClassName());
		login2 l2 = start(login2.class, it);
		field(l2, 0).setText("赵七");
		field(l2, 1).setText("440301199202021234");
		click(l2, "提交");
		waitFor("profile saved", 10000, () -> "赵七".equals(Pub.getData().sysInfo.name));
		assertEquals("440301199202021234", user("13900000009").idcard);
		idle();
		Intent next = nextStarted(l2);
		assertEquals(locationToArea.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("from", 0));
		locationToArea la = start(locationToArea.class, next);
		click(la, "完成注册");
		assertEquals(Activity.RESULT_OK, shadowOf(la).getResultCode());
		shadowOf(l2).receiveResult(next, Activity.RESULT_OK, new Intent());
		assertEquals(Activity.RESULT_OK, shadowOf(l2).getResultCode());
		shadowOf(l).receiveResult(it, Activity.RESULT_OK, new Intent());
		assertTrue(l.isFinishing());
	}

	/**
	 * A three-digit phone is refused before any request. A wrong code is refused and creates no
	 * user on the server. A login2 opened directly consumes the back key (onKeyDown returns true)
	 * without finishing. Its right header button skips ahead to locationToArea with from=2.
	 */
	@Test
	public void registerRefusesABadCodeAndProfileStepCanBeSkippedButNotLeftByBack() {
		login l = start(login.class);
		l.findViewById(R.id.headright).performClick();
		l.et_reg_phone.setText("139");
		l.btn_getsms.performClick();
		idle();
		assertEquals("请填写正确的手机号！", lastToast());
		l.et_reg_phone.setText("13900000009");
		l.et_reg_icode.setText("000000");
		l.et_reg_password.setText("abc123");
		l.btn_reg.performClick();
		waitFor("refusal", 10000, () -> "验证码错误".equals(lastToast()));
		assertEquals(null, user("13900000009"));
		login2 l2 = start(login2.class);
		assertTrue(l2.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(l2.isFinishing());
		l2.findViewById(R.id.headright).performClick();
		assertEquals(2, nextStarted(l2).getIntExtra("from", 0));
	}

	@Test
	public void myInfoShowsTheRoomAndSavesAnEditedName() {
		// The name and phone are written into sysInfo and Pub.getData(true) is called before the
		// screen starts, so userinfo shows the room in field 1 and the name in field 3.
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
		Pub.getData().setSysInfo("name", "张三");
		Pub.getData().setSysInfo("phone", "13800000001");
		Pub.getData(true);
		userinfo u = start(userinfo.class);
		assertEquals("0101010101", field(u, 1).getText().toString());
		click(u, "编辑");
		field(u, 3).setText("张三丰");
		click(u, "提交");
		waitFor("saved", 10000, () -> "修改成功".equals(lastToast()));
		assertEquals("张三丰", user("13800000001").name);
		assertEquals("张三丰", Pub.getData().sysInfo.name);
	}

	/**
	 * The phone rules apply in order. A short number is refused, and a valid new number without a
	 * code asks for one. Only after the free-code button sends an SMS, and the code is typed into
	 * the first child of form row 6, does saving change the phone both locally and on the server.
	 */
	@Test
	public void myInfoNeedsAnSmsCodeForANewPhone() {
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
		Pub.getData().setSysInfo("phone", "13800000001");
		Pub.getData(true);
		userinfo u = start(userinfo.class);
		click(u, "编辑");
		field(u, 4).setText("1390000");
		click(u, "提交");
		assertEquals("请填写正确的手机号！", lastToast());
		field(u, 4).setText("13900000008");
		click(u, "提交");
		assertEquals("请填写验证码", lastToast());
		click(u, "免费获取");
		waitFor("sms code", 10000, () -> server.lastSmsCode("13900000008") != null);
		((EditText) u.form.getRelativeLayoutByIndex(6).getChildAt(0)).setText(server.lastSmsCode("13900000008"));
		click(u, "提交");
		waitFor("saved", 10000, () -> "13900000008".equals(Pub.getData().sysInfo.phone));
		assertEquals("13900000008", user("13800000001").phone);
	}

	/**
	 * Equal old and new passwords are refused with a toast. With new password 222222, the first
	 * try uses old 111111 and the second old 123456. Only the second leads to the success dialog,
	 * after which the server holds 222222 and OK closes the screen.
	 */
	@Test
	public void changePasswordWhenLoggedIn() {
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
		changepwd c = start(changepwd.class);
		field(c, 0).setText("123456");
		field(c, 1).setText("123456");
		click(c, "提交");
		assertEquals("无需修改", lastToast());
		field(c, 0).setText("111111");
		field(c, 1).setText("222222");
		click(c, "提交");
		field(c, 0).setText("123456");
		click(c, "提交");
		waitFor("changed", 10000, () -> "密码修改成功".equals(dialogText()));
		assertEquals("222222", user("13800000001").password);
		okDialog(null);
		assertTrue(c.isFinishing());
	}

	/**
	 * Without a login, changepwd acts as a reset screen: field 0 takes the phone and the code goes
	 * in the first child of form row 1. The wrong code 000000 shows no dialog and leaves the
	 * server password at 654321. The code the server really sent succeeds.
	 */
	@Test
	public void resetAForgottenPasswordBySmsCode() {
		changepwd c = start(changepwd.class);
		assertEquals("重置密码", ((TextView) c.findViewById(R.id.headtitle)).getText().toString());
		field(c, 0).setText("13800000002");
		c.btn_getsms.performClick();
		waitFor("sms code", 10000, () -> server.lastSmsCode("13800000002") != null);
		((EditText) c.form.getRelativeLayoutByIndex(1).getChildAt(0)).setText("000000");
		field(c, 2).setText("newpw1");
		click(c, "重置");
		idle();
		assertEquals("", dialogText());
		assertEquals("654321", user("13800000002").password);
		((EditText) c.form.getRelativeLayoutByIndex(1).getChildAt(0)).setText(server.lastSmsCode("13800000002"));
		click(c, "重置");
		waitFor("reset", 10000, () -> dialogText().startsWith("重置密码成功"));
		assertEquals("newpw1", user("13800000002").password);
	}

	/**
	 * Tapping the other community switches the bound area on the server and locally, and the room
	 * id changes with it. A long press only asks to delete. Confirming removes the area from the
	 * table and from the user's list without switching back. Back then gives RESULT_OK.
	 */
	@Test
	public void communitiesListSwitchAndDeleteByLongPress() {
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
		app.getInstance().getUserInfo();
		waitFor("areas", 10000, () -> areaRows() == 2);
		locationToArea la = start(locationToArea.class);
		assertTrue(shown(la).toString(), has(la, "翠湖小区") && has(la, "阳光花园"));
		click(la, "翠湖小区");
		waitFor("switched", 10000, () -> Pub.getData().sysInfo.areaid == 2);
		assertEquals("9999010101", Pub.getData().sysInfo.roomid);
		assertEquals(2, user("13800000001").area);
		idle();
		View sun = null;
		// Finds the label among the touchable views by exact text; with several matches the last
		// one wins.
		for (View v : la.getWindow().getDecorView().getTouchables())
			if (v instanceof TextView && "阳光花园".equals(((TextView) v).getText().toString())) sun = v;
		longPress(sun, 10, 10);
		okDialog(null);
		waitFor("deleted", 10000, () -> areaRows() == 1);
		assertFalse(user("13800000001").areas.contains(1));
		assertEquals("the long press only asks to delete", 2, user("13800000001").area);
		idle();
		assertFalse(has(la, "阳光花园"));
		la.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(la).getResultCode());
	}

	@Test
	public void cachedCommunitiesWithNoneBoundKeepTheirNames() {
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
		app.getInstance().getUserInfo();
		waitFor("areas", 10000, () -> areaRows() == 2);
		Pub.getData().setSysInfo("areaid", "0");
		Pub.getData(true);
		locationToArea la = start(locationToArea.class);
		assertTrue(shown(la).toString(), has(la, "阳光花园") && has(la, "翠湖小区"));
		click(la, "翠湖小区");
		waitFor("bound", 10000, () -> Pub.getData().sysInfo.areaid == 2);
		assertEquals("翠湖小区", Pub.getData().sysInfo.areaname);
	}

	/**
	 * Confirming the add dialog starts city, which loads provinces, then cities, then only the
	 * chosen city's communities, so the other city's community is absent. Choosing one and
	 * confirming finishes with RESULT_OK and binds area 2 locally and on the server. Passing the
	 * result back refreshes the list.
	 */
	@Test
	public void addACommunityThroughTheCityPicker() {
		loggedIn("13800000002", "654321", 1, "阳光花园", "9999010101", 0);
		locationToArea la = start(locationToArea.class);
		click(la, "添加您所在的小区");
		okDialog(null);
		Intent it = nextStarted(la);
		city c = start(city.class, it);
		waitFor("provinces", 10000, () -> has(c, "广东省"));
		click(c, "广东省");
		waitFor("cities", 10000, () -> has(c, "深圳市") && has(c, "广州市"));
		click(c, "广州市");
		waitFor("communities", 10000, () -> has(c, "翠湖小区"));
		assertFalse(has(c, "阳光花园"));
		click(c, "翠湖小区");
		okDialog(null);
		waitFor("added", 10000, c::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals(2, Pub.getData().sysInfo.areaid);
		assertEquals("翠湖小区", Pub.getData().sysInfo.areaname);
		assertTrue(user("13800000002").areas.contains(2));
		shadowOf(la).receiveResult(it, Activity.RESULT_OK, new Intent());
		idle();
		assertTrue(has(la, "翠湖小区"));
		// A fix placed in the static locationToArea.local, plus message 1 to the screen, makes it
		// show the fix's address. local is cleared afterwards so later tests do not inherit it.
		com.amap.api.location.AMapLocation fix = new com.amap.api.location.AMapLocation("lbs");
		fix.setAddress("广州市天河区");
		locationToArea.local = fix; // a fix comes in, as the page's location listener hands it on
		locationToArea.sendmsg2(1, null, 0);
		idle();
		assertTrue(shown(la).toString(), has(la, "广州市天河区"));
		locationToArea.local = null;
	}

	/**
	 * A seven-digit card is refused with a toast. An unregistered card shows a notice and keeps
	 * button2 hidden, and a known card shows its room. Binding asks for the owner's name. A wrong
	 * name fails locally, the right one makes that room the user's second (index 1), and the final
	 * OK returns RESULT_OK.
	 */
	@Test
	public void roomByIcCard() {
		loggedIn("13800000002", "654321", 1, "阳光花园", "9999010101", 0);
		cardtoarea c = start(cardtoarea.class);
		EditText card = c.findViewById(R.id.editText1);
		card.setText("1122334");
		c.findViewById(R.id.button1).performClick();
		idle();
		assertEquals("卡号应为8位", lastToast());
		card.setText("99999999");
		c.findViewById(R.id.button1).performClick();
		waitFor("unknown card", 10000, () -> has(c, "您的IC卡未在物业处登记"));
		assertEquals(View.GONE, c.findViewById(R.id.button2).getVisibility());
		card.setText("11223344");
		c.findViewById(R.id.button1).performClick();
		waitFor("card found", 10000, () -> has(c, "0101010102"));
		c.findViewById(R.id.button2).performClick();
		okDialog("王五");
		assertEquals("验证失败", lastToast());
		c.findViewById(R.id.button2).performClick();
		okDialog("李四");
		waitFor("bound", 10000, () -> "0101010102".equals(Pub.getData().sysInfo.roomid));
		assertEquals("0101010102", user("13800000002").rooms.get(1).roomid);
		okDialog(null);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
	}

	@Test
	public void logOutClearsTheUserAndHomeShowsNotLoggedIn() {
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
		// An area row is inserted first, so the check that log-out empties the table has something
		// to remove.
		Pub.getData().sqler.sqlexe("insert into areas(areaid,areaname) values(?,?)", new Object[] { 1, "阳光花园" });
		main m = start(main.class);
		// Button 4 opens the view holding the list. Its rows are rendered one by one until one
		// with the log-out text is clicked.
		m.bottommenu.btns[4].performClick();
		idle();
		ListView2 list = ((ViewMy) firstOf(m.getWindow().getDecorView(), ViewMy.class)).listview;
		boolean out = false;
		for (int i = 0; !out && i < list.getAdapter().getCount(); i++)
			out = clickText(list.getAdapter().getView(i, null, list), "退出登录");
		assertTrue(out);
		assertEquals("", Pub.getData().sysInfo.username);
		assertEquals(0, areaRows());
		// After the reload, areaid reads -1, and the restarted main shows the not-logged-in title.
		Pub.getData(true);
		assertEquals(-1, Pub.getData().sysInfo.areaid);
		main m2 = start(main.class, nextStarted(m));
		assertEquals("未登录", ((TextView) m2.findViewById(R.id.headtitle)).getText().toString());
	}

	/**
	 * With the server's version unchanged, the update button stays disabled. After the server
	 * version is raised to 2.5, a new about screen enables the button with the version in its
	 * label. The click starts UpdateService, found by skipping any other started services, with an
	 * app_name extra.
	 */
	@Test
	public void aboutOffersTheUpdateOnlyForANewerVersion() {
		about a = start(about.class);
		waitFor("version", 10000, () -> has(a, "已是最新版本"));
		assertFalse(a.btn_update.isEnabled());
		synchronized (server.state()) {
			server.state().version = "2.5";
		}
		about b = start(about.class);
		waitFor("newer version", 10000, () -> b.btn_update.isEnabled());
		assertEquals("更新至最新版本（2.5）", b.btn_update.getText().toString());
		b.btn_update.performClick();
		Intent s = shadowOf(b).getNextStartedService();
		while (s != null && !UpdateService.class.getName().equals(s.getComponent().getClassName()))
			s = shadowOf(b).getNextStartedService();
		assertNotNull(s);
		assertNotNull(s.getStringExtra("app_name"));
	}
}
