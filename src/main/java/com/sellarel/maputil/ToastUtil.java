/*
 * Shows short toasts from any thread by reposting the call to the main looper when made elsewhere.
 * It also lets a background thread that has prepared a Looper run it briefly so toasts can show,
 * then quit.
 */
package com.sellarel.maputil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 显示提示信息（在主线程显示，后台线程里也可调用）
 */
public class ToastUtil {

	public static void show(final Context context, final String info) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					show(context, info);
				}
			});
			return;
		}
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 后台线程Looper.prepare()之后调用：运行本线程的Looper，提示显示完后退出，线程随之结束
	 */
	public static void loopForToasts() {
		final Looper looper = Looper.myLooper();
		// Quits after 4000 ms; loop() blocks until then, so the call returns about four seconds
		// later.
		new Handler(looper).postDelayed(new Runnable() {
			public void run() {
				looper.quit();
			}
		}, 4000);
		Looper.loop();
	}

}
