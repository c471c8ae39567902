/*
 * Drives a sleep-helper settings screen: a master switch gates a light slider plus a music item
 * and a smart-stop item, each with its own switch, slider and text. Switch changes flow through
 * one listener into the set...Enable methods, which restyle labels, icons and sliders and decide
 * each item body's state from the checked state of both the master and the item's own switch.
 * Slider moves are stored in the shared GlobalInfo.sleepConfig, and the volume and light values
 * are also sent to the DeviceServer. Tapping the music row opens a picker activity whose result
 * updates the stored music id and its shown name. Pausing the screen sends a light command to the
 * device on a background thread.
 */
package com.pelrerex.pro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SelectMusicActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.SlipButton;
import com.umeng.analytics.MobclickAgent;

public class SleepHelperSettingFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = SleepHelperSettingFragment.class.getSimpleName();
	/**
	 * Matched in onActivityResult to recognise the music picker's result.
	 */
	private static final int REQCODE_SELECT_MUSIC = 0;
	/**
	 * Set in initUI; adjustSeekBar checks it for null before each device call.
	 */
	private DeviceServer deviceServer;
	
	private SlipButton sleepHelperSwitchBtn;
	private SlipButton smartStopSwitchBtn;
	private SlipButton musicSwitchBtn;
	private SeekBar sbVolume;
	private SeekBar sbLight;
	private SeekBar sbTime;
	private View musicLayout;
	
	private ImageView icVolumeL;
	private ImageView icVolumeR;
	private ImageView icLightL;
	private ImageView icLightR;
	private ImageView icTimeL;
	private ImageView icTimeR;
	private TextView tvMusic;
	private TextView tvTime;
	
	private TextView tvLabelLight;
	private TextView tvLabelMusic;
	private TextView tvLabelSmartStop;
	private TextView tvLabelSelectMusic;
	
	/**
	 * Half the intrinsic width of dot_01, reapplied as left and right padding after every thumb
	 * swap so each state uses the same inset.
	 */
	private int thumbPadding;
	
	private int enableColor;
	private int notEnableColor;
	private final int ENABLE_ALPHA = 0xff;
	/**
	 * (int)(0.3f*255) = (int)76.5 = 76, the icon alpha for a dimmed item.
	 */
	private final int NOT_ENABLE_ALPHA = (int)(0.3f*255);
	/**
	 * Colour of the highlighted number in the smart-stop text while the time slider is being
	 * moved.
	 */
	private int enableFieldColor;
	private int notEnableFieldColor;
	
	private boolean isPlaying = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		// The order matters: views must be found before listeners attach, and initUI runs after
		// initListener, so its setProgress calls already go through seekBarChangeListener.
		View view = inflater.inflate(R.layout.fragment_sleephelper_setting, null);
		findView(view);
		initListener();
		initUI(); 
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same TAG.
		MobclickAgent.onPageStart(TAG);
	}
	
	protected void findView(View root) {
		sleepHelperSwitchBtn = (SlipButton) root.findViewById(R.id.sleephelper_switch);
		musicSwitchBtn = (SlipButton) root.findViewById(R.id.music_switch);
		smartStopSwitchBtn = (SlipButton) root.findViewById(R.id.sb_smart_stop);
		sbVolume = (SeekBar) root.findViewById(R.id.sb_volume);
		sbLight = (SeekBar) root.findViewById(R.id.sb_light);
		sbTime = (SeekBar) root.findViewById(R.id.sb_time);
		icLightL = (ImageView) root.findViewById(R.id.ic_light_l);
		icLightR = (ImageView) root.findViewById(R.id.ic_light_r);
		icVolumeL = (ImageView) root.findViewById(R.id.ic_volume_l);
		icVolumeR = (ImageView) root.findViewById(R.id.ic_volume_r);
		icTimeL = (ImageView) root.findViewById(R.id.ic_time_l);
		icTimeR = (ImageView) root.findViewById(R.id.ic_time_r);
		tvLabelLight = (TextView) root.findViewById(R.id.brightness);
		tvLabelMusic = (TextView) root.findViewById(R.id.music);
		
		tvLabelSelectMusic = (TextView) root.findViewById(R.id.select_music);
		tvMusic = (TextView) root.findViewById(R.id.tv_music);
		musicLayout = root.findViewById(R.id.layout_select_music);
		
		tvLabelSmartStop = (TextView) root.findViewById(R.id.smart_stop);
		tvTime = (TextView) root.findViewById(R.id.time_val);
		
	}

	protected void initListener() {
		sleepHelperSwitchBtn.SetOnChangedListener(changedListener);
		musicSwitchBtn.SetOnChangedListener(changedListener);
		smartStopSwitchBtn.SetOnChangedListener(changedListener);
		sbVolume.setOnSeekBarChangeListener(seekBarChangeListener);
		sbLight.setOnSeekBarChangeListener(seekBarChangeListener);
		sbTime.setOnSeekBarChangeListener(seekBarChangeListener);
		musicLayout.setOnClickListener(this);
	}
	
	protected void initUI() {
		deviceServer = SleepApplication.getInstance().getDeviceServer();
		enableColor = getResources().getColor(R.color.white);
		notEnableColor = getResources().getColor(R.color.white_30);
		enableFieldColor = getResources().getColor(R.color.userinfo_field);
		notEnableFieldColor = getResources().getColor(R.color.userinfo_field_not_enable);
		
		Drawable d = getResources().getDrawable(R.drawable.dot_01);
		thumbPadding = d.getIntrinsicWidth()/2;
		
		// A progress that changes here to a multiple of 5 fires onProgressChanged, so the stored
		// light and volume can be sent to the device when the view is created.
		sbLight.setProgress(GlobalInfo.sleepConfig.light);
		sbVolume.setProgress(GlobalInfo.sleepConfig.volume);
		String musicName = SleepUtil.getMusicName(GlobalInfo.sleepMusics, GlobalInfo.sleepConfig.musicId);
		tvMusic.setText(musicName);
		sbTime.setProgress(GlobalInfo.sleepConfig.continueTime);
	}
	
	private SlipButton.OnCheckChangedListener changedListener = new SlipButton.OnCheckChangedListener() {
		@Override
		public void onCheckChanged(SlipButton sb, boolean checkState) {
			// The master switch passes parent=true, so turning it off also dims and locks the two
			// sub-switches.
			if(sb==sleepHelperSwitchBtn) {//总开关
				setLightItemEnable(checkState);
				setMusiceItemEnable(checkState, true);
				setSmartStopItemEnable(checkState, true);
			} else if(sb==musicSwitchBtn) { //音乐开关
				setMusiceItemEnable(checkState, false);
			} else if(sb==smartStopSwitchBtn) { //智能停止
				setSmartStopItemEnable(checkState, false);
				// Redraws the time text from the stored continueTime, replacing the text
				// setSmartStopBodyEnable has just written from the slider.
				if(checkState) {
					setSmartStopTime(GlobalInfo.sleepConfig.continueTime, notEnableFieldColor);
				} else {
					tvTime.setText(R.string.smart_stop_tips);
				}
			}
		}
	};
	
	private void setLightItemEnable(boolean isEnable) {
		if(isEnable) {
			tvLabelLight.setTextColor(enableColor);
			icLightL.getDrawable().setAlpha(ENABLE_ALPHA);
			icLightR.getDrawable().setAlpha(ENABLE_ALPHA);
			sbLight.setEnabled(true);
			sbLight.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg));
			sbLight.setThumb(getResources().getDrawable(R.drawable.evening_botton));
			sbLight.setPadding(thumbPadding, 0, thumbPadding, 0);
		} else {
			tvLabelLight.setTextColor(notEnableColor);
			icLightL.getDrawable().setAlpha(NOT_ENABLE_ALPHA);
			icLightR.getDrawable().setAlpha(NOT_ENABLE_ALPHA);
			sbLight.setEnabled(false);
			sbLight.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_not_enable));	
			sbLight.setThumb(getResources().getDrawable(R.drawable.dot_01));
			sbLight.setPadding(thumbPadding, 0, thumbPadding, 0);
		}
	}
	
	/**
	 * When disabling with parent=true (from the master), the label dims and the switch locks; with
	 * parent=false (from the music switch itself) the label stays bright and the switch stays
	 * usable so it can be turned back on.
	 */
	private void setMusiceItemEnable(boolean isEnable , boolean parent) {
		if(isEnable) {
			tvLabelMusic.setTextColor(enableColor);
			musicSwitchBtn.setEnable(true);
		} else {
			if(parent) {
				tvLabelMusic.setTextColor(notEnableColor);
				musicSwitchBtn.setEnable(false);	
			} else {
				tvLabelMusic.setTextColor(enableColor);
				musicSwitchBtn.setEnable(true);
			}
		}
		
		boolean isMuiscItemState = true;
		// The body state comes from the two checked states, not from isEnable: master on with
		// music off gives a disabled body.
		if(!sleepHelperSwitchBtn.isChecked() || !musicSwitchBtn.isChecked()) {
			isMuiscItemState = false;
		}
		
		setMusicItemBodyEnable(isMuiscItemState);
	}
	
	private void setMusicItemBodyEnable(boolean isEnable) {
		if(isEnable) {
			icVolumeL.getDrawable().setAlpha(ENABLE_ALPHA);
			icVolumeR.getDrawable().setAlpha(ENABLE_ALPHA);
			sbVolume.setEnabled(true);
			sbVolume.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg));
			sbVolume.setThumb(getResources().getDrawable(R.drawable.evening_botton));
			sbVolume.setPadding(thumbPadding, 0, thumbPadding, 0);
			
			tvLabelSelectMusic.setTextColor(enableColor);
			tvMusic.setTextColor(getResources().getColor(R.color.userinfo_field));
		} else {
			icVolumeL.getDrawable().setAlpha(NOT_ENABLE_ALPHA);
			icVolumeR.getDrawable().setAlpha(NOT_ENABLE_ALPHA);
			sbVolume.setEnabled(false);
			sbVolume.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_not_enable));	
			// Each slider has its own disabled thumb (dot_01, dot_02, dot_03), while every enabled
			// slider shares evening_botton.
			sbVolume.setThumb(getResources().getDrawable(R.drawable.dot_02));
			sbVolume.setPadding(thumbPadding, 0, thumbPadding, 0);
			
			tvLabelSelectMusic.setTextColor(notEnableColor);
			tvMusic.setTextColor(getResources().getColor(R.color.userinfo_field_not_enable));
		}
	}
	
	private void setSmartStopItemEnable(boolean isEnable , boolean parent) {
		if(isEnable) {
			tvLabelSmartStop.setTextColor(enableColor);
			smartStopSwitchBtn.setEnable(true);
		} else {
			if(parent) {
				tvLabelSmartStop.setTextColor(notEnableColor);
				smartStopSwitchBtn.setEnable(false);	
			} else {
				tvLabelSmartStop.setTextColor(enableColor);
				smartStopSwitchBtn.setEnable(true);
			}
		}
		
		boolean isSmartStopState = true;
		// Same rule as the music item: the time slider is active only when both the master and
		// smart-stop switches are checked.
		if(!sleepHelperSwitchBtn.isChecked() || !smartStopSwitchBtn.isChecked()) {
			isSmartStopState = false;
		}
		
		setSmartStopBodyEnable(isSmartStopState);
	}

	private void setSmartStopBodyEnable(boolean isEnable) {
		if(isEnable) {
			icTimeL.getDrawable().setAlpha(ENABLE_ALPHA);
			icTimeR.getDrawable().setAlpha(ENABLE_ALPHA);
			sbTime.setEnabled(true);
			sbTime.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg));
			sbTime.setThumb(getResources().getDrawable(R.drawable.evening_botton));
			sbTime.setPadding(thumbPadding, 0, thumbPadding, 0);
			tvTime.setTextColor(getResources().getColor(R.color.white_50));
		} else {
			icTimeL.getDrawable().setAlpha(NOT_ENABLE_ALPHA);
			icTimeR.getDrawable().setAlpha(NOT_ENABLE_ALPHA);
			sbTime.setEnabled(false);
			sbTime.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_not_enable));	
			sbTime.setThumb(getResources().getDrawable(R.drawable.dot_03));
			sbTime.setPadding(thumbPadding, 0, thumbPadding, 0);
			tvTime.setTextColor(getResources().getColor(R.color.white_15));
		}
		// Even with the slider disabled by the master, a checked smart-stop switch still shows the
		// time, just in the dimmed text colour.
		if(smartStopSwitchBtn.isChecked())
			setSmartStopTime(sbTime.getProgress(), notEnableFieldColor);
		else {
			tvTime.setText(R.string.smart_stop_tips);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v==musicLayout) {
			// The picker opens only while the music switch is on and at least one music entry
			// exists; the current id is passed so the picker knows the selection.
			if(musicSwitchBtn.isChecked() && GlobalInfo.sleepMusics.size()>0) {
				Intent intent = new Intent(getActivity(), SelectMusicActivity.class);
				intent.putExtra("musicId", GlobalInfo.sleepConfig.musicId);
				startActivityForResult(intent, REQCODE_SELECT_MUSIC);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQCODE_SELECT_MUSIC && resultCode==Activity.RESULT_OK) {
			// Assumes data is non-null on RESULT_OK; a missing extra falls back to id 0, and the
			// name is looked up again from the shared music list.
			GlobalInfo.sleepConfig.musicId = data.getShortExtra("musicId", (short)0);
			String musicName = SleepUtil.getMusicName(GlobalInfo.sleepMusics, GlobalInfo.sleepConfig.musicId);
			tvMusic.setText(musicName);
		}
	}
	
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			adjustSeekBar(seekBar, seekBar.getProgress());
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			DeviceServer server = SleepApplication.getInstance().getDeviceServer();
			if(seekBar==sbVolume && server!=null) {
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Throttles work during a drag to multiples of 5: dragging from 12 to 18 acts only at
			// 15, and onStopTrackingTouch then sends the final 18.
			if(progress%5==0) {
				adjustSeekBar(seekBar, progress);
			}
		}
		
	};
	
	/**
	 * Stores the progress in the shared config for the matching slider; volume and light are also
	 * sent to the device with callbacks that ignore the result, while time is only stored and
	 * shown.
	 */
	private void adjustSeekBar(SeekBar seekBar, int progress) {
		if(seekBar==sbVolume) { //音量
			GlobalInfo.sleepConfig.volume = progress;
			if(deviceServer!=null) {
				// The progress is narrowed to a byte, which keeps its value only within 0 to 127.
				deviceServer.setVoice(SleepConfig.MusicType.SleepHelper, (byte)seekBar.getProgress(), new SleepCallBack() {
					@Override
					public void sleepCallBack(int code, Object result) {
					}
				});
			}
		}  else if(seekBar==sbLight) { //亮度
			GlobalInfo.sleepConfig.light = progress;
			if(deviceServer!=null) {
				deviceServer.setLightIntenSity((byte)1, (byte)seekBar.getProgress(), new SleepCallBack() {
					@Override
					public void sleepCallBack(int code, Object result) {
					}
				});
			}
		} else if(seekBar==sbTime) { //伴睡时间
			GlobalInfo.sleepConfig.continueTime = progress;
			// Uses enableFieldColor here, whereas the switch paths redraw the same text with
			// notEnableFieldColor.
			if(smartStopSwitchBtn.isChecked())
				setSmartStopTime(progress, enableFieldColor);
		}
	}
	
	/**
	 * Formats the time into the string resource and colours the first occurrence of its digits:
	 * for time 30, sIdx is where "30" first appears and eIdx = sIdx + 2. The formatted text must
	 * contain the number, since an index of -1 makes setSpan throw.
	 */
	private void setSmartStopTime(int time, int color) {
		String str = getString(R.string.smart_stop_time, time);
		int sIdx = str.indexOf(String.valueOf(time));
		int eIdx = sIdx + String.valueOf(time).length();
		SpannableString style = new SpannableString(str);
		ForegroundColorSpan span = new ForegroundColorSpan(color);
		style.setSpan(span, sIdx, eIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvTime.setText(style);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		// The device call runs off the UI thread and is not waited for; the server is fetched
		// again instead of using the cached field.
		new Thread(){
			public void run() {
				super.run();
				isPlaying = false;
				DeviceServer server = SleepApplication.getInstance().getDeviceServer();
				if(server!=null) {
					// The null callback means any result of this command is dropped.
					server.adjustLightOver((byte)1, null);
				}
			};
		}.start();
	}

}
