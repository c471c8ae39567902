package com.pelrerex.pro.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelrerex.pro.bean.SmartClock;

/** The phone algorithm's wake window: today's repeat day, from range minutes before the alarm up to it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmUtilTest {

	@Test
	public void wakeWindowIsTheRangeBeforeTheAlarmOnARepeatDay() {
		Assume.assumeTrue("not near midnight", Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE) < 23 * 60 + 25);
		Calendar now = Calendar.getInstance();
		int today = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 6 : now.get(Calendar.DAY_OF_WEEK) - 2;
		assertTrue(inWindow(10, 20, today, 1));
		assertFalse("before the window", inWindow(30, 20, today, 1));
		assertFalse("no range, no window", inWindow(10, 0, today, 1));
		assertFalse("not a repeat day", inWindow(10, 20, (today + 1) % 7, 1));
		assertFalse("switched off", inWindow(10, 20, today, 0));
	}

	private static boolean inWindow(int minutesAhead, int range, int day, int enable) {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, minutesAhead);
		SmartClock clock = new SmartClock();
		clock.enable = (byte) enable;
		clock.hour = (byte) at.get(Calendar.HOUR_OF_DAY);
		clock.minute = (byte) at.get(Calendar.MINUTE);
		clock.remindTimeRange = (byte) range;
		clock.repeat[day] = 1;
		GlobalInfo.clocks.clear();
		GlobalInfo.clocks.add(clock);
		AlarmUtil util = new AlarmUtil();
		util.init();
		return util.alarmTime();
	}
}
