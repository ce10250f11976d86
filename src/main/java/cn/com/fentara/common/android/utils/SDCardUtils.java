/*
 * Returns the usable space on external storage in whole megabytes, rounded down.
 */
package cn.com.fentara.common.android.utils;

import android.os.Environment;

/**
 * SD卡工具类
 */
public class SDCardUtils {

	/**
	 * SD卡剩余可用空间(MB)
	 */
	public static long getSDFreeSize() {
		return Environment.getExternalStorageDirectory().getUsableSpace() / (1024 * 1024);
	}
}
