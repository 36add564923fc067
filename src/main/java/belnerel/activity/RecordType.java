package belnerel.activity;

import android.database.Cursor;
import android.text.Html;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belnerel.wc.newhome.DatabaseOpenHelper;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.classes;
import belnerel.wc.newhome.tools;

/**
 * Record types (name, icon, colour), how a record row reads, and the unread counts per type kept
 * in Pub.recordNums and table recordnum.
 * Columns of a record: stime when it happened, etime when it was handled; from1/from2 who sent it
 * (the door for a photo record, the card and holder for a card opening, the category in from2 for
 * an alarm); to1/to2 whom it concerns (the door in to1 for door openings, the handler in to2 for
 * repairs and complaints, "1" in to2 for a false alarm); result "" or "0" while waiting, else the
 * handling result; note1 the text (HTML), whose first img is the record's picture.
 */
public class RecordType {
	// Index = recordtype: 1 alarm and 3 repair as the code uses them, the rest in the order of
	// Langue's list. Any other type is shown as type 0, 消息.
	static String[] names = { "消息", "报警", "物业通知", "报修记录", "留影记录", "手机开门记录", "刷卡开门记录", "投诉反馈", "政府信息", "业委会信息" };
	static String[] iconames = { "消", "警", "通", "修", "影", "开", "卡", "诉", "政", "业" };
	static int[] bgcolors = { 0xFF388FE8, 0xFFFF3300, 0xFF2FA8A0, 0xFFFF9900, 0xFF9966CC, 0xFF33AA66, 0xFF00A0A0,
			0xFFE85A8F, 0xFFCC3333, 0xFF3366CC };

	public static String getRecordParamsByType(int recordtype, String key) {
		int i = recordtype >= 0 && recordtype < names.length ? recordtype : 0;
		if ("name".equals(key)) {
			return tools.International(names[i], 3);
		} else if ("iconame".equals(key)) {
			return iconames[i];
		} else if ("bgcolor".equals(key)) {
			return String.valueOf(bgcolors[i]);
		}
		return "";
	}

	/*****************************
	 * Unread counts
	 ******************************/
	// mode 1 adds num to the unread count of recordtype, any other mode sets it to num
	public static void setRecordNum(int recordtype, int num, int mode) {
		classes.RecordNum recordnum = findRecordNum(recordtype, true);
		if (mode == 1) {
			recordnum.num += num;
		} else {
			recordnum.num = num;
		}
		recordnum.ischanged = true;
		Pub.getData().sqler.sqlexe("insert or replace into recordnum(areaid,recordtype,num) values(?,?,?)",
				new Object[] { Pub.getData().sysInfo.areaid, recordtype, recordnum.num });
	}

	public static int getRecordNum(Cursor cursor) {
		classes.RecordNum recordnum = findRecordNum(getType(cursor), false);
		return recordnum == null ? 0 : recordnum.num;
	}

