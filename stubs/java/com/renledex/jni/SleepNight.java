// Stand-in for the vendor's native sleep algorithms (libraries that can't be had here): the plain
// Java rules shared by the com.renledex.jni stand-ins. Not the vendor's code.
package com.renledex.jni;

/**
 * One night, one record per step seconds. Stages: 0 out of bed, 1 wake, 2 light, 3 medium, 4 deep; handed to the
 * app on its own scale (SleepConfig: 0 wake, 1 light, 2 REM, 3 deep).
 * A value of 255, 0 or below counts as no heart/breath reading.
 */
public class SleepNight {
	static final int MAJOR = 0, MINOR = 1, MINOR_2 = 0;
	static final int INVALID = 255;

	protected final int n, step;
	protected final int[] motion;
	protected final byte[] stages;
	protected final float[] curve;
	protected final short[] events;
	protected final double meanMotion;
	protected int latency, getup, span, wakeIn, wakeAll, wakeTimes, deep, medium, light;
	protected int deepPerc, transPerc, lightPerc, wakePerc, efficiency, motionFreq, score;
	protected final byte[] marks = new byte[8];

	static boolean valid(int v) {
		return v > 0 && v != INVALID;
	}

	private static int at(int[] a, int i) {
		return a == null || i >= a.length ? INVALID : a[i];
	}

	static int clamp(int v, int min, int max) {
		return Math.max(min, Math.min(max, v));
	}

	protected SleepNight(int[] motion, int[] heart, int[] breath, boolean[] away, int step) {
		this.n = motion.length;
		this.step = step;
		this.motion = motion;
		stages = new byte[n];
		curve = new float[n];
		events = new short[n];
		long mSum = 0, hSum = 0;
		int inBed = 0, hCnt = 0;
		for (int i = 0; i < n; i++) {
			if (away != null && away[i]) continue;
			inBed++;
			mSum += Math.max(0, motion[i]);
			if (valid(at(heart, i))) {
				hSum += at(heart, i);
				hCnt++;
			}
		}
		meanMotion = inBed == 0 ? 0 : (double) mSum / inBed;
		double meanHeart = hCnt == 0 ? 0 : (double) hSum / hCnt;
		for (int i = 0; i < n; i++) {
			if (away != null && away[i]) {
				events[i] = 2;
				continue;
			}
			double am = 0;
			int c = 0;
			for (int j = Math.max(0, i - 2); j <= Math.min(n - 1, i + 2); j++) {
				if (away == null || !away[j]) {
					am += Math.max(0, motion[j]);
					c++;
				}
			}
			am /= c;
			int h = at(heart, i), b = at(breath, i);
			int stage;
			if (meanMotion > 0 && am > 2 * meanMotion) stage = 1;
			else if (meanMotion > 0 && am > meanMotion || valid(h) && h > meanHeart * 1.15) stage = 2;
			else if (meanMotion > 0 && am > meanMotion / 3 || valid(h) && h > meanHeart) stage = 3;
			else stage = 4;
			stages[i] = (byte) stage;
			if (motion[i] > 0) events[i] |= 1;
			if (b == 0 && valid(h)) events[i] |= 4;
			if (h == 0 && valid(b)) events[i] |= 8;
		}
		// Sleep starts with the first run of five minutes without waking and ends at the last
		// sleeping record; in-bed records outside that span count as awake.
		int k = Math.max(1, 300 / step);
		int onset = n;
		for (int i = 0; i + k <= n && onset == n; i++) {
			int j = i;
			while (j < i + k && stages[j] >= 2) j++;
			if (j == i + k) onset = i;
		}
		int last = onset - 1;
		for (int i = n - 1; i >= onset; i--) {
			if (stages[i] >= 2) {
				last = i;
				break;
			}
		}
		for (int i = 0; i < n; i++) {
			if ((i < onset || i > last) && stages[i] > 1) stages[i] = 1;
		}
		latency = Math.min(onset, n);
		getup = n - 1 - last;
		span = Math.max(0, last - onset + 1);
		boolean inWake = false;
		for (int i = 0; i < n; i++) {
			boolean awake = stages[i] <= 1;
			if (awake) wakeAll++;
			if (i >= onset && i <= last) {
				if (awake) {
					wakeIn++;
					if (!inWake) wakeTimes++;
				} else if (stages[i] == 2) light++;
				else if (stages[i] == 3) medium++;
				else deep++;
			}
			inWake = awake;
		}
		for (int i = 0; i < n; i++) {
			float d = 0;
			int c = 0;
			for (int j = Math.max(0, i - 2); j <= Math.min(n - 1, i + 2); j++, c++) {
				d += stages[j] <= 1 ? 0 : (stages[j] - 1) / 3f;
			}
			curve[i] = d / c;
		}
		if (span > 0) {
			deepPerc = deep * 100 / span;
			transPerc = medium * 100 / span;
			wakePerc = wakeIn * 100 / span;
			lightPerc = 100 - deepPerc - transPerc - wakePerc;
		} else if (n > 0) {
			wakePerc = 100;
		}
		efficiency = n == 0 ? 0 : (span - wakeIn) * 100 / n;
		int moves = 0;
		for (int i = 0; i < n; i++) {
			if (stages[i] != 0 && motion[i] > meanMotion) moves++;
		}
		int perHour = n == 0 ? 0 : moves * 3600 / (n * step);
		motionFreq = perHour < 10 ? 1 : perHour < 30 ? 2 : 3;
		int effective = span == 0 ? 0 : (deep + medium) * 100 / span;
		marks[1] = (byte) clamp((420 - mins(span - wakeIn)) / 12, 0, 30);
		marks[2] = (byte) clamp((mins(latency) - 20) / 3, 0, 15);
		marks[3] = (byte) clamp(wakeTimes * 3, 0, 15);
		marks[4] = (byte) clamp((85 - efficiency) / 2, 0, 10);
		marks[5] = (byte) clamp((50 - effective) / 5, 0, 10);
		marks[6] = (byte) ((motionFreq - 1) * 3);
		marks[7] = (byte) clamp(15 - deepPerc, 0, 10);
		int lost = 0;
		for (byte m : marks) lost += m;
		score = clamp(100 - lost, 0, 100);
	}

