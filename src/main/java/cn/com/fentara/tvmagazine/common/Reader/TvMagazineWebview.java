/*
 * WebView subclass whose context-only constructor sets a transparent background, JavaScript, DOM
 * storage and medium zoom, hides the scroll bars and blocks link navigation.
 */
package cn.com.fentara.tvmagazine.common.Reader;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

//重写WebView
//添加默认的功能
public class TvMagazineWebview extends WebView {

	public TvMagazineWebview(Context context) {
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
		
		// 设置让WebView支持Javascript脚本、启用WebStorage以及设置默认放大缩小倍数
		WebSettings webSettings = this.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setDomStorageEnabled(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		// Returning true marks each link load as handled, so a tapped link neither replaces the
		// page nor opens another app.
		this.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
				return true;
			}
		});
	}

	/**
	 * The inflation constructors skip all of the setup above, so a view declared in XML keeps the
	 * stock WebView settings.
	 */
	public TvMagazineWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TvMagazineWebview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
}
