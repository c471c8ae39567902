package com.pelrerex.pro.fragment;

import static com.pelrerex.pro.Accounts.next;
import static com.pelrerex.pro.Accounts.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.ui.Login1Activity;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.zendario.pelrerex.R;

/** Logout from the Settings tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	@Test
	public void logoutForgetsTheAccountAndReturnsToLogin1() throws Exception {
		Stubs.start();
		String email = register("secret1");
		GlobalInfo.userInfo.email = email;
		LoginHelper.initDeviceServer();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tabIndex", (byte) 3)).setup().get();
		SharedPreferences user = main.getSharedPreferences("user", Context.MODE_PRIVATE);
		user.edit().putString("account", email).putString("password", "secret1").commit();
		main.findViewById(R.id.btn_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		Intent next = next(2000);
		assertEquals(Login1Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("setting", next.getStringExtra("from"));
		assertTrue(user.getAll().isEmpty());
		assertEquals("", HttpUtil.SESSION_ID);
		assertEquals(0, GlobalInfo.userInfo.userId);
	}
}
