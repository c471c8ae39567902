/*
 * Turns server JSON into the app's beans and fills the shared GlobalInfo state. Single-object
 * parsers (user, platform, music, clock, reminders, helper config) build and return a fresh bean.
 * The array methods loop over a JSONArray and call those parsers for each element, then either
 * store the results in GlobalInfo lists or return a new list. parseNoxInfo, parsePlatforms and
 * parseDeviceInfo write into GlobalInfo.userInfo directly, so it must be set before they run.
 * Missing keys mostly fall back to the org.json opt defaults of 0 or an empty string.
 */
package com.pelrerex.pro.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelrerex.pro.bean.AutoStart;
import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bean.Nox;
import com.pelrerex.pro.bean.NoxClockSleep;
import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.bean.VersionInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.AutoStartHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json解析工具类
 */
public class JsonParser {

	/**
	 * Reads the envelope's status. Because optInt yields 0 for a missing key, a response without
	 * status is treated like status 0 and its data boolean is returned. Any other status gives
	 * false, and malformed JSON throws.
	 */
	public static boolean parseBooleanRes(String res) throws JSONException {
		JSONObject jobj = new JSONObject(res);
		int status = jobj.optInt("status");
		if(status == 0){
			return jobj.optBoolean("data");
		}
		return false;
	}
	
