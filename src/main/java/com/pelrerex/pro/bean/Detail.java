/*
 * Holds one sleep record, stored in the "detail" table through ORMLite and exchanged as JSON
 * through Gson. Only the fields marked DatabaseField (id, member, start time, year, week,
 * week-year, month, saveInfo) become columns. The per-sample arrays for breathing, heart rate,
 * status, readings, sleep state, curve and events carry no annotation, so they travel only through
 * JSON or the setters. checkArray swaps any null array for an empty one, so later code can read
 * lengths without null checks.
 */
package com.pelrerex.pro.bean;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;

@DatabaseTable(tableName="detail")
public class Detail{
	public static final String TNAME="detail";
	
	/**
	 * generatedId lets the database assign this key on insert, so a new record should leave it
	 * unset.
	 */
	@DatabaseField(generatedId=true)
	private int id;
	/**
	 * 用户id
	 */
	@DatabaseField
	private int memberId;
	/**
	 * 上传时间或者是起始时间
	 */
	@DatabaseField
	private int startTime;
	
	@DatabaseField
	private short year;
	/**
	 * 当年的第几周
	 */
	@DatabaseField
	private byte week;
	@DatabaseField
	private short weekYear;
	/**
	 * 几月
	 */
	@DatabaseField
	private byte month;
	
	/**
	 * 保存日期
	 */
	@DatabaseField
	private String saveInfo;
	
	/**
	 * 呼吸率
	 */
	private int[] breathRate;
	/**
	 * 心率
	 */
	private int[] heartRate;
	/**
	 * 状态信息
	 */
	private int[] status;
	/**
	 * 状态信息
	 */
	private int[] statusValue;
	
	private int[] eCo2;
	private int[] eHumidity;
	private int[] eLight;
	private int[] eNoise;
	private int[] eTemp;
	private int[] mHumidity;
	private int[] mTemp;
	
	/** 睡眠状态 */
    private byte[] sleepState;
    
    /**
     * Gson takes JSON keys from field names by default, so renaming this or any other field
     * changes the key it reads and writes, e.g. "Sleep_Curve".
     */
    private float[] Sleep_Curve;
    private short[] Sleep_Event;
   
