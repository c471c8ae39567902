/*
 * Exposes the native init, parse and end calls from library PelrerexPro.
 */
package com.pelrerex.pro.rawdata;

public class ParseRawData {
	static {
		System.loadLibrary("PelrerexPro");
	}

	public native  float[] parse(int[] mFrame, int seq);
	public native void init();
	public native void end();
}
