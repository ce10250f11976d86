/*
 * Reads and writes one boolean in the private preferences file "AppConfig", telling whether the
 * bookshelf is being entered for the first time.
 */
package cn.com.fentara.pcauto.tvmagazine.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class Name: Config <br>
 * Description:应用配置<br>
 */
public class Config {
	
	public static String CONFIG_FILE_NAME = "AppConfig";
	public static final String IS_FIRST_READER = "isFirstReader";
	
	/**
	 * 是否第一次进入书架
	 * @param context
	 * @return
	 */
	public static boolean isFirstReader(Context context){
		SharedPreferences sp = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		// Defaults to true until setFirstReader has stored a value.
		return sp.getBoolean(IS_FIRST_READER, true);
	}
	/**
	 * 设置第一次进入状态
	 * @param context
	 */
	public static void setFirstReader(Context context, boolean isFirst){
		SharedPreferences sp = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(IS_FIRST_READER, isFirst);
		// commit writes synchronously, so a following isFirstReader call sees the new value.
		editor.commit();
	}
}
