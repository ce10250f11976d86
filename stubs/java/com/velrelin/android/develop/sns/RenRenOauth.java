/*
 * Stand-in for the sign-in/share SDK, which can't be had here: the RenRen login (platform 4).
 */
package com.velrelin.android.develop.sns;

import android.content.Context;

public class RenRenOauth extends OauthBuilder {
	public RenRenOauth(Context context) {
		super(context, "renren", 4);
	}
}
