package com.pelrerex.pro.utils;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Coder {

	/** Base64 of the UTF-8 bytes, on one line (it goes into a cookie). */
	public static String encodeString(String s) {
		return Base64.encodeToString(s.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}
