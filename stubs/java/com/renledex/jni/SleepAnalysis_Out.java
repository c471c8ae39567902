// Stand-in for the result struct of the vendor's native sleep analysis (libSleepHelper), which
// can't be had here. Times are minutes, rates per minute, 255 means no valid reading.
package com.renledex.jni;

public class SleepAnalysis_Out {
	public short MdBreathStopCnt, MdBreathStopAllTime, MdFallasleepTime, MdAverBreathRate,
			MdAverHeartRate, MdBodyMoveCnt, MdHeartRateLowAllTime, MdBreathRateLowAllTime,
			MdDeepAllTime, mdSleepAllTime, MdHeartStopCnt, MdHeartStopAllTime, MdLightAllTime,
			MdBreathRateMax, MdHeartRateMax, MdBreathRateMin, MdHeartRateMin, MdDeepSleepPerc,
			MdLightSleepPerc, MdRemSleepPerc, MdWakeSleepPerc, MdWakeUpTime, MdLeaveBedCnt,
			MdLeaveBedAllTime, MdRemAllTime, MdHeartRateHigthAllTime, MdBreathRateHigthAllTime,
			MdTurnOverCnt, MdWakeAllTime, MdWakeAllTimes, sleepScore;
	public byte[] SleepStages;
	public float[] SleepCycle_plot;
	public short[] SleepFlag_array;
	public byte md_sleep_time_decrease_scale, md_fall_asleep_time_decrease_scale,
			md_wake_cnt_decrease_scale, md_perc_deep_decrease_scale,
			md_perc_effective_sleep_decrease_scale, md_start_time_decrease_scale;

	public int getMajor() {
		return SleepNight.MAJOR;
	}

	public int getMinor() {
		return SleepNight.MINOR;
	}

	public int getMinor_2() {
		return SleepNight.MINOR_2;
	}
}
