package com.pelrerex.pro.bean;

import java.io.Serializable;

/**
 * The Nox sleep clock (bedtime to get-up time) and the Wi-Fi the Nox uses.
 */
public class NoxClockSleep implements Serializable {

	private static final long serialVersionUID = 1L;

	public boolean isClockSleep;
	public byte startHour;
	public byte startMinute;
	public byte endHour;
	public byte endMinute;
	public String wifi = "";
}
