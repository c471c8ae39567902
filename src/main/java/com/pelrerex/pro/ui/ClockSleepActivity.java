package com.pelrerex.pro.ui;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.NoxClockSleep;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.LoadingDialog;

/**
 * The Nox clock-sleep setting: on or off, with a start and an end time. It is sent to the Nox
 * through the socket server and, once acknowledged, kept in GlobalInfo.userInfo.noxClockSleep.
 */
public class ClockSleepActivity extends BaseActivity {
	private ToggleButton tbClockSleep;
	private View layoutStart, layoutEnd;
	private TextView tvStartTime, tvEndTime;
	private Button btnSave;
	private LoadingDialog loadingDialog;
	private int startHour, startMinute, endHour, endMinute;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clock_sleep);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tbClockSleep = (ToggleButton) findViewById(R.id.tb_clock_sleep);
		layoutStart = findViewById(R.id.layout_start_time);
		layoutEnd = findViewById(R.id.layout_end_time);
		tvStartTime = (TextView) findViewById(R.id.tv_start_time);
		tvEndTime = (TextView) findViewById(R.id.tv_end_time);
		btnSave = (Button) findViewById(R.id.btn_save);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		layoutStart.setOnClickListener(this);
		layoutEnd.setOnClickListener(this);
		btnSave.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.sleepclock_set);
		NoxClockSleep clockSleep = GlobalInfo.userInfo.noxClockSleep;
		tbClockSleep.setChecked(clockSleep.isClockSleep);
		startHour = clockSleep.startHour;
		startMinute = clockSleep.startMinute;
		endHour = clockSleep.endHour;
		endMinute = clockSleep.endMinute;
		showTimes();
	}

	private void showTimes() {
		tvStartTime.setText(String.format("%02d:%02d", startHour, startMinute));
		tvEndTime.setText(String.format("%02d:%02d", endHour, endMinute));
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == layoutStart) {
			new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					startHour = hourOfDay;
					startMinute = minute;
					showTimes();
				}
			}, startHour, startMinute, true).show();
		} else if (v == layoutEnd) {
			new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					endHour = hourOfDay;
					endMinute = minute;
					showTimes();
				}
			}, endHour, endMinute, true).show();
		} else if (v == btnSave) {
			save();
		}
	}

	private void save() {
		if (!(server instanceof LightAndRODeviceServer)) {
			DialogUtil.showTips(mContext, R.string.Except_NoxNoConn);
			return;
		}
		final boolean open = tbClockSleep.isChecked();
		loadingDialog = new LoadingDialog(mContext);
		loadingDialog.setMessage(R.string.waiting);
		loadingDialog.show();
		server.clockSleepSet(new SleepCallBack() {
			@Override
			public void sleepCallBack(final int result, final Object obj) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SleepUtil.dismissDialog(loadingDialog);
						if (result == 0) {
							NoxClockSleep clockSleep = GlobalInfo.userInfo.noxClockSleep;
							clockSleep.isClockSleep = open;
							clockSleep.startHour = (byte) startHour;
							clockSleep.startMinute = (byte) startMinute;
							clockSleep.endHour = (byte) endHour;
							clockSleep.endMinute = (byte) endMinute;
							exit();
						} else {
							DialogUtil.showTips(mContext, String.valueOf(obj));
						}
					}
				});
			}
		}, (short) 2, (byte) (open ? 1 : 0), (byte) startHour, (byte) startMinute, (byte) endHour, (byte) endMinute);
	}
}
