/*
 * Lazily creates one ImageCache shared by all callers; the method is synchronized so concurrent
 * first calls still build only one.
 */
package com.sellarel.image;

import android.content.Context;

/**
 * 图片加载的工具类
 */
public class Utils {

	private static ImageCache sImageCache;

	/**
	 * 全局共用的图片内存缓存，占可用内存的八分之一
	 */
	public static synchronized ImageCache getImageCache(Context context) {
		if (sImageCache == null) {
			// An eighth of the heap limit in KB; for example a 64 MB limit gives 67108864 / 1024 /
			// 8 = 8192.
			int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
			sImageCache = new ImageCache(maxKb);
		}
		return sImageCache;
	}

}
