/*
 * Runs the top panel for a device served by OnlyRODeviceServerImpi, without the alarm countdown,
 * showing realtime and raw data but not the environment view. Starting sleep disables the get-up
 * button, shows a device-specific tip and queries music playback. Ending sleep enables the button
 * again and shows a random tip.
 */
package com.pelrerex.pro.fragment.sleep;

import android.view.View;

import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.SleepTipsHelper;
import com.pelrerex.pro.utils.LogUtil;

public class Sleep_Top_Reston extends Sleep_Top {
	
	private OnlyRODeviceServerImpi deviceServer;
	public Sleep_Top_Reston(View rootView,SleepFragment sleepFragment) {
		super(rootView,sleepFragment);
		deviceServer = (OnlyRODeviceServerImpi) getDeviceServer();
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		showRealtimeData(true);
		showRawData(true);
		showEvronment(false);
	}
	
	@Override
	public void initUI() {
	}

	@Override
	public void onClickSleepSuccess() {
		
	}
  
	@Override
	public boolean beginSleep(boolean isSleep) {
		boolean res = super.beginSleep(isSleep);
		// These updates happen only when the base call returns false; true is always returned.
		if (!res) {
			btnGetup.setEnabled(!isSleep);
			if(isSleep){
				tv_tip.setText(SleepTipsHelper.getRestOnSleepTip());	
				queryDeviceWorkModel(true);
			}else{
				tv_tip.setText(SleepTipsHelper.getRandomSleepTip());
			}
		}
		return true;
	}
	
	@Override
	public void sleepHelperChange(boolean lightState,boolean musiceState) {
		// Only the music state is applied, and the light state is ignored.
		setMusicBtnState(musiceState);
	}
	
	@Override
	public void queryDeviceWorkModel(boolean onlySleepHelper) {
		LogUtil.showMsg(TAG+ " QuaryDeviceWorkModel b:"+onlySleepHelper);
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
