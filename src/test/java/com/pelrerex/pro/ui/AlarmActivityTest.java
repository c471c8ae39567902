package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.pelrerex.pro.PhoneUser;
import com.pelrerex.pro.HelperSteps;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.zendario.pelrerex.R;

/** The ringing alarm, its snooze and its close. */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
	private SleepHelperService service;

	@Before
	public void setUp() throws Exception {
		PhoneUser.login("ring");
		service = PhoneUser.service();
		SleepFragment.setAutoStopSleep(false);
	}

	@After
	public void tearDown() {
		PhoneUser.logout();
	}

	@Test
	public void tapSnoozesThenItRingsAgainAndASlideClosesIt() throws Exception {
		SleepApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE).edit().remove("account").commit();
		AlarmActivity alarm = ring(1);
		assertTrue(service.isPlaying());
		alarm.findViewById(R.id.parent).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(service.isPlaying());
		assertEquals("Snoozing -5:00", text(alarm));
		ShadowLooper.idleMainLooper(310, TimeUnit.SECONDS);
		assertTrue(service.isPlaying());
		alarm.findViewById(R.id.parent).performClick();
		assertTrue("no snooze left", service.isPlaying());

		HelperSteps.drag(alarm.findViewById(R.id.close_alarm), 300, 0);
		ShadowLooper.idleMainLooper();
		assertFalse(service.isPlaying());
		assertTrue(alarm.isFinishing());
		assertTrue(SleepFragment.isAutoStopSleep());
		Intent next = shadowOf(alarm).getNextStartedActivity();
		assertEquals(Login1Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("alarm", next.getStringExtra("from"));
	}

	/** Left ringing, it snoozes by itself; a short slide does not close it; a stored login goes on to Login2. */
	@Test
	public void unansweredAlarmSnoozesByItselfAndAStoredLoginReopensTheApp() throws Exception {
		Context app = SleepApplication.getInstance();
		app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("account", "a@example.com").putString("password", "secret1").commit();
		AlarmActivity alarm = ring(2);
		ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
		assertFalse(service.isPlaying());
		assertTrue(text(alarm).startsWith("Snoozing"));
		HelperSteps.drag(alarm.findViewById(R.id.close_alarm), 60, 0);
		ShadowLooper.idleMainLooper();
		assertFalse(alarm.isFinishing());
		HelperSteps.drag(alarm.findViewById(R.id.close_alarm), 300, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(Login2Activity.class.getName(), shadowOf(alarm).getNextStartedActivity().getComponent().getClassName());
	}

	private static AlarmActivity ring(int snoozes) {
		SmartClock clock = new SmartClock();
		clock.enable = 1;
		clock.hour = 7;
		clock.cycle = (byte) snoozes;
		clock.greedyTime = 5;
		clock.musicId = 2;
		clock.volume = 8;
		AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class, new Intent().putExtra("clock", clock)).setup().visible().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static String text(AlarmActivity a) {
		return ((TextView) a.findViewById(R.id.tv_tips)).getText().toString();
	}
}
