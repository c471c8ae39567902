/*
 * Settings screen for message reminders, with five slide switches. The new-message switch shows or
 * hides the body layout, and turning it on also switches on sleep advice and system notices.
 * Turning off the last of those two switches turns the new-message switch off as well. The back
 * arrow calls exit.
 */
package com.pelrerex.pro.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.view.SlipButton;

/**
 * 描述：消息提醒界面
 */
public class MessageRemindActivity extends BaseActivity{
	/**
	 * Switch states are only kept in the views here; nothing in this class saves or loads them.
	 */
	private SlipButton sbNewMsg, sbSleepAdvice, sbSysNotice,sbVibrate,sbVoice;
	private View layoutBody;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messageremind);
		
		findView();
		// Listeners are attached after findView, because they need the views it looks up.
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		
		sbNewMsg = (SlipButton) findViewById(R.id.receive_new_msg);
		sbSleepAdvice = (SlipButton) findViewById(R.id.sleep_advise);
		sbSysNotice = (SlipButton) findViewById(R.id.sys_notice);
		sbVibrate = (SlipButton) findViewById(R.id.vibrate);
		sbVoice = (SlipButton) findViewById(R.id.voice);
		layoutBody = findViewById(R.id.layout_body);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		sbNewMsg.SetOnChangedListener(onCheckChangedListener);
		sbSleepAdvice.SetOnChangedListener(onCheckChangedListener);
		sbSysNotice.SetOnChangedListener(onCheckChangedListener);
		sbVibrate.SetOnChangedListener(onCheckChangedListener);
		sbVoice.SetOnChangedListener(onCheckChangedListener);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.message_remind);
	}


	/**
	 * One listener serves all five switches and tells them apart by identity.
	 */
	private SlipButton.OnCheckChangedListener onCheckChangedListener = new SlipButton.OnCheckChangedListener() {

		@Override
		public void onCheckChanged(SlipButton slipButton, boolean checkState) {
			if (slipButton == sbNewMsg) {
				if (checkState) {
					layoutBody.setVisibility(View.VISIBLE);
					// Turning the master switch on also turns both kinds of message on, so it is
					// never on with both of them off.
					sbSleepAdvice.setChecked(true);
					sbSysNotice.setChecked(true);
				} else {
					layoutBody.setVisibility(View.GONE);
				}
			}else if (slipButton == sbSleepAdvice) {
				if(!checkState){
					// The master switch goes off only when neither sleep advice nor system notices
					// are left on.
					if(!sbSysNotice.isChecked()){
						sbNewMsg.setChecked(false);
					}
				}
			}else if (slipButton == sbSysNotice) {
				if(!checkState){
					// Mirrors the sleep-advice rule: system notices going off clears the master
					// switch only if sleep advice is already off.
					if(!sbSleepAdvice.isChecked()){
						sbNewMsg.setChecked(false);
					}
				}
			}else if (slipButton == sbVibrate) {
						
			}
		}
	};

	@Override
	public void onSleepClick(View view) {
		// Only the back arrow is handled; it closes the screen through exit.
		if (view == ivLeft) {
			exit();
		} 
	}

}
