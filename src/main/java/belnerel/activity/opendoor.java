/*
 * Shows a door-opening screen for the door units in the shared wifi list: the user picks a unit,
 * taps to open it over local wifi or through the server, and a wave animation runs until a result
 * comes back. Results come in through the static stopWave, which posts message 1 to the live
 * screen's handler through the static instance. That handler cancels the waves, re-enables the
 * button and shows a result dialog. Message 0 refreshes the units' wifi marks and reposts itself
 * every 10 seconds. The header menu also adds a launcher shortcut and builds a temporary keypad
 * password from an MD5 digest of the unit id and the current hour.
 */
package belnerel.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.MainActivity;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.menu;
import belnerel.wc.newhome.tools;
import belnerel.wc.newhome.udpfunc;
import belnerel.wc.wjy.R;

import wc.myView.MyAnimation;
import wc.myView.OpenDoorView;

/**
 * The static instance is set in onCreate and cleared in onDestroy, so stopWave can tell whether a
 * screen is there to show the result.
 */
public class opendoor extends BaseActivity{
	LinearLayout pview;
	TextView tv_areaname,tv_textview2,tv_equname,tv_textview4;
	RelativeLayout rl_anim;
	public ImageView img_anim1,img_anim2;
	ImageView img_anim3;
	String[] equids,equnames;
	int[] equwifis;
	/**
	 * Indexes equids, equnames and equwifis in step; it comes from stored settings and may be out
	 * of range, so every use checks it against the array length first.
	 */
	int opendoorIndex;
	LinearLayout ll_opendoor;
	
	/**
	 * Static, so the 10-second repeat-tap limit in onClick still holds after the screen is closed
	 * and reopened.
	 */
	public static long lastopentime;
	RelativeLayout rl_top;
	static opendoor instance;
	/**
	 * Only result 4 counts as success; every other code takes the failure path. The unit name
	 * becomes msg.obj and the result text becomes the "txt" data read by handler case 1.
	 */
	public static void stopWave(int result,String equname){
		if(result==4)app.getInstance().ok();else app.getInstance().err();
		if(instance!=null)instance.sendmsg(1, equname, result+"", 0);
		else app.alert(result==4?tools.International("开门成功"):tools.International("开门失败"));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opendoor);
		instance=this;
		setHandler();
		setFrame();
		setDataAndBody();
		setHead();
		refHead(headattrs[0]);
		
