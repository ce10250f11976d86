/*
 * Loads the bookshelf's magazine list from a JSON feed and turns each entry into a Magazine,
 * adding download state looked up by the magazine's url. On success the parsed list goes straight
 * to the listener; on failure a worker thread reads the cached feed regardless of expiry and
 * reports back through the Handler. The failure path keeps the listener in a field and the list in
 * a static field shared by every instance, so the Handler can reach them.
 */
package cn.com.fentara.pcauto.tvmagazine.bean;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.com.fentara.android.framework.cache.CacheManager;
import cn.com.fentara.android.framework.http.client.AsyncHttpClient;
import cn.com.fentara.android.framework.http.client.AsyncHttpResponseHandler;
import cn.com.fentara.android.framework.http.client.CacheParams;
import cn.com.fentara.pcauto.tvmagazine.config.Interface;
import cn.com.fentara.tvmagazine.common.MultiDownloader.TaskLogService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Name: BookShelf <br>
 * Description:我的书架实体类<br>
 */
public class BookShelf {
	
	/**
	 * 显示状态
	 */
	public static final int STATE_SHOW = 0;
	/**
	 * 编辑状态
	 */
	public static final int STATE_EDIT = 1;
	
	/**
	 * Receives the outcome of getMagazineList(Context, listener); onFail means no list could be
	 * parsed.
	 */
	public interface BookshelfListener{
		public void onSuccess(List<Magazine> magazineList);
		public void onFail();
	}
	private int currentState = STATE_SHOW;
	public static List<Magazine> magazineList;
	private BookshelfListener bookshelfListener;
	
	/**
	 * Built with the no-argument constructor, so it is bound to the thread that created this
	 * BookShelf and the failure path's listener calls run there, not on the worker thread. It
	 * reads bookshelfListener and magazineList from fields, which the worker sets before sending.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				bookshelfListener.onFail();
			}else if(msg.what == 1){
				bookshelfListener.onSuccess(magazineList);
			}
		}
	};
	/**
	 * 获取我的书架期刊列表
	 * @param context
	 * @param bookshelfListener
	 */
	public void getMagazineList(final Context context,final BookshelfListener bookshelfListener){
		CacheParams params = new CacheParams(CacheParams.CACHE_FIRST, 3600, false);
		AsyncHttpClient.getHttpClientInstance().get(context, Interface.BOOKSHELF_JSON_URL, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				// This callback calls the listener directly on the HTTP client's callback thread;
				// the local list shadows the static field and leaves it unchanged.
				List<Magazine> magazineList = getMagazineList(context,content);
				if(magazineList == null){
					bookshelfListener.onFail();
				}else{
					bookshelfListener.onSuccess(magazineList);
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				// On failure, read the last cached copy on a background thread whatever its age.
				// The result comes back through the handler: what 0 means no cache or one that does
				// not parse, and 1 means a list was parsed.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Set before any message is sent, since handleMessage calls the listener
						// through this field.
						BookShelf.this.bookshelfListener = bookshelfListener;
						byte[] bt = CacheManager.getCacheIgnoreExpire(Interface.BOOKSHELF_JSON_URL);
						if(bt == null){
							handler.sendEmptyMessage(0);
						}else{
							magazineList = getMagazineList(context,new String(bt));
							handler.sendEmptyMessage(magazineList == null ? 0 : 1);
						}
					}
				}).start();
			}

			
		});
	}
	
	/**
	 * 解析数据到列表中
	 * @param context
	 * @param content
	 * @return 内容不是完整的JSON时返回null
	 */
	private List<Magazine> getMagazineList(Context context,String content){
		TaskLogService taskLogService = new TaskLogService(context);
		List<Magazine> magazineList = new ArrayList<Magazine>();
		JSONObject jsobj;
		try {
			jsobj = new JSONObject(content);
			JSONArray jsarray = jsobj.optJSONArray("magazines");
			for(int i=0;i<jsarray.length();i++){
				JSONObject mej = jsarray.optJSONObject(i);
				Magazine magazine = new Magazine(context);
				magazine.setId(mej.optString("id"));
				magazine.setMagazine(mej.optString("magazine"));
				magazine.setPublisher(mej.optString("publisher"));
				magazine.setVolume(mej.optString("volume"));
				magazine.setBookDownloadStatus(mej.optString("bookDownloadStatus"));
				magazine.setIssue(mej.optString("issue"));
				magazine.setPublishTime(mej.optString("publishTime"));
				magazine.setCover(mej.optString("cover"));
				magazine.setThumb(mej.optString("thumb"));
				magazine.setDir_ver(mej.optString("dir-ver"));
				magazine.setSummary(mej.optString("summary"));
				magazine.setUrl(mej.optString("url"));
				magazine.setBase_url(mej.optString("base_url"));
				magazine.setBase_url_prefix(mej.optString("base_url_prefix"));
				magazine.setDeviceType(mej.optString("deviceType"));
				magazine.setMd5(mej.optString("md5"));
				magazine.setBestTopicUrl(mej.optString("bestTopicUrl"));
				String sizeStr = mej.optString("size");
				if(!"".equals(sizeStr) && sizeStr!=null){
					// The last two characters are dropped before parsing, so "12.5MB" gives 12.5,
					// which the cast stores as 12.
					float size = Float.valueOf(sizeStr.substring(0,sizeStr.length()-2));
					magazine.setSize((int)size);
				}else{
					magazine.setSize(0);
				}
				
				//获取book名称
				String url = magazine.getUrl();
				// The name is the text after the last slash, and the unzip name cuts it at its
				// last dot: a url ending "/books/b1.zip" gives "b1.zip" and "b1".
				String nameRar = url.substring(url.lastIndexOf("/")+1,url.length());
				magazine.setName(nameRar);
				magazine.setUnzipName(magazine.getName().substring(0, magazine.getName().lastIndexOf(".")));
				//设置年份
				String year = magazine.getPublishTime().split("-")[0];
				magazine.setYear(year);
				// Task state and percent come from the task log, keyed by the same url the name
				// was taken from.
				magazine.setCurrentTaskState(taskLogService.getTaskState(magazine.getUrl()));
				magazine.setDownloadPercent(taskLogService.getTaskDownloadPercent(magazine.getUrl()));
				magazineList.add(magazine);
			}
		} catch (JSONException e) {
			// Any JSON error discards the entries already parsed and yields null, which both
			// callers report as failure.
			e.printStackTrace();
			return null;
		}
		return magazineList;
	}
}
