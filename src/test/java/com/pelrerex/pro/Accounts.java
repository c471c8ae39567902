package com.pelrerex.pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.HttpUtil;
import com.zendario.pelrerex.R;

/** Test helpers for accounts: fresh accounts on the web stub, posts, the shown tip, the next screen. */
public final class Accounts {
	private Accounts() {
	}

	/** Registers a fresh e-mail on the web stub (the session is then that account's) and returns it. */
	public static String register(String pwd) throws Exception {
		String email = "u" + System.nanoTime() + "@example.com";
		HttpUtil.clearCookie();
		post(WebUrlConfig.URL_REGIST, "username", email, "type", "1", "password", pwd, "password2", pwd);
		return email;
	}

	/** Posts through the app's web client and returns data; fails on a status other than 0. */
	public static Object post(String url, String... kv) throws Exception {
		HashMap<String, String> args = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			args.put(kv[i], kv[i + 1]);
		}
		JSONObject json = new JSONObject(HttpUtil.sendPost(url, args));
		assertEquals(json.toString(), 0, json.optInt("status"));
		return json.opt("data");
	}

	/** The message of the dialog on top, once one shows within ms. */
	public static String tip(long ms) throws InterruptedException {
		Stubs.idle(ms, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.tv_msg) != null;
		});
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || d.findViewById(R.id.tv_msg) == null ? null : String.valueOf(((TextView) d.findViewById(R.id.tv_msg)).getText());
	}

	/** The next activity the app starts within ms, or null. */
	public static Intent next(long ms) throws InterruptedException {
		Stubs.idle(ms, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
