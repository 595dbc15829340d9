/*
 * Loads images into ImageViews: loadImage shows a cached bitmap at once; otherwise it shows the
 * loading bitmap and runs processBitmap on the given executor, caches the result and posts it to
 * the main looper. mRequests records the latest URL for each view, so a recycled view shows only
 * its last request. Subclasses decide how a bitmap is obtained.
 */
package com.sellarel.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * 异步加载图片：在线程池里取得图片，在主线程里显示，并放入内存缓存
 */
public abstract class ImageWorker {

	protected Context mContext;
	private Bitmap mLoadingBitmap;
	private ImageCache mImageCache;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	// 每个ImageView最后一次要显示的图片地址，复用的控件只显示最后请求的图片
	private Map<ImageView, String> mRequests = new WeakHashMap<ImageView, String>();

	protected ImageWorker(Context context) {
		mContext = context;
	}

	/**
	 * 加载过程中显示的图片
	 */
	public void setLoadingImage(Bitmap bitmap) {
		mLoadingBitmap = bitmap;
	}

	public void addImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	/**
	 * 加载图片，缓存里有的立即显示，否则在executor中下载
	 */
	public void loadImage(Executor executor, final String url,
			final ImageView imageView) {
		if (url == null || imageView == null) {
			return;
		}
		// Recorded before the cache check so any earlier download still pending for this view is
		// ignored when it finishes.
		mRequests.put(imageView, url);
		Bitmap bitmap = mImageCache != null ? mImageCache.get(url) : null;
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (mLoadingBitmap != null) {
			imageView.setImageBitmap(mLoadingBitmap);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap result = processBitmap(url);
				// Null means failure; the view keeps the loading image and nothing is cached.
				if (result == null) {
					return;
				}
				if (mImageCache != null) {
					mImageCache.put(url, result);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Drops the result if the view has since been given another URL.
						if (url.equals(mRequests.get(imageView))) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	/**
	 * 取得图片，失败返回null（在工作线程中调用）
	 */
	protected abstract Bitmap processBitmap(String url);

}
