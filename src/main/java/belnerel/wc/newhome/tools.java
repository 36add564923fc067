/*
 * Static helpers shared across the app; most read settings through Pub.getData() or Pub.instance
 * and resources through app.getContext() or a passed Context. The byte helpers come in pairs that
 * write and read at an offset the caller gives in a buffer the caller owns: addIntToPos and
 * getIntFromBB, addShortToPos and getShortFromBB, addIpToPos and getIpFromBB, addGBKToBB and
 * getGBKFromBB, addEquidToBB and getEquidFromBB. Text shown to the user passes through
 * International, which returns it unchanged while the language setting is Chinese. alarmBegin and
 * alarmCancel both build their PendingIntent with getAlarmIntent so that a cancel matches the
 * alarm that was set.
 */
package belnerel.wc.newhome;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;

import belnerel.activity.RecordType;
import belnerel.activity.web0;
import belnerel.service.myBroadcastReceiver;
import belnerel.wc.wjy.R;

/**
 * Static helpers: translation through Langue, screen and resource lookups, the UDP byte packing
 * (little-endian numbers, GBK text, ASCII equids), bitmaps, alarms and Wi-Fi door status.
 */
public class tools {
	/**
	 * Read once when the class loads.
	 */
	public static int sdk = Build.VERSION.SDK_INT;

	/*****************************
	 * Translation: langue "1" is Chinese
	 ******************************/
	static boolean isChinese() {
		// Until sysinfo is read the app is Chinese, the default.
		return Pub.instance == null || Pub.instance.sysInfo == null || Pub.instance.sysInfo.langue == null
				|| "1".equals(Pub.instance.sysInfo.langue);
	}

	public static String International(String s) {
		if (s == null || isChinese())
			return s;
		// Only non-Chinese settings reach the Langue lookup.
		return Langue.en(s);
	}

	public static String International(String s, int group) {
		if (s == null || isChinese())
			return s;
		return Langue.en(s, group);
	}

	public static String[] International(String[] strs) {
		if (strs == null)
			return null;
		// A new array is returned; null elements stay null.
		String[] reg = new String[strs.length];
		for (int i = 0; i < strs.length; i++) {
			reg[i] = International(strs[i]);
		}
		return reg;
	}

