// Stands in for com.tencent.mm.sdk.openapi.WXAPIFactory of the old WeChat SDK (not served by any registry).
// A billing stand-in: no WeChat app is reached. A payment request is answered at once by starting the
// app's own <something>.wxapi.WXPayEntryActivity with a PayResp of errCode -2 (cancelled, unpaid);
// only a test's call to setPaidForTest(true) makes it answer errCode 0 (paid).
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

	static final String EXTRA_TYPE = "_wxapi_command_type";
	static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";
	private static boolean paid = false;

	/** For tests only. */
	public static void setPaidForTest(boolean p) {
		paid = p;
	}

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (req.getType() != 5) {
					return false;
				}
				String entry = findPayEntry(context);
				if (entry == null) {
					return false;
				}
				Intent intent = new Intent();
				intent.setClassName(context.getPackageName(), entry);
				intent.putExtra(EXTRA_TYPE, req.getType());
				intent.putExtra(EXTRA_ERRCODE, paid ? 0 : -2);
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != 5) {
					return false;
				}
				BaseResp resp = new PayResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, -2);
				handler.onResp(resp);
				return true;
			}
		};
	}

	static String findPayEntry(Context context) {
		try {
			ActivityInfo[] acts = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			for (ActivityInfo a : acts) {
				if (a.name.endsWith(".wxapi.WXPayEntryActivity")) {
					return a.name;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
}
