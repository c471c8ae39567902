package com.pelrerex.pro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.view.View;
import android.view.WindowManager;

import com.pelrerex.pro.PhoneSteps;
import com.pelrerex.pro.PhoneUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.ui.AppMonitorGuideActivity;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.NoneActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.view.YesNoDialog;
import com.zendario.pelrerex.R;

/** The phone alone: monitoring a night on the sleep screen. */
@RunWith(RobolectricTestRunner.class)
public class SleepFragmentTest {
	private ActivityController<MainActivity> controller;

	/** A fresh phone user on the sleep screen; guideSeen: the monitoring guide was shown before. */
	private MainActivity sleepScreen(String name, boolean guideSeen) throws Exception {
		PhoneUser.login(name);
		Context app = SleepApplication.getInstance();
		GlobalInfo.isLaunchAPP = guideSeen;
		GlobalInfo.saveInfo(app);
		controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
		Stubs.idle(1500, null);
		return controller.get();
	}

	private static boolean monitoring(MainActivity main) {
		View on = main.findViewById(R.id.ll_realtime_ing), off = main.findViewById(R.id.ll_begin_sleep);
		return on != null && on.getVisibility() == View.VISIBLE && off.getVisibility() != View.VISIBLE;
	}

	@After
	public void tearDown() throws Exception {
		Stubs.idle(2500, null); // the get-up's background work reports within the test that started it
		PhoneUser.logout();
	}

	private static Intent nextActivity() {
		return shadowOf(SleepApplication.getInstance()).getNextStartedActivity();
	}

	private static boolean accelerometerRead() {
		SensorManager sm = (SensorManager) SleepApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
		return !shadowOf(sm).getListeners().isEmpty();
	}

	@Test
	public void theFirstStartShowsTheGuideThenTheStartMonitorsTheAccelerometerInTheForeground() throws Exception {
		MainActivity main = sleepScreen("start", false);
		main.findViewById(R.id.img_can_click_startsleep).performClick();
		Stubs.idle(500, null);
		Intent guide = nextActivity();
		assertEquals(AppMonitorGuideActivity.class.getName(), guide.getComponent().getClassName());
		assertFalse(guide.getBooleanExtra("isLaunch", true));
		assertFalse(accelerometerRead());

		main.findViewById(R.id.img_can_click_startsleep).performClick();
		assertTrue(Stubs.idle(3000, () -> monitoring(main)));
		assertTrue(accelerometerRead());
		assertEquals(-120111, shadowOf(PhoneUser.service()).getLastForegroundNotificationId());
		assertEquals(1, SleepApplication.getInstance().getDeviceServer().getCollectState());
		assertTrue(main.findViewById(R.id.view_goRawData).getVisibility() != View.VISIBLE); // raw data is for BLE devices
	}

	@Test
	public void aReopenedSleepScreenShowsTheRunningMonitor() throws Exception {
		MainActivity main = sleepScreen("reopen", true);
		main.findViewById(R.id.img_can_click_startsleep).performClick();
		assertTrue(Stubs.idle(3000, () -> monitoring(main)));
		controller.pause().stop().destroy();

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		assertTrue(Stubs.idle(3000, () -> monitoring(again)));
		assertEquals(View.VISIBLE, again.findViewById(R.id.iv_getup).getVisibility());
	}

	@Test
	public void getUpAnalysesSavesUploadsAndShowsTheNight() throws Exception {
		MainActivity main = sleepScreen("night", true);
		main.findViewById(R.id.img_can_click_startsleep).performClick();
		assertTrue(Stubs.idle(3000, () -> monitoring(main)));
		PhoneSteps.feed(90, "night");
		assertEquals(90, PhoneSteps.recorded());

		main.findViewById(R.id.iv_getup).performClick();
		final SummaryDao summaries = new SummaryDao();
		final int me = GlobalInfo.userInfo.userId;
		assertTrue(Stubs.idle(10000, () -> summaries.queryLastData(me, false) != null));
		Summary night = summaries.queryLastData(me, false);
		assertEquals(90, night.getRecordCount());
		assertTrue(night.getScore() > 0 && night.getScore() <= 100);
		assertTrue(Stubs.idle(5000, () -> serverNights(me) == 1));
		assertTrue(Stubs.idle(3000, () -> !monitoring(main)));
		assertFalse(accelerometerRead());
	}

