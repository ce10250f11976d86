package cn.com.fentara.android.framework.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.fentara.android.framework.cache.CacheManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpClientTest {

	private final List<String> results = new ArrayList<String>();

	@Test
	public void freshCacheAnswersWithoutNetworkStaleCacheGoesToNetwork() throws Exception {
		// nothing listens on port 1, so any network request fails
		String url = "http://127.0.0.1:1/magazines.json";
		// CacheManager.dbHelper comes from TvMagazineApplication.onCreate
		CacheManager.setCache(url, "cached".getBytes("UTF-8"));

		get(url, new CacheParams(CacheParams.CACHE_FIRST, 3600, false));
		assertEquals("ok:cached", results.get(0));

		get(url, new CacheParams(CacheParams.CACHE_FIRST, 0, false));
		assertTrue(results.get(1), results.get(1).startsWith("fail:"));
		assertEquals("cached", new String(CacheManager.getCacheIgnoreExpire(url), "UTF-8"));
	}

	private void get(String url, CacheParams params) throws InterruptedException {
		int expected = results.size() + 1;
		AsyncHttpClient.getHttpClientInstance().get(RuntimeEnvironment.getApplication(), url, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						results.add("ok:" + content);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						results.add("fail:" + error);
					}
				});
		long end = System.currentTimeMillis() + 10000;
		while (results.size() < expected && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