		//快捷开门
		if(getIntent().getIntExtra("op", 0)==11){
			// Disabled so a tap cannot start a second open while this one is pending; handler case
			// 1 enables it again.
			ll_opendoor.setEnabled(false);
			waves = MyAnimation.Wave(img_anim1,img_anim2,null);
			udpfunc.openDoorInServer(getIntent().getStringExtra("str1"));
		}
	}
	@Override
	public void onDestroy() {
		// Once this screen is gone, stopWave shows the result as a toast; the list refresh
		// (message 0, which goes through instance) stops with it.
		handler.removeMessages(0);
		super.onDestroy();
		instance=null;
	}
	void setHandler(){handler=new Handler(){@Override
	@SuppressLint("NewApi")
	public void handleMessage(Message msg) {switch(msg.what){
	// Each wave animation is cancelled and nulled, so a later result finds nothing left to cancel.
	// Code 3 means the unit is offline, 4 means success, and 5 and 6 mean failure; any other code
	// keeps the default plain failure text.
	case 1://开门结果或者取消动画
		String equname=(String)msg.obj;
		int result = Integer.parseInt(msg.getData().getString("txt"),10);
		if(instance!=null&&instance.waves!=null){
			
			for(int i=0;i<instance.waves.length;i++){
				if(instance.waves[i]!=null){
					instance.waves[i].cancel();
					instance.waves[i] = null;
				}
			}
			LinearLayout ll=(LinearLayout) instance.findViewById(R.id.ll_opendoor);
			if(ll!=null)ll.setEnabled(true);
		}
		String st = tools.International("开门失败");
		String txt2 = "失败";
		if(result==3){
			st="<font color=#ff0000>"+tools.International("开门失败")+"</font>";
			txt2 = tools.International("门口机")+" <font color=#ff0000>"+equname+"</font> "+tools.International("不在线");
		}else if(result==4){
			st = tools.International("开门成功");
			// Masking with 0xffffff drops the alpha byte so the hex fits a font colour, e.g.
			// 0xff3366cc gives "3366cc".
			app.log(Integer.toHexString(app.getUI().backcolor&0xffffff));
			txt2 = tools.International("打开门口机")+" <font color=#"+Integer.toHexString(app.getUI().backcolor&0xffffff)+">"+equname+"</font> "+tools.International("成功");
		}else if(result==5){
			st="<font color=#ff0000>"+tools.International("开门失败")+"</font>";
			txt2 = tools.International("打开门口机")+" <font color=#ff0000>"+equname+"</font> "+tools.International("失败");
		}else if(result==6){
			st="<font color=#ff0000>"+tools.International("开门失败")+"</font>";
			txt2 = tools.International("打开门口机")+" <font color=#ff0000>"+equname+"</font> "+tools.International("失败");
		}
		menu.MsgBox(instance, st, txt2,null);
		break;
	// Self-reposting loop: setDataAndBody starts it with a 10000 ms delay, and onDestroy ends it
	// by removing message 0.
	case 0:
		setEqulist();
		instance.sendmsg(0, null, 10000);
		break;
	}super.handleMessage(msg);
	}};}
	/**
	 * Calls instance.sendmsg, so it must run after onCreate has set instance and the handler.
	 */
	void setDataAndBody(){
		pagenum=1;
		headattrs=new HeadAttr[pagenum];
		for(int i=0;i<pagenum;i++){
			headattrs[i]=new HeadAttr();
			headattrs[i].iconame=new String[]{null,null,"menu"};
			headattrs[i].title=tools.International("手机开门");
		}
		
		pview=(LinearLayout) findViewById(R.id.pview);
		tv_areaname=(TextView) findViewById(R.id.textView1);
		tv_textview2=(TextView) findViewById(R.id.textView2);
		tv_equname=(TextView) findViewById(R.id.textView3);
		rl_anim=(RelativeLayout) findViewById(R.id.relativeLayout1);
		img_anim1=(ImageView) findViewById(R.id.imageView1);
		img_anim2=(ImageView) findViewById(R.id.imageView2);
		img_anim3=(ImageView) findViewById(R.id.imageView3);
		tv_textview4=(TextView) findViewById(R.id.textView4);
		ll_opendoor=(LinearLayout) findViewById(R.id.ll_opendoor);
		rl_top=(RelativeLayout) findViewById(R.id.rl_top);
		tv_textview2.setText(tools.International("您将打开"));
		if(Pub.getData().appInfo.localmodel.equals("ZM_"))tv_textview4.setText(tools.International("芝麻开门"));else
		tv_textview4.setText(tools.International("开门"));
		
		rlparams=(RelativeLayout.LayoutParams) pview.getLayoutParams();
		rlparams.setMargins(0, bodytop, 0, 0);
		pview.setLayoutParams(rlparams);
		
		//wave
		llparams=(LinearLayout.LayoutParams) rl_anim.getLayoutParams();
		// The wave area is 8/7 of the screen width and shifted left by 1/14, so it overhangs both
		// edges equally; a 700 px screen gives 800 px width and a -50 margin, 50 px past each
		// side.
		llparams.width=app.getUI().screenWidth*8/7;
		llparams.leftMargin=-app.getUI().screenWidth/14;
		rl_anim.setLayoutParams(llparams);

		rlparams=(RelativeLayout.LayoutParams) img_anim1.getLayoutParams();
		// A 480 px screen gives a -30 left margin and a 30 right margin, shifting the first wave
		// image left without changing its width.
		rlparams.leftMargin=-app.getUI().screenWidth*3/48;
		rlparams.rightMargin=app.getUI().screenWidth*3/48;
		img_anim1.setLayoutParams(rlparams);
		rlparams=(RelativeLayout.LayoutParams) img_anim2.getLayoutParams();
		rlparams.leftMargin=-app.getUI().screenWidth/14;
		rlparams.rightMargin=app.getUI().screenWidth/14;
		img_anim2.setLayoutParams(rlparams);
		//textView configure
		tv_areaname.setText(Pub.getData().sysInfo.areaname);
		setEqulist();
		// Skipped when the list is empty or the stored index falls outside it, leaving the name
		// view unchanged.
		if(equnames!=null&&0<=opendoorIndex&&opendoorIndex<equnames.length)tv_equname.setText(equnames[opendoorIndex]);
		
		instance.sendmsg(0, null, 10000);
		if(tools.isLANDSCAPE(this)){
			llparams = (android.widget.LinearLayout.LayoutParams) rl_top.getLayoutParams();
			llparams.weight = 0.5f;
		}
		
		rlparams=(RelativeLayout.LayoutParams) ll_opendoor.getLayoutParams();
		
		rlparams.bottomMargin = app.getUI().screenHeight/5;
		ll_opendoor.setLayoutParams(rlparams);
		
		// Long press opens a picker over all units. Returning false leaves the event unconsumed,
		// so a click can still arrive on release; the tag check in onClick deals with that.
		ll_opendoor.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				new OpenDoorView(opendoor.this, ll_opendoor, equids, equnames, equwifis);
				return false;
			}
		});
	}
	/**
	 * Ids and names are read from wifilist only while equids is null, so later changes to that
	 * list are not picked up. The wifi marks are recomputed on every call. With an empty wifilist,
	 * equids stays null.
	 */
	public void setEqulist(){
		if(equids==null&&Pub.getData().wifilist.length>0){
			equids = new String[Pub.getData().wifilist.length];
			equnames = new String[Pub.getData().wifilist.length];
			for(int i=0;i<equids.length;i++){
				equids[i] = Pub.getData().wifilist[i].equid;
				equnames[i] = Pub.getData().wifilist[i].name;
			}
			opendoorIndex = Pub.getData().sysInfo.opendoorIndex;
		}
		equwifis = tools.getEqulistWifi(this,equids);
		
	}
	
	/**
	 * Broadcasts the launcher install-shortcut intent. The shortcut starts MainActivity with the
	 * selected unit id under "door" and op 11.
	 */
	public void toHome(){
		if(equids==null||opendoorIndex<0||opendoorIndex>=equids.length)return;
		Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // EXTRA_SHORTCUT_NAME uses this same key, so the unit name put below replaces this value.
        shortcutIntent.putExtra("android.intent.extra.shortcut.NAME", R.string.app_name);
        
        // 设置点击后的响应从启动本应用开始
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(app
                .getInstance().getPackageName(), MainActivity.class
                .getName()));
        intent.putExtra("door", equids[opendoorIndex]);
        intent.putExtra("op", 11);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, equnames[opendoorIndex]);

        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(this, R.drawable.btn_unlock));
        sendBroadcast(shortcutIntent);
	}
	/**
	 * Builds a 17-byte block: the unit id from offset 0, the year's two halves at 8 and 9, month
	 * at 10, day at 11, hour at 12, then the value 1 from offset 13. The same unit therefore gets
	 * the same password for the whole clock hour.
	 */
	public void sendPassword(){
		if(equids==null||opendoorIndex<0||opendoorIndex>=equids.length)return;
		byte[] b = new byte[17];
		String contact = equids[opendoorIndex];
		Date d = new Date();
		String year = "" + (d.getYear()+1900);
		int month = d.getMonth()+1;
		int day = d.getDate();
		int hour = d.getHours();
		// Ids are brought to 8 characters: "12345" becomes "12345000", and an 8-character id has
		// its last character replaced with "X".
		if(contact.length()==5)contact = contact + "000";else if(contact.length()==8)contact = contact.substring(0,7) + "X";

		Log.v("wc_UI",year + " " + (month) + " " + day + " " + hour+"---"+contact);
		tools.addGBKToBB(b, contact, 0);
		// Splits the four-digit year into its first two and last two digits, one byte each.
		b[8] = (byte)Integer.parseInt(year.substring(0,2));
		b[9] = (byte)Integer.parseInt(year.substring(2,4));
		b[10] = (byte)month;
		b[11] = (byte)day;
		b[12] = (byte)hour;
		tools.addIntToPos(b, 1, 13);
		try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        byte[] md5Bytes = md.digest(b);
	        StringBuilder hexValue = new StringBuilder(md5Bytes.length*2); 
	        for (byte bt : md5Bytes) { 
                // The leading zero keeps each byte at two hex characters, e.g. 0x0a gives "0a"
                // rather than "a".
                if((bt &0xFF)<16)hexValue.append("0");
	            int val = ((int) bt) & 0xff; 

	            hexValue.append(Integer.toHexString(val)); 
	        }
	        Log.v("wc_UI",hexValue.toString());
	        String md5 = hexValue.toString();
	        String password = ""; 
	        // Keeps the first six decimal digits of the hex digest, skipping letters;
	        // "a3f9b1c07e..." gives "391070". If the digest has fewer than six digits, the loop
	        // below pads with zeros.
	        for(int i=0;i<md5.length();i++){
	        	if("0123456789".indexOf(md5.substring(i, i+1))>-1){
	        		password = password + md5.substring(i, i+1);
	        		if(password.length()==6)break;
	        	}
	        }
	        while(password.length()<6)password = password+"0";
	        // Plain text for sharing, while the dialog gets the HTML version with the password in
	        // colour.
	        final String msg0 = tools.International("开门密码：")+password;
	        String msg = tools.International("开门密码："+"<font color=#ff3300>"+password+"</font>，有效期一小时，是否分享给好友？"+"<br/><br/><small color=#999999>开门方法：在门口机上按\"#\"号，输入密码，再按\"#\"号，即可开门。</small>");
	        menu.MsgBox(this, tools.International("已生成临时密码"), msg,new menu.DialogCloseing(){
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which==1){
						Intent intent=new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, tools.International("分享"));
						intent.putExtra(Intent.EXTRA_TEXT, msg0);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(Intent.createChooser(intent,  tools.International("分享")));
					}
				}
			});
	    } catch (NoSuchAlgorithmException e) {
	    	e.printStackTrace();
	    } 
	}
	
	/**
	 * Filled by MyAnimation.Wave when an open starts and cancelled in handler case 1.
	 */
	public Animation[] waves;
	@Override
	public void onClick(View vt){
		if(vt.getId()==R.id.headleft){
			finish();
			overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
		}else if(vt.getId()==R.id.headright){ 
			String[] items = tools.International(new String[]{"快捷开门","随机密码","使用技巧","设置"});
			int[] icos = new int[]{R.drawable.opendoor01,R.drawable.opendoor02,R.drawable.opendoor03,R.drawable.opendoor04};
			menu.HeadMenu(this, "", items, icos,new menu.DialogItemSelected() {
				
				@Override
				public void onItemClick(DialogInterface dialog, int which) {
					if(which == 0){
						toHome();
					}else if(which == 1){
						sendPassword();
					}else if(which == 2){
						String msg = "<small>1、点击“芝麻开门”打开选中门口机，长按打开打开其他门口机。</small><br/><br/>";
						msg = msg+"<small>2、“快捷开门”可将开门选中门口机添加至桌面，直接在桌面点击按钮开锁。</small><br/><br/>";
						msg = msg+"<small>3、“随机密码”将生产临时密码，在门口机上使用密码开门。</small><br/><br/>";
						msg = msg+"<small>4、可在设置中开启自动开门，靠近门口机时门将自动打开。</small>";
						msg = msg+"<font></font>";
						menu.MsgBox(opendoor.this, tools.International("使用技巧"), tools.International(msg),null);
					}else if(which == 3){
						Intent intent=new Intent(opendoor.this,setting.class);
						intent.putExtra("pageindex", 1);
						opendoor.this.startActivity(intent);
						app.pageAnim(opendoor.this);
					}
				}
			});
		}else if(vt.getId()==R.id.ll_opendoor){
			// A tag of "1" swallows one click and clears itself; "2" also disables the button.
			if("1".equals(vt.getTag(R.id.tag_1))){//禁止点击
				vt.setTag(R.id.tag_1, "");
			}else if("2".equals(vt.getTag(R.id.tag_1))){//禁止点击
				vt.setTag(R.id.tag_1, "");
				vt.setEnabled(false);
			}else{//可以选中
				if(equids!=null&&equids.length>opendoorIndex&&opendoorIndex>=0){
					// The limit counts from the last accepted tap, since a refused tap does not
					// update lastopentime; a tap 4 seconds after an accepted one is refused.
					if(System.currentTimeMillis() - lastopentime<10000){menu.MsgBox(this, "提示", "您开门过于频繁，请稍后操作。", null);return;}
					lastopentime=System.currentTimeMillis(); 
					vt.setEnabled(false);
					waves = MyAnimation.Wave(img_anim1,img_anim2,null);
					// Local wifi is tried first only when openfirst is "1" and the unit's wifi
					// mark is not blank. Success reports through stopWave(4); failure falls back
					// to opening through the server.
					if("1".equals(Pub.getData().sysInfo.openfirst) && equwifis[opendoorIndex]!=R.drawable.blank){
					    udpfunc.openDoorByWifiInThread(this, equids[opendoorIndex],true,new udpfunc.onOpenDoorByWifiResult() {
					        @Override
					        public void onSuccess(String in,String equid){
					        	opendoor.stopWave(4, RecordType.getNameByEquid(equid, false));
							}
							
							@Override
							public void onFailed(String in,String equid){
								udpfunc.openDoorInServer(equids[opendoorIndex]);
							}
							
						});
					}else
					udpfunc.openDoorInServer(equids[opendoorIndex]);
				}
				
			}
		}else if(vt.getId()==R.id.textView3){
			// Refreshes the wifi marks before listing. A choice is saved both to sysInfo and to
			// the stored setting, so it survives reopening.
			setEqulist();
			menu.select(this, "", equnames, equwifis, new menu.DialogItemSelected() {
				
				@Override
				public void onItemClick(DialogInterface dialog, int which) {
					if(equnames.length>which){
						opendoorIndex=which;
						Pub.getData().sysInfo.opendoorIndex=opendoorIndex;
						Pub.getData().setSysInfo("opendoorIndex", ""+opendoorIndex);
						tv_equname.setText(equnames[which]);
					}
				}
			});
		}else if(vt.getId()==R.id.imageView4){
			finish();
			overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed (returns true) and closes with the same slide-out as the header and
		// image buttons.
		boolean ret = true;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
		}else ret = super.onKeyDown(keyCode, event);
		return ret;
	}
}
