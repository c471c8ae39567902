package com.pelrerex.pro.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;

import com.pelrerex.pro.PhoneUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.AlarmActivity;
import com.pelrerex.pro.ui.SmartClockActivity;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;

@RunWith(RobolectricTestRunner.class)
public class SleepHelperServiceTest {

	@After
	public void tearDown() {
		PhoneUser.logout();
	}

	/** A helper session on the phone plays, pauses, resumes (twice) and ends after its minutes of play. */
	@Test
	public void sessionPlaysPausesResumesAndEndsByTime() throws Exception {
		AppDeviceServerImpi server = PhoneUser.login("helper");
		final List<Intent> over = new ArrayList<Intent>();
		SleepApplication.getInstance().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				over.add(intent);
			}
		}, new IntentFilter(SleepHelperService.ACTION_SLEEPHELPER_OVER));
		GlobalInfo.sleepConfig.musicFlag = 1;
		GlobalInfo.sleepConfig.musicId = 2;
		GlobalInfo.sleepConfig.volume = 8;
		GlobalInfo.sleepConfig.continueTime = 15;
		SleepHelperService service = PhoneUser.service();

		server.actionSleepHelper((byte) 0, (byte) -1, (byte) -1, null);
		ShadowLooper.idleMainLooper();
		assertTrue(service.isPlaying());
		assertFalse(SleepHelperService.isSleepHelperOver());

		server.actionSleepHelper((byte) 3, (byte) -1, (byte) -1, null);
		assertFalse(service.isPlaying());
		assertEquals(2, GlobalInfo.sleepConfig.status);
		ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
		Stubs.idle(3000, null); // the wall clock moves on too while paused
		assertTrue(over.isEmpty());

		server.actionSleepHelper((byte) 4, (byte) -1, (byte) -1, null);
		ShadowLooper.idleMainLooper();
		assertTrue(service.isPlaying());
		// A second pause and resume: the first pause still does not count as played time.
		server.actionSleepHelper((byte) 3, (byte) -1, (byte) -1, null);
		server.actionSleepHelper((byte) 4, (byte) -1, (byte) -1, null);
		ShadowLooper.idleMainLooper(15 * 60 - 2, TimeUnit.SECONDS);
		assertTrue(over.isEmpty());
		assertTrue(service.isPlaying());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(1, over.size());
		assertFalse(service.isPlaying());
		assertTrue(SleepHelperService.isSleepHelperOver());
	}

	/** Smart stop (10): the session ends 10 minutes after the first sleep flag, not at a fixed time. */
	@Test
	public void smartStopEndsTenMinutesAfterSleepIsDetected() throws Exception {
		AppDeviceServerImpi server = PhoneUser.login("smartstop");
		GlobalInfo.sleepConfig.musicFlag = 1;
		GlobalInfo.sleepConfig.musicId = 1;
		GlobalInfo.sleepConfig.continueTime = 10;
		server.actionSleepHelper((byte) 0, (byte) -1, (byte) -1, null);
		ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
		assertTrue(PhoneUser.service().isPlaying());

		RealTimeBean asleep = new RealTimeBean();
		asleep.setSleepFlag(1);
		server.putRealTime(asleep);
		ShadowLooper.idleMainLooper(9, TimeUnit.MINUTES);
		assertTrue(PhoneUser.service().isPlaying());
		ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
		assertFalse(PhoneUser.service().isPlaying());
		assertTrue(SleepHelperService.isSleepHelperOver());
	}

	/** The minute tick rings a one-time alarm at its minute, then turns it off on the server. */
	@Test
	public void oneTimeAlarmRingsAtItsMinuteAndIsTurnedOff() throws Exception {
		Assume.assumeTrue("not near midnight", Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE) < 23 * 60 + 57);
		AppDeviceServerImpi server = PhoneUser.login("tick");
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, at.get(Calendar.SECOND) < 50 ? 1 : 2);
		server.addAlarmClockConfig(0, (byte) 1, (byte) 0, (byte) 0, (byte) at.get(Calendar.HOUR_OF_DAY), (byte) at.get(Calendar.MINUTE),
				(byte) 0, (byte) 0, (byte) 5, (byte) 8, (byte) 100, (byte) 0, (short) 2, null);
		Stubs.idle(2000, null);
		Robolectric.buildActivity(SmartClockActivity.class).setup();
		assertTrue(Stubs.idle(5000, () -> GlobalInfo.clocks.size() == 1));
		final Intent[] rang = new Intent[1];
		assertTrue(Stubs.idle(150000, () -> (rang[0] = shadowOf(SleepApplication.getInstance()).getNextStartedActivity()) != null));
		assertEquals(AlarmActivity.class.getName(), rang[0].getComponent().getClassName());
		assertEquals(at.get(Calendar.MINUTE), ((SmartClock) rang[0].getSerializableExtra("clock")).minute);
		assertTrue(Stubs.idle(5000, () -> storedClock().optInt("isOpen", 1) == 0));
	}

	/** In the wake window an awake flag from the algorithm rings a smart alarm before its time. */
	@Test
	public void smartAlarmRingsEarlyOnTheAwakeFlag() throws Exception {
		Assume.assumeTrue("not near midnight", Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE) < 23 * 60 + 50);
		AppDeviceServerImpi server = PhoneUser.login("wake");
		GlobalInfo.sleepConfig.continueTime = 10;
		server.actionSleepHelper((byte) 0, (byte) -1, (byte) -1, null);
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 5);
		server.addAlarmClockConfig(0, (byte) 1, (byte) 1, (byte) 20, (byte) at.get(Calendar.HOUR_OF_DAY), (byte) at.get(Calendar.MINUTE),
				(byte) 0x7f, (byte) 0, (byte) 5, (byte) 8, (byte) 100, (byte) 0, (short) 2, null);
		Stubs.idle(1000, null);
		assertEquals(null, shadowOf(SleepApplication.getInstance()).getNextStartedActivity());

		RealTimeBean awake = new RealTimeBean();
		awake.setWakeFlag(1);
		server.putRealTime(awake);
		ShadowLooper.idleMainLooper();
		Intent rang = shadowOf(SleepApplication.getInstance()).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), rang.getComponent().getClassName());
		assertTrue(GlobalInfo.trigger);
	}

	/** The account's first clock as the web stub returns it. */
	static JSONObject storedClock() {
		try {
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("musicVersion", "0");
			return new JSONObject(HttpUtil.sendPost(WebUrlConfig.URL_SLEEP_HELPER_INFO, args)).getJSONObject("data").getJSONArray("alarmClock")
					.getJSONObject(0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
