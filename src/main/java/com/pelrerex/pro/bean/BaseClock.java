/*
 * Holds one alarm: an on/off flag, hour, minute and a seven-slot weekday mask ordered Monday to
 * Sunday, where 1 marks an active day. getSelectDay turns the mask into a display label,
 * getWeekRepeat packs it into one byte through SleepUtil for getJson, and getClockTime places the
 * hour and minute on a calendar from TimeUtill. clone also copies the mask, so a copy's days can
 * be edited without touching the original.
 */
package com.pelrerex.pro.bean;

import android.content.Context;
import android.content.res.Resources;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TimeUtill;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;

public class BaseClock implements Serializable, Cloneable{

	private static final long serialVersionUID = 1L;
	/**
	 * 闹钟id
	 */
	public long id; 
	/**
	 * 闹钟启用状态（0：禁用，1：启用）
	 */
	public byte enable;                                  
	/**
	 * 小时
	 */
	public byte hour;       
	/**
	 * 分钟
	 */
	public byte minute;   
	/**
	 * 重复设置：按照周一到周日，1：启用，0:禁用<br>
	 * 例如：只在周一生效，则该数组为：{1,0,0,0,0,0,0}
	 */
    public byte[] repeat = new byte[7];

	@Override
	protected Object clone() throws CloneNotSupportedException {
		BaseClock clock = (BaseClock) super.clone();
		if(clock != null){
			// super.clone shares the array reference, so cloning the array keeps day edits on the
			// copy apart from this alarm.
			clock.repeat = repeat.clone();
		}
		return clock;
	}

	/**
	 * Goes through the hour constructor first, so every day in the mask starts on and minute stays
	 * 0.
	 */
	public BaseClock(byte enable, byte hour) {
		this(hour);
		this.enable = enable;
	}

	public BaseClock(byte hour) {
		this.hour = hour;
		for(int i=0;i<7;i++){
			repeat[i] = 1;
		}
	}

	public BaseClock() {
	}
	
	/**
	 * Reads arr_week by index, so that resource needs at least seven entries in the same
	 * Monday-first order. It builds a joined list while counting active days, then swaps it for
	 * one label when the set matches: all 7 gives everyday; 5 with Saturday and Sunday (slots 5
	 * and 6) off gives workday; only those two gives weekend; none gives only once. Otherwise the
	 * trailing separator is cut, so Monday plus Wednesday gives "Mon、Wed".
	 */
	public String getSelectDay(Context context){
		StringBuilder str = new StringBuilder();;
		int selectNum = 0;
		Resources res = context.getResources();
        String[] week = res.getStringArray(R.array.arr_week);
		for(int i=0;i<7;i++){
			if(repeat[i] == 1){
				selectNum++;
				str.append(week[i]+"、");
			}
		}
		if(selectNum == 7){
			str.delete(0, str.length());
			str.append(res.getString(R.string.everyday));
		}else if(selectNum == 5 && repeat[5] == 0 && repeat[6] == 0){//工作日
			str.delete(0, str.length());
			str.append(res.getString(R.string.workday));
		}else if(selectNum == 2 && repeat[5] == 1 && repeat[6] == 1){//周末
			str.delete(0, str.length());
			str.append(res.getString(R.string.weekend));
		}else if(selectNum == 0){
			str.delete(0, str.length());
			str.append(res.getString(R.string.only_once));
		}else {
			int lastIndex = str.lastIndexOf("、");
			if(lastIndex != -1)
				str.deleteCharAt(lastIndex);
		}
		return str.toString();
	}
	
	/**
	 * 获取词表示的重复时间意义
	 * @return
	 */
    public byte getWeekRepeat(){
    	return SleepUtil.getWeekRepeat(repeat);
    }
    /** 得到一个字符串repeat数组的信息
	 * @return
	 */
	public String getWeekRepeat(byte weekRepeat){
		// The 0xFF mask keeps a negative byte to 8 binary digits instead of 32. The digits are
		// then read as a decimal number and zero-padded, e.g. 5 gives "101", then "00000101", then
		// "[0, 0, 0, 0, 0, 1, 0, 1]".
		String weekRepeatBinary=Integer.toBinaryString(weekRepeat & 0xFF);
		String result=String.format("%08d",Integer.valueOf(weekRepeatBinary));
		return Arrays.toString(result.toCharArray());
	}

	/**
	 * Builds the JSON by hand, and "weekday" carries the packed byte from getWeekRepeat rather
	 * than the seven-slot array.
	 */
	public String getJson(){
		StringBuilder sb = new StringBuilder();
    	sb.append("{");
    	sb.append("\"flag\":").append(enable).append(",");
    	sb.append("\"weekday\":").append(getWeekRepeat()).append(",");
    	sb.append("\"hour\":").append(hour).append(",");
    	sb.append("\"minute\":").append(minute);
    	sb.append("}");
    	return sb.toString();
    }
	@Override
	public String toString() {
		return "BaseClock [id=" + id + ", enable=" + enable + ", hour=" + hour + ", minute=" + minute + ", repeat="
				+ Arrays.toString(repeat) + "]";
	}
	/**
	 * Resets the object to id 0, enabled, 23:00, repeating on all seven days.
	 */
	public void init() {
		this.id=0;
		this.enable = 1;
		this.hour = 23;
		this.minute = 0;
		for(int i=0;i<7;i++){
			repeat[i] = 1;
		}
		
	}

	/**
	 * 判断是否是周期性的
	 * @return
	 */
	public boolean isRepeat() {
		boolean isRepeat=false;
		for (int i = 0; i < repeat.length; i++) {
			if(repeat[i]==1){
				isRepeat=true;
				break;
			}
		}
		return isRepeat;	
	}
	/**
	 * @Description 用小时和分钟判断是否和其她闹钟一致
	 * @param smartClock
	 * @return
	 */
	public boolean equals(SmartClock smartClock) {
		// Takes a SmartClock rather than Object, so it overloads equals and only runs when called
		// with that type; it compares hour and minute and ignores days and the enabled flag.
		return this.hour==smartClock.hour&&this.minute==smartClock.minute;
	}
	
	public long getClockTime(){
		// Only the hour and minute are overwritten, so the date, seconds and milliseconds come
		// from the calendar TimeUtill.getCalendar(-100) returns.
		Calendar c = TimeUtill.getCalendar(-100);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c.getTimeInMillis();
	}

}
