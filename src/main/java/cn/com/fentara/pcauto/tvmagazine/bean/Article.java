/*
 * Holds an article's title, thumbnail path and ordered pages. getArticlePage checks the index and
 * returns null instead of throwing when it is out of range.
 */
package cn.com.fentara.pcauto.tvmagazine.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Class Name: Article <br>
 * Description:文章实体类<br>
 */
public class Article {

	private String title;
	private String thumbVer;
	/**
	 * Starts empty, so getArticlePage returns null before any pages are set. setArticlePageList
	 * replaces the list, and the list it is given must not be null.
	 */
	private List<ArticlePage> articlePageList = new ArrayList<ArticlePage>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbVer() {
		return thumbVer;
	}

	public void setThumbVer(String thumbVer) {
		this.thumbVer = thumbVer;
	}

	public void setArticlePageList(List<ArticlePage> articlePageList) {
		this.articlePageList = articlePageList;
	}

	/**
	 * 超出范围时返回null
	 */
	public ArticlePage getArticlePage(int i) {
		if (i < 0 || i >= articlePageList.size()) {
			return null;
		}
		return articlePageList.get(i);
	}
}
