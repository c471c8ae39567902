package com.pelrerex.pro.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An account: the logged-in user, a member or a friend. getJsonString gives the same JSON shape
 * the server sends, so JsonParser.parseUserInfo reads it back.
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public int userId;
	public String email;
	public String nickname;
	public String remarkname;
	public int gender;
	public int height;
	public int weight;
	public String birthday;
	public String mobile;
	public String picUrl;
	public String password;
	public BleDevice bleDevice;
	public Nox nox;
	public NoxClockSleep noxClockSleep = new NoxClockSleep();
	public ArrayList<ThirdPlatform> platforms = new ArrayList<ThirdPlatform>();
	/** 1 friend, 2 member */
	public int userGroup;
	/** SleepConfig relationship: 0 none, 1 invited, 2 wait, 3 ignore, 4 friend, 5 deleted */
	public int relationShip;
	public int heightUnitType;
	public int weightUnitType;

	/**
	 * The remark name given to a friend, else the nickname.
	 */
	public String getDisplayName() {
		return TextUtils.isEmpty(remarkname) ? nickname : remarkname;
	}

	public String getJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("userId", userId);
			json.put("email", email);
			json.put("nickname", nickname);
			json.put("remarkName", remarkname);
			json.put("gender", gender);
			json.put("height", height);
			json.put("weight", weight);
			json.put("birthday", birthday);
			json.put("mobile", mobile);
			json.put("avatar", picUrl);
			if (nox != null) {
				json.put("deviceId", nox.deviceId);
			} else if (bleDevice != null) {
				json.put("deviceId", bleDevice.deviceId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public void clear() {
		userId = 0;
		email = null;
		nickname = null;
		remarkname = null;
		gender = 0;
		height = 0;
		weight = 0;
		birthday = null;
		mobile = null;
		picUrl = null;
		password = null;
		bleDevice = null;
		nox = null;
		noxClockSleep = new NoxClockSleep();
		platforms.clear();
		userGroup = 0;
		relationShip = 0;
		heightUnitType = 0;
		weightUnitType = 0;
	}

	/**
	 * A third-party account (e.g. a social login) linked to the user.
	 */
	public static class ThirdPlatform implements Serializable {

		private static final long serialVersionUID = 1L;

		public String account;
		public String createTime;
		public String nickname;
		public String otherInfo;
		public int platform;
		public String uid;
		public int userId;
	}
}
