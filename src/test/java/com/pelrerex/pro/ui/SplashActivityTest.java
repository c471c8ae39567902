package com.pelrerex.pro.ui;

import static com.pelrerex.pro.Accounts.next;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;

import com.pelrerex.pro.Stubs;

/** After the splash the app goes to Login1, to auto-login, or to a newer version the server offers. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void setUp() throws Exception {
		Stubs.start();
	}

	private Intent splash() throws InterruptedException {
		Robolectric.buildActivity(SplashActivity.class).setup();
		return next(5000);
	}

	@Test
	public void routesByTheStoredAccountAndTheOfferedVersion() throws Exception {
		Intent next = splash();
		assertEquals(Login1Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("splash", next.getStringExtra("from"));

		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putString("account", "a@example.com").putString("password", "secret1").commit();
		assertEquals(Login2Activity.class.getName(), splash().getComponent().getClassName());

		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit();
		System.setProperty("stub.appVerCode", "2");
		try {
			next = splash();
		} finally {
			System.clearProperty("stub.appVerCode");
		}
		assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("login1", next.getStringExtra("from"));
	}
}
