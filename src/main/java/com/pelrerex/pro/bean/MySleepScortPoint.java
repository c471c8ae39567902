package com.pelrerex.pro.bean;

/**
 * Score points a night lost for items the native analysis result does not carry.
 */
public class MySleepScortPoint {

	/** too little effective (benign) sleep */
	private int benignSleepLow;
	/** restless: too much body movement */
	private int bodyMoveLevel;
	/** low sleep efficiency */
	private int pelrerexEfficientLow;

	public int getBenignSleepLow() {
		return benignSleepLow;
	}

	public void setBenignSleepLow(int benignSleepLow) {
		this.benignSleepLow = benignSleepLow;
	}

	public int getBodyMoveLevel() {
		return bodyMoveLevel;
	}

	public void setBodyMoveLevel(int bodyMoveLevel) {
		this.bodyMoveLevel = bodyMoveLevel;
	}

	public int getPelrerexEfficientLow() {
		return pelrerexEfficientLow;
	}

	public void setPelrerexEfficientLow(int pelrerexEfficientLow) {
		this.pelrerexEfficientLow = pelrerexEfficientLow;
	}
}
