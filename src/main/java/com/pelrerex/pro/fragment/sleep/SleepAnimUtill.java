/*
 * Plays a frame animation on the fragment's sleep label while a connection is in progress, and
 * puts the label's previous image back afterwards. beginAnim_conning saves the current drawable
 * and starts the animation, beginAnim_Ing reports whether it is running, and stopAnim_conning
 * stops it and restores the saved drawable.
 */
package com.pelrerex.pro.fragment.sleep;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.LogUtil;

public class SleepAnimUtill {
	private Drawable drawable;
	private AnimationDrawable connectAnim;
	private SleepFragment fragment;
	
	public SleepAnimUtill(SleepFragment fragment) {
		this.fragment = fragment;
	}
	/**
	 * 开始动画,正在连接
	 */
	public void beginAnim_conning(){
		// It only starts when the activity is alive and no animation is already running, so
		// repeated calls neither restart it nor overwrite the saved drawable.
		if(ActivityUtil.isActivityAlive(fragment.getActivity())){
			if(connectAnim==null||!connectAnim.isRunning()){
				fragment.clearSleeing();
				fragment.getCanClickStartSleep().setTag("1");
				fragment.getShowMsgStart().setVisibility(View.INVISIBLE);
				drawable = fragment.getIvSleepLabel().getDrawable();
				fragment.getIvSleepLabel().setImageResource(R.drawable.begin_slepp_connecting);
				// The cast holds only while begin_slepp_connecting is an animation drawable.
				connectAnim = (AnimationDrawable)fragment.getIvSleepLabel().getDrawable();
				connectAnim.start();
				LogUtil.showMsg("beginAnim_conning-----------showMsgView vis:" + (fragment.getShowMsgStart().getVisibility()==View.VISIBLE));
			}
		}
	}
	public boolean beginAnim_Ing(){
		return connectAnim!=null&&connectAnim.isRunning();
	}
	
	public void stopAnim_conning(){
		// The tag is cleared even when no animation is running.
		fragment.getCanClickStartSleep().setTag(null);
		if(connectAnim!=null&&connectAnim.isRunning()){
			connectAnim.stop();
			fragment.getIvSleepLabel().clearAnimation();
			fragment.getIvSleepLabel().setImageDrawable(drawable);
		}
	}
}
