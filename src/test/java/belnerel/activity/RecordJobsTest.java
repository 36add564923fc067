/*
 * Robolectric tests of the message side: a pushed notice raising a notification and a refresh, a
 * changed repair result reaching chat, the record_ message centre with unread counts, the paged
 * chat thread with an ad row, the urgent alarm's sound and repeated reopening, and notification
 * replacement. Records come from the test server or are inserted locally. Checks read the app's
 * tables through count, which opens its own database helper.
 */
package belnerel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import belnerel.wc.newhome.AppTestBase;
import belnerel.wc.newhome.DatabaseOpenHelper;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.wjy.R;
import wc.list.ListView2.ListItem1;

/* Notice push, message centre, message thread, urgent alarm records. */
public class RecordJobsTest extends AppTestBase {

	void login() {
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
	}

	/**
	 * Reads the first column of the first row and closes both the cursor and the helper. An empty
	 * result gives 0, and a sum over no rows, being NULL, also reads as 0. Arguments are bound as
	 * strings via String.valueOf.
	 */
	static int count(String sql, Object... args) {
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
		DatabaseOpenHelper.DBHelper h = new DatabaseOpenHelper().new DBHelper();
		Cursor c = h.getReadableDatabase().rawQuery(sql, a);
		int n = c.moveToNext() ? c.getInt(0) : 0;
		c.close();
		h.close();
		return n;
	}

