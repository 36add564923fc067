/*
 * Drives the carddl card-list screen under Robolectric. fetched() logs a user in and fakes a Wi-Fi
 * scan showing one door station's AP and the home network. It then starts the activity and pulls
 * the list down until the server's card lists arrive. The tests read the app's SQLite tables
 * through col(), find list rows by title with row(), and move the phone between networks with
 * joined() to follow a push to the door station and back. Every test calls fetched() first,
 * because it sets the field wm that later scans and connection changes reuse.
 */
package belnerel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import belnerel.wc.newhome.AppTestBase;
import belnerel.wc.newhome.Pub;
import wc.list.ListView2;

/** The card lists come from the stand-in and go to the Wi-Fi door station (nothing in the app starts carddl). */
public class CardJobsTest extends AppTestBase {

	/**
	 * Makes the shadow WifiManager report a connection to ssid with a fixed address; each call
	 * replaces the previous connection info, which is how a test switches networks.
	 */
	static void joined(WifiManager wm, String ssid) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setInetAddress(InetAddress.getByName("10.0.0.2"));
		shadowOf(wm).setConnectionInfo(info);
	}

	/**
	 * Runs the query through the app's shared sqler, then reads the cursor it leaves behind,
	 * joining the first column of every row with spaces; no rows gives "".
	 */
	static String col(String sql) {
		Pub.getData().sqler.rsqlr(sql);
		Cursor c = Pub.getData().sqler.cursor;
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) b.append(c.getString(0)).append(' ');
		return b.toString().trim();
	}

	/**
	 * Linear search by title so waits can poll until a row appears; returns null when no row
	 * matches.
	 */
	ListView2.ListItem1 row(carddl a, String equid) {
		for (ListView2.ListItem1 i : a.listitems) if (equid.equals(i.title)) return i;
		return null;
	}

	WifiManager wm;

	/** Door station M0101001's AP is in range, the phone is on HomeWifi; the list is pulled down. */
	carddl fetched() throws Exception {
		loggedIn("13800000001", "123456", 1, "阳光花园", "0101010101", 1);
		wm = (WifiManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// The first SSID begins with the door id M0101001, which is why that door counts as in
		// range.
		shadowOf(wm).setScanResults(new java.util.ArrayList<>(Arrays.asList(
				ShadowScanResult.newInstance("M010100100", "00:11:22:33:44:55", "WPA", -40, 2412),
				ShadowScanResult.newInstance("HomeWifi", "00:11:22:33:44:66", "WPA", -50, 2412))));
		joined(wm, "HomeWifi");
		carddl a = start(carddl.class);
		// Before any fetch, the list holds only the in-range door, with zero cards.
		assertEquals("M0101001 0张卡", a.listitems.get(0).title + " " + a.listitems.get(0).str1);
		a.listview.refTopStart();
		// The refresh is known to be done when W0001 shows up, a door that is not in the scan and
		// comes only from the server's lists.
		waitFor("cards", 10000, () -> row(a, "W0001") != null);
		return a;
	}

	@Test
	public void cardsAreFetchedStoredAndPushedToTheDoorStation() throws Exception {
		carddl a = fetched();
		assertEquals("A1B2C3D4", col("select card from carddl_card where areaid=1"));
		assertEquals("0A0B0C0D 11223344", col("select card from carddl_cardpurview where areaid=1 and equid='M0101001' order by card"));
		assertTrue(col("select pvalue from carddl_sysinfo where areaid=1 and pname='reftime'").length() > 0);
		assertEquals("3张卡", row(a, "M0101001").str1);
		assertEquals("2张卡", row(a, "W0001").str1);
		assertEquals(1, row(a, "M0101001").int2);

		// The click position is the list index plus one, the numbering the list view uses for its
		// rows.
		int pos = a.listitems.indexOf(row(a, "M0101001")) + 1;
		a.listview.performItemClick(null, pos, pos);
		assertEquals("正在连接wifi", row(a, "M0101001").str2);
		// The push starts only once the phone is on the door's AP; the server records what it
		// receives over Wi-Fi.
		joined(wm, "M010100100");
		waitFor("cards pushed", 15000, () -> server.wifiReceived().size() > 0);
		// Each card goes out without its first byte, so A1B2C3D4 is sent as B2C3D4, and the three
		// cards are joined with commas.
		assertEquals("[cards 1/1 B2C3D4,0B0C0D,223344]", server.wifiReceived().toString());
		waitFor("result", 5000, () -> row(a, "M0101001").str1.endsWith("下发成功"));
		joined(wm, "HomeWifi");
		// Rejoining the home network ends the job: selpos goes back to -1 and the row's status
		// text is cleared.
		waitFor("back on home Wi-Fi", 15000, () -> a.selpos == -1);
		assertEquals(null, row(a, "M0101001").str2);
	}

	@Test
	public void theChosenDoorKeepsItsRowWhileTheListRefreshes() throws Exception {
		carddl a = fetched();
		int pos = a.listitems.indexOf(row(a, "M0101001")) + 1;
		a.listview.performItemClick(null, pos, pos);
		shadowOf(wm).setScanResults(new java.util.ArrayList<>(Arrays.asList(
				ShadowScanResult.newInstance("M010100100", "00:11:22:33:44:55", "WPA", -40, 2412),
				ShadowScanResult.newInstance("W000100000", "00:11:22:33:44:77", "WPA", -45, 2412))));
		// The scan changes before the main looper is run past the list refresh, so the test checks
		// that the chosen row survives the rebuild.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4)); // the 3 s list refresh
		joined(wm, "M010100100");
		waitFor("cards pushed", 15000, () -> server.wifiReceived().size() > 0);
		assertEquals("[cards 1/1 B2C3D4,0B0C0D,223344]", server.wifiReceived().toString());
	}

	@Test
	public void doorOutOfRangeIsRefusedAndHeaderMenuClears() throws Exception {
		carddl a = fetched();
		int pos = a.listitems.indexOf(row(a, "W0001")) + 1;
		a.listview.performItemClick(null, pos, pos);
		// W0001 is not in the scan, so tapping its row is refused with a toast telling the user to
		// send near the door station.
		assertEquals("请在门口机附近下发", lastToast2());
		a.findViewById(belnerel.wc.wjy.R.id.headright).performClick();
		// The first header-menu item clears the stored cards and resets reftime.
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("", col("select card from carddl_cardpurview where areaid=1") + col("select card from carddl_card where areaid=1"));
		assertEquals("2014-1-1", a.reftime);
		// Once the lists are cleared, only the door seen in the scan remains.
		assertEquals("[M0101001]", titles(a));
	}

	/**
	 * Idles first so that a toast posted by the last click is the one returned.
	 */
	static String lastToast2() {
		idle();
		return lastToast();
	}

	static String titles(carddl a) {
		java.util.List<String> t = new java.util.ArrayList<>();
		for (ListView2.ListItem1 i : a.listitems) t.add(i.title);
		return t.toString();
	}
}
