/*
 * Shows one picture, loaded from the URL in the "picurl" intent extra, in a single image view.
 * onCreate sets up an ImageFetcher backed by the app image cache, then starts a short thread that
 * only posts message 7. The handler receives it on the main thread and has the fetcher load the
 * picture through the two-thread executor, which onDestroy shuts down.
 */
package com.sellarel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.sellarel.image.ImageFetcher;
import com.sellarel.image.ImageWorker;
import com.sellarel.image.Utils;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 显示大图片
 */
public class BigImageActivity extends Activity{

	private ImageView iv_bigimage;
	private ImageWorker mImageFetcher;
	
	/**
	 * Two worker threads with an unbounded queue, so extra load requests wait in the queue instead
	 * of being discarded while the executor runs. Shut down when the screen is destroyed.
	 */
	Executor executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>(),
			new ThreadPoolExecutor.DiscardOldestPolicy());
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_big_image);
		
		iv_bigimage = (ImageView) findViewById(R.id.iv_bigimage);
		
		mImageFetcher = new ImageFetcher(this, Integer.MAX_VALUE);
		mImageFetcher.addImageCache(Utils.getImageCache(this));
		
		// The thread only relays message 7; the load itself is started by the handler, which was
		// created on the main thread while the activity was constructed.
		new Thread(){
			public void run(){
				Message msg = new Message();
				msg.what = 7;
				handler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// shutdown() refuses new tasks but still lets a load already queued or running finish.
		super.onDestroy();
		((ThreadPoolExecutor) executor).shutdown();
	}

	// 关闭窗口
	public void bigimagequxiao(View view) {
		finish();
	}

	// 接收消息的Handler
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 7:
				mImageFetcher.loadImage(executor, getIntent().getStringExtra("picurl"), iv_bigimage);
				break;
			}
		}
	};
}
