/*
 * Groups the app's plain data holders as static nested classes, plus Table, which builds a
 * database table through Pub.getData().sqler and fills it from a JSON array. Most holders are bare
 * public fields that other code reads and writes. SystemInfo can also set its own fields by name
 * through reflection. Table.InsertData reads the current area id from the shared SystemInfo at
 * Pub.getData().sysInfo, so that object should be filled in before area-scoped rows are inserted.
 */
package belnerel.wc.newhome;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnerel.activity.RecordType;

/**
 * 自定义数据类型
 */
public class classes {
	public static class Services {
		public int card;
		public int phone;
		public int opendoor;
		public int bill;
		public int repair;
		public int message;
		public int vote;
		public int shopping;
		public int call;
		public int alarm;
		public int visitor;
	}

	/**
	 * One menu entry with its child entries held in submenus.
	 */
	public static class menu {
		public int menuid;
		public int parentMenuId;
		public String title;
		public String iconname;
		public int isShow;
		public submenu[] submenus;
	}

	public static class submenu {
		public int menuid;
		public String title;
		public String iconname;
		public int isShow;
	}

	public static class serverStatu {
		// 服务地址
		public String serverip;
		// 生命状态最后一次改变的时间
		public long lastchangetime;
	}

	/**
	 * Pairs a table name with its CREATE statement and the ordered column list that InsertData
	 * copies out of each JSON object.
	 */
	public static class Table {
		public String tablename;
		public String creatStr;
		public String[] fields;

		public Table(String t, String[] f, String s) {
			tablename = t;
			fields = f;
			creatStr = s;
		}

		// 创建表结构
		public void CreatTable() {
			// Dropping before the CREATE means every call rebuilds the table empty from creatStr,
			// losing any rows it held.
			Pub.getData().sqler.open(tablename, 1);
			Pub.getData().sqler.sqlexe("DROP TABLE IF EXISTS " + tablename);
			Pub.getData().sqler.sqlexe(creatStr);
		}

		// 创建表
		public void CreatTable2() {
			// Unlike CreatTable, nothing is dropped. Any exception from open or the CREATE is
			// swallowed, so the call never fails; that includes one raised for an already existing
			// table if creatStr lacks IF NOT EXISTS.
			try {
				Pub.getData().sqler.open(tablename, 1);
				Pub.getData().sqler.sqlexe(creatStr);
			} catch (Exception e) {
			}

		}

		// 填充数据
		// inserttype,0-单纯插入，1-清空本小区数据并插入，2-插入或替换
		public int InsertData(JSONObject root, String dataname, int inserttype) throws JSONException {
			// reg ends as the array length, so rows that failed to insert are counted too; an
			// empty array returns 0.
			int reg = 0;
			String sqlhead = "insert ";
			// The mode 1 delete runs before the array is read, so it still happens when dataname
			// is missing and getJSONArray then throws JSONException.
			if (inserttype == 1) {
				Pub.getData().sqler.sqlexe("delete from " + tablename + " where areaid=" + Pub.getData().sysInfo.areaid);
			} else if (inserttype == 2) {
				sqlhead = "insert or replace ";
			}

			JSONArray datas = root.getJSONArray(dataname);
			// Only the record table sets this; for other tables it stays 0.
			int recordtype = 0;
			if (datas.length() > 0) {
				reg = datas.length();
				for (int i = 0; i < datas.length(); i++) {
					try {
						JSONObject data = (JSONObject) datas.get(i);
						String ps = "(";
						String vs = "(";
						// Builds the column list and the value list in step, in fields order. For
						// fields {id,name} and data {"id":"3","name":"O'Neil"} the statement
						// becomes insert into t(id,name) values ('3','O''Neil').
						for (int j = 0; j < fields.length; j++) {
							if (j != 0) {
								ps += ",";
								vs += ",";
							}
							ps += fields[j];
							// Outside the areas table, the areaid column always takes the local
							// area id instead of the JSON value; if reading it throws, -1 is
							// stored.
							if (fields[j].equals("areaid") && !"areas".equals(tablename)) {
								int areaid = -1;
								try {
									areaid = Pub.getData().sysInfo.areaid;
								} catch (Exception e) {
								}
								vs += "'" + areaid + "'";
							} else {
								// 单引号转义，防止拼接SQL出错或被注入
								vs += "'" + data.getString(fields[j]).replace("'", "''") + "'";
								// 如果是存数记录表
								if (tablename.equals("record") && fields[j].equals("recordtype")) {
									// A non-numeric recordtype throws here, and a missing field
									// throws at getString above; either way the catch below skips
									// the whole row.
									recordtype = Integer.parseInt(data.getString(fields[j]), 10);
								}
							}

						}
						ps += ")";
						vs += ")";
						String sql = sqlhead + "into " + tablename + ps + " values " + vs;
						Pub.getData().sqler.sqlexe(sql);
						if (tablename.equals("record")) {
							// Runs once for each record row after sqlexe returns, passing that
							// row's type.
							RecordType.setRecordNum(recordtype, 1, 1);
						}
					} catch (Exception ex) {
						// Per-row failures are only logged, so one bad object does not stop the
						// remaining rows.
						app.log("sql err:" + ex.toString());
					}

				}
			}
			return reg;
		}
	}

