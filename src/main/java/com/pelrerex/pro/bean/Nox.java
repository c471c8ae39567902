package com.pelrerex.pro.bean;

import com.pelrerex.pro.utils.GlobalInfo;

/**
 * The Nox (Wi-Fi device): adds its MAC address and temperature unit to SleepDevice.
 */
public class Nox extends SleepDevice {

	private static final long serialVersionUID = 1L;

	public String macAddr;
	/** 1 Celsius, 2 Fahrenheit (GlobalInfo.TempUnit_C/F) */
	public byte tempUnit = GlobalInfo.TempUnit_C;

	@Override
	public String toString() {
		return super.toString() + ",macAddr:" + macAddr + ",tempUnit:" + tempUnit;
	}
}
