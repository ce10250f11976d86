package cn.com.fentara.tvmagazine.common.Reader;

import android.view.View;

/**
 * Supplies the reader's pages, addressed by article and page. It returns the current view and the
 * views on each of its four sides.
 */
public abstract class TvMagazineReaderAdapter {
	
	//========= 获取四个方向的视图  ========
	abstract public View getCurrentView(int article,int page);//获取当前页的视图
	abstract public View getTopView(int article,int page);
	abstract public View getBottomView(int article,int page);
	abstract public View getLeftView(int article,int page);
	abstract public View getRightView(int article,int page);
	//=======================================
	
	abstract public String getCurrentWebViewPath(int article,int page);
	abstract public String getTopWebViewPath(int article,int page);
	abstract public String getBottomWebViewPath(int article,int page);
	abstract public String getLeftWebViewPath(int article,int page);
	abstract public String getRightWebViewPath(int article,int page);
	//一个报刊的移动到了边界处又回去了
	abstract public void scrollToTopFail();
	abstract public void scrollToBottomFail();
	abstract public void scrollToLetfFail();
	abstract public void scrollToRightFail();
}
