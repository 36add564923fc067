/*
 * Shows a web page whose address comes from the "url" intent extra, and holds helper methods that
 * join a device's Wi-Fi network and send it two TCP frames. JsObject's methods change isBackValid,
 * which decides how the back and menu keys act, write settings into Pub.getData(), report which
 * device networks are visible or joined, and start a connection. openDoorByWiFi pads the device
 * number to an SSID and calls connectToWifi, which polls isConnectToWifi on a background thread
 * and then calls opendoorByWIFI. onDestroy clears the static instance, and the polling loop checks
 * it so that it stops.
 */
package belnerel.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import java.io.DataOutputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.myView.BaseWebView;

public class web extends BaseActivity {
    public static Context instance = null;
	public RelativeLayout.LayoutParams rlparams;
	String url;
	BaseWebView webView1;
	boolean isBackValid = true;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);        

		instance = this;
		url = getIntent().getStringExtra("url");
		
		setFrame();
        setHead();
        setData();
        // The 48dp header allowance is taken off bodytop after setHead, and before init uses
        // bodytop as the web view's top margin.
        bodytop -= tools.dip2px(this, 48.0F);
        refHead(headattrs[0]);
        init();
    }
    
    void setData(){
        pagenum = 1;
		
		headattrs = new HeadAttr[pagenum];
		for(int i=0;i<pagenum;i++){
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame = new String[3];
			headattrs[i].title = "";
		}  	
    }

    public int indexOfStrs(String str,ArrayList<ScanResult> list){
    	if(list !=null){
        	for(int i=0;i<list.size();i++){
        		ScanResult c = list.get(i);
        		// Quotes are stripped from each scanned SSID before comparing; a null list or no
        		// match gives -1.
        		if(c.SSID.replace("\"", "").equals(str)) return i;
        	}
    	}
    	return -1;
    }

    public void pageclose(String JSON){
    	try {
            JSONTokener jsonParser = new JSONTokener(JSON); 
            JSONObject obj = (JSONObject)jsonParser.nextValue();
        } catch (JSONException ex) {
        }
    	// The activity finishes whether or not the text parses; the parsed object is not used.
    	finish();
    }

    @SuppressLint("NewApi")
	public void init(){
		webView1 = (BaseWebView) findViewById(R.id.webView1);

	    rlparams = (RelativeLayout.LayoutParams)webView1.getLayoutParams();
	    rlparams.setMargins(0, bodytop, 0,0);
	    webView1.setLayoutParams(rlparams);
	    webView1.loadUrl(url);
	    webView1.bringToFront();
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	webView1.removeAllViews();
    	webView1.destroy();
		instance = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)){
        	// While isBackValid is false, the back key only asks the page to hide its menu and is
        	// consumed; otherwise it steps back in the web history, and when there is none it
        	// falls through to default handling.
        	if(!isBackValid) {
        		webView1.loadUrl("javascript:hideMenu();");
        		return true;
        	}else {if (webView1.canGoBack()) {
            	webView1.goBack();
            	return true;
            }}
        }else if(keyCode == KeyEvent.KEYCODE_MENU){
        	// The menu key runs one of the page scripts and is then still passed to super.
        	if(!isBackValid) webView1.loadUrl("javascript:hideMenu();");
        	else webView1.loadUrl("javascript:showMenu1();");		
        }

        return super.onKeyDown(keyCode, event);
    }
    
    void connectToWifi(final String ssid){
    	new Thread(){
			@Override
			public void run() {
				// The first call uses "change", so any saved profile for this SSID is removed and
				// a new one is added.
				isConnectToWifi(ssid, "change");
				// The loop checks up to 5 times, 3 seconds apart, so it gives up after about 15
				// seconds; it also stops once onDestroy sets instance to null.
				int count = 5;
		        while(count>0&&instance!=null){
		        	count --;
					// 判断网络是否已经连接到指定的wifi
					try {sleep(3000);} catch (InterruptedException e) {e.printStackTrace();}
					if(isConnectToWifi(ssid, "")){
						opendoorByWIFI(5000);
						break;
					}
		        }
			}
		}.start();
    }

	/**
	 * Returns true only when the current SSID already matches and the connection has an IP address
	 * above 0; in every other case it starts a connection attempt and returns false.
	 */
	boolean isConnectToWifi(String ssidToConnect,String op){
		boolean res = true;
        WifiManager mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);  
        
        // 开启wifi
        if(!mWifi.isWifiEnabled()) mWifi.setWifiEnabled(true);
            
        WifiInfo iInfo = mWifi.getConnectionInfo();
        String ssid = iInfo.getSSID().replace("\"", "");
        
        if(ssidToConnect.equals(ssid)&&iInfo.getIpAddress()>0) return res;
		else{
			int networkId;
			// Wi-Fi is only disabled and disconnected when it is on a different network; the same
			// SSID with no address is left connected.
			if(!ssidToConnect.equals(ssid)){
				networkId = iInfo.getNetworkId();
				mWifi.disableNetwork(networkId);
				mWifi.disconnect();
			}
    		res = false;
    		final List<WifiConfiguration> list2 = mWifi.getConfiguredNetworks();
    		int index = -1;
    		networkId = -1;
    		for(int i=0;list2!=null&&i<list2.size();i++){
    			WifiConfiguration c = list2.get(i);
    	        if(c.SSID.replace("\"", "").equals(ssidToConnect)){
    	        	index = i;
    	        	networkId = c.networkId;
    	        	// With "change", the matching saved profile is removed and index goes back to
    	        	// -1, so the branch below adds a fresh profile instead of enabling the old
    	        	// one.
    	        	if("change".equals(op)){
    	        		mWifi.removeNetwork(networkId);
    	        		index = -1;
    	        	}
    	        	break;
    	        }
    		}

    		if(index==-1){
        		// A new profile uses WPA-PSK with the built-in key and a high priority, and is
        		// added for ssidToConnect.
        		WifiConfiguration wifiConfig = new WifiConfiguration();  
        		wifiConfig.SSID = "\""+ssidToConnect+"\"";  
        		wifiConfig.preSharedKey = "\"0123456789\""; 
        		wifiConfig.status = WifiConfiguration.Status.ENABLED; 
        		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        		wifiConfig.priority = 1000000;
        		mWifi.addNetwork(wifiConfig);
        	}else{
        		mWifi.enableNetwork(networkId,true);
        	}
		}
        
        return res;
    }

	public void opendoorByWIFI(int tc){
		byte[] bb;
		String year;
		int month;
		int day;
		int hour;
		int minute;
		int second;
		try {
			int tc1= 0;
			// With tc = 5000, it checks for an IP address up to 10 times with 500 ms pauses, so it
			// waits at most about 5 seconds before opening the socket anyway.
			if(tc>0){
				for(int i=0;i<10;i++){
					WifiManager mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			        WifiInfo iInfo = mWifi.getConnectionInfo();
		            Log.v("wc_UI", "opendoorByWIFI:"+iInfo.getIpAddress());
			        if(iInfo.getIpAddress()>0) break;
			        try {
			        	tc1= tc/10;
			        	Thread.sleep(tc1);
					} catch (Exception e) {
						Log.v("wc_UI", e.getMessage());
					}
				}
			}
			
            final Socket s = new Socket(Pub.getData().sysInfo.doorip, 5000);
       	 	// The 3 second timeout only applies to reads on the socket.
       	 	s.setSoTimeout(3000);
            final DataOutputStream dos = new DataOutputStream(s.getOutputStream());
            
        	// Each frame is 18 bytes: index 0 and the last byte are fixed markers, indexes 1 to 15
        	// carry data, and index 16 holds the checksum.
        	bb = new byte[17+1];
        	bb[0] = 0x7e;
       		bb[1] = (byte)0x87;
       		bb[2] = '1';
       		bb[3] = '0';
        	// The equipment id comes from roomid followed by subequno, and is written starting at
        	// index 4.
        	tools.addEquidToBB(bb,String.valueOf(Pub.getData().sysInfo.roomid) + Pub.getData().sysInfo.subequno,4);
            bb[bb.length-2] = 0;
            bb[bb.length-1] = 0x0D;

            // checksum over bytes 1..15; must not collide with the frame markers
            tc1 = 0;
            // The checksum is the low byte of the sum of unsigned bytes 1 to 15; for a sum of
            // 0x17e the byte would be 0x7e and is lowered to 0x7d, so it never equals either
            // marker.
            for(int i=1;i<bb.length-2;i++){
            	tc1 += bb[i]&0xff;
            }
            bb[bb.length-2] = ((byte) (tc1));
            if(bb[bb.length-2] ==0x7e||bb[bb.length-2] ==0x0D){bb[bb.length-2]=(byte)((bb[bb.length-2]&0xff)-1);}
            
            dos.write(bb);
            dos.flush();	
            
            try {
            	// The second frame is sent one second after the first, on the same socket.
            	Thread.sleep(1000);
			} catch (Exception e) {
			}
            
        	bb = new byte[17+1];
 
            bb[0] = 0x7e;
            bb[1] = (byte)0x89;
       		bb[2] = '1';
       		bb[3] = '0';
            Date date = new Date();
             
            // Date's getters are offset: getYear counts from 1900 and getMonth is zero-based,
            // hence the +1900 and +1.
            year = date.getYear()+1900 + "";
            month = date.getMonth()+1;
            day = date.getDate();
            hour = date.getHours();
            minute = date.getMinutes();
            second = date.getSeconds();
            // The four-digit year is sent as two bytes, the first two and the last two digits,
            // each read as a decimal number.
            bb[4] = (byte) Integer.parseInt(year.substring(0, 2),10);
            bb[5] = (byte) Integer.parseInt(year.substring(2, 4),10);
            bb[6] = (byte) (month);
            bb[7] = (byte) day;
            bb[8] = (byte) hour;
            bb[9] = (byte) (minute);
            bb[10] = (byte) second;
            bb[11] = 0;
            bb[12] = 0;
            bb[13] = 0;
            bb[14] = 0;
            
            bb[bb.length-2] = 0;
            bb[bb.length-1] = 0x0D;
            
            tc1 = 0;
            for(int i=1;i<bb.length-2;i++){
            	tc1 += bb[i]&0xff;
            }
            bb[bb.length-2] = ((byte) (tc1));
            if(bb[bb.length-2] ==0x7e||bb[bb.length-2] ==0x0D){bb[bb.length-2]=(byte)((bb[bb.length-2]&0xff)-1);}
            
            dos.write(bb);
            dos.flush();	
            
	        dos.close();
	        s.close();

		}catch (InterruptedIOException e) {
            Log.v("wc_UI", e.getMessage());
	    }catch (Exception e) {
	            Log.v("wc_UI", "1:"+e.getMessage());
	    }
        Log.v("wc_UI","open_end");
	}

	
    class JsObject {
        /**
         * toString returns a fixed name instead of the default class-and-hash text.
         */
        @Override
        public String toString() { return "injectedObject"; }
    
        public void BackValid(boolean isvalid){
        	// This flag changes how onKeyDown handles the back and menu keys.
        	isBackValid = isvalid;
        }
        public void Close() {
        	web.this.finish();
        } 
        
        public void setParams(String key,String value){        
        	if("openfirst".equals(key)){
        		// Only "openfirst" and "wifi" also update the in-memory sysInfo; "wifi" must be
        		// numeric, or parseInt throws before the value is saved. Every key is persisted
        		// through setSysInfo.
        		Pub.getData().sysInfo.openfirst= value;
        	}else if("wifi".equals(key)){
        		Pub.getData().sysInfo.wifi = Integer.parseInt( value );
        	}
    		Pub.getData().setSysInfo(key,value);
        }
        
        public String getEqulistWifi(String equids){
        	String res = "";
        	WifiManager mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			// startScan does not wait for the scan to finish, so getScanResults returns the most
			// recent completed results.
			mWifi.startScan();  
            
			final ArrayList<ScanResult> list = (ArrayList<ScanResult>) mWifi.getScanResults(); //获取wifi列表
        	WifiInfo iInfo = mWifi.getConnectionInfo();
        	String connectwifissid = iInfo.getSSID().replace("\"", "");
        	String[] eids = equids.split(",");
        	
        	for(int i=0;i<eids.length;i++){
        		String wifissid = eids[i];
        		
			    // Each id is padded on the right with "0" to 10 characters, so "123" becomes
			    // "1230000000"; the same padding is used by openDoorByWiFi.
			    while(wifissid.length() < 10){
			    	wifissid += "0";
			    }
			   
			    // The result has one digit per id, in input order and comma-separated: 2 if
			    // connected to that SSID, 1 if it is in the scan results, 0 otherwise; for example
			    // "A,B" could give "2,0".
			    if(wifissid.equals(connectwifissid)){
        			res += "2";
        		}else {
	        		if(indexOfStrs(wifissid, list)>-1){
	        			res += "1";
	        		}else {
	        			res += "0";
	        		}
        		}
        		
        		if(i<eids.length-1){
        			res += ",";
        		}
        	}
	     		
        	return res;
        }
        
        public String openDoorByWiFi(String equno) { 
        	String wifissid = equno;
        	while(wifissid.length() < 10){
        		wifissid += "0";
        	}
        	// The connection runs on its own thread, so this returns null at once, before any
        	// frame is sent.
        	connectToWifi(wifissid);
        	return null;
        } 

    }
}
