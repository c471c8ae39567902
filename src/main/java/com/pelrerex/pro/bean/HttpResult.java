package com.pelrerex.pro.bean;

import com.google.gson.Gson;

/**
 * The {status, msg} envelope of every web API reply.
 */
public class HttpResult {

	private int status;
	private String msg;

	/**
	 * Returns null for a null, empty or unreadable reply.
	 */
	public static HttpResult parse(String json) {
		try {
			return new Gson().fromJson(json, HttpResult.class);
		} catch (Exception e) {
			return null;
		}
	}

	public int getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return "HttpResult [status=" + status + ", msg=" + msg + "]";
	}
}
