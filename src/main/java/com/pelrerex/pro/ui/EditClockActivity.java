/*
 * Provides the screen that creates or edits the app's single smart alarm clock. onCreate finds the
 * views and wires listeners, then initUI builds a new clock from the current time ("add") or takes
 * the first entry of GlobalInfo.clocks ("edit"). It copies that clock's values into working fields
 * (hour, minute, repeat, musicId, volume, lightRemind) and into the tags of two text views, which
 * the wheels, checkboxes, slip button, picker dialogs and music result then change. Saving
 * compares the working fields against the clock, sends them through server.addAlarmClockConfig,
 * and only after the callback writes them back into the clock, GlobalInfo.clocks and stored info.
 * goBack calls stopSetSleepHelp with saveAlarm, and onDestroy calls startSleepHelp, however the
 * screen ended.
 */
package com.pelrerex.pro.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.ui.guide.TipsDialog;
import com.pelrerex.pro.ui.help.BindResultDialog;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.SelectItemDialog;
import com.pelrerex.pro.view.SlipButton;
import com.pelrerex.pro.view.YesNoDialog;
import com.pelrerex.pro.view.wheelview.ArrayWheelAdapter;
import com.pelrerex.pro.view.wheelview.OnWheelChangedListener;
import com.pelrerex.pro.view.wheelview.WheelAdapter;
import com.pelrerex.pro.view.wheelview.WheelView;

import java.util.Calendar;

