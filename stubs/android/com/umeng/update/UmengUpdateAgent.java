/*
 * Stand-in for the Umeng app-update service (UmengUpdateAgent): there is no update server here,
 * so a check always finds no new version and only logs so; nothing is shown.
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

	private static final String TAG = "UmengUpdateAgent";

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		Log.d(TAG, "setUpdateOnlyWifi " + onlyWifi);
	}

	public static void update(Context context) {
		Log.d(TAG, "update check for " + context.getPackageName() + ": 已是最新版本");
	}
}
