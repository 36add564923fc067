// Stands in for com.tencent.mm.sdk.modelbase.BaseReq of the old WeChat SDK (not served by any registry).
package com.tencent.mm.sdk.modelbase;

/** A request to WeChat; getType() tells which command it is. */
public abstract class BaseReq {
	public abstract int getType();
}
