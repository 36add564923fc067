/*
 * Builds request packets for a server and sends them through app.getUdp(), and opens doors over
 * Wi-Fi by joining a door unit's access point and sending it a TCP command. Connecting is
 * asynchronous: isConnectToWifi starts a connection and returns false, and callers poll it every
 * 500 ms, up to 20 times. openDoorInThreadWhenCloseing runs one background thread, guarded by
 * wifiThread, that opens the door when the signal is strong or rising. isInOpenTimespan caches
 * allowed time spans from the wifiopendoor table and sets wifiOpenTimeSpanUseing, which
 * OpenTimespaneUseBegin and OpenTimespanUsedOne then read.
 */
package belnerel.wc.newhome;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import belnerel.service.LockReceiver;

public class udpfunc {

	/**
	 * Span that covered the current minute on the last isInOpenTimespan match; it is not reset
	 * when a later call finds no span.
	 */
	public static classes.WifiOpenTimeSpan wifiOpenTimeSpanUseing = null;

	public static String curDoor = null;

	/**
	 * Last SSID that isConnectToWifi left while it had an IP and was not in wifilist;
	 * openDoorByWifiInThread only returns to a network that matches this.
	 */
	public static String mywifi = null;

	public static long curDoorConnecttime = 0;
	public static boolean stopAppWhenOpened = false;

	/**
	 * A 15-byte request with a three-byte command at 6..8. When localmodel is empty, the int 0
	 * stays at offset 9; otherwise the model text is written over that same offset.
	 */
	public static void getServerVersion() {
		final byte[] bb = new byte[15];
		tools.addHeadToBB(bb);
		bb[6] = 119;
		bb[7] = 1;
		bb[8] = 111;

		tools.addIntToPos(bb, 0, 9);

		if (!"".equals(Pub.getData().appInfo.localmodel))
			tools.addGBKToBB(bb, Pub.getData().appInfo.localmodel, 9);
		app.getUdp().sendDataToServerInThread(bb, 15, 8302);
	}

	/*
	 * 注册用户
	 * 
	 * @param username 用户名
	 * 
	 * @param password 密码
	 * 
	 * @param areaid 小区id
	 * 
	 * @param roomid 房间号
	 * 
	 * @param name 姓名
	 * 
	 * @param phone 手机号
	 */
	public static void register(String username, String password, int areaid,
			String roomid, String name, String phone) {
		return;
	}

	/**
	 * Layout: command at 6..8, username at 9, password at 49 (which leaves 40 bytes for the
	 * username). The whole 90-byte buffer is sent, including its zero padding.
	 */
	public static void login(String username, String password) {
		final byte[] bb = new byte[90];
		int pos = 0;
		tools.addHeadToBB(bb);
		pos = 6;
		bb[pos] = 0x77;
		bb[pos + 1] = 1;
		bb[pos + 2] = 0x65;
		tools.addGBKToBB(bb, username, 9);
		pos = 9 + 40;
		tools.addGBKToBB(bb, password, pos);
		app.getUdp().sendDataToServerInThread(bb, bb.length, 8302);
	}

	/*
	 * 获取省份、城市、城区列表
	 */
	public static void getCityFrom(int cid) {
		// 13 bytes: six header bytes, a three-byte command, then the four-byte cid at 9.
		final byte[] bb = new byte[13];
		int pos = 0;
		tools.addHeadToBB(bb);
		pos = 6;
		bb[pos] = 0x77;
		bb[pos + 1] = 1;
		bb[pos + 2] = 0x72;
		tools.addIntToPos(bb, cid, pos + 3);
		app.getUdp().sendDataToServerInThread(bb, bb.length, 8302);
	}

	/*
	 * 获取小区id
	 */
	public static void getAreaidFrom(int areaid, String city) {

		// Uses a two-byte command at 6..7, so areaid sits at 8 and the city text starts at 12,
		// with 41 bytes left for it.
		final byte[] bb = new byte[13 + 40];
		tools.addHeadToBB(bb);
		int pos = 6;
		bb[pos] = (byte) 0xd7;
		bb[pos + 1] = 1;
		tools.addIntToPos(bb, areaid, pos + 2);

		tools.addGBKToBB(bb, city, pos + 6);

		app.getUdp().sendDataToServerInThread(bb, bb.length, 8302);
	}

