/*
 * Downloads one URL into a local file and resumes from the byte offset that TaskLogService has
 * stored. It reports each stage to a MultiDownLoaderListener as Message objects whose what field
 * is one of the TASK_ state codes. All instances share one static Apache HTTP client, backed by a
 * thread-safe pool of ten connections, and one TaskLogService created by the first constructor
 * call. An executor runs call(): it first asks the server for the total length, then sends the
 * same request again with a Range header, writes each chunk at its offset and saves progress after
 * every chunk. An interrupt from Future.cancel(true) ends in the pause state, and any other error
 * ends in the fail state.
 */
package cn.com.fentara.tvmagazine.common.MultiDownloader;

import android.content.Context;
import android.os.Message;

import cn.com.fentara.tvmagazine.common.Utils.NumUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

public class DownloadTask implements Callable<String> {

    private static final String VERSION = "1.0.0";

    private static final int DEFAULT_MAX_CONNECTIONS = 10;
    private static final int DEFAULT_SOCKET_TIMEOUT = 10 * 1000;
    private static final int DEFAULT_MAX_RETRIES = 5;
    private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;
    private static final String ENCODING_GZIP = "gzip";
    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    
	/**
	 * These codes are stored through TaskLogService and are also used as Message.what. call()
	 * sends only BEGIN, RUNNING, PAUSE, FAIL and SUCCESS; WAIT is sent by MultiDownLoader.addTask.
	 */
	public static final int TASK_NULL=0;//初始状态或者已经删除的任务
	public static final int TASK_WAIT=1;//等待中
	public static final int TASK_BEGIN=2;//下载数据开始
	public static final int TASK_RUNNING=3;//下载数据中
	public static final int TASK_PAUSE=4;//暂停中
	public static final int TASK_EXCEPTION=5;//网络异常
	public static final int TASK_SUCCESS=6;//下载完成
	public static final int TASK_FAIL=7;   //下载失败
	public static final int TASK_UNZIPING=8; //正在解压
	public static final int TASK_UNZIP_SUCCESS=9;//解压成功
	public static final int TASK_UNZIP_FAIL=10;//解压失败
	
	
	private String downloaderId;//下载器id，用于区分不同的下载器
	private String id;//下载任务id
	private File filePath;//下载后的文件保存到的路径
	private File unZipFilePath;
	private String url;//要下载的文件的远程URL地址
    private String downloadTime;//最后下载时间
    private long fileTotalSize;//文件总大小
	private long fileDownSize;//已经下载的文件大小
	
	/**
	 * Holds the last percent reported to the listener. Starting at -1 means the first computed
	 * value, even 0, is greater and triggers the first RUNNING message. call() does not reset it,
	 * so a rerun sends no RUNNING message until the old value is passed.
	 */
	private int percent=-1;
	private long lastTime;//上次下载的时间
	private long lastDownloadSize;//上次下载的大小
	private int speed;//下载速度
	private int taskState=TASK_NULL;//任务的状态，有无任务，等待，运行，暂停(由用户主动暂停，内部导致的八暂停有其他状态值)，网络异常，下载成功失败等
	

	/**
	 * Only the static block reads these when it builds the shared client, so changing them later
	 * does not change the pool or the timeouts.
	 */
	private static int maxConnections = DEFAULT_MAX_CONNECTIONS;
    private static int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
    private static DefaultHttpClient  httpClient;
    private static HttpContext httpContext;
    /**
     * Shared by every task and created from the Context passed to the first constructor call.
     */
    private static TaskLogService taskLogService;
    /**
     * Rebuilt at the start of each call() and used for both the size request and the ranged
     * request, so only the second request carries the Range header.
     */
    private HttpGet httpGet;
	
	private Future<String> future;//执行下载的task
	private MultiDownLoaderListener multiDownLoaderListener;//下载过程监听器，用于下载过程中信息的交互
	
	private MultiDownLoader multiDownLoader;
	

    static {

        // The 10 s timeouts apply to waiting for a pooled connection, to connecting and to
        // reading, so a stalled read ends in the fail branch of call().
        BasicHttpParams httpParams = new BasicHttpParams(); 

        ConnManagerParams.setTimeout(httpParams, socketTimeout);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(maxConnections));
        ConnManagerParams.setMaxTotalConnections(httpParams, DEFAULT_MAX_CONNECTIONS);

        HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
        HttpConnectionParams.setConnectionTimeout(httpParams, socketTimeout);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        HttpConnectionParams.setSocketBufferSize(httpParams, DEFAULT_SOCKET_BUFFER_SIZE);

        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(httpParams, String.format("android-async-http/%s (http://loopj.com/android-async-http)", VERSION));

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // The thread-safe manager lets tasks on several executor threads use the one static
        // httpClient at the same time.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        
        httpContext = new SyncBasicHttpContext(new BasicHttpContext());
        httpClient = new DefaultHttpClient(cm, httpParams);
    }
    
    
    /**
     * Creates the log entry at once, so MultiDownLoader can read this task's stored state right
     * after construction. The id field is not set here.
     */
    public DownloadTask(Context context, String downloaderId, String url, File filePath,MultiDownLoaderListener multiDownLoaderListener) {
    	if (DownloadTask.taskLogService == null) {
    		taskLogService = new TaskLogService(context);
		}
		
		this.downloaderId = downloaderId;
		this.url = url;
		this.filePath = filePath;
		this.multiDownLoaderListener = multiDownLoaderListener;
		
		taskLogService.createTaskLog(this);
	}
    
	
    @Override
	public String call() throws Exception {
		
		httpGet = new HttpGet(this.getUrl());
		RandomAccessFile accessFile = null;
		InputStream is = null;
		
		try {
			//向要下载文件的网站发送请求,得到文件大小
			HttpResponse httpResponse = httpClient.execute(httpGet);
			// getContentLength is negative when the server sends no length. The value is stored as
			// it is and later feeds the percent computation.
			long fileTotalSize = httpResponse.getEntity().getContentLength();
			setFileTotalSize(fileTotalSize);
			httpGet.releaseConnection();//只取大小，不读内容：放回连接，否则每次下载占住连接池10个连接中的一个
			
			Message startMsg = Message.obtain();
			startMsg.what=TASK_BEGIN;
			// fileDownSize is loaded from the stored progress before the BEGIN message, so the
			// listener sees where the download will resume.
			setFileDownSize(taskLogService.getTaskProgress(this));
			startMsg.obj=this;
			multiDownLoaderListener.sendMessage(startMsg);
			
			//当服务器发来数据后更新数据库中任务的大小
			taskLogService.updateTotalSize(this);
			taskLogService.updateDownloadTime(this);
			
			//打开本地文件
			accessFile = new RandomAccessFile(getFilePath(), "rwd");
			int taskProgress = taskLogService.getTaskProgress(this);
			// A negative stored progress is treated as a fresh start. For example, -1 becomes 0,
			// while a stored 4096 seeks to byte 4096 and requests bytes=4096-.
			int startposition = taskProgress >= 0 ? taskProgress : 0;//开始位置  
			accessFile.seek(startposition);//设置从什么位置进行写入数据  
			
			//设置下载的位置
			httpGet.addHeader("RANGE", "bytes=" + startposition + "-");
			
			//文件下载开始
			HttpEntity httpEntity = httpClient.execute(httpGet).getEntity();	
			
			// With no entity the loop is skipped and the state never becomes RUNNING, so the
			// success step after finally is not taken.
			if (httpEntity != null) {  
			    is = httpEntity.getContent(); 
				
		        byte[] buffer = new byte[1024 * 6];   
		        int len = 0;
		        // RUNNING is set before the loop. The check after finally uses it as the sign that
		        // the loop reached end of stream rather than an exception.
		        setTaskState(DownloadTask.TASK_RUNNING);
			    taskLogService.updateTaskState(this);
			    lastTime=System.currentTimeMillis();
			    while((len = is.read(buffer)) != -1){  
			        accessFile.write(buffer, 0, len);  
			        startposition+=len;
			        setFileDownSize(startposition);
			        // Progress is saved after every chunk of up to 6144 bytes, so a pause or crash
			        // resumes at the last recorded offset.
			        taskLogService.updateTaskProgress(this);
			        
			        int curPercent=NumUtils.computePercent(fileDownSize, fileTotalSize);
					
					// A message goes out only when the percent rises, so the listener gets one per
					// distinct value instead of one per chunk.
					if(curPercent>percent){
						percent=curPercent;
						Message downloadMessage = Message.obtain();
						downloadMessage.what=TASK_RUNNING;
						downloadMessage.obj=this;
						multiDownLoaderListener.sendMessage(downloadMessage);
					}
					// The sleep is where Future.cancel(true) from pauseTask, retryTask or
					// deleteTask shows up as InterruptedException, which sends the task to the
					// pause branch.
					Thread.sleep(1);
			    }  
			    
			}
			
			
		} catch (InterruptedException e) {
			// Unlike BEGIN and RUNNING, the pause message carries no task in obj.
			Message interruMessage = Message.obtain();
			interruMessage.what=TASK_PAUSE;
			multiDownLoaderListener.sendMessage(interruMessage);
			
			this.setTaskState(DownloadTask.TASK_PAUSE);
			taskLogService.updateTaskState(this);
		} catch(Exception e){
			// Network, timeout and file errors land here. The state becomes FAIL, and
			// MultiDownLoader.doTask answers that state with a retry.
			Message fail=Message.obtain();
			fail.what=TASK_FAIL;
			multiDownLoaderListener.sendMessage(fail);
			
			this.setTaskState(DownloadTask.TASK_FAIL);
			taskLogService.updateTaskState(this);
			e.printStackTrace();
			
		} finally {
			//成功、暂停、失败都关掉本地文件，放回连接(暂停、失败时内容没读完)
			if (accessFile != null) {
				accessFile.close();
			}
			httpGet.releaseConnection();
		}

		// Reached as RUNNING only when the loop finished without an exception, because both catch
		// branches move the state away from RUNNING.
		if (taskState == TASK_RUNNING) {
			Message success = Message.obtain();
			success.what = TASK_SUCCESS;
			multiDownLoaderListener.sendMessage(success);
			this.setTaskState(DownloadTask.TASK_SUCCESS);
			taskLogService.updateTaskState(this);

		}

		// The Future's value is null; results reach callers through the listener and the log.
		return null;
	}
	
	
	private boolean isExistLocalFile(){
		return filePath.exists();
	}


	public int getTaskState() {
		return taskState;
	}

	public void setTaskState(int taskState) {
		this.taskState = taskState;
	}


	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}


	public String getDownloaderId() {
		return downloaderId;
	}


	public void setDownloaderId(String downloaderId) {
		this.downloaderId = downloaderId;
	}


	public long getFileTotalSize() {
		return fileTotalSize;
	}


	public void setFileTotalSize(long fileTotalSize) {
		this.fileTotalSize = fileTotalSize;
	}


	public String getUrl() {
		return url;
	}


	public void setUrl(String url) {
		this.url = url;
	}


	public long getFileDownSize() {
		return fileDownSize;
	}


	public void setFileDownSize(long fileDownSize) {
		this.fileDownSize = fileDownSize;
	}


	public File getFilePath() {
		return filePath;
	}


	public void setFilePath(File filePath) {
		this.filePath = filePath;
	}


	public Future<String> getFuture() {
		return future;
	}


	public void setFuture(Future<String> future) {
		this.future = future;
	}


	public MultiDownLoaderListener getMultiDownLoaderListener() {
		return multiDownLoaderListener;
	}


	public void setMultiDownLoaderListener(
			MultiDownLoaderListener multiDownLoaderListener) {
		this.multiDownLoaderListener = multiDownLoaderListener;
	}


	public int getSpeed() {
		return speed;
	}


	public void setSpeed(int speed) {
		this.speed = speed;
	}


	public int getPercent() {
		return percent;
	}


	public void setPercent(int percent) {
		this.percent = percent;
	}


	public File getUnZipFilePath() {
		return unZipFilePath;
	}


	public void setUnZipFilePath(File unZipFilePath) {
		this.unZipFilePath = unZipFilePath;
	}


	public MultiDownLoader getMultiDownLoader() {
		return multiDownLoader;
	}


	public void setMultiDownLoader(MultiDownLoader multiDownLoader) {
		this.multiDownLoader = multiDownLoader;
	}


	public String getDownloadTime() {
		return downloadTime;
	}


	public void setDownloadTime(String downloadTime) {
		this.downloadTime = downloadTime;
	}

}
