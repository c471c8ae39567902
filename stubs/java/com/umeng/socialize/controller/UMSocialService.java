// Stand-in for the Umeng social SDK's share service (not served by any registry). No social
// platform account can be reached or authorised here, so every share is reported to the listener
// as not done, with -101 (no authorisation); nothing is posted.
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

public class UMSocialService {
	private static final int NO_AUTH = -101;
	private String appWebSite;
	private BaseShareContent content;

	public void setAppWebSite(String url) {
		appWebSite = url;
	}

	public void setShareMedia(BaseShareContent content) {
		this.content = content;
	}

	public void postShare(Activity activity, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		if (listener == null) {
			return;
		}
		listener.onStart();
		listener.onComplete(platform, NO_AUTH, new SocializeEntity(content));
	}
}
