/*
 * Keeps a local SQLite copy of card numbers and their per-door-unit permissions fetched from a
 * server, lists door units with their card counts, and pushes the card numbers to a nearby unit
 * over that unit's own Wi-Fi. setData prepares the tables and the stored reftime, then setBody
 * fills the list from the database plus a Wi-Fi scan, and a pull-down calls getcards to store new
 * rows before message 1 reloads the list. Tapping a reachable unit joins its Wi-Fi, and message 2
 * starts carddlInThread, which sends 18-byte packets over TCP and reports through messages 3 and
 * 4, while message 5 clears the row. Message 0 reposts itself every 3 seconds to rescan while
 * idle, and background code posts to the handler through sendmsg2 and the static instance.
 */
package belnerel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;

import org.json.JSONArray;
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

import wc.list.ListView2;
import wc.myView.BaseDrawable;

public class carddl extends BaseActivity {

	/**
	 * Passed as the second argument of sql2List, which lands in SQLite's "limit start,end" form,
	 * where the second value is a row count.
	 */
	final int PAGENUM=2000;//每页记录上限

	int dp1,dp10;
	/**
	 * Set in onCreate so that sendmsg2, a static method, can reach this activity's handler from
	 * threads and callbacks.
	 */
	static carddl instance;
	ArrayList<ListView2.ListItem1> listitems;
	ListView2 listview;

	Dialog waiting;
	/**
	 * Every query and insert is scoped to this area id, which is concatenated into the SQL as a
	 * plain int.
	 */
	int areaid;
	
	/**
	 * Sent to the server as the reftime parameter; replaced by the server's value after a
	 * download, stored in carddl_sysinfo under pname 'reftime', and reset to this default by the
	 * clear menu.
	 */
	String reftime="2014-1-1";
	/**
	 * getDoorWifiList also appends a localized refresh label as the last entry, so the array is
	 * never empty once assigned.
	 */
	String[] doors;//门口机wifi accesspoint列表（已过滤为10位的W或者M起头的wifi)
	
	/**
	 * Also works as a busy flag: taps are refused and the 3-second rescan is skipped while it is
	 * not -1.
	 */
	int selpos=-1;//当前选中的列表项索引，-1为未选中
	/**
	 * SSID the phone was on before joining the door unit, so case 4 can rejoin it afterwards.
	 */
	String curssid;
	/**
	 * Set and cleared by the send thread; the 3-second rescan does nothing while it is true.
	 */
	boolean isdownloading=false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		instance=this;

		setHandler();