	/*****************************
	 * Screen
	 ******************************/
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel for positive values: 3dp at
		// density 1.5 is 4.5 + 0.5, giving 5.
		return (int) (dpValue * scale + 0.5f);
	}

	public static boolean isLANDSCAPE(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int getStatusHeight(Activity activity) {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0)
			return activity.getResources().getDimensionPixelSize(id);
		// 0 when the platform has no status_bar_height dimension.
		return 0;
	}

	// The simple UI is template 2
	public static boolean isUISimple() {
		return Pub.getData().appInfo.uimodel == 2;
	}

	/*****************************
	 * Resources by name
	 ******************************/
	public static int getImageIdByName(String name) {
		if (name == null)
			return 0;
		Context c = app.getContext();
		// getIdentifier gives 0 when no drawable has that name, the same value returned for null.
		return c.getResources().getIdentifier(name, "drawable", c.getPackageName());
	}

	public static String getStringByName(String name) {
		return getStringByName(app.getContext(), name);
	}

	public static String getStringByName(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		// A missing string resource yields an empty string rather than an exception.
		if (id == 0)
			return "";
		return International(context.getResources().getString(id));
	}

	public static View getViewByXml(Context context, int layoutId) {
		// With no parent, layout parameters on the inflated root are not applied; the caller sets
		// them when adding the view.
		return LayoutInflater.from(context).inflate(layoutId, null);
	}

	/*****************************
	 * UDP packing, numbers little-endian
	 ******************************/
	public static void addHeadToBB(byte[] bb) {
		byte[] head = "XXXCID".getBytes(Charset.forName("US-ASCII"));
		// Writes six ASCII bytes at offset 0; bb must be at least six bytes long.
		System.arraycopy(head, 0, bb, 0, head.length);
	}

	public static void addEquidToBB(byte[] bb, String equid, int pos) {
		if (equid == null)
			return;
		byte[] b = equid.getBytes(Charset.forName("US-ASCII"));
		// The copy is cut to the room left after pos, and no terminator is written, so shorter
		// equids rely on zero bytes already in the buffer.
		System.arraycopy(b, 0, bb, pos, Math.min(b.length, bb.length - pos));
	}

	// Returns the number of bytes written
	public static int addGBKToBB(byte[] bb, String s, int pos) {
		if (s == null || pos >= bb.length)
			return 0;
		// GBK uses one byte per ASCII character and two per Chinese character, so "12栋" takes four
		// bytes.
		byte[] b = s.getBytes(Charset.forName("GBK"));
		int len = Math.min(b.length, bb.length - pos);
		System.arraycopy(b, 0, bb, pos, len);
		return len;
	}

	public static void addIntToPos(byte[] bb, int v, int pos) {
		for (int i = 0; i < 4; i++) {
			// Low byte first: 0x12345678 becomes 78 56 34 12. Needs four bytes from pos.
			bb[pos + i] = (byte) (v >> (8 * i));
		}
	}

	public static void addShortToPos(byte[] bb, int v, int pos) {
		bb[pos] = (byte) v;
		// Only the low 16 bits are kept; 8080 becomes 90 1F.
		bb[pos + 1] = (byte) (v >> 8);
	}

	public static void addIpToPos(byte[] bb, String ip, int pos) {
		byte[] b = new byte[4];
		try {
			String[] parts = ip.trim().split("\\.");
			if (parts.length == 4) {
				for (int i = 0; i < 4; i++) {
					int p = Integer.parseInt(parts[i], 10);
					if (p < 0 || p > 255)
						throw new NumberFormatException(ip);
					b[i] = (byte) p;
				}
			}
		} catch (Exception e) {
			b = new byte[4];
		}
		System.arraycopy(b, 0, bb, pos, 4);
	}

	public static void addMacToPos(byte[] bb, String mac, int pos) {
		byte[] b = new byte[6];
		try {
			// Accepts colon or hyphen separators with hexadecimal parts; anything else writes six
			// zero bytes.
			String[] parts = mac.trim().split("[:-]");
			if (parts.length == 6) {
				for (int i = 0; i < 6; i++) {
					b[i] = (byte) Integer.parseInt(parts[i], 16);
				}
			}
		} catch (Exception e) {
			b = new byte[6];
		}
		System.arraycopy(b, 0, bb, pos, 6);
	}

	/*****************************
	 * UDP parsing
	 ******************************/
	// Equid length by type letter: S/H 12, M 8, Z/W 5
	public static int getEquidLen(byte first) {
		switch (first) {
		case 'S':
		case 'H':
			return 12;
		case 'M':
			return 8;
		case 'Z':
		case 'W':
			return 5;
		default:
			// Unknown type letters read up to 20 bytes, cut short by the first zero.
			return 20;
		}
	}

	public static String getEquidFromBB(byte[] bb, int pos) {
		if (pos >= bb.length)
			return "";
		// The length comes from the first byte's letter, so an 'M' equid reads at most 8 bytes,
		// e.g. "M0012012".
		int len = Math.min(getEquidLen(bb[pos]), bb.length - pos);
		int end = 0;
		while (end < len && bb[pos + end] != 0)
			end++;
		return new String(bb, pos, end, Charset.forName("US-ASCII"));
	}

	// GBK text, cut at the first 0
	public static String getGBKFromBB(byte[] bb, int pos, int len) {
		// Reading stops at len, the end of the buffer or the first zero byte, whichever comes
		// first.
		len = Math.min(len, bb.length - pos);
		int end = 0;
		while (end < len && bb[pos + end] != 0)
			end++;
		return new String(bb, pos, end, Charset.forName("GBK"));
	}

	public static int getIntFromBB(byte[] bb, int pos) {
		// Each byte is masked with 0xff so a high bit does not sign-extend; FF FF FF FF reads back
		// as -1.
		return (bb[pos] & 0xff) | ((bb[pos + 1] & 0xff) << 8) | ((bb[pos + 2] & 0xff) << 16)
				| ((bb[pos + 3] & 0xff) << 24);
	}

	public static int getShortFromBB(byte[] bb, int pos) {
		// Unsigned result from 0 to 65535: 90 1F reads as 8080.
		return (bb[pos] & 0xff) | ((bb[pos + 1] & 0xff) << 8);
	}

	public static int getPortFromBB(byte[] bb, int pos) {
		return getShortFromBB(bb, pos);
	}

	public static String getIpFromBB(byte[] bb, int pos) {
		// Bytes are masked so 0xC0 prints as 192, not -64.
		return (bb[pos] & 0xff) + "." + (bb[pos + 1] & 0xff) + "." + (bb[pos + 2] & 0xff) + "."
				+ (bb[pos + 3] & 0xff);
	}

	// MAC of wlan0, else of the first interface with one; throws if none, so callers use WifiInfo
	public static String macAddress() throws SocketException {
		byte[] mac = null;
		NetworkInterface wlan = NetworkInterface.getByName("wlan0");
		if (wlan != null)
			mac = wlan.getHardwareAddress();
		if (mac == null || mac.length != 6) {
			mac = null;
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				byte[] m = nis.nextElement().getHardwareAddress();
				if (m != null && m.length == 6) {
					mac = m;
					break;
				}
			}
		}
		if (mac == null)
			throw new SocketException("no hardware address");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			if (i > 0)
				sb.append(':');
			// Lowercase two-digit hex per byte, e.g. "0a:1b:2c:3d:4e:5f".
			sb.append(String.format("%02x", mac[i] & 0xff));
		}
		return sb.toString();
	}

	/*****************************
	 * Equid as a readable address, e.g. S00120103011 -> 12栋1单元301室1号
	 ******************************/
	public static String equid2equname(String equid) {
		if (equid == null)
			return "";
		boolean cn = isChinese();
		try {
			char t = equid.length() > 0 ? equid.charAt(0) : ' ';
			if ((t == 'S' || t == 'H') && equid.length() == 12) {
				// S and H fields: four digits building, two unit, four room, one station; leading
				// zeros drop when parsed, so 0012 gives 12.
				int build = Integer.parseInt(equid.substring(1, 5), 10);
				int unit = Integer.parseInt(equid.substring(5, 7), 10);
				int room = Integer.parseInt(equid.substring(7, 11), 10);
				int sub = Integer.parseInt(equid.substring(11), 10);
				if (t == 'H')
					return cn ? build + "栋" + unit + "单元" + room + "室门口机"
							: "Door, Room " + room + ", Unit " + unit + ", Building " + build;
				return cn ? build + "栋" + unit + "单元" + room + "室" + sub + "号"
						: "No. " + sub + ", Room " + room + ", Unit " + unit + ", Building " + build;
			} else if (t == 'M' && equid.length() == 8) {
				int build = Integer.parseInt(equid.substring(1, 5), 10);
				int unit = Integer.parseInt(equid.substring(5, 7), 10);
				int sub = Integer.parseInt(equid.substring(7), 10);
				return cn ? build + "栋" + unit + "单元门口机" + sub
						: "Door " + sub + ", Unit " + unit + ", Building " + build;
			} else if (t == 'W' && equid.length() == 5) {
				int no = Integer.parseInt(equid.substring(1), 10);
				return cn ? "围墙机" + no : "Wall station " + no;
			} else if (t == 'Z' && equid.length() == 5) {
				int no = Integer.parseInt(equid.substring(1), 10);
				return cn ? "中心机" + no : "Center " + no;
			}
		} catch (NumberFormatException e) {
		}
		// Unknown letters, wrong lengths and non-numeric fields all return the equid unchanged.
		return equid;
	}

	/*****************************
	 * Phone and ID-card number formats
	 ******************************/
	public static boolean isValid(String type, String value) {
		if (value == null)
			return false;
		if ("phone".equals(type)) {
			// Eleven digits starting with 1.
			return value.matches("1\\d{10}");
		} else if ("idcard".equals(type)) {
			// Eighteen characters with a digit, X or x last, or fifteen digits; only the format is
			// checked.
			return value.matches("\\d{17}[\\dXx]|\\d{15}");
		}
		// Any type other than "phone" or "idcard" is invalid.
		return false;
	}

	public static String md5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] b = md.digest(s.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder(b.length * 2);
			for (int i = 0; i < b.length; i++) {
				// 32 lowercase hex characters; a null input or missing digest ends in the catch
				// and returns "".
				sb.append(String.format("%02x", b[i] & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Opens url in web0 with title, as BaseActivity.toWeb does. Relative "../" links go to the
	 * community server. Returns -1 when there is nothing that can be opened.
	 */
	public static int toLink(Context context, String url, String title) {
		if (url == null || url.trim().length() == 0)
			return -1;
		url = url.trim().replace("../", "http://" + Pub.getData().sysInfo.server + "/");
		// Other schemes and relative links without "../" are refused.
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			return -1;
		try {
			Intent intent = new Intent(context, web0.class);
			intent.putExtra("url", url);
			intent.putExtra("title", title);
			if (!(context instanceof Activity))
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			if (context instanceof Activity)
				app.pageAnim((Activity) context);
		} catch (Exception e) {
			app.log("toLink:" + e.toString());
			return -1;
		}
		return 0;
	}

	/*****************************
	 * Bitmaps
	 ******************************/
	public static Bitmap File2BMP(String path) {
		try {
			return BitmapFactory.decodeFile(path);
		} catch (Exception e) {
			return null;
		}
	}

	// Subsampled to about width pixels wide
	public static Bitmap File2BMP(String path, int width) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			opts.inSampleSize = sampleSize(opts.outWidth, width);
			opts.inJustDecodeBounds = false;
			// Two passes: the first only reads the size into opts, the second decodes with the
			// chosen sampling.
			return BitmapFactory.decodeFile(path, opts);
		} catch (Exception e) {
			return null;
		}
	}

	public static Bitmap Drawable2BMP(Context context, int resId) {
		return Drawable2BMP(context, resId, 0);
	}

	public static Bitmap Drawable2BMP(Context context, int resId, int width) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, opts);
		opts.inSampleSize = sampleSize(opts.outWidth, width);
		opts.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId, opts);
		// decodeResource returns null for resources that are not bitmaps.
		if (bmp == null) {
			// Not a raster resource (shape, vector): draw it at its own size.
			Drawable d = context.getResources().getDrawable(resId);
			// Without an intrinsic size the width falls back to width, or 1; the height then
			// matches the width.
			int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : Math.max(width, 1);
			int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : w;
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			d.setBounds(0, 0, w, h);
			d.draw(canvas);
		}
		return bmp;
	}

	static int sampleSize(int srcWidth, int width) {
		int sample = 1;
		if (width > 0) {
			// Doubles the sample while the halved image stays at least width wide, so the result
			// is never narrower than asked: 1000 px source and width 200 give 4 (250 px). Width 0
			// or less, or an unknown source width, gives 1.
			while (srcWidth / (sample * 2) >= width)
				sample *= 2;
		}
		return sample;
	}

	public static Bitmap setSizeForBitmap(Bitmap bmp, int width) {
		if (bmp == null || width <= 0 || bmp.getWidth() <= 0)
			return bmp;
		// Keeps the aspect ratio: 400x300 scaled to width 200 gives height 150, never less than 1.
		int height = Math.max(1, bmp.getHeight() * width / bmp.getWidth());
		return Bitmap.createScaledBitmap(bmp, width, height, true);
	}

	/*****************************
	 * Calls
	 ******************************/
	// Call timer: mm:ss, h:mm:ss from one hour
	public static String timeToString(int seconds) {
		int h = seconds / 3600;
		int m = (seconds % 3600) / 60;
		int s = seconds % 60;
		// 75 gives "01:15"; 3725 gives "1:02:05".
		if (h > 0)
			return String.format("%d:%02d:%02d", h, m, s);
		return String.format("%02d:%02d", m, s);
	}

	// Link type: 1 LAN, 2 WAN, 3 relay
	public static String getConnecttype(int type) {
		switch (type) {
		case 1:
			return International("内网");
		case 2:
			return International("外网");
		case 3:
			return International("中转");
		default:
			// Any other type has no label.
			return null;
		}
	}

	// Name of the updated section of a server push; menu0 is the record type
	public static String getNoticeName(int menu0, int menu1) {
		// Only menu0 decides the name, through RecordType's "name" parameter.
		return RecordType.getRecordParamsByType(menu0, "name");
	}

	/*****************************
	 * Door station Wi-Fi
	 ******************************/
	// Connected: wifi_statu_on, in range: wifi_statu, else blank. SSID = equid padded with '0' to 10
	public static int[] getEqulistWifi(Context context, String[] equids) {
		if (equids == null)
			return new int[0];
		int[] res = new int[equids.length];
		WifiManager mWifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The scan runs in the background, so getScanResults holds the latest finished scan, which
		// may be older than this call.
		mWifi.startScan();
		ArrayList<ScanResult> list = new ArrayList<ScanResult>();
		if (mWifi.getScanResults() != null)
			list.addAll(mWifi.getScanResults());
		WifiInfo iInfo = mWifi.getConnectionInfo();
		String connectwifissid = "";
		if (iInfo != null && iInfo.getSSID() != null)
			connectwifissid = iInfo.getSSID().replace("\"", "");
		for (int i = 0; i < equids.length; i++) {
			if (equids[i] == null) {
				res[i] = R.drawable.blank;
				continue;
			}
			String wifissid = equids[i];
			// Equids shorter than 10 are padded, e.g. "W0001" becomes "W000100000"; longer ones
			// are compared as they are.
			while (wifissid.length() < 10) {
				wifissid += "0";
			}
			// The connected network wins over one only seen in range; res[i] always matches
			// equids[i].
			if (wifissid.equals(connectwifissid)) {
				res[i] = R.drawable.wifi_statu_on;
			} else if (indexOfStrs(wifissid, list) > -1) {
				res[i] = R.drawable.wifi_statu;
			} else {
				res[i] = R.drawable.blank;
			}
		}
		return res;
	}

	public static int indexOfStrs(String str, ArrayList<ScanResult> list) {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				ScanResult c = list.get(i);
				// Returns the first match only.
				if (c.SSID != null && c.SSID.replace("\"", "").equals(str))
					return i;
			}
		}
		return -1;
	}

	/*****************************
	 * Alarms: a broadcast to myBroadcastReceiver with action tag:id
	 ******************************/
	static PendingIntent getAlarmIntent(Context context, int id, String tag) {
		Intent intent = new Intent(context, myBroadcastReceiver.class);
		// Request code id and action tag:id make each id and tag pair its own PendingIntent, while
		// FLAG_UPDATE_CURRENT reuses one set earlier with the same pair.
		intent.setAction(tag + ":" + id);
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	// mode 0: once at the next hh:mm; mode 1: every day at hh:mm
	public static void alarmBegin(int id, int hour, int minute, int mode, String tag) {
		Context context = app.getContext();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// A time already reached today moves to tomorrow: at 08:30, hour 8 minute 0 fires tomorrow
		// at 08:00.
		if (cal.getTimeInMillis() <= System.currentTimeMillis())
			cal.add(Calendar.DAY_OF_MONTH, 1);
		PendingIntent pi = getAlarmIntent(context, id, tag);
		if (mode == 1)
			am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
		else
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
	}

	public static void alarmCancel(int id, String tag) {
		Context context = app.getContext();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = getAlarmIntent(context, id, tag);
		// The same id and tag rebuild a matching PendingIntent, so this cancels the alarm and then
		// the PendingIntent itself.
		am.cancel(pi);
		pi.cancel();
	}
}