	/**
	 * Returns true only when the api field equals SERVER_HOST. Otherwise it calls changeURLArgs
	 * with type 8 for SERVER_HOST_CHINA, or 10 for any other value, and returns false. A missing
	 * api key is caught and also returns false, without switching.
	 */
	public static boolean parseServerInfo(JSONObject jobj){
		try {
			String api = jobj.getString("api");
			if(api.equals(WebUrlConfig.SERVER_HOST)){
				return true;
			}
			int type = 10;
			if(api.equals(WebUrlConfig.SERVER_HOST_CHINA)){
				type = 8;
			}
			TestModelUtils testModel = new TestModelUtils(null);
			testModel.changeURLArgs(type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static UserInfo parseUserInfo(JSONObject jobj) {
		Log.e("JsonParser", "parseUserInfo========== json = " + jobj.toString());
		UserInfo user = new UserInfo();
		// userId wins over memberId when both are present; with neither, userId keeps the bean's
		// default.
		if (jobj.has("userId")) {
			user.userId = jobj.optInt("userId");
		} else if (jobj.has("memberId")) {
			user.userId = jobj.optInt("memberId");
		}
		String devId = jobj.optString("deviceId");
		// The id picks the bean, checked in this order: Z1 ids become a BLE device of type 1, Z2
		// ids type 9, pillow ids type 3, and any other non-empty id is stored as a Nox. An empty
		// id sets neither.
		if(!TextUtils.isEmpty(devId)){
			if(SleepUtil.checkRestOnZ1(devId)){
				user.bleDevice = new BleDevice();
				user.bleDevice.deviceId = devId;
				user.bleDevice.deviceType = 1;
			}else if(SleepUtil.checkRestOnZ2(devId)){
				user.bleDevice = new BleDevice();
				user.bleDevice.deviceId = devId;
				user.bleDevice.deviceType = 9;
			} else if(SleepUtil.checkPillowID(devId)){
				user.bleDevice = new BleDevice();
				user.bleDevice.deviceId = devId;
				user.bleDevice.deviceType = 3;
			}else{
				user.nox = new Nox();
				user.nox.deviceId = devId;
			}
		}
		user.email = jobj.optString("email");
		user.nickname = jobj.optString("nickname");
		user.remarkname = jobj.optString("remarkName");
		user.gender = jobj.optInt("gender");
		user.height = jobj.optInt("height");
		user.weight = jobj.optInt("weight");
		user.birthday = jobj.optString("birthday");
		user.mobile = jobj.optString("mobile");
		String url = jobj.optString("avatar");
		// Relative avatar paths get the photo host prefix, so "a/b.jpg" becomes URL_PHOTO_LITE +
		// "a/b.jpg". Values starting with http, and empty values, are kept as they are.
		if(!TextUtils.isEmpty(url)){
			if(!url.startsWith("http")){
				url = WebUrlConfig.URL_PHOTO_LITE + url;
			}
		}
		user.picUrl = url;
		return user;
	}
	
	/**
	 * Updates the global NoxClockSleep in place and returns that same object, or null when it does
	 * not exist yet.
	 */
	public static NoxClockSleep parseNoxInfo(JSONObject jobj){
		NoxClockSleep noxClockSleep = GlobalInfo.userInfo.noxClockSleep;
		if(noxClockSleep == null || jobj == null){
			return noxClockSleep;
		}
		int sleepFlag = jobj.optInt("sleepFlag", 0);
		// sleepFlag 0 leaves the alarm fields untouched, 2 disables the alarm, and any other
		// nonzero value enables it.
		if(sleepFlag != 0){//睡前鬧鐘
			noxClockSleep.isClockSleep = (sleepFlag != 2);
			String startTime = jobj.optString("sleepStarttime", "");
			String endTime = jobj.optString("sleepEndtime", "");
			// Both times must be "H:M" with byte-range parts: "22:30" gives hour 22 and minute 30,
			// while an empty or colon-less string throws.
			noxClockSleep.startHour = Byte.parseByte(startTime.split(":")[0]);
			noxClockSleep.startMinute = Byte.parseByte(startTime.split(":")[1]);
			noxClockSleep.endHour = Byte.parseByte(endTime.split(":")[0]);
			noxClockSleep.endMinute = Byte.parseByte(endTime.split(":")[1]);
		}
		noxClockSleep.wifi = jobj.optString("wifiName", "");
		return noxClockSleep;
	}
	
	public static UserInfo.ThirdPlatform parsePlatform(JSONObject object) {
		UserInfo.ThirdPlatform platform = new UserInfo.ThirdPlatform();
		platform.account = object.optString("account");
		platform.createTime = object.optString("createTime");
		platform.nickname = object.optString("nickname");
		platform.otherInfo = object.optString("otherInfo");
		platform.platform = object.optInt("platform");
		platform.uid = object.optString("uid");
		platform.userId = object.optInt("userId");
		return platform;
	}

	/**
	 * Clears GlobalInfo.friends first, so a null array leaves it empty, and tags each entry with
	 * userGroup 1. parseMembers does the same for members with group 2.
	 */
	public static void parseFriends(JSONArray jfriends) {
		GlobalInfo.friends.clear();
		int len = jfriends == null ? 0 : jfriends.length();
		for (int i = 0; i < len; i++) {
			JSONObject jobj = jfriends.optJSONObject(i);
			UserInfo f = parseUserInfo(jobj);
			f.userGroup = 1;
			GlobalInfo.friends.add(f);
		}
	}

	public static void parseMembers(JSONArray jMembers) {
		GlobalInfo.members.clear();
		int len = jMembers == null ? 0 : jMembers.length();
		for (int i = 0; i < len; i++) {
			JSONObject jobj = jMembers.optJSONObject(i);
			UserInfo m = parseUserInfo(jobj);
			m.userGroup = 2;
			GlobalInfo.members.add(m);
		}
	}

	/**
	 * Replaces the current user's platform list; GlobalInfo.userInfo and its platforms list must
	 * exist.
	 */
	public static void parsePlatforms(JSONArray platformsJArray) {
		GlobalInfo.userInfo.platforms.clear();
		int len = platformsJArray == null ? 0 : platformsJArray.length();
		for (int i = 0; i < len; i++) {
			JSONObject jobj = platformsJArray.optJSONObject(i);
			UserInfo.ThirdPlatform p = parsePlatform(jobj);
			GlobalInfo.userInfo.platforms.add(p);
		}
	}
	
	public static void parseDeviceInfo(String devices) throws JSONException{
		// Resets both device slots and the Nox version before parsing, so an empty string leaves
		// the user with no device.
		GlobalInfo.userInfo.nox = null;
		GlobalInfo.userInfo.bleDevice = null;
		GlobalInfo.noxVerInfo.curVerCode = 0;
		GlobalInfo.noxVerInfo.curVerName = "";
		if(TextUtils.isEmpty(devices)){
			return ;
		}
		JSONArray devArray = new JSONArray(devices);
		int len = devArray == null ? 0 : devArray.length();
		// deviceType 2 fills the Nox slot and every other type fills the BLE slot. A later entry
		// of the same kind replaces an earlier one.
		for (int i = 0; i < len; i++) {
			JSONObject jobj = devArray.getJSONObject(i);
			short deviceType = (short)jobj.optInt("deviceType");
			if (deviceType == 2) {
				GlobalInfo.userInfo.nox = new Nox();
				GlobalInfo.userInfo.nox.deviceId = jobj.optString("deviceId");
				GlobalInfo.userInfo.nox.deviceName = jobj.optString("deviceName");
				// deviceVersion is read twice: "1.5" gives versionCode 1.5f and versionName "1.5".
				// A non-numeric value gives NaN as the code.
				GlobalInfo.userInfo.nox.versionCode = (float)jobj.optDouble("deviceVersion");
				GlobalInfo.userInfo.nox.versionName = jobj.optString("deviceVersion");

				GlobalInfo.userInfo.nox.macAddr = jobj.optString("macAddr");
				// The temperature unit comes from the "user" preferences and defaults to Celsius.
				GlobalInfo.userInfo.nox.tempUnit = (byte)SleepApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE).getInt("tempUnit", GlobalInfo.TempUnit_C);

				GlobalInfo.noxVerInfo.curVerCode = GlobalInfo.userInfo.nox.versionCode;
				GlobalInfo.noxVerInfo.curVerName = GlobalInfo.userInfo.nox.versionName;
			} else {
				GlobalInfo.userInfo.bleDevice = new BleDevice();
				GlobalInfo.userInfo.bleDevice.deviceType = deviceType;
				GlobalInfo.userInfo.bleDevice.deviceId = jobj.optString("deviceId");
				GlobalInfo.userInfo.bleDevice.deviceName = jobj.optString("deviceName");
				GlobalInfo.userInfo.bleDevice.versionCode = (float)jobj.optDouble("deviceVersion");
				GlobalInfo.userInfo.bleDevice.versionName = jobj.optString("deviceVersion");
				// A locally saved auto-start config, when present, replaces the bean's default.
				AutoStart autoStart = AutoStartHelper.getLocalConfig();
				if(autoStart != null){
					GlobalInfo.userInfo.bleDevice.autoStart = autoStart;
				}
			}
		}
		// The BLE version info is updated only when both a Nox and a BLE device were found.
		if(GlobalInfo.userInfo.nox != null && GlobalInfo.userInfo.bleDevice != null){
			VersionInfo verInfo = GlobalInfo.getBleVersion(GlobalInfo.userInfo.bleDevice.deviceType);
			verInfo.curVerCode = GlobalInfo.userInfo.bleDevice.versionCode;
			verInfo.curVerName = GlobalInfo.userInfo.bleDevice.versionName;
		}
	}
	
	public static SleepMusic parseMusic(JSONObject jobj){
		SleepMusic m = new SleepMusic();
		m.id = (short) jobj.optInt("seqid");
		m.format = jobj.optString("format");
		String url = jobj.optString("filePath");
		// Each whitespace character becomes %20 so the path works as a URL, e.g. "rain sound.mp3"
		// gives "rain%20sound.mp3".
		url = url.replaceAll("\\s", "%20");
		m.fileUrl = url;
		m.name = jobj.optString("name");
		m.size = jobj.optInt("size");
		return m;
	}
	
	public static SmartClock parseClock(JSONObject jobj) throws JSONException{
		SmartClock sc = new SmartClock();
		sc.id = jobj.optInt("seqid");
		sc.enable = (byte) jobj.optInt("isOpen");
		sc.cycle = (byte) jobj.optInt("cycle");
		sc.hour = (byte) jobj.optInt("hour");
		sc.minute = (byte) jobj.optInt("minute");
		
		// weekday holds JSON array text. Elements 1 to 7 are copied in reverse, so element 1 lands
		// in repeat[6] and element 7 in repeat[0]; element 0 is ignored.
		String repeatStr = jobj.optString("weekday");
		if(!TextUtils.isEmpty(repeatStr)){
			JSONArray weekdays = new JSONArray(repeatStr);
			for (int i = 1; i <= 7; i++) {
				sc.repeat[7-i] = (byte)weekdays.optInt(i);
			}
		}
		sc.musicId = (short) jobj.optInt("musicSeqid");		
		sc.volume = (byte) jobj.optInt("volum");
		// Any nonzero light intensity turns the light reminder on.
		sc.lightRemind = jobj.optInt("lightIntensity") == 0 ? false : true;
		sc.remindTimeRange = (byte) jobj.optInt("smartOffset");
		sc.greedyTime = (byte) jobj.optInt("lazy");
		return sc;		
	}
	
	
	public static BaseClock parseSleepRemind(JSONObject jobj){
		BaseClock sleepRemind = new BaseClock();
		sleepRemind.enable = (byte) jobj.optInt("flag");
		
		// weekday is a bitmask read from the lowest bit up: 5 is "101", giving repeat[0]=1,
		// repeat[1]=0 and repeat[2]=1, and higher entries are left untouched. The number of binary
		// digits must fit the repeat array.
		int repeatInt = jobj.optInt("weekday");
		String repeatStr = Integer.toBinaryString(repeatInt);
		for (int i = 0; i < repeatStr.length(); i++) {
			sleepRemind.repeat[i] = Byte.valueOf(String.valueOf(repeatStr.charAt(repeatStr.length() - 1 - i)));
		}
		sleepRemind.hour = (byte) jobj.optInt("hour");
		sleepRemind.minute = (byte) jobj.optInt("minute");
		return sleepRemind;
	}
	
	public static AutoStart parseAutoStart(JSONObject jobj){
		AutoStart autoStart = new AutoStart();
		autoStart.enable = (byte) jobj.optInt("flag");
		
		// Same lowest-bit-first bitmask decoding as parseSleepRemind.
		int repeatInt = jobj.optInt("weekday");
		String repeatStr = Integer.toBinaryString(repeatInt);
		for (int i = 0; i < repeatStr.length(); i++) {
			autoStart.repeat[i] = Byte.valueOf(String.valueOf(repeatStr.charAt(repeatStr.length() - 1 - i)));
		}
		
		byte hour;
		byte minute;
		// Accepts both key styles, each checked separately: hour and minute take priority, with
		// startHour and startMinute as the fallback.
		if(jobj.has("hour")){
			hour = (byte) jobj.optInt("hour");
		}else{
			hour = (byte) jobj.optInt("startHour");
		}
		
		if(jobj.has("minute")){
			minute = (byte) jobj.optInt("minute");
		}else{
			minute = (byte) jobj.optInt("startMinute");
		}
		autoStart.hour = hour;
		autoStart.minute = minute;
		
		autoStart.endHour = (byte) jobj.optInt("endHour");
		autoStart.endMinute = (byte) jobj.optInt("endMinute");
		
		return autoStart;
	}
	
	public static SleepHelperConfig parseSleepHelperConfig(JSONObject jobj){
		SleepHelperConfig config = new SleepHelperConfig();
		// flag defaults to enabled (1) when the key is absent.
		config.enable = jobj.optInt("flag", 1);
		config.musicFlag = jobj.optInt("musicFlag");
		config.musicId = (short) jobj.optInt("musicSeqid");
		int value = jobj.optInt("volum");
		config.volume = value;
		value = jobj.optInt("lightIntensity");
		// A light intensity of 0, or a missing one, is replaced by 30.
		value = (value == 0 ? 30 : value);
		config.light = value;
		
		// The duration is 10 minutes when smartStopFlag is 1, or when aidingTime is 0 or absent.
		if(jobj.optInt("smartStopFlag") == 1){
			config.continueTime = 10;
		}else{
			int timeMinute = jobj.optInt("aidingTime");
			config.continueTime = timeMinute == 0 ? 10 : timeMinute;
		}
		String rgb = jobj.optString("lightRGB");
		// Only a comma list of exactly three parts is applied: "255,0,128" gives R 255, G 0 and B
		// 128. A non-numeric part throws NumberFormatException.
		if(!TextUtils.isEmpty(rgb) && rgb.indexOf(",") != -1){
			String[] rgbs = rgb.split(",");
			if(rgbs.length == 3){
				config.lightR = Integer.valueOf(rgbs[0]);
				config.lightG = Integer.valueOf(rgbs[1]);
				config.lightB = Integer.valueOf(rgbs[2]);
			}
		}
		config.lightW = jobj.optInt("lightW");
		return config;
	}

	// --------------------------music&&clock--------------
	public static void parseSleepMusic(JSONArray musicArray) {
		// Appends to GlobalInfo.sleepMusics without clearing it, so a second call adds the entries
		// again. parseSleepMusic2 instead returns a new list and leaves the global untouched.
		int len2 = musicArray == null ? 0 : musicArray.length();
		for (int i = 0; i < len2; i++) {
			JSONObject jobj = musicArray.optJSONObject(i);
			SleepMusic m = parseMusic(jobj);
			GlobalInfo.sleepMusics.add(m);
		}		
		
	}
	public static  ArrayList<SleepMusic>  parseSleepMusic2(JSONArray musicArray) {
		int len2 = musicArray == null ? 0 : musicArray.length();
		ArrayList<SleepMusic> musicSleepLoadList=new ArrayList<SleepMusic>();
		for (int i = 0; i < len2; i++) {
			JSONObject jobj = musicArray.optJSONObject(i);
			SleepMusic m = parseMusic(jobj);
			musicSleepLoadList.add(m);
		}
		return musicSleepLoadList;
	}

	/**
	 * Appends to GlobalInfo.clockMusics without clearing it; parseClockMusic2 builds a separate
	 * list instead.
	 */
	public static void parseClockMusic(JSONArray clockMusicArray) {
		int len2 = clockMusicArray == null ? 0 : clockMusicArray.length();
		for (int i = 0; i < len2; i++) {
			JSONObject jobj = clockMusicArray.optJSONObject(i);
			SleepMusic m = parseMusic(jobj);
			GlobalInfo.clockMusics.add(m);
		}
		
		
	}
	public static ArrayList<SleepMusic> parseClockMusic2(JSONArray clockMusicArray) {
		int len2 = clockMusicArray == null ? 0 : clockMusicArray.length();
		 ArrayList<SleepMusic> musicClockLoadList=new ArrayList<SleepMusic>();
			for (int i = 0; i < len2; i++) {
				JSONObject jobj = clockMusicArray.optJSONObject(i);
				SleepMusic m = parseMusic(jobj);
				musicClockLoadList.add(m);
			}
		return musicClockLoadList;
	}

	/**
	 * Array overload of parseClock: appends each parsed clock to GlobalInfo.clocks without
	 * clearing it.
	 */
	public static void parseClock(JSONArray clockArray) throws JSONException {
		int len2 = clockArray == null ? 0 : clockArray.length();
		for (int i = 0; i < len2; i++) {
			JSONObject jobj = clockArray.optJSONObject(i);
			SmartClock clock = parseClock(jobj);
			GlobalInfo.clocks.add(clock);
		}
		
	}

	/**
	 * Joins with commas and no trailing comma: {1, 2, 3} gives "1,2,3", and an empty array gives
	 * an empty string.
	 */
	public static String replaceArrayWithString(int[] ints) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ints.length; i++) {
			if (i != ints.length - 1) {
				sb.append(ints[i] + ",");
			} else {
				sb.append(ints[i]);
			}
		}
		return sb.toString();

	}

	/**
	 * Inverse of replaceArrayWithString. An empty string gives an empty array, empty parts stay 0
	 * ("1,,3" gives [1, 0, 3]), and split drops trailing empty parts, so "1,2," gives [1, 2].
	 */
	public static int[] replaceStringWithArray(String str) {
		int[] array = new int[0];
		if (str.isEmpty()) {
			return array;
		}
		String[] strings = str.split(",");
		array = new int[strings.length];
		for (int i = 0; i < strings.length; i++) {
			if (!strings[i].isEmpty()) {
				array[i] = Integer.parseInt(strings[i]);
			}
		}
		return array;
	}
	
	
}
