/*
 * Stand-in for the sign-in/share SDK, which can't be had here: the Sina Weibo login (platform 1).
 */
package com.velrelin.android.develop.sns;

import android.content.Context;

public class SinaOauth extends OauthBuilder {
	public SinaOauth(Context context) {
		super(context, "sina", 1);
	}
}
