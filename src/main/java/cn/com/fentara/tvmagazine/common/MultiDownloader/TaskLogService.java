/*
 * Keeps one row per download task in taskLogTb, matched in practice by download URL, and reads and
 * writes it through DBOpenHelper. createTaskLog inserts a row once. The update methods then change
 * a single column of the row whose URL matches. The readers query that same row and fall back to
 * TASK_NULL, 0 or -1 when it is missing. The list methods filter rows by taskState and rebuild
 * DownloadTask objects from URL and save path. createTaskLog has to run before any update, because
 * an update on a missing row changes nothing.
 */
package cn.com.fentara.tvmagazine.common.MultiDownloader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.fentara.tvmagazine.common.Utils.NumUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TaskLogService {

	/**
	 * One helper per service instance; each method asks it for the database on every call instead
	 * of keeping a SQLiteDatabase open.
	 */
	private DBOpenHelper openHelper;
	/**
	 * Handed to every DownloadTask rebuilt by getAllTask, getAllOverTask and getAllNotOverTask.
	 */
	private Context context;
	
	public TaskLogService(Context context) {
		this.context = context;
		openHelper = new DBOpenHelper(context);
	}
	
	/**
	 * 创建任务日志
	 * @param downloadTask
	 */
	protected void createTaskLog(DownloadTask downloadTask) {
		// The URL check makes repeated calls harmless: a second call for the same URL inserts
		// nothing and keeps the first savePath and state.
		if (!isExist(downloadTask)) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			String sql = "insert into taskLogTb(downloaderId,downloadUrl,savePath,taskState,downloadSize,totalSize,downloadTime) values(?,?,?,?,?,?,?)";
			// Sizes start at 0 and downloadTime at 0; updateDownloadTime stamps only rows whose
			// downloadTime is still 0, so the first stamp is kept.
			Object[] objs = new Object[]{downloadTask.getDownloaderId(),downloadTask.getUrl(),downloadTask.getFilePath().getAbsolutePath(),downloadTask.getTaskState(),0,0,0};
			db.execSQL(sql, objs);
		}
	}
	
	/**
	 * 查看数据库中是否存在要添加的下载任务的记录
	 * @param downloadTask
	 * @return
	 */
	protected boolean isExist(DownloadTask downloadTask) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String sql = "select * from taskLogTb where downloadUrl = ?";
		String[] params = {downloadTask.getUrl()};
		Cursor cursor = db.rawQuery(sql, params);
		// moveToFirst is true when at least one row has this URL; the cursor is closed before the
		// result is returned.
		boolean exist = cursor.moveToFirst();
		cursor.close();
		return exist;
	}
	
	/**
	 * 删除任务日志
	 * @param downloadTask
	 * @return
	 */
	protected boolean deleteTaskLog(DownloadTask downloadTask) {
		return deleteTaskLog(downloadTask.getUrl());
	}
	
	/**
	 * 删除任务日志
	 * @param taskUrl
	 * @return
	 */
	protected boolean deleteTaskLog(String taskUrl) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String sql = "delete from taskLogTb where downloadUrl = ?";
		Object[] objs = new Object[]{taskUrl};
		db.execSQL(sql, objs);
		// Returns true whether or not a row was deleted, since execSQL gives no row count.
		return true;
	}
	
	/**
	 * 获取任务状态
	 * @param downloadTask
	 * @return
	 */
	protected int getTaskState(DownloadTask downloadTask) {
		return getTaskState(downloadTask.getUrl());
	}
	
	public int getTaskState(String url) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String sql = "select * from taskLogTb where downloadUrl = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{url});
		// Returns TASK_NULL when no row matches, so an unknown URL reads the same as a new task.
		try {
			if(cursor.moveToFirst()) {
				return cursor.getInt(cursor.getColumnIndex("taskState"));
			}else{
				return DownloadTask.TASK_NULL;
			}
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * 获取下载的进度
	 * @param downloadTask
	 * @return
	 */
	protected int getTaskProgress(DownloadTask downloadTask) {
		return getTaskProgress(downloadTask.getUrl());
	}
	
	public int getTaskProgress(String url) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String sql = "select * from taskLogTb where downloadUrl = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{url});
		try {
			// On a fresh cursor moveToNext lands on the first row, as moveToFirst does; a missing
			// row reads as 0 bytes downloaded.
			if(cursor.moveToNext()) {
				return cursor.getInt(cursor.getColumnIndex("downloadSize"));
			}else{
				return 0;
			}
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * 获取下载完成度
	 * @param downloadTask
	 * @return
	 */
	protected int getTaskDownloadPercent(DownloadTask downloadTask) {
		long totalSize = getTaskTotalSize(downloadTask);
		long downSize = getTaskProgress(downloadTask);
		// Avoids dividing by a total not yet written, as right after createTaskLog. Example: 512
		// of 2048 bytes gives computePercent(512, 2048) = 25.
		if(totalSize == 0) return 0;
		return NumUtils.computePercent(downSize, totalSize);
	}
	
	/**
	 * 获取下载完成度
	 * @param url
	 * @return
	 */
	public int getTaskDownloadPercent(String url) {
		// Same calculation as the DownloadTask overload, but looked up by URL directly.
		long totalSize = getTaskTotalSize(url);
		long downSize = getTaskProgress(url);
		if(totalSize == 0) return 0;
		else return NumUtils.computePercent(downSize, totalSize);
	}
	
	/**
	 * 获取任务文件的总大小
	 * @param downloadTask
	 * @return
	 */
	protected int getTaskTotalSize(DownloadTask downloadTask) {
		return getTaskTotalSize(downloadTask.getUrl());
	}
	
	public int getTaskTotalSize(String url) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String sql = "select * from taskLogTb where downloadUrl = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{url});
		try {
			if(cursor.moveToNext()) {
				return cursor.getInt(cursor.getColumnIndex("totalSize"));
			}else{
				// -1 tells a missing row apart from a row whose total is still 0.
				return -1;
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * 更新任务的状态
	 * @param downloadTask
	 */
	protected void updateTaskState(DownloadTask downloadTask) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String sql = "update taskLogTb set taskState = ? where downloadUrl = ?";
		// Matches by URL, so a task without a row is left unchanged without any error.
		db.execSQL(sql, new Object[]{downloadTask.getTaskState(),downloadTask.getUrl()});
	}
	
	/**
	 * 更新任务的状态
	 * @param taskUrl
	 * @param taskState
	 */
	public void updateTaskState(String taskUrl,int taskState) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String sql;
		// TASK_NULL also resets downloadSize and downloadPercent, so the percent reads 0 until
		// progress is written again.
		if(taskState==DownloadTask.TASK_NULL) {
			sql = "update taskLogTb set taskState = ?,downloadSize=0,downloadPercent=0 where downloadUrl = ?";
		}else{
			sql = "update taskLogTb set taskState = ? where downloadUrl = ?";
		}
		db.execSQL(sql, new Object[]{taskState,taskUrl});
	}

	/**
	 * 更新任务的下载进度
	 * @param downloadTask
	 */
	protected void updateTaskProgress(DownloadTask downloadTask) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String sql = "update taskLogTb set downloadSize = ? where downloadUrl = ?";
		// Only the byte count is stored; the percent is worked out on read from downloadSize and
		// totalSize.
		db.execSQL(sql, new Object[]{downloadTask.getFileDownSize(),downloadTask.getUrl()});
	}
	
	/**
	 * 更新任务数据的总大小
	 * @param downloadTask
	 */
	protected void updateTotalSize(DownloadTask downloadTask) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String sql = "update taskLogTb set totalSize = ? where downloadUrl = ?";
		db.execSQL(sql, new Object[]{downloadTask.getFileTotalSize(),downloadTask.getUrl()});
	}
	
	/**
	 * 更新任务的存储时间
	 * @param downloadTask
	 */
	protected void updateDownloadTime(DownloadTask downloadTask) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// datetime() writes UTC text such as 2000-01-01 12:00:00; because of the downloadTime = 0
		// condition, later calls leave the first time in place.
		String sql = "update taskLogTb set downloadTime = datetime() where downloadUrl = ? and downloadTime = 0";
		db.execSQL(sql, new Object[]{downloadTask.getUrl()});
	}
	
	/**
	 * 获取全部的任务
	 * @return
	 */
	public List<DownloadTask> getAllTask() {
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String sql = "select * from taskLogTb";
		Cursor cursor = db.rawQuery(sql, new String[]{});
		while(cursor.moveToNext()) {
			String downloadUrl = cursor.getString(cursor.getColumnIndex("downloadUrl"));
			File savePath = new File(cursor.getString(cursor.getColumnIndex("savePath")));
			// Only URL and save path are restored; state and sizes stay in the table and are read
			// through getTaskState(url) and the other URL lookups.
			tasks.add(new DownloadTask(context,"",downloadUrl, savePath, null));
		}
		cursor.close();
		return tasks;
	}
	
	public Cursor getAllTaskCursor() {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String sql = "select * from taskLogTb";
		// The caller owns the returned cursor and must close it.
		return db.rawQuery(sql, null);
	}
	
	/**
	 * 删除全部的任务日志
	 */
	protected void deleteAllTask() {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// Removes every row, so afterwards getTaskState returns TASK_NULL for any URL.
		String sql = "delete from taskLogTb";
		db.execSQL(sql, new Object[]{});
	}
	
	/**
	 * 获取已经下载完成的任务
	 * @return
	 */
	public List<DownloadTask> getAllOverTask() {
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String sql = "select * from taskLogTb where taskState = ?";
		// Selects rows whose taskState is 6; as in getAllTask, the tasks carry only URL and save
		// path.
		Cursor cursor = db.rawQuery(sql, new String[]{"6"});
		while(cursor.moveToNext()) {
			String downloadUrl = cursor.getString(cursor.getColumnIndex("downloadUrl"));
			File savePath = new File(cursor.getString(cursor.getColumnIndex("savePath")));
			tasks.add(new DownloadTask(context,"",downloadUrl, savePath, null));
		}
		cursor.close();
		return tasks;
	}
	
	/**
	 * 删除已经下载完成的任务
	 */
	public void deleteAllOverTask() {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String sql = "delete from taskLogTb where taskState = ?";
		// Removes the same rows that getAllOverTask returns.
		db.execSQL(sql, new Object[]{"6"});
	}
	
	/**
	 * 获取没解压的任务
	 * @return
	 */
	public List<DownloadTask> getAllUnzipTask(Context context) {
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String sql = "select * from taskLogTb where taskState = ? order by downloadTime desc";
		// State 9 picks the tasks already unzipped, newest first. Text times sort above
		// integers in SQLite, so rows never stamped with a time come last.
		Cursor cursor = db.rawQuery(sql, new String[]{"9"});
		while(cursor.moveToNext()) {
			String downloadUrl = cursor.getString(cursor.getColumnIndex("downloadUrl"));
			File savePath = new File(cursor.getString(cursor.getColumnIndex("savePath")));
			// Uses the context passed in rather than the field. downloadTime is copied as the
			// stored text, or "0" for a row never stamped.
			DownloadTask downTask = new DownloadTask(context,"",downloadUrl, savePath, null);
			downTask.setDownloadTime(cursor.getString(cursor.getColumnIndex("downloadTime")));
			tasks.add(downTask);
		}
		cursor.close();
		return tasks;
	}
	
	/**
	 * 获取未下载完的任务
	 * @return
	 */
	public List<DownloadTask> getAllNotOverTask() {
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String sql = "select * from taskLogTb where taskState != ?";
		// Every row whose taskState differs from 6.
		Cursor cursor = db.rawQuery(sql, new String[]{"6"});
		while(cursor.moveToNext()) {
			String downloadUrl = cursor.getString(cursor.getColumnIndex("downloadUrl"));
			File savePath = new File(cursor.getString(cursor.getColumnIndex("savePath")));
			tasks.add(new DownloadTask(context,"",downloadUrl, savePath, null));
		}
		cursor.close();
		return tasks;
	}
	
	/**
	 * 删除未下载完成任务
	 */
	public void deleteAllNotOverTask() {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String sql = "delete from taskLogTb where taskState != ?";
		// Keeps only rows whose state equals DownloadTask.TASK_SUCCESS and removes all others.
		db.execSQL(sql, new Object[]{DownloadTask.TASK_SUCCESS});
	}
}
