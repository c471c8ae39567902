/*
 * Describes an automatic monitoring window with a start time inherited from BaseClock plus an end
 * hour and minute, defaulting to enabled and ending at 09:00. Start and end are turned into
 * today's Calendars, and a window whose end is earlier than its start is taken to run past
 * midnight. From these it gives the window length, whether now falls inside, minutes until the
 * start, and a JSON form.
 */
package com.pelrerex.pro.bean;

import java.util.Calendar;

/**
 * 自动启动
 */
public class AutoStart extends BaseClock {

	private static final long serialVersionUID = 1L;

	private static final String TAG = AutoStart.class.getSimpleName();

	public byte endHour;
	public byte endMinute;

	public AutoStart() {
		super((byte) 0x17);
		enable = 1;
		endHour = 0x09;
	}

	/**
	 * Example: start 23:00, end 09:00 gives a negative difference, so the end moves to tomorrow
	 * and the result is 600 minutes; equal times give 0.
	 */
	public short getSleepTime() {
		Calendar cal1 = getStartCalendar(), cal2 = getEndCalendar();
		long off = cal2.getTimeInMillis() - cal1.getTimeInMillis(); // 毫秒差
		if (off < 0) {
			cal2.add(Calendar.DAY_OF_MONTH, 1);
			off = cal2.getTimeInMillis() - cal1.getTimeInMillis();
		}
		return (short) (off / 1000 / 60);
	}

	private Calendar getEndCalendar() {
		Calendar cal2 = Calendar.getInstance();
		cal2.set(Calendar.HOUR_OF_DAY, endHour);
		cal2.set(Calendar.MINUTE, endMinute);
		return cal2;
	}

	private Calendar getStartCalendar() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		return cal;
	}

	public boolean isNowInMonitor() {
		boolean isMonitorTime = false;
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		Calendar startCalendar = getStartCalendar();
		Calendar endCalendar = getEndCalendar();
		// Only hours decide whether the window wraps midnight; with 22:00 to 06:00, both 23:30 and
		// 05:00 count as inside.
		if (endHour < hour) {
			if (now.after(startCalendar) || now.before(endCalendar)) {
				isMonitorTime = true;
			}
		} else {
			if (now.after(startCalendar) && now.before(endCalendar)) {
				isMonitorTime = true;
			}
		}
		return isMonitorTime;
	}

	/**
	 * Example: now 23:00, start 22:00 gives -60, then 1380. Division truncates toward zero, so a
	 * start 30 seconds ago gives 0.
	 */
	public int getNowToStartIntervalMin() {
		Calendar startCalendar = getStartCalendar();
		int interval = (int) ((startCalendar.getTimeInMillis() - System.currentTimeMillis()) / 1000 / 60);
		if (interval < 0) {
			interval = interval + 24 * 60;
		}
		return interval;
	}

	@Override
	public String toString() {
		return getJson();
	}

	@Override
	public String getJson() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"flag\":").append(enable).append(",");
		sb.append("\"weekday\":").append(getWeekRepeat()).append(",");
		sb.append("\"startHour\":").append(hour).append(",");
		sb.append("\"startMinute\":").append(minute).append(",");
		sb.append("\"endHour\":").append(endHour).append(",");
		sb.append("\"endMinute\":").append(endMinute);
		sb.append("}");
		return sb.toString();
	}
}
