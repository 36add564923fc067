// Stands in for com.tencent.mm.sdk.modelpay.PayResp of the old WeChat SDK (not served by any registry).
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

/** The result of a payment request; command type 5. */
public class PayResp extends BaseResp {
	@Override
	public int getType() {
		return 5;
	}
}
