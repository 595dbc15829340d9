package com.sellarel.maputil;

import android.content.Context;
import android.widget.Toast;

/**
 * 显示提示信息
 */
public class ToastUtil {

	public static void show(Context context, String info) {
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
	}

}
