/*
 * Holds one sleep analysis record for a member as an ORMLite entity. Each field marked
 * @DatabaseField becomes a column of the analysis table, while the sleep state, curve and event
 * arrays and the analysis version live only in memory and are not persisted. Motion intensity and
 * density are kept as strings in their columns: the int[] setters convert through JsonParser, the
 * setters ending in 2 store a ready string, and the getters split that string on commas back into
 * int arrays. The average breath and heart rate getters turn a SleepConfig sentinel into -1; the
 * other scalar getters return stored values unchanged.
 */
package com.pelrerex.pro.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.utils.JsonParser;

import java.util.Arrays;

/**
 * The table name here and TNAME below must stay equal, since queries built from TNAME address the
 * table ORMLite creates from this annotation.
 */
@DatabaseTable(tableName = "analysis")
public class Analysis {

	public static final String TNAME = "analysis";

	/**
	 * ORMLite assigns this key on insert, so a new record keeps 0 until it has been created in the
	 * table.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private int apneaCount;
	@DatabaseField
	private int sleepEfficient;
	@DatabaseField
	private int bodyMoveLevel;
	@DatabaseField
	private int apneaDuration;
	@DatabaseField
	private int asleepTime;

	@DatabaseField
	private int avgBreathRate;
	@DatabaseField
	private int avgHeartRate;
	@DatabaseField
	private int bodyMoveCount;
	@DatabaseField
	private int bradycardiaDuration;
	@DatabaseField
	private int bradypneaDuration;
	@DatabaseField
	private int deepSleepDuration;
	@DatabaseField
	private int duration;
	@DatabaseField
	private int heartbeatPauseCount;
	@DatabaseField
	private int heartbeatPauseDuration;
	@DatabaseField
	private int lightSleepDuration;

	@DatabaseField
	private int maxBreathRate;
	@DatabaseField
	private int maxHeartRate;
	@DatabaseField
	private int memberId;
	@DatabaseField
	private int minBreathRate;
	@DatabaseField
	private int minHeartRate;
	@DatabaseField
	private int outOfBedCount;
	@DatabaseField
	private int outOfBedDuration;
	@DatabaseField
	private int remSleepDuration;
	@DatabaseField
	private int scale;
	@DatabaseField
	private int startTime;

	/**
	 * Calendar parts are narrowed to short and byte, so callers must cast when setting them and
	 * the values must fit those ranges.
	 */
	@DatabaseField
	private short year;
	@DatabaseField
	private byte week;

	@DatabaseField
	private short weekYear;
	@DatabaseField
	private byte month;

	@DatabaseField
	private int tachycardiaDuration;
	@DatabaseField
	private int tachypneaDuration;
	@DatabaseField
	private int turningOverCount;
	@DatabaseField
	private int wake;
	@DatabaseField
	private int wakeTimes;

	@DatabaseField
	private int mdDeepSleepPerc;
	@DatabaseField
	private int mdRemSleepPerc;
	@DatabaseField
	private int mdLightSleepPerc;
	@DatabaseField
	private int mdWakeSleepPerc;
	@DatabaseField
	private int mdWakeUpTime;

	@DatabaseField
	private String advice;
	/**
	 * These four fields are absent from the table, so a record loaded from the database has them
	 * null until something sets them again.
	 */
	private byte[] sleepState;
	private float[] sleepCurveArray;
	private short[] sleepEventArray;
	private String analyVersion;
	@DatabaseField
	private String  motionIntensityArray;
	@DatabaseField
	private String  motionDensityArray;

	@DatabaseField
	private int flaginvalid;

	/**
	 * ORMLite builds objects through this no-argument constructor when it reads rows, so it must
	 * stay even though it does nothing.
	 */
	public Analysis() {

	}
	
	public String getAnalyVersion() {
		return analyVersion;
	}

	public void setAnalyVersion(String analyVersion) {
		this.analyVersion = analyVersion;
	}

	public int getApneaCount() {
		return apneaCount;
	}

	public void setApneaCount(int apneaCount) {
		this.apneaCount = apneaCount;
	}

	public int getApneaDuration() {
		return apneaDuration;
	}

	public void setApneaDuration(int apneaDuration) {
		this.apneaDuration = apneaDuration;
	}

