/*
 * Receives WeChat SDK callbacks after a payment and checks with the server whether orderid was
 * paid before closing. onCreate and onNewIntent pass the launching intent to the SDK, which calls
 * onResp. Pay responses other than success, and all other response types, finish after one second.
 * A successful pay response goes through confirmInServer, whose outcomes post -101 to mHandler to
 * finish.
 */
package belnerel.wc.myehome.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import belnerel.activity.web_o2o;
import belnerel.wc.newhome.HttpRequest;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.app;
import belnerel.wc.wjy.R;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

	private IWXAPI api;

	public static String orderid;

	/**
	 * Messages run on the thread that built the handler, the one constructing the activity. -101
	 * finishes. -102 shows a toast and returns trade_no as RESULT_OK, then finishes.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -101:
				WXPayEntryActivity.this.finish();

				break;
			case -102:
				Toast.makeText(WXPayEntryActivity.this, "支付成功",
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("trade_no", (String) msg.obj);
				WXPayEntryActivity.this.setResult(RESULT_OK, intent);
				WXPayEntryActivity.this.finish();
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pay_result);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest intent before the SDK reads it.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		app.alert("onReq");
	}

	@Override
	public void onResp(BaseResp resp) {
		app.log("resp.getType() =" + resp.getType());

		// 5: 微信支付结果
		if (resp.getType() == 5) {

			if (resp.errCode == 0) {
				confirmInServer(2);
			} else {
				mHandler.sendEmptyMessageDelayed(-101, 1000);
			}
		} else {
			mHandler.sendEmptyMessageDelayed(-101, 1000);
		}
	}

	/**
	 * lefttime counts the server checks still allowed. confirmInServer(2) queries; a failure
	 * retries with 1, and a second failure reaches 0 and just finishes, so at most two queries are
	 * made.
	 */
	void confirmInServer(final int lefttime) {
		if (lefttime == 0) {
			mHandler.sendEmptyMessage(-101);
		} else {
			app.log("confirmInServer:" + orderid);
			Pub.getData().httpRequest.o2o_isPaid(orderid,
					new HttpRequest.HttpResult() {

						@Override
						public void onSuccess(JSONObject root) {
							try {
								// The server's trade_no goes to web_o2o before closing. If that
								// field is absent, the JSONException is printed and no finish
								// message is posted here.
								web_o2o.WxPaidSuc(root.getString("trade_no"));
								mHandler.sendEmptyMessage(-101);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailed() {
							confirmInServer(lefttime - 1);
						}
					});

		}
	}
}
