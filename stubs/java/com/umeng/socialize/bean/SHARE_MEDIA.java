// Stand-in for the Umeng social SDK's platform list (not served by any registry).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN_CIRCLE, SINA, QQ, FACEBOOK, TWITTER
}
