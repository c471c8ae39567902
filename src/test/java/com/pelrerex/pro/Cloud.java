package com.pelrerex.pro;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import android.content.Context;

import com.google.gson.Gson;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.HistoryDwon_Data_bean;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.TimeUtill;

/**
 * Nights a bed device sent straight to the web stub (summary and per-minute detail, no analysis), as the history
 * download finds them; a new phone; and a fresh account for tests.
 */
public final class Cloud {
	private Cloud() {
	}

	/** Start step {@code sleep <e-mail> <password> <count>}: that user's device sends that many nights up to last night. */
	static void step(Start start, String[] p) throws Exception {
		String[] a = p[2].split("\\s+");
		System.out.println("  " + upload(p[1], a[0], nights(user(p[1], a[0]), Integer.parseInt(a[1]))));
	}

	/** Registers email on the web stub through the app's HttpUtil and makes it the logged-in user. */
	public static int account(String email) throws Exception {
		HttpUtil.clearCookie();
		Map<String, String> args = new HashMap<String, String>();
		args.put("username", email);
		args.put("password", "secret1");
		args.put("password2", "secret1");
		JSONObject data = new JSONObject(HttpUtil.sendPost(WebUrlConfig.URL_REGIST, args)).getJSONObject("data");
		GlobalInfo.userInfo.userId = data.getInt("userId");
		// kept as the app keeps a login, so HttpUtil logs in again if a concurrent call drops the session
		SleepApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("account", email)
				.putString("password", "secret1").commit();
		SleepApplication.getInstance().setCurrentUserMemberID(0);
		return GlobalInfo.userInfo.userId;
	}

	/** Device nights of the member, the last one last night; the first is cut short to minutes when given. */
	public static List<HistoryDwon_Data_bean> nights(int member, int count, int... minutes) {
		List<HistoryDwon_Data_bean> list = new ArrayList<HistoryDwon_Data_bean>();
		for (int d = count; d >= 1; d--) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, -d);
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, d * 13 % 60);
			int start = (int) (c.getTimeInMillis() / 1000 / 60 * 60), n = d == count && minutes.length > 0 ? minutes[0] : 380 + d * 29 % 120;
			int[] heart = new int[n], breath = new int[n], status = new int[n], motion = new int[n];
			for (int i = 0; i < n; i++) {
				double cycle = Math.sin(2 * Math.PI * i / (80 + d % 25));
				boolean out = i > n / 2 && i <= n / 2 + d % 4 * 4, restless = i < 20 || i > n - 15 || (i + d * 11) % 89 < 3;
				heart[i] = out ? 0 : (int) Math.round(59 + 5 * cycle + (restless ? 9 : 0));
				breath[i] = out ? 0 : (int) Math.round(14 + 2 * cycle + (restless ? 2 : 0));
				status[i] = out ? 5 : 0;
				motion[i] = out ? 0 : restless ? 2 + (i + d) % 5 : (int) Math.max(0, Math.round(cycle));
			}
			HistoryDwon_Data_bean rec = new HistoryDwon_Data_bean();
			rec.setSummary(new Summary());
			rec.getSummary().setMemberId(member);
			rec.getSummary().setStartTime(start);
			rec.getSummary().setTimezone(TimeUtill.GetTimeZone() * 3600);
			rec.getSummary().setTimeStep((short) 60);
			rec.getSummary().setRecordCount(n);
			rec.getSummary().setSource(1);
			rec.setDetail(new Detail());
			rec.getDetail().setStartTime(start);
			rec.getDetail().setHeartRate(heart);
			rec.getDetail().setBreathRate(breath);
			rec.getDetail().setStatus(status);
			rec.getDetail().setStatusValue(motion);
			list.add(rec);
		}
		return list;
	}

	/**
	 * Start step {@code newphone}: the app as freshly installed on a new phone, without its database and settings
	 * files; its process starts anew.
	 */
	public static void newPhone() {
		SleepApplication app = SleepApplication.getInstance();
		app.deleteDatabase("sleep2.db");
		for (String f : new File(app.getApplicationInfo().dataDir, "shared_prefs").list()) {
			app.deleteSharedPreferences(f.replaceAll("\\.xml$", ""));
		}
		app.onCreate();
	}

	/** The user id of email, as its device logs in to the web stub. */
	public static int user(String email, String pwd) throws Exception {
		String login = SocialSteps.post(email, pwd, "/account/login", "username=" + email + "&password=" + pwd);
		return new JSONObject(login).getJSONObject("data").getJSONObject("user").getInt("userId");
	}

	/** Posts records to the history upload as the device of email does, with its own session; returns the reply. */
	public static String upload(String email, String pwd, List<HistoryDwon_Data_bean> records) throws Exception {
		return SocialSteps.post(email, pwd, "/data/history/upload", "historyList=" + new Gson().toJson(records));
	}
}
