/*
 * Wraps android.util.Log behind two static switches and a tag filter. isLog turns all output off,
 * isTagConstant sends every message through the fixed TAG, and tag5 limits output to one tag when
 * it is non-empty. All five level methods apply these checks in the same order.
 */
package com.pelrerex.pro.utils;

import android.util.Log;

/***
 * Log Utils
 */
public class LogCustom {

	private static final String TAG = "pelrerex";
	/**
	 * 是否过滤字段TAG
	 */
	public static boolean isTagConstant = false;
	/**
	 * Master switch, checked after the tag filter; false silences every level.
	 */
	public static boolean isLog = true;

	public static String tag1 = "";
	public static String tag2 = "";
	public static String tag3 = "";
	public static String tag4 = "";
	public static String tag5 = "";

	public static void i(String tag, String msg) {
		// An empty tag5 lets every tag through; set to "BLE", it passes only calls whose tag is
		// "BLE".
		if (tag.equals(tag5) || tag5.length() == 0) {
			if (isLog) {
				// Sends everything under the single "pelrerex" tag, keeping the caller's tag as a
				// prefix of the message.
				if (isTagConstant) {
					Log.i(TAG, tag + "   " + msg);
				} else {
					Log.i(tag, msg);
				}
			}
		}
	}

	public static void d(String tag, String msg) {
		if (tag.equals(tag5) || tag5.length() == 0) {

			if (isLog) {

				if (isTagConstant) {
					Log.d(TAG, tag + "   " + msg);
				} else {
					Log.d(tag, msg);
				}

			}
		}
	}

	public static void w(String tag, String msg) {
		if (tag.equals(tag5) || tag5.length() == 0) {
			if (isLog) {
				if (isTagConstant) {
					Log.w(TAG, tag + "   " + msg);
				} else {
					Log.w(tag, msg);
				}

			}
		}
	}

	public static void e(String tag, String msg) {
		if (tag.equals(tag5) || tag5.length() == 0) {
			if (isLog) {
				if (isTagConstant) {
					Log.e(TAG, tag + "   " + msg);
				} else {
					Log.e(tag, msg);
				}

			}
		}
	}

	public static void v(String tag, String msg) {
		if (tag.equals(tag5) || tag5.length() == 0) {
			if (isLog) {
				if (isTagConstant) {
					Log.v(TAG, tag + "   " + msg);
				} else {
					Log.v(tag, msg);
				}

			}
		}
	}

	private static void isTagPrint(String tag) {

		if (tag.equals(tag1)) {
		}
		if (tag.equals(tag2)) {
		}
		if (tag.equals(tag3)) {
		}
		if (tag.equals(tag4)) {
		}
	}
}
