package com.pelrerex.pro;

import static com.pelrerex.pro.Accounts.post;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.widget.EditText;

import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.Login2Activity;
import com.pelrerex.pro.utils.HttpUtil;
import com.zendario.pelrerex.R;

/** Test helpers for friends and messages: other users acting from their own phones, and the app's login. */
public final class Social {
	private Social() {
	}

	/** Signs in as email on the web stub only (another phone); returns the login data. */
	public static JSONObject as(String email) throws Exception {
		HttpUtil.clearCookie();
		return (JSONObject) post(WebUrlConfig.URL_LOGIN, "username", email, "password", "secret1");
	}

	/** from asks to follow to, from its own phone. */
	public static void follow(String from, String to) throws Exception {
		as(from);
		post(WebUrlConfig.URL_ATTENTION_USER, "username", to);
	}

	/** from follows to, who agrees. */
	public static void friends(String from, String to) throws Exception {
		int id = as(from).getJSONObject("user").getInt("userId");
		post(WebUrlConfig.URL_ATTENTION_USER, "username", to);
		as(to);
		post(WebUrlConfig.URL_AGREE_REQUEST, "friendUserId", "" + id);
	}

	/** Logs in through the app's login screen and returns the screen it opens next. */
	public static Intent login(String email) throws Exception {
		HttpUtil.clearCookie();
		Login2Activity a = Robolectric.buildActivity(Login2Activity.class).setup().get();
		((EditText) a.findViewById(R.id.et_login_email)).setText(email);
		((EditText) a.findViewById(R.id.et_login_pwd)).setText("secret1");
		a.findViewById(R.id.btn_login).performClick();
		Intent next = Accounts.next(10000);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return next;
	}
}
