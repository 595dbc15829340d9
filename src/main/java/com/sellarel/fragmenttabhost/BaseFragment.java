package com.sellarel.fragmenttabhost;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

/**
 * 各个选项卡Fragment的基类，提供网络状态的判断
 */
public class BaseFragment extends Fragment {

	// 手机屏幕设置
	protected WindowManager mWindowManager;

	public boolean isNetWork(Context mContext) {
		boolean flag = false;
		ConnectivityManager cwjManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cwjManager != null && cwjManager.getActiveNetworkInfo() != null)
			flag = cwjManager.getActiveNetworkInfo().isAvailable();
		return flag;
	}

}
