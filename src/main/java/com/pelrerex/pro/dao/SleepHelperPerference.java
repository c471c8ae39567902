/*
 * Keeps two kinds of settings. Instance methods store light and music toggles in their own private
 * preferences file. Static methods keep a list of minute timestamps for each flag and the current
 * user in the application's shared preferences, stored as a "-"-joined string under the flag name
 * plus the user id. saveFlagTimestap appends the current minute, getFlagTimestaps parses the list
 * back into integers, and clearFlagTimestaps empties it.
 */
package com.pelrerex.pro.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SleepHelperPerference {
	private SharedPreferences sp;
	
	private final String LabelLightState="LabelLightState";
	
	private final String LabelMusicState="LabelMusicState";
	
	
	public SleepHelperPerference() {
		super();
		this.sp = SleepApplication.getInstance().getSharedPreferences("SleepHelperPerference", Context.MODE_PRIVATE);
	}
	

	public void saveSleepHelper(boolean onOrOffLight,boolean onOrOffMusic) {
		Editor edit = sp.edit();
		edit.putBoolean(LabelLightState, onOrOffLight);
		edit.putBoolean(LabelMusicState, onOrOffMusic);
		edit.commit();
	}
	
	
	public boolean getSleepHelper_lightState() {
		// Defaults to true when no light state has been saved.
		return sp.getBoolean(LabelLightState, true);
	}
	
	
	public boolean getSleepHelper_musicState() {
		return true;
	}
	
	public static void saveFlagTimestap(String flag) {

		// The key combines flag with the current user id, so each user has a separate list;
		// GlobalInfo.userInfo must be set before any of these static methods is called.
		String cacheInfo=SleepApplication.getInstance().mSp.getString(flag+GlobalInfo.userInfo.userId, "");
		Editor edit = SleepApplication.getInstance().mSp.edit();
		// Minutes since the epoch: milliseconds divided by 1000 and then by 60, then cast to int.
		int timestap=(int)(System.currentTimeMillis()/1000/60);
		// The first entry goes in without a separator and later ones are prefixed with "-", giving
		// "A", then "A-B".
		if("".equals(cacheInfo)){
			cacheInfo+=timestap;
		}else{
			cacheInfo+="-"+timestap;
		}

		edit.putString(flag+GlobalInfo.userInfo.userId, cacheInfo);
		LogUtil.logTemp(flag+"--保存时间戳："+cacheInfo);
		edit.commit();
	}

	public static List<Integer> getFlagTimestaps(String flag) {
		List<Integer> timestaps=new ArrayList<Integer>();
		String cacheInfo=SleepApplication.getInstance().mSp.getString(flag+GlobalInfo.userInfo.userId, "");
		try {
			if(!TextUtils.isEmpty(cacheInfo)){
				String[] listStrTime = cacheInfo.split("-");
				for (int i = 0; i < listStrTime.length; i++) {
					String strTime=listStrTime[i];
					// Empty pieces are skipped, which covers the "" that clearFlagTimestaps leaves
					// behind.
					if(!"".equals(strTime)){
						int time=Integer.valueOf(strTime);
						timestaps.add(time);
					}
				}
				LogUtil.logTemp(flag+"---获取时间戳数据："+Arrays.toString(timestaps.toArray()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return timestaps;
	}

	public static void clearFlagTimestaps(String flag) {
		Editor edit = SleepApplication.getInstance().mSp.edit();
		// Stores an empty string rather than removing the key; getFlagTimestaps treats that as an
		// empty list.
		edit.putString(flag+GlobalInfo.userInfo.userId, "");
		LogUtil.logTemp(flag+"---清空时间戳数据");
		edit.commit();
	}
	
}
