/*
 * Stand-in for the Mofang analytics service, which can't be had here: it only logs what the app
 * reports. The app key and device id the push SDK sends are taken from the app itself.
 */
package com.velrelin.android.basic;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class Mofang {
	private static final String LOG_TAG = "Mofang";

	public static void enableCrashCollector(Context context) {
		Log.d(LOG_TAG, "crash collector enabled");
	}

	public static void onResume(Context context, String page) {
		Log.d(LOG_TAG, "onResume " + page);
	}

	public static void onPause(Context context) {
		Log.d(LOG_TAG, "onPause");
	}

	public static void onEvent(Context context, String event, String label) {
		Log.d(LOG_TAG, "onEvent " + event + " " + label);
	}

	/** The app's package name stands for its key. */
	public static String getAppKey(Context context) {
		return context.getPackageName();
	}

	/** A random id made on first use and kept in the app's preferences. */
	public static String getDevId(Context context) {
		SharedPreferences sp = context.getSharedPreferences("mofang", Context.MODE_PRIVATE);
		String id = sp.getString("devId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			sp.edit().putString("devId", id).commit();
		}
		return id;
	}
}
