// Stand-in for the output of the vendor's native phone-sleep algorithm, which can't be had here:
// a night analysed by SleepNight's rules plus the live flags of the latest sample.
package com.renledex.jni;

public class Algorithm_OUT_ACT extends SleepNight {
	private final byte alarmclock, sleepmusic;
	private final short placetest;

	Algorithm_OUT_ACT(int[] minuteMotion, byte alarmclock, byte sleepmusic, short placetest) {
		super(minuteMotion, null, null, null, 60);
		this.alarmclock = alarmclock;
		this.sleepmusic = sleepmusic;
		this.placetest = placetest;
	}

	/** 1 = ring the alarm now. */
	public byte getFlag_alarmclock() {
		return alarmclock;
	}

	/** 0 = asleep, stop the sleep music. */
	public byte getFlag_sleepmusic() {
		return sleepmusic;
	}

	/** 1 = the phone moved within the last two seconds, 0 = it lies still. */
	public short getFlag_placetest() {
		return placetest;
	}
}
