/*
 * Hosts a local-services web store in a WebView and connects its pages to native navigation,
 * location and payment. getO2OParams builds the query string (user, area, coordinates, token), and
 * the static localOrArea field records which coordinates it used so the top-left icon can reflect
 * them. A goods detail page opens in a child instance of this activity. That child hands certain
 * links back to the parent through onActivityResult. Three payment-success routes share one
 * sequence: set trade_no and isPaid, clear history, load payOk.html. onPageFinished then calls the
 * page's payOk script once.
 */
package belnerel.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.menu;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.myView.AddView;
import wc.myView.BaseWebView;

public class web_o2o extends BaseActivity {
	String url;
	BaseWebView webView1;
	public static web_o2o instance=null;
	public RelativeLayout.LayoutParams rlparams;
	
	public static int wxPay_tag=0;
	public static String  wxPay_trade_no;
	int dp48;
	
	ImageView img_LocalType;
	public static int localOrArea=-1;
	
	/**
	 * type 1 uses the community's stored coordinates and type 2 uses the device location. If the
	 * chosen source has none, it alerts and falls back to the no-argument form. Type 2 also starts
	 * locating first. Any other type falls back silently, so localOrArea is only set to the
	 * requested type when its coordinates exist.
	 */
	public static String getO2OParams(int type){
		String params="";
		params="?userId="+Pub.getData().sysInfo.uid.replace("-", "");
		params+="&userName="+Pub.getData().sysInfo.username;
		params+="&mobile="+Pub.getData().sysInfo.phone;
		params+="&radius="+2000;
		params+="&aid="+Pub.getData().sysInfo.areaid;
		params+="&aname="+Pub.getData().sysInfo.areaname;
		if (type==1) {
			if (Pub.getData().sysInfo.lng!=null) {
				params+="&lng="+Pub.getData().sysInfo.lng;
				params+="&lat="+Pub.getData().sysInfo.lat;
				// The token is the dash-free uid with a fixed suffix appended, MD5-hashed and
				// upper-cased. Both overloads compute it the same way.
				params+="&token="+tools.md5(Pub.getData().sysInfo.uid.replace("-", "")+"O2OMALL").toUpperCase();
				localOrArea=type;
			}else{
				app.alert("暂无小区地址信息，请联系物业设置");
				return getO2OParams();
			}
		}else if (type==2) {
			if (locationToArea.local!=null) {
				params+="&lng="+locationToArea.local.getLongitude();
				params+="&lat="+locationToArea.local.getLatitude();
				params+="&token="+tools.md5(Pub.getData().sysInfo.uid.replace("-", "")+"O2OMALL").toUpperCase();
				localOrArea=type;
			}else{
				app.alert("正在定位，请稍后重试");
				locationToArea.setupLocal();
				locationToArea.startLocal();
				return getO2OParams();
			}
		}else {
			return getO2OParams();
		}
		return params;
	}
	public static String getO2OParams(){
		String params="";
		params="?userId="+Pub.getData().sysInfo.uid.replace("-", "");
		params+="&userName="+Pub.getData().sysInfo.username;
		params+="&mobile="+Pub.getData().sysInfo.phone;
		params+="&radius="+2000;
		params+="&aid="+Pub.getData().sysInfo.areaid;
		params+="&aname="+Pub.getData().sysInfo.areaname;
		// Device location wins over community coordinates. With neither, localOrArea becomes 0 and
		// no lng/lat are sent, but the token is still appended below.
		if (locationToArea.local!=null) {
			params+="&lng="+locationToArea.local.getLongitude();
			params+="&lat="+locationToArea.local.getLatitude();
			localOrArea=2;
		}else if (Pub.getData().sysInfo.lng!=null) {
			params+="&lng="+Pub.getData().sysInfo.lng;
			params+="&lat="+Pub.getData().sysInfo.lat;
			localOrArea=1;
		} else {
			localOrArea=0;
		}
		params+="&token="+tools.md5(Pub.getData().sysInfo.uid.replace("-", "")+"O2OMALL").toUpperCase();
		return params;
	}

