package cn.com.fentara.pcauto.tvmagazine.utils;

import android.content.Context;

import cn.com.fentara.pcauto.tvmagazine.bean.Article;
import cn.com.fentara.pcauto.tvmagazine.bean.ArticlePage;
import cn.com.fentara.pcauto.tvmagazine.bean.Magazine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Name: JsonUtil <br>
 * Description:解析期刊的magazine.json<br>
 */
public class JsonUtil {

	/**
	 * 解析期刊及其文章、文章页
	 */
	public static Magazine getMagazine(Context context, String json) throws JSONException {
		JSONObject jsobj = new JSONObject(json);
		Magazine magazine = new Magazine(context);
		magazine.setIssue(jsobj.optString("issue"));
		magazine.setPublishTime(jsobj.optString("publishTime"));
		//设置年份
		magazine.setYear(magazine.getPublishTime().split("-")[0]);
		List<Article> articleList = new ArrayList<Article>();
		JSONArray articles = jsobj.getJSONArray("articles");
		for (int i = 0; i < articles.length(); i++) {
			JSONObject aj = articles.getJSONObject(i);
			Article article = new Article();
			article.setTitle(aj.optString("title"));
			article.setThumbVer(aj.optString("thumb-ver"));
			List<ArticlePage> articlePageList = new ArrayList<ArticlePage>();
			JSONArray pages = aj.getJSONArray("pages");
			for (int j = 0; j < pages.length(); j++) {
				ArticlePage articlePage = new ArticlePage();
				articlePage.setPageVer(pages.getJSONObject(j).optString("page-ver"));
				articlePageList.add(articlePage);
			}
			article.setArticlePageList(articlePageList);
			articleList.add(article);
		}
		magazine.setArticleList(articleList);
		return magazine;
	}
}
