/*
 * Holds process-wide app state in static fields: the signed-in user, the sleep helper config,
 * cached music, clock, member and friend lists, one version record per BLE device type, and
 * assorted flags, plus byte and int constants for light, music and sleep-helper commands and unit
 * choices. The lookup helpers scan a list in order and return the first match or null.
 * setCurrentUserInfo copies into the single final userInfo object rather than replacing it, so any
 * code holding that reference sees the new values. clearCache resets the user-specific caches,
 * while saveInfo and getInfo write three launch flags to the "app" preferences and read them back.
 */
package com.pelrerex.pro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.bean.VersionInfo;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.fragment.sleep.LightHelper;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.guide.RestonAutoStartDialog;

import java.util.ArrayList;
import java.util.List;

public class GlobalInfo {

	public static final boolean DEBUG = true;

	public static final VersionInfo appVerInfo = new VersionInfo();
	public static final VersionInfo noxVerInfo = new VersionInfo();
	
	private static final ArrayList<VersionInfo> bleVers = new ArrayList<VersionInfo>();
	/**
	 * Returns the record for a device type, creating and registering one on first request, so
	 * later calls for that type get the same object; the method is synchronized so that two
	 * threads cannot both add an entry for one type.
	 */
	public static synchronized VersionInfo getBleVersion(short type){
		VersionInfo versionInfo = null;
		for (VersionInfo item : bleVers) {
			if(item.deviceType == type){
				versionInfo = item;
				break;
			}
		}
		
		if(versionInfo == null){
			versionInfo = new VersionInfo(type);
			bleVers.add(versionInfo);
		}
		return versionInfo;
		
	}

	/**
	 * Never replaced: setCurrentUserInfo overwrites its fields in place and clearCache empties it,
	 * so references to it stay valid across logins.
	 */
	public static final UserInfo userInfo = new UserInfo();
	public static final SleepHelperConfig sleepConfig = new SleepHelperConfig();
	public static final ArrayList<SleepMusic> sleepMusics = new ArrayList<SleepMusic>();
	public static final ArrayList<SleepMusic> clockMusics = new ArrayList<SleepMusic>();
	public static final ArrayList<SmartClock> clocks = new ArrayList<SmartClock>();
	public static final ArrayList<UserInfo> members = new ArrayList<>();
	public static final ArrayList<UserInfo> friends = new ArrayList<UserInfo>();
	
	public static boolean RESTON_UPGRADING = false;
	
	public static boolean trigger = false;
	public static boolean isClockRing = false;
	public static int screenLight;
	public static boolean chunyu;
	
	// 当前显示所用的语言，用于强制切换语言
	public static String languageAssign = "";
	public static String country = "";

	/**
	 * Copies the profile field by field; bleDevice and nox are overwritten only when the incoming
	 * user has them, so a null there keeps the device already stored. The application is then told
	 * the new user id.
	 */
	public static void setCurrentUserInfo(UserInfo user){
		userInfo.userId = user.userId;
		userInfo.password = user.password;
		userInfo.email = user.email;
		userInfo.nickname = user.nickname;
		userInfo.gender = user.gender;
		userInfo.height = user.height;
		userInfo.weight = user.weight;
		userInfo.birthday = user.birthday;
		userInfo.mobile = user.mobile;
		userInfo.picUrl = user.picUrl;
		
		if(user.bleDevice != null){
			userInfo.bleDevice = user.bleDevice;
		}
		if(user.nox != null){
			userInfo.nox = user.nox;
		}
		
		SleepApplication.getInstance().setCurrentUserMemberID(user.userId);
	}
	
	/**
	 * Linear search by userId, returning null when no friend matches, for example after clearCache
	 * has emptied the list.
	 */
	public static UserInfo getFriend(int userId){
		UserInfo info=null;
		for(UserInfo friend:friends){
			if(friend.userId==userId){
				info=friend;
				break;
			}
		}
		return info;
	}
	
