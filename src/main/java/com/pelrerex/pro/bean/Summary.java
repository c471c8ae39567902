package com.pelrerex.pro.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One night's header: when it started, how long (recordCount records of timeStep seconds), where
 * it came from and its score. Gson uses the field names as JSON keys.
 */
@DatabaseTable(tableName = "summary")
public class Summary {

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private int memberId;
	@DatabaseField
	private int startTime;
	/** start time before the algorithm's offset (Milky) */
	@DatabaseField
	private int originStartTime;
	/** hours here, seconds on the wire */
	@DatabaseField
	private float timezone;
	@DatabaseField
	private String deviceId;
	@DatabaseField
	private short timeStep;
	/** -1 app, 1/9 RestOn, 10 Milky, else the Nox */
	@DatabaseField
	private int source;
	@DatabaseField
	private String arithmeticVer;
	@DatabaseField
	private int recordCount;
	@DatabaseField
	private int score;
	@DatabaseField
	private byte stopMode;

	@DatabaseField
	private short year;
	@DatabaseField
	private byte month;
	@DatabaseField
	private byte week;
	@DatabaseField
	private byte day;
	@DatabaseField
	private short weekYear;

	public Summary() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getMemberId() {
		return memberId;
	}

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public void setOriginStartTime(int originStartTime) {
		this.originStartTime = originStartTime;
	}

	public float getTimezone() {
		return timezone;
	}

	public void setTimezone(float timezone) {
		this.timezone = timezone;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public short getTimeStep() {
		return timeStep;
	}

	public void setTimeStep(short timeStep) {
		this.timeStep = timeStep;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public void setArithmeticVer(String arithmeticVer) {
		this.arithmeticVer = arithmeticVer;
	}

	public int getRecordCount() {
		return recordCount;
	}

	/**
	 * Length in seconds, counting one minute per record as the night checks do.
	 */
	public int getDuration() {
		return recordCount * 60;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setStopMode(byte stopMode) {
		this.stopMode = stopMode;
	}

	public void setYear(short year) {
		this.year = year;
	}

	public void setMonth(byte month) {
		this.month = month;
	}

	public void setWeek(byte week) {
		this.week = week;
	}

	public byte getDay() {
		return day;
	}

	public void setDay(byte day) {
		this.day = day;
	}

	public void setWeekYear(short weekYear) {
		this.weekYear = weekYear;
	}
}
