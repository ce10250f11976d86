/*
 * Manages download tasks for each downloader id. getInstance keeps one instance per id in a static
 * map, and each instance runs its DownloadTask callables on a fixed-size thread pool. Tasks are
 * keyed by URL in two maps: one holds the task object and the other the Future of its current
 * submission, and the second map stops the same URL from being submitted twice. Task state and
 * progress are read from and written to TaskLogService, which running DownloadTask instances also
 * update. doTask picks the next action from the task's state, and pausing or deleting cancels the
 * Future with interruption, which DownloadTask turns into its pause state.
 */
package cn.com.fentara.tvmagazine.common.MultiDownloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 多任务下载器 按不同的id提供多个实例，使用者只需调用getInstance方法
 */
public class MultiDownLoader {

	private List<DownloadTask> downloadTasksTemp=new ArrayList<DownloadTask>();
	/**
	 * The constructor fills this static registry, and no method here removes entries, so instances
	 * stay in it.
	 */
	private static Map<String, MultiDownLoader> multiDownLoaderMap = new HashMap<String, MultiDownLoader>();
	/**
	 * Keyed by URL; the obtain methods fill it and deleteTask clears one URL at a time.
	 */
	private Map<String, DownloadTask> downloadTaskMap; // 所有任务的集合
	private Map<String, MultiDownLoaderListener> multiDownLoaderListenerMap;
	/**
	 * Holds the Future of the current submission for each URL. Only pauseTask, retryTask and
	 * deleteTask remove entries, so a completed task still blocks addTask for its URL until one of
	 * those runs.
	 */
	private Map<String, Future<String>> futureMap;
	private ExecutorService downloadServer; // 下载服务的线程池
	private TaskLogService taskLogService;
	private Context context;
	private String id;
	/**
	 * Created without a Looper argument, so it runs on the thread that constructed this
	 * downloader, and that thread must have a Looper. finish() callbacks therefore arrive on that
	 * thread, not on the delete thread.
	 */
	private Handler delHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			OnLocalFileDelListener delListener=(OnLocalFileDelListener) msg.obj;
			// The null check is needed because deleteTask posts the message even when no listener
			// was given.
			if (delListener != null) {
				delListener.finish();
			}
		}

		
	};
	
	/**
	 * concurrentTaskNum is the pool size, which is the most downloads this downloader runs at
	 * once.
	 */
	protected MultiDownLoader(Context context, String multiDownloaderId,int concurrentTaskNum) {
		this.context = context;
		this.id = multiDownloaderId;
		
		this.downloadServer = Executors.newFixedThreadPool(concurrentTaskNum);
		if (taskLogService == null) {
			this.taskLogService = new TaskLogService(context);
		}
		
		this.downloadTaskMap = new HashMap<String, DownloadTask>();
		this.multiDownLoaderListenerMap=new HashMap<String, MultiDownLoaderListener>();
		this.futureMap = new HashMap<String, Future<String>>();
		
		
		// Registration happens here, so calling the constructor directly for an id already in the
		// map replaces the earlier instance.
		multiDownLoaderMap.put(multiDownloaderId, this);
	}

	/**
	 * For an id already registered, context and concurrentTaskNum are ignored and the existing
	 * instance is returned.
	 */
	public static MultiDownLoader getInstance(Context context, String multiDownloaderId,int concurrentTaskNum) {
		MultiDownLoader multiDownLoader=null;
		if (multiDownLoaderMap.containsKey(multiDownloaderId)) {
			multiDownLoader=multiDownLoaderMap.get(multiDownloaderId);
		}else {
			multiDownLoader= new MultiDownLoader(context, multiDownloaderId,concurrentTaskNum);
		}
		
		return multiDownLoader;
	}

	public void autoShutdown() {
		this.downloadServer.shutdown();
	}
	
	public void shutdownNow(){
		this.downloadServer.shutdownNow();
	}

	// 返回url对应的DownloadTask，不存在则新建
	public DownloadTask obtainDownloadTask(String url, File filePath,MultiDownLoaderListener multiDownLoaderListener) {
		DownloadTask downLoadTask=null;
		if (downloadTaskMap.containsKey(url)) {//如果之前已经有了这个task
			downLoadTask = downloadTaskMap.get(url);
			downLoadTask.setMultiDownLoaderListener(multiDownLoaderListener);
			downLoadTask.setTaskState(getTaskState(downLoadTask));
			downLoadTask.setMultiDownLoader(this);
			downLoadTask = downloadTaskMap.get(url);
		}else {
			downLoadTask=new DownloadTask(context,id,url,filePath,multiDownLoaderListener);
			downLoadTask.setTaskState(getTaskState(downLoadTask));
			downLoadTask.setMultiDownLoader(this);
			downloadTaskMap.put(url,downLoadTask);
		}
		return downLoadTask;
	}
	
	/**
	 * Works like obtainDownloadTask and also sets the unzip path on both new and existing tasks;
	 * the downloader reference is not set here.
	 */
	public  DownloadTask obtainZipDownloadTask(String url, File filePath,File unzipPath,MultiDownLoaderListener multiDownLoaderListener) {
		DownloadTask downLoadTask=null;
		if (downloadTaskMap.containsKey(url)) {//如果之前已经有了这个task
			downLoadTask = downloadTaskMap.get(url);
			downLoadTask.setMultiDownLoaderListener(multiDownLoaderListener);
			downLoadTask.setTaskState(getTaskState(downLoadTask));
			downLoadTask.setUnZipFilePath(unzipPath);
			downLoadTask = downloadTaskMap.get(url);
		}else {
			downLoadTask=new DownloadTask(context,id,url,filePath,multiDownLoaderListener);
			downLoadTask.setTaskState(getTaskState(downLoadTask));
			downLoadTask.setUnZipFilePath(unzipPath);
			downloadTaskMap.put(url,downLoadTask);
		}
		return downLoadTask;
	}
	
	//获取task,如果不存在返回null
	public DownloadTask getDownloadTask(String url){
			return downloadTaskMap.get(url);
	}



	// 对该DownloadTask进行自动处理，自动开始或自动暂停
	public void doTask(DownloadTask downLoadTask) {

		// Acts as a toggle on the task's in-memory state: NULL starts, RUNNING pauses, PAUSE
		// continues, and EXCEPTION and FAIL retry. WAIT, BEGIN, SUCCESS and the unzip states do
		// nothing.
		if (downLoadTask.getTaskState() == DownloadTask.TASK_NULL) {
			this.addTask(downLoadTask);
		}else if (downLoadTask.getTaskState() == DownloadTask.TASK_WAIT) {
		}else if (downLoadTask.getTaskState() == DownloadTask.TASK_RUNNING) {
			this.pauseTask(downLoadTask);
		}else if (downLoadTask.getTaskState() == DownloadTask.TASK_PAUSE) {
			this.continueTask(downLoadTask);
		}else if (downLoadTask.getTaskState() == DownloadTask.TASK_EXCEPTION) {
			this.retryTask(downLoadTask);
		}else if (downLoadTask.getTaskState() == DownloadTask.TASK_FAIL) {
			this.retryTask(downLoadTask);
		}else if (downLoadTask.getTaskState() == DownloadTask.TASK_SUCCESS) {
		}
		
	}
	
	public void continueDoTask(DownloadTask downLoadTask) {
		/*
		 * 从本地继续的几种状态全部等待，或者启动下载
		 */
		int taskState=downLoadTask.getTaskState();
		// PAUSE is left out, so a task the user paused stays paused. SUCCESS and UNZIPING tasks
		// are submitted again and request data from their stored progress.
		if (taskState==DownloadTask.TASK_WAIT
				||taskState==DownloadTask.TASK_RUNNING
				||taskState==DownloadTask.TASK_FAIL
				||taskState==DownloadTask.TASK_SUCCESS
				||taskState==DownloadTask.TASK_UNZIPING
				) {
			this.addTask(downLoadTask);
		}
	}


	public int getTaskState(DownloadTask downLoadTask) {
		return taskLogService.getTaskState(downLoadTask);
	}
	
	public int getTaskState(String taskUrl) {
		return taskLogService.getTaskState(taskUrl);
	}
	
	public int getTaskProcess(DownloadTask downLoadTask) {
		return taskLogService.getTaskProgress(downLoadTask);
	}
	
	public int getTaskPercent(String taskUrl) {
		return taskLogService.getTaskDownloadPercent(taskUrl);
	}
	
	public int getTaskTotalSize(DownloadTask downLoadTask) {
		return taskLogService.getTaskTotalSize(downLoadTask);
	}

	public void addTask(DownloadTask downLoadTask) {
		// Allows at most one Future per URL; while one is recorded, the call does nothing, not
		// even send the WAIT message.
		if (!futureMap.containsKey(downLoadTask.getUrl())) {// 此任务暂无下载集合中
			downLoadTask.setTaskState(DownloadTask.TASK_WAIT);
			Message waitMessage = Message.obtain();
			waitMessage.what = DownloadTask.TASK_WAIT;
			downLoadTask.getMultiDownLoaderListener().sendMessage(waitMessage);
			taskLogService.updateTaskState(downLoadTask);
			
			// When the pool is full, the task waits in the executor queue, still in state WAIT,
			// until a thread is free.
			Future<String> future=this.downloadServer.submit(downLoadTask);
			futureMap.put(downLoadTask.getUrl(), future);

		}

	}

	public void pauseTask(DownloadTask downLoadTask) {
			if (futureMap.containsKey(downLoadTask.getUrl())) {
				// cancel(true) interrupts a running call(), which then records PAUSE. A task still
				// in the queue is dropped without running, so its stored state stays WAIT.
				futureMap.get(downLoadTask.getUrl()).cancel(true);
				futureMap.remove(downLoadTask.getUrl());
			}
	}

	public void continueTask(DownloadTask downLoadTask) {
			addTask(downLoadTask);

	}

	public void retryTask(DownloadTask downLoadTask) {
		if (downLoadTask==null||futureMap.get(downLoadTask.getUrl()) == null) {//如果futureMap中没有这个任务或者downLoadTask为空，直接重试
			addTask(downLoadTask);
		} else {//如果futureMap中存在这个任务，先取消原来的再重试
			futureMap.get(downLoadTask.getUrl()).cancel(true);
			futureMap.remove(downLoadTask.getUrl());
			addTask(downLoadTask);
		}
	}

	/**
	 * deleteTask first clears the stored log and any future, so the futureMap guard in addTask
	 * does not block the new submission. The local file is kept, and a new log from byte 0 keeps
	 * the task's state and progress.
	 */
	public void restartTask(DownloadTask downLoadTask) {
		deleteTask(downLoadTask, false, null);
		downLoadTask.setFileDownSize(0);
		taskLogService.createTaskLog(downLoadTask);
		addTask(downLoadTask);
	}

	public void deleteTask(final DownloadTask downLoadTask, boolean delLocalFile,final OnLocalFileDelListener delListener) {

		taskLogService.deleteTaskLog(downLoadTask);
		
		if (futureMap.containsKey(downLoadTask.getUrl())) {
			futureMap.get(downLoadTask.getUrl()).cancel(true);
			futureMap.remove(downLoadTask.getUrl());
		}
		
		// Once the URL is gone from downloadTaskMap, the next obtain call for it builds a new
		// DownloadTask and a new log entry.
		downloadTaskMap.remove(downLoadTask.getUrl());
		
		if (delLocalFile) {
			// The file is deleted off the calling thread. delListener may be null, as in
			// restartTask and the deleteAll calls.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The boolean result of delete() is ignored, so finish() is called whether or
					// not the file was removed.
					downLoadTask.getFilePath().delete();//删除本地文件
					Message msg=Message.obtain();
					msg.obj=delListener;
					delHandler.sendMessage(msg);
				}
			}).start();
			
		}
		
	}

	public boolean isExist(DownloadTask downLoadTask) {
		return taskLogService.isExist(downLoadTask);
	}

	public List<DownloadTask> getAllTask() {
		return taskLogService.getAllTask();
	}

	public void deleteAllTask(boolean delLocalFile) {
		// Each listed task gets the per-task cleanup of Future, map entry and optional file, and
		// then the log service clears the whole group; the two other bulk deletes follow the same
		// order.
		for (DownloadTask downLoadTask : getAllTask()) {
			deleteTask(downLoadTask, delLocalFile, null);
		}
		taskLogService.deleteAllTask();
	}

	public List<DownloadTask> getAllOverTask() {
		return taskLogService.getAllOverTask();
	}

	public void deleteAllOverTask(boolean delLocalFile) {
		for (DownloadTask downLoadTask : getAllOverTask()) {
			deleteTask(downLoadTask, delLocalFile, null);
		}
		taskLogService.deleteAllOverTask();
	}

	public List<DownloadTask> getAllNotOverTask() {
		return taskLogService.getAllNotOverTask();
	}

	public void deleteAllNotOverTask(boolean delLocalFile) {
		for (DownloadTask downLoadTask : getAllNotOverTask()) {
			deleteTask(downLoadTask, delLocalFile, null);
		}
		taskLogService.deleteAllNotOverTask();
	}
	
	
	
	/**
	 * Callback for deleteTask when delLocalFile is true; finish() runs on delHandler's thread
	 * after the delete attempt.
	 */
	public interface OnLocalFileDelListener{
		public void finish();
	}

}
