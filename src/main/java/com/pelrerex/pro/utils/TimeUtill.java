package com.pelrerex.pro.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.pelrerex.pro.ui.SleepApplication;
import com.zendario.pelrerex.R;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Time helpers. Times are seconds (int) or milliseconds (long); time zones are hours east of UTC
 * (float), and -100 means the phone's own zone. A night belongs to the day it started on, with
 * starts before 06:00 counted to the day before (SLEEP_DAY_SHIFT).
 */
public class TimeUtill {

	private static final float DEFAULT_ZONE = -100f;
	private static final int SLEEP_DAY_SHIFT = 6 * 3600;

	/** Current offset of the phone's zone from UTC in hours, daylight saving included. */
	public static float GetTimeZone() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000f;
	}

	public static Calendar getCalendar(float timezone) {
		if (timezone == DEFAULT_ZONE) {
			return Calendar.getInstance();
		}
		int offset = Math.round(timezone * 3600000f);
		return Calendar.getInstance(new SimpleTimeZone(offset, "GMT" + (offset >= 0 ? "+" : "") + timezone));
	}

	private static Calendar getCalendar(long millis, float timezone) {
		Calendar c = getCalendar(timezone);
		c.setTimeInMillis(millis);
		return c;
	}

	public static int getCurrentTimeInt() {
		return Millis2Second(System.currentTimeMillis());
	}

	public static int Millis2Second(long millis) {
		return (int) (millis / 1000);
	}

	/**
	 * Date fields of the night starting at startTime (seconds): {year, month 1..12, week of
	 * weekYear (weeks start on Monday, ISO numbering), day of month, weekYear}.
	 */
	public static short[] getSleepTimeInfo(int startTime, float timezone) {
		Calendar c = getCalendar((startTime - SLEEP_DAY_SHIFT) * 1000L, timezone);
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setMinimalDaysInFirstWeek(4);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int week = c.get(Calendar.WEEK_OF_YEAR);
		int weekYear = year;
		if (week >= 52 && month == 1) {
			weekYear--;
		} else if (week == 1 && month == 12) {
			weekYear++;
		}
		return new short[] { (short) year, (short) month, (short) week,
				(short) c.get(Calendar.DAY_OF_MONTH), (short) weekYear };
	}

	/** getSleepTimeInfo for the present moment in the phone's zone. */
	public static short[] getCurrentTimeInfo() {
		return getSleepTimeInfo(getCurrentTimeInt(), GetTimeZone());
	}

	/** Date text of the given second, e.g. "May 4, 2024". */
	public static String getDayInfoBySecond(int second, float timezone) {
		java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
		df.setTimeZone(getCalendar(timezone).getTimeZone());
		return df.format(second * 1000L);
	}

	/** {time text, AM/PM text or "" in 24-hour mode} of millis plus addMinutes. */
	public static String[] GetTimeStrByMill(long millis, float timezone, int addMinutes) {
		Calendar c = getCalendar(millis + addMinutes * 60000L, timezone);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		if (HourIs24()) {
			return new String[] { formatMinute(hour, minute), "" };
		}
		Context context = SleepApplication.getInstance();
		String apm = context.getString(isAM(hour, minute) ? R.string.am : R.string.pm);
		return new String[] { getHour12(hour) + ":" + formatMinute(minute), apm };
	}

	/** Weekday 1 (Monday) .. 7 (Sunday) of the night that starts at millis. */
	public static int getCurrentWeek(long millis, float timezone, int timeStep) {
		return getWeekIndex(getCalendar(millis - SLEEP_DAY_SHIFT * 1000L, timezone)) + 1;
	}

	/**
	 * Clock time of millis in hours for the night of weekday week (1..7); past midnight the hours
	 * go on from 24, e.g. 01:30 of the next day gives 25.5.
	 */
	public static double getHoursByTime(long millis, int week, float timezone, int timeStep) {
		Calendar c = getCalendar(millis, timezone);
		double hours = c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60d + c.get(Calendar.SECOND) / 3600d;
		if (getWeekIndex(c) + 1 != week) {
			hours += 24;
		}
		return hours;
	}

	/** Today's weekday as an index into repeat[]: 0 Monday .. 6 Sunday. */
	public static int getWeekIndex() {
		return getWeekIndex(Calendar.getInstance());
	}

	public static int getWeekIndex(Calendar c) {
		return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	public static boolean HourIs24() {
		return DateFormat.is24HourFormat(SleepApplication.getInstance());
	}

	public static boolean isAM(int hour, int minute) {
		return hour * 60 + minute < 12 * 60;
	}

	public static int getHour12(int hour24) {
		int h = hour24 % 12;
		return h == 0 ? 12 : h;
	}

	/** 24-hour value of a 12-hour wheel value; apm 0 is AM, 1 is PM (as Calendar.AM/PM). */
	public static byte getHour24(int hour12, int minute, int apm) {
		int h = hour12 % 12;
		return (byte) (apm == Calendar.PM ? h + 12 : h);
	}

	public static String formatMinute(int minute) {
		return StringUtil.DF_2.format(minute);
	}

	public static String formatMinute(int hour, int minute) {
		return StringUtil.DF_2.format(hour) + ":" + StringUtil.DF_2.format(minute);
	}
}
