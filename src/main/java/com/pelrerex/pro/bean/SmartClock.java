package com.pelrerex.pro.bean;

import com.pelrerex.pro.ui.SelectMusicActivity;

/**
 * An alarm clock. With remindTimeRange (minutes) above 0 it is a smart clock: it may ring up to
 * that long before its time, as soon as the device reports the user awake.
 */
public class SmartClock extends BaseClock {

	private static final long serialVersionUID = 1L;

	/** how many more times it rings after a snooze */
	public byte cycle;
	/** snooze length in minutes */
	public byte greedyTime;
	/** on the music picker's scale; a clock saved without opening the picker rings at half of it */
	public byte volume = SelectMusicActivity.MAX_VOLUME / 2;
	public short musicId;
	public boolean lightRemind;
	public byte remindTimeRange;
	/** the clock has rung */
	public boolean trigger;
	/** the device has been connected for this ring */
	public boolean connectTrigger;

	public boolean isSmartClock() {
		return remindTimeRange > 0;
	}

	/**
	 * Start of the smart window, when the device has to be watched.
	 */
	public long getConnectTime() {
		return getClockTime() - remindTimeRange * 60 * 1000L;
	}

	/**
	 * The server's clock JSON, read back by JsonParser.parseClock.
	 */
	@Override
	public String getJson() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"seqid\":").append(id).append(",");
		sb.append("\"isOpen\":").append(enable).append(",");
		sb.append("\"cycle\":").append(cycle).append(",");
		sb.append("\"hour\":").append(hour).append(",");
		sb.append("\"minute\":").append(minute).append(",");
		sb.append("\"weekday\":").append(getWeekRepeat(getWeekRepeat())).append(",");
		sb.append("\"musicSeqid\":").append(musicId).append(",");
		sb.append("\"volum\":").append(volume).append(",");
		sb.append("\"lightIntensity\":").append(lightRemind ? 100 : 0).append(",");
		sb.append("\"smartOffset\":").append(remindTimeRange).append(",");
		sb.append("\"lazy\":").append(greedyTime);
		sb.append("}");
		return sb.toString();
	}

	@Override
	public String toString() {
		return "SmartClock " + getJson() + ", trigger=" + trigger + ", connectTrigger=" + connectTrigger;
	}
}
