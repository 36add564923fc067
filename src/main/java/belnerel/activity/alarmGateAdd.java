/*
 * Adds an alarm gateway. The user names it, picks its Wi-Fi network from a scan, picks a router
 * and enters the router password, and GateAddFunc does the joining in a thread. setData works out
 * newid, the id2 the new gateway gets, before the form is built. The static AddSuc, AddFailed and
 * setPBProgress let the worker report back through instance and the handler. Both outcomes insert
 * a myequs row and post message 3, which calls finishWithResult. The SSID the phone was on at
 * start is kept in cur_ssid and handed back to udpfunc in onDestroy.
 */
package belnerel.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import belnerel.activity.Func.GateAddFunc;
import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.menu;
import belnerel.wc.newhome.menu.DialogItemSelected;
import belnerel.wc.newhome.tools;
import belnerel.wc.newhome.udpfunc;
import belnerel.wc.newhome.udpfunc.connectWifiResult;
import belnerel.wc.wjy.R;

import wc.myView.AddView;
import wc.myView.BaseForm;

public class alarmGateAdd extends BaseActivity {

	static alarmGateAdd instance = null;

	boolean isAdding = false;
	/**
	 * Static so the static AddSuc can read it; set in setData.
	 */
	static int newid = 0;

	BaseForm form;
	RelativeLayout pview;
	ProgressBar pb;

	/**
	 * Scan lists shown in the two pickers; getGateList always appends the refresh entry last.
	 */
	String[] gatelist;
	String[] aplist;
	String cur_ssid;

