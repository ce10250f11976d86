package cn.com.fentara.tvmagazine.common.MultiDownloader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 任务日志数据库，TaskLogService 按 downloadUrl 读写 taskLogTb
 */
public class DBOpenHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "multidownloader.db";
	private static final int DB_VERSION = 1;

	public DBOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// downloadTime 为 timestamp 列：未下载时存整数 0，开始下载后存 datetime() 文本
		db.execSQL("CREATE TABLE IF NOT EXISTS taskLogTb (id INTEGER PRIMARY KEY AUTOINCREMENT, downloaderId NVARCHAR(100), "
				+ "downloadUrl NVARCHAR(255), savePath NVARCHAR(255), taskState INTEGER, downloadSize INTEGER, "
				+ "totalSize INTEGER, downloadTime timestamp, downloadPercent INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
