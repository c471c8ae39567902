/*
 * Keeps one advice comment string with its version number in a private preferences file.
 * setComment saves both in one commit, and before any save the getters return 0 and an empty
 * string.
 */
package com.pelrerex.pro.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.pelrerex.pro.ui.SleepApplication;

/**
 * 简述：存储建议的信息
 * 实现功能：
 * 1.get建议集合
 * 2.set集合建议
 * 3.get Version
 */
public class AdviceCommentDao {
	/**建议的名字*/
	private final String Name = "NewAdviceCommentDao";
	/**版本标识*/
	private final String VersionName = "Version";
	private SharedPreferences sharedP;
	public AdviceCommentDao() {
		sharedP = SleepApplication.getInstance().getSharedPreferences(Name,
				Context.MODE_PRIVATE);
	}
	
	public int getVersion(){
		return sharedP.getInt(VersionName, 0);
	}

	public void setComment(String result,int version){
		Editor edit = sharedP.edit();
		// The preferences file name doubles as the key for the comment text.
		edit.putString(Name, result);
		edit.putInt(VersionName, version);
		edit.commit();
	}
	
	public String getComment(){
		return sharedP.getString(Name, "");
	}

}
