/*
 * Stand-in for the sign-in/share SDK, which can't be had here: builds the implicit-grant login
 * URLs of a placeholder host and keeps the token the login page hands back as the platform's user.
 */
package com.velrelin.android.develop.sns;

import android.content.Context;

import java.net.URLEncoder;

public abstract class OauthBuilder {
	private Context context;
	private String name;
	private int[] platforms;

	protected OauthBuilder(Context context, String name, int... platforms) {
		this.context = context;
		this.name = name;
		this.platforms = platforms;
	}

	public String getRedirectUrl() {
		return "http://sns.example/" + name + "/callback";
	}

	public String getRequestUrl() {
		return "http://sns.example/" + name + "/authorize?response_type=token&redirect_uri="
				+ URLEncoder.encode(getRedirectUrl());
	}

	/**
	 * Keeps the user for each platform of this builder; with no profile service at hand the
	 * nickname is the open id. Returns that nickname.
	 */
	public String doResult(String accessToken, String expiresIn, String openId) {
		for (int platform : platforms) {
			MFSnsUtil.userPrefs(context, platform).edit().putString("nickname", openId)
					.putString("access_token", accessToken).putString("open_id", openId).commit();
		}
		return openId;
	}
}
