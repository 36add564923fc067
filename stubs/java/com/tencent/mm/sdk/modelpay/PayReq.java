// Stands in for com.tencent.mm.sdk.modelpay.PayReq of the old WeChat SDK (not served by any registry).
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** A payment request built from the merchant server's prepay answer; command type 5. */
public class PayReq extends BaseReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String packageValue;
	public String nonceStr;
	public String timeStamp;
	public String sign;

	@Override
	public int getType() {
		return 5;
	}
}
