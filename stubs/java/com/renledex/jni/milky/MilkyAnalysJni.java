// Stand-in for the vendor's native Milky buckle analysis (libMilkyAnalys), which can't be had here.
// One record a minute; flag bit 4 marks the start-sleep tap and bit 8 the alarm ring. Motion is
// taken from the minute-to-minute change of the breath and heart features.
package com.renledex.jni.milky;

public class MilkyAnalysJni {

	public MilkyAnalysOut milkyAnalysis(int startTime, char[] breath, char[] heart, char[] flags, int mode) {
		int n = Math.min(breath.length, Math.min(heart.length, flags.length));
		int begin = 0, end = n;
		for (int i = 0; i < n; i++) {
			if ((flags[i] & 4) != 0) {
				begin = i;
				break;
			}
		}
		for (int i = n - 1; i > begin; i--) {
			if ((flags[i] & 8) != 0) {
				end = i + 1;
				break;
			}
		}
		int m = end - begin, validCount = 0;
		int[] br = new int[m], hr = new int[m], motion = new int[m];
		boolean[] away = new boolean[m];
		for (int i = 0; i < m; i++) {
			br[i] = breath[begin + i];
			hr[i] = heart[begin + i];
			boolean ok = valid(br[i]) && valid(hr[i]);
			away[i] = !valid(br[i]) && !valid(hr[i]);
			if (ok) validCount++;
			if (ok && i > 0 && valid(br[i - 1]) && valid(hr[i - 1])) {
				motion[i] = Math.abs(br[i] - br[i - 1]) + Math.abs(hr[i] - hr[i - 1]);
			}
		}
		int flaginvalid = 0;
		if (validCount * 2 < m) flaginvalid |= 0x0001;
		if (validCount == 0) flaginvalid |= 0x0100;
		if (m < 10) flaginvalid |= 0x0200;
		return new MilkyAnalysOut(begin, flaginvalid, motion, hr, br, away);
	}

	private static boolean valid(int v) {
		return v > 0 && v != 255;
	}
}
