/*
 * Runs the background download queue for magazine zip files. On creation it builds a zip-download
 * task for every magazine in the application's shared list, continuing running tasks at once and
 * the rest afterwards. Each start command whose doType is 1 (the default) queues the magazine at
 * the given list position. Every task gets a listener that writes state, sizes and percent onto
 * its Magazine object and sends a broadcast so the UI can refresh; after a successful download the
 * listener unzips the file. Bound clients reach the downloader and a magazine list through the
 * binder.
 */
package cn.com.fentara.pcauto.tvmagazine.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.com.fentara.pcauto.tvmagazine.TvMagazineApplication;
import cn.com.fentara.pcauto.tvmagazine.bean.Magazine;
import cn.com.fentara.pcauto.tvmagazine.config.Env;
import cn.com.fentara.tvmagazine.common.MultiDownloader.DownloadTask;
import cn.com.fentara.tvmagazine.common.MultiDownloader.MultiDownLoader;
import cn.com.fentara.tvmagazine.common.MultiDownloader.MultiDownLoaderListener;
import cn.com.fentara.tvmagazine.common.Utils.ZipUtil;

import com.velrelin.android.basic.Mofang;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MagazineDownloadService extends Service {

	private MultiDownLoader multiDownLoader; // 下载队列
	private List<DownloadTask> downloadTaskList; // 任务队列
	/**
	 * Only read and written through the binder; onCreate and onStartCommand work on
	 * TvMagazineApplication.magazineList instead.
	 */
	private List<Magazine> magazineList;

	private MagazineDownloadBinder binder = new MagazineDownloadBinder();

	public class MagazineDownloadBinder extends Binder {

		public MultiDownLoader getMultiDownLoader() {
			return multiDownLoader;
		}

		public List<Magazine> getMagazineList() {
			return magazineList;
		}

		public void setMagazineList(List<Magazine> magazineList) {
			MagazineDownloadService.this.magazineList = magazineList;
		}

	}

	public MagazineDownloadService() {
		// Set in the constructor, which runs before onCreate, so the downloader is ready when
		// onCreate builds tasks.
		multiDownLoader = MultiDownLoader.getInstance(this, Env.MAGAZINE_DOWNLOADER_ID, 1);
		downloadTaskList = new ArrayList<DownloadTask>();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// ------------获取所有加入阅读器的杂志列表---------------
		for (int i = 0; i < TvMagazineApplication.magazineList.size(); i++) {
			Magazine curMagazine = TvMagazineApplication.magazineList.get(i);
			String resPath = curMagazine.getUrl();
			// The zip file is named after the magazine name, while the unzip directory is named
			// after its issue.
			File targetFileZip = new File(Env.ZipFilePath+ curMagazine.getName());
			File targetPathUnzip = new File(Env.UnzipFilePath+ curMagazine.getIssue());
			DownloadTask downloadTask = multiDownLoader.obtainZipDownloadTask(resPath,
					targetFileZip, targetPathUnzip, new MagazineDownloadListener(
							TvMagazineApplication.magazineList.get(i)));
			// 状态为3的任务立即继续，其余任务稍后统一启动
			if(downloadTask.getTaskState() == DownloadTask.TASK_RUNNING){
				multiDownLoader.continueDoTask(downloadTask);
				continue;
			}
			downloadTaskList.add(downloadTask);
		}
		// 启动其余任务
		for (int i = 0; i < downloadTaskList.size(); i++) {
			multiDownLoader.continueDoTask(downloadTaskList.get(i));
		}
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// 粘性服务被系统重启时 intent 为 null
		if (intent != null && intent.getIntExtra("doType", 1) == 1) {
			// The position defaults to 0; a position outside the shared list makes get throw
			// IndexOutOfBoundsException.
			int curMagazinePosition = intent.getIntExtra("magazineListItemPostion", 0);
			Magazine curMagazine = TvMagazineApplication.magazineList.get(curMagazinePosition);
			String resPath = curMagazine.getUrl();

			File targetFileZip = new File(Env.ZipFilePath+ curMagazine.getName());

			File targetPathUnzip = new File(Env.UnzipFilePath+ curMagazine.getIssue());
			// The listener looks up the same position again, so it updates the same Magazine
			// object as curMagazine.
			DownloadTask downloadTask = multiDownLoader.obtainZipDownloadTask(resPath,
					targetFileZip, targetPathUnzip, new MagazineDownloadListener(
							TvMagazineApplication.magazineList.get(intent
									.getIntExtra("magazineListItemPostion", 0))));
			// 执行单个任务
			multiDownLoader.doTask(downloadTask);
		}

		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 自定义下载监听类
	 */
	private class MagazineDownloadListener extends MultiDownLoaderListener {
		private Magazine magazine;

		public MagazineDownloadListener(Magazine magazine) {
			this.magazine = magazine;

		}

		@Override
		public void onWait() {
			magazine.setCurrentTaskState(DownloadTask.TASK_WAIT);
			sendBroadCast();
		}

		@Override
		public void onRunning(long downloadByteNum, int speed) {
			magazine.setCurrentTaskState(DownloadTask.TASK_RUNNING);
			// The long byte count is cast to int, so counts above Integer.MAX_VALUE wrap to wrong
			// values.
			magazine.setDownloadSize((int) downloadByteNum);
			sendBroadCast();
		}

		@Override
		public void onTotalBytes(int totalBytes) {

		}

		@Override
		public void onRunningPercent(int finishPercent, int speed) {
			magazine.setCurrentTaskState(DownloadTask.TASK_RUNNING);
			magazine.setDownloadPercent(finishPercent);
			sendBroadCast();
		}

		public void onPause() {
			magazine.setCurrentTaskState(DownloadTask.TASK_PAUSE);
			sendBroadCast();
		}

		@Override
		public void onBegin(long totalBytes, long downloadByteNum) {
			magazine.setCurrentTaskState(DownloadTask.TASK_BEGIN);
			magazine.setTotalSize((int) totalBytes);
			sendBroadCast();
			// Zero bytes already downloaded marks a fresh start, so a task resuming at, say, 500
			// bytes records no event; the event label joins year and issue with a dot.
			if(downloadByteNum == 0){
				Mofang.onEvent(MagazineDownloadService.this, "download",magazine.getYear()+"."+magazine.getIssue());
			}
		}

		@Override
		public void onSuccessed() {
			magazine.setCurrentTaskState(DownloadTask.TASK_SUCCESS);
			sendBroadCast();
			// The anonymous Handler binds to the looper of the thread running onSuccessed, so
			// unzip results are handled on that thread.
			ZipUtil.unzipFile(Env.ZipFilePath+ magazine.getName(), Env.UnzipFilePath
							+ magazine.getUnzipName(), new Handler(){

								@Override
								public void handleMessage(Message msg) {
									switch (msg.what) {
									// A what of 0 marks a finished unzip: TASK_UNZIP_SUCCESS, then the zip
									// is deleted off the handler thread; 1 and 2 both give TASK_UNZIP_FAIL.
									case 0:
										magazine.setCurrentTaskState(DownloadTask.TASK_UNZIP_SUCCESS);
										sendBroadCast();
										new Thread(new Runnable() {
											@Override
											public void run() {
												File file = new File(Env.ZipFilePath + magazine.getName());
												file.delete();
											}
										}).start();
										break;
									case 1://异常
										magazine.setCurrentTaskState(DownloadTask.TASK_UNZIP_FAIL);
										sendBroadCast();
										break;
									case 2:
										magazine.setCurrentTaskState(DownloadTask.TASK_UNZIP_FAIL);
										sendBroadCast();
										break;
									default:
										break;
									}
								}
				
			});
		}

		@Override
		public void onFail() {
			magazine.setCurrentTaskState(DownloadTask.TASK_FAIL);
			sendBroadCast();
		}

	}

	// 广播更新UI
	private void sendBroadCast() {
		Intent intent = new Intent();
		// The intent carries no extras, so receivers must read the new state from the shared
		// Magazine objects.
		intent.setAction("cn.com.fentara.magazine.magazinereceiver");
		this.sendBroadcast(intent); // 发送广播
	}

}
