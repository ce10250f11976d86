/*
 * Data holder for one issue: its catalogue fields, download progress and articles. Most setters
 * just store a value. setCurrentTaskState is the one with a side effect: when the state changes,
 * it writes the new state to the task log, keyed by the issue URL. For the log to receive the
 * state, the URL must be set before the state. getArticle checks its index the same way
 * Article.getArticlePage does.
 */
package cn.com.fentara.pcauto.tvmagazine.bean;

import android.content.Context;

import cn.com.fentara.tvmagazine.common.MultiDownloader.TaskLogService;

import java.util.ArrayList;
import java.util.List;

/**
 * Class Name: Magazine <br>
 * Description:期刊实体类<br>
 * 下载状态写入任务日志，我的杂志据此列出已解压的期刊
 */
public class Magazine {

	/**
	 * Created in the constructor for each Magazine from the given Context, and used only by
	 * setCurrentTaskState.
	 */
	private TaskLogService taskLogService;
	private String id;
	private String magazine;
	private String publisher;
	private String volume;
	private String bookDownloadStatus;
	private String issue;
	private String publishTime;
	private String cover;
	private String thumb;
	private String dir_ver;
	private String summary;
	private String url;
	private String base_url;
	private String base_url_prefix;
	private String deviceType;
	private String md5;
	private String bestTopicUrl;
	private int size;
	private String name;
	private String unzipName;
	private String year;
	private int downloadPercent;
	private int downloadSize;
	private int totalSize;
	/**
	 * Starts empty, so getArticle returns null rather than failing before any articles are set.
	 */
	private List<Article> articleList = new ArrayList<Article>();
	/**
	 * Starts at 0, so setting state 0 on a new instance writes nothing to the log.
	 */
	private int currentTaskState;

	public Magazine(Context context) {
		taskLogService = new TaskLogService(context);
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setMagazine(String magazine) {
		this.magazine = magazine;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	public void setBookDownloadStatus(String bookDownloadStatus) {
		this.bookDownloadStatus = bookDownloadStatus;
	}

	public String getIssue() {
		return issue;
	}

	public void setIssue(String issue) {
		this.issue = issue;
	}

	public String getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public void setDir_ver(String dir_ver) {
		this.dir_ver = dir_ver;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setBase_url(String base_url) {
		this.base_url = base_url;
	}

	public void setBase_url_prefix(String base_url_prefix) {
		this.base_url_prefix = base_url_prefix;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setBestTopicUrl(String bestTopicUrl) {
		this.bestTopicUrl = bestTopicUrl;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUnzipName() {
		return unzipName;
	}

	public void setUnzipName(String unzipName) {
		this.unzipName = unzipName;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public int getDownloadPercent() {
		return downloadPercent;
	}

	public void setDownloadPercent(int downloadPercent) {
		this.downloadPercent = downloadPercent;
	}

	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public List<Article> getArticleList() {
		return articleList;
	}

	public void setArticleList(List<Article> articleList) {
		this.articleList = articleList;
	}

	public int getCurrentTaskState() {
		return currentTaskState;
	}

	public void setCurrentTaskState(int currentTaskState) {
		// 状态变了才写任务日志：下载中每个进度消息都会再设一次同样的状态
		if (url != null && currentTaskState != this.currentTaskState) {
			// Without a URL there is no log key, so the state is only held in memory.
			taskLogService.updateTaskState(url, currentTaskState);
		}
		// Assigned even when the log write is skipped, so the next comparison uses the latest
		// value. For example, 2 then 2 skips the log, while 2 then 3 writes 3.
		this.currentTaskState = currentTaskState;
	}

	/**
	 * 超出范围时返回null
	 */
	public Article getArticle(int i) {
		if (i < 0 || i >= articleList.size()) {
			return null;
		}
		return articleList.get(i);
	}
}