		setFrame();
		setData();
		setHead();
		setBody();
		refHead(headattrs[0]);
		// Starts the rescan loop; case 0 reposts message 0 every time it runs.
		sendmsg2(0, null, 3000);
	}

	void setData(){
		pagenum=1;
		headattrs=new HeadAttr[pagenum];//只要一页内容
		for(int i=0;i<pagenum;i++){
			headattrs[i]=new HeadAttr();
			headattrs[i].iconame=new String[]{"back",null,"menu"};
			headattrs[i].title=tools.International("卡号下发");
		}
		areaid=Pub.instance.sysInfo.areaid;
		
		// If opening or counting carddl_cardpurview throws, all three tables are created;
		// CreatTable drops any table of the same name first, so any rows it held are lost.
		try{
			Pub.getData().sqler.open("carddl_cardpurview", 1);
			Pub.getData().sqler.rsqlr("select count(*) from carddl_cardpurview");
		}catch(Exception e){
			CreatTable("carddl_cardpurview","CREATE TABLE carddl_cardpurview(areaid integer,card varchar(10),equid varchar(12),primary key (areaid,card,equid))");
			CreatTable("carddl_card","CREATE TABLE carddl_card(areaid integer,card varchar(10),primary key (areaid,card))");
			CreatTable("carddl_sysinfo","CREATE TABLE carddl_sysinfo(areaid integer,pname varchar(20),pvalue varchar(20),primary key (areaid,pname))");
		}
		
		Pub.getData().sqler.open("carddl_sysinfo", 1);
		Pub.getData().sqler.rsqlr("select pvalue from carddl_sysinfo where areaid="+areaid+" and pname='reftime'");
		if(Pub.getData().sqler.cursor.moveToNext()){
			reftime=Pub.getData().sqler.cursor.getString(0);
		}
		
		// Called for its effects of enabling Wi-Fi and starting a scan; the returned array is not
		// kept here, and sql2List assigns doors later.
		getDoorWifiList();
		
		app.alert(reftime);
		
	}
	
	//下发卡号到门口机wifi
	void carddlInThread(final String equid){
		// The two queries are disjoint: the first takes the area's cards with no permission row at
		// all, which go to every unit, and the second takes the cards permitted for this equid.
		// Only 8-character card strings are kept, with the first two characters dropped, leaving
		// six hex digits that become three bytes.
		new Thread(new Runnable() {			
			@Override
			public void run() {
				
				int NUMPERBAG=4;//一包数据只能存4张卡号；
				
				isdownloading=true;
				ArrayList<String> cardlist=new ArrayList<String>();
				Pub.getData().sqler.open("carddl_card", 1);
				Pub.getData().sqler.rsqlr("select a.card from carddl_card a left join carddl_cardpurview b on a.areaid=b.areaid and a.card=b.card where a.areaid="+areaid+" and b.card is null");
				while(Pub.getData().sqler.cursor.moveToNext()){
					String tempstr=Pub.getData().sqler.cursor.getString(0);
					app.log(tempstr);
					if (tempstr.length()==8) {
						tempstr=tempstr.substring(2);
						cardlist.add(tempstr);
					}
				}
				app.log("权限");
				Pub.getData().sqler.open("carddl_cardpurview", 1);
				Pub.getData().sqler.rsqlr("select card from carddl_cardpurview where areaid="+areaid+" and equid="+DatabaseUtils.sqlEscapeString(equid));
				while(Pub.getData().sqler.cursor.moveToNext()){
					String tempstr=Pub.getData().sqler.cursor.getString(0);
					app.log(tempstr);
					if (tempstr.length()==8) {
						tempstr=tempstr.substring(2);
						cardlist.add(tempstr);
					}
				}
				
				
				int cardnum=cardlist.size();
				// Example: 9 cards gives lastbaglen 1 and bagnum (9-1)/4+1 = 3; 8 cards gives 0,
				// corrected to 4, and bagnum 3-1 = 2; 0 cards gives bagnum 0, so no packet is sent
				// and a successful connect still reports success.
				int lastbaglen=cardnum%NUMPERBAG;
				int bagnum=(cardnum-lastbaglen)/NUMPERBAG+1;
				if (lastbaglen==0) {
					lastbaglen=NUMPERBAG;
					bagnum--;
				}
				app.alert(cardnum+","+lastbaglen);
				
				// Packet layout: 0x7e start, 0x80 command, packet count, packet index, four cards
				// of three bytes each in bytes 4 to 15, checksum in byte 16, and 0x0d at the end.
				// The byte casts keep only the low 8 bits of the count and index.
				byte[] bb=new byte[18];
				bb[0]=0x7e;
				bb[1]=(byte) 0x80;
				bb[2]=(byte) bagnum;
				bb[3]=0x00;
				bb[16]=0x00;
				bb[17]=0x0d;
				
				app.log("包数："+bagnum);
				
				Socket s=new Socket();
				// Connects to the unit's doorip on port 5000 with a 3-second connect timeout and a
				// 3-second read timeout.
				SocketAddress remote=new InetSocketAddress(Pub.getData().sysInfo.doorip, 5000);
				boolean isConnect=false;
				boolean allSuc=false;
				try {
					s.connect(remote, 3000);
					s.setSoTimeout(3000);
					isConnect=true;
				} catch (IOException e) {
					
					app.log(e.toString());
					sendmsg2(3, "通信失败，请检查门口机版本", 0);
				}
				if(isConnect){					
					allSuc=true;
					byte[] rr=new byte[18];
					for (int i = 0; i < bagnum; i++) {
						// Stops sending as soon as handler is null, leaving allSuc as it stands.
						if (handler==null) {
							break;
						}
						//显示进度
						sendmsg2(3, "正在下发卡号，进度："+(i+1)+"/"+bagnum, 0);
						boolean suc=false;
						try {
							// A new DataOutputStream is wrapped around the same socket stream on
							// each packet; it does no buffering of its own.
							DataOutputStream dos=new DataOutputStream(s.getOutputStream());
							bb[3]=(byte)i;
							//设置卡号字节
							for (int j = 0; j < NUMPERBAG; j++) {
								if (cardlist.size()>i*NUMPERBAG+j) {
									String tempstr=cardlist.get(i*NUMPERBAG+j);
									// Example: "0A1B2C" in slot j=0 fills bytes 4, 5 and 6 with
									// 0x0A, 0x1B and 0x2C. A non-hex digit makes parseInt throw,
									// which the outer catch turns into a failed packet.
									bb[4+j*3]=(byte) Integer.parseInt(tempstr.substring(0, 2), 16);
									bb[5+j*3]=(byte) Integer.parseInt(tempstr.substring(2, 4), 16);
									bb[6+j*3]=(byte) Integer.parseInt(tempstr.substring(4, 6), 16);
								}else {
									bb[4+j*3]=0x00;
									bb[5+j*3]=0x00;
									bb[6+j*3]=0x00;
								}
							}
							//设置累加和
							int crc=0;
							for (int j = 1; j < 16; j++) {
								crc+=bb[j];
							}
							bb[16]=(byte) crc;
							
							
							dos.write(bb);
							InputStream is=s.getInputStream();
							try{
								//读取18字节应答，读超时为3秒
								int total=0;
				    			// A read can return fewer bytes than asked for, so this loops
				    			// until 18 bytes arrive. A timeout throws into the inner catch,
				    			// and end of stream exits early with total below 18.
				    			while (total<18) {
									int count=is.read(rr, total, 18-total);						
									if(count==-1){
										break;
									}
									total+=count;
				    			}
				    			// Only the length and the echoed 0x80 in byte 1 are checked; the
				    			// 50 ms pause comes before the next packet.
				    			if (total==18&&rr[1]==(byte) 0x80) {
				    				suc=true;
				    				Thread.sleep(50);
								}
			
							}catch(Exception e){
								sendmsg2(3, e.toString(), 0);
							}		
						}catch(InterruptedIOException e){
							sendmsg2(3, e.toString(), 0);
						}catch (Exception e) {
							sendmsg2(3, e.toString(), 0);
						}
						// The first failed packet stops the loop; there is no retry.
						if (suc&&allSuc) {
							allSuc=true;
						}else{
							allSuc=false;
						}
						if (!allSuc) {
							break;
						}
					}					
				}
				try {
					s.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (allSuc) {
					// Both outcomes post message 4 after 500 ms, which restores Wi-Fi and then
					// clears the row.
					sendmsg2(4, "下发成功", 500);
				}else{
					sendmsg2(4, "下发失败", 500);
				}
				isdownloading=false;
			}
		}).start();
	}
	
	void setHandler(){
		handler=new Handler(){
			 @Override
			 public void handleMessage(Message msg) {
			  super.handleMessage(msg);
			  switch(msg.what){
			  	case 10://等待框
			  		waiting=menu.Waiting(carddl.this,"正在处理数据……");
			  		break;
			  	case 11://关闭等待框
			  		if (waiting!=null) {
			  			waiting.dismiss();
			  			waiting=null;
			  		}
			  		break;
			  	case 1://列表数据从服务器端下载成功
			  		// Also posted when the download fails, so the list reloads from the database
			  		// and the pull-down indicator ends either way.
			  		listitems.clear();
			  		sql2List(0, PAGENUM);
			  		listview.refSuc();
			  		break;
			  	case 2://成功连接门口机wifi，将卡号下发到门口机
			  		// selpos was set by the tap, and the row title is the equid whose permitted
			  		// cards are sent.
			  		ListView2.ListItem1 item=listitems.get(selpos);
			  		item.str2="已连上门口机wifi，开始下发卡号";
			  		listview.refdata(); 
			  		
			  		//开始下发门口机
			  		carddlInThread(item.title);
			  		break;
			  	case 3://显示当前操作进度（多个卡号下发，有多个步骤）
			  		item=listitems.get(selpos);
			  		item.str2=(String)msg.obj;
			  		listview.refdata(); 
			  		break;
			  	case 4://卡号下发完毕，断开wifi，清除显示信息
			  		item=listitems.get(selpos);
			  		// str1 has the form "N张卡"; splitting on a space keeps the count and replaces
			  		// any earlier result with the new one.
			  		item.str1=item.str1.split(" ")[0]+" "+(String)msg.obj;
			  		item.str2=(String)msg.obj;
			  		// When a previous SSID was saved, message 5 is posted after the reconnect
			  		// attempt whether it succeeds or fails; otherwise the door Wi-Fi is dropped
			  		// and message 5 is posted directly.
			  		if(curssid!=null){
			  			item.str2+="，正在停止";
			  			udpfunc.connectToMyWifiInThread(carddl.this, curssid, new udpfunc.connectWifiResult() {
							@Override
							public void onSuccess(String result,String ssid) {
								sendmsg2(5, null, 500);
							}
							
							@Override
							public void onFailed(String result,String ssid) {
								sendmsg2(5, null, 500);
							}
						});
			  		}else {
			  			udpfunc.disconnectWifi(carddl.this, curssid);
			  			sendmsg2(5, null, 500);
					}
			  		listview.refdata();
			  		break;
			  	case 5://卡号下发完毕后，清空显示的信息
			  		item=listitems.get(selpos);
			  		item.str2=null;
			  		selpos=-1;
			  		listview.refdata(); 
			  		break;
			  	
			  	case -2://无法连接门口机wifi
			  		app.alert("无法连接门口机");
			  		break;
			  	
			  	case 0://每3秒刷新1次
			  		
			  		// setwifiList removes rows and adds them at the top, which would leave selpos
			  		// pointing at a different row, so the rescan waits until nothing is selected
			  		// or sending.
			  		if(!isdownloading&&selpos==-1){//选中门口机后不刷新，selpos须指向同一行
				  		String[] tempdoors=getDoorWifiList();
				  		if (!isEqual(doors, tempdoors)) {
				  			//门口机列表变更，刷新
				  			for(int i=0;i<doors.length&&i<listitems.size();i++){
				  				listitems.get(i).int2=0;
				  			}
				  			doors=tempdoors;
				  			setwifiList();
				  			listview.refdata();
				  			app.alert("wifi列表变更");
						}
			  		}
			  		sendmsg2(0, null, 3000);
			  		break;
			  }
			 }
			};
	}
	
	//比较两个字符串数组是否值相同
	boolean isEqual(String[] s1,String[] s2){
		// Checks only that the lengths match and that each s1 entry occurs somewhere in s2, so
		// order is ignored: {A,B} equals {B,A}. Two null arrays count as equal, and one null array
		// does not.
		boolean b=false;
		if (s1==null&&s2!=null) {
			app.log("空false");
		}else if (s1!=null&&s2==null) {
			app.log("空false");
		}else if (s1==null&&s2==null) {
			app.log("都空true");
			return true;
		}else if(s1.length==s2.length){
			for(int i=0;i<s1.length;i++){
				b=false;
				for(int j=0;j<s2.length;j++){
					app.log(s1[i]+"=="+s2[j]);
					b=s1[i].equals(s2[j]);
					if (b) {
						break;
					}					
				}
				if (!b) {
					return false;
				}
			}
			return true;
		}else {
			app.log(s1.length+","+s1.length+"false");
		}
		
		return b;
	}
	
	void setBody(){
		
		//用于显示列表
		listitems=new ArrayList<ListView2.ListItem1>();
		sql2List(0, PAGENUM);
		listview=new ListView2( this,R.layout.list_record,  
				listitems, null, true);
		rlparams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rlparams.setMargins(0, bodytop, 0, 0);
		listview.setLayoutParams(rlparams); 
		rview.addView(listview);
		
		//点击列表某条记录
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	// Position 0 is a header row of the list view, so listitems indices are the
            	// position minus one.
            	if (position>0) {//第一行不响应
            		
            		if (selpos!=-1) {
            			app.alert0("有卡号正在下发，请稍后操作。");
            		}else{
            			selpos=position-1;
                		final ListView2.ListItem1 item=listitems.get(selpos);
                		// int2 is 1 only for rows that setwifiList added from the current scan.
                		if (item.int2>0) {//wifi存在，且可以连接上

                			item.str2="正在连接wifi";
                			listview.refdata();
                			curssid=udpfunc.getConnectSSid(carddl.this);
                			String wifi=item.title;
                			// Titles are 5 (W) or 8 (M) characters long, so they are padded with
                			// '0' to the 10-character SSID that is joined, e.g. W1234 becomes
                			// W123400000.
                			while (wifi.length()<10) {
								wifi+="0";
							}
                			udpfunc.connectToWifiInThread(carddl.this, wifi, new udpfunc.connectWifiResult() {
                				//成功连接到门口机，向门口机的内置wifi里下发卡号
								@Override
								public void onSuccess(String result,String ssid) {
									sendmsg2(2, null, 0);
								}
								
								@Override
								public void onFailed(String result,String ssid) {
									// Message 4 runs the same restore-and-clear path as a finished
									// send, so selpos returns to -1.
									sendmsg2(-2, null, 0);
									sendmsg2(4, "无法连接门口机", 0);		
								}
							});
						}else{
							selpos=-1;
							app.alert0("请在门口机附近下发");
						}
            			
            		}
            		
            		
				}

            }
        });

		listview.setMyFunc(new ListView2.MyFunc(){
			@Override
			public void loadDataFromTop() {
				
				// getcards returns without a request when the server string has 5 or fewer
				// characters, and then neither callback runs.
				getcards(new HttpRequest.HttpResult() {
					
					@Override
					public void onSuccess(JSONObject root) {
						sendmsg2(10, null, 0);
						try {
							//--------------写入数据库，更新reftime
							JSONArray data1=root.getJSONArray("data1");
							// data1 holds card "c" and equid "e" pairs; "insert or replace" on the
							// primary key keeps repeated downloads from adding duplicate rows.
							if (data1.length()>0) {
								for(int i=0;i<data1.length();i++){
									JSONObject data=(JSONObject)data1.get(i);
									Pub.getData().sqler.sqlexe("insert or replace into carddl_cardpurview(areaid,card,equid) values("+areaid+","+DatabaseUtils.sqlEscapeString(data.getString("c"))+","+DatabaseUtils.sqlEscapeString(data.getString("e"))+")");
								}
							}
							JSONArray data2=root.getJSONArray("data2");
							if (data2.length()>0) {
								for(int i=0;i<data2.length();i++){
									JSONObject data=(JSONObject)data2.get(i);
									Pub.getData().sqler.sqlexe("insert or replace into carddl_card(areaid,card) values("+areaid+","+DatabaseUtils.sqlEscapeString(data.getString("c"))+")");
								}
							}
							// reftime is updated only if both arrays parsed; a JSONException skips
							// the rest, but 11 and 1 are still posted.
							reftime=root.getString("reftime");
							Pub.getData().sqler.sqlexe("insert or replace into carddl_sysinfo(areaid,pname,pvalue) values("+areaid+",'reftime'"+","+DatabaseUtils.sqlEscapeString(reftime)+")");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sendmsg2(11, null, 0);
						sendmsg2(1, null, 0);
						
					}
					
					@Override
					public void onFailed() {
						sendmsg2(1, null, 0);						
					}
				});
				
			}

			@Override
			public void loadDataFromBottom() {
				// The count returned by sql2List includes the nearby-unit rows it puts back at the
				// top, so a page with no database rows still counts as new data while a unit is in
				// range.
				if (sql2List(listitems.size(), listitems.size()+PAGENUM)>0) {//有獲取到新的資料
    				listview.refSuc();
				}else{//沒有了
					listview.isLoading=true;
    				listview.refSuc();
				}
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				return getView1( position,  convertView, parent);
			}

		});

	}
	

	

	
	/**
	 * Cards with no permission row go to every unit, so their count is added to each unit's own
	 * count: 3 such cards and 5 permitted rows give "8张卡". The scanned units are then put at the
	 * top.
	 */
	int sql2List(int start,int end){
		
		Pub.getData().sqler.open("carddl_card", 1);
		Pub.getData().sqler.rsqlr("select count(*) from carddl_card a left join carddl_cardpurview b on a.areaid=b.areaid and a.card=b.card where a.areaid="+areaid+" and b.card is null");
		int wuguannum=0;//无管的卡号数量
		if(Pub.getData().sqler.cursor.moveToNext()){
			wuguannum=Pub.getData().sqler.cursor.getInt(0);
		}
				
		Pub.getData().sqler.open("carddl_cardpurview", 1);
		Pub.getData().sqler.rsqlr("select equid,count(*) from carddl_cardpurview where areaid="+areaid+" group by areaid,equid order by equid limit "+start+","+end);
		int p=0;
		while(Pub.getData().sqler.cursor.moveToNext()){
			ListView2.ListItem1 item=new ListView2.ListItem1();
			item.title=Pub.getData().sqler.cursor.getString(0);
			item.str1=(Pub.getData().sqler.cursor.getInt(1)+wuguannum)+"张卡";
			item.int1=Pub.getData().sqler.cursor.getInt(1)+wuguannum;
			item.int2=0;
			listitems.add(item);
			p++;
		}
		doors=getDoorWifiList();
		p+=setwifiList();

		return p;
	}
	
	//把附近的门口机wifi加到列表开头，返回加入的条数
	public int setwifiList(){
		int p=0;
		if (doors!=null&&doors.length!=0) {
			for (int i = 0; i < doors.length; i++) {
				
				int cardnum=0;
				String equid = null;
				// M SSIDs use their first 8 characters as the equid and W SSIDs their first 5; any
				// other entry is skipped.
				if(doors[i].subSequence(0, 1).equals("M")){
					equid=doors[i].substring(0, 8);
				}else if(doors[i].subSequence(0, 1).equals("W")){
					equid=doors[i].substring(0, 5);
				}else {
					continue;
				}
				
				// A matching database row is removed and its card count moves to the new top row;
				// a unit with no row shows 0 cards.
				for (int j = 0; j < listitems.size(); j++) {
					if (equid.equals(listitems.get(j).title)) {
						listitems.get(j).int2=1;//可以通信
						cardnum=listitems.get(j).int1;
						listitems.remove(j);
						break;
					}
				}
				
				ListView2.ListItem1 item=new ListView2.ListItem1();
				item.title=equid;
				item.str1=cardnum+"张卡";
				item.int1=cardnum;
				item.int2=1;//可以通信
				
				// The padded SSID is stored so getView1 can compare it with the SSID currently
				// connected.
				item.str3=equid;
				while (item.str3.length()<10) {
					item.str3+="0";
				}
				//加到开头。
				listitems.add(0, item);
				p++;
			}
		}
		
		return p;
	} 
	
	/**
	 * Drops before creating, so any existing rows in the table are discarded.
	 */
	public void CreatTable(String tablename,String creatStr){
		Pub.getData().sqler.open(tablename, 1);
		Pub.getData().sqler.sqlexe("DROP TABLE IF EXISTS "+ tablename);
		Pub.getData().sqler.sqlexe(creatStr);		
	}

	public void getcards(HttpRequest.HttpResult result){
		if (Pub.getData().sysInfo.server.length()>5) {//检测是否有连成功服务器
			String params="?op=28";
			params+="&areaid="+Pub.getData().sysInfo.areaid;
			// Only spaces in reftime are encoded, as %20.
			params+="&reftime="+reftime.replace(" ", "%20");
			String url="http://"+Pub.getData().sysInfo.server+"/interface/wgfunc.aspx"+params;
			Log.v("wc_UI", url);
			Pub.getData().httpRequest.GetOrPostInThread(url, null, result);
		}

	}


	/**
	 * Does nothing until onCreate has set instance; delay is in milliseconds.
	 */
	public static void sendmsg2(int what,Object obj,int delay){
		if(instance!=null){
			instance.sendmsg(what, obj, delay);
		}

	}

	private View getView1(int position, View convertView, ViewGroup parent){

		// A fresh row is inflated on every call and convertView is ignored.
		View rowView = this.getLayoutInflater().inflate(R.layout.list_carddl, null);		
		rowView.setTag(position); 					
		ListView2.ListItem1 _listitem= listitems.get(position);

		TextView textView=(TextView) rowView.findViewById(R.id.title);		
		textView.setText(_listitem.title);	
		
		textView=(TextView) rowView.findViewById(R.id.str1);		
		textView.setText(_listitem.str1);	
		
		//str2可以不存在
		textView=(TextView)rowView.findViewById(R.id.str2);
		if(_listitem.str2!=null){
			textView.setText(_listitem.str2);
		}else{
			textView.setVisibility(View.GONE);
		}
		
		ImageView img=(ImageView)rowView.findViewById(R.id.img);
		BaseDrawable bdrawable=new BaseDrawable();
		// The icon is "on" only while the phone is joined to that unit's SSID; rows whose int2 is
		// not 1 keep the layout's default image.
		if(_listitem.int2==1){
			if (_listitem.str3!=null&&_listitem.str3.equals(udpfunc.getConnectSSid(this))) {
				img.setImageResource(R.drawable.wifi_statu_on);
			}else {
				img.setImageResource(R.drawable.wifi_statu);
			}			
		}		
		return rowView;

	}

	public String[] getDoorWifiList(){

		WifiManager mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
		// Wi-Fi is switched on if it is off. startScan only requests a scan, so the results read
		// next may be from an earlier scan, and new units show up on later 3-second passes.
		if (!mWifi.isWifiEnabled()) mWifi.setWifiEnabled(true);
		mWifi.startScan();
		ArrayList<ScanResult> list=(ArrayList<ScanResult>)mWifi.getScanResults();
		ArrayList<String> list2=new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			ScanResult wifi=list.get(i);
			String ssid=wifi.SSID;
			if (ssid!=null) {
				// Scan SSIDs may arrive in quotes; they are stripped before the 10-character W/M
				// filter.
				ssid=ssid.replace("\"", "");
				if (ssid.length()==10&&(ssid.subSequence(0, 1).equals("W")||ssid.subSequence(0, 1).equals("M"))&&!ssid.equals("")) {
					list2.add(ssid);
				}
			}
		}
		list2.add(tools.International("刷新列表"));
		return list2.toArray(new String[list2.size()]);
	}

	@Override
	public void onClick(View v) {

		if(v.getId() == R.id.headleft){

			super.onClick(v);
		}else if(v.getId()==R.id.headright){//右上自定义菜单（包括清空卡号显示）
			String[] ops={"清空"};
			menu.HeadMenu(carddl.this,"",ops,new menu.DialogItemSelected(){

				@Override
				public void onItemClick(DialogInterface dialog, int item) {
					//清空本小区的卡号包含卡号权限。
					if (item==0) {
						// Deletes the area's rows from all three tables and resets reftime, so the
						// next pull-down downloads from the default date. The reload then shows
						// only nearby units, each with 0 cards.
						Pub.getData().sqler.sqlexe("delete from carddl_cardpurview where areaid="+areaid);
						Pub.getData().sqler.sqlexe("delete from carddl_card where areaid="+areaid);
						Pub.getData().sqler.sqlexe("delete from carddl_sysinfo where areaid="+areaid);
						reftime="2014-1-1";
						listitems.clear();
				  		sql2List(0, PAGENUM);
				  		listview.refSuc();
					}
				}

			});

		}
	}



}