	GateAddFunc addfunc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base);
		instance = this;
		setHandler();
		setFrame();
		setData();
		setHead();
		setBody();
		refHead(headattrs[0]);
	}

	void setHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// Message 1 sets the gateway field to the deep text colour after a successful
				// connect, message 2 carries progress as a string, and message 3 finishes the
				// page.
				switch (msg.what) {
				case 1:
					if (form != null)
						form.getEditTextByIndex(1).setTextColor(app.getUI().textcolor_deep);
					break;
				case 2:
					// Progress is clamped to 0..100 to match pb.setMax(100); for example, 130
					// shows as 100 and -5 as 0.
					int pro = Integer.parseInt((String) msg.obj);
					if (pro < 0)
						pro = 0;
					if (pro > 100)
						pro = 100;
					pb.setProgress(pro);
					break;
				case 3:
					finishWithResult();
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Success stores newid as id2. The caller runs outside this activity, so instance is checked
	 * before posting.
	 */
	public static void AddSuc(String name, String ssid) {
		// quotes are doubled so the values stay single SQL literals
		Pub.getData().sqler.sqlexe("insert into myequs(id2,parent,areaid,type,name,gssid) values(" + newid
				+ ",-1," + Pub.getData().sysInfo.areaid + ",'G','" + String.valueOf(name).replace("'", "''")
				+ "','" + String.valueOf(ssid).replace("'", "''") + "')");
		if (instance != null)
			instance.sendmsg(3, null, 500);
	}

	/**
	 * Failure stores the row with no id2 value; a null name or SSID is written as the text null by
	 * String.valueOf.
	 */
	public static void AddFailed(String name, String ssid) {
		Pub.getData().sqler
				.sqlexe("insert into myequs(parent,areaid,type,name,gssid) values(-1,"
						+ Pub.getData().sysInfo.areaid + ",'G','" + String.valueOf(name).replace("'", "''")
						+ "','" + String.valueOf(ssid).replace("'", "''") + "')");
		if (instance != null)
			instance.sendmsg(3, null, 500);
	}

	/**
	 * Progress is sent as text, which handler case 2 parses back into an int.
	 */
	public static void setPBProgress(int pro) {
		if (instance != null)
			instance.sendmsg(2, pro + "", 0);
	}

	void setData() {
		pagenum = 1;
		headattrs = new HeadAttr[pagenum];
		for (int i = 0; i < pagenum; i++) {
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame = new String[] { "back", null, null };
			headattrs[i].title = tools.International("添加报警网关");
		}
		// Only the gateway list is filtered by SSID prefix; the router list keeps every network.
		gatelist = getGateList(true);
		aplist = getGateList(false);
		cur_ssid = udpfunc.getConnectSSid(this);

		Pub.getData().sqler.open("myequs", 1);
		Pub.getData().sqler.rsqlr("SELECT id2 from myequs where areaid='"
				+ Pub.getData().sysInfo.areaid + "' and type='G' order by id2");
		// Walks the area's gateway id2 values in ascending order while they equal 0, 1, 2 and so
		// on. For example, ids 0,1,3 stop at 3 and give newid 2, and no rows give 0.
		newid = 0;
		while (Pub.getData().sqler.cursor.moveToNext()) {
			int id = Pub.getData().sqler.cursor.getInt(0);
			if (id != newid) {
				break;
			} else {
				newid++;
			}
		}
	}

	void setBody() {
		pview = (RelativeLayout) findViewById(R.id.pview);
		int margintop = bodytop;
		form = new BaseForm(this);
		rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlparams.topMargin = margintop;
		form.setLayoutParams(rlparams);
		BaseForm.Attr attr = form.getAttr();
		attr.num = 5;
		attr.names = tools.International(new String[] { "名称", "网关", "", "SSID", "密码" });
		attr.hits = tools.International(new String[] { "自定义名称", "点击连接报警网关", "将网关连接至您的路由器", "点击选择路由器",
				"路由器密码" });
		attr.values = tools.International(new String[] { "", "", "", "", "" });
		form.setAttr(attr);
		// Index 2 is a read-only hint line between the gateway and router fields.
		form.getEditTextByIndex(2).setEnabled(false);
		form.getEditTextByIndex(2).setHintTextColor(app.getUI().backcolor);

		// The gateway and SSID fields take no keyboard focus, so a tap opens the picker instead.
		form.getEditTextByIndex(1).setFocusableInTouchMode(false);
		form.getEditTextByIndex(1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAlarmGate();
			}
		});
		form.getEditTextByIndex(3).setFocusableInTouchMode(false);
		form.getEditTextByIndex(3).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAp();
			}
		});
		pview.addView(form);

		// Each form field is counted as 5 * dp10 tall, and the progress bar and button are placed
		// below that height.
		margintop += dp10 * 5 * form.getAttr().num;
		// Add Progressbar
		pb = AddView.getInstance().AddProgressBarInRelative(this, pview, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.MATCH_PARENT, dp1 * 4,
				dp10, margintop + dp10 * 2);
		margintop += dp10 * 4;
		pb.setMax(100);

		// Add Btn
		Button btn = AddView.getInstance().AddButtonInRelative(this, pview, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.MATCH_PARENT,
				dp10 * 5, dp10, margintop + dp10);
		margintop += dp10 * 6;
		btn.setText(tools.International("添加"));
		btn.setBackgroundResource(R.drawable.btn_style_login);
		btn.setTextColor(0xffffffff);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addAlarmGateBegin();
			}
		});
	}

	public void addAlarmGateBegin(){
		String name = form.getEditTextByIndex(0).getText().toString();
		String alarmgate = form.getEditTextByIndex(1).getText().toString();
		String ap = form.getEditTextByIndex(3).getText().toString();
		String password = form.getEditTextByIndex(4).getText().toString();
		// Fields are checked in form order, and only the first empty one is reported.
		if ("".equals(name))
			app.alert(tools.International("请填写名称"));
		else if("".equals(alarmgate))
			app.alert(tools.International("请选择报警网关"));
		else if("".equals(ap))
			app.alert(tools.International("请选择路由器"));
		else if("".equals(password))
			app.alert(tools.International("请填写密码"));
		else{
			addfunc=GateAddFunc.getInstance();
			// The phone must already be on the chosen gateway's network before the worker starts
			// with newid and the progress bar.
			if(!udpfunc.isConnectToWifi(alarmGateAdd.this, alarmgate,"")){
				app.alert(tools.International("未连上报警网关，请重新选择"));
			}else{
				addfunc.AddAlarmGateInThread(newid,name,alarmgate,ap,password,pb);
			}
		}
	}
	public void selectAlarmGate() {
		gatelist = getGateList(true);
		menu.select(this, tools.International("选择您的报警网关"), gatelist,
				new DialogItemSelected() {
					@Override
					public void onItemClick(DialogInterface dialog, int which) {
						// Any entry but the last is a gateway; the last is the refresh entry,
						// which rescans and reopens the picker.
						if (which >= 0 && which < gatelist.length - 1) {
							// The light colour marks a pending connection until message 1 sets the
							// deep colour.
							form.getEditTextByIndex(1).setTextColor(app.getUI().textcolor_light);
							form.getEditTextByIndex(1).setText(gatelist[which]);
							udpfunc.connectToWifiInThread(alarmGateAdd.this,gatelist[which],new connectWifiResult(){
								@Override
								public void onSuccess(String result, String equid) {
									if(alarmGateAdd.instance != null)
										alarmGateAdd.instance.sendmsg(1, null,0);
								}
								@Override
								public void onFailed(String result, String equid) {
									app.alert(tools.International("连接失败，请重新连接您的报警网关"));
								}
							});
						} else if (which == gatelist.length - 1) {
							selectAlarmGate();
						}
					}
				});
	}

	public void selectAp() {
		aplist = getGateList(false);
		menu.select(this, tools.International("选择您的路由器"), aplist,
				new DialogItemSelected() {
					@Override
					public void onItemClick(DialogInterface dialog, int which) {
						if (which >= 0 && which < aplist.length - 1) {
							form.getEditTextByIndex(3).setText(aplist[which]);
						} else if (which == aplist.length - 1) {
							selectAp();
						}
					}
				});
	}

	/**
	 * Turns Wi-Fi on if it is off and requests a scan, but reads getScanResults at once, so the
	 * list holds whatever results the system already has. With needFilter, only SSIDs longer than
	 * four characters that start with G, with nuap, or with home in any letter case are kept; for
	 * example, GW01 is dropped as too short while G1234 stays. Quotes are removed, and names left
	 * empty are skipped.
	 */
	public String[] getGateList(boolean needFilter) {
		WifiManager mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!mWifi.isWifiEnabled()) {
			mWifi.setWifiEnabled(true);
		}
		mWifi.startScan();
		ArrayList<ScanResult> list = (ArrayList<ScanResult>) mWifi.getScanResults();
		ArrayList<String> list2 = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			ScanResult wifi = list.get(i);
			String ssid = wifi.SSID;
			if (ssid == null)
				continue;
			if (needFilter
					&& (ssid.length() <= 4
							|| (!ssid.substring(0, 1).equals("G") && !ssid.substring(0, 4).equals("nuap") && !ssid
									.substring(0, 4).toLowerCase().equals("home")))) {

			} else {
				ssid = ssid.replace("\"", "");
				if (!ssid.equals(""))
					list2.add(ssid);
			}
		}
		list2.add(tools.International("刷新列表"));
		return list2.toArray(new String[list2.size()]);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passes the SSID the phone was on when the page opened back to udpfunc, then releases the
		// worker.
		if(cur_ssid!=null){
			udpfunc.isConnectToWifi(this,cur_ssid,"");
		}
		if(addfunc!=null){
			addfunc.release();
			addfunc = null;
		}
	}
}
