/*
 * Lets the user pick a daily sleep start and end time on hour, minute and AM/PM wheels, then sends
 * it to the connected device and on to the server. On creation a background task loads the stored
 * setting from the server, falling back to the one held in GlobalInfo, and fills both the editable
 * times and an initial snapshot used to detect edits. Tapping the start or end panel chooses which
 * pair of fields the shared wheels edit. Saving checks the span, then either asks whether the
 * device is online (for LightAndRODeviceServer) and relays the answer through socketHandler, or
 * calls setAutoMonite directly; callBack then uploads the config and shows SuccessDialog. Every
 * exit route ends in goBack, which picks the next screen from the "from" intent extra.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.AutoStart;
import com.pelrerex.pro.bean.DeviceOnLineBean;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.ui.help.AutoStartHelper;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.YesNoDialog;
import com.pelrerex.pro.view.wheelview.ArrayWheelAdapter;
import com.pelrerex.pro.view.wheelview.OnWheelChangedListener;
import com.pelrerex.pro.view.wheelview.WheelAdapter;
import com.pelrerex.pro.view.wheelview.WheelView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class SleepTimeActivity extends BaseActivity {
	private TextView tvStartTime, tvEndTime, tv_tips_set_sleep_time;
	private WheelView wvHour, wvMinute, wvAPM;
	private View startTimeView, endTimeView;

	private WheelAdapter hourAdapter, minuteAdapter, apmAdapter;
	private String[] hourItems;
	/**
	 * Sixty entries "00".."59"; the fill loop in initUI runs over this length and fills hourItems
	 * as it goes.
	 */
	private String[] minuteItems = new String[60];
	private LoadingDialog loading;

	/**
	 * 0 means the wheels edit the start time, 1 the end time; it starts at 0, so before any panel
	 * tap the wheels edit the start time.
	 */
	private int selectTime = 0;
	/**
	 * Current choice in 24-hour form (hours 0..23) plus an AM/PM flag, 0 for AM and 1 for PM, for
	 * start and end.
	 */
	private int sHour, sMinute, sapm, eHour, eMinute, eapm;
	/**
	 * Snapshot taken in initView; isModify compares the current fields against it.
	 */
	private int initSHour, initSMinute, initSapm, initEHour, initEMinute,
			initEapm;
	public static final String SP_FOR_FIRST_TIME_NAME = "first_time_name";
	public static final String SP_FOR_FIRST_TIME_KEY = "first_time_key";
	/**
	 * Holds a boolean that stays true until a device save succeeds, which forces saveAndExit to
	 * save even when nothing was edited.
	 */
	private SharedPreferences sharedPreferencesForFirstTime;
	private String from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sleep_time);
		sharedPreferencesForFirstTime = getSharedPreferences(
				SP_FOR_FIRST_TIME_NAME, Activity.MODE_PRIVATE);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivRight = (ImageView) findViewById(R.id.iv_right);

		startTimeView = findViewById(R.id.layout_start_time);
		endTimeView = findViewById(R.id.layout_end_time);
		tvStartTime = (TextView) findViewById(R.id.tv_start_time);
		tvEndTime = (TextView) findViewById(R.id.tv_end_time);
		tv_tips_set_sleep_time = (TextView) findViewById(R.id.tv_tips_set_sleep_time);
		wvHour = (WheelView) findViewById(R.id.hour);
		wvMinute = (WheelView) findViewById(R.id.minute);
		wvAPM = (WheelView) findViewById(R.id.apm);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		startTimeView.setOnClickListener(this);
		endTimeView.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivRight.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		ivRight.setImageResource(R.drawable.btn_ok);
		tvTitle.setText(R.string.set_sleep_time);
		tv_tips_set_sleep_time
				.setText(getString(R.string.tv_tips_set_sleep_time));

		// The "from" extra decides whether the back arrow is shown and where goBack leads.
		from = getIntent().getStringExtra("from");

		if (isFromDeviceDetail()) {
			ivLeft.setVisibility(View.VISIBLE);
		} else {
			ivLeft.setVisibility(View.INVISIBLE);
		}

		if (TimeUtill.HourIs24()) {
			hourItems = new String[24];
		} else {
			hourItems = new String[12];
		}

		// One pass fills all 60 minutes and only the first 24 or 12 hours: 24-hour mode gives
		// "00".."23", 12-hour mode gives "1".."12" (index 0 is "1", index 11 is "12").
		for (int i = 0; i < minuteItems.length; i++) {
			if (hourItems.length == 24) {
				if (i < hourItems.length) {
					hourItems[i] = StringUtil.DF_2.format(i);
				}
			} else {
				if (i < hourItems.length) {
					hourItems[i] = String.valueOf(i + 1);
				}
			}
			minuteItems[i] = StringUtil.DF_2.format(i);
		}
		String[] apm = new String[] { getString(R.string.am),
				getString(R.string.pm) };
		hourAdapter = new ArrayWheelAdapter<String>(hourItems);
		minuteAdapter = new ArrayWheelAdapter<String>(minuteItems);
		apmAdapter = new ArrayWheelAdapter<String>(apm);

		wvHour.setAdapter(hourAdapter);
		wvMinute.setAdapter(minuteAdapter);
		wvAPM.setAdapter(apmAdapter);

		// AM/PM has only two items, so it does not wrap, while hours and minutes do.
		wvHour.setCyclic(true);
		wvMinute.setCyclic(true);
		wvAPM.setCyclic(false);

		wvHour.addChangingListener(onWheelChangedListener);
		wvMinute.addChangingListener(onWheelChangedListener);
		wvAPM.addChangingListener(onWheelChangedListener);
		// The fetched setting reaches the fields only in onPostExecute; until then every time
		// field and snapshot is 0.
		new GetSleepTimeSettingTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			checkBeforeExit();
		} else if (v == ivRight) {
			saveAndExit();
		} else if (v == startTimeView) {
			// The "checked" tag marks the active panel, so tapping the panel that is already
			// active does nothing and does not reset the wheels.
			if (v.getTag() == null) {
				v.setTag("checked");
				endTimeView.setTag(null);
				selectTime = 0;
				v.setBackgroundResource(R.drawable.clock_sleep_background);
				endTimeView.setBackgroundResource(R.drawable.transparent);

				// Moves the shared wheels to the stored start time; the wheel listener then writes
				// into the start fields because selectTime is now 0.
				setWheelViewText(sHour, sMinute);
			}
		} else if (v == endTimeView) {
			if (v.getTag() == null) {
				v.setTag("checked");
				startTimeView.setTag(null);
				selectTime = 1;
				v.setBackgroundResource(R.drawable.clock_sleep_background);
				startTimeView.setBackgroundResource(R.drawable.transparent);

				setWheelViewText(eHour, eMinute);
			}
		}
	}

	private boolean isFromDeviceDetail() {
		return "deviceDetail".equals(from);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here (returns true) and goes through the same
		// unsaved-changes check as the back arrow.
		boolean b = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkBeforeExit();
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	private void saveAndExit() {
		// Leaves without saving only when nothing changed and a save has already succeeded once;
		// otherwise it runs the full save path.
		if (!isModify() && !isFirstTime()) {
			goBack();
		} else {
			saveConfig();
		}
	}

	private void checkBeforeExit() {
		// Unlike saveAndExit, this check ignores the first-time flag, so an unedited first visit
		// leaves without saving.
		if (isModify()) {
			final YesNoDialog dialog = new YesNoDialog(mContext);
			dialog.setInfo(0, R.string.content_modify_save);
			dialog.setBtnLabel(R.string.ok, R.string.cancel);
			dialog.setOnYesBtnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					saveConfig();
				}
			});
			dialog.setOnNoBtnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					goBack();
				}
			});
			dialog.show();
		} else {
			goBack();
		}
	}

	private void goBack() {
		LogUtil.showMsg(TAG + " goBack from:" + from
				+ ",nox:" + GlobalInfo.userInfo.nox);
		// Three destinations: the main screen for "upgrade", the device detail screen for
		// "deviceDetail", otherwise the clock setup screen, which receives the incoming extras
		// plus deviceType 10.
		if ("upgrade".equals(from)) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity4I(intent);			
		} else if (isFromDeviceDetail()) {
			Intent intent = new Intent(this, BleDeviceDetailActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity4I(intent);
		} else {
			Bundle bundle = getIntent().getExtras();
			bundle.putShort("deviceType", (short) 10);
			Intent intent = new Intent(this, SetSmartClockActivity.class);
			intent.putExtras(bundle);
			startActivity4I(intent);
		}
		exit();
	}

	private boolean isModify() {
		LogUtil.showMsg(TAG + " isModify ish:" + initSHour + ",sh:" + sHour
				+ ",ism:" + initSMinute + ",sm:" + sMinute + ",ieh:"
				+ initEHour + ",eh:" + eHour + ",iem:" + initEMinute + ",em:"
				+ eMinute + ",isapm:" + initSapm + ",sapm:" + sapm + ",ieapm:"
				+ initEapm + ",eapm:" + eapm);
		// AM/PM flags are compared too, although they are derived from hour and minute.
		return initSHour != sHour || initSMinute != sMinute
				|| initEHour != eHour || initEMinute != eMinute
				|| initSapm != sapm || initEapm != eapm;
	}

	private boolean isFirstTime() {
		return sharedPreferencesForFirstTime.getBoolean(SP_FOR_FIRST_TIME_KEY,
				true);
	}

	/**
	 * Called after setAutoMonite. On result 0 it stores the config in GlobalInfo, uploads it, and
	 * clears the first-time flag right away rather than after the upload answers; any other result
	 * offers a retry through saveConfig (needConnect false).
	 */
	private SleepCallBack callBack = new SleepCallBack() {
		public void sleepCallBack(final int result, final Object obj) {
			LogUtil.showMsg(TAG + " autostart res:" + result + ",obj:" + obj);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (result == 0) {
						final AutoStart config = getCurAutoStartConfig();
						GlobalInfo.userInfo.bleDevice.autoStart = config;
						AutoStartHelper.saveConfig2Server(config,
								new SleepCallBack() {

									@Override
									public void sleepCallBack(int res,
											Object obj) {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												// The success dialog is shown whatever res the
												// server upload returns.
												loading.dismiss();
												SuccessDialog dialog = new SuccessDialog();
												dialog.show();
											}
										});
									}
								});
						sharedPreferencesForFirstTime.edit().putBoolean(
								SP_FOR_FIRST_TIME_KEY, false).apply();
					} else {
						loading.dismiss();
						showOpenMilkDialog(false);
					}
				}
			});
		}
	};
	/**
	 * msg.what values for socketHandler; arg1 carries the online or offline code.
	 */
	public static final int MSG_PILLOW_BUCKLE_ONLINE_STATUS = 100;
	public static final int PILLOW_BUCKLE_ONLINE = 101;
	public static final int PILLOW_BUCKLE_OFFLINE = 102;

	/**
	 * Full-screen result dialog that reads the activity's current times; it cannot be cancelled,
	 * so its button, which calls goBack, is the only way out.
	 */
	class SuccessDialog extends Dialog {
		private TextView tvTitle, tvTips;
		private ImageView ivPic;
		private Button btnIKnown;

		private View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == btnIKnown) {
					dismiss();
					goBack();
				}
			}
		};

		public SuccessDialog() {
			super(SleepTimeActivity.this, R.style.Dialog_FullScreen);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_bind_result);
			setCancelable(false);
			setCanceledOnTouchOutside(false);

			tvTitle = (TextView) findViewById(R.id.tv_title);
			tvTips = (TextView) findViewById(R.id.tv_tips);
			ivPic = (ImageView) findViewById(R.id.iv_pic);
			btnIKnown = (Button) findViewById(R.id.btn_known);
			btnIKnown.setOnClickListener(clickListener);

			tvTitle.setText(R.string.set_success);

			String stime = "";
			String etime = "";
			if (TimeUtill.HourIs24()) {
				stime = TimeUtill.formatMinute(sHour, sMinute);
				etime = TimeUtill.formatMinute(eHour, eMinute);
			} else {
				String suffix;
				// The AM/PM suffix comes from TimeUtill.isAM here, while setStartTimeText uses
				// hour < 12.
				if (TimeUtill.isAM(sHour, sMinute)) {
					suffix = getString(R.string.am);
				} else {
					suffix = getString(R.string.pm);
				}
				stime = TimeUtill.getHour12(sHour) + ":"
						+ TimeUtill.formatMinute(sMinute) + suffix;
				if (TimeUtill.isAM(eHour, eMinute)) {
					suffix = getString(R.string.am);
				} else {
					suffix = getString(R.string.pm);
				}
				etime = TimeUtill.getHour12(eHour) + ":"
						+ TimeUtill.formatMinute(eMinute) + suffix;
			}

			String time;
			// Simplified Chinese joins the two times with "-", other locales with " ~ ".
			if (SleepUtil.isSimpleChinese(SleepTimeActivity.this)) {
				time = stime + "-" + etime;
			} else {
				time = stime + " ~ " + etime;
			}

			tvTips.setText(getString(R.string.tips_set_sleeptime_success_,
					time));
			ivPic.setImageResource(R.drawable.sleeptime_set);
		}

	}

	/**
	 * Builds the device config from the current fields: always enabled, repeating on all seven
	 * days; hours 0..23 and minutes 0..59 fit the byte casts.
	 */
	private AutoStart getCurAutoStartConfig() {
		AutoStart config = new AutoStart();
		config.enable = 1;
		config.hour = (byte) sHour;
		config.minute = (byte) sMinute;
		config.endHour = (byte) eHour;
		config.endMinute = (byte) eMinute;
		config.repeat = new byte[] { 1, 1, 1, 1, 1, 1, 1 };
		return config;
	}

	private void setTimeText() {
		setStartTimeText();
		setEndTimeText();
	}

	private void setStartTimeText() {
		if (TimeUtill.HourIs24()) {
			tvStartTime.setText(StringUtil.DF_2.format(sHour) + ":"
					+ StringUtil.DF_2.format(sMinute));
		} else {
			// 12-hour label: the hour converted by getHour12, two-digit minute, then the AM suffix
			// when sHour is below 12 and PM otherwise.
			tvStartTime.setText(StringUtil.DF_2.format(TimeUtill.getHour12(sHour))
					+ ":"
					+ StringUtil.DF_2.format(sMinute)
					+ (sHour < 12 ? getString(R.string.am)
							: getString(R.string.pm)));
		}
	}

	private void setEndTimeText() {
		if (TimeUtill.HourIs24()) {
			tvEndTime.setText(StringUtil.DF_2.format(eHour) + ":"
					+ StringUtil.DF_2.format(eMinute));
		} else {
			tvEndTime.setText(StringUtil.DF_2.format((TimeUtill.getHour12(eHour)))
					+ ":"
					+ StringUtil.DF_2.format(eMinute)
					+ (eHour < 12 ? getString(R.string.am)
							: getString(R.string.pm)));
		}
	}

	/**
	 * Shared by all three wheels; selectTime picks whether a change updates the start or end
	 * fields, and the matching label is refreshed after each change.
	 */
	private OnWheelChangedListener onWheelChangedListener = new OnWheelChangedListener() {

		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (selectTime == 0) {
				if (wheel == wvHour) {
					// Hour items are numeric strings, so "07" parses to 7; in 12-hour mode the
					// wheel value is turned into 24-hour form with the current minute and AM/PM
					// flag.
					int h = Integer.valueOf(hourItems[newValue]);
					if (TimeUtill.HourIs24()) {
						sHour = h;
					} else {
						sHour = TimeUtill.getHour24(h, sMinute, sapm);
					}

					LogUtil.showMsg(TAG + " onChanged sh:" + sHour
							+ ",isapm:" + initSapm + ",sapm:" + sapm);

				} else if (wheel == wvMinute) {
					// Minute items run "00".."59", so Byte.valueOf("05") gives 5.
					sMinute = Byte.valueOf(minuteItems[newValue]);
					LogUtil.showMsg(TAG + " onChanged sm:" + sMinute
							+ ",isapm:" + initSapm + ",sapm:" + sapm);

				} else if (wheel == wvAPM) {
					sapm = newValue;
					if (!TimeUtill.HourIs24()) {
						// An AM/PM change re-reads the hour currently shown on the hour wheel so
						// the 24-hour value follows the new half of the day.
						byte h = Byte.valueOf(hourItems[wvHour
								.getCurrentItem()]);
						sHour = TimeUtill.getHour24(h, sMinute, sapm);
					}

					LogUtil.showMsg(TAG + " onChanged isapm:" + initSapm
							+ ",sapm:" + sapm);
				}

				setStartTimeText();
			} else {
				if (wheel == wvHour) {
					int h = Integer.valueOf(hourItems[newValue]);
					if (TimeUtill.HourIs24()) {
						eHour = h;
					} else {
						eHour = TimeUtill.getHour24(h, eMinute, eapm);
					}

				} else if (wheel == wvMinute) {
					eMinute = Byte.valueOf(minuteItems[newValue]);

				} else if (wheel == wvAPM) {
					eapm = newValue;
					if (!TimeUtill.HourIs24()) {
						byte h = Byte.valueOf(hourItems[wvHour
								.getCurrentItem()]);
						eHour = TimeUtill.getHour24(h, eMinute, eapm);
					}
				}

				setEndTimeText();
			}
		}
	};

	/**
	 * Positions the wheels for a 24-hour time. In 12-hour mode the Calendar yields the 12-hour
	 * field: for h = 14 it gives 2, so the hour wheel moves to index 1, item "2", and AM/PM to
	 * index 1.
	 */
	private void setWheelViewText(final int h, final int m) {
		int apm;
		if (TimeUtill.isAM(h, m)) {
			apm = 0;
		} else {
			apm = 1;
		}

		LogUtil.showMsg(TAG + " setWheelViewText h:" + h + ",m:" + m);
		if (TimeUtill.HourIs24()) {
			wvAPM.setVisibility(View.GONE);
			wvHour.setCurrentItem(h);
		} else {
			wvAPM.setVisibility(View.VISIBLE);
			final Calendar cal = Calendar.getInstance();
			cal.set(Calendar.AM_PM, apm);
			cal.set(Calendar.HOUR_OF_DAY, h);
			cal.set(Calendar.MINUTE, m);
			int h12 = cal.get(Calendar.HOUR);
			wvHour.setCurrentItem(h12 - 1);
		}

		if (apm == 0) {
			wvAPM.setCurrentItem(0);
		} else {
			wvAPM.setCurrentItem(1);
		}
		wvMinute.setCurrentItem(m);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case BleHelper.REQCODE_OPEN_BT:
			// On that device model a cancelled Bluetooth prompt still leads to a connect attempt;
			// elsewhere only RESULT_OK does.
			if (SleepUtil.isSamsungNote3() && resultCode == Activity.RESULT_CANCELED) {
				LoginHelper.connAndLogin(socketHandler);
			} else {
				if (resultCode == Activity.RESULT_OK) {
					LoginHelper.connAndLogin(socketHandler);
				}
			}
			break;
		}
	}

	/**
	 * This handler is given to LoginHelper.connAndLogin and also receives the online-status
	 * message posted by deviceOnLineStateCallback.
	 */
	private LoginHelper.SocketHandler socketHandler = new LoginHelper.SocketHandler(true) {

		@Override
		public Activity getActivity() {
			return SleepTimeActivity.this;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// what 0 sends the current config straight to setAutoMonite, without the span check
			// applied in saveConfig and in the online-status branch.
			case 0:
				loading.show();
				final AutoStart config = getCurAutoStartConfig();
				server.setAutoMonite(config, callBack,
						GlobalInfo.userInfo.bleDevice.deviceType);
				break;
			case 256:
				DialogUtil.showTips(mContext, R.string.connect_fail);
				break;
			case MSG_PILLOW_BUCKLE_ONLINE_STATUS:
				if (msg.arg1 == PILLOW_BUCKLE_OFFLINE) {
					loading.dismiss();
					showOpenMilkDialog(false);
				} else {
					final AutoStart currentConfig = getCurAutoStartConfig();
					// In this path a span of exactly 16 h or exactly 3 h is accepted,
					// as saveConfig also lets both through.
					if (currentConfig.getSleepTime() > 16 * 60) {
						DialogUtil.showTips(SleepTimeActivity.this,
								R.string.tips_sleep_time_too_long);
					} else if (currentConfig.getSleepTime() < 3 * 60) {
						DialogUtil.showTips(SleepTimeActivity.this,
								R.string.tips_sleep_time_too_short);
					} else {
						server.setAutoMonite(currentConfig, callBack,
								GlobalInfo.userInfo.bleDevice.deviceType);
					}
				}
				break;
			}
		}
	};
	public static final int MSG_PILLOW_BUCKLE_COLLECTION_STATE = 103;
	private SleepCallBack deviceOnLineStateCallback = new SleepCallBack() {
		@Override
		public void sleepCallBack(int res, Object obj) {
			// Online is assumed unless the query fails or reports online other than 1; both cases
			// become PILLOW_BUCKLE_OFFLINE for the handler.
			int arg1 = PILLOW_BUCKLE_ONLINE;
			if (res == 0) {
				DeviceOnLineBean bean = (DeviceOnLineBean) obj;
				if (bean.getOnline() != 1) {
					arg1 = PILLOW_BUCKLE_OFFLINE;
				}
			} else {	
				arg1 = PILLOW_BUCKLE_OFFLINE;
			}
			socketHandler.sendMessage(socketHandler.obtainMessage(
					MSG_PILLOW_BUCKLE_ONLINE_STATUS, arg1, 0));

		}
	};

	/**
	 * Rejects spans above 16 * 60 = 960 or below 3 * 60 = 180 as returned by getSleepTime, with a
	 * tip and no device call; otherwise it creates a fresh loading dialog for this attempt.
	 */
	private void saveConfig() {
		final AutoStart config = getCurAutoStartConfig();
		if (config.getSleepTime() > 16 * 60) {
			DialogUtil.showTips(this, R.string.tips_sleep_time_too_long);
		} else if (config.getSleepTime() < 3 * 60) {
			DialogUtil.showTips(this, R.string.tips_sleep_time_too_short);
		} else {
			loading = new LoadingDialog(mContext);
			loading.setMessage(R.string.waiting);
			loading.setCancelable(false);
			loading.setCanceledOnTouchOutside(false);
			LogUtil.showMsg(TAG + " saveConfig config:" + config + ",connS:"
					+ server.getConnState() + ",server:" + server);
			// Only connection state ConnState_Success sends right away. Any other state leads to the
			// retry dialog or the reconnect dialog.
			if (server.getConnState() == DeviceServer.ConnState_Success) {
				loading.show();
				// For this server type the device's online state is checked first; the send then
				// continues in socketHandler after deviceOnLineStateCallback posts the result.
				if (server instanceof LightAndRODeviceServer) {
					server.queryDeviceLine(GlobalInfo.userInfo.bleDevice.deviceId,
							GlobalInfo.userInfo.bleDevice.deviceType,
							deviceOnLineStateCallback);

				} else {
					server.setAutoMonite(config, callBack,
							GlobalInfo.userInfo.bleDevice.deviceType);
				}
			} else {
				if (server instanceof LightAndRODeviceServer) {
					// Retry calls saveConfig again, which re-checks the connection state; cancel
					// leaves without saving.
					final YesNoDialog dialog = new YesNoDialog(mContext);
					dialog.setInfo(0, R.string.not_connect_internet);
					dialog.setBtnLabel(R.string.retry, R.string.cancel);
					dialog.setOnYesBtnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							saveConfig();
						}
					});
					dialog.setOnNoBtnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							goBack();
						}
					});
					dialog.show();
				} else {
					showOpenMilkDialog(true);
				}
			}
		}
	}

	/**
	 * needConnect true retries by reconnecting through LoginHelper; false retries by running
	 * saveConfig again on the existing connection.
	 */
	private void showOpenMilkDialog(final boolean needConnect) {
		final YesNoDialog dialog = new YesNoDialog(mContext);
		String msg = getString(R.string.milk_open_tips);
		dialog.setInfo(0, msg);
		dialog.setBtnLabel(R.string.retry, R.string.next_time_change);
		dialog.setOnYesBtnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (needConnect) {
					LoginHelper.connAndLogin(socketHandler);
				} else {
					saveConfig();
				}
			}
		});
		dialog.setOnNoBtnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		dialog.show();
	}

	private void initView(AutoStart autoStart) {
		// A null result from the fetch task falls back to the setting already held in GlobalInfo.
		if (autoStart == null) {
			autoStart = GlobalInfo.userInfo.bleDevice.autoStart;
		}
		// Each field and its snapshot get the same value, so isModify stays false until a wheel
		// moves.
		sHour = initSHour = autoStart.hour;
		sMinute = initSMinute = autoStart.minute;
		eHour = initEHour = autoStart.endHour;
		eMinute = initEMinute = autoStart.endMinute;
		sapm = initSapm = TimeUtill.isAM(sHour, sMinute) ? 0 : 1;
		eapm = initEapm = TimeUtill.isAM(eHour, eMinute) ? 0 : 1;

		setTimeText();
		// The wheels show the start time, matching the default selectTime of 0.
		setWheelViewText(autoStart.hour, autoStart.minute);
	}

	class GetSleepTimeSettingTask extends
			AsyncTask<Void, Void, AutoStart> {
		private LoadingDialog loadingDialog;

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}

		@Override
		protected AutoStart doInBackground(Void... params) {
			try {
				// Expects status 0 and takes only the first element of data.timingWithEnd; that
				// element is also saved locally before being returned.
				String res = HttpUtil.sendPost(
						WebUrlConfig.URL_GET_SLEEP_CONFIG, null);
				if (!TextUtils.isEmpty(res)) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
						JSONArray ja = json.optJSONObject("data").optJSONArray(
								"timingWithEnd");
						if (ja != null) {
							JSONObject jsonAutoStart = ja.optJSONObject(0);
							if (jsonAutoStart != null) {
								AutoStart start = JsonParser
										.parseAutoStart(jsonAutoStart);
								AutoStartHelper.saveConfig2Local(start);
								return start;
							}
						}
					}
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(AutoStart result) {
			super.onPostExecute(result);
			// Skips dismissing the dialog and touching views when the activity is no longer alive.
			if (ActivityUtil.isActivityAlive(SleepTimeActivity.this)) {
				loadingDialog.dismiss();
				initView(result);
			}
		}
	}
}
