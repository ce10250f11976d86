/*
 * Static helpers that tie an ImageFetcher to a page's lifecycle. Creation ignores its arguments
 * and returns a new fetcher. Pause and resume flip its early-exit flag, and destroy closes it,
 * after which that fetcher must not be used again.
 */
package cn.com.fentara.android.bitmap.util;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * ImageFetcher的创建和随页面生命周期的暂停、恢复、销毁
 */
public class ImageFetcherUtils {

	/**
	 * @param activity 所在页面
	 * @param fragmentManager 所在页面的FragmentManager
	 * @param diskCacheDir 磁盘缓存目录; 这里只有内存缓存, 调用方都传null
	 */
	public static ImageFetcher instanceImageFecher(FragmentActivity activity, FragmentManager fragmentManager,
			String diskCacheDir) {
		return new ImageFetcher();
	}

	public static void onResume(ImageFetcher imageFetcher) {
		imageFetcher.setExitTasksEarly(false);
	}

	public static void onPause(ImageFetcher imageFetcher) {
		imageFetcher.setExitTasksEarly(true);
	}

	public static void onDestroy(ImageFetcher imageFetcher) {
		imageFetcher.close();
	}
}
