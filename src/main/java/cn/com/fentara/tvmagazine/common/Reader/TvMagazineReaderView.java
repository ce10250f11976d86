package cn.com.fentara.tvmagazine.common.Reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 电视杂志阅读视图:显示当前页,并预先向适配器取好上下左右四个相邻页。
 * 左右键切换文章(到相邻文章的第一页),上下键在本文章内翻页,没有相邻页时通知适配器。
 */
public class TvMagazineReaderView extends FrameLayout {

	private TvMagazineReaderAdapter adapter;
	// 当前文章及页码
	private int article;
	private int page;
	private View leftView;
	private View rightView;
	private View topView;
	private View bottomView;

	public TvMagazineReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 按键由本视图处理
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setAdapter(TvMagazineReaderAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * 跳到指定文章的指定页
	 */
	public void jumpTo(int article, int page) {
		show(adapter.getCurrentView(article, page), article, page, adapter.getCurrentWebViewPath(article, page));
		requestFocus();
	}

	/**
	 * 当前文章序号
	 */
	public int getCurrentLoadXPageNum() {
		return article;
	}

	/**
	 * 退出阅读器时释放所有页
	 */
	public void exit() {
		removeAllViews();
		leftView = rightView = topView = bottomView = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (leftView == null) {
				adapter.scrollToLetfFail();
			} else {
				show(leftView, article - 1, 0, adapter.getLeftWebViewPath(article - 1, 0));
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (rightView == null) {
				adapter.scrollToRightFail();
			} else {
				show(rightView, article + 1, 0, adapter.getRightWebViewPath(article + 1, 0));
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
			if (topView == null) {
				adapter.scrollToTopFail();
			} else {
				show(topView, article, page - 1, adapter.getTopWebViewPath(article, page - 1));
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (bottomView == null) {
				adapter.scrollToBottomFail();
			} else {
				show(bottomView, article, page + 1, adapter.getBottomWebViewPath(article, page + 1));
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 显示一页(图片缺失时适配器给null,只显示空白),有网页路径时网页盖在页面上,再取新的相邻页
	 */
	private void show(View view, int article, int page, String webViewPath) {
		this.article = article;
		this.page = page;
		removeAllViews();
		if (view != null) {
			addView(view);
		}
		if (webViewPath != null) {
			TvMagazineWebview webview = new TvMagazineWebview(getContext());
			addView(webview);
			webview.loadUrl(webViewPath);
		}
		leftView = adapter.getLeftView(article - 1, 0);
		rightView = adapter.getRightView(article + 1, 0);
		topView = adapter.getTopView(article, page - 1);
		bottomView = adapter.getBottomView(article, page + 1);
	}
}
