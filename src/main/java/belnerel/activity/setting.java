/*
 * Shows a settings screen with three tabs (system, door opening, personal), drawn as a segmented
 * bar above one shared list. setPage marks the chosen tab, setdata refills listitems for that tab
 * from sysinfo, and the list, created once and then refreshed, draws each row through getView1.
 * Row clicks and plus/minus taps change the shared Pub.getData().sysInfo, mostly through
 * setSysinfoByName, which also hands each value to Pub.getData().setSysInfo, then redraw the list.
 * Some keys start further work: the keep-run alarm and service, a device-admin request, an
 * activity restart, or the Wi-Fi distance dialog, whose background thread polls signal strength
 * into the seek bar until threadtag_setwifi is cleared.
 */
package belnerel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import belnerel.service.LockReceiver;
import belnerel.service.Service1;
import belnerel.service.myBroadcastReceiver;
import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.classes;
import belnerel.wc.newhome.menu;
import belnerel.wc.newhome.tools;
import belnerel.wc.newhome.txtConvert;
import belnerel.wc.newhome.udpfunc;
import belnerel.wc.wjy.R;

import wc.list.ListView2;
import wc.list.ListView2.ListItem1;
import wc.myView.BaseSeekBar;
import wc.myView.MyAnimation;

@SuppressLint("NewApi")
public class setting extends BaseActivity {
	Context context;
	LinearLayout subhead;
	String[] titles;
	int headh;
	/**
	 * Static reference to the latest instance created, assigned in onCreate.
	 */
	static setting instance;
	ListView3 listview;
	/**
	 * Backs the list view; setdata clears and refills this same object, so the list built around
	 * it in setPage keeps seeing current rows.
	 */
	ArrayList<ListItem1> listitems;
	/**
	 * Index of the selected tab, which is also the child index in subhead; onCreate overwrites the
	 * -1 from the intent extra before any page is built.
	 */
	int pageindex = -1;
	public classes.SystemInfo sysinfo;
	/**
	 * SSID that was connected when automatic opening was switched on, or when onCreate ran;
	 * switching it off reconnects to this SSID and then clears it.
	 */
	static String CurSSid;
	/**
	 * SSID connected just before the distance dialog opens; closing the dialog reconnects to it.
	 */
	String curSSid;
	Dialog dialog;
	/**
	 * Loop flag for the signal-polling thread; volatile so the loop sees the UI thread clear it.
	 */
	volatile boolean threadtag_setwifi;

	/**
	 * Values for ListItem1.int1, which decide the control getView1 draws and how a click acts:
	 * NONE shows no control, ON shows a switch toggled by a row click, ADD shows plus and minus
	 * images handled in onClick.
	 */
	class BUTTONTYPE {
		public static final int NONE = 0;
		public static final int ON = 1;
		public static final int ADD = 2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		context = this;
		instance = this;
		// Defaults to the first tab when the extra is absent.
		pageindex = this.getIntent().getIntExtra("pageindex", 0);
		this.setFrame();
		setDataAndBody();
		setHead();
		this.refHead(headattrs[0]);
		// setPage already scrolled to the first row while building the page; this moves the list
		// to its last row instead.
		listview.setSelection(listview.getCount() - 1);

		// Recorded so that switching automatic opening off can return to this network.
		CurSSid = udpfunc.getConnectSSid(context);
		Intent i1 = new Intent(context, myBroadcastReceiver.class);
		i1.setAction("keeprun:100000");
		// With FLAG_NO_CREATE, getBroadcast returns null rather than creating anything, so this
		// only logs whether a matching broadcast with request code 100000 and this action already
		// exists.
		PendingIntent sender1 = PendingIntent.getBroadcast(this, 100000, i1,
				PendingIntent.FLAG_NO_CREATE);
		if (sender1 != null)
			app.log("正在运行的闹钟：" + sender1.toString());
		else
			app.log("正在运行的闹钟：" + null);
	}

	void setDataAndBody() {
		// A single header page; its left and right icons reach onClick as headleft and headright.
		pagenum = 1;

		headattrs = new HeadAttr[pagenum];
		for (int i = 0; i < pagenum; i++) {
			headattrs[i] = new HeadAttr();

			headattrs[i].iconame = new String[] { "back", null, "menu" };
			headattrs[i].title = tools.International("设置");
		}
		// sysinfo refers to the same object that setSysinfoByName and onClick change, so rows
		// built from it show the current values.
		sysinfo = Pub.getData().sysInfo;
		// The tab bar must exist before setPage, which reads its children.
		setSubHead();
		setPage(pageindex);
	}

