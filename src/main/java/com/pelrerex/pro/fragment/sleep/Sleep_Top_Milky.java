/*
 * Adapts the alarm-clock top panel for a device served by OnlyRODeviceServerImpi, with the
 * environment view hidden. On sleep start it asks the device whether music is playing and forwards
 * the answer to musicHandler. The constructor casts getDeviceServer() to OnlyRODeviceServerImpi,
 * so the server must be of that type or a ClassCastException follows.
 */
package com.pelrerex.pro.fragment.sleep;

import android.view.View;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.AutoStart;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.TimeUtill;

import java.util.Calendar;

public class Sleep_Top_Milky extends Sleep_Top_Clock {

	private OnlyRODeviceServerImpi deviceServer;

	public Sleep_Top_Milky(View rootView,SleepFragment sleepFragment) {
		super(rootView,sleepFragment);
		deviceServer = (OnlyRODeviceServerImpi) getDeviceServer();
	}

	@Override
	public void initUI() {
		
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		showEvronment(false);
	}

	@Override
	public void onClickSleepSuccess() {
	}

	@Override
	public boolean beginSleep(boolean isSleep) {
		// The base result is ignored, and true is always returned to the caller.
		super.beginSleep(isSleep);
		if (isSleep) {
			queryDeviceWorkModel(true);
		}
		return true;
	}
	
	protected boolean isShowClock2(SmartClock smartClock) {
		return true;
	}
	
	/**
	 * Gives the minutes until the device's auto-start end time. A time already past today rolls to
	 * tomorrow: at 23:00 with an end of 06:30, the difference is negative, one day is added, and
	 * 450 is returned.
	 */
	protected int getClockLeaveTime2() {
		AutoStart autoStart = GlobalInfo.userInfo.bleDevice.autoStart;
		Calendar cal1 = TimeUtill.getCalendar(-100f);
		Calendar cal2 = TimeUtill.getCalendar(-100f);
		cal2.set(Calendar.HOUR_OF_DAY, autoStart.endHour);
		cal2.set(Calendar.MINUTE, autoStart.endMinute);
		long time = cal2.getTimeInMillis() - cal1.getTimeInMillis();
		if (time < 0) {
			cal2.add(Calendar.DAY_OF_MONTH, 1);
			time = cal2.getTimeInMillis() - cal1.getTimeInMillis();
		}
		return (int) (time / 1000 / 60);
	}
	
	/**
	 * Only an enabled clock gets its time formatted by the base class; null or disabled clocks
	 * show the no-alarm label.
	 */
	protected void setClockTime2(SmartClock smartClock) {
		if (smartClock!=null && smartClock.enable == 1) {
			super.setClockTime(smartClock);
		}else{
			tv_remind_time.setText(R.string.LabelNoAlarm);
		}
	}

	@Override
	public void sleepHelperChange(boolean lightState,boolean musiceState) {
		setMusicBtnState(musiceState);
	}
	
	@Override
	public void queryDeviceWorkModel(boolean onlySleepHelper) {
		deviceServer.isMusicPlaying(new SleepCallBack() {
			@Override
			public void sleepCallBack(int result, Object obj) {
				// GetSleepHelper carries the playing result in arg1.
				musicHandler
				.obtainMessage(GetSleepHelper, result,
						0).sendToTarget();
			}
		});
	}
	
	@Override
	protected String getSleepTips() {
		return main.getString(R.string.tips_buckle_without_nox);
	}

}
