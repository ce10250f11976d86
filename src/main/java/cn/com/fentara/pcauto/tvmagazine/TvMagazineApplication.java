/*
 * At startup, creates one DBHelper from Env's name, version and SQL and stores it in both Env and
 * CacheManager, so both use one database. The three static collections hold magazine data that any
 * class may read or change; nothing here fills them.
 */
package cn.com.fentara.pcauto.tvmagazine;

import cn.com.fentara.android.framework.browser.CommonApplication;
import cn.com.fentara.android.framework.cache.CacheManager;
import cn.com.fentara.android.framework.db.DBHelper;
import cn.com.fentara.pcauto.tvmagazine.bean.Magazine;
import cn.com.fentara.pcauto.tvmagazine.config.Env;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TvMagazineApplication extends CommonApplication {

	public static List<Magazine> magazineList = new ArrayList<Magazine>();
	public static List<Magazine> myMagazineList = new ArrayList<Magazine>();// 我的书架
	public static Map<String, Magazine> magazineMap = new HashMap<String, Magazine>();

	@Override
	public void onCreate() {
		super.onCreate();
		DBHelper dbHelper = new DBHelper(this, Env.dbVersion, Env.dbName, Env.initSQL, Env.updateSQL);
		Env.dbHelper = dbHelper;
		CacheManager.dbHelper = dbHelper;
	}

}
