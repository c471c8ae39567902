// Stand-in for the vendor's native phone-accelerometer sleep algorithm (libPhoneSleep, which can't
// be had here): counts moving samples per minute and analyses the minutes with SleepNight's rules.
package com.renledex.jni;

import java.util.ArrayList;
import java.util.List;

public class PhoneSleepJni {
	private static final int RATE = 32; // samples a second, as AppRealtimeServer asks the sensor
	private static final float MOVE = 0.02f; // change of |a| in g between samples that counts as moving

	private byte appState;
	private short alartBegin;
	private final List<Integer> minutes = new ArrayList<Integer>();
	private int samples, moving, still;
	private float last = -1;
	private int alarmSamples = -1;
	private boolean asleep;
	private int lastStage;

	public synchronized byte getAppState() {
		return appState;
	}

	public synchronized void setAppState(byte state) {
		appState = state;
	}

	public synchronized short getAlartBegin() {
		return alartBegin;
	}

	public synchronized void setAlartBegin(short range) {
		alartBegin = range;
	}

	public synchronized Algorithm_OUT_ACT phoneSleep(Algorithm_IN_ACT in) {
		float mag = (float) Math.sqrt(in.xdata * in.xdata + in.ydata * in.ydata + in.zdata * in.zdata);
		boolean move = last >= 0 && Math.abs(mag - last) > MOVE;
		last = mag;
		still = move ? 0 : still + 1;
		if (in.flag_control == 2) {
			samples++;
			if (move) moving++;
			if (samples == RATE * 60) closeMinute();
		}
		// The alarm window opens when the app passes its range (seconds); the alarm rings once the
		// sleeper is light or awake, or when the window has run out.
		if (in.alarmrange > 0) alarmSamples++;
		boolean ring = alarmSamples >= 0 && (lastStage <= 2 || alarmSamples >= in.alarmrange * RATE);
		return new Algorithm_OUT_ACT(new int[0], (byte) (ring ? 1 : 0), (byte) (asleep ? 0 : 1),
				(short) (still < RATE * 2 ? 1 : 0));
	}

	private void closeMinute() {
		minutes.add(moving);
		samples = 0;
		moving = 0;
		SleepNight night = new SleepNight(minuteArray(), null, null, null, 60);
		lastStage = night.stages[night.n - 1];
		asleep = night.span > 0 && lastStage >= 2;
	}

	private int[] minuteArray() {
		int[] a = new int[minutes.size()];
		for (int i = 0; i < a.length; i++) a[i] = minutes.get(i);
		return a;
	}

	public synchronized void initMemory() {
		minutes.clear();
		samples = moving = still = 0;
		last = -1;
		alarmSamples = -1;
		alartBegin = 0;
		asleep = false;
		lastStage = 1;
	}

	public synchronized void freeMemory() {
		minutes.clear();
	}

	/** Ends the run; a partial minute of at least half a minute is kept. */
	public synchronized void SleepOver() {
		if (samples >= RATE * 30) closeMinute();
		samples = moving = 0;
	}

	public synchronized int SleepCountTime() {
		return minutes.size();
	}

	public synchronized Algorithm_OUT_ACT getSleepResult() {
		return new Algorithm_OUT_ACT(minuteArray(), (byte) 0, (byte) (asleep ? 0 : 1), (short) 0);
	}
}
