/*
 * Robolectric tests of the alarm gateway and IP camera screens. Devices are rows of the local
 * myequs table: 'G' for gateways, 'F' for sensors whose parent is a gateway's row id, and 'C' for
 * cameras. Tests seed rows with gate() or SQL and read them back with one(). They then check the
 * server's per-gateway disarmed sets and its list of received Wi-Fi messages. wifi() sets the
 * networks in range and the current network, so a test can move the phone between the router and a
 * gateway's access point.
 */
package belnerel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import belnerel.wc.newhome.AppTestBase;
import belnerel.wc.newhome.DatabaseOpenHelper;
import belnerel.wc.newhome.Pub;
import belnerel.wc.wjy.R;
import wc.myView.BaseButton;
import wc.myView.BaseForm;

/* Alarm gateway list, adding a gateway, learning sensors with arm/disarm, IP cameras. */
public class AlarmGateJobsTest extends AppTestBase {

	void login() {
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
		// Cleared so each test starts with a fresh GateAddFunc instead of one held from an earlier
		// test.
		belnerel.activity.Func.GateAddFunc.instance = null;
	}

	static String one(String sql) {
		DatabaseOpenHelper.DBHelper h = new DatabaseOpenHelper().new DBHelper();
		Cursor c = h.getReadableDatabase().rawQuery(sql, null);
		// The first column of the first row as text, or null when the query returns no row.
		String v = c.moveToNext() ? c.getString(0) : null;
		c.close();
		h.close();
		return v;
	}

	static long gate(int id2, String name, String ssid) {
		Pub.getData().sqler.sqlexe("insert into myequs(id2,parent,areaid,type,name,gssid) values(?,-1,1,'G',?,?)",
				new Object[] { id2, name, ssid });
		// The new row's id is taken as the largest id, which holds because rows are only appended
		// in these tests.
		return Long.parseLong(one("select max(id) from myequs"));
	}

