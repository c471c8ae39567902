package com.pelrerex.pro.bean;

/**
 * Sleep-helper (music and light before sleep) settings, plus the bedtime reminder.
 */
public class SleepHelperConfig {

	public int enable = 1;
	public int musicFlag;
	public short musicId = 1;
	public int volume;
	public int light = 30;
	/** minutes */
	public int continueTime = 10;
	public int lightR;
	public int lightG;
	public int lightB;
	public int lightW;
	/** 0 stopped, 1 running, 2 paused */
	public int status;
	public BaseClock sleepRemind = new BaseClock();

	public void copy(SleepHelperConfig config) {
		enable = config.enable;
		musicFlag = config.musicFlag;
		musicId = config.musicId;
		volume = config.volume;
		light = config.light;
		continueTime = config.continueTime;
		lightR = config.lightR;
		lightG = config.lightG;
		lightB = config.lightB;
		lightW = config.lightW;
	}

	/**
	 * The server's sleepAiding JSON, read back by JsonParser.parseSleepHelperConfig.
	 */
	public String getJson() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"flag\":").append(enable).append(",");
		sb.append("\"musicFlag\":").append(musicFlag).append(",");
		sb.append("\"musicSeqid\":").append(musicId).append(",");
		sb.append("\"volum\":").append(volume).append(",");
		sb.append("\"lightIntensity\":").append(light).append(",");
		sb.append("\"aidingTime\":").append(continueTime).append(",");
		sb.append("\"lightRGB\":\"").append(lightR).append(",").append(lightG).append(",").append(lightB).append("\",");
		sb.append("\"lightW\":").append(lightW);
		sb.append("}");
		return sb.toString();
	}
}
