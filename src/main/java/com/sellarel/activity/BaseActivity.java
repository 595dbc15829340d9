/*
 * Gives subclasses and fragments a static connectivity check: it asks the ConnectivityManager for
 * the active network and reports whether that network is available, returning false when the
 * manager or network is missing.
 */
package com.sellarel.activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

/**
 * 各个界面的基类，提供网络状态的判断
 */
public class BaseActivity extends Activity {

	public static boolean isNetWork(Context mContext) {
		boolean flag = false;
		ConnectivityManager cwjManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cwjManager != null && cwjManager.getActiveNetworkInfo() != null)
			flag = cwjManager.getActiveNetworkInfo().isAvailable();
		return flag;
	}

}
