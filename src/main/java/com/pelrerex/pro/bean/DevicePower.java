/*
 * Carries a device id with a byte power state and a byte remaining-power value; the class only
 * stores them, so their ranges and units are set by whoever fills them in.
 */
package com.pelrerex.pro.bean;

/**
 * 用来传送设备电量信息的
 * @ClassName: DevicePower 
 * @Description:DevicePower
 */
public class DevicePower {
	
	private String deviceId;
	private byte powerState;
	private byte leftPower;
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public byte getPowerState() {
		return powerState;
	}
	public void setPowerState(byte powerState) {
		this.powerState = powerState;
	}
	public byte getLeftPower() {
		return leftPower;
	}
	public void setLeftPower(byte leftPower) {
		this.leftPower = leftPower;
	}

}
