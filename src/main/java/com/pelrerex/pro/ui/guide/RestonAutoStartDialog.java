/*
 * Decides when to prompt the user about automatic sleep start and records how they answered, all
 * through the shared "app" preferences. addClickStartSleepNum counts sleep starts up to a cap.
 * isShowRestonAutoStartDialog uses that count, the stored "lastTime" and the "restonAutoStart"
 * flag to decide whether to show the dialog. The click listener writes those values back. The
 * shown instance is kept in GlobalInfo.restonAutoStartDialog so that dismissRestonAutoStartDialog
 * can close it from elsewhere without holding a reference.
 */
package com.pelrerex.pro.ui.guide;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.ui.AutoStartActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;

import java.util.Calendar;

public class RestonAutoStartDialog extends Dialog {
	private static final String TAG = RestonAutoStartDialog.class
			.getSimpleName();
	/**
	 * Kept from the public constructor and used by the click listener to save lastTime and to
	 * start AutoStartActivity.
	 */
	private Context context;
	private ImageView ivClose;
	private Button btnSet;
	private SharedPreferences mSetting;

	private RestonAutoStartDialog(Context context, int theme) {
		super(context, theme);
	}

	public RestonAutoStartDialog(Context context) {
		this(context, R.style.Dialog_NotFullScreen);
		this.context = context;
		mSetting = context.getSharedPreferences("app", Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_reston_auto_start);
		// Neither back nor an outside tap closes it, so the user can only leave through one of the
		// two click targets, and each of them records lastTime.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(R.string.reston_auto_start_title);
		TextView tips_reston_auto_start = (TextView) findViewById(R.id.tips_reston_auto_start);
		tips_reston_auto_start.setText(StringUtil
				.stringNameReplace(R.string.tips_reston_auto_start, 100));
		ivClose = (ImageView) findViewById(R.id.iv_close);
		btnSet = (Button) findViewById(R.id.btn_setclock);
		ivClose.setVisibility(View.VISIBLE);
		ivClose.setImageResource(R.drawable.iv_close_bg);
		ivClose.setOnClickListener(clickListener);
		btnSet.setOnClickListener(clickListener);
	}

	// 开始睡眠的总次数
	public static void addClickStartSleepNum(Activity context) {
		// Counting is skipped when there is no device server or when it is an OnlyNoxServer or
		// AppDeviceServerImpi, the same server kinds for which the dialog is never shown.
		DeviceServer server= SleepApplication.getInstance().getDeviceServer();
		if (server == null) {
			return;
		}
		if(server instanceof OnlyNoxServer){
			return;
		}
		if(server instanceof AppDeviceServerImpi){
			return;
		}
		if (!ActivityUtil.isActivityAlive(context)) {
			return;
		}
		SharedPreferences mSetting = context.getSharedPreferences("app",
				Context.MODE_PRIVATE);
		int count = mSetting.getInt("ClickStartSleepNum", 0);
		LogCustom.w(TAG, "addClickStartSleepNum  count: " + count);
		// The counter stops at 6: a stored 5 is written as 6, and a stored 6 returns here. The
		// show check's test for exactly 6 therefore stays true until lastTime is set.
		if (count > 5) {
			return;
		}
		mSetting.edit().putInt("ClickStartSleepNum", (count + 1)).commit();
	}

	private static int getClickStartSleepNum(Context context) {
		SharedPreferences mSetting = context.getSharedPreferences("app",
				Context.MODE_PRIVATE);
		return mSetting.getInt("ClickStartSleepNum", 0);
	}

	public static void isShowRestonAutoStartDialog(Context context) {
		// There is no null check here; instanceof is false for null, so a missing server falls
		// through to the preference checks.
		DeviceServer server= SleepApplication.getInstance().getDeviceServer();
		if(server instanceof OnlyNoxServer){
			return;
		}
		if(server instanceof AppDeviceServerImpi){
			return;
		}
		SharedPreferences mSetting = context.getSharedPreferences("app",
				Context.MODE_PRIVATE);
		if (isRestonAutoStart()) {
			return;
		}
		// True once the user tapped the set button. Closing with the X stores false, which keeps
		// the 30-day re-prompt active.
		if (mSetting.getBoolean("restonAutoStart", false)) {
			return;
		}
		long lastTime = mSetting.getLong("lastTime", 0);
		LogCustom.e(TAG, "***isShowRestonAutoStartDialog002****lastTime  :" + lastTime);
		Calendar calendar = TimeUtill.getCalendar(-100);
		// A lastTime of 0 means neither button was ever tapped, so the first prompt waits for the
		// sixth counted sleep start.
		if (0 == lastTime) {
			if (getClickStartSleepNum(context) == 6) {
				GlobalInfo.restonAutoStartDialog = new RestonAutoStartDialog(
						context);
				GlobalInfo.restonAutoStartDialog.show();
			}
		} else {
			// Both this value and the stored lastTime come from TimeUtill.getCalendar(-100), so
			// they are measured the same way; 2592000000 ms is 30 × 24 × 3600 × 1000.
			long period = calendar.getTimeInMillis() - lastTime;
			LogCustom.e(TAG,
					"***isShowRestonAutoStartDialog003****calendar.getTimeInMillis()  :"
							+ calendar.getTimeInMillis());
			LogCustom.e(TAG, "***isShowRestonAutoStartDialog004****period  :"
					+ period);
			// 30 天
			if (period > 2592000000L) {
				LogCustom
						.e(TAG, "***isShowRestonAutoStartDialog005****period  :"
								+ period);
				GlobalInfo.restonAutoStartDialog = new RestonAutoStartDialog(
						context);
				GlobalInfo.restonAutoStartDialog.show();
			}
		}
	}

	public static void dismissRestonAutoStartDialog() {
		if (GlobalInfo.restonAutoStartDialog != null
				&& GlobalInfo.restonAutoStartDialog.isShowing()) {
			GlobalInfo.restonAutoStartDialog.dismiss();
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Saved before either branch, so any tap restarts the 30-day wait.
			saveLastTime(context);
			if (v == ivClose) {
				dismiss();
				mSetting.edit().putBoolean("restonAutoStart", false).commit();
			} else if (v == btnSet) {
				dismiss();
				mSetting.edit().putBoolean("restonAutoStart", true).commit();
				Intent intent = new Intent(context, AutoStartActivity.class);
				context.startActivity(intent);
			}

		}
	};

	private void saveLastTime(Context context) {
		SharedPreferences mSetting = context.getSharedPreferences("app",
				Context.MODE_PRIVATE);
		Calendar calendar = TimeUtill.getCalendar(-100);
		mSetting.edit().putLong("lastTime", calendar.getTimeInMillis())
				.commit();
	}

	private static boolean isRestonAutoStart() {
		if (null != GlobalInfo.userInfo.bleDevice
				&& GlobalInfo.userInfo.bleDevice.autoStart.enable == 1) {
			return true;
		}
		return false;
	}

}
