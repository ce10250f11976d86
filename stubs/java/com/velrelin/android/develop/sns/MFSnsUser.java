/*
 * Stand-in for the sign-in/share SDK, which can't be had here: a signed-in user as stored.
 */
package com.velrelin.android.develop.sns;

public class MFSnsUser {
	private String nickname;
	private String accessToken;
	private String openId;

	public MFSnsUser(String nickname, String accessToken, String openId) {
		this.nickname = nickname;
		this.accessToken = accessToken;
		this.openId = openId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getOpenId() {
		return openId;
	}
}
