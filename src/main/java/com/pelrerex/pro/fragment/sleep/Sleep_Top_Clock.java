/*
 * Drives the top panel of the sleep screen around the first stored smart alarm. When sleep begins,
 * startClock either shows the alarm time and starts a background loop, or shows a prompt to set an
 * alarm. Once a second the loop computes the minutes left and posts the value to clockHandler,
 * which updates the hour and minute views on the handler's thread. When the count reaches zero it
 * posts a ring message, which stops the loop. The loop runs only while isClockTaskRun is true, and
 * stopClock, onPause and the ring message clear that flag.
 */
package com.pelrerex.pro.fragment.sleep;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.ui.SleepTipsHelper;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;

import java.util.Calendar;

public abstract class Sleep_Top_Clock extends Sleep_Top{

	/**
	 * Message codes exchanged between clockTask and clockHandler: a remaining-time update, and the
	 * alarm reaching zero.
	 */
	private static final int MSG_UPDATE_CLOCK_TIME = 6001;
	private static final int MSG_CLOCK_RANG = 6002;
	protected TextView tv_remind_time;

	public Sleep_Top_Clock(View rootView,SleepFragment sleepFragment) {
		super(rootView, sleepFragment);
	}

	private View clockLayout;
	private View clockLeftTimeView;
	private View setClockTipsView;
	private TextView tvSleepTip;
	private ImageView iv_alarm;

	private TextView tv_leave_clock_time_hour;
	private TextView tv_leave_clock_time_minute;

	private View leaveBedView;

	private View realtimeDataView;
	private TextView tv_unit;

