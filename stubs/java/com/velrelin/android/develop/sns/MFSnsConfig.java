/*
 * Stand-in for the sign-in/share SDK, which can't be had here: finds the app's resource ids by
 * name, as the SDK's screens do.
 */
package com.velrelin.android.develop.sns;

import android.content.Context;

public class MFSnsConfig {
	public static int getIdByReflection(Context context, String type, String name) {
		try {
			return Class.forName(context.getPackageName() + ".R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			throw new IllegalArgumentException("no resource " + type + "/" + name, e);
		}
	}
}
