package cn.com.fentara.tvmagazine.common.MultiDownloader;

import android.os.Handler;
import android.os.Message;

/**
 * 下载过程监听器。DownloadTask 和 MultiDownLoader 向它发送 TASK_* 消息，回调在构建它的线程上执行。
 */
public abstract class MultiDownLoaderListener extends Handler {

	@Override
	public void handleMessage(Message msg) {
		// BEGIN 和 RUNNING 的 obj 是任务本身，其余消息不带任务
		DownloadTask task = (DownloadTask) msg.obj;
		switch (msg.what) {
		case DownloadTask.TASK_WAIT:
			onWait();
			break;
		case DownloadTask.TASK_BEGIN:
			onBegin(task.getFileTotalSize(), task.getFileDownSize());
			onTotalBytes((int) task.getFileTotalSize());
			break;
		case DownloadTask.TASK_RUNNING:
			onRunning(task.getFileDownSize(), task.getSpeed());
			onRunningPercent(task.getPercent(), task.getSpeed());
			break;
		case DownloadTask.TASK_PAUSE:
			onPause();
			break;
		case DownloadTask.TASK_SUCCESS:
			onSuccessed();
			break;
		case DownloadTask.TASK_FAIL:
			onFail();
			break;
		default:
			break;
		}
	}

	public abstract void onWait();//等待中

	public abstract void onBegin(long totalBytes, long downloadByteNum);//开始下载

	public abstract void onTotalBytes(int totalBytes);//文件总大小

	public abstract void onRunning(long downloadByteNum, int speed);//已下载字节数

	public abstract void onRunningPercent(int finishPercent, int speed);//下载百分比

	public abstract void onPause();//暂停

	public abstract void onSuccessed();//下载完成

	public abstract void onFail();//下载失败
}
