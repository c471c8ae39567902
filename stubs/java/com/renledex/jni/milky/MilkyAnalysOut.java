// Stand-in for the result of the vendor's native Milky analysis (libMilkyAnalys), which can't be
// had here: SleepNight's rules over the part of the record between the start and ring marks.
package com.renledex.jni.milky;

import com.renledex.jni.SleepNight;

public class MilkyAnalysOut extends SleepNight {
	private final int offset, flaginvalid;

	MilkyAnalysOut(int offset, int flaginvalid, int[] motion, int[] heart, int[] breath, boolean[] away) {
		super(motion, heart, breath, away, 60);
		this.offset = offset;
		this.flaginvalid = flaginvalid;
	}

	/** Minutes from the record's start to the analysed part. */
	public int getOffsetMS() {
		return offset;
	}

	/** 0x0001 under half the records valid, 0x0100 no valid record, 0x0200 under ten minutes. */
	public int getFlaginvalid() {
		return flaginvalid;
	}

	public short getWakemins() {
		return (short) mins(wakeAll);
	}

	public short getLightmins() {
		return (short) mins(light);
	}

	public short getTransmins() {
		return (short) mins(medium);
	}

	public short getDeepmins() {
		return (short) mins(deep);
	}

	public short getSleepmins() {
		return (short) mins(span - wakeIn);
	}

	public short getWakeminsdurs() {
		return (short) mins(wakeIn);
	}
}
