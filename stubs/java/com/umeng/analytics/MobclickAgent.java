// Stands in for Umeng's analytics SDK (com.umeng.analytics.MobclickAgent, not served by any registry).
// A plain stand-in: nothing is counted or sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public enum EScenarioType {
		E_UM_NORMAL
	}

	public static class UMAnalyticsConfig {
		public UMAnalyticsConfig(Context context, String appkey, String channel, EScenarioType type,
				boolean catchUncaughtExceptions) {
		}
	}

	public static void startWithConfigure(UMAnalyticsConfig config) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
