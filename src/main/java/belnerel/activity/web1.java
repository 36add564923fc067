/*
 * Opens a web page whose address comes from two chained HTTP calls rather than from the Intent.
 * setData fills the one-page header and requests a token with the user's phone. Its success
 * handler logs in with phone, name, a checked ID number, the token and a timestamp, and the login
 * reply's applyUrl is URL-decoded and loaded. init clears cookies and the cache and places the
 * view but loads nothing itself; if either request fails, no page is loaded. Back navigation and
 * file chooser results are handled the same way as in web0.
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
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.HttpRequest;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.myView.BaseWebView;

public class web1 extends BaseActivity {

	String url;
	BaseWebView webView1;

	/**
	 * Points at the running activity from onCreate until onDestroy sets it back to null.
	 */
	public static Context instance = null;
	public RelativeLayout.LayoutParams rlparams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		instance = this;
		setFrame();
		setHead();
		setData();
		refHead(headattrs[0]);
		if (getIntent().getIntExtra("hideHead", 0) == 1) {
			head.setVisibility(View.GONE);
			// Lowering bodytop by 48dp moves the top margin that init applies, so the web view
			// takes the hidden header's space.
			bodytop -= tools.dip2px(this, 48);
		}
		init();
	}

	void setData() {

		pagenum = 1;
		headattrs = new HeadAttr[pagenum];
		for (int i = 0; i < pagenum; i++) {
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame = new String[] { "back", null, null };
			// Fixed title, and a header colour given as an opaque ARGB value.
			headattrs[i].title = "花易借";
			headattrs[i].color = 0xFF27A2F0;
		}

		// fetch a token first, then log in and load the returned apply page
		Pub.getData().httpRequest.huayijie_getToken(Pub.getData().sysInfo.phone,
				new HttpRequest.HttpResult() {
					@Override
					public void onSuccess(JSONObject root) {
						// An ID number that fails the idcard check is sent as an empty string, not
						// left out.
						String idcard = Pub.getData().sysInfo.idcard;
						if (!tools.isValid("idcard", idcard)) {
							idcard = "";
						}
						try {
							// Both token and ts must be present; if either is missing, a
							// JSONException is printed and login never starts.
							String token = root.getString("token");
							String ts = root.getString("ts");
							app.log("token received");
							app.log("ts=" + ts);
							Pub.getData().httpRequest.huayijie_login(
									Pub.getData().sysInfo.phone,
									Pub.getData().sysInfo.name, idcard, "广东省深圳市",
									token, ts, new HttpRequest.HttpResult() {
										@Override
										public void onSuccess(JSONObject root) {
											try {
												// applyUrl is decoded as UTF-8 before loading, so
												// %3A%2F%2F becomes ://; if the key is missing or
												// decoding fails, nothing is loaded.
												url = root.getString("applyUrl");
												url = URLDecoder.decode(url,
														"utf-8");
												app.log(url);
												webView1.url = url;
												webView1.loadUrl(url);
											} catch (JSONException e) {
												e.printStackTrace();
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										}

										@Override
										public void onFailed() {

										}
									});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed() {

					}
				});
	}

	public void pageclose(String JSON) {

		try {

			JSONTokener jsonParser = new JSONTokener(JSON);
			JSONObject jdata = (JSONObject) jsonParser.nextValue();
		} catch (JSONException e) {

		}
		finish();
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void init() {
		webView1 = (BaseWebView) findViewById(R.id.webView1);
		rlparams = (RelativeLayout.LayoutParams) webView1.getLayoutParams();
		rlparams.setMargins(0, bodytop, 0, 0);
		webView1.setLayoutParams(rlparams);
		// The real address is set and loaded in the login callback; this assignment only copies
		// whatever url holds at this point.
		webView1.url = url;

		// Clearing all cookies and the cache means the page loaded later starts without an earlier
		// web session.
		CookieSyncManager.createInstance(this);
		CookieManager cm = CookieManager.getInstance();
		cm.removeAllCookie();
		webView1.clearCache(true);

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
			Uri result = intent == null || resultCode != RESULT_OK ? null
					: intent.getData();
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
				// When both are present, the single data string replaces the ClipData list.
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
