/*
 * Holds the database settings used at startup and the storage paths for magazine files. The static
 * block fills the paths in order when the class is first used, each built from the one before, so
 * with no mounted external storage all four stay null and no folders are created.
 */
package cn.com.fentara.pcauto.tvmagazine.config;

import android.os.Environment;

import cn.com.fentara.android.framework.db.DBHelper;

import java.io.File;

public class Env {
	public static final String MAGAZINE_DOWNLOADER_ID = "magazniedownloderid";

	public static final String dbName = "FentaraBrowser.db";
	/**
	 * Passed to DBHelper together with updateSQL, which is null here.
	 */
	public static final int dbVersion = 100;
	public static DBHelper dbHelper;
	public static final String TABLE_MAGAZINE = "magazine_tb";
	/**
	 * Creates the magazine table; with IF NOT EXISTS, running it against a database that already
	 * has the table does nothing.
	 */
	public static String initSQL = "CREATE TABLE IF NOT EXISTS " + TABLE_MAGAZINE
			+ " (" + "	id INTEGER PRIMARY KEY, " + "	name NVARCHAR(255), "
			+ "	url NVARCHAR(255), " + "	status INTEGER, "
			+ "	percent INTEGER, " + "	time timestamp " + " );";

	public static String updateSQL = null;

	public static String SdcardPath = null;
	public static String MagazinePath = null;
	public static String ZipFilePath = null;
	public static String UnzipFilePath = null;

	static {
		initSdcardPath();
		initMagazinePath();
		initZipFilePath();
		initUnzipFilePath();
		initDir();
	}

	private static void initSdcardPath() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			SdcardPath = sdcardDir.getAbsolutePath();
		} else {
			SdcardPath = null;
		}
	}

	private static void initMagazinePath() {
		if (SdcardPath == null) {
			MagazinePath = null;
		} else {
			MagazinePath = SdcardPath + File.separator + "magazine"
					+ File.separator;
		}
	}

	private static void initZipFilePath() {
		if (MagazinePath == null) {
			ZipFilePath = null;
		} else {
			ZipFilePath = MagazinePath + File.separator + "zipFiles"
					+ File.separator;
		}
	}

	private static void initUnzipFilePath() {
		if (MagazinePath == null) {
			UnzipFilePath = null;
		} else {
			UnzipFilePath = MagazinePath + File.separator + "unzipFiles"
					+ File.separator;
		}
	}

	private static void initDir() {
		// no external storage mounted: nothing to create
		if (MagazinePath == null) {
			return;
		}
		File magazinePath = new File(MagazinePath);
		if (!magazinePath.exists()) {
			// mkdirs also creates any missing parent folders, which the two mkdir calls below rely
			// on, since mkdir creates only the last level.
			magazinePath.mkdirs();
		}
		File zipFilePath = new File(ZipFilePath);
		if (!zipFilePath.exists()) {
			zipFilePath.mkdir();
		}
		File unzipFilePath = new File(UnzipFilePath);
		if (!unzipFilePath.exists()) {
			unzipFilePath.mkdir();
		}
	}

	
}
