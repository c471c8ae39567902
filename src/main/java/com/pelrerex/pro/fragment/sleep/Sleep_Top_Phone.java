/*
 * Runs the alarm-countdown top panel for phone-only monitoring, with the environment view hidden
 * and light changes ignored. On sleep start it asks the AppDeviceServerImpi whether music is
 * playing and posts the answer to musicHandler. The constructor requires getDeviceServer() to
 * return that server type.
 */
package com.pelrerex.pro.fragment.sleep;

import android.view.View;

import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;

public class Sleep_Top_Phone extends Sleep_Top_Clock {

	private AppDeviceServerImpi deviceServer;

	public Sleep_Top_Phone(View rootView,SleepFragment sleepFragment) {
		super(rootView,sleepFragment);
		deviceServer = (AppDeviceServerImpi) getDeviceServer();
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
		// The base result is ignored, and true is always returned.
		super.beginSleep(isSleep);
		if (isSleep) {
			queryDeviceWorkModel(true);
		}
		return true;
	}
	
	@Override
	public void sleepHelperChange(boolean lightState,boolean musiceState) {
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

}
