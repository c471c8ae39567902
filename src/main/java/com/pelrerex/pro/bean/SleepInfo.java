package com.pelrerex.pro.bean;

import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.utils.GlobalInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A stretch of the night spent in one sleep stage, with the chart level of that stage.
 */
public class SleepInfo {

	/** seconds */
	private int beginTime;
	private int endTime;
	private int level;

	/**
	 * Splits the detail's stage array (one stage per timeStep seconds from startTime) into runs of
	 * the same level. Returns null when the detail has no stages.
	 */
	public static List<SleepInfo> his2SleepInfos(Detail detail, short timeStep, int startTime) {
		if (detail == null || detail.getSleepState() == null || detail.getSleepState().length == 0) {
			return null;
		}
		byte[] states = detail.getSleepState();
		List<SleepInfo> list = new ArrayList<SleepInfo>();
		SleepInfo info = null;
		for (int i = 0; i < states.length; i++) {
			int level = stage2Level(states[i]);
			if (info == null || info.level != level) {
				info = new SleepInfo();
				info.level = level;
				info.beginTime = startTime + i * timeStep;
				list.add(info);
			}
			info.endTime = startTime + (i + 1) * timeStep;
		}
		return list;
	}

	private static int stage2Level(byte stage) {
		switch (stage) {
		case SleepConfig.LIGHTSleep:
			return GlobalInfo.LIGHT_SLEEP;
		case SleepConfig.REMSleep:
			return GlobalInfo.MID_SLEEP;
		case SleepConfig.DeepSleep:
			return GlobalInfo.DEEP_SLEEP;
		default:
			return GlobalInfo.WAKE;
		}
	}

	public int getBeginTime() {
		return beginTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public int getLevel() {
		return level;
	}
}