	/**
	 * Does nothing until an area id is set. Two packet formats are chosen by roomid, and
	 * afterwards the online flag is checked against the time of the last reply.
	 */
	public static void Heartbeat() {
		if (Pub.getData().sysInfo.areaid <= 0) {
			return;
		}

		final byte[] bb = new byte[100];
		tools.addHeadToBB(bb);
		bb[6] = 4;
		bb[7] = 1;

		tools.addEquidToBB(bb, Pub.getData().sysInfo.equid, 8);

		// The connection type is sent shifted up by 10, so type 1 goes out as 11.
		bb[20] = (byte) (Pub.getData().sysInfo.connectType + 10);
		bb[21] = 12;

		tools.addShortToPos(bb, app.getUdp().localport, 22);
		tools.addMacToPos(bb, Pub.getData().sysInfo.localmac, 28);

		tools.addIntToPos(bb, Pub.getData().sysInfo.areaid, 34);
		tools.addIpToPos(bb, app.getUdp().localip, 38);

		// This room id gets the short form: byte 7 becomes 3, the username goes at 42, 82 bytes
		// are sent, at most once per 20 s, and only when a username is set.
		if (Pub.getData().sysInfo.roomid.equals("9999010101")) {

			if (!Pub.getData().sysInfo.username.equals("")
					&& System.currentTimeMillis() - lastReportTime > 20000) {
				lastReportTime = System.currentTimeMillis();
				bb[7] = 3;
				tools.addGBKToBB(bb, Pub.getData().sysInfo.username, 42);
				app.getUdp().sendDataToServer(bb, 82, 8302);
				app.log(app.getUdp().localip + ":" + app.getUdp().localport);
			}

		} else if (Pub.getData().sysInfo.roomid.length() == 10) {

			// Other ten-character room ids: the username goes at 60, and its returned length goes
			// both into the field at 43 and into the packet size; an 8-byte name sends 68 bytes.
			// Model plus version text goes at 50.
			int len = tools.addGBKToBB(bb,
					Pub.getData().sysInfo.username, 60);
			tools.addIntToPos(bb, len, 43);
			tools.addGBKToBB(bb, "" + Pub.getData().appInfo.localmodel
					+ Pub.getData().appInfo.localVersion, 50);

			app.getUdp().sendDataToServer(bb, len + 60, 8302);
			app.log(app.getUdp().localip + ":" + app.getUdp().localport);
		}

		// 判断上次回复时间
		int losttime = (int) (System.currentTimeMillis() / 1000)
				- Pub.getData().sysInfo.lastReportReply;

		// 超过三个上报周期未收到回复则标为离线
		if (Pub.getData().sysInfo.online
				&& losttime > Pub.getData().sysInfo.reporttime * 3) {
			// Only the online-to-offline change happens here; setting online back to true is left
			// to whatever records replies.
			Pub.getData().sysInfo.online = false;
			main.setOnlineStatuInMain();
		}
	}

	public static boolean isSetTimeSpan = false;

	/**
	 * Non-null while the proximity thread runs, which blocks a second start; the thread clears it
	 * itself when it exits.
	 */
	static Thread wifiThread = null;

	/**
	 * Time in ms of the last reload of wifiOpenTimeSpans from the database.
	 */
	public static long lastreadsqltime = 0;
	/**
	 * Used only to log the ms between RSSI changes.
	 */
	static long lasttime = 0;

	/**
	 * Throttles the special-room heartbeat to one send per 20 s.
	 */
	static long lastReportTime = 0;

	static Thread mydoorOpenThread = null;

