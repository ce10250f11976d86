/*
 * Process-wide singleton that runs each GET on a cached thread pool. In cache-first mode it
 * returns fresh cached bytes unless a refresh is forced; otherwise it downloads, and in that mode
 * it stores the result through CacheManager. The bytes are decoded as UTF-8, and the handler's
 * onSuccess or onFailure is posted to the main looper. Any exception, including the IOException
 * for a non-2xx status, ends in onFailure with null content.
 */
package cn.com.fentara.android.framework.http.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.com.fentara.android.framework.cache.CacheManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步HTTP客户端: 在后台线程读缓存或请求网络, 结果回调到主线程
 */
public class AsyncHttpClient {

	private static AsyncHttpClient instance;

	private ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Synchronized, so two threads asking for the first instance at the same time still end up
	 * sharing one.
	 */
	public static synchronized AsyncHttpClient getHttpClientInstance() {
		if (instance == null) {
			instance = new AsyncHttpClient();
		}
		return instance;
	}

	public void get(Context context, final String url, final CacheParams params,
			final AsyncHttpResponseHandler responseHandler) {
		final Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Only CACHE_FIRST reads and writes the cache; any other mode always goes to the
				// network.
				boolean useCache = params.cacheMode == CacheParams.CACHE_FIRST;
				byte[] content = null;
				if (useCache && !params.forceRefresh) {
					content = CacheManager.getCache(url, params.expireSeconds);
				}
				try {
					if (content == null) {
						content = download(url);
						// Only freshly downloaded bytes are stored, which also resets their save
						// time. Bytes served from the cache leave content non-null and skip this
						// branch.
						if (useCache) {
							CacheManager.setCache(url, content);
						}
					}
					final String text = new String(content, "UTF-8");
					handler.post(new Runnable() {
						@Override
						public void run() {
							responseHandler.onSuccess(text);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							responseHandler.onFailure(e, null);
						}
					});
				}
			}
		});
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			int code = conn.getResponseCode();
			// Any status outside 200 to 299, such as 304 or 404, becomes an IOException, which get
			// reports through onFailure.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toByteArray();
		} finally {
			// The connection is released even when reading the response throws.
			conn.disconnect();
		}
	}
}