	@Override
	protected void initViews(View view) { 
		super.initViews(view);
		
		leaveBedView=view.findViewById(R.id.ll_leavebed);
		realtimeDataView = view.findViewById(R.id.ll_data);
		tv_unit = (TextView) view.findViewById(R.id.tv_unit);
		clockLayout=view.findViewById(R.id.ll_sleep_no_data);
		clockLeftTimeView = view.findViewById(R.id.ll_leave_clock_time);
		setClockTipsView =view.findViewById(R.id.ll_needSetAlarm);
		tvSleepTip = (TextView)view.findViewById(R.id.tv_sleep_tip);
		iv_alarm = (ImageView) view.findViewById(R.id.iv_alarm);

		tv_leave_clock_time_hour = (TextView) view.findViewById(R.id.tv_leave_clock_time_hour);
		tv_leave_clock_time_minute = (TextView) view.findViewById(R.id.tv_leave_clock_time_minute);

		tv_remind_time = (TextView) view.findViewById(R.id.tv_remind_time);

		// These views start hidden, so subclasses that show data must switch them on after calling
		// this method.
		leaveBedView.setVisibility(View.GONE);
		realtimeDataView.setVisibility(View.GONE);
		tv_unit.setVisibility(View.GONE);
		showRealtimeData(false);
		showRawData(false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		stopClock();
	}

	@Override
	public boolean beginSleep(boolean isSleep) {
		boolean res = super.beginSleep(isSleep);
		// The clock layout and tip are set only when the base call returns false; the countdown is
		// started or stopped in either case.
		if (!res) {
			if(isSleep){
				clockLayout.setVisibility(View.VISIBLE);
				tvSleepTip.setText(getSleepTips());
			}else{
				clockLayout.setVisibility(View.GONE);
				tvSleepTip.setText(SleepTipsHelper.getRandomSleepTip());
			}
		}
		// The thread is touched only while the host activity is alive, because startClock reads
		// resources through it and sets views.
		if (ActivityUtil.isActivityAlive(main)) {
			if (isSleep) {
				startClock();
			} else {
				stopClock();
			}
		}
		return res;
	}

	protected void startClock(){
		SmartClock smartClock = getSmartClock();
		LogUtil.showMsg(TAG + " startClock isClockTaskRun:" + isClockTaskRun + ",showClock:"
				+ isShowClock(smartClock) + ",clock:" + smartClock);
		if (isShowClock(smartClock)) {
			clockLeftTimeView.setVisibility(View.VISIBLE);
			iv_alarm.setVisibility(View.VISIBLE);
			setClockTipsView.setVisibility(View.GONE);

			setClockTime(smartClock);
			// The flag keeps repeated calls from starting a second counting thread; the alarm
			// views are still refreshed on each call.
			if (!isClockTaskRun) {
				isClockTaskRun = true;
				new Thread(clockTask).start();
			}
		} else {
			clockLeftTimeView.setVisibility(View.GONE);
			iv_alarm.setVisibility(View.GONE);
			setClockTipsView.setVisibility(View.VISIBLE);
			StringUtil.modifyTextViewLine(tv_LabelNoAlarm, 6);
		}
	}

	protected void stopClock(){
		isClockTaskRun = false;
	}

	private boolean isClockTaskRun = false;

	/**
	 * Built at field initialisation, so it handles messages on the looper of the thread that
	 * constructs this object.
	 */
	private Handler clockHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_CLOCK_TIME:
				// The payload is the "h:m" text from TimeUtill.formatMinute; the code assumes it
				// splits into at least two parts on the colon.
				String[] ss = msg.obj.toString().split(":");
				tv_leave_clock_time_hour.setText(ss[0]);
				tv_leave_clock_time_minute.setText(ss[1]);
				break;
			case MSG_CLOCK_RANG:
				stopClock();
				clockLeftTimeView.setVisibility(View.GONE);
				setClockTipsView.setVisibility(View.VISIBLE);
				SmartClock smartClock = getSmartClock();
				// A one-shot alarm (no repeat days) is marked disabled on the in-memory clock once
				// it rings; repeating alarms stay enabled.
				if (smartClock != null && smartClock.getWeekRepeat() == 0) {
					smartClock.enable = 0;
				}
				break;
			default:
				break;
			}
		}

	};

	private Runnable clockTask = new Runnable() {

		@Override
		public void run() {
			// The flag is checked only after each one-second sleep, so one more pass can run after
			// stopClock.
			while (isClockTaskRun) {
				int leaveTime = getClockLeaveTime();
				LogCustom.i(TAG, "----clockTask----leaveTime: " + leaveTime);
				// When the time is zero the ring message is sent, and its handler clears the flag,
				// so the loop ends after the next sleep.
				if (leaveTime == 0) {
					clockHandler.sendEmptyMessage(MSG_CLOCK_RANG);
				} else {
					// Example: 90 minutes left gives h = 1 and m = 30.
					int h = leaveTime / 60;
					int m = leaveTime % 60;
					Message message = clockHandler.obtainMessage(MSG_UPDATE_CLOCK_TIME,
							TimeUtill.formatMinute(h, m));
					clockHandler.sendMessage(message);
				}
				SystemClock.sleep(1000);
			}
		}

	};

	/**
	 * For a repeating clock, the alarm is shown only if the next ring falls on a repeat day. If
	 * today is not a repeat day and today's alarm time is still ahead, it is hidden. If that time
	 * has passed, tomorrow must be a repeat day. If today is a repeat day but the time has passed,
	 * tomorrow must also be one. A clock with no repeat days is shown whenever ClockHelper finds
	 * it valid.
	 */
	protected boolean isShowClock(SmartClock smartClock) {
		boolean result = false;
		boolean valid = ClockHelper.isValidClock(smartClock);
		if (valid) {
			if (smartClock.getWeekRepeat() > 0) {
				int week = TimeUtill.getWeekIndex();
				long curTime = System.currentTimeMillis();
				if (smartClock.repeat[week] == 0) {
					if (smartClock.getClockTime() >= curTime) {
						return result;
					} else {
						week++;
						// Wraps index 6 back to 0 so the check moves into the next week.
						week = week % 7;
						if (smartClock.repeat[week] == 0) {
							return result;
						}
					}
				} else {
					if (smartClock.getClockTime() < curTime) {
						week++;
						week = week % 7;
						if (smartClock.repeat[week] == 0) {
							return result;
						}
					}
				}
			}
			result = true;
		}

		return result;
	}

	protected void setClockTime(SmartClock smartClock) {
		String stime;
		// A range of zero shows one time. Otherwise it shows a window that ends at the alarm and
		// starts remindTimeRange minutes earlier.
		if(smartClock.remindTimeRange == 0){
			if (TimeUtill.HourIs24()) {
				stime = TimeUtill.formatMinute(smartClock.hour, smartClock.minute);
				
			} else {
				if (TimeUtill.isAM(smartClock.hour, smartClock.minute)) {
					stime = TimeUtill.getHour12(smartClock.hour) + ":" + TimeUtill.formatMinute(smartClock.minute) + main.getString(R.string.am);
				} else {
					stime = TimeUtill.getHour12(smartClock.hour) + ":" + TimeUtill.formatMinute(smartClock.minute) + main.getString(R.string.pm);
				}
			}
			tv_remind_time.setText(stime);
		}else{
			Calendar cal = TimeUtill.getCalendar(-100f);
			cal.set(Calendar.HOUR_OF_DAY, smartClock.hour);
			cal.set(Calendar.MINUTE, smartClock.minute);
			// Calendar carries the subtraction across hours and midnight: 07:00 with a range of 30
			// gives 06:30~07:00, and 00:10 with a range of 30 gives 23:40.
			cal.add(Calendar.MINUTE, -smartClock.remindTimeRange);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			String sapm;
			String eapm,etime;
			if (TimeUtill.HourIs24()) {
				stime = TimeUtill.formatMinute(hour, minute);	
				etime = TimeUtill.formatMinute(smartClock.hour, smartClock.minute);
			} else {
				if (TimeUtill.isAM(hour, minute)) {
					sapm = main.getString(R.string.am);
				} else {
					sapm = main.getString(R.string.pm);
				}
				stime = TimeUtill.getHour12(hour) + ":" + TimeUtill.formatMinute(minute) + sapm;
				if (TimeUtill.isAM(smartClock.hour, smartClock.minute)) {
					eapm = main.getString(R.string.am);
				} else {
					eapm = main.getString(R.string.pm);
				}
				etime = TimeUtill.getHour12(smartClock.hour) + ":" + TimeUtill.formatMinute(smartClock.minute) + eapm;
			}
			tv_remind_time.setText(stime+"~"+etime);
		}
	}

	/**
	 * Returns whole minutes until the next ring, or -1 with no clock. cal2 is today's date at the
	 * alarm's hour and minute. For a repeating clock, a passed or non-repeat day moves to the next
	 * repeat day later this week. If none exists, it wraps to the earliest repeat day and adds one
	 * week. Example: repeat days are indices 1 and 3, today is index 3, and the alarm has passed.
	 * No later day exists, so cal2 moves back 2 days and 7 days are added, which lands 5 days
	 * ahead.
	 */
	protected int getClockLeaveTime() {
		SmartClock smartClock = getSmartClock();
		if (smartClock == null) {
			return -1;
		}
		Calendar cal1 = TimeUtill.getCalendar(-100f);
		Calendar cal2 = TimeUtill.getCalendar(-100f);
		cal2.set(Calendar.HOUR_OF_DAY, smartClock.hour);
		cal2.set(Calendar.MINUTE, smartClock.minute);
		long time = cal2.getTimeInMillis() - cal1.getTimeInMillis();
		if (smartClock.getWeekRepeat() > 0) {
			int week = TimeUtill.getWeekIndex(cal2);
			// One week in milliseconds (604,800,000), which fits in an int.
			long weekTime = 7 * 24 * 3600000;
			if (smartClock.repeat[week] == 1) {
				if (time < 0) {
					time = 0;
					for (int w = week + 1; w < 7; w++) {
						if (smartClock.repeat[w] == 1) {
							cal2.add(Calendar.DAY_OF_MONTH, w - week);
							time = cal2.getTimeInMillis() - cal1.getTimeInMillis();
							break;
						}
					}
					if (time == 0) {
						// no later day this week, so the first repeat day next week
						for (int w = 0; w <= week; w++) {
							if (smartClock.repeat[w] == 1) {
								cal2.add(Calendar.DAY_OF_MONTH, w - week);
								time = cal2.getTimeInMillis() + weekTime - cal1.getTimeInMillis();
								break;
							}
						}
					}
				}
			} else {
				time = 0;
				for (int w = week + 1; w < 7; w++) {
					if (smartClock.repeat[w] == 1) {
						cal2.add(Calendar.DAY_OF_MONTH, w - week);
						time = cal2.getTimeInMillis() - cal1.getTimeInMillis();
						break;
					}
				}
				if (time == 0) {
					// wrap around to the first repeat day of the following week
					for (int w = 0; w < week; w++) {
						if (smartClock.repeat[w] == 1) {
							cal2.add(Calendar.DAY_OF_MONTH, w - week);
							time = cal2.getTimeInMillis() + weekTime - cal1.getTimeInMillis();
							break;
						}
					}
				}
			}
		} else {
			// A one-shot alarm whose time has passed gives zero, which clockTask treats as
			// ringing.
			if (time < 0) {
				time = 0;
			}
		}
		// Integer division drops seconds, so 90 minutes 59 seconds counts as 90.
		return (int) (time / 1000 / 60);
	}

	/**
	 * Only the first entry of GlobalInfo.clocks is used; returns null when the list is empty.
	 */
	protected SmartClock getSmartClock() {
		SmartClock smartClock = null;
		if (GlobalInfo.clocks.size() > 0) {
			smartClock = GlobalInfo.clocks.get(0);
		}
		return smartClock;
	}

}
