// Stand-in for the Umeng analytics SDK configuration (not served by any registry); nothing is sent.
package com.umeng.analytics;

public class AnalyticsConfig {

	public static void enableEncrypt(boolean enable) {
	}
}