	/**
	 * Holds built-in defaults for the local terminal model, UI template, version numbers and
	 * download folder.
	 */
	public static class AppInfo {
		// 本地终端型号(厂家代码，机型代码)
		public String localmodel = "WJY2_";
		public String localmodelname = "示例家园";
		// 本地UI模板编号
		public int uimodel = 1;
		// 本地APP版本号
		public float localVersion = 1.0F;
		// 服务器APP版本号
		public float serverVersion = 2.0F;
		// 升级包下载目录
		public String downloadDir = "ehome/";
	}

	/**
	 * Shared device, account and setting values. String switches such as keepService use "1" for
	 * enabled, which is how txtConvert reads them.
	 */
	public static class SystemInfo {
		public String username;
		public String name;
		public String idcard;
		public String phone;
		public String uid;
		public String password;
		public String roomid;
		/**
		 * InsertData writes this value into every areaid column and deletes by it in mode 1.
		 */
		public int areaid;
		public String areaname;
		public int subequno;
		public String equid;
		// 公告
		public String advnames;
		public String codeMode;
		public String talk_mode;
		// 自动录像
		public int recordauto;
		public String equip;
		public int wifi;
		public int wifimode;
		public int wifishining;
		public int bluetooth;
		public int speaker;
		public int mic;
		public String openfirst;
		public String keepService;
		public String udpMode;
		public String serverMain;
		// 主机服务丢失次数
		public int serverMain_lostTimes;
		public String serverWan;
		public String serverLan;
		public String serverConfirm;
		// 当前主机服务，serverMain或serverWan或serverLan
		public String server;
		public String payment;
		public int reporttime;
		// 是否连接社区服务器0是1已连接,2WAN已连接,3LAN已连接
		public int connectType;
		// 当前可用服务列表
		public String allServers;

		public String ver;

		// 设防状态
		public int defence;
		// 音频编码算法
		public String HF;
		// 音频解码算法
		public String SYN;
		public int MB;
		public String province;
		public String city;
		public String lng;
		public String lat;
		public String langue;
		// 视频通道
		public int video;
		// 开门，接受广播时的打开门磁通道
		public int opendoorIndex;
		// 免扰状态
		public int dndst;

		public String ad2json = "";
		public String ad3json = "";
		public String ad4json = "";
		public String ad5json = "";
		public String ad6json = "";
		public String ad7json = "";
		// 是否在线
		public boolean online;
		public boolean online2;
		// 调试步进，上次上报时间，上次上报回复时间,上次搜索时间
		public String localmac;
		public String doorip = "192.168.4.1";//门口机/网关热点地址，可由sysinfo2改
		public String broadcastip = "255.255.255.255";//网关广播地址，可由sysinfo2改
		public String o2oimg = "http://203.0.113.10:8888/o2o_ec";//商城图片服务器，可由sysinfo2改
		public String promotionimg = "http://192.168.100.160";//促销图片服务器，可由sysinfo2改
		public int tiaoshi_bujie = 0;
		public int lastReportReply;
		public int lastReportReply2;
		public String lastRefTime2;
		public int lastSearchTime;
		public String lastRefTime;
		// 上次短信发送时间
		public int lastsendSmsTime;
		// 是否显示调试信息
		public int isTiaoshi;
		// 菜单位置，0界面顶部，1界面左边
		public String menuPos;

		public String sound_ring;
		public String sound_notice;
		public String sound_key;

