package belnerel.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.HttpRequest;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.menu;
import belnerel.wc.newhome.tools;
import belnerel.wc.newhome.udpfunc;
import belnerel.wc.wjy.R;

import wc.myView.AddView;

/**
 * Province -> city -> community picker, opened by locationToArea for a result. Choosing a
 * community selects it on the server (SelectArea "true"), stores it in table areas and returns
 * RESULT_OK.
 *
 * Extras: cid and city (cid > 0 starts at the communities of that city), search1/search2
 * (a province/city name that is opened at once when it is in the list).
 *
 * Server replies (ints little-endian, names GBK, zero-padded to 40 bytes). Each reply is the
 * request echoed with [7]=2, followed by a count byte and count entries of 44 bytes
 * (int id + 40-byte name):
 *   0x77/0x72 city list, 13-byte request: [0..5] "XXXCID", [6]=0x77, [7]=2, [8]=0x72,
 *     [9..12] int cid as sent (0 = provinces, else a province id: its cities),
 *     [13] count, entry i at 14+44*i: int id, then name at 18+44*i.
 *   0xD7 community list, 53-byte request: [0..5] "XXXCID", [6]=0xD7, [7]=2,
 *     [8..11] int city id as sent, [12..52] city name as sent,
 *     [53] count, entry i at 54+44*i: int areaid, then name at 58+44*i.
 * On a send timeout Udp hands back the request itself ([7]=1); it is shown as a failure.
 */
