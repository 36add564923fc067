/*
 * Robolectric tests of the intercom: keypad dialling on callto, outgoing and incoming calls on
 * call, the history and contacts tabs, and the recording toggles on wc_2. The @Before method runs
 * first and leaves every test logged in. Tests that need the network call recordingUdp, which
 * swaps app.udp for a subclass that logs each send into sent before passing it on, then waits
 * until the phone counts itself online. Helpers press keypad views by numeric id, tap views by
 * their visible text, read rows straight from the app's SQL helper and drive the latest
 * AlertDialog, so assertions cover what is shown, stored and sent.
 */
package belnerel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import belnerel.inter.Recorder;
import belnerel.wc.newhome.AppTestBase;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.Udp;
import belnerel.wc.newhome.app;
import wc.myView.MyPlayer;

/** The intercom dialer, calls out and in, call history, contacts and the hidden recording switch. */
public class IntercomJobsTest extends AppTestBase {
	/** Every address:port/command the app's UDP socket sent to. */
	final List<String> sent = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Runs before every test: registers the ring clip with ShadowMediaPlayer so an incoming call
	 * can play it, then logs in. Rows the tests insert with 1 in their first column belong to this
	 * login's area; rows with 2 stay hidden, as callHistory and contacts check.
	 */
	@Before
	public void devices() {
		// The ringtone is played by Robolectric's media player, which must know the clip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://belnerel.wc.wjy/" + belnerel.wc.wjy.R.raw.ring1),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		MyPlayer.isLooked = false; // loads the player and its native library before a call needs it
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
	}

	/**
	 * Must run before anything else uses app.udp. Waiting on sysInfo.online keeps a call from
	 * starting before the app counts itself online.
	 */
	void recordingUdp() {
		app.udp = new Udp(RuntimeEnvironment.getApplication()) {
			@Override
			public void senddata(byte[] bb, int len, String ip, int port) {
				// Masking with 0xff turns the signed byte into 0..255 before printing it in hex.
				// For example byte -102 becomes 154 and prints as 9a. Small values print without
				// padding, which is why the checks below look for /4 and /9a.
				sent.add(ip + ":" + port + "/" + Integer.toHexString(bb[6] & 0xff));
				// The real send still happens, so recording leaves unchanged what the server
				// receives.
				super.senddata(bb, len, ip, port);
			}
		};
		app.udp.start();
		waitFor("the phone is online", 20000, () -> Pub.getData().sysInfo.online);
	}

	/**
	 * idle() afterwards runs the main looper, so the key's effects are visible before the next
	 * assertion.
	 */
	static void press(callto c, int id) {
		View v = c.findViewById(id);
		// A bare performClick would not reach their touch handling, so a down and an up at the
		// same time and point are dispatched instead.
		if (id == 90013 || id == 90015) { // menu and delete act on finger up
			long t = SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		} else {
			v.performClick();
		}
		idle();
	}

	/** Digits, '#' the menu key, '<' delete, '!' call. */
	static void type(callto c, String keys) {
		// Each digit 1–9 maps to 90000 plus the digit, so '7' presses 90007. '0' is the exception
		// at 90011, and 90012 (pressed directly in one test) has no character. Keys are pressed
		// one at a time, each followed by idle.
		for (char k : keys.toCharArray())
			press(c, k == '#' ? 90013 : k == '<' ? 90015 : k == '!' ? 90014 : k == '0' ? 90011 : 90000 + (k - '0'));
	}

