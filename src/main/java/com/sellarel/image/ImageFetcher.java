/*
 * Implements ImageWorker's processBitmap by downloading the URL over HttpURLConnection and
 * decoding it, then shrinking any image wider or taller than the configured size so it fits. A
 * non-200 status, undecodable data or any exception gives null.
 */
package com.sellarel.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 从网络下载图片，宽高不超过size
 */
public class ImageFetcher extends ImageWorker {

	private int mImageSize;

	public ImageFetcher(Context context, int size) {
		super(context);
		mImageSize = size;
	}

	@Override
	protected Bitmap processBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// A non-200 response returns null; the finally block still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			if (bitmap != null && (bitmap.getWidth() > mImageSize
					|| bitmap.getHeight() > mImageSize)) {
				// Taking the smaller ratio keeps the aspect ratio; for example size 200 and an
				// 800x400 image give scale 0.25 and a 200x100 result, and Math.max keeps each side
				// at least 1 pixel.
				float scale = Math.min((float) mImageSize / bitmap.getWidth(),
						(float) mImageSize / bitmap.getHeight());
				bitmap = Bitmap.createScaledBitmap(bitmap,
						Math.max(1, (int) (bitmap.getWidth() * scale)),
						Math.max(1, (int) (bitmap.getHeight() * scale)), true);
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

}
