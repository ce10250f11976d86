/*
 * Loads images from URLs into ImageViews. A hit in the in-memory LRU cache is shown at once.
 * Otherwise a two-thread pool downloads and decodes the bitmap, caches it, and posts it to the
 * main thread to be set. The volatile pause flag, flipped through setExitTasksEarly, makes queued
 * downloads skip and stops finished ones from being shown, though they are still cached. close
 * stops the pool and empties the cache.
 */
package cn.com.fentara.android.bitmap.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片加载: 后台线程下载并解码, 主线程设置到ImageView, 解码后的图片放在内存缓存里
 */
public class ImageFetcher {

	private static final String TAG = "ImageFetcher";

	private ExecutorService executor = Executors.newFixedThreadPool(2);
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Capacity is an eighth of the VM's maximum heap in bytes, and sizeOf counts each bitmap's
	 * bytes, so eviction goes by memory rather than entry count. For example, a 256 MB heap gives
	 * a 32 MB cache.
	 */
	private LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/**
	 * 页面暂停时为true, 未开始的下载不做, 下载完的图片只缓存不设置
	 */
	private volatile boolean exitTasksEarly = false;

	public void loadImage(final String url, final ImageView imageView) {
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Checked when the task starts, so downloads queued before a pause are dropped.
				if (exitTasksEarly) {
					return;
				}
				final Bitmap bitmap = downloadBitmap(url);
				// downloadBitmap returns null on an IO failure, and decodeStream returns null for
				// data it cannot decode. Either way nothing is cached or shown.
				if (bitmap == null) {
					return;
				}
				memoryCache.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the main thread, because the page may have paused while
						// the download ran.
						if (!exitTasksEarly) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap downloadBitmap(String url) {
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "load image failed: " + url, e);
			return null;
		}
	}

	void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
	}

	/**
	 * 停止后台线程, 释放内存缓存, 之后不能再用
	 */
	void close() {
		executor.shutdownNow();
		memoryCache.evictAll();
	}
}
