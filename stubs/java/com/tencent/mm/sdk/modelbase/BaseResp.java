// Stands in for com.tencent.mm.sdk.modelbase.BaseResp of the old WeChat SDK (not served by any registry).
package com.tencent.mm.sdk.modelbase;

/** WeChat's answer to a request: errCode 0 is success, -2 is cancelled by the user. */
public abstract class BaseResp {
	public int errCode;

	public abstract int getType();
}
