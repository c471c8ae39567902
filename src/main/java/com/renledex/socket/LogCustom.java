package com.renledex.socket;

import android.util.Log;

class LogCustom {

	static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