	public static int getAllRecordNum() {
		int num = 0;
		ArrayList<classes.RecordNum> list = getRecordNums();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).num > 0)
				num += list.get(i).num;
		}
		return num;
	}

	public static void clearRecordNum() {
		ArrayList<classes.RecordNum> list = getRecordNums();
		for (int i = 0; i < list.size(); i++) {
			list.get(i).num = 0;
			list.get(i).ischanged = true;
		}
		Pub.getData().sqler.sqlexe("update recordnum set num=0 where areaid=?",
				new Object[] { Pub.getData().sysInfo.areaid });
	}

	static ArrayList<classes.RecordNum> getRecordNums() {
		if (Pub.getData().recordNums == null) {
			Pub.getData().recordNums = new ArrayList<classes.RecordNum>();
		}
		return Pub.getData().recordNums;
	}

	static classes.RecordNum findRecordNum(int recordtype, boolean create) {
		ArrayList<classes.RecordNum> list = getRecordNums();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).recordtype == recordtype)
				return list.get(i);
		}
		if (!create)
			return null;
		classes.RecordNum recordnum = new classes.RecordNum();
		recordnum.recordtype = recordtype;
		list.add(recordnum);
		return recordnum;
	}

	/*****************************
	 * Door names and dates
	 ******************************/
	/**
	 * The door's name in table opendoor for the current area, or the equid itself. A helper of its
	 * own is used, so the shared sqler cursor a caller may be reading stays open.
	 */
	public static String getNameByEquid(String equid, boolean withEquid) {
		if (equid == null)
			return "";
		String name = null;
		DatabaseOpenHelper.DBHelper helper = new DatabaseOpenHelper().new DBHelper();
		try {
			Cursor c = helper.getReadableDatabase().query("opendoor", new String[] { "equname" },
					"areaid=? and equid=?", new String[] { String.valueOf(Pub.getData().sysInfo.areaid), equid },
					null, null, null);
			if (c.moveToNext())
				name = c.getString(0);
			c.close();
		} catch (Exception e) {
		} finally {
			helper.close();
		}
		if (name == null || name.length() == 0)
			return equid;
		return withEquid ? name + "(" + equid + ")" : name;
	}

	static Date parseTime(String time) {
		time = time.trim().replace('/', '-').replace('T', ' ');
		String[] formats = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (int i = 0; i < formats.length; i++) {
			try {
				return new SimpleDateFormat(formats[i]).parse(time);
			} catch (ParseException e) {
			}
		}
		return null;
	}

	// 今天, 昨天, 前天, else the date yyyy-MM-dd
	public static String getDateByTime(String time) {
		if (time == null)
			return "";
		Date d = parseTime(time);
		if (d == null)
			return time.split(" ")[0];
		Calendar day = Calendar.getInstance();
		day.setTime(d);
		Calendar today = Calendar.getInstance();
		int[] fields = { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND };
		for (int i = 0; i < fields.length; i++) {
			day.set(fields[i], 0);
			today.set(fields[i], 0);
		}
		long days = Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / 86400000.0);
		if (days == 0)
			return tools.International("今天", 3);
		else if (days == 1)
			return tools.International("昨天", 3);
		else if (days == 2)
			return tools.International("前天", 3);
		return new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	/*****************************
	 * A record row
	 ******************************/
	static String col(Cursor cursor, String name) {
		int i = cursor.getColumnIndex(name);
		if (i < 0 || cursor.isNull(i))
			return "";
		return cursor.getString(i);
	}

	static int getType(Cursor cursor) {
		try {
			return Integer.parseInt(col(cursor, "recordtype").trim(), 10);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static boolean isHandled(Cursor cursor) {
		String result = col(cursor, "result");
		return result.length() > 0 && !"0".equals(result);
	}

	public static String getRecordTitle(Cursor cursor) {
		return getRecordParamsByType(getType(cursor), "name");
	}

	public static String getIconame(Cursor cursor) {
		return getRecordParamsByType(getType(cursor), "iconame");
	}

	public static String getBgcolor(Cursor cursor) {
		return getRecordParamsByType(getType(cursor), "bgcolor");
	}

	// Day and time of the record, e.g. 今天 09:30
	public static String getRecordStr1(Cursor cursor) {
		String stime = col(cursor, "stime");
		Date d = parseTime(stime);
		if (d == null)
			return stime;
		return getDateByTime(stime) + " " + new SimpleDateFormat("HH:mm").format(d);
	}

	// "r": the user's own record (a door he opened, a repair or complaint still waiting); "l": the rest
	public static String getRecordPos(Cursor cursor) {
		int type = getType(cursor);
		if (type == 5 || ((type == 3 || type == 7) && !isHandled(cursor)))
			return "r";
		return "l";
	}

	// The picture of the record: the src of the first img in note1, or ""
	public static String getRecordImage(Cursor cursor) {
		Matcher m = Pattern.compile("<img[^>]*?src\\s*=\\s*['\"]?([^'\"\\s>]+)", Pattern.CASE_INSENSITIVE)
				.matcher(col(cursor, "note1"));
		if (!m.find())
			return "";
		return m.group(1).replace("../", "http://" + Pub.getData().sysInfo.server + "/");
	}

	/**
	 * The text of a record: the full HTML for the chat bubble, or one plain line for the record
	 * list.
	 */
	public static String getRecordContent(Cursor cursor, boolean full) {
		int type = getType(cursor);
		String stime = col(cursor, "stime");
		String from1 = col(cursor, "from1");
		String from2 = col(cursor, "from2");
		String to1 = col(cursor, "to1");
		String to2 = col(cursor, "to2");
		String result = col(cursor, "result");
		String note = col(cursor, "note1").replaceAll("(?i)<img[^>]*>", "");
		boolean handled = isHandled(cursor);
		String s;
		switch (type) {
		case 1:
			String falseAlarm = tools.International("1".equals(to2) ? "误报" : "非误报", 3);
			if (!handled) {
				s = from2 + tools.International("报警，未处理", 3);
				if (full)
					s += "<br/>" + tools.International("报警时间：", 3) + stime + "<br/>"
							+ tools.International("报警类别：", 3) + from2;
			} else if (!full) {
				s = from2 + tools.International("报警，已处理，", 3) + falseAlarm;
			} else {
				s = tools.International("您的报警已处理。", 3) + "<br/>" + tools.International("报警时间：", 3) + stime
						+ "<br/>" + tools.International("报警类别：", 3) + from2 + "<br/>"
						+ tools.International("是否误报：", 3) + falseAlarm + "<br/>"
						+ tools.International("处理结果：", 3) + result;
			}
			break;
		case 3:
			if (!handled) {
				s = (full ? tools.International("报修时间：", 3) + stime + "<br/>" + tools.International("报修内容：", 3) : "")
						+ note + tools.International("，等待处理", 3);
			} else if (!full) {
				s = tools.International("您的报修已处理。", 3);
			} else {
				s = tools.International("您的报修已处理。", 3) + "<br/>" + tools.International("报修时间：", 3) + stime
						+ "<br/>" + tools.International("报修内容：", 3) + note + "<br/>"
						+ tools.International("处理人员：", 3) + to2 + "<br/>"
						+ tools.International("处理方案：", 3) + result;
			}
			break;
		case 7:
			s = note;
			if (handled)
				s += "<br/>" + tools.International("处理结果：", 3) + result;
			break;
		case 5:
		case 6:
			s = tools.International(to1.startsWith("W") ? "打开围墙机" : "打开单元门口机", 3) + " "
					+ getNameByEquid(to1, false);
			if (type == 6)
				s = (from2.length() > 0 ? from2 : from1) + " " + s;
			break;
		case 4:
			s = getNameByEquid(from1, false);
			if (note.length() > 0)
				s += (s.length() > 0 ? "<br/>" : "") + note;
			break;
		default:
			s = note;
			break;
		}
		if (!full)
			s = Html.fromHtml(s).toString().replace('\n', ' ').trim();
		return s;
	}
}
