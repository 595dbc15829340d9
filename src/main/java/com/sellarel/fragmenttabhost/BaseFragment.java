/*
 * Gives tab fragments the same network check as BaseActivity by delegating to its static method,
 * plus a protected WindowManager field for subclasses.
 */
package com.sellarel.fragmenttabhost;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.sellarel.activity.BaseActivity;

/**
 * 各个选项卡Fragment的基类，提供网络状态的判断
 */
public class BaseFragment extends Fragment {

	// 手机屏幕设置
	protected WindowManager mWindowManager;

	public boolean isNetWork(Context mContext) {
		return BaseActivity.isNetWork(mContext);
	}

}
