/*
 * Pairs the alarm countdown from Sleep_Top_Clock with a LightHelper for the light and music
 * controls, and keeps the environment view visible. Lifecycle calls run the clock's handling
 * first, so onPause stops the countdown, and then pass to the helper. The tip text depends on
 * which device server class is active.
 */
package com.pelrerex.pro.fragment.sleep;

import android.view.View;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.utils.ActivityUtil;

public class Sleep_Top_OnlyNox extends Sleep_Top_Clock {

	public Sleep_Top_OnlyNox(View rootView,SleepFragment sleepFragment) {
		super(rootView,sleepFragment);
	}
	
	private LightHelper lightHelper = new LightHelper(this);
	

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		showEvronment(true);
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
	public void initUI() {
		
	}

	@Override
	public void onClickSleepSuccess() {
		lightHelper.onClickSleepSuccess();
		tv_tip.setText(getSleepTips());
	}
	
	@Override
	public boolean beginSleep(boolean isSleep) {
		boolean res = super.beginSleep(isSleep);
		if (!res) {
			// The environment view is shown again when sleep ends.
			if(!isSleep){
				showEvronment(true);
			}
		}
		return true;
	}
	
	@Override
	public void sleepHelperChange(boolean lightState, boolean musiceState) {
		lightHelper.sleepHelperChange(lightState, musiceState);
	}
	
	@Override
	public void queryDeviceWorkModel(boolean onlySleepHelper) {
		lightHelper.queryDeviceWorkModel(onlySleepHelper);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		lightHelper.onDestroyView();
	}
	
	/**
	 * Returns null while the activity is not alive. An OnlyNoxServer gets the app-monitor tip, and
	 * every other server gets the buckle-with-device tip.
	 */
	@Override
	protected String getSleepTips() {
		String tips = null;
		if(ActivityUtil.isActivityAlive(main)){	
			tips = main.getString(R.string.tips_buckle_with_nox);
			if(getDeviceServer() instanceof OnlyNoxServer){			
				tips  = main.getString(R.string.tv_tip_app_monitor);
			}else{
				if(getDeviceServer() instanceof LightAndRODeviceServer && getDeviceType() == 10){
					tips = main.getString(R.string.tips_buckle_with_nox);
				}
			}
		}
		return tips;
	}
}