public class EditClockActivity extends BaseActivity {
	private ScrollView scrollView;
	private WheelView wvHour, wvMinute, wvAPM;
	private CheckBox[] cbWs = new CheckBox[7];
	private TextView tvMusic, tvRemindTimeRage, tvGreedyTime;
	private String[] remindTimeRangeItems, greedySleepTimeItems;
	/**
	 * Working time in 24-hour form; hour comes from HOUR_OF_DAY at init and later from the hour
	 * label or from TimeUtill.getHour24 in 12-hour mode.
	 */
	private byte hour, minute;
	/**
	 * 0 means AM and 1 means PM. apmOriginal is captured once in initUI so that isModify also sees
	 * a switch of only the AM/PM wheel.
	 */
	private int apmOriginal, apmCurrent;
	/**
	 * minuteItems has 60 entries, and its length also bounds the loop in initUI that fills
	 * hourItems.
	 */
	private String[] hourItems, minuteItems=new String[60];
	private WheelAdapter hourAdapter, minuteAdapter, apmAdapter;
	private short musicId;
	private byte volume;
	private SlipButton sbLightRemind;
	private boolean lightRemind;
	private View lightRemindView, selectMusicView, selectTimeRangeView, selectGreedyTime;
	private Button btnDelete;
	/**
	 * Parallel to the R.array.remind_time_range strings: index i labels value i. getValueIndex
	 * maps a stored value back to its label.
	 */
	private int[] remindTimeRangeValues = { 0, 20, 30, 45 };
	/**
	 * Parallel to the R.array.greedy_sleep_time strings, looked up the same way as
	 * remindTimeRangeValues.
	 */
	private int[] greedySleepTimeValues = { 5, 10, 15, 20 };
	private static final int REQCODE_SELECT_MUSIC = 0;
	/**
	 * One byte per weekday checkbox, 1 for checked and 0 for unchecked. It is copied from
	 * clock.repeat at init and handed to the clock itself after a successful save.
	 */
	private byte[] repeat = new byte[7];
	private SmartClock clock;
	/**
	 * Intent extra that selects the mode, either "add" or "edit". In "add" mode isModify always
	 * reports a change.
	 */
	private String action;
	/**
	 * Stays 0 until a save succeeds, then becomes 1. goBack passes it to stopSetSleepHelp.
	 */
	private byte saveAlarm = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editclock);
		findView();
		initListener();
		initUI();

		// Pairs with the stopSetSleepHelp((byte) 3, …) call in goBack. It is skipped when no
		// server is set.
		if (server != null) {
			server.beginSetSleepHelp((byte) 3, null);
		}
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivRight = (ImageView) findViewById(R.id.iv_right);
		scrollView = (ScrollView) findViewById(R.id.scrollview);

		wvHour = (WheelView) findViewById(R.id.hour);
		wvMinute = (WheelView) findViewById(R.id.minute);
		wvAPM = (WheelView) findViewById(R.id.apm);

		cbWs[0] = (CheckBox) findViewById(R.id.w1);
		cbWs[1] = (CheckBox) findViewById(R.id.w2);
		cbWs[2] = (CheckBox) findViewById(R.id.w3);
		cbWs[3] = (CheckBox) findViewById(R.id.w4);
		cbWs[4] = (CheckBox) findViewById(R.id.w5);
		cbWs[5] = (CheckBox) findViewById(R.id.w6);
		cbWs[6] = (CheckBox) findViewById(R.id.w7);
		tvMusic = (TextView) findViewById(R.id.tv_music);
		tvRemindTimeRage = (TextView) findViewById(R.id.tv_wakeup_timerange);
		tvGreedyTime = (TextView) findViewById(R.id.tv_greedsleep_time);

		lightRemindView = findViewById(R.id.light_remind);
		sbLightRemind = (SlipButton) findViewById(R.id.light_wake);
		selectMusicView = findViewById(R.id.select_music);
		selectTimeRangeView = findViewById(R.id.select_wakeup_timerange);
		selectGreedyTime = findViewById(R.id.select_greedsleep_time);
		btnDelete = (Button) findViewById(R.id.btn_delete);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		wvHour.addChangingListener(changedListener);
		wvMinute.addChangingListener(changedListener);
		wvAPM.addChangingListener(changedListener);
		// All seven day boxes share one listener, which finds the day index by comparing view
		// identity against cbWs.
		for (int i = 0; i < 7; i++) {
			cbWs[i].setOnCheckedChangeListener(checkedChangeListener);
		}
		sbLightRemind.SetOnChangedListener(sbBtnOnCheckedChangedListener);
		selectMusicView.setOnClickListener(this);
		selectTimeRangeView.setOnClickListener(this);
		selectGreedyTime.setOnClickListener(this);
		btnDelete.setOnClickListener(this);

		// The wheels need this touch listener so that the enclosing ScrollView does not take over
		// vertical drags while a wheel is being turned.
		wvHour.setOnTouchListener(touchListener);
		wvMinute.setOnTouchListener(touchListener);
		wvAPM.setOnTouchListener(touchListener);
		scrollView.setOnTouchListener(touchListener);
	}

	@Override
	public void initUI() {
		action = getIntent().getStringExtra("action");

		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		ivRight.setVisibility(View.VISIBLE);
		ivRight.setImageResource(R.drawable.btn_ok);

		// With the 24-hour clock the labels are 0–23 formatted by DF_2, and item index equals the
		// hour. With the 12-hour clock the labels are "1"–"12", so item index equals the hour
		// minus one.
		if (TimeUtill.HourIs24()) {
			hourItems = new String[24];
		} else {
			hourItems = new String[12];
		}
		// One pass of 60 fills every minute label. It fills hour labels only while i is below the
		// hour array's length.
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
		String[] apm = new String[] { getString(R.string.am), getString(R.string.pm) };
		hourAdapter = new ArrayWheelAdapter<String>(hourItems);
		minuteAdapter = new ArrayWheelAdapter<String>(minuteItems);
		apmAdapter = new ArrayWheelAdapter<String>(apm);
		wvHour.setAdapter(hourAdapter);
		wvMinute.setAdapter(minuteAdapter);
		wvAPM.setAdapter(apmAdapter);
		// The hour and minute wheels wrap around at their ends, while AM/PM stops at its two
		// items.
		wvHour.setCyclic(true);
		wvMinute.setCyclic(true);
		wvAPM.setCyclic(false);
		// A new clock starts at the current time with light reminding on. It takes the first entry
		// of clockMusics as its sound when that list is not empty; otherwise musicId keeps
		// SmartClock's default.
		if ("add".equals(action)) {
			tvTitle.setText(R.string.add_smart_clock);
			btnDelete.setVisibility(View.GONE);
			Calendar calendar = Calendar.getInstance();
			clock = new SmartClock();
			clock.hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
			clock.minute = (byte) calendar.get(Calendar.MINUTE);
			if(GlobalInfo.clockMusics.size() > 0) {
				clock.musicId = GlobalInfo.clockMusics.get(0).id;
			}
			clock.lightRemind = true;
			hour = clock.hour;
			minute = clock.minute;
			musicId = clock.musicId;
			volume = clock.volume;
			lightRemind = clock.lightRemind;

		} else if ("edit".equals(action)) {
			tvTitle.setText(R.string.edit_clock);
			btnDelete.setVisibility(View.VISIBLE);
			if(GlobalInfo.clocks.size() > 0) {
				clock = GlobalInfo.clocks.get(0);
				hour = clock.hour;
				minute = clock.minute;
				musicId = clock.musicId;
				volume = clock.volume;
				lightRemind = clock.lightRemind;
			}
		}

		apmCurrent = TimeUtill.isAM(hour, minute) ? 0 : 1;
		apmOriginal = apmCurrent;
		if (TimeUtill.HourIs24()) {
			wvAPM.setVisibility(View.GONE);
			wvHour.setCurrentItem(hour);
		} else {
			wvAPM.setVisibility(View.VISIBLE);

			// The 24-hour value is converted for the wheel through Calendar: setting HOUR_OF_DAY
			// makes get(HOUR) return 0–11. For example, 15:30 gives HOUR 3, which selects item 2,
			// labelled "3".
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.AM_PM, apmCurrent);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);

			int h12 = cal.get(Calendar.HOUR);
			wvHour.setCurrentItem(h12 - 1);
			if (apmCurrent == 0) {
				wvAPM.setCurrentItem(0);
			} else {
				wvAPM.setCurrentItem(1);
			}
		}
		// Minute labels are the numbers 0–59 in order, so the minute value is also its wheel
		// index.
		wvMinute.setCurrentItem(minute);

		// setChecked may trigger checkedChangeListener, which writes the same value. The explicit
		// copy covers boxes whose state does not change.
		for (int i = 0; i < 7; i++) {
			cbWs[i].setChecked(clock.repeat[i] == 1 ? true : false);
			repeat[i] = clock.repeat[i];
		}

		String musicName = SleepUtil.getMusicName(GlobalInfo.clockMusics, clock.musicId);
		tvMusic.setText(musicName);

		// The light-remind row appears only when userInfo.nox is set. Otherwise lightRemind keeps
		// the clock's value, and saveClock forces it to true when the server is not a
		// LightAndRODeviceServer.
		if (GlobalInfo.userInfo.nox != null) {
			lightRemindView.setVisibility(View.VISIBLE);
			sbLightRemind.setChecked(lightRemind);
		} else {
			lightRemindView.setVisibility(View.GONE);
		}

		remindTimeRangeItems = getResources().getStringArray(R.array.remind_time_range);
		greedySleepTimeItems = getResources().getStringArray(R.array.greedy_sleep_time);
	
		// The view tag holds the real stored value, which the dialogs, isModify and saveClock read
		// back. The text shows the matching label, or the first label when the value is not in the
		// table.
		int timeRageIndex = getValueIndex(remindTimeRangeValues, clock.remindTimeRange);
		tvRemindTimeRage.setText(remindTimeRangeItems[timeRageIndex]);
		tvRemindTimeRage.setTag(clock.remindTimeRange);
		int greedyTimeIndex = getValueIndex(greedySleepTimeValues, clock.greedyTime);
		tvGreedyTime.setText(greedySleepTimeItems[greedyTimeIndex]);
		tvGreedyTime.setTag(clock.greedyTime);

		scrollView.requestDisallowInterceptTouchEvent(true);
	}

	/** 时钟改变监听器 **/
	private final OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// The new hour label is parsed; in 12-hour mode it is combined with the current AM/PM
			// through getHour24 before being stored in hour.
			if (wheel == wvHour) {
				byte h = Byte.valueOf(hourItems[newValue]);
			
				if (TimeUtill.HourIs24()) {
					hour = h;
				} else {
					hour = TimeUtill.getHour24(h, minute, apmCurrent);
				}
				LogUtil.showMsg(TAG + " hour changed apm:" + apmCurrent + ",h:" + h + ",hour:" + hour);
			} else if (wheel == wvMinute) {
				// Minute labels are plain numbers, so parsing the label gives the minute directly.
				minute = Byte.valueOf(minuteItems[newValue]);
			} else if (wheel == wvAPM) {
				// Switching AM/PM recomputes hour from the hour label currently selected, so that
				// hour stays in 24-hour form.
				apmCurrent = newValue;
				if (!TimeUtill.HourIs24()) {
					byte h = Byte.valueOf(hourItems[wvHour.getCurrentItem()]);
					hour = TimeUtill.getHour24(h, minute, apmCurrent);
					LogUtil.showMsg(TAG + " apm changed apm:" + apmCurrent + ",h:" + h + ",hour:" + hour);
				}
			}
		}

	};

	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			for (int i = 0; i < 7; i++) {
				if (buttonView == cbWs[i]) {
					// Stores 1 or 0 for the matching weekday. The break stops the search at the
					// first view that matches.
					repeat[i] = (byte) (isChecked ? 1 : 0);
					break;
				}
			}

		}
	};

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			checkBeforeExit();
		} else if (v == ivRight) {
			saveClock();
		} else if (v == btnDelete) {
			deleteClock();
		} else if (v == selectMusicView) {
			// The music picker opens only when clockMusics has entries. It first calls
			// actionSleepHelper, then passes the clock, and the choice returns through
			// onActivityResult under REQCODE_SELECT_MUSIC.
			if(GlobalInfo.clockMusics.size() > 0) {
				server.actionSleepHelper((byte) 3, (byte) 1, (byte) 0, new SleepCallBack() {
					@Override
					public void sleepCallBack(int result, Object obj) {
						LogUtil.showMsg(TAG + " pause sleepHelper res:" + result + ",obj:" + obj);
					}
				});

				Intent intent = new Intent(mContext, SelectMusicActivity.class);
				intent.putExtra("from", "smartClock");
				intent.putExtra("clock", clock);
				startActivity4Result(intent, REQCODE_SELECT_MUSIC);
			}
		
		} else if (v == selectTimeRangeView) {
			// The current value is read from the tag and preselected in the dialog. On OK, both
			// the label and the tag are replaced with the chosen value.
			int timeRange = Integer.valueOf(tvRemindTimeRage.getTag().toString());
			final SelectItemDialog dataDialog = new SelectItemDialog(mContext, R.string.select_remind_timerange, remindTimeRangeItems, remindTimeRangeValues, timeRange);
			dataDialog.setOKListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int time = dataDialog.getData();
					int idx = getValueIndex(remindTimeRangeValues, time);
					tvRemindTimeRage.setText(remindTimeRangeItems[idx]);
					tvRemindTimeRage.setTag(time);
				}
			});
			dataDialog.show();
		} else if (v == selectGreedyTime) {
			// Same flow as the remind range, using the greedy-sleep table and tvGreedyTime's tag.
			int greedyTime = Integer.valueOf(tvGreedyTime.getTag().toString());
			final SelectItemDialog dataDialog = new SelectItemDialog(mContext, R.string.select_greedytime, greedySleepTimeItems, greedySleepTimeValues, greedyTime);
			dataDialog.setOKListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int time = dataDialog.getData();
					int idx = getValueIndex(greedySleepTimeValues, time);
					tvGreedyTime.setText(greedySleepTimeItems[idx]);
					tvGreedyTime.setTag(time);
				}
			});
			dataDialog.show();
		}
	}

	private SlipButton.OnCheckChangedListener sbBtnOnCheckedChangedListener = new SlipButton.OnCheckChangedListener() {
		@Override
		public void onCheckChanged(SlipButton slipButton, boolean checkState) {

			if (slipButton == sbLightRemind) {
				lightRemind = checkState;
			}
		}
	};

	/**
	 * When there are changes (always in add mode), the user is asked whether to save. "Yes" runs
	 * saveClock, and "No" leaves through goBack(false) without saving.
	 */
	private void checkBeforeExit() {
		if (isModify()) {
			final YesNoDialog dialog = new YesNoDialog(mContext);
			dialog.setInfo(0, R.string.content_modify_save);
			dialog.setBtnLabel(R.string.ok, R.string.cancel);
			dialog.setOnYesBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					saveClock();
				}
			});
			dialog.setOnNoBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack(false);
				}
			});
			dialog.show();
		} else {
			goBack(false);
		}
	}

	/**
	 * Runs from onDestroy. Sleep-helper music is stopped only for servers other than
	 * LightAndRODeviceServer, and only while sleepConfig.status is 0; the two sleep-help calls run
	 * for any non-null server.
	 */
	private void startSleepHelp() {
		if (server != null) {
			if (!(server instanceof LightAndRODeviceServer) && GlobalInfo.sleepConfig.status == 0) {
				server.stopPlayMusic(SleepConfig.MusicType.SleepHelper, (short) 0, null);
			}
			server.stopSetSleepHelp((byte) 2, (byte) 0, null);
			server.actionSleepHelper((byte) 4, (byte) -1, (byte) -1, null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through the same unsaved-changes check as the back icon and is
		// consumed by returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkBeforeExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Edit mode compares every working field and both view tags against the stored clock. The tags
	 * are parsed as bytes, and the weekday array is compared through SleepUtil.getWeekRepeat.
	 */
	private boolean isModify() {
		if ("add".equals(action)) {
			return true;
		} else {
			byte remindTimeRange = Byte.valueOf(tvRemindTimeRage.getTag().toString());
			byte greedyTime = Byte.valueOf(tvGreedyTime.getTag().toString());
			if (clock.hour != hour || clock.minute != minute || apmOriginal != apmCurrent || clock.getWeekRepeat() != SleepUtil.getWeekRepeat(repeat) || 
					clock.musicId != musicId 	|| clock.lightRemind != lightRemind || clock.remindTimeRange != remindTimeRange || clock.greedyTime != greedyTime || clock.volume != volume) {
				return true;
			}
		}
		return false;
	}

	private void saveClock() {
		// With nothing changed, the screen leaves as saved without calling the server.
		if (!isModify()) {
			goBack(true);
		} else {
			final byte remindTimeRange = Byte.valueOf(tvRemindTimeRage.getTag().toString());
			final byte greedyTime = Byte.valueOf(tvGreedyTime.getTag().toString());
			// A LightAndRODeviceServer needs both network access and an online nox device before
			// saving; otherwise only a tip is shown and the screen stays open.
			if(server instanceof LightAndRODeviceServer && !NetWorkUtil.isNetworkConnected(mContext)) {
				DialogUtil.showTips(mContext, R.string.not_connect_internet);
			} else if (server instanceof LightAndRODeviceServer && !server.isNoxOnline()) {
				DialogUtil.showTips(mContext, R.string.tips_save_sleephelper_light_notonline);
			} else {
				if(!(server instanceof LightAndRODeviceServer)) {
					lightRemind = true;
				}
				final LoadingDialog dialog = new LoadingDialog(mContext);
				dialog.setMessage(R.string.waiting);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				// The enable flag is 0x01, and the range flag is 0 only when remindTimeRange is 0.
				// The light level is 100 or 0 depending on lightRemind.
				server.addAlarmClockConfig(clock.id, (byte) 0x01, (byte) (remindTimeRange==0?0:1), remindTimeRange, hour, minute, SleepUtil.getWeekRepeat(repeat), 
						clock.cycle, greedyTime, volume, lightRemind ? (byte) 100 : (byte) 0, (byte) 0, musicId, new SleepCallBack() {
							@Override
							public void sleepCallBack(final int result, final Object obj) {
								// The callback may arrive on another thread, so UI work is posted
								// to the UI thread and skipped when the activity is no longer
								// alive.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (ActivityUtil.isActivityAlive(EditClockActivity.this)) {
											dialog.dismiss();
											LogUtil.showMsg(TAG + " addAlarmClock res:" + result);
											// A nonzero result stops the save only for
											// LightAndRODeviceServer: a tip is shown (the server's
											// message when obj is not null), then the screen
											// leaves unsaved. For other servers, execution falls
											// through and the values are stored.
											if (result != 0 && server instanceof LightAndRODeviceServer) {
												String msg = getString(R.string.save_data_fail);
												if (obj != null) {
													msg = obj.toString();
												}
												DialogUtil.showTips(mContext, msg, 1500, new DialogInterface.OnDismissListener() {
													@Override
													public void onDismiss(DialogInterface dialog) {
														goBack(false);
													}
												});
												return;
											}

											// When the server returns a SmartClock, its id is
											// adopted, which gives a newly added clock its
											// server-side id.
											if (obj != null && obj instanceof SmartClock) {
												clock.id = ((SmartClock) obj).id;
											}

											// The clock is mutated only here, after the server
											// call. From this point it shares the repeat array
											// with this activity.
											clock.enable = 1;
											clock.repeat = repeat;
											clock.hour = hour;
											clock.minute = minute;
											clock.greedyTime = greedyTime;
											clock.volume = volume;
											clock.musicId = musicId;
											clock.lightRemind = lightRemind;
											clock.remindTimeRange = remindTimeRange;
											// GlobalInfo.clocks is cleared and refilled, so it
											// holds exactly this one clock.
											GlobalInfo.clocks.clear();
											GlobalInfo.clocks.add(clock);
											AlarmActivity.saveClockFlag(mContext, clock);
											GlobalInfo.trigger = false;
											GlobalInfo.saveInfo(getApplicationContext());
											saveAlarm = 1;
											server.upateAlarm();
											
											goBack(true);
										}
									}
								});
							}
						}
				);
			}
		}
	}

	/**
	 * Every use of goBack reports saveAlarm through stopSetSleepHelp. Arrivals from
	 * "createAccount" or "addDevice" then continue to the report screen when the device type is
	 * 10, or to a BindResultDialog that exits on dismiss; other arrivals simply exit. The clock
	 * tips dialog comes first only when no nox is set, isSave is true and the "showClockTips"
	 * preference is still true.
	 */
	private void goBack(boolean isSave) {
		if (server != null) {
			server.stopSetSleepHelp((byte) 3, saveAlarm, new SleepCallBack() {
				@Override
				public void sleepCallBack(int result, Object obj) {
				}
			});
		}

		final String from = getIntent().getStringExtra("from");
		final SharedPreferences mSetting = getSharedPreferences("app", MODE_PRIVATE);
		final boolean showClockTips = mSetting.getBoolean("showClockTips", true);
		LogUtil.showMsg(TAG + " goBack from:" + from + ",isSave:" + isSave + ",show:" + showClockTips + ",nox:" + GlobalInfo.userInfo.nox);
		if ("createAccount".equals(from) || "addDevice".equals(from)) {
			if (GlobalInfo.userInfo.nox == null && isSave && showClockTips) {
				showClockTips(new SleepCallBack() {
					@Override
					public void sleepCallBack(int result, Object obj) {
						// The ignore button reports 0, which turns the tips off for good; the
						// other button reports 256, which leaves the preference unchanged.
						if (result == 0) {
							mSetting.edit().putBoolean("showClockTips", false).commit();
						}
						if (server.getDeviceType() == 10) {
							go2SeeReport();
						} else {
							BindResultDialog dialog = new BindResultDialog(mContext, (short) 2, from);
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									exit();
								}
							});
							dialog.show();
						}
					}
				});
			} else if (server.getDeviceType() == 10) {
				go2SeeReport();
			} else {
				BindResultDialog dialog = new BindResultDialog(mContext, (short) 2, from);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						exit();
					}
				});
				dialog.show();
			}
		} else {
			if (GlobalInfo.userInfo.nox == null && isSave && showClockTips) {
				showClockTips(new SleepCallBack() {
					@Override
					public void sleepCallBack(int result, Object obj) {
						if (result == 0) {
							mSetting.edit().putBoolean("showClockTips", false).commit();
						}
						exit();
					}
				});
			} else {
				exit();
			}
		}
	}

	/**
	 * The dialog is sized to 92% of the display width and 90% of its height, and it cannot be
	 * cancelled. Only one of its two buttons can close it, and each button reports a different
	 * result to cb.
	 */
	private void showClockTips(SleepCallBack cb) {
		TipsDialog dialog = new TipsDialog(this, R.style.DateDialog, R.layout.view_alarm_tips_dialog);
		// 设置window属性
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = (int) (display.getWidth() * 0.92); // 设置宽度
		lp.height = (int) (display.getHeight() * 0.9);
		dialog.getWindow().setAttributes(lp);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMethod(new TipsDialog.Method() {
			@Override
			public void setView(TipsDialog dialog, View view) {
				view.findViewById(R.id.Tips_Alarm_IKonw).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						if (cb != null) {
							cb.sleepCallBack(256, "");
						}
					}
				});
				view.findViewById(R.id.Tips_Alarm_ignore).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						if (cb != null) {
							cb.sleepCallBack(0, "");
						}
					}
				});
			}
		});
		dialog.show();
	}

	/**
	 * All extras of this screen's intent are forwarded to the report screen before this activity
	 * exits.
	 */
	private void go2SeeReport() {
		Intent intent = new Intent(mContext, SeeReportActivity.class);
		intent.putExtras(getIntent().getExtras());
		startActivity4I(intent);
		exit();
	}

	/**
	 * Deletes on the server by clock.id. On success, it clears the local list, cancels the
	 * scheduled alarm and exits directly without going through goBack. On failure it shows the
	 * server's message, or a default one.
	 */
	private void deleteClock() {
			final LoadingDialog dialog = new LoadingDialog(mContext);
			dialog.setMessage(R.string.waiting);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			server.removeAlartClock(clock.id, new SleepCallBack() {
				@Override
				public void sleepCallBack(final int result, final Object obj) {
					LogUtil.showMsg(TAG + " delete clock res:" + result + ",obj:" + obj);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							if (result == 0) {
								GlobalInfo.clocks.clear();
								ClockHelper.cancelAlarm(mContext);
								exit();
							} else {
								String msg = getString(R.string.delete_clock_fail);
								if (obj != null) {
									msg = obj.toString();
								}
								DialogUtil.showTips(mContext, msg);
							}

						}
					});

				}
			});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQCODE_SELECT_MUSIC:
			// Missing extras fall back to musicId 0 and volume 0. The label is looked up again
			// from clockMusics.
			if (resultCode == RESULT_OK) {
				musicId = data.getShortExtra("musicId", (short) 0);
				String musicName = SleepUtil.getMusicName(GlobalInfo.clockMusics, musicId);
				tvMusic.setText(musicName);
				volume = data.getByteExtra("volume", (byte) 0);
			}
			break;
		}
	}

	/**
	 * Linear search that returns the first index holding value, or 0 when no entry matches. For
	 * example, {0, 20, 30, 45} with 30 gives 2, and with 25 gives 0.
	 */
	private int getValueIndex(int[] values, int value) {
		int idx = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// While a finger is down on a wheel, the ScrollView may not intercept; release or
			// cancel hands scrolling back. Returning false lets the view handle the event as
			// usual.
			if (v == wvHour || v == wvMinute || v == wvAPM) {
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					scrollView.requestDisallowInterceptTouchEvent(false);
				} else {
					scrollView.requestDisallowInterceptTouchEvent(true);
				}
			}
			return false;
		}
	};

	@Override
	protected void onDestroy() {
		// startSleepHelp runs on every destroy, whether the screen was saved, cancelled or
		// deleted.
		super.onDestroy();
		startSleepHelp();
	}

}
