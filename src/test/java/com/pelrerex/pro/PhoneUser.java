package com.pelrerex.pro;

import java.lang.reflect.Field;

import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.GlobalInfo;

/** A fresh account logged in on a phone with no device: the app's phone server, bound to SleepHelperService. */
public final class PhoneUser {
	private PhoneUser() {
	}

	public static AppDeviceServerImpi login(String name) throws Exception {
		Stubs.start();
		GlobalInfo.userInfo.clear();
		Cloud.account(name + System.nanoTime() + "@example.com");
		GlobalInfo.clocks.clear();
		GlobalInfo.sleepMusics.clear();
		GlobalInfo.clockMusics.clear();
		GlobalInfo.trigger = false;
		GlobalInfo.sleepConfig.copy(new SleepHelperConfig());
		GlobalInfo.sleepConfig.status = 0;
		GlobalInfo.sleepConfig.sleepRemind = new BaseClock();
		// a new process: the phone server singleton is made anew
		Field f = AppDeviceServerImpi.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		SleepApplication.getInstance().setDeviceServer(null);
		LoginHelper.initDeviceServer();
		final AppDeviceServerImpi server = (AppDeviceServerImpi) SleepApplication.getInstance().getDeviceServer();
		Stubs.idle(5000, () -> server.getSleepHelperService() != null);
		return server;
	}

	/** Leaves no alarm, tick, flag or setting behind for the tests that follow (the app's statics outlive a test). */
	public static void logout() {
		GlobalInfo.clocks.clear();
		ClockHelper.cancelAlarm(SleepApplication.getInstance());
		Stubs.services();
		SleepHelperService.isGetSleepStatus = false;
		GlobalInfo.trigger = false;
		SleepFragment.setAutoStopSleep(false);
		GlobalInfo.sleepConfig.copy(new SleepHelperConfig());
		GlobalInfo.sleepConfig.status = 0;
		GlobalInfo.sleepConfig.sleepRemind = new BaseClock();
	}

	public static SleepHelperService service() {
		return ((AppDeviceServerImpi) SleepApplication.getInstance().getDeviceServer()).getSleepHelperService();
	}
}
