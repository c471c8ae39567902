/*
 * Runs the top panel for a device with a light, showing realtime, raw and environment data, and it
 * has no alarm countdown. Lifecycle, sleep-helper and work-mode calls are forwarded to a
 * LightHelper after the base class's own handling. When sleep starts, the get-up button is
 * disabled, and once sleep is confirmed the tip tells the user the app may be closed.
 */
package com.pelrerex.pro.fragment.sleep;

import android.view.View;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.StringUtil;

public class Sleep_Top_Nox extends Sleep_Top{

	public Sleep_Top_Nox(View rootView,SleepFragment sleepFragment) {
		super(rootView,sleepFragment);
	}

	private LightHelper lightHelper = new LightHelper(this);

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		showRealtimeData(true);
		showRawData(true);
		showEvronment(true);
	}

	@Override
	public void onClickSleepSuccess() {
		lightHelper.onClickSleepSuccess();
		tv_tip.setText(getExitTip());
	}

	@Override
	public void initUI() {
	}

	@Override
	public boolean beginSleep(boolean isSleep) {
		boolean res = super.beginSleep(isSleep);
		// The button and light are updated only when the base call returns false; true is always
		// returned.
		if (!res) {
			btnGetup.setEnabled(!isSleep);
			lightHelper.beginSleep(isSleep);
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		lightHelper.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
		lightHelper.onPause();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		lightHelper.onDestroyView();
	}
	
	@Override
	public void queryDeviceWorkModel(boolean onlySleepHelper) {
		lightHelper.queryDeviceWorkModel(onlySleepHelper);
	}

	@Override
	public void sleepHelperChange(boolean lightState,boolean musiceState) {
		lightHelper.sleepHelperChange(lightState,musiceState);
	}
	
	@Override
	protected String getSleepTips() {
		return main.getString(R.string.tips_buckle_with_nox);
	}
	
	/**
	 * With no bound BLE device, a generic tip is returned. Device types 1 and 9 get the first exit
	 * message, and every other type gets the second.
	 */
	public String getExitTip(){
		if (GlobalInfo.userInfo.bleDevice==null) {
			return SleepApplication.getInstance().getString(R.string.tip_sleep_eat_1);
		}
		String str;
		if(GlobalInfo.userInfo.bleDevice.deviceType==1 || GlobalInfo.userInfo.bleDevice.deviceType==9){	
			str = StringUtil.stringNameReplace(R.string.appCanExit_reston, 100); 
		}else{
			str = StringUtil.stringNameReplace(R.string.appCanExit_pillow, 200);
		}
		return str;
	}
}
