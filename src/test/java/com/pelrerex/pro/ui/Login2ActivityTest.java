package com.pelrerex.pro.ui;

import static com.pelrerex.pro.Accounts.next;
import static com.pelrerex.pro.Accounts.post;
import static com.pelrerex.pro.Accounts.register;
import static com.pelrerex.pro.Accounts.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.zendario.pelrerex.R;

/** Log in, offline login, forgot password and the hidden server settings. */
@RunWith(RobolectricTestRunner.class)
public class Login2ActivityTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		app = RuntimeEnvironment.getApplication();
	}

	private SharedPreferences user() {
		return app.getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	private Login2Activity logIn(String email, String pwd) {
		Login2Activity a = Robolectric.buildActivity(Login2Activity.class).setup().get();
		((EditText) a.findViewById(R.id.et_login_email)).setText(email);
		((EditText) a.findViewById(R.id.et_login_pwd)).setText(pwd);
		a.findViewById(R.id.btn_login).performClick();
		return a;
	}

	@Test
	public void loginStoresWhatTheServerHoldsAndOpensMain() throws Exception {
		String email = register("secret1");
		logIn(email, "secret1");
		assertEquals(MainActivity.class.getName(), next(10000).getComponent().getClassName());
		assertEquals(email, user().getString("account", ""));
		assertEquals(email, GlobalInfo.userInfo.email);
		assertEquals(email.split("@")[0], GlobalInfo.userInfo.nickname);
		assertTrue(user().getString("userInfo", "").contains(email));
		assertEquals("[]", user().getString("deviceInfo", null));
		assertEquals(5, GlobalInfo.sleepMusics.size());
	}

	@Test
	public void aWrongPasswordIsRefusedWithTheAppsMessage() throws Exception {
		String email = register("secret1");
		logIn(email, "secret2");
		assertEquals(app.getString(R.string.login_fail), tip(5000));
		assertNull(next(500));
		assertFalse(email.equals(user().getString("account", "")));
	}

	@Test
	public void anEmptyProfileIsFilledInFirst() throws Exception {
		String email = register("secret1");
		post(WebUrlConfig.URL_EDIT_USERINFO, "nickname", "");
		logIn(email, "secret1");
		Intent next = next(10000);
		assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("login", next.getStringExtra("from"));
	}

	@Test
	public void autoLoginFallsBackOfflineExceptOnAWrongPassword() throws Exception {
		String email = register("secret1");
		String userInfo = "{\"userId\":7,\"email\":\"" + email + "\",\"nickname\":\"Kept\",\"gender\":2,\"height\":160,\"weight\":50}";
		user().edit().putString("account", email).putString("password", "secret1").putString("userInfo", userInfo).commit();
		String url = WebUrlConfig.URL_LOGIN;
		WebUrlConfig.URL_LOGIN = "http://127.0.0.1:1/pro/account/login"; // the server is down
		try {
			Robolectric.buildActivity(Login2Activity.class).setup();
			assertEquals(MainActivity.class.getName(), next(10000).getComponent().getClassName());
			assertEquals("Kept", GlobalInfo.userInfo.nickname);
		} finally {
			WebUrlConfig.URL_LOGIN = url;
		}

		user().edit().putString("password", "secret2").commit();
		Robolectric.buildActivity(Login2Activity.class).setup();
		assertEquals(app.getString(R.string.login_fail), tip(5000));
		assertNull(next(500));
	}

	@Test
	public void forgotPasswordSetsANewOneWithTheMailedCode() throws Exception {
		String email = register("oldpass1");
		Login2Activity a = forgot(email);
		assertEquals(app.getString(R.string.reset_pwd_msg), tip(5000));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		Stubs.idle(1500, null);
		step(a, Stubs.mailedCode(email));
		step(a, "newpass1");
		assertEquals(app.getString(R.string.change_pwd_success), tip(5000));

		HttpUtil.clearCookie();
		post(WebUrlConfig.URL_LOGIN, "username", email, "password", "newpass1");
	}

	@Test
	public void anUnknownEmailOrAWrongCodeIsRefused() throws Exception {
		forgot("nobody" + System.nanoTime() + "@example.com");
		assertEquals(app.getString(R.string.account_not_exists), tip(5000));

		String email = register("oldpass1");
		Login2Activity a = forgot(email);
		tip(5000);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		Stubs.idle(1500, null);
		String code = Stubs.mailedCode(email);
		step(a, (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
		step(a, "newpass1");
		assertEquals(app.getString(R.string.change_pwd_fail), tip(5000));
		HttpUtil.clearCookie();
		post(WebUrlConfig.URL_LOGIN, "username", email, "password", "oldpass1");
	}

	@Test
	public void tenQuickTapsOnTheTitleOpenTheServerSettings() throws Exception {
		Login2Activity a = Robolectric.buildActivity(Login2Activity.class).setup().get();
		View title = a.findViewById(R.id.tv_login_title);
		for (int i = 0; i < 9; i++) {
			title.performClick();
		}
		Stubs.idle(2500, null); // too slow: the count starts again
		title.performClick();
		assertNull(ShadowDialog.getLatestDialog());
		for (int i = 0; i < 9; i++) {
			title.performClick();
		}
		Dialog d = ShadowDialog.getLatestDialog();
		String host = WebUrlConfig.SERVER_HOST;
		try {
			((EditText) d.findViewById(R.id.et_webUrl)).setText("http://webapi.test.vendor.example");
			d.findViewById(R.id.btn_save).performClick();
			assertEquals("http://webapi.test.vendor.example", app.getSharedPreferences("TestModel", 0).getString("WebUrl", ""));
			assertEquals("http://webapi.test.vendor.example/pro/account/login", WebUrlConfig.URL_LOGIN);
			assertEquals(SplashActivity.class.getName(), next(1000).getComponent().getClassName());
		} finally {
			WebUrlConfig.SERVER_HOST = host;
			WebUrlConfig.initWebUrl();
		}
	}

	/** Opens the forgot-password view and asks for a check code for email. */
	private Login2Activity forgot(String email) throws InterruptedException {
		Login2Activity a = Robolectric.buildActivity(Login2Activity.class).setup().get();
		a.findViewById(R.id.tv_forget_pwd).performClick();
		Stubs.idle(1500, null);
		step(a, email);
		return a;
	}

	private void step(Login2Activity a, String input) throws InterruptedException {
		((EditText) a.findViewById(R.id.et_input)).setText(input);
		a.findViewById(R.id.btn_ok).performClick();
		Stubs.idle(1500, null);
	}
}
