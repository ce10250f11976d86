/*
 * Immutable cache settings that AsyncHttpClient.get reads: the mode, the freshness limit in
 * seconds, and a flag that skips the cache read. The fields are package-private, so only code in
 * this package reads them.
 */
package cn.com.fentara.android.framework.http.client;

/**
 * 请求的缓存参数
 */
public class CacheParams {

	/**
	 * 缓存模式: 先读缓存, 请求成功后保存缓存
	 */
	public static final int CACHE_FIRST = 1;

	/**
	 * 缓存模式, CACHE_FIRST以外的值不读也不存缓存
	 */
	final int cacheMode;
	/**
	 * 缓存有效期(秒), 保存不到这么久的缓存直接返回
	 */
	final int expireSeconds;
	/**
	 * 为true时不读缓存, 直接请求网络
	 */
	final boolean forceRefresh;

	public CacheParams(int cacheMode, int expireSeconds, boolean forceRefresh) {
		this.cacheMode = cacheMode;
		this.expireSeconds = expireSeconds;
		this.forceRefresh = forceRefresh;
	}
}