public class city extends BaseActivity {
	static city instance;
	RelativeLayout pview;
	int level;	// 0 provinces, 1 cities, 2 communities
	int[] ids = new int[3];	// the id requested at each level
	String[] names = new String[3];	// the title of each level
	ArrayList<ArrayList<Object[]>> lists = new ArrayList<ArrayList<Object[]>>();
	String[] search = new String[2];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base);
		instance = this;
		setFrame();
		setHead();
		setData();
		setHandler();
		refHead(headattrs[0]);
		pview = (RelativeLayout) findViewById(R.id.pview);
		int cid = getIntent().getIntExtra("cid", 0);
		String cname = getIntent().getStringExtra("city");
		if (cid > 0) {
			open(2, cid, cname == null ? "" : cname);
		} else {
			open(0, 0, tools.International("选择省份"));
		}
	}

	void setData() {
		pagenum = 1;
		headattrs = new HeadAttr[pagenum];
		headattrs[0] = new HeadAttr();
		headattrs[0].iconame = new String[] { "back", null, null };
		headattrs[0].title = tools.International("添加小区");
		search[0] = getIntent().getStringExtra("search1");
		search[1] = getIntent().getStringExtra("search2");
	}

	/** Asks the server for the list of one level. */
	void open(int lv, int id, String name) {
		level = lv;
		ids[lv] = id;
		names[lv] = name;
		while (lists.size() > lv) {
			lists.remove(lists.size() - 1);
		}
		setBaseTitle(name);
		showText(tools.International("正在加载..."), false);
		if (lv == 2) {
			udpfunc.getAreaidFrom(id, name);
		} else {
			udpfunc.getCityFrom(id);
		}
	}

	void showText(String txt, boolean retry) {
		pview.removeAllViews();
		TextView tv = AddView.getInstance().AddTextViewInRelative(this, pview, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.MATCH_PARENT, dp10 * 5, 0, bodytop);
		tv.setPadding(dp10, 0, dp10, 0);
		tv.setTextColor(app.getUI().textcolor_deep);
		tv.setText(txt);
		if (retry) {
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					open(level, ids[level], names[level]);
				}
			});
		}
	}

	/** Shows the list of the current level; entries are {Integer id, String name}. */
	void showList(ArrayList<Object[]> list) {
		if (list.size() == 0) {
			showText(tools.International("暂无数据"), false);
			return;
		}
		pview.removeAllViews();
		int top = bodytop;
		for (Object[] e : list) {
			TextView tv = AddView.getInstance().AddTextViewInRelative(this, pview, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.MATCH_PARENT, dp10 * 5, 0, top);
			top += dp10 * 5 + dp1;
			tv.setPadding(dp10, 0, dp10, 0);
			tv.setBackgroundResource(R.drawable.btn_style100);
			tv.setTextColor(app.getUI().textcolor_deep);
			tv.setText((String) e[1]);
			tv.setTag(e);
			tv.setClickable(true);
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Object[] e = (Object[]) v.getTag();
					choose((Integer) e[0], (String) e[1]);
				}
			});
		}
	}

	void choose(final int id, final String name) {
		if (level < 2) {
			open(level + 1, id, name);
			return;
		}
		menu.MsgBox(this, "提示", tools.International("确定添加小区") + " " + name, new menu.DialogCloseing() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 1) {
					addArea(id, name);
				}
			}
		});
	}

	/** Selects the community on the server and stores it as locationToArea lists it. */
	void addArea(final int areaid, final String areaname) {
		Pub.getData().httpRequest.SelectArea(areaid, "true", new HttpRequest.HttpResult() {
			@Override
			public void onSuccess(JSONObject root) {
				try {
					String roomid = root.getString("roomid");
					int subequno = 0;
					if ("".equals(roomid)) {
						roomid = "9999010101";
					} else {
						subequno = Integer.parseInt(root.getString("subequ"), 10);
					}
					Pub.getData().sqler.sqlexe("insert or replace into areas(areaid,areaname) values(?,?)", new Object[] { areaid, areaname });
					Pub.getData().sysInfo.areaid = areaid;
					Pub.getData().sysInfo.areaname = areaname;
					Pub.getData().sysInfo.roomid = roomid;
					Pub.getData().sysInfo.subequno = subequno;
					Pub.getData().sysInfo.equid = "S" + roomid + subequno;
					Pub.getData().setSysInfo("areaid", areaid + "");
					Pub.getData().setSysInfo("areaname", areaname);
					Pub.getData().setSysInfo("subequno", subequno + "");
					Pub.getData().setSysInfo("roomid", roomid);
					Pub.getData().readSysInfoReftime(areaid);
					app.getInstance().ref();
					app.getInstance().getUserInfo();
					sendmsg2(3, null, 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed() {
			}
		});
	}

	/** 0x77/0x72 reply (or its request on timeout), from the Udp thread. */
	public static void cityGot(byte[] rbb, int len) {
		got(rbb, len, 13, 9, 1);
	}

	/** 0xD7 reply (or its request on timeout), from the Udp thread. */
	public static void areaGot(byte[] rbb, int len) {
		got(rbb, len, 53, 8, 2);
	}

	static void got(byte[] rbb, int len, int countpos, int idpos, int what) {
		city c = instance;
		if (c == null || c.handler == null) {
			return;
		}
		Message msg = new Message();
		msg.arg1 = tools.getIntFromBB(rbb, idpos);
		if ((rbb[7] & 0x03) != 2) {
			msg.what = -what;
		} else {
			ArrayList<Object[]> list = new ArrayList<Object[]>();
			int n = len > countpos ? rbb[countpos] & 0xff : 0;
			for (int i = 0; i < n && countpos + 1 + 44 * (i + 1) <= len; i++) {
				int pos = countpos + 1 + 44 * i;
				list.add(new Object[] { tools.getIntFromBB(rbb, pos), tools.getGBKFromBB(rbb, pos + 4, 40).trim() });
			}
			msg.what = what;
			msg.obj = list;
		}
		c.handler.sendMessage(msg);
	}

	void setHandler() {
		handler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case -1:	// no reply to a city or community request
				case -2:
				case 1:	// province or city list
				case 2:	// community list
					if ((Math.abs(msg.what) == 2) != (level == 2) || msg.arg1 != ids[level] || lists.size() > level) {
						break;
					}
					if (msg.what < 0) {
						showText(tools.International("获取失败，点击重试"), true);
						break;
					}
					ArrayList<Object[]> list = (ArrayList<Object[]>) msg.obj;
					lists.add(list);
					showList(list);
					if (level < 2) {
						String s = search[level];
						search[level] = null;
						if (s != null && s.length() > 0) {
							for (Object[] e : list) {
								String name = (String) e[1];
								if (name.length() > 0 && (name.startsWith(s) || s.startsWith(name))) {
									choose((Integer) e[0], name);
									break;
								}
							}
						}
					}
					break;
				case 3:	// community added
					setResult(RESULT_OK, new Intent());
					finish();
					overridePendingTransition(R.anim.none, R.anim.slide_out_right);
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	public static void sendmsg2(int what, Object obj, int delay) {
		if (instance != null) {
			instance.sendmsg(what, obj, delay);
		}
	}

	/** Steps back one level, or leaves at the first. */
	void back() {
		if (level > 0 && lists.size() >= level) {
			level--;
			while (lists.size() > level + 1) {
				lists.remove(lists.size() - 1);
			}
			setBaseTitle(names[level]);
			showList(lists.get(level));
		} else {
			finish();
			overridePendingTransition(R.anim.none, R.anim.slide_out_right);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.headleft) {
			back();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}
}
