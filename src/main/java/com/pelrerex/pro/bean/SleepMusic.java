package com.pelrerex.pro.bean;

/**
 * A sleep-helper or alarm music file offered by the server.
 */
public class SleepMusic {

	/** the server's seqid */
	public short id;
	public String format;
	public String fileUrl;
	public String name;
	/** file size in bytes */
	public int size;
	/** the file is on the phone (or loaded into the Nox) */
	public boolean isLoad;
	/** 0 waiting, else the load progress in percent */
	public byte loadProgress;
}
