/*
 * Stand-in for the sign-in/share SDK, which can't be had here: what a share carries. The image is
 * a local path or an http(s) URL.
 */
package com.velrelin.android.develop.sns;

import java.io.Serializable;

public class MFSnsShareContent implements Serializable {
	private String content;
	private String image;
	private String title;
	private String url;

	public MFSnsShareContent(String content, String image, String title, String url) {
		this.content = content;
		this.image = image;
		this.title = title;
		this.url = url;
	}

	public String getContent() {
		return content;
	}

	public String getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
