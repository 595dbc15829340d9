/*
 * Keeps decoded bitmaps in memory keyed by URL, evicting the least recently used ones once their
 * total size passes the limit given in kilobytes.
 */
package com.sellarel.image;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片的内存缓存，以图片地址为键
 */
public class ImageCache {

	private LruCache<String, Bitmap> mMemoryCache;

	public ImageCache(int maxKb) {
		mMemoryCache = new LruCache<String, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Size in KB rounded down plus one, so every entry counts at least 1; for example
				// 100 rows of 400 bytes gives 40000 / 1024 = 39, plus 1 = 40.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024 + 1;
			}
		};
	}

	public Bitmap get(String url) {
		return mMemoryCache.get(url);
	}

	public void put(String url, Bitmap bitmap) {
		mMemoryCache.put(url, bitmap);
	}

}
