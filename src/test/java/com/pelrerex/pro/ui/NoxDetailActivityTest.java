package com.pelrerex.pro.ui;

import static com.pelrerex.pro.Accounts.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrerex.pro.NoxUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.zendario.pelrerex.R;

/** The Nox detail, its pages and settings, and unbinding it. */
@RunWith(RobolectricTestRunner.class)
public class NoxDetailActivityTest {

	@After
	public void tearDown() {
		NoxUser.release();
	}

	private static String text(NoxDetailActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void theDetailShowsTheNoxAndSwitchesTheTemperatureUnitOnTheServer() throws Exception {
		NoxUser.bound("detail");
		NoxDetailActivity a = Robolectric.buildActivity(NoxDetailActivity.class).setup().get();
		assertEquals("3.09", text(a, R.id.tv_firmwarever));
		assertEquals("°C", text(a, R.id.tv_temp_unit));
		assertEquals(a.getString(R.string.sleepclock_set_close), text(a, R.id.tv_sleepclock_status));

		a.findViewById(R.id.layout_temp).performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_items)).getChildAt(1).performClick();
		assertTrue(Stubs.idle(5000, () -> "°F".equals(text(a, R.id.tv_temp_unit))));
		assertEquals(2, GlobalInfo.userInfo.nox.tempUnit);
		assertEquals(2, a.getSharedPreferences("user", Context.MODE_PRIVATE).getInt("tempUnit", 0));
		JSONObject ext = new JSONObject(HttpUtil.sendPost(WebUrlConfig.URL_GET_USER_EXT_INFO, null)).getJSONObject("data");
		assertEquals(2, ext.getInt("temperatureType"));
	}

	@Test
	public void itsEntriesOpenThePagesTheClockSleepAndTheWifiChange() throws Exception {
		NoxUser.bound("entries");
		NoxDetailActivity a = Robolectric.buildActivity(NoxDetailActivity.class).setup().get();
		a.findViewById(R.id.layout_tutorial).performClick();
		assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("LoadURL").contains("/manual/nox/"));
		a.findViewById(R.id.layout_sleepclock).performClick();
		assertEquals(ClockSleepActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.tv_change_wifi).performClick();
		Intent add = shadowOf(a).getNextStartedActivity();
		assertEquals("deviceDetail", add.getStringExtra("from"));
		assertEquals(Stubs.socket.noxId(), GlobalInfo.lastUseNoxId);

		AddNoxActivity tips = Robolectric.buildActivity(AddNoxActivity.class, add).setup().get();
		tips.findViewById(R.id.btn_next).performClick();
		Intent step1 = shadowOf(tips).getNextStartedActivity();
		assertEquals(ConfigureLuna1Activity.class.getName(), step1.getComponent().getClassName());
		assertEquals("deviceDetail", step1.getStringExtra("from"));
	}

	@Test
	public void unbindingIsRefusedWhileCollectingAndThenLeavesThePhoneAlone() throws Exception {
		LightAndRODeviceServer server = NoxUser.bound("unbind");
		NoxDetailActivity a = Robolectric.buildActivity(NoxDetailActivity.class).setup().get();
		server.setCollectState((byte) 1, false);
		a.findViewById(R.id.btn_unbind).performClick();
		Dialog refused = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.reston_moniting), ((TextView) refused.findViewById(R.id.tv_msg)).getText().toString());
		refused.dismiss();

		server.setCollectState((byte) 0, false);
		a.findViewById(R.id.btn_unbind).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertEquals(a.getString(R.string.unbind_success), tip(5000));
		assertNull(GlobalInfo.userInfo.nox);
		assertTrue(SleepApplication.getInstance().getDeviceServer() instanceof AppDeviceServerImpi);
		assertEquals("[]", RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).getString("deviceInfo", null));
	}
}