	/**
	 * Inserts directly into the app's table in area 1 with equal start and end times, without the
	 * server.
	 */
	static void addLocal(String stime, int type, String note) {
		Pub.getData().sqler.sqlexe("insert into record(areaid,stime,etime,recordtype,from1,from2,to1,to2,result,note1) values(1,?,?,?,'物业管理处','','全体业主','','',?)",
				new Object[] { stime, stime, type, note });
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static Intent nextFromApp() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void noticePushPostsNotificationAndRefreshes() {
		login();
		app.getUdp();
		waitFor("heartbeat", 8000, () -> Pub.getData().sysInfo.online);
		// A new type-2 record on the server must produce exactly one notification, whose tap opens
		// record_ with menu0 set to 2.
		server.addRecord(1, 2, "", "物业管理处", "", "全体业主", "", "", "明天上午停电检修");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("notification", 5000, () -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("物业通知 更新", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(record_.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("menu0", -1));
		// The app then pulls the record into its own table and confirms with a toast.
		waitFor("refresh", 5000, () -> count("select count(*) from record where note1=?", "明天上午停电检修") == 1);
		waitFor("toast", 2000, () -> org.robolectric.shadows.ShadowToast.showedToast("信息已更新"));
	}

	@Test
	public void changedResultReachesTheThreadOnRefresh() {
		login();
		server.addRecord(1, 3, "0101010101", "13800000001", "张三", "物业管理处", "", "", "厨房水管漏水");
		app.getInstance().ref();
		waitFor("repair", 10000, () -> count("select count(*) from record where recordtype=3") == 1);
		assertTrue(start(chat.class, new Intent().putExtra("recordtype", 3)).listitems.get(0).str2.endsWith("报修内容：厨房水管漏水，等待处理"));
		// A pending repair ends with 等待处理. After the server changes the result and ref() pulls
		// again, the text opens with 您的报修已处理。 and ends with the new plan.
		server.changeResult(1, 3, "已更换水管");
		app.getInstance().ref();
		waitFor("update", 10000, () -> count("select count(*) from record where result=?", "已更换水管") == 1);
		String shown = start(chat.class, new Intent().putExtra("recordtype", 3)).listitems.get(0).str2;
		assertTrue(shown, shown.startsWith("您的报修已处理。") && shown.endsWith("处理方案：已更换水管"));
	}

	@Test
	public void messageCentreShowsNewestPerTypePullsAndMarksRead() {
		login();
		record_ r = start(record_.class);
		assertEquals(0, r.listitems.size());
		// The centre starts empty and fills only on pull-to-refresh; the first pull brings two
		// entries.
		r.listview.refTopStart();
		waitFor("first pull", 5000, () -> r.listitems.size() == 2);
		server.addRecord(1, 2, "", "物业管理处", "", "全体业主", "", "", "电梯年检，请走楼梯");
		r.listview.refTopStart();
		// int3 holds the unread count: a second notice makes the notice entry's count 2, which the
		// row also shows.
		waitFor("second pull", 5000, () -> r.listitems.get(0).int3 == 2);
		ListItem1 notice = r.listitems.get(0);
		assertEquals("物业通知", notice.title);
		assertEquals("电梯年检，请走楼梯", notice.str2);
		idle();
		assertTrue(texts(r.listview).contains("2"));
		// Item 0 of the header menu marks everything read, zeroing every int3 and the recordnum
		// sums.
		r.findViewById(R.id.headright).performClick();
		shadowOf(dialog()).clickOnItem(0);
		for (ListItem1 it : r.listitems) assertEquals(0, it.int3);
		assertEquals(0, count("select sum(num) from recordnum where areaid=1"));
		// Item positions are one past list indexes, so position 1 is the notice entry; it opens
		// chat for type 2.
		r.listview.performItemClick(null, 1, 0);
		Intent next = nextStarted(r);
		assertEquals(chat.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("recordtype", -1));
	}

	@Test
	public void messageThreadPagesWithAdDeletesClearsAndOpensImages() {
		login();
		// The ad config is stored, then Pub.getData(true) reloads it so chat can see it.
		Pub.getData().setSysInfo2("ad6json", "{\"rows\":[{\"img\":\"../s/img/ad6.png\",\"url\":\"\"}]}");
		Pub.getData(true);
		for (int i = 1; i <= 12; i++)
			addLocal(String.format("2025-02-%02d 10:00:00", i), 2, i == 12 ? "<img src='../upload/n12.jpg'/>图" : "通知" + i);
		chat c = start(chat.class, new Intent().putExtra("recordtype", 2));
		// The first page holds notices 3 to 12 plus one ad row (str5 "m"), 11 items in all;
		// notices 1 and 2 wait for the next pull.
		assertEquals(11, c.listitems.size());
		int ad = -1;
		for (int i = 0; i < c.listitems.size(); i++) if ("m".equals(c.listitems.get(i).str5)) ad = i;
		// The ad's relative ../s/ path is resolved against the server's HTTP address.
		assertEquals("http://" + HOST + ":" + HTTP_PORT + "/s/img/ad6.png", c.listitems.get(ad).str4);
		assertEquals("通知3", c.listitems.get(0).str2);
		// One pull brings 通知1 to the top. A second pull finds nothing and toasts 已全部加载.
		c.listview.refTopStart();
		assertEquals(14, c.listitems.size());
		assertEquals("通知1", c.listitems.get(0).str2);
		c.listview.refTopStart();
		idle();
		assertEquals("已全部加载", lastToast());
		// The image notice's click position is its list index plus one.
		int pic = 1;
		while (!"图".equals(c.listitems.get(pic - 1).str2)) pic++;
		c.listview.performItemClick(null, pic, 0);
		Intent img = nextStarted(c);
		assertEquals(belnerel.activity.img.class.getName(), img.getComponent().getClassName());
		assertEquals("http://" + HOST + ":" + HTTP_PORT + "/upload/n12.jpg", img.getStringExtra("url"));
		// Long-press then item 0 deletes that one record from the table and the list (14 to 13).
		// The header menu's item 0 then clears every notice.
		c.listview.getOnItemLongClickListener().onItemLongClick(c.listview, null, pic, 0);
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(0, count("select count(*) from record where stime='2025-02-12 10:00:00'"));
		assertEquals(13, c.listitems.size());
		c.findViewById(R.id.headright).performClick();
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(0, count("select count(*) from record where recordtype=2"));
		assertEquals(0, c.listitems.size());
	}

	@Test
	public void unreadAlarmSoundsAndBringsRecordsForwardUntilRead() throws Exception {
		login();
		server.addRecord(1, 1, "0101010101", "S01010101010", "烟感", "物业管理处", "", "", "");
		app.getInstance().ref();
		waitFor("alarm record", 5000, () -> count("select count(*) from record where recordtype=1") == 1);
		Intent first = null;
		// Polls for up to 3 s, idling between tries, because record_ is opened from the
		// application context.
		for (long end = System.currentTimeMillis() + 3000; first == null && System.currentTimeMillis() < end; idle())
			first = nextFromApp();
		assertEquals(record_.class.getName(), first.getComponent().getClassName());
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// The alarm forces music volume to maximum and plays R.raw.alarm on the app's private
		// SoundPool, which is read by reflection.
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
		java.lang.reflect.Field f = app.class.getDeclaredField("sp");
		f.setAccessible(true);
		assertTrue(shadowOf((SoundPool) f.get(app.getInstance())).wasResourcePlayed(R.raw.alarm));
		// While the alarm is unread, advancing the clock 1400 ms opens record_ again.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1400));
		assertEquals(record_.class.getName(), nextFromApp().getComponent().getClassName());
		record_ r = start(record_.class);
		// Opening the alarm entry sets int1 to 1. After queued starts are drained, 3 s more bring
		// no new start and recordnum for type 1 is no longer positive.
		r.listview.performItemClick(null, 1, 0);
		assertEquals(1, r.listitems.get(0).int1);
		while (nextFromApp() != null) ;
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
		assertNull(nextFromApp());
		assertFalse(count("select num from recordnum where recordtype=1") > 0);
	}

	@Test
	public void noticesReplaceEachOtherMessageCentreClearsThemAndSurvivesFailedPull() throws Exception {
		login();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Two 302 messages that differ only in byte 9 must leave one notification, the second
		// replacing the first.
		byte[] a = new byte[20], b = new byte[20];
		a[9] = 7;
		b[9] = 42;
		app.sendmsg(302, a, 0);
		app.sendmsg(302, b, 0);
		idle();
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals("消息 更新", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Each push also leads to a pulled record, two in all.
		waitFor("refresh", 5000, () -> count("select count(*) from record") == 2);
		record_ r = start(record_.class);
		// Opening the message centre cancels the notification.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		// With the server stopped, the pull must still finish and keep both items. finally starts
		// a new server on the same port for later tests.
		server.stop();
		try {
			r.listview.refTopStart();
			waitFor("failed pull", 15000, () -> !r.listview.isLoading);
			assertEquals(2, r.listitems.size());
		} finally {
			server = standin.CommunityServer.start(HTTP_PORT);
		}
	}
}
