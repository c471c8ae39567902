package com.pelrerex.pro.bean;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One real-time sample: heart and breath rate, bed status and the sleep/wake flags.
 */
public class RealTimeBean {

	private short heartRate;
	private byte breathRate;
	/** 1 not ready, 5 out of bed, -1 unknown */
	private byte status;
	private int sleepFlag;
	private int wakeFlag;
	private short deviceState;
	private int raw;
	private int breathRaw;
	private int heartRaw;
	/** environment (Nox): temperature in degrees C, humidity in %, noise in dB, light in lux */
	private float eTemp;
	private int eWet;
	private int eNoise;
	private int eLight;

	/**
	 * Reads one record of the socket's real-time push, little-endian: [0] status, [1] breath rate,
	 * [2-3] heart rate, [4-5] sleep flag, [6-7] wake flag, [8-9] device state, [10-11] temperature
	 * in 0.1 degrees C (signed), [12] humidity, [13] noise, [14-15] light; the rest is reserved. A
	 * shorter array gives the fields it holds.
	 */
	public static RealTimeBean byte2RealTimeBean(byte[] data) {
		RealTimeBean bean = new RealTimeBean();
		ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		if (buf.remaining() >= 2) {
			bean.status = buf.get();
			bean.breathRate = buf.get();
		}
		if (buf.remaining() >= 2)
			bean.heartRate = buf.getShort();
		if (buf.remaining() >= 2)
			bean.sleepFlag = buf.getShort() & 0xFFFF;
		if (buf.remaining() >= 2)
			bean.wakeFlag = buf.getShort() & 0xFFFF;
		if (buf.remaining() >= 2)
			bean.deviceState = buf.getShort();
		if (buf.remaining() >= 2)
			bean.eTemp = buf.getShort() / 10f;
		if (buf.remaining() >= 2) {
			bean.eWet = buf.get() & 0xFF;
			bean.eNoise = buf.get() & 0xFF;
		}
		if (buf.remaining() >= 2)
			bean.eLight = buf.getShort() & 0xFFFF;
		return bean;
	}

	public short getHeartRate() {
		return heartRate;
	}

	public void setHeartRate(short heartRate) {
		this.heartRate = heartRate;
	}

	public byte getBreathRate() {
		return breathRate;
	}

	public void setBreathRate(byte breathRate) {
		this.breathRate = breathRate;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public int getSleepFlag() {
		return sleepFlag;
	}

	public void setSleepFlag(int sleepFlag) {
		this.sleepFlag = sleepFlag;
	}

	public int getWakeFlag() {
		return wakeFlag;
	}

	public void setWakeFlag(int wakeFlag) {
		this.wakeFlag = wakeFlag;
	}

	public short getDeviceState() {
		return deviceState;
	}

	public void setDeviceState(short deviceState) {
		this.deviceState = deviceState;
	}

	public void setRaw(int raw) {
		this.raw = raw;
	}

	public void setBreathRaw(int breathRaw) {
		this.breathRaw = breathRaw;
	}

	public void setHeartRaw(int heartRaw) {
		this.heartRaw = heartRaw;
	}

	public float geteTemp() {
		return eTemp;
	}

	public int geteWet() {
		return eWet;
	}

	public int geteNoise() {
		return eNoise;
	}

	public int geteLight() {
		return eLight;
	}
}