	/** What opens the study page of a stored gateway. */
	static Intent study(int id, int id2, String name, String ssid) {
		return new Intent().putExtra("id", id).putExtra("id2", id2).putExtra("name", name).putExtra("ssid", ssid);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/* Types into the form inside the latest dialog and presses 确定. */
	static void okForm(String text) {
		AlertDialog d = dialog();
		if (text != null) ((BaseForm) shadowOf(d).getView()).getEditTextByIndex(0).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/* The phone's Wi-Fi: the networks in range and the one it is on (with an address). */
	static void wifi(Context c, String on, String... inRange) throws Exception {
		// Both the application context and the activity get the same Wi-Fi state, so the result is
		// the same whichever one the app asks.
		for (Context x : new Context[] { RuntimeEnvironment.getApplication(), c }) {
			WifiManager m = (WifiManager) x.getSystemService(Context.WIFI_SERVICE);
			List<ScanResult> l = new ArrayList<>();
			for (String s : inRange) {
				ScanResult r = new ScanResult();
				r.SSID = s;
				r.level = -50;
				l.add(r);
			}
			shadowOf(m).setScanResults(l);
			WifiInfo i = ShadowWifiInfo.newInstance();
			shadowOf(i).setSSID(on);
			shadowOf(i).setInetAddress(InetAddress.getByName("10.0.0.2"));
			shadowOf(m).setConnectionInfo(i);
		}
	}

	Set<String> disarmed(int gate) {
		synchronized (server.state()) {
			// A copy taken under the server lock. A gateway with no entry reads as an empty set.
			return new TreeSet<>(server.state().users.get("13800000001").disarmed.getOrDefault(gate, new TreeSet<>()));
		}
	}

	/**
	 * Row 1 is the first gateway, shown with its number and SSID as 3：home5566. Menu item 0
	 * renames it, both in myequs and in the list. Item 1 deletes the gateway and its sensor, so
	 * the count drops to 0, and clears the server's disarmed set for gateway 3.
	 */
	@Test
	public void gatewayListRenamesAndDeletes() {
		login();
		long id = gate(3, "客厅网关", "home5566");
		Pub.getData().sqler.sqlexe("insert into myequs(parent,areaid,type,name) values(?,1,'F','门磁1')", new Object[] { id });
		synchronized (server.state()) {
			server.state().users.get("13800000001").disarmed.put(3, new TreeSet<>(List.of("门磁1")));
		}
		alarmGate g = start(alarmGate.class);
		idle();
		assertTrue(texts(g.listview).contains("3：home5566"));
		g.listview.getOnItemLongClickListener().onItemLongClick(g.listview, null, 1, 0);
		shadowOf(dialog()).clickOnItem(0);
		okForm("车库网关");
		assertEquals("车库网关", one("select name from myequs where type='G'"));
		assertTrue(texts(g.listview).contains("车库网关"));
		g.listview.getOnItemLongClickListener().onItemLongClick(g.listview, null, 1, 0);
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("0", one("select count(*) from myequs"));
		assertEquals(0, g.listitems.size());
		waitFor("defence delete", 5000, () -> disarmed(3).isEmpty());
	}

	/* Cancels the form inside the latest dialog after typing into it. */
	static void cancelForm(String text) {
		AlertDialog d = dialog();
		((BaseForm) shadowOf(d).getView()).getEditTextByIndex(0).setText(text);
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	/**
	 * A long press must open only the row menu, not the study page as well. Cancelling the rename
	 * form keeps the old name, for gateways and for cameras alike.
	 */
	@Test
	public void longPressOpensOnlyTheRowMenuAndCancelledRenamesKeepTheName() {
		login();
		gate(3, "客厅网关", "home5566");
		alarmGate g = start(alarmGate.class);
		longPressRow(g.listview, 1);
		assertEquals(null, nextStarted(g)); // no study page over the menu
		shadowOf(dialog()).clickOnItem(0);
		cancelForm("车库网关");
		assertEquals("客厅网关", one("select name from myequs where type='G'"));
		assertTrue(texts(g.listview).contains("客厅网关"));
		Pub.getData().sqler.sqlexe("insert into myequs(type,areaid,name,cid,curl) values('C',1,'门口摄像机','ABCD000000EFGH0','camera-server.example')");
		ipcamera c = start(ipcamera.class);
		longPressRow(c.listview, 1);
		assertEquals(null, nextStarted(c));
		shadowOf(dialog()).clickOnItem(0);
		cancelForm("车库摄像机");
		assertEquals("门口摄像机", one("select name from myequs where type='C'"));
		assertTrue(texts(c.listview).contains("门口摄像机"));
	}

	/**
	 * The SSID field offers two choices. Picking the first and having the phone join home5566
	 * moves the field's colour away from textcolor_light, which the test takes as joined. The
	 * router comes from the second item of the router dialog. Adding sends the router credentials
	 * with the user's equid and area, stores the gateway with id2 0 and returns RESULT_OK. After
	 * destroy, the router is among the configured networks again.
	 */
	@Test
	public void addGatewaySendsRouterCredentialsAndStoresIt() throws Exception {
		login();
		alarmGate g = start(alarmGate.class);
		g.findViewById(R.id.headright).performClick();
		Intent toAdd = nextStarted(g);
		wifi(g, "MyRouter", "home5566", "MyRouter");
		org.robolectric.android.controller.ActivityController<alarmGateAdd> ctl = org.robolectric.Robolectric
				.buildActivity(alarmGateAdd.class, toAdd).setup();
		alarmGateAdd a = ctl.get();
		a.form.getEditTextByIndex(0).setText("客厅网关");
		a.form.getEditTextByIndex(1).performClick();
		assertEquals(2, shadowOf(dialog()).getItems().length);
		shadowOf(dialog()).clickOnItem(0);
		wifi(a, "home5566", "home5566", "MyRouter");
		waitFor("joined the gateway AP", 5000, () -> a.form.getEditTextByIndex(1).getCurrentTextColor() != belnerel.wc.newhome.app.getUI().textcolor_light);
		a.form.getEditTextByIndex(3).performClick();
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("MyRouter", a.form.getEditTextByIndex(3).getText().toString());
		a.form.getEditTextByIndex(4).setText("pw12345678");
		assertTrue(clickText(a.findViewById(R.id.pview), "添加"));
		waitFor("stored", 5000, () -> a.isFinishing());
		assertTrue(server.wifiReceived().contains("gateway ssid=MyRouter password=pw12345678 equid=S01010101010 areaid=1"));
		assertEquals("客厅网关|home5566|0", one("select name||'|'||gssid||'|'||id2 from myequs where type='G'"));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		ctl.pause().stop().destroy();
		boolean back = false;
		for (android.net.wifi.WifiConfiguration w : ((WifiManager) a.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks())
			back |= "\"MyRouter\"".equals(w.SSID);
		assertTrue("rejoins the home Wi-Fi", back);
		shadowOf(g).receiveResult(toAdd, Activity.RESULT_OK, new Intent());
		idle();
		assertTrue(texts(g.listview).contains("客厅网关"));
	}

	/**
	 * A study session on gateway 3: start, learn a sensor, disarm it, arm all from the header
	 * menu, delete it, then back. Disarming sets note '0' and puts the name in the server's set;
	 * arming clears both. Each step leaves a message with equid S01010101013 among those the
	 * server received.
	 */
	@Test
	public void studySensorsArmAndDisarm() throws Exception {
		login();
		long id = gate(3, "客厅网关", "home5566");
		alarmGateStudy s = start(alarmGateStudy.class, study((int) id, 3, "客厅网关", "home5566"));
		waitFor("start", 5000, () -> "已连上报警网关".equals(s.tv_statu.getText().toString()));
		s.findViewById(R.id.headright).performClick();
		shadowOf(dialog()).clickOnItem(0);
		okForm(null);
		waitFor("learnt", 5000, () -> s.pview.getChildCount() == 1);
		// The default sensor name is 门磁 plus the id the new row gets. With the gateway at row id
		// 1, the sensor is 门磁2.
		assertEquals("门磁" + (id + 1), one("select name from myequs where type='F' and parent=" + id));
		BaseButton sensor = (BaseButton) s.pview.getChildAt(0);
		sensor.performClick();
		assertEquals("撤防", shadowOf(dialog()).getItems()[0].toString());
		shadowOf(dialog()).clickOnItem(0);
		waitFor("disarmed", 5000, () -> "0".equals(one("select note from myequs where type='F'")));
		assertEquals(Set.of("门磁" + (id + 1)), disarmed(3));
		s.findViewById(R.id.headright).performClick();
		shadowOf(dialog()).clickOnItem(1);
		waitFor("armed", 5000, () -> "".equals(one("select note from myequs where type='F'")));
		assertTrue(disarmed(3).isEmpty());
		((BaseButton) s.pview.getChildAt(0)).performClick();
		shadowOf(dialog()).clickOnItem(1);
		waitFor("deleted", 5000, () -> s.pview.getChildCount() == 0);
		assertEquals("0", one("select count(*) from myequs where type='F'"));
		s.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		waitFor("stopped", 5000, () -> s.isFinishing());
		List<String> got = server.wifiReceived();
		assertTrue(got.toString(), got.contains("gateway start equid=S01010101013"));
		assertTrue(got.toString(), got.contains("gateway study equid=S01010101013 areaid=1 name=门磁" + (id + 1)));
		assertTrue(got.toString(), got.contains("gateway delete equid=S01010101013 areaid=1 name=门磁" + (id + 1)));
		assertTrue(got.toString(), got.contains("gateway stop equid=S01010101013"));
	}

	/**
	 * Adding a camera fills name, cid and curl in one 'C' row. A tap opens alarmGateStudy with the
	 * camera's cid as ssid. Nothing is sent to the server over Wi-Fi.
	 */
	@Test
	public void ipCamerasAddRenameDeleteOnMyequs() {
		login();
		ipcamera c = start(ipcamera.class);
		c.findViewById(R.id.headright).performClick();
		okForm("门口摄像机");
		assertEquals("门口摄像机|ABCD000000EFGH0|camera-server.example", one("select name||'|'||cid||'|'||curl from myequs where type='C'"));
		assertTrue(texts(c.listview).contains("门口摄像机"));
		c.listview.getOnItemLongClickListener().onItemLongClick(c.listview, null, 1, 0);
		shadowOf(dialog()).clickOnItem(0);
		okForm("车库摄像机");
		assertEquals("车库摄像机", one("select name from myequs where type='C'"));
		c.listview.performItemClick(null, 1, 0);
		Intent study = nextStarted(c);
		assertEquals(alarmGateStudy.class.getName(), study.getComponent().getClassName());
		assertEquals("ABCD000000EFGH0", study.getStringExtra("ssid"));
		c.listview.getOnItemLongClickListener().onItemLongClick(c.listview, null, 1, 0);
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("0", one("select count(*) from myequs"));
		assertTrue(server.wifiReceived().isEmpty());
	}

	/**
	 * The add screen lists home5566, G1234 and nuap1 but not Gx or the router, and ends with the
	 * refresh entry. An empty name is refused, and so is adding while the phone is still on the
	 * router. With ten gateways stored, the header button refuses and opens no page. A study
	 * action before connecting is refused. Names with a comma, too long, or already used under the
	 * same gateway fail isNameValid.
	 */
	@Test
	public void gatewayRules() throws Exception {
		login();
		for (int i : new int[] { 0, 1, 3 }) gate(i, "网关" + i, "home" + i + "000");
		alarmGate g = start(alarmGate.class);
		wifi(g, "MyRouter", "home5566", "G1234", "nuap1", "Gx", "MyRouter");
		alarmGateAdd a = start(alarmGateAdd.class, new Intent());
		// Numbers 0, 1 and 3 are taken, so the lowest free number, 2, is used.
		assertEquals(2, alarmGateAdd.newid);
		assertEquals(List.of("home5566", "G1234", "nuap1", "刷新列表"), List.of(a.getGateList(true)));
		a.addAlarmGateBegin();
		idle();
		assertEquals("请填写名称", lastToast());
		a.form.getEditTextByIndex(0).setText("网关");
		a.form.getEditTextByIndex(1).setText("home5566");
		a.form.getEditTextByIndex(3).setText("MyRouter");
		a.form.getEditTextByIndex(4).setText("pw");
		a.addAlarmGateBegin();
		idle();
		assertEquals("未连上报警网关，请重新选择", lastToast());
		// Numbers 4 to 10 bring the total to ten; sql2List reloads the list so the header button
		// sees them.
		for (int i = 4; i <= 10; i++) gate(i, "网关" + i, "home" + i + "000");
		g.sql2List();
		g.findViewById(R.id.headright).performClick();
		idle();
		assertEquals("最多添加10个报警网关", lastToast());
		assertEquals(null, nextStarted(g));
		Pub.getData().sqler.sqlexe("insert into myequs(parent,areaid,type,name) values(1,1,'F','门磁1')");
		alarmGateStudy s = start(alarmGateStudy.class, study(1, 0, "网关0", "home0000"));
		s.findViewById(R.id.headright).performClick();
		shadowOf(dialog()).clickOnItem(3);
		idle();
		assertEquals("请连接报警网关后操作", lastToast());
		for (String bad : new String[] { "门,磁", "很长的一个名字" }) assertFalse(s.isNameValid(bad));
		assertFalse(s.isNameValid("门磁1"));
		assertTrue(s.isNameValid("门磁2"));
	}

	/**
	 * Gateway G1234 is added with a message that carries only the router SSID and password. The
	 * isAdding flag is false afterwards, so a later add is accepted. Studying it then connects.
	 */
	@Test
	public void typeTwoGatewayAddsAndStudiesOverTcp() throws Exception {
		login();
		alarmGate g = start(alarmGate.class);
		wifi(g, "G1234", "G1234", "MyRouter");
		alarmGateAdd a = start(alarmGateAdd.class, new Intent());
		a.form.getEditTextByIndex(0).setText("书房网关");
		a.form.getEditTextByIndex(1).setText("G1234");
		a.form.getEditTextByIndex(3).setText("MyRouter");
		a.form.getEditTextByIndex(4).setText("pw2");
		a.addAlarmGateBegin();
		waitFor("stored", 8000, () -> a.isFinishing());
		assertFalse("a later add is taken", belnerel.activity.Func.GateAddFunc.getInstance().isAdding);
		assertTrue(server.wifiReceived().contains("gateway ssid=MyRouter password=pw2"));
		assertEquals("书房网关|G1234|0", one("select name||'|'||gssid||'|'||id2 from myequs where type='G'"));
		alarmGateStudy s = start(alarmGateStudy.class, study(1, 0, "书房网关", "G1234"));
		waitFor("start", 8000, () -> "已连上报警网关".equals(s.tv_statu.getText().toString()));
	}

	/**
	 * A study on nuap1234 fails with the failure dialog, and a later study on a known gateway must
	 * still connect.
	 */
	@Test
	public void aStudyOnAnUnknownGatewayTypeLeavesTheNextOneFree() {
		login();
		long id = gate(3, "客厅网关", "home5566");
		alarmGateStudy bad = start(alarmGateStudy.class, study(1, 0, "旧网关", "nuap1234"));
		waitFor("start failed", 5000, () -> "连接报警网关失败".equals(String.valueOf(shadowOf(dialog()).getTitle())));
		bad.finish();
		alarmGateStudy s = start(alarmGateStudy.class, study((int) id, 3, "客厅网关", "home5566"));
		waitFor("start", 5000, () -> "已连上报警网关".equals(s.tv_statu.getText().toString()));
	}

	/**
	 * The page is destroyed while its start message is still on its way. Once the server has the
	 * message and studying has ended, the static alarmGateStudy.instance must no longer point at
	 * the destroyed page.
	 */
	@Test
	public void leavingTheStudyPageLetsItGo() {
		login();
		long id = gate(3, "客厅网关", "home5566");
		org.robolectric.android.controller.ActivityController<alarmGateStudy> ctl = org.robolectric.Robolectric.buildActivity(alarmGateStudy.class,
				study((int) id, 3, "客厅网关", "home5566")).setup();
		alarmGateStudy s = ctl.get();
		ctl.pause().stop().destroy(); // left while "start" is still on its way
		waitFor("the gateway's answer", 5000, () -> server.wifiReceived().contains("gateway start equid=S01010101013")
				&& !belnerel.activity.Func.GateAddFunc.getInstance().isStudying);
		idle();
		assertTrue("the closed page is still held", alarmGateStudy.instance != s);
	}

	/**
	 * With the server stopped, adding ends in the failure toast and stores nothing, and a study
	 * fails to start.
	 */
	@Test
	public void silentGatewayShowsFailures() throws Exception {
		login();
		server.stop();
		try {
			alarmGate g = start(alarmGate.class);
			wifi(g, "home5566", "home5566", "MyRouter");
			alarmGateAdd a = start(alarmGateAdd.class, new Intent());
			a.form.getEditTextByIndex(0).setText("网关");
			a.form.getEditTextByIndex(1).setText("home5566");
			a.form.getEditTextByIndex(3).setText("MyRouter");
			a.form.getEditTextByIndex(4).setText("pw");
			a.addAlarmGateBegin();
			waitFor("failure", 15000, () -> "添加失败".equals(lastToast()));
			assertEquals("0", one("select count(*) from myequs"));
			alarmGateStudy s = start(alarmGateStudy.class, study(1, 0, "网关", "home5566"));
			waitFor("start failed", 5000, () -> "连接报警网关失败".equals(String.valueOf(shadowOf(dialog()).getTitle())));
		} finally {
			// Starts the server again on HTTP_PORT even when an assertion failed, so the server
			// field is live again.
			server = standin.CommunityServer.start(HTTP_PORT);
		}
	}
}
