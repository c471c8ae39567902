/*
 * Stores the auto-start schedule for each user both locally and on the server. Local values live
 * in the "app" preferences under "autoStart_" plus the current user id, with a matching "_needSyc"
 * flag. saveConfig2Server posts the schedule in a background task and afterwards always saves it
 * locally, marking it for sync when the post failed. Every method reads GlobalInfo.userInfo, so a
 * user must be loaded before any call.
 */
package com.pelrerex.pro.ui.help;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelrerex.pro.bean.AutoStart;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoStartHelper {
	private final static String TAG = AutoStartHelper.class.getSimpleName();

	/**
	 * Returns at once; the result arrives on the main thread through callback, which may be null.
	 */
	public static void saveConfig2Server(AutoStart autoStart, SleepCallBack callback) {
		new SaveConfigTask(autoStart, callback).execute();
	}

	public static void saveConfig2Local(AutoStart autoStart) {
		SharedPreferences loginPref = SleepApplication.getInstance().getSharedPreferences("app",
				Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		// Keyed by user id: for example, user 42 is stored under "autoStart_42", so switching
		// users never reads another user's schedule.
		loginPref.edit().putString("autoStart_" + userId, autoStart.getJson()).commit();
	}

	public static boolean isConfigNeedSync() {
		SharedPreferences loginPref = SleepApplication.getInstance().getSharedPreferences("app",
				Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		// Defaults to false when nothing was ever recorded for this user.
		return loginPref.getBoolean("autoStart_" + userId + "_needSyc", false);
	}

	public static void setConfigNeedSync(boolean needSync) {
		SharedPreferences loginPref = SleepApplication.getInstance().getSharedPreferences("app",
				Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		loginPref.edit().putBoolean("autoStart_" + userId + "_needSyc", needSync).commit();
	}

	public static void clearLocalConfig() {
		SharedPreferences loginPref = SleepApplication.getInstance().getSharedPreferences("app",
				Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		loginPref.edit().remove("autoStart_" + userId).commit();
	}

	public static AutoStart getLocalConfig() {
		SharedPreferences loginPref = SleepApplication.getInstance().getSharedPreferences("app",
				Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		// Returns null both when nothing is saved and when the saved JSON cannot be parsed.
		String json = loginPref.getString("autoStart_" + userId, null);
		try {
			if (!TextUtils.isEmpty(json)) {
				return JsonParser.parseAutoStart(new JSONObject(json));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static class SaveConfigTask extends AsyncTask<Void, Void, Boolean> {
		private AutoStart autoStart;
		private SleepCallBack callback;

		public SaveConfigTask(AutoStart autoStart, SleepCallBack callback) {
			this.autoStart = autoStart;
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Without a bound device the task reports failure, which still leads to a local save
			// and a need-sync mark in onPostExecute.
			if (null == GlobalInfo.userInfo.bleDevice) {
				return false;
			}
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("flag", String.valueOf(autoStart.enable));
			args.put("weekday", String.valueOf(autoStart.getWeekRepeat()));
			String url;
			// Device type 10 uses the auto-sleep endpoint with start and end times and an explicit
			// deviceType; every other type sends only a start hour and minute.
			if (GlobalInfo.userInfo.bleDevice.deviceType == 10) {
				url = WebUrlConfig.URL_SET_AUTO_SLEEP;
				args.put("startHour", String.valueOf(autoStart.hour));
				args.put("startMinute", String.valueOf(autoStart.minute));
				args.put("endHour", String.valueOf(autoStart.endHour));
				args.put("endMinute", String.valueOf(autoStart.endMinute));
				args.put("deviceType", String.valueOf(10));
			} else {
				url = WebUrlConfig.URL_SET_AUTO_START_CONFIG;
				args.put("hour", String.valueOf(autoStart.hour));
				args.put("minute", String.valueOf(autoStart.minute));
			}
			try {
				String res = HttpUtil.sendPost(url, args);
				LogUtil.showMsg(TAG + " setAutoStart res:" + res);
				if (null != res) {
					JSONObject json = new JSONObject(res);
					// optInt gives 0 when "status" is missing, so a JSON reply without that key
					// counts as success.
					if (json.optInt("status") == 0) {
						return true;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A null reply, a nonzero status or any network or parse exception ends here as
			// failure.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The local copy is written whatever the outcome, so getLocalConfig returns the new
			// schedule even when the server did not accept it.
			AutoStartHelper.saveConfig2Local(autoStart);
			if (result) {
				setConfigNeedSync(false);
			} else {
				setConfigNeedSync(true);
			}
			if (null != callback) {
				// 0 signals success and 256 failure; the second argument is always null.
				callback.sleepCallBack(result ? 0 : 256, null);
			}
		}
	}

}
