package com.pelrerex.pro.ui;

import static com.pelrerex.pro.Accounts.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelrerex.pro.NoxUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.NoxClockSleep;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.zendario.pelrerex.R;

/** The Nox clock sleep. */
@RunWith(RobolectricTestRunner.class)
public class ClockSleepActivityTest {

	@After
	public void tearDown() {
		NoxUser.release();
	}

	private static void pick(ClockSleepActivity a, int row, int hour, int minute) {
		a.findViewById(row).performClick();
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void theClockSleepGoesToTheNoxAndComesBackWithTheLogin() throws Exception {
		NoxUser.bound("clock");
		ActivityController<NoxDetailActivity> detail = Robolectric.buildActivity(NoxDetailActivity.class).setup();
		ClockSleepActivity a = Robolectric.buildActivity(ClockSleepActivity.class).setup().get();
		((ToggleButton) a.findViewById(R.id.tb_clock_sleep)).setChecked(true);
		pick(a, R.id.layout_start_time, 22, 30);
		pick(a, R.id.layout_end_time, 6, 45);
		assertEquals("22:30", ((TextView) a.findViewById(R.id.tv_start_time)).getText().toString());
		a.findViewById(R.id.btn_save).performClick();
		assertTrue(Stubs.idle(5000, a::isFinishing));
		NoxClockSleep saved = GlobalInfo.userInfo.noxClockSleep;
		assertTrue(saved.isClockSleep);
		assertEquals(6, saved.endHour);

		JSONObject ext = new JSONObject(HttpUtil.sendPost(WebUrlConfig.URL_GET_USER_EXT_INFO, null)).getJSONObject("data");
		GlobalInfo.userInfo.noxClockSleep = new NoxClockSleep();
		JsonParser.parseNoxInfo(ext);
		NoxClockSleep login = GlobalInfo.userInfo.noxClockSleep;
		assertTrue(login.isClockSleep);
		assertEquals(22, login.startHour);
		assertEquals(30, login.startMinute);
		assertEquals(45, login.endMinute);
		detail.pause().resume();
		assertEquals(a.getString(R.string.sleepclock_set_open), ((TextView) detail.get().findViewById(R.id.tv_sleepclock_status)).getText().toString());
	}

	@Test
	public void anOfflineNoxKeepsTheOldSetting() throws Exception {
		NoxUser.bound("clockoff");
		Stubs.lan.unbox();
		ClockSleepActivity a = Robolectric.buildActivity(ClockSleepActivity.class).setup().get();
		((ToggleButton) a.findViewById(R.id.tb_clock_sleep)).setChecked(true);
		a.findViewById(R.id.btn_save).performClick();
		assertEquals(a.getString(R.string.Ack_notice_LightNoLine), tip(5000));
		assertFalse(GlobalInfo.userInfo.noxClockSleep.isClockSleep);
		assertFalse(a.isFinishing());
	}
}
