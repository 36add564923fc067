/*
 * Shows one web page in a BaseWebView below the shared BaseActivity header, taking the address and
 * title from the launching Intent. onCreate builds the frame and header, setData prepares the URL
 * and the single HeadAttr, refHead applies it, and init places and loads the view, so setData has
 * to run before init. The header's right button either shows a fixed disclaimer or calls the
 * page's headrightClick script, depending on whether the URL contains the configured server
 * string. onActivityResult hands a file chooser result to whichever upload callback the web view
 * left waiting.
 */
package belnerel.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.menu;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.myView.BaseWebView;

public class web0 extends BaseActivity {
	String url;
	BaseWebView webView1;
	/**
	 * Points at the running activity from onCreate until onDestroy sets it back to null.
	 */
	public static Context instance = null;
	public RelativeLayout.LayoutParams rlparams;
	/**
	 * Disclaimer body as HTML, with items separated by double line breaks; onClick shows it in a
	 * message box for pages outside the configured server.
	 */
	String decl = "1、一切移动客户端用户在下载并注册使用本APP软件时均被视为已经仔细阅读本条款并完全同意。凡以任何方式登陆本APP，或直接、间接使用本APP资料者，均被视为自愿接受本网站相关声明和用户服务协议的约束。<br/><br/>"
			+ "2、本APP注册用户转载的内容并不代表本APP之意见及观点，也不意味着本公司赞同其观点或证实其内容的真实性。<br/><br/>"
			+ "3、本APP转载的文字、图片、音视频等资料均由本APP用户提供，其真实性、准确性和合法性由信息发布人负责。本APP不提供任何保证，并不承担任何法律责任。 <br/><br/>"
			+ "4、本APP所转载的文字、图片、音视频等资料，如果侵犯了第三方的知识产权或其他权利，责任由作者或转载者本人承担，本APP对此不承担责任。<br/><br/>"
			+ "5、本APP不保证为向用户提供便利而设置的外部链接的准确性和完整性，同时，对于该外部链接指向的不由本APP实际控制的任何网页上的内容，本APP不承担任何责任。 <br/><br/>"
			+ "6、用户明确并同意其使用本APP网络服务所存在的风险将完全由其本人承担；因其使用本APP网络服务而产生的一切后果也由其本人承担，本APP对此不承担任何责任。 <br/><br/>"
			+ "7、除本APP注明之服务条款外，其它因不当使用本APP而导致的任何意外、疏忽、合约毁坏、诽谤、版权或其他知识产权侵犯及其所造成的任何损失，本APP概不负责，亦不承担任何法律责任。 <br/><br/>"
			+ "8、对于因不可抗力或因黑客攻击、通讯线路中断等本APP不能控制的原因造成的网络服务中断或其他缺陷，导致用户不能正常使用本APP，本APP不承担任何责任，但将尽力减少因此给用户造成的损失或影响。 <br/><br/>"
			+ "9、本声明未涉及的问题请参见国家有关法律法规，当本声明与国家有关法律法规冲突时，以国家法律法规为准。 <br/><br/>"
			+ "10、本网站相关声明版权及其修改权、更新权和最终解释权均属本APP所有。 <br/><br/>";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		instance = this;
		setFrame();
		setHead();
		setData();
		// headattrs[0] exists only after setData has built the array.
		refHead(headattrs[0]);
		if(getIntent().getIntExtra("hideHead", 0)==1){
			head.setVisibility(View.GONE);
			// Lowering bodytop by the 48dp header height moves the top margin that init applies,
			// so the web view takes the header's space.
			bodytop-=tools.dip2px(this,48);
		}
		// init reads both bodytop and url, so it has to come after setData and the header
		// adjustment.
		init();
		
