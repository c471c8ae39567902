/*
 * Carries one device's id with a short state code and a byte online flag; the class only stores
 * these values and attaches no meaning to them.
 */
package com.pelrerex.pro.bean;

public class DeviceOnLineBean {
	private String deviceId;
	//设备状态
	private short deviceState;
	//是否在线
	private byte online;
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public short getDeviceState() {
		return deviceState;
	}
	public void setDeviceState(short deviceState) {
		this.deviceState = deviceState;
	}
	public byte getOnline() {
		return online;
	}
	public void setOnline(byte online) {
		this.online = online;
	}
	
}
