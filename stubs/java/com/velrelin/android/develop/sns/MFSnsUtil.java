/*
 * Stand-in for the sign-in/share SDK, which can't be had here: users live in SharedPreferences, a
 * share is only logged and succeeds for a signed-in user (non-empty token), and saveImage really
 * downloads. Results are names of the app's string resources.
 */
package com.velrelin.android.develop.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class MFSnsUtil {
	private static final String LOG_TAG = "MFSnsUtil";

	static SharedPreferences userPrefs(Context context, int platform) {
		return context.getSharedPreferences("mfsns_user_" + platform, Context.MODE_PRIVATE);
	}

	public static MFSnsUser getOpenUser(Context context, int platform) {
		SharedPreferences prefs = userPrefs(context, platform);
		return new MFSnsUser(prefs.getString("nickname", null), prefs.getString("access_token", null),
				prefs.getString("open_id", null));
	}

	public static void loginOut(Context context, int platform) {
		userPrefs(context, platform).edit().clear().commit();
	}

	public static File saveImage(String url) {
		File file = new File(Environment.getExternalStorageDirectory(), "mfcache/shareImg.jpg");
		file.getParentFile().mkdirs();
		try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	public static String upload(int platform, String text, String accessToken, String openId) {
		return share(accessToken, "platform " + platform + ": " + text);
	}

	public static String uploadWithPic(int platform, String text, String accessToken, String openId, File image) {
		return share(accessToken, "platform " + platform + ": " + text + " [" + image + "]");
	}

	public static String addShare(String text, String accessToken, String openId, String image, String title,
			String url) {
		return share(accessToken, "qzone: " + title + " " + text + " " + url + " [" + image + "]");
	}

	public static String senEventToRenRen(String accessToken, String title, String text, String url, String image) {
		return share(accessToken, "renren: " + title + " " + text + " " + url + " [" + image + "]");
	}

	private static String share(String accessToken, String post) {
		if (accessToken == null || accessToken.equals("")) {
			return "mf_share_not_logged_in";
		}
		Log.d(LOG_TAG, "share " + post);
		return "mf_share_success";
	}
}