		// external pages get a disclaimer button in the header
		if(url.indexOf(Pub.getData().sysInfo.server)==-1){
			setRightTitle("免责申明");
		}
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		case R.id.headright:
			// Uses the same substring test as onCreate, so the button's action matches the label
			// set there.
			if(url.indexOf(Pub.getData().sysInfo.server)==-1){
				menu.MsgBox(this, "APP免责声明", "<font></font><small>"
						+ decl + "</small>", null);
			}else{
				// Delegates to a headrightClick function defined by the loaded server page.
				webView1.loadUrl("javascript:" + "headrightClick()");
			}
			break;
		}
	}
	void setData(){
		url = getIntent().getStringExtra("url");
		// Only more.aspx on the configured host gets the session parameters. Example: a URL with
		// no query gets ?areaid=..&roomid=..&username=..; one that already has a query gets them
		// after &; one that already contains username is left as it is, so the parameters are not
		// added twice.
		if(url.indexOf("more.aspx")>-1 && isServerUrl(url)){
			if(url.indexOf("?")==-1){
				url+="?areaid="+Pub.getData().sysInfo.areaid+"&roomid="+Pub.getData().sysInfo.roomid+"&username="+Pub.getData().sysInfo.username;
			}else if(url.indexOf("username")==-1){
				url+="&areaid="+Pub.getData().sysInfo.areaid+"&roomid="+Pub.getData().sysInfo.roomid+"&username="+Pub.getData().sysInfo.username;
			}
		}

		String title = "";
		try {
			title = getIntent().getStringExtra("title");
		} catch (Exception e) {
		}
		// A single page, so there is one HeadAttr with a back icon in the first slot and the
		// Intent's title.
		pagenum = 1;
		headattrs = new HeadAttr[pagenum];
		for (int i = 0; i < pagenum; i++) {
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame = new String[] { "back", null, null };
			headattrs[i].title = title;
		}
	}
	
	private boolean isServerUrl(String u) {
		String server = Pub.getData().sysInfo.server;
		if (u == null || server == null || server.length() == 0) {
			return false;
		}
		String host = Uri.parse(u).getHost();
		String serverHost = Uri.parse(server).getHost();
		if (serverHost == null) {
			serverHost = Uri.parse("http://" + server).getHost();
		}
		return host != null && host.equalsIgnoreCase(serverHost);
	}
	
	/**
	 * Finishes the activity whatever the JSON holds; a parse error is swallowed, so finish still
	 * runs.
	 */
	public void pageclose(String JSON) {
		try {
			JSONTokener jsonParser = new JSONTokener(JSON);
			JSONObject jdata = (JSONObject) jsonParser.nextValue();
		} catch (JSONException e) {
		}
		finish();
	}
	@SuppressLint("NewApi")
	public void init() {
		webView1 = (BaseWebView) findViewById(R.id.webView1);
		rlparams=(RelativeLayout.LayoutParams) webView1.getLayoutParams();
		// The top margin equals bodytop, which already accounts for a hidden header.
		rlparams.setMargins(0, bodytop, 0, 0);
		webView1.setLayoutParams(rlparams);
		webView1.url = url;
		webView1.loadUrl(url);
		webView1.bringToFront();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches child views before destroying the web view, and clears instance so it no longer
		// points at a finished activity.
		webView1.removeAllViews();
		webView1.destroy();
		instance = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back first walks the web history; only when no history is left does the key go to
		// BaseActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView1.canGoBack()) {
			webView1.goBack();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 1 is the file chooser result; when no upload callback is waiting, the
		// result is ignored.
		if (requestCode == 1
				&& (webView1.mUploadMessage != null || webView1.mUploadCallbackAboveL != null)) {
			// A cancelled pick or a missing Intent gives null.
			Uri result = intent == null || resultCode != RESULT_OK ? null
					: intent.getData();
			// When both callbacks are set, the Uri[] callback takes precedence.
			if (webView1.mUploadCallbackAboveL != null) {
				onActivityResultAboveL(requestCode, resultCode, intent);
			} else if (webView1.mUploadMessage != null) {
				Log.e("result", "" + result);
				// With no picked URI, the single-value callback receives imageUri instead; each
				// branch clears the callback so it is answered only once.
				if (result == null) {
					webView1.mUploadMessage.onReceiveValue(webView1.imageUri);
					webView1.mUploadMessage = null;
					Log.e("imageUri", "" + webView1.imageUri);
				} else {
					webView1.mUploadMessage.onReceiveValue(result);
					webView1.mUploadMessage = null;
				}

			}

		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void onActivityResultAboveL(int requestCode, int resultCode,
			Intent intent) {
		// Resolves the Uri[] callback. A result of OK with no Intent gives imageUri; otherwise the
		// ClipData items are collected.
		if (requestCode != 1
				|| webView1.mUploadCallbackAboveL == null) {
			return;
		}

		Uri[] results = null;
		if (resultCode == RESULT_OK) {
			if (intent == null) {
				results = new Uri[] { webView1.imageUri };
			} else {
				String dataString = intent.getDataString();
				ClipData clipData = intent.getClipData();
				if (clipData != null) {
					results = new Uri[clipData.getItemCount()];
					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						results[i] = item.getUri();
					}
				}
				// When both are present, the single data string replaces the ClipData list; for
				// example, three clips plus a data string give one URI.
				if (dataString != null)
					results = new Uri[] { Uri.parse(dataString) };
			}
		}
		if (results != null) {
			webView1.mUploadCallbackAboveL.onReceiveValue(results);
			webView1.mUploadCallbackAboveL = null;
		} else {
			// A cancel or an empty result still answers, with imageUri, so the callback is not
			// left waiting.
			results = new Uri[] { webView1.imageUri };
			webView1.mUploadCallbackAboveL.onReceiveValue(results);
			webView1.mUploadCallbackAboveL = null;
		}
	}
}