	public int getAsleepTime() {
		return asleepTime;
	}

	public void setAsleepTime(int asleepTime) {
		this.asleepTime = asleepTime;
	}

	/**
	 * Maps the stored sentinel SleepConfig.BreathAndHeartInvoid to -1 so callers can test for a
	 * missing value; min and max rates get no such mapping.
	 */
	public int getAvgBreathRate() {
		return avgBreathRate == SleepConfig.BreathAndHeartInvoid ? -1 : avgBreathRate;
	}

	public void setAvgBreathRate(int avgBreathRate) {
		this.avgBreathRate = avgBreathRate;
	}

	/**
	 * Same sentinel-to-minus-one mapping as the breath average, applied to the heart rate.
	 */
	public int getAvgHeartRate() {
		return avgHeartRate == SleepConfig.BreathAndHeartInvoid ? -1 : avgHeartRate;
	}

	public void setAvgHeartRate(int avgHeartRate) {
		this.avgHeartRate = avgHeartRate;
	}

	public int getBodyMoveCount() {
		return bodyMoveCount;
	}

	public void setBodyMoveCount(int bodyMoveCount) {
		this.bodyMoveCount = bodyMoveCount;
	}

	public int getBradycardiaDuration() {
		return bradycardiaDuration;
	}

	public void setBradycardiaDuration(int bradycardiaDuration) {
		this.bradycardiaDuration = bradycardiaDuration;
	}

	public int getBradypneaDuration() {
		return bradypneaDuration;
	}

	public void setBradypneaDuration(int bradypneaDuration) {
		this.bradypneaDuration = bradypneaDuration;
	}

	public int getDeepSleepDuration() {
		return deepSleepDuration;
	}

