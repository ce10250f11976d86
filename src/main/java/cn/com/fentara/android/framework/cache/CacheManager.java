/*
 * Caches response bytes per URL in a SQLite table, together with the save time in milliseconds.
 * setCache overwrites rows by the URL primary key. Both lookups share one query that returns the
 * blob only when its age is under a limit. Every access first makes sure the table exists, and the
 * static dbHelper must be assigned before any call.
 */
package cn.com.fentara.android.framework.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.fentara.android.framework.db.DBHelper;

/**
 * 网络数据缓存: 按URL保存内容和保存时间
 */
public class CacheManager {

	public static DBHelper dbHelper;

	private static final String TABLE_CACHE = "cache_tb";

	/**
	 * 保存(覆盖)url对应的缓存, 保存时间为当前时间
	 */
	public static void setCache(String url, byte[] content) {
		getDatabase().execSQL("INSERT OR REPLACE INTO " + TABLE_CACHE + " (url, content, time) VALUES (?, ?, ?)",
				new Object[] { url, content, System.currentTimeMillis() });
	}

	/**
	 * 取保存不到expireSeconds秒的缓存, 没有或已过期返回null
	 */
	public static byte[] getCache(String url, int expireSeconds) {
		// The multiplication is done in long, so large second counts cannot overflow int. For
		// example, 3600 s becomes 3,600,000 ms.
		return getCache(url, expireSeconds * 1000L);
	}

	/**
	 * 取缓存, 不管是否过期, 没有返回null
	 */
	public static byte[] getCacheIgnoreExpire(String url) {
		// With Long.MAX_VALUE as the limit, any stored row counts as fresh.
		return getCache(url, Long.MAX_VALUE);
	}

	private static byte[] getCache(String url, long expireMillis) {
		Cursor cursor = getDatabase().rawQuery("SELECT content, time FROM " + TABLE_CACHE + " WHERE url = ?",
				new String[] { url });
		try {
			// A missing row makes moveToFirst false. An age equal to the limit counts as expired:
			// with a 60000 ms limit, a row saved 60000 ms ago gives null.
			if (cursor.moveToFirst() && System.currentTimeMillis() - cursor.getLong(1) < expireMillis) {
				return cursor.getBlob(0);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 缓存表不在应用的建库SQL里, 用到时没有就建
	 */
	private static SQLiteDatabase getDatabase() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CACHE
				+ " (url NVARCHAR(255) PRIMARY KEY, content BLOB, time INTEGER)");
		return db;
	}
}