    /**
     * Ignores this object and returns a new one. When parsing fails, the exception is printed and
     * null comes back, so callers must check for null. Arrays missing from the JSON stay null
     * until checkArray runs.
     */
    public Detail parseJson(String json) {
		Gson gson = new Gson();
		Detail detail = null;
		try {
			detail = gson.fromJson(json, Detail.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return detail;
	}
    /**
     * Serializes the argument, not this object. Gson leaves out null fields by default, so unset
     * arrays produce no key at all.
     */
    public String toJson(Detail detail) {
		Gson gson = new Gson();
		return gson.toJson(detail);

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
	/**
	 * This getter and the other array getters and setters hand over the array reference itself;
	 * changes made through it change this record.
	 */
	public int[] getBreathRate() {
		return breathRate;
	}
	public void setBreathRate(int[] breathRate) {
		this.breathRate = breathRate;
	}
	public int[] getHeartRate() {
		return heartRate;
	}
	public void setHeartRate(int[] heartRate) {
		this.heartRate = heartRate;
	}
	public int[] getStatus() {
		return status;
	}
	public void setStatus(int[] status) {
		this.status = status;
	}
	public int[] getStatusValue() {
		return statusValue;
	}
	public void setStatusValue(int[] statusValue) {
		this.statusValue = statusValue;
	}
	public String getSaveInfo() {
		return saveInfo;
	}
	public void setSaveInfo(String saveInfo) {
		this.saveInfo = saveInfo;
	}
	public byte[] getSleepState() {
		return sleepState;
	}
	public void setSleepState(byte[] sleepState) {
		this.sleepState = sleepState;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public short getYear() {
		return year;
	}
	public void setYear(short year) {
		this.year = year;
	}
	public byte getWeek() {
		return week;
	}
	public void setWeek(byte week) {
		this.week = week;
	}
	public byte getMonth() {
		return month;
	}
	public void setMonth(byte month) {
		this.month = month;
	}

	public int[] geteCo2() {
		return eCo2;
	}

	public void seteCo2(int[] eCo2) {
		this.eCo2 = eCo2;
	}

	public int[] geteHumidity() {
		return eHumidity;
	}

	public void seteHumidity(int[] eHumidity) {
		this.eHumidity = eHumidity;
	}

	public int[] geteLight() {
		return eLight;
	}

	public void seteLight(int[] eLight) {
		this.eLight = eLight;
	}

	public int[] geteNoise() {
		return eNoise;
	}

	public void seteNoise(int[] eNoise) {
		this.eNoise = eNoise;
	}

	public int[] geteTemp() {
		return eTemp;
	}

	public void seteTemp(int[] eTemp) {
		this.eTemp = eTemp;
	}

	public int[] getmHumidity() {
		return mHumidity;
	}

	public void setmHumidity(int[] mHumidity) {
		this.mHumidity = mHumidity;
	}

	public int[] getmTemp() {
		return mTemp;
	}

	public void setmTemp(int[] mTemp) {
		this.mTemp = mTemp;
	}
	public short getWeekYear() {
		return weekYear;
	}
	public void setWeekYear(short weekYear) {
		this.weekYear = weekYear;
	}
	/**
	 * Arrays.toString prints "null" for an array that was never set, so this works before and
	 * after checkArray.
	 */
	@Override
	public String toString() {
		return "Detail [id=" + id + ", memberId=" + memberId + ", startTime=" + startTime + ", year=" + year
				+ ", week=" + week + ", weekYear=" + weekYear + ", month=" + month + ", saveInfo=" + saveInfo
				+ ", breathRate=" + Arrays.toString(breathRate) + ", heartRate=" + Arrays.toString(heartRate)
				+ ", status=" + Arrays.toString(status) + ", statusValue=" + Arrays.toString(statusValue) + ", eCo2="
				+ Arrays.toString(eCo2) + ", eHumidity=" + Arrays.toString(eHumidity) + ", eLight="
				+ Arrays.toString(eLight) + ", eNoise=" + Arrays.toString(eNoise) + ", eTemp=" + Arrays.toString(eTemp)
				+ ", mHumidity=" + Arrays.toString(mHumidity) + ", mTemp=" + Arrays.toString(mTemp) + ", sleepState="
				+ Arrays.toString(sleepState) + ",Sleep_Curve="+Arrays.toString(Sleep_Curve)+",Sleep_Event="+Arrays.toString(Sleep_Event)+"]";
	}
	public float[] getSleep_Curve() {
		return Sleep_Curve;
	}
	public void setSleep_Curve(float[] sleep_Curve) {
		Sleep_Curve = sleep_Curve;
	}
	public short[] getSleep_Event() {
		return Sleep_Event;
	}
	public void setSleep_Event(short[] sleep_Event) {
		Sleep_Event = sleep_Event;
	}
	/**
	 * Call it after parseJson or before reading lengths. For example, a record parsed from JSON
	 * with no "heartRate" key ends up with a heartRate of length 0 instead of null.
	 */
	public void checkArray(){
	 if(breathRate==null)breathRate=new int[0];
	 if(heartRate==null)heartRate=new int[0];
	 if(status==null)status=new int[0];
	 if(statusValue==null)statusValue=new int[0];
	 if(eCo2==null)eCo2=new int[0];
	 if(eHumidity==null)eHumidity=new int[0];
	 if(eLight==null)eLight=new int[0];
	 if(eNoise==null)eNoise=new int[0];
	 if(eTemp==null)eTemp=new int[0];
	 if(mHumidity==null)mHumidity=new int[0];
	 if(mTemp==null)mTemp=new int[0];
	 if(sleepState==null)sleepState=new byte[0];
	 if(Sleep_Curve==null)Sleep_Curve=new float[0];
	 if(Sleep_Event==null)Sleep_Event=new short[0];
		
	}
   
}