	/**
	 * Returns -1 when no SSID is given, a monitor is already running, or the wifi setting is not
	 * 1. Otherwise it returns the door's wifilist index and starts a thread that samples RSSI
	 * about every 200 ms.
	 */
	public static int openDoorInThreadWhenCloseing(final Context context,
			String curssid) {

		if (curssid == null || wifiThread != null
				|| Pub.getData().sysInfo.wifi != 1)
			return -1;

		final int curIndex = udpfunc
				.getIndexOfWifilistBySSid(curssid);

		if (curIndex <= -1)
			return -1;
		app.log("连接上门口机");
		app.alert("连接上门口机");
		wifiThread = new Thread() {
			@Override
			public void run() {

				classes.WIFIList[] wifilist = Pub.getData().wifilist;
				while (Pub.getData().sysInfo.wifi == 1) {

					// 已不再连着门口机wifi时结束
					String ssid = udpfunc.getConnectSSid(context);
					int doorList_i = udpfunc.getIndexOfWifilistBySSid(ssid);
					if (doorList_i <= -1) {
						break;
					}

					int temp = udpfunc
							.getConnectRssi(context);

					// Strong signal opens the door. With opendb -60, a reading of -55 opens.
					// Repeats for the same door need more than 2 s, counted by lastopentime in
					// seconds.
					if (temp > wifilist[doorList_i].opendb) {
						if (System.currentTimeMillis() / 1000
								- wifilist[doorList_i].lastopentime > 2) {
							app.alert("近距离开门");
							udpfunc.opendoorDataSend(context, 0);
							wifilist[doorList_i].lastopentime = (int) (System
									.currentTimeMillis() / 1000);
						}
					} else if (temp > wifilist[doorList_i].opendb - 5
							&& temp - wifilist[doorList_i].lastRSSI > 0) {
						if (System.currentTimeMillis() / 1000
								- wifilist[doorList_i].lastopentime > 2) {
							app.alert("靠近开门：" + wifilist[doorList_i].lastRSSI
									+ "->" + temp);
							udpfunc.opendoorDataSend(context, 0);
							wifilist[doorList_i].lastopentime = (int) (System
									.currentTimeMillis() / 1000);
						}
					} else {

						// Weak signal: when wifishining is 1 the screen is locked and then woken
						// again. Otherwise it is woken and Wi-Fi is turned back on with a scan if
						// it was off. Each branch adds its own delay before the usual 200 ms.
						if (Pub.getData().sysInfo.wifishining == 1) {
							LockScreen(context);
							try {
								sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							app.alert(temp + "," + wifilist[doorList_i].opendb);
							PowerManager pm = (PowerManager) context
									.getSystemService(Context.POWER_SERVICE);

							PowerManager.WakeLock wl2 = pm.newWakeLock(
									PowerManager.ACQUIRE_CAUSES_WAKEUP
											| PowerManager.FULL_WAKE_LOCK,
									"My Tag");
							wl2.acquire();
							wl2.release();
							try {
								sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						} else {
							PowerManager pm = (PowerManager) context
									.getSystemService(Context.POWER_SERVICE);

							PowerManager.WakeLock wl2 = pm.newWakeLock(
									PowerManager.ACQUIRE_CAUSES_WAKEUP
											| PowerManager.FULL_WAKE_LOCK,
									"My Tag");

							wl2.acquire();
							wl2.release();

							WifiManager mWifi = (WifiManager) context
									.getSystemService(Context.WIFI_SERVICE);

							if (!mWifi.isWifiEnabled()) {
								mWifi.setWifiEnabled(true);
								mWifi.startScan();
							}

							try {
								sleep(700);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// lastRSSI is updated only after the comparisons above, so the rising test
					// compares against the previous sample that differed.
					if (wifilist[doorList_i].lastRSSI != temp) {
						wifilist[doorList_i].lastRSSI = temp;

						app.log("rssi=" + temp + ","
								+ (System.currentTimeMillis() - lasttime));
						lasttime = System.currentTimeMillis();
					}
					try {
						sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The loop ends when the wifi setting leaves 1 or the phone is no longer on a
				// listed door SSID; clearing the field lets the next call start a new thread.
				wifiThread = null;
			}
		};
		wifiThread.start();
		return curIndex;

	}

	public interface onOpenDoorByWifiResult {
		public void onSuccess(String reg, String equid);

		public void onFailed(String reg, String equid);
	}

	public static void openDoorByWifiInThread(final Context context,
			final String equid, final boolean backafteropen,
			final onOpenDoorByWifiResult result) {
		// The result callback may be null. The thread polls for up to 20 × 500 ms = 10 s, then the
		// open call waits up to another 5 s for an IP address.
		new Thread() {
			public void run() {
				String ssid = equid;
				// The door SSID is equid right-padded with '0' to ten characters, so "12345"
				// becomes "1234500000".
				while (ssid.length() < 10) {
					ssid = ssid + "0";
				}
				String reg = null;
				String curSSid = udpfunc.getConnectSSid(context);
				// "change" makes isConnectToWifi drop any saved profile for the door and add a new
				// one.
				udpfunc.isConnectToWifi(context, ssid, "change");
				int p = 20;
				while (p > 0) {
					p--;
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (udpfunc.isConnectToWifi(context, ssid, "")) {
						reg = udpfunc.opendoorDataSend(context, 5000);

						if (result != null) {
							if ("1".equals(reg)) {
								result.onSuccess(reg, equid);
							} else {
								result.onFailed(reg, equid);
							}
						}
						break;
					}
				}
				// reg stays null only if the door network never came up within the polling window.
				if (reg == null && result != null) {
					result.onFailed("开门失败：无法连接门口机wifi", equid);
				}

				// Reconnects afterwards only when the network active before opening was the
				// remembered non-door network.
				if (backafteropen && curSSid != null
						&& !curSSid.equals(ssid)
						&& curSSid.equals(mywifi)) {
					app.alert(curSSid);
					udpfunc.isConnectToWifi(context, curSSid, "");
				}
			};
		}.start();
	}

	public interface connectWifiResult {

		public void onSuccess(String reg, String ssid);

		public void onFailed(String reg, String ssid);
	}

	/**
	 * Turns Wi-Fi on if needed, then drops the current connection whichever network it is.
	 */
	public static void disconnectWifi(final Context context, final String ssid) {
		WifiManager mWifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		if (!mWifi.isWifiEnabled()) {
			mWifi.setWifiEnabled(true);
		}
		mWifi.getConnectionInfo();

		mWifi.disconnect();
	}

	/**
	 * Acts only when the current SSID, with quotes stripped, equals ssid: it marks that saved
	 * network disabled and then disconnects.
	 */
	public static void disableWifi(final Context context, final String ssid) {
		WifiManager mWifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		if (!mWifi.isWifiEnabled()) {
			mWifi.setWifiEnabled(true);
		}
		WifiInfo iInfo = mWifi.getConnectionInfo();

		String curssid = iInfo.getSSID().replace("\"", "");
		if (ssid.equals(curssid)) {
			mWifi.disableNetwork(iInfo.getNetworkId());
			mWifi.disconnect();
		}
	}

	public static void connectToWifiInThread(final Context context,
			final String ssid, final connectWifiResult result) {

		// result must not be null, because it is called without a check. Like the door open, this
		// polls 20 times at 500 ms and rebuilds the saved profile through "change".
		new Thread() {
			public void run() {

				String reg = null;

				udpfunc.getConnectSSid(context);
				udpfunc.isConnectToWifi(context, ssid, "change");

				int p = 20;
				while (p > 0) {
					p--;
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (udpfunc.isConnectToWifi(context, ssid, "")) {
						reg = "1";
						result.onSuccess(reg, ssid);
						break;
					}
				}
				if (reg == null) {
					result.onFailed("无法连接", ssid);
				}

			};
		}.start();
	}

	public static void connectToMyWifiInThread(final Context context,
			final String ssid, final connectWifiResult result) {

		// Differs from connectToWifiInThread only in the empty tag, so an existing saved profile
		// is re-enabled instead of being removed and added again.
		new Thread() {
			public void run() {

				String reg = null;

				udpfunc.getConnectSSid(context);
				udpfunc.isConnectToWifi(context, ssid, "");

				int p = 20;
				while (p > 0) {
					p--;
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (udpfunc.isConnectToWifi(context, ssid, "")) {
						reg = "1";
						result.onSuccess(reg, ssid);
						break;
					}
				}
				if (reg == null) {
					result.onFailed("无法连接", ssid);
				}

			};
		}.start();
	}

	/**
	 * Today's usable open spans from the wifiopendoor table; null forces a reload on the next
	 * isInOpenTimespan call.
	 */
	public static ArrayList<classes.WifiOpenTimeSpan> wifiOpenTimeSpans = null;

	/**
	 * Returns the index of the span that contains the current minute, -1 if spans exist but none
	 * fits now, and -2 if the table has no rows at all.
	 */
	public static int isInOpenTimespan() {
		long curtime = System.currentTimeMillis();
		Date lastdate = new Date(lastreadsqltime);
		Date curdate = new Date(curtime);

		// Reloads when nothing is cached, on the first call in hour 0 after a load made in another
		// hour, or when the last load is more than 6 hours old.
		if (wifiOpenTimeSpans == null
				|| (curdate.getHours() == 0 && lastdate.getHours() != 0)
				|| curtime - lastreadsqltime > 1000 * 60 * 60 * 6) {
			lastreadsqltime = curtime;

			Calendar c = Calendar.getInstance();
			c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

			// Calendar counts Sunday as 1. After this mapping Monday is 1 and Sunday is 7, which
			// indexes a Monday-first seven-character weeks mask: Wednesday reads character 2.
			int week = c.get(Calendar.DAY_OF_WEEK) - 1;
			if (week == 0)
				week = 7;

			Cursor selects = Pub.getData().sqlread("wifiopendoor", "select "
					+ "id,isvalid,stime,etime,weeks,times,timeout"
					+ " from wifiopendoor order by stime");
			wifiOpenTimeSpans = new ArrayList<classes.WifiOpenTimeSpan>();
			// This flag counts every row, including invalid ones, so -2 only appears when the
			// table is empty.
			if (selects.getCount() == 0)
				isSetTimeSpan = false;
			else {
				isSetTimeSpan = true;
			}
			for (; selects.moveToNext();) {
				String weeks = selects.getString(4);
				String isvalid = selects.getString(1);

				if (!"1".equals(isvalid)
						|| !(weeks.length() == 7)) {
					continue;
				} else {
					app.log("open:week=" + week + ","
							+ weeks.substring(week - 1, week));
					// "0000000" marks a one-time span that is valid on any weekday.
					if ("1".equals(weeks.substring(week - 1, week))
							|| "0000000".equals(weeks)) {
						try {
							String[] stime_str = selects.getString(2)
									.split(":");
							String[] etime_str = selects.getString(3)
									.split(":");

							classes.WifiOpenTimeSpan timespan = new classes.WifiOpenTimeSpan();
							timespan.id = selects.getInt(0);
							// "HH:mm" is turned into minutes of the day, so "08:30" becomes 510. A
							// row with a malformed time throws and is dropped by the empty catch.
							timespan.stime = Integer.parseInt(stime_str[0], 10)
									* 60
									+ Integer.parseInt(stime_str[1], 10);
							timespan.etime = Integer.parseInt(etime_str[0], 10)
									* 60
									+ Integer.parseInt(etime_str[1], 10);
							timespan.lefttimes = selects.getInt(5);
							// A count of 0 means unlimited, which is stored as 1000000 uses.
							if (timespan.lefttimes == 0) {
								timespan.lefttimes = 1000000;
							}
							// Timeout in minutes; OpenTimespaneUseBegin turns it into
							// milliseconds.
							timespan.timeout = selects.getInt(6);

							app.log("open:" + timespan.stime + "~"
									+ timespan.etime + ","
									+ timespan.lefttimes + ","
									+ timespan.timeout);

							if ("0000000".equals(weeks)) {
								timespan.isonetime = true;
							} else {
								timespan.isonetime = false;
							}

							wifiOpenTimeSpans.add(timespan);

						} catch (Exception e) {
						}
					}
				}
			}
		}
		if (isSetTimeSpan) {
			int curtimespaneI = -1;
			int v1 = curdate.getHours() * 60 + curdate.getMinutes();

			int p = 0;
			// Drops spans that are used up or already over, and marks one-time spans invalid in
			// the table. p does not move on after a removal, so the element that shifts into p is
			// still checked.
			while (wifiOpenTimeSpans.size() > p) {
				classes.WifiOpenTimeSpan timespan = wifiOpenTimeSpans.get(p);
				if (timespan.lefttimes <= 0 || v1 > timespan.etime) {
					if (timespan.isonetime) {
						Pub.getData().sqler
								.sqlexe("update wifiopendoor set isvalid='0' where id="
										+ timespan.id);
					}
					wifiOpenTimeSpans.remove(p);
				} else {
					p++;
				}
			}
			// The first remaining span wins, in stime order from the query. Both ends are
			// inclusive: for 08:00–09:00 (480..540), v1 = 540 still matches.
			for (int i = 0; i < wifiOpenTimeSpans.size(); i++) {
				classes.WifiOpenTimeSpan timespan = wifiOpenTimeSpans.get(i);
				app.log("open:" + timespan.stime + "~" + timespan.etime + ","
						+ v1);
				if (v1 >= timespan.stime && v1 <= timespan.etime) {
					wifiOpenTimeSpanUseing = timespan;
					return i;
				}
			}
			return curtimespaneI;

		} else {
			return -2;
		}
	}

	/**
	 * For a positive timeout, passes message 308 the timeout text and a delay of timeout × 60 000
	 * ms, so 5 minutes gives 300000.
	 */
	public static void OpenTimespaneUseBegin() {
		if (wifiOpenTimeSpanUseing == null)
			return;
		if (wifiOpenTimeSpanUseing.timeout > 0) {
			app.alert("开始倒计时:" + wifiOpenTimeSpanUseing.timeout);
			app.sendmsg(308, "" + wifiOpenTimeSpanUseing.timeout,
					wifiOpenTimeSpanUseing.timeout * 60 * 1000);
		}
	}

	/**
	 * Counts one use on the cached span with the same id. At zero it removes that span and
	 * disables it in the table if it is one-time. Returns the span's index from before any
	 * removal, or -1.
	 */
	public static int OpenTimespanUsedOne() {
		if (wifiOpenTimeSpanUseing == null)
			return -1;
		if (wifiOpenTimeSpans != null) {
			for (int i = 0; i < wifiOpenTimeSpans.size(); i++) {
				classes.WifiOpenTimeSpan timespan = wifiOpenTimeSpans.get(i);
				if (wifiOpenTimeSpanUseing.id == timespan.id) {
					timespan.lefttimes--;

					app.alert("剩余开门次数:" + timespan.lefttimes);

					if (timespan.lefttimes <= 0) {
						if (timespan.isonetime) {
							Pub.getData().sqler
									.sqlexe("update wifiopendoor set isvalid='0' where id="
											+ timespan.id);
						}
						wifiOpenTimeSpans.remove(i);
					}
					return i;
				}
			}
		}
		return -1;

	}

	/*
	 * 已连上ssidToConnect并取得ip时返回true，否则发起连接并返回false
	 */
	public static boolean isConnectToWifi(Context context,
			String ssidToConnect, String tag) {
		// Returns true only when the phone is on ssidToConnect and has an IP address. Otherwise it
		// starts a connection and returns false, so callers must poll.
		WifiManager mWifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		if (!mWifi.isWifiEnabled()) {
			mWifi.setWifiEnabled(true);
		}
		WifiInfo iInfo = mWifi.getConnectionInfo();
		String ssid = iInfo.getSSID().replace("\"", "");

		if (ssidToConnect.equals(ssid) && iInfo.getIpAddress() != 0) {
			return true;
		}

		// Before leaving another network, remembers it in mywifi if it is not a door and has an IP
		// address, then disables and disconnects it.
		if (!ssidToConnect.equals(ssid)) {
			// 记下当前连接的非门口机wifi
			if (getIndexOfWifilistBySSid(ssid) == -1
					&& iInfo.getIpAddress() != 0) {
				mywifi = ssid;
			}
			mWifi.disableNetwork(iInfo.getNetworkId());
			mWifi.disconnect();
		} else if (!"change".equals(tag)) {
			return false;
		}

		List<WifiConfiguration> list = mWifi.getConfiguredNetworks();
		int index = -1;
		int networkid = -1;
		// The first saved profile whose quote-stripped SSID matches is used; under "change" it is
		// removed, so a new one is added below.
		for (int i = 0; i < list.size(); i++) {
			WifiConfiguration c = list.get(i);
			if (c.SSID.replace("\"", "").equals(ssidToConnect)) {
				index = i;
				networkid = c.networkId;
				// "change"时删除旧配置，重新添加
				if ("change".equals(tag)) {
					mWifi.removeNetwork(networkid);
					index = -1;
				}
				break;
			}
		}

		if (index == -1) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = "\"" + ssidToConnect + "\"";
			// The pre-shared key depends on whether the SSID starts with "home" in any case. The
			// SSID also needs more than four characters, so plain "home" takes the other branch.
			if (ssidToConnect.length() > 4
					&& ssidToConnect.substring(0, 4).toLowerCase()
							.equals("home")) {
				config.preSharedKey = "\"11111111\"";
			} else {
				config.preSharedKey = "\"0123456789\"";
			}
			config.status = WifiConfiguration.Status.ENABLED;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			// A high priority makes the new profile preferred among saved networks.
			config.priority = 1000000;
			mWifi.addNetwork(config);
		} else {
			mWifi.enableNetwork(networkid, true);
		}
		return false;
	}

	/*
	 * 扫描wifi，返回扫描结果中信号最强且在wifilist里的热点在wifilist中的序号
	 */
	public static int getIndexFromWifilistWhichInScanResults(Context context) {

		// startScan only requests a scan, so getScanResults can return the previous results.
		// Returns the wifilist index of the strongest listed door, or -1 if none is visible.
		WifiManager mWifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		if (!mWifi.isWifiEnabled()) {
			mWifi.setWifiEnabled(true);
		}

		mWifi.startScan();

		ArrayList<ScanResult> list = (ArrayList<ScanResult>) mWifi
				.getScanResults();

		int doorList_i = -1;

		// -200 is below any real level, so the first listed door found always sets the maximum.
		int rssi_max = -200;
		for (int i = 0; i < list.size(); i++) {
			ScanResult c = list.get(i);
			if (c.level > rssi_max) {
				String ssid = c.SSID.replace("\"", "");
				int t = udpfunc.getIndexOfWifilistBySSid(ssid);
				if (t > -1) {
					rssi_max = c.level;
					doorList_i = t;
				}
			}
		}

		return doorList_i;
	}

	/**
	 * Returns null when Wi-Fi is off; otherwise the current SSID with quotes stripped.
	 */
	public static String getConnectSSid(Context context) {
		WifiManager mWifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (!mWifi.isWifiEnabled()) {
			return null;
		}
		WifiInfo iInfo = mWifi.getConnectionInfo();
		return iInfo.getSSID().replace("\"", "");
	}

	/**
	 * Returns -200 when Wi-Fi is off, which is under any opendb threshold. It also requests a scan
	 * on every call.
	 */
	public static int getConnectRssi(Context context) {
		WifiManager mWifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (!mWifi.isWifiEnabled()) {
			return -200;
		}
		WifiInfo iInfo = mWifi.getConnectionInfo();
		mWifi.startScan();

		return iInfo.getRssi();
	}

	/**
	 * Linear search that returns the first scan result with the matching quote-stripped SSID, or
	 * -1.
	 */
	public static int getIndexOfScanResultsBySSid(String ssid,
			ArrayList<ScanResult> list) {
		for (int i = 0; i < list.size(); i++) {
			ScanResult c = list.get(i);
			if (c.SSID.replace("\"", "").equals(ssid)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Exact, case-sensitive match against the configured door list; null gives -1.
	 */
	public static int getIndexOfWifilistBySSid(String ssid) {
		if (ssid == null)
			return -1;
		classes.WIFIList[] wifilist = Pub.getData().wifilist;
		for (int i = 0; i < wifilist.length; i++) {
			if (ssid.equals(wifilist[i].ssid)) {
				return i;
			}
		}
		return -1;
	}

	/*
	 * 发向服务器，给门口机开门
	 */
	public static void openDoorInServer(String equid) {
		// Layout: command at 6..8, door equid at 9, own equid at 33, local IP at 53, area id at
		// 57, username at 61 (leaving 40 bytes).
		final byte[] bb = new byte[101];
		tools.addHeadToBB(bb);
		bb[6] = 119;
		bb[7] = 1;
		bb[8] = 110;
		// 门口机编号
		tools.addEquidToBB(bb, equid, 9);
		// 我的编号
		tools.addEquidToBB(bb, Pub.getData().sysInfo.equid, 33);
		tools.addIpToPos(bb, app.getUdp().localip, 53);// 53 4
		tools.addIntToPos(bb, Pub.getData().sysInfo.areaid, 57);// 57 4
		tools.addGBKToBB(bb, Pub.getData().sysInfo.username, 61);
		if (app.getUdp() != null)
			app.getUdp().sendDataToServerInThread(bb, bb.length, 8302);
	}

	@SuppressLint("NewApi")
	public static void LockScreen(Context context) {
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName componentName = new ComponentName(context,
				LockReceiver.class);
		if (devicePolicyManager.isAdminActive(componentName)) {
			try {
				devicePolicyManager.lockNow();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns "1" once both frames are written, and the failure text on any exception. With wait >
	 * 0 it first polls up to 10 times, every wait/10 ms, for an IP address; 5000 gives 500 ms
	 * steps.
	 */
	public static String opendoorDataSend(Context c, int wait) {
		int p = 0;
		String failMsg = "开门失败";
		try {
			// 检测等待wifi连接
			if (wait > 0) {
				for (int i = 0; i < 10; i++) {

					WifiInfo wifiInfo = ((WifiManager) c
							.getSystemService(Context.WIFI_SERVICE))
							.getConnectionInfo();
					Log.v("wc_UI", "opendoorByWIFI:" + wifiInfo.getIpAddress());
					if (wifiInfo.getIpAddress() != 0) {
						break;
					}

					try {
						Thread.sleep(wait / 10);
					} catch (Exception e) {
						Log.v("wc_UI", e.getMessage());
					}
				}
			}

			// Connects over TCP to doorip on port 5000. Two 18-byte frames are sent 1 s apart,
			// first the open command and then the phone's clock. Each frame is framed by 0x7e at
			// the start and 0x0d at the end.
			Socket s = new Socket(Pub.getData().sysInfo.doorip, 5000);

			s.setSoTimeout(3000);

			DataOutputStream dos = new DataOutputStream(s.getOutputStream());

			byte[] bb = new byte[18];

			bb[0] = 0x7e;

			// 控制指令
			bb[1] = (byte) 0x87;

			bb[2] = 0x31;
			bb[3] = 0x30;

			int areaid = Pub.getData().sysInfo.areaid;
			// 区域编号
			tools.addShortToPos(bb, areaid, 2);

			// Lock id is the room id followed by the sub-device number, written from offset 4.
			final String roomid = Pub.getData().sysInfo.roomid
					+ Pub.getData().sysInfo.subequno;

			// 门锁编号
			tools.addEquidToBB(bb, roomid, 4);
			bb[15] = 0;

			bb[17] = 0x0d;

			// 校验：bb[1]到bb[15]之和，避开0x7e和0x0d
			for (int k = 1; k < 16; p += bb[k] & 0xFF, k++) {
			}

			// The checksum is the low byte of the sum of bytes 1..15. If it equals a frame
			// delimiter (0x7e or 0x0d) it is lowered by one, so 0x0d becomes 0x0c.
			bb[16] = (byte) p;
			if ((bb[16] == 126) | (bb[16] == 13))
				bb[16] = (byte) (-1 + (bb[16] & 255));

			dos.write(bb);
			dos.flush();

			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}

			// 发送当前时间
			bb = new byte[18];

			bb[0] = 0x7e;
			bb[1] = (byte) 0x89;
			bb[2] = 0x31;
			bb[3] = 0x30;

			Date date = new Date();
			String yearstr = date.getYear() + 1900 + "";
			int month = date.getMonth() + 1;
			int day = date.getDate();
			int hour = date.getHours();
			int minute = date.getMinutes();
			int second = date.getSeconds();

			// The four-digit year is split into its first two and last two digits, sent as decimal
			// values in two bytes.
			bb[4] = (byte) Integer.parseInt(yearstr.substring(0, 2), 10);
			bb[5] = (byte) Integer.parseInt(yearstr.substring(2, 4), 10);
			bb[6] = (byte) month;
			bb[7] = (byte) day;
			bb[8] = (byte) hour;
			bb[9] = (byte) minute;
			bb[10] = (byte) second;

			bb[11] = 0;
			bb[12] = 0;
			bb[13] = 0;
			bb[14] = 0;
			bb[15] = 0;

			bb[17] = 0x0d;

			p = 0;
			for (int k = 1; k < 16; p += bb[k] & 0xFF, k++) {
			}

			bb[16] = (byte) p;
			if ((bb[16] == 126) | (bb[16] == 13))
				bb[16] = (byte) (-1 + (bb[16] & 255));

			dos.write(bb);
			dos.flush();

			dos.close();
			s.close();

			return "1";

		} catch (InterruptedIOException e) {
		} catch (Exception e) {
		}

		return failMsg;
	}

}
