/*
 * Asks whether to set the smart clock now, reusing the sleep helper model layout and filling its
 * title, tips and picture from the deviceType extra. deviceType defaults to 2; the value 10
 * selects the other texts and image and also changes where "later on" leads. "Set now" opens
 * EditClockActivity with the incoming extras plus an action, while "later on" either opens
 * SeeReportActivity or shows a BindResultDialog.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.ui.help.BindResultDialog;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogUtil;

public class SetSmartClockActivity extends BaseActivity {
	private TextView tvTips;
	private Button btnSetNow;
	private TextView tvLaterOn;
	private ImageView ivPic;
	/**
	 * Read once in initUI; onSleepClick reuses it to choose where "later on" leads.
	 */
	private short deviceType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_sleephelper_model);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTips = (TextView)findViewById(R.id.tv_tips);
		ivPic = (ImageView)findViewById(R.id.iv_pic);
		btnSetNow = (Button)findViewById(R.id.set_now); 
		tvLaterOn = (TextView)findViewById(R.id.tv_later_on);
	}

	@Override
	public void initListener() {
		btnSetNow.setOnClickListener(this); 
		tvLaterOn.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		btnSetNow.setText(R.string.set_now);
		
		tvLaterOn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvLaterOn.getPaint().setAntiAlias(true);

		// A missing extra gives 2, which takes the else branch below.
		deviceType = getIntent().getShortExtra("deviceType", (short) 2);
		if (deviceType == 10) {
			tvTitle.setText(R.string.smart_clock);
			tvTips.setText(R.string.tips_set_milk_clock);
			ivPic.setImageResource(R.drawable.set_the_alarm);
		} else {
			tvTitle.setText(R.string.set_smart_clock);
			tvTips.setText(R.string.set_smart_clock_tips);
			ivPic.setImageResource(R.drawable.set_alarm);
		}
	}

	@Override
	public void onSleepClick(View v) {
		String from = getIntent().getStringExtra("from");
		LogUtil.showMsg(TAG + " onSleepClick from:" + from + ",dType:" + deviceType);
		if (v == btnSetNow) {
			String action = "add";
			// Existing clocks make the editor edit rather than add; for example, one clock in
			// GlobalInfo.clocks gives action edit, and none gives add.
			if (GlobalInfo.clocks.size() > 0) {
				action = "edit";
			}
			Intent intent = new Intent(mContext, EditClockActivity.class);
			// The incoming extras bundle gets the action written into it before being copied into
			// the new intent.
			Bundle bundle = getIntent().getExtras();
			bundle.putString("action", action);
			intent.putExtras(bundle);
			startActivity4I(intent);
			exit();
		} else if (v == tvLaterOn) {
			if (deviceType == 10) {
				Intent intent = new Intent(mContext, SeeReportActivity.class);
				intent.putExtras(getIntent().getExtras());
				startActivity4I(intent);
				exit();
			} else {
				// For any other device type the user stays on this screen, and a bind result
				// dialog is shown with type 2 and the caller's from value.
				BindResultDialog dialog = new BindResultDialog(mContext, (short) 2, from);
				dialog.show();
			}
		}
	}
	
}
