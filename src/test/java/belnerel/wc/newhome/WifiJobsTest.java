/*
 * Tests door opening over Wi-Fi. Robolectric's shadow WifiManager plays the phone's Wi-Fi, and the
 * test server records both door-station frames (wifiReceived) and server-side opens. joined and
 * inRange write connection info and scan results into the WifiManager of every context in
 * contexts. That is why each test adds the activity or service it starts and then calls them
 * again. configured detects a join request by looking for a saved configuration for an SSID.
 * opened lists the server's type 5 records, which show which doors the server itself opened.
 */
package belnerel.wc.newhome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import belnerel.activity.opendoor;
import belnerel.activity.setting;
import belnerel.service.myBroadcastReceiver;
import belnerel.service.myService;
import belnerel.wc.wjy.R;

/**
 * Wi-Fi door opening (Wi-Fi first, passive, active, open distance, the receiver): Robolectric's
 * Wi-Fi manager stands in for the phone's Wi-Fi, the stand-in Wi-Fi door station (doorip:5000)
 * for the door.
 */
public class WifiJobsTest extends AppTestBase {
	static final String HOME = "HomeNet", DOOR1 = "M010100100", DOOR2 = "W000100000";
	/**
	 * The contexts whose WifiManager shadows are kept in step by joined and inRange; it starts
	 * with the application, added in withDoors.
	 */
	final List<Context> contexts = new ArrayList<>();

	/**
	 * Also clears udpfunc.mywifi and udpfunc.wifiOpenTimeSpans, static fields that would otherwise
	 * carry over from an earlier test.
	 */
	@Override
	protected void withDoors() {
		super.withDoors();
		udpfunc.mywifi = null;
		udpfunc.wifiOpenTimeSpans = null;
		contexts.add(RuntimeEnvironment.getApplication());
	}

	WifiManager wm(Context c) {
		return (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
	}

	/** The phone is on ssid with this signal (and an address). */
	void joined(String ssid, int rssi) {
		WifiInfo i = ShadowWifiInfo.newInstance();
		shadowOf(i).setSSID(ssid);
		try {
			shadowOf(i).setInetAddress(java.net.InetAddress.getByName("10.0.0.2"));
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		shadowOf(i).setRssi(rssi);
		// Sets the same WifiInfo on each registered context's manager.
		for (Context c : contexts) shadowOf(wm(c)).setConnectionInfo(i);
	}

	void inRange(String... ssids) {
		List<ScanResult> l = new ArrayList<>();
		int level = -70;
		for (String s : ssids) {
			ScanResult r = new ScanResult();
			r.SSID = s;
			// Levels rise by 10 per argument: inRange(DOOR1, DOOR2, "Other") gives -60, -50 and
			// -40, so later SSIDs are stronger.
			r.level = level += 10;
			l.add(r);
		}
		for (Context c : contexts) shadowOf(wm(c)).setScanResults(l);
	}

	boolean configured(String ssid) {
		for (Context c : contexts)
			for (WifiConfiguration w : wm(c).getConfiguredNetworks()) if (w.SSID.equals("\"" + ssid + "\"")) return true;
		return false;
	}

	List<String> opened() {
		List<String> out = new ArrayList<>();
		synchronized (server.state()) {
			// Only type 5 records count as server-side opens; to1 holds the opened door's id, such
			// as W0001.
			for (standin.State.Record r : server.state().records) if (r.recordtype == 5) out.add(r.to1);
		}
		return out;
	}

	/** Android hands an explicit broadcast (alarm, widget row) to a new instance of the receiver. */
	static void deliver(Intent i) {
		new myBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), i);
		idle();
	}

