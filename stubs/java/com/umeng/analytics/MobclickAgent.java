// Stand-in for the Umeng analytics SDK (not served by any registry). No analytics service here:
// page and session events are accepted and not sent anywhere; the pages started are kept in order.
package com.umeng.analytics;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

public class MobclickAgent {
	public static final List<String> pages = new ArrayList<String>();

	public static void setCatchUncaughtExceptions(boolean enable) {
	}

	public static void openActivityDurationTrack(boolean enable) {
	}

	public static void onPageStart(String page) {
		pages.add(page);
	}

	public static void onPageEnd(String page) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
