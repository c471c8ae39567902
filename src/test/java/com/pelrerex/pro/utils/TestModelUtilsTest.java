package com.pelrerex.pro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.net.Uri;
import android.widget.EditText;

import com.pelrerex.pro.Accounts;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.CreateAccountActivity;
import com.pelrerex.pro.ui.Login2Activity;
import com.pelrerex.pro.ui.MainActivity;
import com.zendario.pelrerex.R;

/** The app picks the China or the overseas servers, all host names that resolve to the stubs here. */
@RunWith(RobolectricTestRunner.class)
public class TestModelUtilsTest {
	private TimeZone zone;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		zone = TimeZone.getDefault();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		new TestModelUtils(null).changeURLArgs(8); // the app's default region
	}

	@Test
	public void registrationPicksTheRegionByTheTimeZone() throws Exception {
		for (String id : new String[] {"GMT+08:00", "GMT-05:00"}) {
			TimeZone.setDefault(TimeZone.getTimeZone(id));
			Robolectric.buildActivity(CreateAccountActivity.class).setup();
			boolean china = id.startsWith("GMT+08");
			assertEquals(china, WebUrlConfig.SERVER_HOST.equals(WebUrlConfig.SERVER_HOST_CHINA));
			assertEquals(WebUrlConfig.SERVER_HOST, RuntimeEnvironment.getApplication().getSharedPreferences("TestModel", 0).getString("WebUrl", ""));
			assertTrue(WebUrlConfig.URL_REGIST.startsWith(WebUrlConfig.SERVER_HOST));
			for (String host : new String[] {Uri.parse(WebUrlConfig.SERVER_HOST).getHost(), Uri.parse(WebUrlConfig.HTML5_Web).getHost(), SleepConfig.SOCKETADRESS}) {
				assertFalse(host, host.matches("[\\d.]+"));
				assertEquals("127.0.0.1", InetAddress.getByName(host).getHostAddress());
			}
			Accounts.register("secret1");
		}
	}

	@Test
	public void aLoginOnAPhoneSetToTheOtherRegionSwitchesToTheAccountsServers() throws Exception {
		String email = Accounts.register("secret1"); // at the China web host, the app's default
		new TestModelUtils(null).changeURLArgs(0); // this phone is on the overseas servers
		Login2Activity a = Robolectric.buildActivity(Login2Activity.class).setup().get();
		((EditText) a.findViewById(R.id.et_login_email)).setText(email);
		((EditText) a.findViewById(R.id.et_login_pwd)).setText("secret1");
		a.findViewById(R.id.btn_login).performClick();
		assertEquals(MainActivity.class.getName(), Accounts.next(10000).getComponent().getClassName());
		assertEquals(WebUrlConfig.SERVER_HOST_CHINA, WebUrlConfig.SERVER_HOST);
		assertEquals(SleepConfig.SOCKETADDRESS_CHINA, SleepConfig.SOCKETADRESS);
	}
}