	/**
	 * Any type other than SleepHelper searches clockMusics; returns the first entry whose id
	 * matches, or null.
	 */
	public static SleepMusic getMusic(SleepConfig.MusicType type, short musicId){
		SleepMusic music = null;
		List<SleepMusic> list = type==SleepConfig.MusicType.SleepHelper ? sleepMusics:clockMusics;
		for (SleepMusic item : list) {
			if(item.id == musicId){
				music = item;
				break;
			}
		}
		return music;
	}
	
	public static class LightAction{
		public static final byte ON = 1;
		public static final byte OFF = 0;
		public static final byte INVALID = -1;
	}
	
	public static final byte WAKE = 25;
	public static final byte LIGHT_SLEEP = 50;
	public static final byte MID_SLEEP = 75;
	public static final byte DEEP_SLEEP = 100;
	
	public static class MusicAction{
		public static final byte START = 1;
		public static final byte STOP = 0;
		public static final byte PAUSE = 2;
		public static final byte INVALID = -1;
	}

	public static class SleepHelperAction{
		public static final byte START = 0;
		public static final byte RESTART = 1;
		public static final byte STOP = 2;
		public static final byte PAUSE = 3;
		public static final byte RESUME = 4;
		public static final byte SLOW_STOP = 5;//慢停止
	}

	public static final int UNIT_TYPE_HEIGHT_CM=1;
	public static final int UNIT_TYPE_HEIGHT_FT_IN=2;
	
	public static final int UNIT_TYPE_WEIGHT_KG=1;
	public static final int UNIT_TYPE_WEIGHT_LB=2;
	
	public static final byte TempUnit_C=1;
	public static final byte TempUnit_F=2;

	/**
	 * Clears only the user-related caches and resets the friend request count and ignoreUpgrade;
	 * clocks, sleepConfig, the per-device version records and the persisted launch flags are left
	 * as they are.
	 */
	public static void clearCache(){
		userInfo.clear();
		sleepMusics.clear();
		clockMusics.clear();
		members.clear();
		friends.clear();
		mFriendReqCount = 0;
		ignoreUpgrade = false;
	}
	
	public static boolean isLaunchNOX = false;
	public static boolean isLaunchAPP = false;
	
	/**
	 * Writes the three flags with commit(), which stores them synchronously before returning; the
	 * preferences and editor are kept in the static fields below.
	 */
	public static void saveInfo(Context context){
		sharedPreferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		editor.putBoolean("isLaunchNOX", isLaunchNOX);
		editor.putBoolean("isLaunchAPP", isLaunchAPP);
		editor.putBoolean("trigger", trigger);
		editor.commit();
	}
	
	/**
	 * Each flag falls back to false when it has never been saved, so call this before reading the
	 * flags if the stored values matter.
	 */
	public static void getInfo(Context context){
		sharedPreferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		isLaunchNOX = sharedPreferences.getBoolean("isLaunchNOX", false);
		isLaunchAPP = sharedPreferences.getBoolean("isLaunchAPP", false);
		trigger = sharedPreferences.getBoolean("trigger", false);
	}
	
	/**
	 * Shared by saveInfo and getInfo and reassigned on each call.
	 */
	static SharedPreferences sharedPreferences;
	static SharedPreferences.Editor editor;
	public static int mFriendReqCount = 0;
	public static int mUnReadMessage = 0;

	/**
	 * 是否有新的好友请求
	 */
	public static boolean mHaveNewFriendRequest = false;

	//系统是否是惊喜睡眠
	public static boolean sleepSystem =false;
	
	public static String wenjuan;
	
	public static LightHelper.DeviceWorkModel workModel;
	
	public static String lastUseNoxId;  // 上次使用过的nox
	public static String lastUseNoxName;
	/**
	 * 忽略此版本更新
	 */
	public static boolean ignoreUpgrade = false;
	/**
	 * reston自动开机弹窗
	 */
	public static RestonAutoStartDialog restonAutoStartDialog;
	
}
