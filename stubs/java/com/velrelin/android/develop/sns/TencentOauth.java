/*
 * Stand-in for the sign-in/share SDK, which can't be had here: the Tencent login, kept for
 * platforms 2 and 3.
 */
package com.velrelin.android.develop.sns;

import android.content.Context;

public class TencentOauth extends OauthBuilder {
	public TencentOauth(Context context) {
		super(context, "tencent", 2, 3);
	}
}
