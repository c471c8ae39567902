package com.pelrerex.pro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.pelrerex.pro.Accounts;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.config.WebUrlConfig;

/** A call made without a session first logs in with the stored account. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

	@Before
	public void setUp() throws Exception {
		Stubs.start();
	}

	private static int status() throws Exception {
		return new JSONObject(HttpUtil.sendPost(WebUrlConfig.URL_GET_USER_EXT_INFO, new HashMap<String, String>())).optInt("status");
	}

	@Test
	public void aCallWithoutSessionLogsInWithTheStoredAccountFirst() throws Exception {
		String email = Accounts.register("secret1");
		HttpUtil.clearCookie();
		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putString("account", email).putString("password", "secret1").commit();
		assertEquals(0, status());
		assertTrue(HttpUtil.SESSION_ID.startsWith("sid=") && HttpUtil.SESSION_ID.contains("remember="));

		HttpUtil.clearCookie();
		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit();
		assertEquals(1001, status());
	}
}
