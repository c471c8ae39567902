// Stand-in for the input struct of the vendor's native phone-sleep algorithm, which can't be had here.
package com.renledex.jni;

public class Algorithm_IN_ACT {
	public byte flag_control;
	public float xdata;
	public float ydata;
	public float zdata;
	public short alarmrange;
}
