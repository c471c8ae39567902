package com.pelrerex.pro.bean;

import java.io.Serializable;

/**
 * A device bound to the account: id, name and firmware version.
 */
public class SleepDevice implements Serializable {

	private static final long serialVersionUID = 1L;

	public String deviceId;
	public String deviceName;
	public float versionCode;
	public String versionName;

	@Override
	public String toString() {
		return "deviceId:" + deviceId + ",deviceName:" + deviceName + ",versionCode:" + versionCode + ",versionName:" + versionName;
	}
}