	void setSubHead() {
		titles = tools.International(new String[] { "系统设置", "开门设置", "个性设置" });

		subhead = new LinearLayout(context);
		subhead.setId(201605061);
		headh = app.getInstance().ui.hh;
		rlparams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, app.getInstance().ui.hh);
		// The tab bar sits at bodytop over the list, which also starts at bodytop; setPage later
		// brings the tab bar to the front.
		rlparams.topMargin = bodytop;
		subhead.setLayoutParams(rlparams);

		subhead.setPadding(app.getInstance().ui.hh, app.getInstance().ui.hh / 5,
				app.getInstance().ui.hh, app.getInstance().ui.hh / 5);
		subhead.setBackgroundColor(app.getInstance().ui.backcolor);
		rview.addView(subhead);

		TextView tv = new TextView(context);
		llparams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		llparams.weight = 1;
		tv.setLayoutParams(llparams);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundResource(R.drawable.border_radius_left);
		tv.setLongClickable(true);
		tv.setText(titles[0]);
		tv.setTextColor(Color.WHITE);
		// Each tab passes its own child index to setPage, so the child order here must match the
		// tag values in setdata.
		tv.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				setPage(0);
			}

		});
		subhead.addView(tv);

		tv = new TextView(context);
		llparams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		llparams.weight = 1;
		tv.setLayoutParams(llparams);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundResource(R.drawable.border_radius_mid);
		tv.setLongClickable(true);
		tv.setText(titles[1]);
		tv.setTextColor(Color.WHITE);
		tv.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				setPage(1);
			}

		});
		subhead.addView(tv);

		tv = new TextView(context);

		llparams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		llparams.weight = 1;
		tv.setLayoutParams(llparams);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundResource(R.drawable.border_radius_right);
		tv.setLongClickable(true);
		tv.setText(titles[2]);
		tv.setTextColor(Color.WHITE);
		tv.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				setPage(2);
			}

		});
		subhead.addView(tv);

	}

	/**
	 * Clears the old tab's highlight, selects the new one, refills listitems, then either builds
	 * the list on the first call or refreshes the existing one.
	 */
	void setPage(int index) {
		if (pageindex >= 0) {
			TextView tv;
			tv = (TextView) subhead.getChildAt(pageindex);
			tv.setSelected(false);
			tv.setTextColor(Color.WHITE);
		}
		pageindex = index;
		TextView tv;
		tv = (TextView) subhead.getChildAt(pageindex);
		tv.setSelected(true);
		tv.setTextColor(app.getInstance().ui.backcolor);
		setdata(index);
		if (listview == null) {
			// Built only once; later calls rely on refdata because listitems is the same object
			// the list holds.
			listview = new ListView3(context, R.layout.list_setting,
					listitems, null, false, subhead);
			listview.toprefEnable = false;
			rlparams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					app.getUI().screenHeight - bodytop);
			rlparams.topMargin = bodytop;
			listview.setLayoutParams(rlparams);
			// Both load callbacks do nothing: every row comes from setdata, with no paging.
			listview.setMyFunc(new ListView2.MyFunc() {

				@Override
				public void loadDataFromTop() {

				}

				@Override
				public void loadDataFromBottom() {

				}

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					return getView1(position, convertView, parent);
				}

			});
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				@SuppressLint("NewApi")
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Position 0 is not a data row; data row n sits at position n+1, so the item
					// is listitems[position-1].
					if (position > 0) {
						app.log(parent.getId() + "," + view.getId() + "," + id);
						final ListItem1 item = listitems.get(position - 1);
						if (item.int1 == BUTTONTYPE.ON) {
							// int2 of -1 marks a greyed row: its switch is not toggled, though the
							// key branches below still run.
							if (item.int2 != -1) {
								// Any value other than "1" becomes "1".
								if (item.str2.equals("1"))
									item.str2 = "0";
								else
									item.str2 = "1";
								item.str1 = txtConvert.getInstance().systemtxtConvert(
										item.str3, item.str2);
								setSysinfoByName(item.str3, item.str2);
								listview.refdata();
							}
						}
						// The branches below see str2 after the toggle, so "1" means the switch
						// was just turned on.
						if (item.str3.equals("keepService"))
						{
							if (item.str2.equals("1"))// open
							{
												try {
													File file = new File(setting.this.getDir("bin", MODE_PRIVATE), "daemon");
													file.delete();
													// A final copy of the position so the dialog
													// callback can find the row again.
													final int pos = position;
													menu.MsgBox(setting.this, "提示", "后台运行需重启程序后生效，是否继续", new menu.DialogCloseing(){

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// Answer 1 starts the keep-run alarm, keepService,
															// doDaemon and Service1; any other answer switches
															// the row back to "0" through the same steps as a
															// toggle.
															if(which == 1){
																setKeepRunAlarm("1");
																app.getInstance().keepService();
																app.getInstance().doDaemon();
																Intent intent = new Intent(setting.this,
																		Service1.class);
																startService(intent);
															}
															else{
																ListItem1 item = listitems.get(pos-1);
																item.str2 = "0";
																item.str1 = txtConvert.getInstance().systemtxtConvert(
																		item.str3, item.str2);
																setSysinfoByName(item.str3, item.str2);
																listview.refdata();
															}
														}
														
													});
												} catch (Exception e) {
												}

							} else // close
							{
								// Switching off cancels the alarm, calls app.uninstall with the
								// "bin", "armeabi" and "daemon" names, and broadcasts the stop
								// action with cmd -1.
								setKeepRunAlarm("0");
								app.getInstance().uninstall(setting.this,
										"bin", "armeabi", "daemon");
								Intent intent2 = new Intent(
										"belnerel.stop.ProtectService");
								intent2.putExtra("cmd", -1);
								sendBroadcast(intent2);
							}
						} else if (item.str3.equals("langue")) {
							// The language row has no switch; a click only relaunches this
							// activity and finishes the current one.
							Intent intent = new Intent(setting.this,
									setting.this.getClass());
							startActivity(intent);
							finish();
						} else if (item.str3.equals("wifi")) {
							// The clicked item is listitems[position-1], so position and
							// position+1 index the next two rows; on tab 1, clicking wifi at
							// position 2 enables or greys indices 2 and 3, wifimode and
							// wifishining, matching the rule in setdata.
							if (item.str2.equals("1")) {
								CurSSid = udpfunc.getConnectSSid(context);
								listitems.get(position).int2 = 0;
								listitems.get(position + 1).int2 = 0;
							} else {
								listitems.get(position).int2 = -1;
								listitems.get(position + 1).int2 = -1;

								if (CurSSid != null) {
									udpfunc.isConnectToWifi(context, CurSSid, "");
									CurSSid = null;
								}
							}
							listview.refdata();
						}else if(item.str3.equals("wifishining")){
							if (item.str2.equals("1")) {
								// Turning this on requires LockReceiver to be an active device
								// admin; the request uses the click position as its request code
								// so onActivityResult can find the row.
								DevicePolicyManager policyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
								ComponentName componentName=new ComponentName(context, LockReceiver.class);
								if (!policyManager.isAdminActive(componentName)) {
									// 激活设备管理器
									Intent activeIntent = new Intent(
											DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
									activeIntent
											.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
													componentName);
									activeIntent
											.putExtra(
													DevicePolicyManager.EXTRA_ADD_EXPLANATION,
													"一键锁屏");
									startActivityForResult(activeIntent, position);
								}
							}
						}else if(item.str3.equals("wifidistance")){
							// The chosen index is passed on only if it is within equnames.
							setEqulist();
							menu.select(setting.this, "", equnames,equwifis,
									  new menu.DialogItemSelected() {
										  @Override
										  public void onItemClick(DialogInterface dialog,int w) {
											  if(equnames.length>w)
												  setWifiDistance(w);
										  }
									  });
						}else if(item.str3.equals("wifitime")){
							setting.this.toPage(setting.this, wifiopentime.class);
						}else if(item.str3.equals("wifisetting")){
							Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);  
							startActivity(intent);  
						}
					}
				}
			});
			rview.addView(listview);
			subhead.bringToFront();
		} else
			listview.refdata();
		// Any page change or refresh scrolls back to the first row.
		if (listview.getCount() > 0)
			listview.setSelection(0);

	}

	/**
	 * "1" schedules the keeprun alarm with id 100000; any other value cancels that id.
	 */
	public void setKeepRunAlarm(String openorclose) {

		if ("1".equals(openorclose))
		{
			tools.alarmBegin(100000, 0, 0, 1, "keeprun");

		} else {
			tools.alarmCancel(100000, "keeprun");
		}

	}

	/**
	 * Builds the dialog that sets the signal threshold for device i. Ticking the checkbox joins
	 * the device's network and shows its live strength on the seek bar; the dialog's buttons save
	 * or discard the value and reconnect to the earlier network.
	 */
	public void setWifiDistance(int i) {
		final int index = i;
		View gd =  getLayoutInflater().inflate(R.layout.setwifidistance, null ) ;
		CheckBox cbSetDBWifi = (CheckBox) gd.findViewById(R.id.checkBox1);
		cbSetDBWifi.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				final CheckBox cb = (CheckBox) v;
				boolean checked = cb.isChecked();
				if (checked) {
					// Pads the device id with '0' to 10 characters, e.g. "12345" becomes
					// "1234500000"; ids of 10 or more characters stay unchanged.
					String temp = equids[index];
					final String ssid;
					// 设备号补足10位作为SSID
					while (true) {
						if (temp.length() < 10) {
							temp += '0';
						} else {
							ssid = temp;
							break;
						}
					}
					WifiManager mWifi = (WifiManager) setting.this
							.getSystemService(Context.WIFI_SERVICE);
					if (mWifi.isWifiEnabled() == false) {
						mWifi.setWifiEnabled(true);
					}
					// startScan runs asynchronously, so getScanResults may return the results of
					// an earlier scan.
					mWifi.startScan();
					ArrayList<ScanResult> ls = (ArrayList<ScanResult>) mWifi
							.getScanResults();
					// An index above -1 means the padded SSID was found.
					if (udpfunc.getIndexOfScanResultsBySSid(ssid, ls) > -1) {
						// Set here, before the thread starts, so an uncheck that follows at once
						// is not undone by the thread.
						threadtag_setwifi = true;
						new Thread(new Runnable() {
							public void run() {
								// The first call passes "change"; the loop then calls with ""
								// every 500 ms and reads the RSSI only when that call returns
								// true.
								udpfunc.isConnectToWifi(setting.this, ssid, "change");
								while (threadtag_setwifi) {
									try {
										if (udpfunc.isConnectToWifi(context,
												ssid, "")) {
											int db = udpfunc
													.getConnectRssi(context);
											// Progress is dBm+90 clamped to 0..60: -70 gives 20,
											// -20 gives 60, -95 gives 0.
											if(db+90>60)
												sb.setProgress(60);
											else if(db+90<0)
												sb.setProgress(0);
											else
												sb.setProgress(db + 90);
										}
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}).start();
					} else {
						app.alert("请确认门口机具有WIFI开门功能并且您正在门口机附近");
						cb.setChecked(false);
					}
				}
				else{
					// Unticking ends the polling loop at its next check.
					threadtag_setwifi = false;
				}
			}
		});
		TextView tv = (TextView) gd.findViewById(R.id.tv1);
		// The saved threshold for this device in dBm, shown in tv1 and used as the starting
		// progress.
		int db = Pub.getData().wifilist[index].opendb;
		tv.setText(""+db);
		LinearLayout ll2 = (LinearLayout) gd.findViewById(R.id.ll2);
		int imgsize = tools.dip2px(this, 30);
		tv = new TextView(this);
		tv.setText("远");		
		LinearLayout.LayoutParams arrowparams = new LinearLayout.LayoutParams(
				0, imgsize);
		arrowparams.weight = 1;
		tv.setLayoutParams(arrowparams);	
		tv.setGravity(Gravity.CENTER);
		ll2.addView(tv);
		// Stored in the field sb so the polling thread can move it; the label, bar and icon share
		// the row by weights 1, 8 and 1.
		sb = new BaseSeekBar(this,imgsize);
		arrowparams = new LinearLayout.LayoutParams(
				0, imgsize);
		arrowparams.weight = 8;
		sb.setLayoutParams(arrowparams);
		// A maximum of 60 spans -90 to -30 dBm.
		sb.setMax(60);
		
		if(db+90>60)
			sb.setProgress(60);
		else if(db+90<0)
			sb.setProgress(0);
		else
			sb.setProgress(db + 90);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
			  
		    @Override  
		    public void onStopTrackingTouch(SeekBar seekBar) {  
		    }  
		  
		    @Override  
		    public void onStartTrackingTouch(SeekBar seekBar) {  
		    }  
		  
		    @Override  
		    public void onProgressChanged(SeekBar seekBar, int progress,  
		            boolean fromUser) {  
		        // Shows progress-90, e.g. 20 becomes "-70"; dialog is assigned at the end of this
		        // method, before the user or the thread can move the bar.
		        TextView tv = ((TextView)dialog.findViewById(R.id.tv1)); 
		        if(tv!=null)
		        	tv.setText(seekBar.getProgress()-90+"");
		    }  
		  
		});
		ll2.addView(sb);		
		
		ImageView img = new ImageView(this);
		arrowparams = new LinearLayout.LayoutParams(
				0, imgsize);
		arrowparams.weight = 1;
		img.setPadding(0, 0, 0, imgsize/10);
		img.setLayoutParams(arrowparams);
		img.setImageResource(R.drawable.ehome_on);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ll2.addView(img);		
		
		
	    // Taken before the checkbox can switch networks.
	    curSSid = udpfunc.getConnectSSid(context);
		dialog = menu.MsgBox(this, "自动开门距离设置", gd, new menu.DialogCloseing() {
			
			@Override
			public void onClick(DialogInterface d, int which) {
				// Answer 1 parses the label as dBm, stores it in the wifilist entry and in the
				// opendoordb row keyed by areaid and equid, then stops polling and reconnects;
				// answer -1 only stops and reconnects; other answers do nothing.
				if(which==1){
					TextView tv = ((TextView)dialog.findViewById(R.id.tv1));	
					if(tv!=null)					
					{
						int opendb = Integer.parseInt(tv.getText().toString(),10);						
						Pub.getData().wifilist[index].opendb = opendb;
						Pub.getData().sqler.sqlexe("insert or replace into opendoordb (areaid,equid,wifidb) values("+Pub.getData().sysInfo.areaid+",'" + equids[index] + "',"+opendb+")");
					}
					threadtag_setwifi = false;
					udpfunc.isConnectToWifi(context, curSSid,"");
				}
				else if(which==-1){
					threadtag_setwifi = false;
					udpfunc.isConnectToWifi(context, curSSid,"");
				}
			}
		});
	}
	String[] equids,equnames;
	int[] equwifis;
	/**
	 * Names and ids are copied from wifilist only once, on the first call with a non-empty list;
	 * equwifis is recomputed on every call.
	 */
	public void setEqulist(){
		if(equids==null&&Pub.getData().wifilist.length>0){
			equids = new String[Pub.getData().wifilist.length];
			equnames = new String[Pub.getData().wifilist.length];
			for(int i=0;i<equids.length;i++){
				equids[i] = Pub.getData().wifilist[i].equid;
				equnames[i] = Pub.getData().wifilist[i].name;
			}
		}
		equwifis = tools.getEqulistWifi(this, equids);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled device-admin request: requestCode is the clicked position, so position-1 is
		// the wifishining row, which is switched back off and stored.
		if(resultCode==RESULT_CANCELED){
			ListItem1 item = listitems.get(requestCode-1);
			item.str2 = "0";
			item.str1 = txtConvert.getInstance()
					.systemtxtConvert(
							item.str3,
							item.str2);
			setSysinfoByName("wifishining",
					"0");
			listview.refdata();
		}
	}

	/**
	 * Tag 0 holds the system rows, tag 1 the door-opening rows and tag 2 the personal rows; any
	 * other tag leaves the list empty.
	 */
	void setdata(int tag) {
		if (listitems == null)
			listitems = new ArrayList<ListItem1>();
		listitems.clear();
		ListItem1 i1;
		if (tag == 0) {
				i1 = new ListItem1();
				i1.title = tools.International("语言");
				i1.str1 = "目前仅支持中文";
				i1.str2 = sysinfo.langue;
				i1.str3 = "langue";
				i1.int1 = BUTTONTYPE.NONE;
				// In the simple UI the language row is greyed.
				if(tools.isUISimple()){
					i1.int2 = -1;
				}
				listitems.add(i1);

				i1 = new ListItem1();
				i1.title = tools.International("退出程序时");
				i1.str1 = txtConvert.getInstance().systemtxtConvert("keepService",
						sysinfo.keepService);
				i1.str2 = sysinfo.keepService;
				i1.str3 = "keepService";
				i1.int1 = BUTTONTYPE.ON;
				listitems.add(i1);
			i1 = new ListItem1();
			i1.title = tools.International("SPK增益");
			i1.str1 = txtConvert.getInstance().systemtxtConvert("speaker",
					sysinfo.speaker + "");
			i1.str2 = sysinfo.speaker + "";
			i1.str3 = "speaker";
			// ADD rows show the value with plus and minus buttons; onClick keeps it between -12
			// and 12.
			i1.int1 = BUTTONTYPE.ADD;
			listitems.add(i1);

			i1 = new ListItem1();
			i1.title = tools.International("MIC增益");
			i1.str1 = txtConvert.getInstance().systemtxtConvert("mic",
					sysinfo.mic + "");
			i1.str2 = sysinfo.mic + "";
			i1.str3 = "mic";
			i1.int1 = BUTTONTYPE.ADD;
			listitems.add(i1);

			i1 = new ListItem1();
			i1.title = tools.International("WIFI设置");
			i1.str1 = "";
			txtConvert.getInstance().systemtxtConvert("mic",
					sysinfo.mic + "");
			i1.str2 = "";
			i1.str3 = "wifisetting";
			i1.int1 = BUTTONTYPE.NONE;
			listitems.add(i1);
		} else if (tag == 1) {
			
			i1 = new ListItem1();
			i1.title = tools.International("WIFI开门优先");
			i1.str1 = txtConvert.getInstance().systemtxtConvert("openfirst",
					sysinfo.openfirst);
			i1.str2 = sysinfo.openfirst;
			i1.str3 = "openfirst";
			i1.int1 = BUTTONTYPE.ON;
			listitems.add(i1);
			
			i1 = new ListItem1();
			i1.title = tools.International("自动开门");
			i1.str1 = txtConvert.getInstance().systemtxtConvert("wifi",
					sysinfo.wifi + "");
			i1.str2 = sysinfo.wifi + "";
			i1.str3 = "wifi";
			i1.int1 = BUTTONTYPE.ON;
			listitems.add(i1);
			
			i1 = new ListItem1();
			i1.title = tools.International("自动开门模式");
			i1.str1 = txtConvert.getInstance().systemtxtConvert("wifimode",
					sysinfo.wifimode + "");
			i1.str2 = sysinfo.wifimode + "";
			i1.str3 = "wifimode";
			i1.int1 = BUTTONTYPE.ON;
			// wifimode and wifishining stay greyed unless wifi is 1; clicking the wifi row flips
			// their int2.
			if (sysinfo.wifi != 1)
				i1.int2 = -1;
			listitems.add(i1);
			
			i1 = new ListItem1();
			i1.title = tools.International("自动开门灵敏度");
			i1.str1 = txtConvert.getInstance().systemtxtConvert("wifishining",
					sysinfo.wifishining + "");
			i1.str2 = sysinfo.wifishining + "";
			i1.str3 = "wifishining";
			i1.int1 = BUTTONTYPE.ON;
			if (sysinfo.wifi != 1)
				i1.int2 = -1;
			listitems.add(i1);

			i1 = new ListItem1();
			i1.title = tools.International("开门距离");
			i1.str1 = tools.International("点击进行设置");
			i1.str2 = sysinfo.wifi + "";
			i1.str3 = "wifidistance";
			i1.int1 = BUTTONTYPE.NONE;
			listitems.add(i1);

			i1 = new ListItem1();
			i1.title = tools.International("开门时段");
			i1.str1 = tools.International("主动模式下有效，点击进行设置");
			i1.str2 = sysinfo.wifi + "";
			i1.str3 = "wifitime";
			i1.int1 = BUTTONTYPE.NONE;
			listitems.add(i1);
		} else if (tag == 2) {
			i1 = new ListItem1();
			i1.title = tools.International("铃声");
			i1.str1 = txtConvert.getInstance().systemtxtConvert("sound_ring",
					sysinfo.sound_ring);
			i1.str2 = sysinfo.sound_ring;
			i1.str3 = "sound_ring";
			i1.int1 = BUTTONTYPE.ON;
			listitems.add(i1);

			i1 = new ListItem1();
			i1.title = tools.International("通知声");
			i1.str1 = txtConvert.getInstance().systemtxtConvert("sound_notice",
					sysinfo.sound_notice);
			i1.str2 = sysinfo.sound_notice;
			i1.str3 = "sound_notice";
			i1.int1 = BUTTONTYPE.ON;
			listitems.add(i1);

			i1 = new ListItem1();
			i1.title = tools.International("按键声");
			i1.str1 = txtConvert.getInstance().systemtxtConvert("sound_key",
					sysinfo.sound_key);
			i1.str2 = sysinfo.sound_key;
			i1.str3 = "sound_key";
			i1.int1 = BUTTONTYPE.ON;
			listitems.add(i1);

			i1 = new ListItem1();
			i1.title = tools.International("免提");
			i1.str1 = txtConvert.getInstance().systemtxtConvert("HF", sysinfo.HF);
			i1.str2 = sysinfo.HF;
			i1.str3 = "HF";
			i1.int1 = BUTTONTYPE.ON;
			listitems.add(i1);

			i1 = new ListItem1();
			i1.title = tools.International("通话模式");
			i1.str1 = txtConvert.getInstance().systemtxtConvert("talk_mode",
					sysinfo.talk_mode);
			i1.str2 = sysinfo.talk_mode;
			i1.str3 = "talk_mode";
			i1.int1 = BUTTONTYPE.ON;
			listitems.add(i1);

			i1 = new ListItem1();
			i1.title = tools.International("视频开关");
			i1.str1 = txtConvert.getInstance().systemtxtConvert("video",
					sysinfo.video + "");
			i1.str2 = sysinfo.video + "";
			i1.str3 = "video";
			i1.int1 = BUTTONTYPE.ON;
			listitems.add(i1);
			i1 = new ListItem1();
			i1.title = tools.International("免扰模式");
			i1.str1 = txtConvert.getInstance().systemtxtConvert("dndst",
					sysinfo.dndst + "");
			i1.str2 = sysinfo.dndst + "";
			i1.str3 = "dndst";
			i1.int1 = BUTTONTYPE.ON;
			listitems.add(i1);
		}

	}

	/**
	 * Here position indexes listitems directly, with no header offset as in click positions; a new
	 * row is inflated on every call.
	 */
	private View getView1(int position, View convertView, ViewGroup parent) {
		final View rowView = ((Activity) context).getLayoutInflater().inflate(
				R.layout.list_setting, null);
		rowView.setTag(position);

		final ListItem1 listItem = listitems.get(position);

		boolean enable = true;
		// Disabled rows get a light grey title instead of the dark one.
		if (listItem.int2 == -1) {
			enable = false;
			rowView.setEnabled(false);
		} else
			rowView.setEnabled(true);
		TextView text;
		ImageView img;
		text = (TextView) rowView.findViewById(R.id.title);
		text.setText(listItem.title);
		if (enable)
			text.setTextColor(0xff2f2f2f);
		else
			text.setTextColor(0xffaaaaaa);
		text = (TextView) rowView.findViewById(R.id.str1);
		text.setText(listItem.str1);

		img = (ImageView) rowView.findViewById(R.id.img);
		ImageView imgadd = (ImageView) rowView.findViewById(R.id.imgadd);
		ImageView imgminus = (ImageView) rowView.findViewById(R.id.imgminus);
		if (listItem.int1 == BUTTONTYPE.ON) {
			img.setVisibility(View.VISIBLE);
			imgadd.setVisibility(View.GONE);
			imgminus.setVisibility(View.GONE);

			// The switch shows on only when str2 is exactly "1".
			if ("1".equals(listItem.str2)) {
				img.setImageResource(R.drawable.swicth_on);
			} else {
				img.setImageResource(R.drawable.swicth_off);
			}
		} else if (listItem.int1 == BUTTONTYPE.ADD) {
			img.setVisibility(View.GONE);
			imgadd.setVisibility(View.VISIBLE);
			imgminus.setVisibility(View.VISIBLE);
			imgadd.setLongClickable(true);
			imgminus.setLongClickable(true);
			// Stores the row index as a string; onClick parses it back to find the row.
			imgadd.setTag(R.id.tag_1, position+"");//字符串
			imgminus.setTag(R.id.tag_1, position+"");
			imgadd.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes the tap on to the activity's onClick, which dispatches on the view
					// id.
					setting.this.onClick(v);
				}
			});
			imgminus.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					setting.this.onClick(v);
				}
			});
		} else {
			img.setVisibility(View.GONE);
			imgadd.setVisibility(View.GONE);
			imgminus.setVisibility(View.GONE);
		}

		return rowView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headright:
			String[] title = tools.International(new String[]{"恢复默认设置"});
			menu.HeadMenu(this, "", title, new menu.DialogItemSelected() {
              @Override
              public void onItemClick(DialogInterface dialog,
                       int witchButton) {
            	   // Choice 0 writes a default for every key through setSysinfoByName, rebuilds
            	   // the current page, deletes the daemon file and calls keepService.
            	   if (witchButton==0) {
            		   setSysinfoByName("langue" , "1");
            		   setSysinfoByName("keepService" , "1");
            		   setSysinfoByName("speaker" , "0");
            		   setSysinfoByName("mic" , "-2");
            		   
            		   setSysinfoByName("openfirst" , "0");
            		   setSysinfoByName("wifi" , "0");
            		   setSysinfoByName("wifimode" , "0");
            		   setSysinfoByName("wifishining" , "0");
            		   
            		   setSysinfoByName("sound_ring" , "1");
            		   setSysinfoByName("sound_notice" , "1");
            		   setSysinfoByName("sound_key" , "1");
            		   setSysinfoByName("HF" , "0");
            		   setSysinfoByName("talk_mode" , "0");
            		   setSysinfoByName("video" , "1");
            		   setSysinfoByName("dndst" , "0");
            		   
            		   setPage(pageindex);
            		   try {
						
            		   File file = new File(setting.this.getDir("bin", MODE_PRIVATE), "daemon");
            		   file.delete();
            		   app.getInstance().keepService();
            		   
					} catch (Exception e) {
					}
            		   
            	   }
            		  
              }
            });
			break;
		case R.id.headleft:
			finish();
			this.overridePendingTransition(R.anim.none,
					R.anim.slide_out_right);
			break;
		case R.id.imgadd:
			// The tag written by getView1 is a direct listitems index.
			int pos = Integer.parseInt(v.getTag(R.id.tag_1).toString(), 10);
			ListItem1 item = listitems.get(pos);
			if (item.str3.equals("mic")){
				// Raises the value by one up to 12, e.g. 11 becomes 12, and does nothing at 12;
				// sysinfo is the same object, so sysinfo.mic already holds the new value.
				if (Pub.getData().sysInfo.mic < 12) {
					Pub.getData().sysInfo.mic++;
					Pub.getData().setSysInfo("mic",sysinfo.mic + "");
					item.str1 = txtConvert.getInstance().systemtxtConvert("mic",
							sysinfo.mic + "");
					item.str2 = sysinfo.mic + "";
					listview.refdata();
				}
			} else if (item.str3.equals("speaker")){
				if (Pub.getData().sysInfo.speaker < 12) {
					Pub.getData().sysInfo.speaker++;
					Pub.getData().setSysInfo("speaker",sysinfo.speaker + "");
					item.str1 = txtConvert.getInstance().systemtxtConvert(
							"speaker", sysinfo.speaker + "");
					item.str2 = sysinfo.speaker + "";
					listview.refdata();
				}
			}
			break;
		case R.id.imgminus:
			 pos = Integer.parseInt(v.getTag(R.id.tag_1).toString(), 10);
			item = listitems.get(pos);
			if (item.str3.equals("mic")) {
				// Lowers the value by one down to -12 and does nothing at -12.
				if (Pub.getData().sysInfo.mic > -12) {
					Pub.getData().sysInfo.mic--;
					Pub.getData().setSysInfo("mic",sysinfo.mic + "");
					item.str1 = txtConvert.getInstance().systemtxtConvert("mic",
							sysinfo.mic + "");
					item.str2 = sysinfo.mic + "";
					listview.refdata();
				}
			} else if (item.str3.equals("speaker")) {
				if (Pub.getData().sysInfo.speaker > -12) {
					Pub.getData().sysInfo.speaker--;
					Pub.getData().setSysInfo("speaker",sysinfo.speaker + "");
					item.str1 = txtConvert.getInstance().systemtxtConvert(
							"speaker", sysinfo.speaker + "");
					item.str2 = sysinfo.speaker + "";
					listview.refdata();
				}
			}
			break;
		}
	}

	/**
	 * Stores value m under key n in the shared sysInfo, then passes the pair to setSysInfo.
	 * Numeric keys are parsed in base 10, so a non-numeric value throws NumberFormatException
	 * before anything is passed on; an unknown key changes no field but is still passed to
	 * setSysInfo.
	 */
	public static void setSysinfoByName(String n, String m) {
		app.log(n+"="+m);
		if (n.equals("langue"))
			Pub.getData().sysInfo.langue = m;
		else if (n.equals("keepService"))
			Pub.getData().sysInfo.keepService = m;
		else if (n.equals("speaker"))
			Pub.getData().sysInfo.speaker = Integer.parseInt(m, 10);
		else if (n.equals("mic"))
			Pub.getData().sysInfo.mic = Integer.parseInt(m, 10);
		else if (n.equals("openfirst"))
			Pub.getData().sysInfo.openfirst = m;
		else if (n.equals("wifi"))
			Pub.getData().sysInfo.wifi = Integer.parseInt(m, 10);
		else if (n.equals("wifimode"))
			Pub.getData().sysInfo.wifimode = Integer.parseInt(m, 10);
		else if (n.equals("wifishining"))
			Pub.getData().sysInfo.wifishining = Integer.parseInt(m,10);
		else if (n.equals("sound_ring"))
			Pub.getData().sysInfo.sound_ring = m;
		else if (n.equals("sound_notice"))
			Pub.getData().sysInfo.sound_notice = m;
		else if (n.equals("sound_key"))
			Pub.getData().sysInfo.sound_key = m;
		else if (n.equals("HF"))
			Pub.getData().sysInfo.HF = m;
		else if (n.equals("talk_mode"))
			Pub.getData().sysInfo.talk_mode = m;
		else if (n.equals("video"))
			Pub.getData().sysInfo.video = Integer.parseInt(m);
		else if (n.equals("dndst"))
			Pub.getData().sysInfo.dndst = Integer.parseInt(m);
		Pub.getData().setSysInfo(n,m);
	}

	BaseSeekBar sb;
	/**
	 * Keeps the tab bar so scrolling can slide it away and back.
	 */
	class ListView3 extends ListView2 {
		LinearLayout head;
		int lastpos = 0;

		public ListView3(Context context, int rid,
				List<ListItem1> listitems, View head, boolean isupdownref,
				LinearLayout head2) {
			super(context, rid, listitems, head, isupdownref);
			// The tab bar is stored in this field, while super receives the head argument, which
			// setPage passes as null.
			head = this.head = head2;
			setHeadTop0(headh);
			setCacheColorHint(0);
		}

		@Override
		public void onScrollStateChanged(final AbsListView view, final int scrollState) {
			super.onScrollStateChanged(view, scrollState);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			super.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
			// The scroll bar stays hidden while the first row is at the top.
			if (firstVisibleItem < 1)
				setVerticalScrollBarEnabled(false);// 不显示滚动条
			else {
				setVerticalScrollBarEnabled(true);// 显示滚动条
			}
			// Scrolling down past the first row hides the tab bar with the current tab's title;
			// scrolling up shows it with "设置"; lastpos keeps the previous first visible row for
			// this comparison.
			if (firstVisibleItem > lastpos&& firstVisibleItem > 0)
				MyAnimation.HideToTop(head, setting.this.context,  "" + titles[pageindex]);
			else if (firstVisibleItem < lastpos)
				MyAnimation.ShowFromTop(head, setting.this.context,  "设置");
			
			lastpos = firstVisibleItem;
		}
	}
}
