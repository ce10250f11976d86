package cn.com.fentara.android.framework.http.client;

/**
 * 请求结果回调, 在主线程调用
 */
public class AsyncHttpResponseHandler {

	public void onSuccess(String content) {
	}

	/**
	 * @param error 异常, 或说明HTTP状态码的IOException
	 * @param content 失败时不带内容, 为null
	 */
	public void onFailure(Throwable error, String content) {
	}
}
