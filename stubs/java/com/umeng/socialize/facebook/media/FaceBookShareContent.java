// Stand-in for the Umeng social SDK's Facebook share content (not served by any registry).
package com.umeng.socialize.facebook.media;

import com.umeng.socialize.media.BaseShareContent;

public class FaceBookShareContent extends BaseShareContent {
}