	// Escapes a value for use inside a single-quoted JavaScript string
	private static String jsQuote(String value){
		// A null value becomes the bare word null, which appears as the text 'null' inside the
		// surrounding quotes.
		if (value==null) {
			return "null";
		}
		// Backslashes are escaped before quotes. Otherwise the backslash added in front of each
		// quote would itself get doubled. Example: a'b\c becomes a\'b\\c.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		instance=this;
		setHandler();
		setFrame();
		setHead();
		setData();
		refHead(headattrs[0]);
		if (!tools.isLANDSCAPE(this)) {
			// In portrait, this is lowered by 48dp before init runs. init and the icon below both
			// read bodytop for their top offset, so this must stay ahead of them.
			bodytop-=tools.dip2px(this, 48);
		}
		init();
		img_LocalType=AddView.getInstance().AddImageViewInRelative(this, (RelativeLayout)rview, 
				RelativeLayout.ALIGN_PARENT_LEFT, tools.dip2px(this, 48), tools.dip2px(this, 48),
				0, bodytop);
		if (localOrArea==1) {
			img_LocalType.setImageResource(R.drawable.icon_item_area);
		}else if (localOrArea==2) {
			img_LocalType.setImageResource(R.drawable.icon_item_address);
		}
		img_LocalType.setPadding(dp1*15, dp1*15, dp1*15, dp1*15);
		img_LocalType.setVisibility(View.GONE);
		img_LocalType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.HeadLeftMenu(web_o2o.this, "", 
						new String[]{"小区周边","当前位置"},
						new int[]{R.drawable.icon_item_area,R.drawable.icon_item_address},
						new menu.DialogItemSelected() {
							@Override
							public void onItemClick(DialogInterface dialog, int which) {
								// Menu index 0 maps to type 1 (community area) and index 1 maps to
								// type 2 (current location).
								String params=getO2OParams(which+1);
								String url="http://203.0.113.10:8888/o2o_web//html/local/local.html"+params;
								webView1.loadUrl(url);
								if (localOrArea==1) {
									img_LocalType.setImageResource(R.drawable.icon_item_area);
								}else if (localOrArea==2) {
									img_LocalType.setImageResource(R.drawable.icon_item_address);
								}
							}
						});
			}
		});
	}

	/**
	 * Message 1 carries a trade number in obj and starts the shared payment-success sequence.
	 * sendmsg2 posts here only while an instance exists.
	 */
	void setHandler(){
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				app.log("web_o2o_getmsg");
				switch (msg.what) {
				case 1:
					app.log("微信支付过");
					webView1.trade_no=(String)msg.obj;
					webView1.isPaid=true;
					// Clearing history keeps back navigation from returning to pages that came
					// before the payment result.
					webView1.clearHistory();
					webView1.loadUrl("http://203.0.113.10:8888/o2o_web/html/buy/payOk.html");
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			};
		};
	}

	int level=0;
	boolean isclickback=false;
	/**
	 * A missing level extra means 0, the top-level instance. Exactly one HeadAttr is built, with a
	 * back icon and a light grey colour.
	 */
	void setData(){
		url=getIntent().getStringExtra("url");
		level=getIntent().getIntExtra("level", 0);
		String title="";
		try {
			title=getIntent().getStringExtra("title");
		} catch (Exception e) {}
		pagenum=1;
		headattrs=new HeadAttr[pagenum];
		for (int i = 0; i < pagenum; i++) {
			headattrs[i]=new HeadAttr();
			headattrs[i].iconame=new String[]{"back", null, null};
			headattrs[i].title=title;
			headattrs[i].color=0xffF8F8F8;
		}
		dp48=tools.dip2px(this, 48);
	}
	@SuppressLint("NewApi")
	public void init(){
		webView1=(BaseWebView)findViewById(R.id.webView1);
		rlparams=(RelativeLayout.LayoutParams) webView1.getLayoutParams();
		rlparams.setMargins(0, bodytop, 0, 0);
		webView1.setLayoutParams(rlparams);
		webView1.url=url;
		webView1.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				app.log("toload:"+url);
				// At level 0, a goods detail link opens a new level-1 activity with request code 5
				// instead of loading in place. At level 1, links to the my, local, cart or order
				// pages finish the child and return the URL, which the parent then loads.
				if (level==0) {
					if (url.contains("goodsDetail.html")) {
						Intent it = new Intent(web_o2o.this,web_o2o.class);
						it.putExtra("url", url);
						it.putExtra("level", level+1);
						startActivityForResult(it, 5);
						app.pageAnim(web_o2o.this);
						return true;
					}
				}else if (level==1) {
					if (url.contains("my.html")|url.contains("local.html")|
							url.contains("buyCart.html")|url.contains("myOrder.html")) {
						Intent it = new Intent();
						it.putExtra("url", url);
						setResult(RESULT_OK,it);
						web_o2o.this.finish();
						web_o2o.this.overridePendingTransition(R.anim.none,R.anim.slide_out_right);
						return true;
					}
				}
				return false;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				app.log("onPageFinished");
				// Passes the number of back_icon elements on the page, as a string, to the
				// AndroidFunc JavaScript interface.
				webView1.loadUrl("javascript:window.AndroidFunc.getBackBtn(''+document.getElementsByClassName('back_icon').length+'');");
				// isPaid is cleared before calling the page's payOk function, so later loads of
				// payOk.html don't report the payment again.
				if (url.contains("payOk.html")&&webView1.isPaid) {
					app.log("支付成功:"+webView1.orderId+","+webView1.trade_no);
					webView1.isPaid=false;
					webView1.loadUrl("javascript:payOk('"
							+ jsQuote(String.valueOf(webView1.orderId)) + "','TRADE_SUCCESS','"
							+ jsQuote(String.valueOf(webView1.trade_no)) + "','"
							+ jsQuote(String.valueOf(webView1.totalAmount)) + "');");
				}else if (url.contains("address_edit.html?flg=0")) {
					// Prefills a new-address form from the profile. Every value goes through
					// jsQuote because it is embedded in single-quoted JavaScript.
					String js = "document.getElementById('description').value='"+jsQuote(Pub.getData().sysInfo.areaname)+"';";
					js += "document.getElementById('consignee').value='"+jsQuote(Pub.getData().sysInfo.name)+"';";
					js += "document.getElementById('telphone').value='"+jsQuote(Pub.getData().sysInfo.phone)+"';";
				    js += "var opts = document.getElementById('provinceid').options;var isfind=false;";
				    js += "for(var i=0;i<opts.length;i++){";
					js += "if('"+jsQuote(Pub.getData().sysInfo.province)+"'==opts[i].text){";
					// Choosing the province fires its change handler, which fills the city list.
					// setcity then polls every 50ms until the list has at least two options,
					// selects the matching city, and stops polling.
					js += "opts[i].selected=true;isfind=true;break;}}";	js += "if(isfind){$('#provinceid').change();var intid;";
					js += "function setcity(){opts = document.getElementById('cityid').options;";
					js += "if(opts.length<2)return;clearInterval(intid);";
					js += "for(var i=0;i<opts.length;i++){";
					js += "if('"+jsQuote(Pub.getData().sysInfo.city)+"'==opts[i].text){";
					js += "opts[i].selected=true;$('#cityid').change();break;}}}";
					js += "intid=setInterval('setcity()',50);}";
					webView1.loadUrl("javascript:"+js);
				}
				// The location-type icon is visible only on the local page, where switching the
				// location source matters.
				if (url.contains("local.html")) {
					img_LocalType.setVisibility(View.VISIBLE);
				}else {
					img_LocalType.setVisibility(View.GONE);
				}
				super.onPageFinished(view, url);
			}
		});
		// A tap in the top-left 48dp square acts as a native back button. It arms on ACTION_DOWN
		// inside the square and disarms if the finger moves out. It fires on ACTION_UP inside the
		// square.
		webView1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					if (event.getX()<dp48&&event.getY()<dp48) {
						isclickback=true;
					}else {
						isclickback=false;
					}
				}else if (event.getAction()==MotionEvent.ACTION_MOVE) {
					if (isclickback&&(event.getX()>dp48||event.getY()>dp48)) {
						isclickback=false;
					}
				}else if (event.getAction()==MotionEvent.ACTION_UP) {
					if (isclickback&&event.getX()<dp48&&event.getY()<dp48) {
						app.log("webView1 click");
						isclickback=false;
						// Only pages flagged backBtnToHistory or the search pages step back
						// through WebView history, finishing the activity when there is none.
						// Either way the tap is consumed, so the page never receives it.
						if (webView1.backBtnToHistory||webView1.getUrl().contains("search.html")||
							webView1.getUrl().contains("searchProduct.html")) {
							if (webView1.canGoBack()) {
								app.log("goback");
								webView1.goBack();
							}else {
								finish();
								overridePendingTransition(R.anim.none, R.anim.slide_out_right);
							}
							return true;
						}
						return true;
					}
				}
				return false;
			}
		});
		webView1.loadUrl(url);
		webView1.bringToFront();
	}
	public static void sendmsg2(int what,Object obj,int delayed){
		if (instance!=null)
			instance.sendmsg(what, obj, delayed);
	}
	/**
	 * str is not used, so this behaves like the three-argument form.
	 */
	public static void sendmsg2(int what,Object obj,String str,int delayed){
		if (instance!=null)
			instance.sendmsg(what, obj, delayed);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// The hardware back key follows the same history rule as the top-left tap. When it is
			// not handled here, the default handling applies.
			if (webView1.backBtnToHistory||webView1.getUrl().contains("search.html")||
					webView1.getUrl().contains("searchProduct.html")) {
				if (webView1.canGoBack()) {
					app.log("goback");
					webView1.goBack();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//微信支付回调
	public static void WxPaidSuc(String trade_no){
		wxPay_tag=1;
		wxPay_trade_no=trade_no;
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (wxPay_tag==1) {
			app.log("onResume：微信支付成功");
			wxPay_tag=0;
			webView1.trade_no=wxPay_trade_no;
			webView1.isPaid=true;
			webView1.clearHistory();
			webView1.loadUrl("http://203.0.113.10:8888/o2o_web/html/buy/payOk.html");
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		webView1.removeAllViews();
		webView1.destroy();
		// Clearing instance makes sendmsg2 a no-op once this activity is gone.
		instance=null;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode==RESULT_OK) {
			// Request code 4 returns a trade_no extra and starts the same payment-success
			// sequence. Code 5 is the URL handed back by a level-1 child.
			if (requestCode==4) {
				app.log("onActivityResult：支付宝支付成功");
				webView1.trade_no=data.getStringExtra("trade_no");
				webView1.isPaid=true;
				webView1.clearHistory();
				webView1.loadUrl("http://203.0.113.10:8888/o2o_web/html/buy/payOk.html");
			}else if (requestCode==5) {
				webView1.loadUrl(data.getStringExtra("url"));
			}
		}
	}
}
