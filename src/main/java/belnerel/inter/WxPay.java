package belnerel.inter;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import belnerel.wc.myehome.wxapi.WXPayEntryActivity;
import belnerel.wc.newhome.app;

/**
 * One WeChat payment of an order. The server's prepay answer (JSON with appid, partnerid,
 * prepayid, package, noncestr, timestamp, sign) becomes a PayReq; the result comes back to
 * WXPayEntryActivity, which confirms the order id with the server.
 */
public class WxPay {

	Context context;
	String orderId;
	String json;

	public WxPay(Context context, String orderId, String json) {
		this.context = context;
		this.orderId = orderId;
		this.json = json;
	}

	public void pay() {
		try {
			JSONObject o = new JSONObject(json);
			PayReq req = new PayReq();
			req.appId = o.getString("appid");
			req.partnerId = o.getString("partnerid");
			req.prepayId = o.getString("prepayid");
			req.packageValue = o.optString("package", "Sign=WXPay");
			req.nonceStr = o.getString("noncestr");
			req.timeStamp = o.getString("timestamp");
			req.sign = o.getString("sign");
			WXPayEntryActivity.orderid = orderId;
			IWXAPI api = WXAPIFactory.createWXAPI(context, req.appId);
			api.registerApp(req.appId);
			if (!api.sendReq(req)) {
				app.alert("微信支付启动失败");
			}
		} catch (Exception e) {
			app.log("wxpay:" + e);
			app.alert("微信支付参数错误");
		}
	}
}