		// 按字段名反射赋值，仅支持String和int字段
		public void setValue(String key, String value) {
			try {
				// getField only finds public fields. An unknown key raises NoSuchFieldException,
				// which is printed and ignored. Fields of types other than String and int, such as
				// boolean or long, are left unchanged without error.
				if (SystemInfo.this.getClass().getField(key).getType() == String.class) {
					SystemInfo.this.getClass().getField(key).set(this, value);
				} else if (SystemInfo.this.getClass().getField(key).getType() == int.class) {
					// A non-numeric value throws NumberFormatException, a subclass of
					// IllegalArgumentException. That catch prints it, and the field keeps its old
					// value.
					SystemInfo.this.getClass().getField(key).setInt(this, Integer.parseInt(value, 10));
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Screen metrics together with the shared text sizes and colors.
	 */
	public static class PhoneInfo {
		public float ds;
		public float scaledDensity;
		public float fs;

		public int screenWidth;
		public int screenHeight;
		public int top;

		/**
		 * Converted from 48dp when the object is built, so app.getContext() must already return a
		 * context at that point.
		 */
		public int hh = tools.dip2px(app.getContext(), 48);
		public int th = tools.dip2px(app.getContext(), 48);
		// 字体大小
		public int textsize = 13;
		public int textsize_small = 11;
		public int textsize_big = 16;
		// 文字色
		public int textcolor = 0xFF888888;
		public int textcolor_deep = 0xFF2F2F2F;
		public int textcolor_light = 0xFFAAAAAA;
		// 背景色
		public int backcolor = 0xFF388FE8;
		public int backgroundcolor = 0xFFF1F1F1;
		public int backcolor_l = 0xFF2F4F4F;
	}

	/**
	 * 开门卡片
	 */
	public static class CardHolder {
		// 持卡人
		public String name;
		// 卡编号
		public String cardid;
	}

	/**
	 * 远程主机参数设置内容
	 */
	public static class EquOp {
		// 主设备编号
		public int typeid;
		public String typename;
		// 子设备选项卡标题
		public String title;
		// 子设备数
		public int max;
		public int min;
		public int btn_style;
		// 控制按钮排列数
		public String[] X;
		// 查询码
		public String code_rec;
		// 图形文字控制码
		public String img_item;
		public String name_item;
		public String code_item;
		public String code_1;
		public String code_2;
		// 学习码
		public String code_study;
	}

	/**
	 * 远程主机参数设置内容
	 */
	public static class Equtype {
		// 主设备编号
		public int typeid;
		public String typename;
		// 子设备数
		public EquOp[] equops;
	}

	/**
	 * 远程主机参数
	 */
	public static class RemoteInfo {
		// 当前状态
		public int statu;
		public int lasttime;
		// 远程参数有效时间
		public int time;
		public String equid;
		public boolean getDadong;
		// 按键连接秘钥显示设备
		public String keyboard_equid;
		// 按键连接秘钥显示设备类型区分
		public String keyboard_equtype;
		// 按键连接秘钥显示设备状态
		public boolean keyboard_isWatch;
		// 远程门口机监视信息
		public avFun avfun;

		// 当前主机连接状态，0未激活，1内网，2外网主机，3外网中转
		public int connecttype;
		// 服务器地址
		public String serverip;
		public int port;
		public String ip;
		// 3G网连接状态
		public static boolean is3G = false;
		public int avTag;
	}

	public static class WIFIList {
		// SSID 设备id
		public String equid;
		public String ssid;
		// 连接密码
		public String password;
		public String name;
		public int opendb;
		public int lastopentime;
		/**
		 * Package-private, unlike the neighboring fields, so only code in this package sees the
		 * current reading.
		 */
		short thisRSSI;
		// 上次记录的信号强度
		public int lastRSSI;
	}

	public static class bluetoothList {
		// SSID 设备id
		public String equid;
		public String mac;
		short thisRSSI;
		// 上次记录的信号强度
		public short lastRSSI;
		// 搜到的累计周期
		public int seriesfoundtimes;
		public int lastfoundtime;
		public int opendb;
		public int lastopentime;
	}

	public static class WifiOpenTimeSpan {
		public int stime;
		public int etime;
		public int id;
		public int lefttimes;
		public int timeout;
		boolean isonetime;
	}

	/**
	 * Count for one record type, kept with a change flag.
	 */
	public static class RecordNum {
		public int recordtype;
		public int num;
		public boolean ischanged;
	}
}
