/*
 * Keeps remark times per member and a last sleep state in a private preferences file, which
 * clearData empties during a database upgrade.
 */
package com.pelrerex.pro.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class RemarkTimePreference {
	private SharedPreferences sp;
	public final String RemarkTime = "RemarkTime";
	private String name = "RemarkTimePreference";
	private String LastSleepBegin = "LastSleepBegin";
	public RemarkTimePreference(Context context) {
		sp = context.getSharedPreferences(name, context.MODE_PRIVATE);
	}
	
	public void saveLastSleepState(boolean isSleep){
		Editor editor = sp.edit();
		editor.putBoolean(LastSleepBegin, isSleep);
		editor.commit();
	}
	public boolean getLastSleepState(){
		// Defaults to true when nothing has been saved.
		return sp.getBoolean(LastSleepBegin, true);
	}
	
	public int getInt(String name,int memberId){
		// Keys combine name and member; for example, RemarkTime and member 7 read RemarkTime_7,
		// and a missing key gives 0.
		name += "_" + memberId;
		return sp.getInt(name, 0);
	}
	
	public void setInt(String name,int time,int memberId){
		int saved = getInt(name, memberId);
		// The write happens only when time exceeds the value read for name and memberId.
		if (time>saved) {
			Editor editor = sp.edit();
			editor.putInt(RemarkTime + "_" + memberId, time);
			editor.commit();
		}
	}
	
	/**
	 * 
	 * 清除该程序创建所有的数据，但不包含Pref文件
	 *
	 */
	public void clearData(){
		Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}
}