	protected int mins(int records) {
		return records * step / 60;
	}

	public String getAnalysVer() {
		return MAJOR + "." + MINOR + "." + MINOR_2;
	}

	public short getMonitormins() {
		return (short) mins(n);
	}

	public byte[] getSleep_stage() {
		return appStages();
	}

	byte[] appStages() {
		byte[] out = new byte[n];
		for (int i = 0; i < n; i++) {
			out[i] = (byte) Math.max(0, stages[i] - 1);
		}
		return out;
	}

	public int[] getMotion_intensity() {
		return motion;
	}

	public float[] getSleep_curve() {
		return curve;
	}

	public short[] getSleep_event() {
		return events;
	}

	public short getLatencymins() {
		return (short) mins(latency);
	}

	public short getSleepscore() {
		return (short) score;
	}

	public short getSleepefficient() {
		return (short) efficiency;
	}

	public short getGetupwakemins() {
		return (short) mins(getup);
	}

	public short getWaketimesdurs() {
		return (short) wakeTimes;
	}

	public short getDeeppercent() {
		return (short) deepPerc;
	}

	public short getTranspercent() {
		return (short) transPerc;
	}

	public short getLightpercent() {
		return (short) lightPerc;
	}

	public short getWakepercent() {
		return (short) wakePerc;
	}

	public short getMotionfreq() {
		return (short) motionFreq;
	}

	public byte getMarkitem01() {
		return marks[1];
	}

	public byte getMarkitem02() {
		return marks[2];
	}

	public byte getMarkitem03() {
		return marks[3];
	}

	public byte getMarkitem04() {
		return marks[4];
	}

	public byte getMarkitem05() {
		return marks[5];
	}

	public byte getMarkitem06() {
		return marks[6];
	}

	public byte getMarkitem07() {
		return marks[7];
	}
}
