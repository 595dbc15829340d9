/*
 * Stand-in for the task queue of the com.ab Android library (served by no registry).
 * execute(item) queues the item; a worker thread runs item.listener.get(), then update() runs on
 * the main thread, and only after that the next item's get() starts, one item after another.
 * Each getInstance() gives the caller its own queue; its worker thread ends when the queue is empty.
 */
package com.ab.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

public class AbTaskQueue {

	private static final String TAG = "AbTaskQueue";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final LinkedList<AbTaskItem> mItems = new LinkedList<AbTaskItem>();
	private boolean mRunning = false;

	public static AbTaskQueue getInstance() {
		return new AbTaskQueue();
	}

	public void execute(AbTaskItem item) {
		synchronized (mItems) {
			mItems.add(item);
			if (mRunning) {
				return;
			}
			mRunning = true;
		}
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				work();
			}
		}, TAG);
		worker.setDaemon(true);
		worker.start();
	}

	private void work() {
		while (true) {
			final AbTaskItem item;
			synchronized (mItems) {
				item = mItems.poll();
				if (item == null) {
					mRunning = false;
					return;
				}
			}
			try {
				item.listener.get();
			} catch (RuntimeException e) {
				Log.e(TAG, "get() failed", e);
			}
			final CountDownLatch updated = new CountDownLatch(1);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						item.listener.update();
					} finally {
						updated.countDown();
					}
				}
			});
			try {
				updated.await();
			} catch (InterruptedException e) {
				synchronized (mItems) {
					mRunning = false;
				}
				return;
			}
		}
	}
}
