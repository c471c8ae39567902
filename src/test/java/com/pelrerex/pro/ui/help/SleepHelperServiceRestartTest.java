package com.pelrerex.pro.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Service;
import android.content.Context;
import android.widget.EditText;

import com.pelrerex.pro.Accounts;
import com.pelrerex.pro.PhoneUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.ui.Login2Activity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.zendario.pelrerex.R;

/** The sleep service, bound by the phone server, in the foreground while it monitors, and restarted by the system. */
@RunWith(RobolectricTestRunner.class)
public class SleepHelperServiceRestartTest {

	@After
	public void tearDown() {
		PhoneUser.logout();
	}

	@Test
	public void itIsInTheForegroundOnlyWhileThePhoneMonitors() throws Exception {
		AppDeviceServerImpi server = PhoneUser.login("foreground");
		SleepHelperService service = PhoneUser.service();
		server.realtimeAction(true, null);
		assertEquals(-120111, shadowOf(service).getLastForegroundNotificationId());
		assertTrue(shadowOf(service).getLastForegroundNotification().flags != 0);
		server.realtimeAction(false, null);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void restartedWithoutAnIntentItLogsInOfflineFromTheStoredLogin() throws Exception {
		Stubs.start();
		String email = Accounts.register("secret1");
		Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_email)).setText(email);
		((EditText) login.findViewById(R.id.et_login_pwd)).setText("secret1");
		login.findViewById(R.id.btn_login).performClick();
		assertTrue(Stubs.idle(10000, () -> GlobalInfo.userInfo.userId != 0 && SleepApplication.getInstance()
				.getSharedPreferences("user", Context.MODE_PRIVATE).getString("userInfo", "").contains(email)));
		int me = GlobalInfo.userInfo.userId;

		// the process is gone: nothing in memory, then the system restarts the sticky service
		GlobalInfo.userInfo.clear();
		SleepApplication.getInstance().setDeviceServer(null);
		SleepHelperService service = Robolectric.buildService(SleepHelperService.class).create().get();
		assertNull(SleepApplication.getInstance().getDeviceServer());
		assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1));
		assertEquals(me, GlobalInfo.userInfo.userId);
		assertEquals(email, GlobalInfo.userInfo.email);
		assertTrue(SleepApplication.getInstance().getDeviceServer() instanceof AppDeviceServerImpi);
	}
}
