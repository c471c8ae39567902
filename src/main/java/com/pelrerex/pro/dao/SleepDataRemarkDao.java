/*
 * Keeps per-member sleep bookkeeping in a private SharedPreferences file opened once in the
 * constructor. Per-member keys are a fixed prefix with the member id appended. One key holds the
 * highest sleep start time saved so far, which only moves forward. Another holds a "+"-joined
 * string of start times marked as lost, which entries are added to and removed from. The same file
 * also stores the phone time zone and time format. Every write commits synchronously before the
 * method returns.
 */
package com.pelrerex.pro.dao;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.LogCustom;

public class SleepDataRemarkDao {
    private static final String TAG = SleepDataRemarkDao.class.getSimpleName();

    public SleepDataRemarkDao() {
		super();
		
		// Field initializers such as Name run after super() and before this line, so the file name
		// is already set here; mode 0 is private.
		sf=SleepApplication.getInstance().getSharedPreferences(Name, 0);
	}

	private SharedPreferences sf;
	
	private final String Name="SleepDataRemark";
	private final String SleepData="SleepData";
	
	private final String SleepDataLost="SleepDataLost";
	
	

	
	/**
	 * Removes every key in this file, including the time zone and time format settings, not only
	 * the per-member sleep entries.
	 */
	public void clearData() {
		Editor editor=sf.edit();
		editor.clear();
		editor.commit();
		
	}
	
	public void saveSleepData(int startTime,int memberID) {
		LogCustom.e(TAG, "++++++++saveSleepData+++++++memberID: "+memberID+"   startTime: "+startTime);
		LogCustom.e(TAG, "++++++++saveSleepData+++++++getSleepData(memberID): "+getSleepData(memberID));
		// A missing key reads as 0, so the first positive start time is stored. After that only a
		// larger value replaces it: with 1000 stored, saving 900 keeps 1000 and saving 1200 stores
		// 1200.
		if (getSleepData(memberID) < startTime) {
			Editor editor=sf.edit();
			editor.putInt(SleepData+memberID, startTime);
			editor.commit();
		}
		
		
		
	}
	
	public int getSleepData(int memberId) {
		// The key is the prefix plus the id, so member 7 reads "SleepData7".
		int time=sf.getInt(SleepData+memberId, 0);
		
		LogCustom.e(TAG, "++++++++getSleepData+++++++time: "+time);
		return time;
		
	}
	
	public void saveSleepDataLost(int startTime,int memberID) {
		
		LogCustom.w(TAG, "++++saveSleepDataLost--1--startTime: "+startTime+"   memberID: "+memberID);
		
		String string=getSleepDataLost(memberID);
		
		// Membership is a plain substring test on the digits of startTime, so a value already
		// present is not appended twice.
		if (!string.contains(""+startTime)) {
			
			// Each entry brings its own leading "+": "" becomes "+100", then "+100+200".
			string = string+"+"+startTime;
			
			
			Editor editor=sf.edit();
			editor.putString(SleepDataLost+memberID, string);
			editor.commit();
		}

		LogCustom.w(TAG, "++++saveSleepDataLost--2--string: "+string);
		
	}
	public void deleteSleepDataLost(int startTime,int memberID) {
		LogCustom.e(TAG, "----deleteSleepDataLost--1--startTime: "+startTime+"   memberID: "+memberID);
		
		String string=getSleepDataLost(memberID);
		
		if (string.contains(""+startTime)) {
	
			// Every occurrence of the digits is replaced by "+", so deleting 100 from "+100+200"
			// leaves "+++200"; the separators stay in the string.
			string = string.replace(""+startTime, "+");
			
			
			Editor editor=sf.edit();
			editor.putString(SleepDataLost+memberID, string);
			editor.commit();
		}
	
		LogCustom.e(TAG, "----deleteSleepDataLost--2--string: "+string);
	
	}
	
	public String getSleepDataLost(int memberId) {
		
		// Returns "" when nothing has been saved for this member.
		return sf.getString(SleepDataLost+memberId,"");
	}
	
	
    /**
     * Type 1 adds startTime and type 2 removes it, and both return "". Type 3 returns the stored
     * string, and any other type does nothing and returns "".
     */
    public String SleepDataLost(int type,int startTime,int memberID){
    	String string="";
    	switch (type) {
		case 1:
			saveSleepDataLost(startTime,memberID);
			break;
		case 2:
			deleteSleepDataLost(startTime,memberID);
			break;
			
		case 3:
			return getSleepDataLost(memberID);

		default:
			break;
		}
    	
    	return string;
    }
	
	public void setPhoneTimeZone(float timezone) {
		Editor editor = sf.edit();
		editor.putFloat("TIMEZONE1", timezone);
		editor.commit();
	}
	
	public float getPhoneTimeZone() {
	    // Returns -100 when no time zone has been saved.
	    return sf.getFloat("TIMEZONE1", -100);
	}
	
	
	
	public void setTimeFormat(int format){
		Editor edit = sf.edit();
		edit.putInt("TimeFormat", format);
		edit.commit();
	}

	public int getTimeFormt(){
		// Returns 0 when no format has been saved.
		return  sf.getInt("TimeFormat", 0);
	}


}