	@Test
	public void gettingUpWithNothingRecordedIsTooShortUntilTheUserAsksNotToBeReminded() throws Exception {
		MainActivity main = sleepScreen("short", true);
		main.findViewById(R.id.img_can_click_startsleep).performClick();
		assertTrue(Stubs.idle(3000, () -> monitoring(main)));
		main.findViewById(R.id.iv_getup).performClick();
		assertTrue(Stubs.idle(6000, () -> ShadowDialog.getLatestDialog() instanceof YesNoDialog));
		Dialog tooShort = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.monitor_less_time), ((android.widget.TextView) tooShort.findViewById(R.id.tv_title)).getText().toString());
		assertNull(new SummaryDao().queryLastData(GlobalInfo.userInfo.userId, false));
		tooShort.findViewById(R.id.btn_ok).performClick(); // "do not remind me"

		main.findViewById(R.id.img_can_click_startsleep).performClick();
		assertTrue(Stubs.idle(3000, () -> monitoring(main)));
		main.findViewById(R.id.iv_getup).performClick();
		assertTrue(Stubs.idle(6000, () -> !monitoring(main)));
		Stubs.idle(3000, null);
		int tooShorts = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			tooShorts += d instanceof YesNoDialog ? 1 : 0;
		}
		assertEquals(1, tooShorts);
	}

	@Test
	public void overTheLockScreenOnlyWhenTheSettingIsOn() throws Exception {
		MainActivity main = sleepScreen("lock", true);
		main.findViewById(R.id.img_can_click_startsleep).performClick();
		assertTrue(Stubs.idle(3000, () -> monitoring(main)));
		int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		assertEquals(0, main.getWindow().getAttributes().flags & flags);
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Stubs.idle(1500, null);
		assertNull(nextActivity());
		main.findViewById(R.id.iv_getup).performClick();
		Stubs.idle(4000, null);

		main.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("appMonitorForeground", true).commit();
		main.findViewById(R.id.img_can_click_startsleep).performClick();
		assertTrue(Stubs.idle(3000, () -> monitoring(main)));
		assertEquals(flags, main.getWindow().getAttributes().flags & flags);
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Stubs.idle(1500, null);
		Intent none = nextActivity();
		assertEquals(NoneActivity.class.getName(), none.getComponent().getClassName());
		assertTrue((none.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void theMinuteTick960MinutesAfterTheStartGetsUp() throws Exception {
		MainActivity main = sleepScreen("tick", true);
		main.findViewById(R.id.img_can_click_startsleep).performClick();
		assertTrue(Stubs.idle(3000, () -> monitoring(main)));
		PhoneSteps.feed(10, "night");
		String key = "start_monitor_time" + GlobalInfo.userInfo.userId;
		long now = System.currentTimeMillis() / 60000;
		android.content.SharedPreferences user = main.getSharedPreferences("user", Context.MODE_PRIVATE);
		assertTrue(Math.abs(user.getLong(key, 0) - now) <= 1);

		user.edit().putLong(key, System.currentTimeMillis() / 60000 - 959).commit();
		main.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		Stubs.idle(1000, null);
		assertTrue(monitoring(main));

		user.edit().putLong(key, System.currentTimeMillis() / 60000 - 960).commit();
		main.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		final int me = GlobalInfo.userInfo.userId;
		assertTrue(Stubs.idle(10000, () -> new SummaryDao().queryLastData(me, false) != null));
		assertEquals(10, new SummaryDao().queryLastData(me, false).getRecordCount());
	}

	/** Nights of the user on the web stub. */
	static int serverNights(int userId) {
		try {
			Map<String, String> args = new HashMap<String, String>();
			args.put("userId", "" + userId);
			args.put("startTime", "0");
			return new JSONObject(HttpUtil.sendPost(WebUrlConfig.DOWNLOAD_HISTORYCOUNT, args)).getJSONObject("data").getInt("count");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
