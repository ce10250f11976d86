/*
 * Declares the operations of a multi-task downloader: adding, pausing, continuing, restarting,
 * deleting and checking single tasks. It also lists and bulk-deletes tasks in three groups (all,
 * over, not over), optionally removing local files.
 */
package cn.com.fentara.tvmagazine.common.MultiDownloader;

import java.util.List;

public interface IMultiDownLoader {
	public DownloadTask addTask(DownloadTask downLoadTask,MultiDownLoaderListener multiDownLoaderListener);
	public boolean pauseTask(DownloadTask downLoadTask);
	public boolean continueTask(DownloadTask downLoadTask);
	public boolean restartTask(DownloadTask downLoadTask);
	public void deleteTask(DownloadTask downLoadTask,boolean delLocalFile);
	public boolean isExist(DownloadTask downLoadTask);
	
	public List<DownloadTask> getAllTask();
	public void deleteAllTask(boolean delLocalFile);
	public List<DownloadTask> getAllOverTask();
	public void deleteAllOverTask(boolean delLocalFile);
	public List<DownloadTask> getAllNotOverTask();
	public void deleteAllNotOverTask(boolean delLocalFile);
}
