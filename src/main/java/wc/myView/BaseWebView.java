package wc.myView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import belnerel.activity.web;
import belnerel.activity.web0;
import belnerel.activity.web1;
import belnerel.inter.WxPay;
import belnerel.wc.newhome.main;

/**
 * WebView of the web screens: JavaScript on, links open in place, the page's file inputs open a
 * camera/gallery chooser (request code 1, answered by the screen's onActivityResult), and the
 * page reaches the app through window.AndroidFunc.
 */
public class BaseWebView extends WebView {
	public String url;
	public String orderId;
	public String trade_no;
	public String totalAmount;
	public boolean isPaid = false;
	/** True while the page shows its own back icon: back then steps through the history. */
	public boolean backBtnToHistory = false;
	public ValueCallback<Uri> mUploadMessage;
	public ValueCallback<Uri[]> mUploadCallbackAboveL;
	/** Where the camera writes a photo taken for a file input. */
	public Uri imageUri;

	public BaseWebView(Context context) {
		super(context);
		init();
	}

	public BaseWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		WebSettings s = getSettings();
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
				if (mUploadCallbackAboveL != null) {
					mUploadCallbackAboveL.onReceiveValue(null);
				}
				mUploadCallbackAboveL = callback;
				chooseFile();
				return true;
			}

			// Older WebViews call this instead of onShowFileChooser.
			public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
				mUploadMessage = callback;
				chooseFile();
			}
		});
		addJavascriptInterface(new AndroidFunc(), "AndroidFunc");
	}

	private void chooseFile() {
		File dir = new File("/sdcard/ehome/img");
		dir.mkdirs();
		imageUri = Uri.fromFile(new File(dir, System.currentTimeMillis() + ".jpg"));
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.addCategory(Intent.CATEGORY_OPENABLE);
		pick.setType("image/*");
		Intent chooser = Intent.createChooser(pick, "选择图片");
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
		((Activity) getContext()).startActivityForResult(chooser, 1);
	}

	/** window.AndroidFunc in the page. */
	public class AndroidFunc {
		/** n = the number of back icons the page shows. */
		@JavascriptInterface
		public void getBackBtn(String n) {
			try {
				backBtnToHistory = Integer.parseInt(n.trim()) > 0;
			} catch (Exception e) {
				backBtnToHistory = false;
			}
		}

		/** Starts a WeChat payment of an order; json holds the server's prepay parameters. */
		@JavascriptInterface
		public void wxPay(String orderId, String totalAmount, String json) {
			BaseWebView.this.orderId = orderId;
			BaseWebView.this.totalAmount = totalAmount;
			main.sendmsg2(100, new WxPay(getContext(), orderId, json), 0);
		}

		/** The page asks its screen to close. */
		@JavascriptInterface
		public void pageclose(String json) {
			Context c = getContext();
			if (c instanceof web0) {
				((web0) c).pageclose(json);
			} else if (c instanceof web1) {
				((web1) c).pageclose(json);
			} else if (c instanceof web) {
				((web) c).pageclose(json);
			} else if (c instanceof Activity) {
				((Activity) c).finish();
			}
		}
	}
}
