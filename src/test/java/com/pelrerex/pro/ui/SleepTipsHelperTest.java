package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Assume;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.pelrerex.pro.PhoneUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.fragment.sleep.Sleep_Top;
import com.pelrerex.pro.utils.GlobalInfo;
import com.zendario.pelrerex.R;

/** Sleep tips and the countdown to the next alarm on the sleep screen. */
@RunWith(RobolectricTestRunner.class)
public class SleepTipsHelperTest {

	@After
	public void tearDown() {
		PhoneUser.logout();
	}

	@Test
	public void sleepScreenCountsDownToTheAlarm() throws Exception {
		PhoneUser.login("countdown");
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 125);
		SmartClock clock = new SmartClock();
		clock.enable = 1;
		clock.hour = (byte) at.get(Calendar.HOUR_OF_DAY);
		clock.minute = (byte) at.get(Calendar.MINUTE);
		clock.repeat = new byte[] { 1, 1, 1, 1, 1, 1, 1 };
		GlobalInfo.clocks.add(clock);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tabIndex", (byte) 4)).setup().get();
		Stubs.idle(1000, null);
		Sleep_Top top = sleepTop(main);
		top.beginSleep(true);
		Stubs.idle(1500, null);
		TextView h = (TextView) main.findViewById(R.id.tv_leave_clock_time_hour), m = (TextView) main.findViewById(R.id.tv_leave_clock_time_minute);
		int left = Integer.parseInt(h.getText().toString()) * 60 + Integer.parseInt(m.getText().toString());
		assertTrue("minutes left: " + left, left == 124 || left == 125);
		top.beginSleep(false);
	}

	/** A random tip comes from the tip lists; the "you can close the app" tip names the alarm only while one is valid. */
	@Test
	public void tipsFollowTheListsAndTheAlarm() throws Exception {
		Assume.assumeTrue("not near midnight", Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE) > 10);
		PhoneUser.login("tips");
		Resources r = SleepApplication.getInstance().getResources();
		Set<String> all = new HashSet<String>();
		for (int id : new int[] { R.array.tip_sleep_eat, R.array.tip_sleep_environment, R.array.tip_sleep_heart }) {
			all.addAll(Arrays.asList(r.getStringArray(id)));
		}
		for (int i = 0; i < 30; i++) {
			assertTrue(all.contains(SleepTipsHelper.getRandomSleepTip()));
		}
		assertEquals("You can close the app: the RestOn keeps recording.", SleepTipsHelper.getRestOnSleepTip());
		SmartClock clock = new SmartClock();
		clock.enable = 1;
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, -5);
		clock.hour = (byte) at.get(Calendar.HOUR_OF_DAY);
		clock.minute = (byte) at.get(Calendar.MINUTE);
		GlobalInfo.clocks.add(clock);
		assertEquals("a one-time alarm already past", "You can close the app: the RestOn keeps recording.", SleepTipsHelper.getRestOnSleepTip());
		clock.repeat[at.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 6 : at.get(Calendar.DAY_OF_WEEK) - 2] = 1;
		assertEquals("You can close the app: the alarm will still ring.", SleepTipsHelper.getRestOnSleepTip());
	}

	private static Sleep_Top sleepTop(MainActivity main) throws Exception {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			for (Fragment g : f.getChildFragmentManager().getFragments()) {
				if (g instanceof SleepFragment) {
					Field top = SleepFragment.class.getDeclaredField("sleepTop");
					top.setAccessible(true);
					return (Sleep_Top) top.get(g);
				}
			}
		}
		throw new AssertionError("no sleep page");
	}
}
