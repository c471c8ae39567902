package com.pelrerex.pro.ui;

import static com.pelrerex.pro.Accounts.next;
import static com.pelrerex.pro.Accounts.post;
import static com.pelrerex.pro.Accounts.register;
import static com.pelrerex.pro.Accounts.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.HttpUtil;
import com.zendario.pelrerex.R;

/** Create an account. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {
	private CreateAccountActivity a;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		a = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
	}

	private String create(String email, String pwd, String confirm, boolean agree) throws InterruptedException {
		((EditText) a.findViewById(R.id.et_account)).setText(email);
		((EditText) a.findViewById(R.id.et_pwd)).setText(pwd);
		((EditText) a.findViewById(R.id.et_confirmpwd)).setText(confirm);
		((CheckBox) a.findViewById(R.id.cb_agree)).setChecked(agree);
		a.findViewById(R.id.btn_create).performClick();
		return tip(5000);
	}

	@Test
	public void registersUploadsTheZoneAndTimeFormatAndOpensTheProfile() throws Exception {
		String email = "new" + System.nanoTime() + "@example.com";
		assertEquals(a.getString(R.string.create_account_success), create(email, "secret1", "secret1", true));
		Intent next = next(5000);
		assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("createAccount", next.getStringExtra("from"));

		HttpUtil.clearCookie();
		post(WebUrlConfig.URL_LOGIN, "username", email, "password", "secret1");
		JSONObject ext = (JSONObject) post(WebUrlConfig.URL_GET_USER_EXT_INFO);
		assertTrue(ext.has("timezone"));
		assertTrue(ext.optInt("timeType") == 12 || ext.optInt("timeType") == 24);
	}

	@Test
	public void theFormIsCheckedAndATakenEmailRefused() throws Exception {
		assertEquals(a.getString(R.string.email_empty), create("", "secret1", "secret1", true));
		assertEquals(a.getString(R.string.email_address_error), create("ann.example.com", "secret1", "secret1", true));
		assertEquals(a.getString(R.string.pwd_less_6), create("ann@example.com", "abc", "abc", true));
		assertEquals(a.getString(R.string.pwd_err), create("ann@example.com", "sec ret1", "sec ret1", true));
		assertEquals(a.getString(R.string.two_pwd_diff), create("ann@example.com", "secret1", "secret2", true));
		assertEquals(a.getString(R.string.not_agree_license), create("ann@example.com", "secret1", "secret1", false));
		String taken = register("secret1");
		assertEquals("This e-mail is already registered", create(taken, "secret1", "secret1", true));
		assertNull(next(2000));
	}

	@Test
	public void aPhoneNumberGetsACheckCode() throws Exception {
		((EditText) a.findViewById(R.id.et_account)).setText("12345");
		a.findViewById(R.id.btn_checkcode).performClick();
		assertEquals(a.getString(R.string.phone_number_error), tip(3000));

		String phone = "1" + String.valueOf(System.nanoTime()).substring(0, 10);
		((EditText) a.findViewById(R.id.et_account)).setText(phone);
		a.findViewById(R.id.btn_checkcode).performClick();
		Button btn = (Button) a.findViewById(R.id.btn_checkcode);
		Stubs.idle(3000, () -> btn.getText().toString().startsWith("-"));
		assertTrue(!btn.isEnabled() && btn.getText().toString().matches("-(30|29|28)s"));
		assertNotNull(Stubs.mailedCode(phone));
	}
}
