// Stands in for com.tencent.mm.sdk.openapi.IWXAPIEventHandler of the old WeChat SDK (not served by any registry).
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/** Receives what handleIntent finds in an intent from WeChat. */
public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
