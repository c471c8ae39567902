// Stand-in for the Umeng social SDK's share entity (not served by any registry): the content that
// was offered for sharing.
package com.umeng.socialize.bean;

import com.umeng.socialize.media.BaseShareContent;

public class SocializeEntity {
	public final BaseShareContent content;

	public SocializeEntity(BaseShareContent content) {
		this.content = content;
	}
}
