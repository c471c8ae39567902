// Stand-in for the Umeng social SDK's share content (not served by any registry): title, image
// and link of one share.
package com.umeng.socialize.media;

public class BaseShareContent {
	private String title, targetUrl;
	private UMImage image;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShareImage(UMImage image) {
		this.image = image;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
}
