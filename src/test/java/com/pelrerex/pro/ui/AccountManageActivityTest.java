package com.pelrerex.pro.ui;

import static com.pelrerex.pro.Accounts.post;
import static com.pelrerex.pro.Accounts.register;
import static com.pelrerex.pro.Accounts.tip;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.zendario.pelrerex.R;

/** The account screen changes the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountManageActivityTest {
	private String email;
	private AccountManageActivity a;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		email = register("secret1");
		GlobalInfo.userInfo.email = email;
		a = Robolectric.buildActivity(AccountManageActivity.class).setup().get();
	}

	private String change(String old, String pwd, String confirm) throws InterruptedException {
		((EditText) a.findViewById(R.id.et_old_pwd)).setText(old);
		((EditText) a.findViewById(R.id.et_new_pwd)).setText(pwd);
		((EditText) a.findViewById(R.id.et_confirm_pwd)).setText(confirm);
		a.findViewById(R.id.btn_ok).performClick();
		return tip(5000);
	}

	@Test
	public void theNewPasswordReplacesTheOldOne() throws Exception {
		assertEquals(email, ((TextView) a.findViewById(R.id.tv_account)).getText().toString());
		assertEquals(a.getString(R.string.change_pwd_success), change("secret1", "secret9", "secret9"));
		assertEquals("secret9", a.getSharedPreferences("user", Context.MODE_PRIVATE).getString("password", ""));
		HttpUtil.clearCookie();
		post(WebUrlConfig.URL_LOGIN, "username", email, "password", "secret9");
	}

	@Test
	public void theFormAndTheCurrentPasswordAreChecked() throws Exception {
		assertEquals(a.getString(R.string.old_pwd_empty), change("", "secret9", "secret9"));
		assertEquals(a.getString(R.string.pwd_less_6), change("secret1", "abc", "abc"));
		assertEquals(a.getString(R.string.two_pwd_diff), change("secret1", "secret9", "secret8"));
		assertEquals("The current password is wrong", change("secret2", "secret9", "secret9"));
		HttpUtil.clearCookie();
		post(WebUrlConfig.URL_LOGIN, "username", email, "password", "secret1");
	}
}
