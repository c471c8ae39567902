package com.renledex.socket;

import android.util.Log;

public class SocketLog {
	private static final String TAG = "SleepSocket";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