	public void setDeepSleepDuration(int deepSleepDuration) {
		this.deepSleepDuration = deepSleepDuration;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getHeartbeatPauseCount() {
		return heartbeatPauseCount;
	}

	public void setHeartbeatPauseCount(int heartbeatPauseCount) {
		this.heartbeatPauseCount = heartbeatPauseCount;
	}

	public int getHeartbeatPauseDuration() {
		return heartbeatPauseDuration;
	}

	public void setHeartbeatPauseDuration(int heartbeatPauseDuration) {
		this.heartbeatPauseDuration = heartbeatPauseDuration;
	}

	public int getLightSleepDuration() {
		return lightSleepDuration;
	}

	public void setLightSleepDuration(int lightSleepDuration) {
		this.lightSleepDuration = lightSleepDuration;
	}

	public int getMaxBreathRate() {
		return maxBreathRate;
	}

	public void setMaxBreathRate(int maxBreathRate) {
		this.maxBreathRate = maxBreathRate;
	}

	public int getMaxHeartRate() {
		return maxHeartRate;
	}

	public void setMaxHeartRate(int maxHeartRate) {
		this.maxHeartRate = maxHeartRate;
	}

	public int getMemberId() {
		return memberId;
	}

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public int getMinBreathRate() {
		return minBreathRate;
	}

	public void setMinBreathRate(int minBreathRate) {
		this.minBreathRate = minBreathRate;
	}

	public int getMinHeartRate() {
		return minHeartRate;
	}

	public void setMinHeartRate(int minHeartRate) {
		this.minHeartRate = minHeartRate;
	}

	public int getOutOfBedCount() {
		return outOfBedCount;
	}

	public void setOutOfBedCount(int outOfBedCount) {
		this.outOfBedCount = outOfBedCount;
	}

	public int getOutOfBedDuration() {
		return outOfBedDuration;
	}

	public void setOutOfBedDuration(int outOfBedDuration) {
		this.outOfBedDuration = outOfBedDuration;
	}

	public int getRemSleepDuration() {
		return remSleepDuration;
	}

	public void setRemSleepDuration(int remSleepDuration) {
		this.remSleepDuration = remSleepDuration;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getTachycardiaDuration() {
		return tachycardiaDuration;
	}

	public void setTachycardiaDuration(int tachycardiaDuration) {
		this.tachycardiaDuration = tachycardiaDuration;
	}

	public int getTachypneaDuration() {
		return tachypneaDuration;
	}

	public void setTachypneaDuration(int tachypneaDuration) {
		this.tachypneaDuration = tachypneaDuration;
	}

	public int getTurningOverCount() {
		return turningOverCount;
	}

	public void setTurningOverCount(int turningOverCount) {
		this.turningOverCount = turningOverCount;
	}

	public int getWake() {
		return wake;
	}

	public void setWake(int wake) {
		this.wake = wake;
	}

	public int getWakeTimes() {
		return wakeTimes;
	}

	public void setWakeTimes(int wakeTimes) {
		this.wakeTimes = wakeTimes;
	}

	public int getMdDeepSleepPerc() {
		return mdDeepSleepPerc;
	}

	public void setMdDeepSleepPerc(int mdDeepSleepPerc) {
		this.mdDeepSleepPerc = mdDeepSleepPerc;
	}

	public int getMdRemSleepPerc() {
		return mdRemSleepPerc;
	}

	public void setMdRemSleepPerc(int mdRemSleepPerc) {
		this.mdRemSleepPerc = mdRemSleepPerc;
	}

	public int getMdLightSleepPerc() {
		return mdLightSleepPerc;
	}

	public void setMdLightSleepPerc(int mdLightSleepPerc) {
		this.mdLightSleepPerc = mdLightSleepPerc;
	}

	public int getMdWakeSleepPerc() {
		return mdWakeSleepPerc;
	}

	public void setMdWakeSleepPerc(int mdWakeSleepPerc) {
		this.mdWakeSleepPerc = mdWakeSleepPerc;
	}

	public int getMdWakeUpTime() {
		return mdWakeUpTime;
	}

	public void setMdWakeUpTime(int mdWakeUpTime) {
		this.mdWakeUpTime = mdWakeUpTime;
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

	/**
	 * The array reference itself is returned and stored, so changes made by a caller after get or
	 * set are seen by this object.
	 */
	public byte[] getSleepState() {
		return sleepState;
	}

	public void setSleepState(byte[] sleepState) {
		this.sleepState = sleepState;
	}

	public String getAdvice() {
		return advice;
	}

	public void setAdvice(String advice) {
		this.advice = advice;
	}

	public short getWeekYear() {
		return weekYear;
	}

	public void setWeekYear(short weekYear) {
		this.weekYear = weekYear;
	}

	/**
	 * Prints the raw average rates, so a sentinel value appears as stored here even though the
	 * getters report -1.
	 */
	@Override
	public String toString() {
		return "Analysis [id=" + id + ", apneaCount=" + apneaCount + ", sleepEfficient=" + sleepEfficient + ", bodyMoveLevel=" + bodyMoveLevel
				+ ", apneaDuration=" + apneaDuration + ", asleepTime=" + asleepTime + ", avgBreathRate=" + avgBreathRate + ", avgHeartRate="
				+ avgHeartRate + ", bodyMoveCount=" + bodyMoveCount + ", bradycardiaDuration=" + bradycardiaDuration + ", bradypneaDuration="
				+ bradypneaDuration + ", deepSleepDuration=" + deepSleepDuration + ", duration=" + duration + ", heartbeatPauseCount="
				+ heartbeatPauseCount + ", heartbeatPauseDuration=" + heartbeatPauseDuration + ", lightSleepDuration=" + lightSleepDuration
				+ ", maxBreathRate=" + maxBreathRate + ", maxHeartRate=" + maxHeartRate + ", memberId=" + memberId + ", minBreathRate="
				+ minBreathRate + ", minHeartRate=" + minHeartRate + ", outOfBedCount=" + outOfBedCount + ", outOfBedDuration=" + outOfBedDuration
				+ ", remSleepDuration=" + remSleepDuration + ", scale=" + scale + ", startTime=" + startTime + ", year=" + year + ", week=" + week
				+ ", weekYear=" + weekYear + ", month=" + month + ", tachycardiaDuration=" + tachycardiaDuration + ", tachypneaDuration="
				+ tachypneaDuration + ", turningOverCount=" + turningOverCount + ", wake=" + wake + ", wakeTimes=" + wakeTimes + ", mdDeepSleepPerc="
				+ mdDeepSleepPerc + ", mdRemSleepPerc=" + mdRemSleepPerc + ", mdLightSleepPerc=" + mdLightSleepPerc + ", mdWakeSleepPerc="
				+ mdWakeSleepPerc + ", mdWakeUpTime=" + mdWakeUpTime + ", advice=" + advice + ", motionIntensityArray=" + motionIntensityArray
				+ ", motionDensityArray=" + motionDensityArray + ", sleepState=" + Arrays.toString(sleepState) + ", sleepCurveArray="
				+ Arrays.toString(sleepCurveArray) + ", sleepEventArray=" + Arrays.toString(sleepEventArray) + "]";
	}

	public int getBodyMoveLevel() {
		return bodyMoveLevel;
	}

	public void setBodyMoveLevel(int bodyMoveLevel) {
		this.bodyMoveLevel = bodyMoveLevel;
	}

	public int getSleepEfficient() {
		return sleepEfficient;
	}

	public void setSleepEfficient(int sleepEfficient) {
		this.sleepEfficient = sleepEfficient;
	}
	
	
	/**
	 * Rebuilds the intensity values from the stored comma-separated text; null or empty text
	 * yields an empty array rather than null.
	 */
	public int[] getMotionIntensityArray() {
		if(motionIntensityArray==null||motionIntensityArray.isEmpty()){
			
			return new int[0]; 
		}
		else{
			// String.split drops trailing empty parts, so "3,5," gives two elements, while an
			// inner empty part keeps its slot: "3,,5" gives [3, 0, 5].
			String str[]=motionIntensityArray.split(",");
			int []array=new int[str.length];
			for(int i=0;i<str.length;i++){
				// Empty parts are skipped and left at 0; a part with spaces or non-digits makes
				// Integer.parseInt throw NumberFormatException out of this getter.
				if(!str[i].isEmpty())
				array[i]=Integer.parseInt(str[i]);
			}
			return array;
		}
	}
	

	/**
	 * Works like getMotionIntensityArray on the density column: empty or null text gives a
	 * zero-length array.
	 */
	public int[] getMotionDensityArray() {
		if(motionDensityArray==null||motionDensityArray.isEmpty()){
			
			return new int[0]; 
		}
		else{
			// "1,,4" splits into three parts and becomes [1, 0, 4], since the empty middle part
			// stays 0.
			String str[]=motionDensityArray.split(",");
			int []array=new int[str.length];
			for(int i=0;i<str.length;i++){
				if(!str[i].isEmpty())
				array[i]=Integer.parseInt(str[i]);
				
			}
			return array;
		}
	}
	
	/*
	 * 直接保存逗号分隔的字符串，在get方法里解析
	 */
	public void setMotionDensityArray2(String motionDensityArray) {
			
		this.motionDensityArray=motionDensityArray;
	
	
	}
	
	/*
	 * 直接保存逗号分隔的字符串，在get方法里解析
	 */
	public void setMotionIntensityArray2(String motionIntensityArray) {
	
			this.motionIntensityArray=motionIntensityArray;

	}
	
	
/**
 * Stores the array in its text form via JsonParser, so the getter can only read it back if that
 * text is comma-separated integers.
 */
public void setMotionIntensityArray(int[] motionIntensityArray) {
		this.motionIntensityArray = JsonParser.replaceArrayWithString(motionIntensityArray);
	}


	/**
	 * Same conversion as the intensity setter; both setters for a column write the same field, so
	 * the last call wins.
	 */
	public void setMotionDensityArray(int[] motionDensityArray) {
		this.motionDensityArray = JsonParser.replaceArrayWithString(motionDensityArray);
	}
	
	

	/**
	 * Held only in memory, so this is null for records read from the table unless set again.
	 */
	public float[] getSleepCurveArray() {
		return sleepCurveArray;
	}

	public void setSleepCurveArray(float[] sleepCurveArray) {
		this.sleepCurveArray = sleepCurveArray;
	}

	public short[] getSleepEventArray() {
		return sleepEventArray;
	}

	public void setSleepEventArray(short[] sleepEventArray) {
		this.sleepEventArray = sleepEventArray;
	}

	/**
	 * Persisted as a plain int column; this class gives no meaning to its values.
	 */
	public int getFlaginvalid() {
		return flaginvalid;
	}

	public void setFlaginvalid(int flaginvalid) {
		this.flaginvalid = flaginvalid;
	}

	
}
