/*
 * Holds the image path string of one article page.
 */
package cn.com.fentara.pcauto.tvmagazine.bean;

/**
 * Class Name: ArticlePage <br>
 * Description:文章页实体类,图片路径相对于期刊目录<br>
 */
public class ArticlePage {

	private String pageVer;

	public String getPageVer() {
		return pageVer;
	}

	public void setPageVer(String pageVer) {
		this.pageVer = pageVer;
	}
}
