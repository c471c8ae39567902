// Stand-in for the Umeng social SDK's Twitter share content (not served by any registry).
package com.umeng.socialize.media;

public class TwitterShareContent extends BaseShareContent {
}