	/** Clicks the nearest clickable view around the first visible text containing s. */
	static boolean tap(View root, String s) {
		// The check is made at each level before descending, so no text inside a GONE or INVISIBLE
		// parent is ever tapped.
		if (root.getVisibility() != View.VISIBLE) return false;
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(s)) {
			// Walks up from the matching TextView through its parents until one has a click
			// listener. For example, a label inside a clickable row clicks the row.
			for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
				if (v.hasOnClickListeners()) return v.performClick();
			// A match with no clickable ancestor ends the whole search with false; later matches
			// are not tried.
			return false;
		}
		// Depth-first in child index order, stopping at the first successful click.
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				if (tap(((ViewGroup) root).getChildAt(i), s)) return true;
		return false;
	}

	/**
	 * The outgoing call test relies on this reading false while talking and true again after the
	 * hang-up.
	 */
	static boolean lockScreenOn() {
		KeyguardManager km = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
		return shadowOf(km.newKeyguardLock("test")).isEnabled();
	}

	/**
	 * In the tests below, id 81000 is the status line and 81001 holds the network label with the
	 * timer.
	 */
	static String screen(call c, int id) {
		return ((TextView) c.findViewById(id)).getText().toString();
	}

	/** The call screen's button bar: hang-up first, then answer, open door and zoom. */
	static View button(call c, int index) {
		// Goes from the status text 81000 up two parents, takes that container's third child as
		// the button bar, then its index-th child. Any change to the call layout's nesting breaks
		// this path.
		return ((ViewGroup) ((ViewGroup) c.findViewById(81000).getParent().getParent()).getChildAt(2)).getChildAt(index);
	}

	/**
	 * Columns are joined by commas and each row ends with ';'. Two rows of one column give "A;B;",
	 * no rows give an empty string, and a NULL column appends the text null. It reads the shared
	 * field sqler.cursor, which rsqlr fills.
	 */
	static String rows(String sql) {
		Pub.getData().sqler.rsqlr(sql);
		StringBuilder sb = new StringBuilder();
		while (Pub.getData().sqler.cursor.moveToNext()) {
			for (int i = 0; i < Pub.getData().sqler.cursor.getColumnCount(); i++)
				sb.append(i == 0 ? "" : ",").append(Pub.getData().sqler.cursor.getString(i));
			sb.append(";");
		}
		return sb.toString();
	}

	/** Picks an item of the menu dialog that is showing. */
	static void choose(int which) {
		// The index is the item's position in the latest AlertDialog's list; the callers' trailing
		// comments name what each index does.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
	}

	/** Fills the form dialog that is showing (null leaves a field) and presses OK. */
	static void fillForm(String... values) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		List<EditText> fields = new ArrayList<>();
		// Fields are collected depth-first from the decor view, so values[i] goes to the i-th
		// EditText in layout order. More values than fields throws IndexOutOfBoundsException.
		collectEdits(d.getWindow().getDecorView(), fields);
		for (int i = 0; i < values.length; i++) if (values[i] != null) fields.get(i).setText(values[i]);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void collectEdits(View v, List<EditText> out) {
		if (v instanceof EditText) out.add((EditText) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectEdits(((ViewGroup) v).getChildAt(i), out);
	}

	/** The texts of the list's rows, laid out afresh. */
	static List<String> shown(ListView list) {
		// A ListView creates no row views until it is measured and laid out, so it gets a fixed
		// 1080x1500 size first. Only rows that fit in that height are created and appear in the
		// result.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1500);
		return texts(list);
	}

	static void clickRow(ListView list, int position) {
		shown(list);
		// Child views are indexed from the first visible row, hence the offset by
		// getFirstVisiblePosition. Calling shown first makes sure the children exist.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		idle();
	}

	/**
	 * Checks that '#' splits the typed digits into building, unit and room on the subtitle, that
	 * typing narrows the history list, and that '!' calls the matching history device.
	 */
	@Test
	public void dialerFormatsTheAddressAndCalls() {
		more m = start(more.class);
		assertTrue(tap(m.getWindow().getDecorView(), "对讲"));
		Intent toDialer = nextStarted(m);
		assertEquals(callto.class.getName(), toDialer.getComponent().getClassName());
		// The second row is the one the assertFalse below expects the typed address to filter
		// away.
		Pub.getData().sqler.sqlexe("insert into call_record values(1,'2025-01-05 10:00:00',2,0,'S01010101020',0,0)");
		Pub.getData().sqler.sqlexe("insert into call_record values(1,'2025-01-05 09:00:00',2,0,'S01020101010',0,0)");
		callto c = start(callto.class, toDialer);
		type(c, "101#");
		assertEquals("101栋", c.subhead.getText().toString());
		type(c, "1#102#");
		assertEquals("101栋1单元102室", c.subhead.getText().toString());
		assertTrue(shown(c.listview).contains("→101栋1单元102室0号")); // typing filters the history
		assertFalse(shown(c.listview).contains("→201栋1单元101室0号"));
		// With a full address typed, '!' starts call with calltype 1, the value every outgoing
		// call in these tests carries.
		type(c, "!");
		Intent toCall = nextStarted(c);
		assertEquals(call.class.getName(), toCall.getComponent().getClassName());
		assertEquals(1, toCall.getIntExtra("calltype", 0));
		assertEquals("S01010101020", Pub.getData().remoteInfo.equid);
		press(c, 90012); // the management centre
		assertEquals("0000", c.subhead.getText().toString());
		type(c, "!");
		assertEquals(call.class.getName(), nextStarted(c).getComponent().getClassName());
		// The centre key leaves 0000 on the subtitle, and the call is dialled with a Z prefix
		// rather than S.
		assertEquals("Z0000", Pub.getData().remoteInfo.equid);
	}

	@Test
	public void aCentreRecordOnTheKeypadCallsThatCentre() {
		Pub.getData().sqler.sqlexe("insert into call_record values(1,'2025-01-05 10:00:00',1,1,'Z0002',0,0)");
		callto c = start(callto.class);
		// The single record sits at list position 1, as in callHistory. Clicking it puts its
		// number on the keypad without the Z, and '!' dials it with the Z again.
		clickRow(c.listview, 1);
		assertEquals("0002", c.subhead.getText().toString());
		type(c, "!");
		assertEquals("Z0002", Pub.getData().remoteInfo.equid);
	}

	@Test
	public void keypadRulesAndHiddenCodes() {
		Pub.getData().appInfo.uimodel = 2; // the simple UI: its bottom tab 3 is the intercom
		belnerel.wc.newhome.main home = start(belnerel.wc.newhome.main.class);
		home.bottommenu.btns[3].performClick();
		Intent toDialer = nextStarted(home);
		assertEquals(callto.class.getName(), toDialer.getComponent().getClassName());
		callto c = start(callto.class, toDialer);
		// '<' deletes the last digit, so 1234<5 leaves 1235.
		type(c, "1234<5");
		assertEquals("1235", Pub.getData().remoteInfo.keyboard_equid);
		// A number shorter than 11 digits is refused with a toast, and no call screen starts.
		type(c, "!");
		assertEquals("请输入11位设备号！", lastToast());
		assertNull(nextStarted(c));
		// Four deletes clear 1235. The code 20142014 followed by '!' starts no call but sets
		// isTiaoshi to 3.
		type(c, "<<<<20142014!");
		assertEquals("进入调试", lastToast());
		assertEquals(3, Pub.getData().sysInfo.isTiaoshi);
		// Each code is typed after a long press on the delete key. 123456 sets tiaoshi_bujie to 1
		// and 123455 resets it to 0; the reject test uses this flag.
		c.findViewById(90015).performLongClick();
		type(c, "123456!");
		assertEquals(1, Pub.getData().sysInfo.tiaoshi_bujie);
		c.findViewById(90015).performLongClick();
		type(c, "123455!");
		assertEquals(0, Pub.getData().sysInfo.tiaoshi_bujie);
		assertNull(nextStarted(c));
	}

	@Test
	public void outgoingCallRingsTalksAndHangsUp() {
		recordingUdp();
		server.setRingMillis(4000);
		// the server's answers list another device first; the app calls the one it asked for
		server.listFirstInResolve("S01010101099", new java.net.InetSocketAddress("127.0.0.254", 8302));
		String unit = "S01010101020";
		Pub.getData().remoteInfo.equid = unit; // as the dialer leaves it
		call c = start(call.class, new Intent().putExtra("calltype", 1));
		waitFor("ringing", 20000, () -> screen(c, 81000).equals("正在呼叫: 101栋1单元102室0号"));
		assertEquals("ringing", server.callState(unit));
		waitFor("talking", 15000, () -> screen(c, 81000).equals("正在通话: 101栋1单元102室0号"));
		waitFor("the door station talks", 5000, () -> server.callState(unit).equals("talking"));
		// The timer label reads 外网 followed by mm:ss, so two seconds of talk show 00:02.
		waitFor("the timer", 10000, () -> screen(c, 81001).equals("外网  00:02"));
		assertFalse("no lock screen during the call", lockScreenOn());
		button(c, 0).performClick();
		waitFor("the hang-up", 10000, () -> c.isFinishing());
		assertTrue("the lock screen is back", lockScreenOn());
		assertEquals("idle", server.callState(unit));
		// After the hang-up, statu is back to 0 and exactly one history row exists, rendered by
		// rows() as equid,ctype,isjieting followed by ';'.
		assertEquals(0, Pub.getData().remoteInfo.statu);
		assertEquals("S01010101020,1,1;", rows("select equid,ctype,isjieting from call_record"));
		// the name lookup: three LAN broadcasts time out, then the server resolves; nothing else is contacted
		String order = String.join(" ", sent).replaceAll(HOST.replace(".", "\\.") + ":8302/4 ", "");
		// What remains must begin with three 9a sends to the multicast group, then one 9b to the
		// server.
		assertTrue(order, order.startsWith("238.9.9.1:8302/9a 238.9.9.1:8302/9a 238.9.9.1:8302/9a " + HOST + ":8302/9b "));
		// Every logged send goes either to the server host or as 9a to the group. The other device
		// the server lists first is never contacted.
		for (String s : sent) assertTrue(s, s.startsWith(HOST + ":") || s.startsWith("238.9.9.1:8302/9a"));
	}

	@Test
	public void aTargetTheServerDoesNotKnowIsNotFound() {
		recordingUdp();
		Pub.getData().remoteInfo.equid = "S09090909090";
		call c = start(call.class, new Intent().putExtra("calltype", 1));
		// An unknown device number ends with 未找到设备 on the status line.
		waitFor("watch4", 20000, () -> screen(c, 81000).equals("未找到设备"));
		// Once the lookup fails, no packet with command byte 0x96 may be sent.
		assertFalse(String.join(" ", sent).contains("/96"));
	}

	@Test
	public void doorStationCallsTheRoom() {
		recordingUdp();
		String door = "W0001";
		// The server makes door station W0001 ring this room's device. The app starts the call
		// activity on its own, so the test waits on the application's started-activity queue and
		// then starts call by hand with that intent.
		assertTrue(server.doorCalls(door, "S01010101011"));
		waitFor("the call screen", 10000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(call.class.getName(), in.getComponent().getClassName());
		// Incoming calls carry calltype 2, outgoing ones 1.
		assertEquals(2, in.getIntExtra("calltype", 0));
		call c = start(call.class, in);
		assertEquals("来电:  围墙机1", screen(c, 81000));
		assertEquals("ringing", server.callState(door));
		button(c, 1).performClick(); // answer
		waitFor("talking", 10000, () -> screen(c, 81000).equals("正在通话: 围墙机1"));
		waitFor("the door station talks", 5000, () -> server.callState(door).equals("talking"));
		// Once the call is answered, the answer button at index 1 is hidden.
		assertEquals(View.GONE, button(c, 1).getVisibility());
		button(c, 2).performClick(); // 开门
		// The unlock result comes back as a toast.
		waitFor("the door's reply", 10000, () -> ShadowToast.showedToast("开门成功"));
		button(c, 0).performClick();
		waitFor("the hang-up", 10000, () -> c.isFinishing());
		assertEquals("idle", server.callState(door));
		// Reads of the server's records are done while holding its state's lock. The last record's
		// note1 shows the call ended with an unlock.
		synchronized (server.state()) {
			assertEquals("通话开门", server.state().records.get(server.state().records.size() - 1).note1);
		}
	}

	@Test
	public void theDoorStationHangsUpWhileRinging() {
		recordingUdp();
		assertTrue(server.doorCalls("M0101001", "S01010101011"));
		waitFor("the call screen", 10000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		call c = start(call.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// A call that is still ringing leaves statu at 6. The server's hang-up must close the
		// screen and reset statu to 0.
		assertEquals(6, Pub.getData().remoteInfo.statu);
		server.hangUp("M0101001");
		waitFor("the screen closes", 10000, () -> c.isFinishing());
		assertEquals(0, Pub.getData().remoteInfo.statu);
	}

	@Test
	public void doNotDisturbAndTheRejectCodeTurnCallsAway() {
		recordingUdp();
		Pub.getData().sysInfo.dndst = 1; // as the setting screen stores it
		// Both the in-memory flag and the stored sysinfo value are set. With do-not-disturb on,
		// the door station returns to idle and no call screen opens.
		Pub.getData().setSysInfo("dndst", "1");
		assertTrue(server.doorCalls("M0101001", "S01010101011"));
		waitFor("the busy reply", 10000, () -> server.callState("M0101001").equals("idle"));
		// With do-not-disturb cleared, the reject flag alone refuses the next call and shows 不接.
		Pub.getData().sysInfo.dndst = 0;
		Pub.getData().sysInfo.tiaoshi_bujie = 1; // dial code 123456
		assertTrue(server.doorCalls("W0001", "S01010101011"));
		waitFor("the reject", 10000, () -> "不接".equals(lastToast()));
		// idle() lets any pending start run, so the null check proves no call screen was
		// requested.
		idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(0, Pub.getData().remoteInfo.statu);
	}

	@Test
	public void callHistory() {
		// The last column, 125, must show as 通话时长 02:05, i.e. 2 minutes 5 seconds. The area-2 row
		// must never appear.
		Pub.getData().sqler.sqlexe("insert into call_record values(1,'2025-01-05 10:00:00',1,1,'S01010101020',3,125)");
		Pub.getData().sqler.sqlexe("insert into call_record values(1,'2025-01-05 09:00:00',2,0,'S01010101030',0,0)");
		Pub.getData().sqler.sqlexe("insert into call_record values(2,'2025-01-05 08:00:00',1,1,'S02010101010',0,9)");
		Pub.getData().sqler.sqlexe("insert into contacts values(1,'S01010101020','李四','')");
		callto c = start(callto.class);
		// Bottom tab 1 switches the list to call history.
		c.bottommenu.btns[1].performClick();
		idle();
		// A matching contact's name replaces the address on the row, and the unanswered row reads
		// 未接听.
		clickRow(c.listview, 1);
		assertTrue(shown(c.listview).toString(), shown(c.listview).containsAll(List.of("←李四", "101栋1单元102室0号\n呼叫时间：10:00:00", "通话时长：02:05",
				"→101栋1单元103室0号", "呼叫时间：09:00:00", "未接听")));
		assertFalse(shown(c.listview).toString().contains("S0201"));
		choose(1); // 回拨
		Intent back = nextStarted(c);
		assertEquals(1, back.getIntExtra("calltype", 0));
		assertEquals("S01010101020", Pub.getData().remoteInfo.equid);
		clickRow(c.listview, 2);
		choose(0); // 添加至联系人
		// The add form's first field is the name; the device number comes from the clicked record.
		fillForm("王五");
		assertEquals("S01010101030,王五;", rows("select equid,name from contacts where name='王五'"));
		clickRow(c.listview, 2);
		assertTrue(shown(c.listview).contains("→王五"));
		choose(2); // 删除
		// Only the clicked record is removed. The area-2 row is still in the table even though the
		// list hides it.
		assertEquals("S01010101020;S02010101010;", rows("select equid from call_record order by stime desc"));
	}

	/**
	 * Looked up afresh before each click, because adding and deleting contacts reorders the sorted
	 * list. Returns -1 when the name is absent.
	 */
	static int rowOf(callto c, String name) {
		for (int i = 0; i < c.adapter.getCount(); i++)
			if (((com.example.sortlistview.SortModel) c.adapter.getItem(i)).getName().equals(name)) return i;
		return -1;
	}

	@Test
	public void contacts() {
		Pub.getData().sqler.sqlexe("insert into contacts values(1,'S01010101020','李四','')");
		Pub.getData().sqler.sqlexe("insert into contacts values(1,'S01010101030','张三','')");
		Pub.getData().sqler.sqlexe("insert into contacts values(2,'S02010101010','赵六','')");
		callto c = start(callto.class);
		// Tab 2 lists the contacts grouped under the letter shown above each entry. The area-2
		// contact is absent.
		c.bottommenu.btns[2].performClick();
		idle();
		assertEquals(List.of("L", "李四", "Z", "张三"), shown(c.sortListView));
		EditText search = (EditText) c.findViewById(belnerel.wc.wjy.R.id.filter_edit);
		// Typing zh keeps only the entry filed under Z.
		search.setText("zh");
		assertEquals(List.of("Z", "张三"), shown(c.sortListView));
		search.setText("");
		View bar = c.findViewById(belnerel.wc.wjy.R.id.sidrbar);
		// The side bar gets a 2700-pixel height, so a touch at y=2550 lands near its bottom, on Z.
		bar.layout(0, 0, 40, 2700);
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 2550, 0)); // the letter Z
		shown(c.sortListView);
		// With two contacts, position 1 is the Z entry.
		assertEquals(1, c.sortListView.getSelectedItemPosition());
		assertEquals("Z", ((TextView) c.findViewById(belnerel.wc.wjy.R.id.dialog)).getText().toString());
		// The add button opens a form with the name first and the device number second.
		c.findViewById(belnerel.wc.wjy.R.id.imageview1).performClick();
		fillForm("王五", "S01020101010");
		assertEquals(List.of("L", "李四", "W", "王五", "Z", "张三"), shown(c.sortListView));
		clickRow(c.sortListView, rowOf(c, "李四"));
		choose(0); // edit: the device number stays
		fillForm("李四叔");
		clickRow(c.sortListView, rowOf(c, "张三"));
		choose(2); // delete
		// Only area-1 rows are queried. The renamed contact keeps its device number, and the
		// deleted one is gone.
		assertEquals("S01010101020,李四叔;S01020101010,王五;", rows("select equid,name from contacts where areaid=1 order by equid"));
		clickRow(c.sortListView, rowOf(c, "王五"));
		choose(1); // call
		assertEquals(1, nextStarted(c).getIntExtra("calltype", 0));
		assertEquals("S01020101010", Pub.getData().remoteInfo.equid);
	}

	@Test
	public void hiddenRecordingSwitch() {
		callto c = start(callto.class);
		// This eleven-digit number opens wc_2 instead of a call.
		type(c, "19900000000!");
		Intent secret = nextStarted(c);
		assertEquals(wc_2.class.getName(), secret.getComponent().getClassName());
		wc_2 w = start(wc_2.class, secret);
		View root = w.getWindow().getDecorView();
		// Each tap finds the switch by its current label, which changes with the state. The
		// sequence 开启, 暂停, 恢复, 关闭 walks every transition, and the stored recordauto value follows
		// on and off.
		assertTrue(tap(root, "开启自动录音"));
		assertEquals("1;", rows("select pvalue from sysinfo where pname='recordauto'"));
		assertTrue(Recorder.isRecording());
		assertTrue(tap(root, "暂停自动录音"));
		assertFalse(Recorder.isRecording());
		assertTrue(tap(root, "恢复自动录音"));
		assertTrue(Recorder.isRecording());
		assertTrue(tap(root, "关闭自动录音"));
		assertEquals("0;", rows("select pvalue from sysinfo where pname='recordauto'"));
		assertFalse(Recorder.isRecording());
		// After 关闭, the screen offers 开启 again.
		assertTrue(texts(root).contains("开启自动录音"));
	}
}
