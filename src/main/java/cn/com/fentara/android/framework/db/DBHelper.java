/*
 * SQLiteOpenHelper that runs one caller-supplied SQL string when the database is created and
 * another on upgrade. The upgrade is skipped when its string is null, but onCreate runs initSQL
 * unconditionally, so initSQL must not be null.
 */
package cn.com.fentara.android.framework.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库帮助类: 建库时执行initSQL, 升级时执行updateSQL(为null则不执行)
 */
public class DBHelper extends SQLiteOpenHelper {

	private String initSQL;
	private String updateSQL;

	public DBHelper(Context context, int version, String name, String initSQL, String updateSQL) {
		super(context, name, null, version);
		this.initSQL = initSQL;
		this.updateSQL = updateSQL;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(initSQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (updateSQL != null) {
			db.execSQL(updateSQL);
		}
	}
}
