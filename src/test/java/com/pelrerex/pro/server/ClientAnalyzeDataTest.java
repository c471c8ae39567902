package com.pelrerex.pro.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.widget.EditText;

import com.pelrerex.pro.PhoneSteps;
import com.pelrerex.pro.PhoneUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.UpHistoryErrDao;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.ui.Login2Activity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.zendario.pelrerex.R;

/** A new night is uploaded; a failed upload waits in UpHistorysErr and is sent again at the next login. */
@RunWith(RobolectricTestRunner.class)
public class ClientAnalyzeDataTest {

	@After
	public void tearDown() {
		Stubs.web.failing = "";
		PhoneUser.logout();
	}

	/** Records minutes on the phone and gets up: the phone server analyses and uploads the night. */
	private static void night(AppDeviceServerImpi server, int minutes) throws Exception {
		server.realtimeAction(true, null);
		PhoneSteps.feed(minutes, "night");
		server.realtimeAction(false, null);
		final int[] found = {-1};
		server.downHistory(0, 0, (res, obj) -> found[0] = (Integer) obj);
		assertTrue(Stubs.idle(10000, () -> found[0] >= 0));
		assertEquals(1, found[0]);
	}

	private static int serverNights(int userId) throws Exception {
		Map<String, String> args = new HashMap<String, String>();
		args.put("userId", "" + userId);
		args.put("startTime", "0");
		return new JSONObject(HttpUtil.sendPost(WebUrlConfig.DOWNLOAD_HISTORYCOUNT, args)).getJSONObject("data").getInt("count");
	}

	@Test
	public void aFailedUploadIsKeptAndSentAgainAtTheNextLogin() throws Exception {
		AppDeviceServerImpi server = PhoneUser.login("upload");
		final int me = GlobalInfo.userInfo.userId;
		night(server, 12);
		assertEquals(1, serverNights(me));

		Stubs.web.failing = "/data/history/upload";
		night(server, 15);
		final UpHistoryErrDao queue = new UpHistoryErrDao();
		assertEquals(1, queue.queryDataByMemeberId(me).size());
		assertTrue(queue.queryDataByMemeberId(me).get(0).getHistoryJson().contains("\"recordCount\":15"));

		Stubs.web.failing = "";
		String email = SleepApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE).getString("account", "");
		Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_email)).setText(email);
		((EditText) login.findViewById(R.id.et_login_pwd)).setText("secret1");
		login.findViewById(R.id.btn_login).performClick();
		assertTrue(Stubs.idle(15000, () -> queue.queryDataByMemeberId(me).isEmpty()));
		assertEquals(2, serverNights(me));
	}
}