	static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns the latest dialog's title and message separated by a space, or "" when no dialog
		// has been shown.
		return d == null ? "" : shadowOf(d).getTitle() + " " + shadowOf(d).getMessage();
	}

	@Test
	public void wifiFirstThenServer() {
		withDoors();
		joined(HOME, -50);
		inRange(DOOR1, DOOR2);
		opendoor a = start(opendoor.class);
		// The activity's context is added, and the Wi-Fi state is set again so that its own
		// manager sees the same network and scan results.
		contexts.add(a);
		joined(HOME, -50);
		inRange(DOOR1, DOOR2);
		a.findViewById(R.id.ll_opendoor).performClick();
		// The saved configuration marks the join request; joined(DOOR1, -45) then plays the phone
		// actually connecting to the door's network.
		waitFor("join request", 5000, () -> configured(DOOR1));
		joined(DOOR1, -45);
		waitFor("opened over Wi-Fi", 10000, () -> dialogText().contains("成功"));
		assertTrue(dialogText(), dialogText().contains("1栋1单元门口机"));
		assertTrue(server.wifiReceived().toString(), server.wifiReceived().get(0).equals("open areaid=1 room=01010101011"));
		waitFor("back home", 5000, () -> configured(HOME));
		// The first open went over Wi-Fi only, so the server holds no type 5 record.
		assertEquals(0, opened().size());
		// the second door's Wi-Fi never joins: the server opens it
		joined(HOME, -50);
		// Resetting lastopentime keeps the second open from being refused as too frequent.
		opendoor.lastopentime = 0;
		a.findViewById(R.id.textView3).performClick();
		// textView3 opens a door chooser, and item 1 picks the second door, whose Wi-Fi is never
		// joined.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		a.findViewById(R.id.ll_opendoor).performClick();
		waitFor("server opened", 20000, () -> opened().size() == 1);
		assertEquals("W0001", opened().get(0));
		waitFor("result", 5000, () -> dialogText().contains("东门围墙机"));
	}

	@Test
	public void passiveOpenWhenJoiningDoorWifi() {
		withDoors();
		// wifi=1 turns on passive opening; the CONNECTIVITY_CHANGE broadcast carrying a connected
		// Wi-Fi NetworkInfo sets it off.
		setting.setSysinfoByName("wifi", "1");
		myService s = Robolectric.buildService(myService.class).create().startCommand(0, 1).get();
		contexts.add(s);
		joined(DOOR1, -40);
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		s.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("networkInfo", ni));
		waitFor("door frames", 10000, () -> server.wifiReceived().size() >= 2);
		assertEquals("open areaid=1 room=01010101011", server.wifiReceived().get(0));
		// After the open frame, the station receives a frame starting with "time ".
		assertTrue(server.wifiReceived().get(1).startsWith("time "));
		assertEquals(DOOR1, udpfunc.curDoor);
		joined(HOME, -50); // walked away: the polling ends
		// Rejoining the home network must end the polling, which shows as udpfunc.wifiThread
		// becoming null.
		waitFor("poll ends", 5000, () -> udpfunc.wifiThread == null);
	}

	@Test
	public void activeJoinsStrongestDoorAp() {
		withDoors();
		setting.setSysinfoByName("wifi", "1");
		setting.setSysinfoByName("wifimode", "1");
		joined(HOME, -50);
		// Other is the strongest signal at -40, but it is not a door, so the join must go to DOOR2
		// at -50 rather than DOOR1 at -60.
		inRange(DOOR1, DOOR2, "Other"); // DOOR2 is the stronger door
		app.getUdp();
		waitFor("join request", 8000, () -> configured(DOOR2));
		assertFalse(configured(DOOR1));
		// The home SSID is remembered in mywifi so the app can return to it later.
		assertEquals(HOME, udpfunc.mywifi);
		// on the door's Wi-Fi when the span's time is up (app msg 308): back to the home Wi-Fi
		joined(DOOR2, -40);
		udpfunc.curDoor = DOOR2;
		// Setting curDoorConnecttime to 0 makes the time on the door's network look used up before
		// the message is sent.
		udpfunc.curDoorConnecttime = 0;
		app.sendmsg(308, "1", 0);
		idle();
		assertTrue(configured(HOME));
	}

	@Test
	public void openDistanceStoredForDoor() {
		withDoors();
		joined(HOME, -50);
		inRange(DOOR1);
		// pageindex 1 opens the door tab; adapter position 5 is 开门距离, and dialog item 0 picks the
		// first door.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), setting.class).putExtra("pageindex", 1);
		setting a = start(setting.class, i);
		contexts.add(a);
		joined(HOME, -50);
		inRange(DOOR1);
		android.widget.ListView list = firstOf(a.getWindow().getDecorView(), android.widget.ListView.class);
		list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5); // 开门距离
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		TextView label = d.findViewById(R.id.tv1);
		assertEquals("-60", label.getText().toString());
		// Ticking the box starts a join to DOOR1; the label then follows the live RSSI, and OK
		// stores -52 in both wifilist[0].opendb and opendoordb.wifidb and returns to HOME.
		d.findViewById(R.id.checkBox1).performClick();
		waitFor("join request", 5000, () -> configured(DOOR1));
		joined(DOOR1, -52);
		waitFor("live signal", 5000, () -> label.getText().toString().equals("-52"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(-52, Pub.getData().wifilist[0].opendb);
		android.database.Cursor c = Pub.sqlread("opendoordb", "select wifidb from opendoordb where areaid=1 and equid='M0101001'");
		assertTrue(c.moveToNext());
		assertEquals(-52, c.getInt(0));
		assertTrue(configured(HOME));
	}

	@Test
	public void receiverOpensTheNamedDoor() {
		withDoors();
		joined(HOME, -50);
		Context c = RuntimeEnvironment.getApplication();
		// Each delivery is a new receiver instance; the part of the action after the colon names
		// the door.
		deliver(new Intent(c, myBroadcastReceiver.class).setAction("opendoorByServer:W0001"));
		waitFor("server opened", 10000, () -> opened().size() == 1);
		assertEquals("[W0001]", opened().toString());
		deliver(new Intent(c, myBroadcastReceiver.class).setAction("opendoorByServer:M0101001"));
		// the server open may bring the phone online, and its first refresh may show "信息已更新" after this
		assertTrue(ShadowToast.showedToast("您开门过于频繁，请稍后操作。"));
		deliver(new Intent(c, myBroadcastReceiver.class).setAction("opendoorByWifi:M0101001"));
		waitFor("join request", 5000, () -> configured(DOOR1));
		joined(DOOR1, -45);
		waitFor("opened over Wi-Fi", 10000, () -> server.wifiReceived().size() > 0);
		assertEquals("open areaid=1 room=01010101011", server.wifiReceived().get(0));
		// The count is still 1 because the Wi-Fi open sends frames to the station and adds no
		// server record.
		assertEquals(1, opened().size());
	}
}
