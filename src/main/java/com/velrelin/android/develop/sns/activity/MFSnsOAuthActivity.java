/*
 * Runs an in-app browser login for a platform code read from the "platform" extra. initData picks
 * an OauthBuilder that supplies the start and redirect URLs, the WebView loads the start URL, and
 * onPageStarted watches for the redirect. When the redirect carries access_token in its query or
 * fragment, the token, expiry and uid go to builder.doResult on a worker thread, and its end is
 * posted to doResultHandler, which hands the stored user to the static listener. setAuthListener
 * must be called before the activity starts or success is never reported.
 */
package com.velrelin.android.develop.sns.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velrelin.android.develop.sns.MFSnsAuthListener;
import com.velrelin.android.develop.sns.MFSnsUser;
import com.velrelin.android.develop.sns.MFSnsUtil;
import com.velrelin.android.develop.sns.OauthBuilder;
import com.velrelin.android.develop.sns.RenRenOauth;
import com.velrelin.android.develop.sns.SinaOauth;
import com.velrelin.android.develop.sns.TencentOauth;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class MFSnsOAuthActivity extends Activity {

	/**
	 * Both URLs stay empty until initData reads them from the builder; onPageStarted matches each
	 * page against redirectUrl by prefix.
	 */
	private String redirectUrl = "";
	private String requestUrl = "";
	private int platform;
	private OauthBuilder builder;
	/**
	 * Keeps the token exchange from running twice when the redirect page starts loading more than
	 * once.
	 */
	private boolean firstCallback = true;
	
	private WebView webview;
	private ProgressBar progressBar;
	
	/**
	 * Static so a caller can register it before launching the activity through an Intent; it is
	 * read only in doResultHandler.
	 */
	private static MFSnsAuthListener oauthListener;
	
	// 设置接口对象
	public static void setAuthListener(MFSnsAuthListener authListener) {
		oauthListener = authListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initData();
		initView();
		initWebView();
	}

	/**
	 * 初始化传递过来的数据
	 */
	private void initData() {
		// An absent extra gives 0 and falls to the default branch; codes 2 and 3 get the same
		// builder type, so both run one login.
		platform = getIntent().getIntExtra("platform", 0);
		switch (platform) {
		case 1:
			builder = new SinaOauth(this);
			break;
		case 4:
			builder = new RenRenOauth(this);
			break;
		case 3:
			builder = new TencentOauth(this);
			break;
		case 2:
			builder = new TencentOauth(this);
			break;
		default:
			toastMessage("\u6ca1\u6709\u914d\u7f6e\u8be5\u5f00\u653e\u5e73\u53f0\u76f8\u5173url\u5373\u53c2\u6570");
			finish();
			return;
		}
		redirectUrl = builder.getRedirectUrl();
		requestUrl = builder.getRequestUrl();
	}

	/**
	 * 初始化主布局和webview
	 */
	private void initView() {
		
		FrameLayout contentLayout = new FrameLayout(this);
		FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER);
		contentLayout.setLayoutParams(frameParam);
		
		webview = new WebView(this);
		FrameLayout.LayoutParams webParam = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER);
		webview.setLayoutParams(webParam);
		
		progressBar = new ProgressBar(this);
		FrameLayout.LayoutParams progressBarParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		progressBar.setLayoutParams(progressBarParam);
		
		contentLayout.addView(webview);
		contentLayout.addView(progressBar);
		
		setContentView(contentLayout);
		
		
	}

	/**
	 * 初始化WebView的相关设置
	 */
	private void initWebView() {
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation, the redirect included, stays in this WebView, so onPageStarted
				// sees it.
				webview.loadUrl(url);
				return true;
			}

			public void onPageStarted(WebView view, String url,Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
				// A redirect without access_token closes the activity without calling the
				// listener.
				if (url.startsWith(redirectUrl)) {
					if (url.contains("access_token")) {
						webview.stopLoading();
						try {
							URL u = new URL(url);
							Bundle b = decodeUrl(u.getQuery());
							// Fragment values are added after query values, so a name in both
							// keeps the fragment's value; "?uid=1#access_token=t&expires_in=60"
							// yields all three keys.
							b.putAll(decodeUrl(u.getRef()));
							// 只处理第一次回调
							if (firstCallback) {
								progressBar.setVisibility(View.VISIBLE);
								// The uid value goes in as open_id, matching MyRun's parameter
								// order of token, expiry, id.
								new Thread(new MyRun(b.getString("access_token"),b.getString("expires_in"),b.getString("uid"))).start();
								firstCallback = false;
							}
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					} else {
						MFSnsOAuthActivity.this.finish();
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}
		});
		

		webview.setWebChromeClient(new WebChromeClient() {

			@Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Replaces the page's JavaScript confirm(); returning true marks the dialog as
                // handled, and the page waits until a button calls result.confirm or
                // result.cancel.
                AlertDialog.Builder builder = new AlertDialog.Builder(MFSnsOAuthActivity.this);
                builder.setTitle(message).setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                result.cancel();
                            }
                        }).show();

                return true;
            }
		});
		webview.loadUrl(requestUrl);
	}

	/**
	 * 解析url中的参数
	 */
	private Bundle decodeUrl(String s) {
		// Null or blank input gives an empty Bundle. Names and values are URL-decoded, so
		// "a=1&b=x%20y" gives a="1", b="x y"; a repeated name keeps its last value, and a name with
		// no value, as in "c=" or "c", gives "".
		Bundle params = new Bundle();
		if (null == s || s.trim().equals("")) {
			return params;
		}
		String array[] = s.split("&");
		for (String parameter : array) {
			String v[] = parameter.split("=");
			params.putString(URLDecoder.decode(v[0]), v.length > 1 ? URLDecoder.decode(v[1]) : "");
		}
		return params;
	}
	
	/**
	 * 提示信息
	 * @param message
	 */
	private void toastMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 获取分享用户信息后回调
	 */
	Handler doResultHandler = new Handler() {
		// The handler is created with the activity on the main thread, so this runs there and may
		// touch views; msg.obj is not read.
		public void handleMessage(Message msg) {
			if(oauthListener != null){
				progressBar.setVisibility(View.VISIBLE);
				if (platform == 1) {
					oauthListener.onSucceeded(MFSnsOAuthActivity.this,MFSnsUtil.getOpenUser(MFSnsOAuthActivity.this, platform));
				} else if(platform == 4) {
					oauthListener.onSucceeded(MFSnsOAuthActivity.this,MFSnsUtil.getOpenUser(MFSnsOAuthActivity.this, platform));
				} else {
					// For codes 2 and 3 the user stored under 3 is tried first, and the one under
					// 2 is used when that nickname is null or empty.
					MFSnsUser user = MFSnsUtil.getOpenUser(MFSnsOAuthActivity.this, 3);
					if (user.getNickname() == null || user.getNickname().equals("")) {
						user = MFSnsUtil.getOpenUser(MFSnsOAuthActivity.this, 2);
					}
					oauthListener.onSucceeded(MFSnsOAuthActivity.this,user);
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Carries the token values to a worker thread; it reads the activity's builder and posts to
	 * doResultHandler once doResult returns.
	 */
	class MyRun implements Runnable {
		String open_id;
		String access_token;
		String expires_in;
	
		public MyRun(String access_token,String expires_in,String open_id) {
			this.access_token = access_token;
			this.expires_in = expires_in;
			this.open_id = open_id;
		}
		
		public void run() {
			String result = builder.doResult(access_token, expires_in, open_id);
			Message msg = new Message();
			msg.obj = result;
			doResultHandler.sendMessage(msg);
		}
	}
	
	@Override
	protected void onDestroy() {
		// createInstance sets up the sync manager that older WebView versions need before
		// CookieManager is used; clearing cookies makes the next login start without the previous
		// web session.
		CookieSyncManager.createInstance(MFSnsOAuthActivity.this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		super.onDestroy();
	}
}
