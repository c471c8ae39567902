// Stand-in for the vendor's native night analysis (libSleepHelper), which can't be had here:
// plain rules over the per-record breath, heart, status and motion arrays. Status 5, or no heart
// and no breath, means out of bed; 255 is an invalid reading.
package com.renledex.jni;

public class SleepHelperJni {
	private static final int HEART_LOW = 50, HEART_HIGH = 100, BREATH_LOW = 10, BREATH_HIGH = 24;

	public SleepAnalysis_Out sleepAnalysis(int startTime, int timeZone, byte sex, int timeStep, int count,
			byte[] breath, byte[] heart, byte[] status, byte[] statusValue, byte source) {
		int n = Math.min(count, Math.min(breath.length, Math.min(heart.length, status.length)));
		int step = timeStep > 0 ? timeStep : 60;
		int[] br = new int[n], hr = new int[n], motion = new int[n];
		boolean[] away = new boolean[n];
		for (int i = 0; i < n; i++) {
			br[i] = breath[i] & 0xFF;
			hr[i] = heart[i] & 0xFF;
			motion[i] = statusValue != null && i < statusValue.length ? statusValue[i] & 0xFF : 0;
			away[i] = status[i] == 5 || (br[i] == 0 && hr[i] == 0);
		}
		SleepNight night = new SleepNight(motion, hr, br, away, step);
		SleepAnalysis_Out out = new SleepAnalysis_Out();
		int[] heartStats = rateStats(hr, away, HEART_LOW, HEART_HIGH);
		int[] breathStats = rateStats(br, away, BREATH_LOW, BREATH_HIGH);
		out.MdAverHeartRate = (short) heartStats[0];
		out.MdHeartRateMin = (short) heartStats[1];
		out.MdHeartRateMax = (short) heartStats[2];
		out.MdHeartRateLowAllTime = (short) night.mins(heartStats[3]);
		out.MdHeartRateHigthAllTime = (short) night.mins(heartStats[4]);
		out.MdAverBreathRate = (short) breathStats[0];
		out.MdBreathRateMin = (short) breathStats[1];
		out.MdBreathRateMax = (short) breathStats[2];
		out.MdBreathRateLowAllTime = (short) night.mins(breathStats[3]);
		out.MdBreathRateHigthAllTime = (short) night.mins(breathStats[4]);
		int[] runs = runs(night.events, 2);
		out.MdLeaveBedCnt = (short) runs[0];
		out.MdLeaveBedAllTime = (short) night.mins(runs[1]);
		runs = runs(night.events, 4);
		out.MdBreathStopCnt = (short) runs[0];
		out.MdBreathStopAllTime = (short) night.mins(runs[1]);
		runs = runs(night.events, 8);
		out.MdHeartStopCnt = (short) runs[0];
		out.MdHeartStopAllTime = (short) night.mins(runs[1]);
		for (int i = 0; i < n; i++) {
			if (away[i]) continue;
			if (motion[i] > 0) out.MdBodyMoveCnt++;
			if (motion[i] > 2 * night.meanMotion && (i == 0 || motion[i - 1] <= 2 * night.meanMotion)) {
				out.MdTurnOverCnt++;
			}
		}
		out.MdFallasleepTime = (short) night.mins(night.latency);
		out.mdSleepAllTime = (short) night.mins(night.span);
		out.MdDeepAllTime = (short) night.mins(night.deep);
		out.MdRemAllTime = (short) night.mins(night.medium);
		out.MdLightAllTime = (short) night.mins(night.light);
		out.MdWakeAllTime = (short) night.mins(night.wakeIn);
		out.MdWakeAllTimes = (short) night.wakeTimes;
		out.MdWakeUpTime = (short) night.mins(night.getup);
		out.MdDeepSleepPerc = (short) night.deepPerc;
		out.MdRemSleepPerc = (short) night.transPerc;
		out.MdLightSleepPerc = (short) night.lightPerc;
		out.MdWakeSleepPerc = (short) night.wakePerc;
		out.SleepStages = night.appStages();
		out.SleepCycle_plot = night.curve;
		out.SleepFlag_array = night.events;
		out.md_sleep_time_decrease_scale = night.marks[1];
		out.md_fall_asleep_time_decrease_scale = night.marks[2];
		out.md_wake_cnt_decrease_scale = night.marks[3];
		out.md_perc_effective_sleep_decrease_scale = night.marks[5];
		out.md_perc_deep_decrease_scale = night.marks[7];
		// Falling asleep between 23:00 and 06:00 local time costs a point per quarter hour, up to 10.
		int tod = (((startTime + timeZone + night.mins(night.latency) * 60) % 86400) + 86400) % 86400;
		int late = tod >= 23 * 3600 ? tod - 23 * 3600 : tod < 6 * 3600 ? tod + 3600 : 0;
		out.md_start_time_decrease_scale = (byte) SleepNight.clamp(late / 900, 0, 10);
		out.sleepScore = (short) SleepNight.clamp(night.score - out.md_start_time_decrease_scale, 0, 100);
		return out;
	}

	/** Average, min, max (255 when no valid reading) and records below low / above high, in bed. */
	private static int[] rateStats(int[] v, boolean[] away, int low, int high) {
		int sum = 0, cnt = 0, min = Integer.MAX_VALUE, max = 0, lows = 0, highs = 0;
		for (int i = 0; i < v.length; i++) {
			if (away[i] || !SleepNight.valid(v[i])) continue;
			sum += v[i];
			cnt++;
			min = Math.min(min, v[i]);
			max = Math.max(max, v[i]);
			if (v[i] < low) lows++;
			if (v[i] > high) highs++;
		}
		if (cnt == 0) return new int[] { SleepNight.INVALID, SleepNight.INVALID, SleepNight.INVALID, 0, 0 };
		return new int[] { sum / cnt, min, max, lows, highs };
	}

	/** Number of runs of records carrying the event bit, and the records they cover. */
	private static int[] runs(short[] events, int bit) {
		int count = 0, records = 0;
		for (int i = 0; i < events.length; i++) {
			if ((events[i] & bit) == 0) continue;
			records++;
			if (i == 0 || (events[i - 1] & bit) == 0) count++;
		}
		return new int[] { count, records };
	}
}
