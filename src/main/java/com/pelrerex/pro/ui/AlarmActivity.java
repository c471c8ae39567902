/*
 * Shows the ringing screen for the SmartClock passed in the "clock" intent extra, with snooze by
 * tapping the background and dismissal by swiping the close control to the right, and keeps ring
 * flags in the "clock" preferences. initUI wakes the screen, starts the clock music and schedules
 * greedySleep after six minutes. greedySleep stops the music and starts a countdown in
 * updateGreedyTime, which reposts updateTimeTask every second; at zero it plays the music again
 * and schedules either another snooze or closeClockTask, depending on clock.cycle. closeClockTask
 * opens the next screen, and then closeClock cancels every posted task, stops the music and
 * releases the wake lock. The static helpers compute the next ring timestamp and decide whether a
 * ring dialog should be shown.
 */
package com.pelrerex.pro.ui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.dao.SleepHelperPerference;
import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * 类描述：闹钟
 */
public class AlarmActivity extends BaseActivity {
	private View parent;

	private Handler handler = new Handler();

	private SmartClock clock;

	private PowerManager.WakeLock wakeLock;

	private ActivityManager activityManger;

	private boolean clockOver = false;

	private TextView tvTips;
	private TextView tvHour;
	private TextView tvMinute;
	private TextView tvApm;

	private View closeAlarmView;

	private int originalX;
	private int originalY;
	private int startX;

	/**
	 * Handles the two actions registered in initUI. A close-system-dialogs broadcast whose reason
	 * is "homekey" is routed through onClick as a tap on parent, so pressing Home snoozes the
	 * alarm. Any other action, which here can only be the minute tick, refreshes the displayed
	 * time.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.showMsg(TAG + " onReceive action:" + action);
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				String reason = intent.getStringExtra("reason");
				if ("homekey".equals(reason)) {
					onClick(parent);
				}
			} else {
				setAlarmTime();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogCustom.e(TAG, "--------------onCreate-------");
		LogUtil.logClock(TAG + "---------onCreate-------");
		SleepHelperPerference.saveFlagTimestap("CLOCK_RING_TIMESTEP");
		// These flags let the activity appear over the lock screen and turn the display on when it
		// starts.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		setContentView(R.layout.activity_alarm);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		parent = findViewById(R.id.parent);
		tvHour = (TextView) findViewById(R.id.tv_hour);
		tvMinute = (TextView) findViewById(R.id.tv_minute);
		tvApm = (TextView) findViewById(R.id.time_unit);
		tvTips = (TextView) findViewById(R.id.tv_tips);
		closeAlarmView = findViewById(R.id.close_alarm);

	}

	@Override
	public void initListener() {
		parent.setOnClickListener(this);
		closeAlarmView.setOnTouchListener(onTouchListener);
	}

	@Override
	public void initUI() {
		SleepHelperService.isGetSleepStatus = false;
		// 电源锁
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
		// Because the lock is not reference-counted, the extra acquire() calls in updateGreedyTime
		// after each snooze need no matching release, and the single release() in closeClock frees
		// it.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();
		activityManger = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		clock = (SmartClock) getIntent().getSerializableExtra("clock");
		LogUtil.showMsg(TAG + " initUI clock:" + clock + ",server:" + server
				+ ",screenLight:" + GlobalInfo.screenLight);
		// With no clock there is nothing to ring, so the activity finishes before the receiver is
		// registered. onDestroy then still runs closeClock, because clockOver is false.
		if (clock == null) {
			finish();
			return;
		}
		// Marks the alarm as rung and, for a non-repeating clock, sets enable to 0 before its
		// flags are rewritten.
		saveClockRing(this, true, clock);
		if (GlobalInfo.screenLight != 0) {
			SleepUtil.setScreenBrightness(this, GlobalInfo.screenLight);
		}
		clockOver = false;
		setAlarmTime();
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);// 监听home键
		registerReceiver(receiver, filter);
		// If the user does nothing, greedySleep runs after CLOCK_CONTINUE_TIME and snoozes the
		// alarm automatically.
		handler.postDelayed(greedySleep, CLOCK_CONTINUE_TIME);
		server.actionSleepHelper((byte) 3, (byte) -1, (byte) 0, null);
	server.playMusic(SleepConfig.MusicType.Clock,clock.musicId,clock.volume,null);
		String log = TAG + "       initUI()  rang clockInfo:" + clock.toString();
		LogUtil.logClock(log);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/**
	 * Called once from initUI and then on every minute tick. In 24-hour mode the AM/PM label is
	 * hidden and the hour is formatted with StringUtil.DF_2. In 12-hour mode the hour from
	 * TimeUtill.getHour12 is shown unformatted next to the AM/PM label.
	 */
	private void setAlarmTime() {
		Calendar calendar = Calendar.getInstance();
		int sysHour = calendar.get(Calendar.HOUR_OF_DAY);
		int sysMinute = calendar.get(Calendar.MINUTE);
		if (DateFormat.is24HourFormat(mContext)) {
			tvApm.setVisibility(View.GONE);
			tvHour.setText(StringUtil.DF_2.format(sysHour));
		} else {
			tvApm.setVisibility(View.VISIBLE);
			if (TimeUtill.isAM(sysHour, sysMinute)) {
				tvApm.setText(R.string.am);
			} else {
				tvApm.setText(R.string.pm);
			}
			tvHour.setText(String.valueOf(TimeUtill.getHour12(sysHour)));
		}
		tvMinute.setText(StringUtil.DF_2.format(sysMinute));
	}

	@Override
	protected void onSleepClick(View v) {
		LogUtil.showMsg(TAG + " onSleepClick---------v:" + v);
		if (v == parent) {
			LogUtil.showMsg(TAG + " sleep again-----------clock:" + clock);
			// A tap snoozes the alarm only while snoozes remain and no snooze is running. The
			// pending automatic greedySleep is removed first, so it cannot run a second time.
			if (clock.cycle > 0 && !isGreedySleep) {
				isGreedySleep = true;
				handler.removeCallbacks(greedySleep);
				handler.post(greedySleep);
			}
		}
	}

	/**
	 * Drags closeAlarmView to the right only. startX holds the last touch x and is advanced after
	 * each move, so offsets add up: a drag from x=40 to x=70 shifts the view 30 px. On release the
	 * view is dismissed or snapped back.
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startX = (int) event.getX();
				// 0 means the resting position has not been captured yet. If the view really rests
				// at x=0, the same value is simply read again on each touch.
				if (originalX == 0) {
					originalX = (int) closeAlarmView.getX();
					originalY = (int) closeAlarmView.getY();
				}

				break;
			case MotionEvent.ACTION_MOVE:
				int moveX = (int) event.getX();
				int offsetX = moveX - startX;
				if (offsetX > 0) {
					int left = (int) (closeAlarmView.getX() + offsetX);
					closeAlarmView.layout(left, originalY, left
							+ closeAlarmView.getWidth(), originalY
							+ closeAlarmView.getHeight());
					startX = moveX;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A drag of more than 100 px to the right dismisses the alarm. Anything shorter
				// puts the view back at its captured position.
				if (closeAlarmView.getX() - originalX > 100) {
					handler.removeCallbacks(closeClockTask);
					handler.post(closeClockTask);
				} else {
					closeAlarmView.layout(originalX, originalY, originalX
							+ closeAlarmView.getWidth(), originalY
							+ closeAlarmView.getHeight());
				}
				break;
			default:
				break;
			}
			return true;
		}
	};

	/**
	 * 6 × 60000 = 360000 ms. The alarm rings this long before an automatic snooze, or before the
	 * automatic close after the last cycle.
	 */
	private static final int CLOCK_CONTINUE_TIME = 60000 * 6;// 闹钟每次持续响6分钟

	/**
	 * Remaining snooze time in seconds. greedySleep sets it and updateGreedyTime counts it down.
	 */
	private int greedyTime;

	private boolean isGreedySleep = false;// 是否处于贪睡状态

	/**
	 * clockOver is set first, so that onDestroy does not run closeClock a second time. The next
	 * screen is started before closeClock stops the music and removes this activity.
	 */
	private Runnable closeClockTask = new Runnable() {

		@Override
		public void run() {
			clockOver = true;
			go2CreateReport();
			closeClock();
			server.actionSleepHelper((byte) 2, (byte) -1, (byte) -1, null);
		}
	};

	private Runnable updateTimeTask = new Runnable() {

		@Override
		public void run() {
			updateGreedyTime();
		}
	};

	/**
	 * Converts clock.greedyTime from minutes to seconds (5 becomes 300) and uses up one snooze
	 * cycle by decrementing clock.cycle.
	 */
	private Runnable greedySleep = new Runnable() {

		@Override
		public void run() {
			isGreedySleep = true;
			server.stopPlayMusic(SleepConfig.MusicType.Clock,clock.musicId,null);
			greedyTime = clock.greedyTime * 60;
			clock.cycle--;
			LogUtil.showMsg(TAG + " greedySleep run---------greedyTime:"
					+ greedyTime + ",cycle:" + clock.cycle);
			updateGreedyTime();
		}
	};

	/**
	 * While time remains, shows a negative minutes:seconds countdown and reposts itself after one
	 * second. With greedyTime 125 this gives minute 2 and second 5. At zero it ends the snooze: it
	 * wakes the device, brings the task to the front (Home may have hidden it), and rings again
	 * for another CLOCK_CONTINUE_TIME.
	 */
	private void updateGreedyTime() {
		LogUtil.showMsg(TAG + " updateGreedyTime greedyTime:" + greedyTime
				+ ",cycle:" + clock.cycle);
		if (greedyTime > 0) {
			int minute = greedyTime / 60;
			int second = greedyTime % 60;
			String time = getString(R.string.greedy_slee_time, "-" + minute
					+ ":" + StringUtil.DF_2.format(second));
			tvTips.setText(time);
			greedyTime--;
			handler.postDelayed(updateTimeTask, 1000);
		} else {
			isGreedySleep = false;
			wakeLock.acquire();
			activityManger.moveTaskToFront(getTaskId(), 0);
			server.playMusic(SleepConfig.MusicType.Clock,clock.musicId,clock.volume,null);
			if (clock.cycle > 0) {
				tvTips.setText(R.string.click_sleep);
				handler.postDelayed(greedySleep, CLOCK_CONTINUE_TIME);
			} else {
				tvTips.setText(null);
				handler.postDelayed(closeClockTask, CLOCK_CONTINUE_TIME);
			}
		}
	}

	/**
	 * Sets SleepFragment's auto-stop flag and chooses the next screen from the "user" preferences.
	 * If autoLogin (default true) is set and both account and password are non-empty, it opens
	 * MainActivity when SleepUtil.isAppRunning reports the app running, or Login2Activity
	 * otherwise. In every other case it opens Login1Activity with from="alarm".
	 */
	private void go2CreateReport() {
		SleepFragment.setAutoStopSleep(true);
		Intent intent = null;
		SharedPreferences perferencesUser = getSharedPreferences(
				"user", Context.MODE_PRIVATE);
		boolean isAutoLogin = perferencesUser.getBoolean(
				"autoLogin", true);
		String account = perferencesUser.getString("account", "");
		String password = perferencesUser.getString("password", "");
		String log = null;
		if (isAutoLogin && !TextUtils.isEmpty(account)
				&& !TextUtils.isEmpty(password)) {
			boolean isAppRunning = SleepUtil.isAppRunning(mContext);
			if (isAppRunning) {
				intent = new Intent(mContext, MainActivity.class);
				log = TAG + "      go2CreateReport login run--------";
				LogUtil.showMsg(log);
			} else {
				intent = new Intent(mContext, Login2Activity.class);
				log = TAG + "     go2CreateReport login not run--------";
				LogUtil.showMsg(log);
			}
		} else {
			intent = new Intent(mContext, Login1Activity.class);
			intent.putExtra("from", "alarm");
			log = TAG + "         go2CreateReport login not login--------";
			LogUtil.showMsg(log);
		}
		LogUtil.logClock(log);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * All three runnables are removed, so no countdown, snooze or auto-close can fire after the
	 * activity is closed. wakeLock is set to null after release, so a second call skips the
	 * release.
	 */
	private void closeClock() {
		LogUtil.showMsg(TAG + " closeClock---------------finish");
		handler.removeCallbacks(greedySleep);
		handler.removeCallbacks(updateTimeTask);
		handler.removeCallbacks(closeClockTask);
		if (clock != null) {
			server.stopPlayMusic(SleepConfig.MusicType.Clock,clock.musicId,null);
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
		clockOver = true;
		SleepApplication.getInstance().popActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.showMsg(TAG + " onDestroy----------------clockOver:"
				+ clockOver);
		if (!clockOver) {
			closeClock();
		}
		// The receiver is not registered when initUI finished early because no clock was passed,
		// and the exception from that case is swallowed.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}

	}

	/**
	 * Consumes the Back key press, so the alarm cannot be dismissed with Back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public static void saveIsClockRing(Context context, boolean isClockRing,
			boolean isForeverNOtShow,long isClockRingTime) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"clock", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("isClockRing", isClockRing);// 闹钟有没有响过
		editor.putBoolean("isForeverNOtShow", isForeverNOtShow);
		editor.putLong("isClockRingTime",isClockRingTime);
		editor.commit();

	}

	/**
	 * The passed clock must be non-null, because saveClockFlag reads lockClock.enable. A one-shot
	 * clock (getWeekRepeat() == 0) is disabled on the object itself before saveClockFlag writes
	 * its flags.
	 */
	public static void saveClockRing(Context context, boolean isClockRing,
			SmartClock clock) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"clock", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("isClockRing", isClockRing);// 闹钟有没有响过
		editor.commit();
		if (clock != null && clock.getWeekRepeat() == 0) {
			// 非重复性的闹钟响过后不再启用
			clock.enable = 0;
		}
		AlarmActivity.saveClockFlag(context, clock);

	}

	/**
	 * Returns false at once when the device server is a LightAndRODeviceServer, and also when
	 * lockClock is null. Otherwise, if isForeverNOtShow (default true) is set and the stored ring
	 * time lies 0 to 86400000 ms (one day) in the past, the result is the inverse of isClockRing,
	 * which defaults to true. isClockRing is then marked true. Puts made later on the same editor
	 * override that mark, and everything is written in one commit at the end.
	 */
	public static boolean getIsShowClockDialog(Context context,
			SmartClock lockClock) {
		boolean ifClockRunning = false;
		DeviceServer mDeviceServer = SleepApplication.getInstance().getDeviceServer();
		if (mDeviceServer != null && mDeviceServer instanceof LightAndRODeviceServer) {
			return ifClockRunning;
		}
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"clock", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		boolean isForeverNOtShow = sharedPreferences.getBoolean(
				"isForeverNOtShow", true);
		//首先判断是否在响闹钟
		if (isForeverNOtShow) {
			long timeNow = System.currentTimeMillis();
			// 得到存储时的时间挫
			long isClockRingTime = sharedPreferences
					.getLong("isClockRingTime", 0l);
			long time = timeNow - isClockRingTime;
			if (time>=0&&time <= 86400000) {
				// 如果存储的闹钟响起时间往后一天就是当前时间现在就在闹钟响起时间,
				// 开始检查之前保存的是否响过
				boolean isClockRing = sharedPreferences.getBoolean(
						"isClockRing", true);// 判断闹钟是否响过false，没响过，true响过
				if (isClockRing) {
					// 闹钟已经响过了
					ifClockRunning = false;

				} else {
					ifClockRunning = true;

				}
				// 保存闹钟当天已经响过
				editor.putBoolean("isClockRing", true);
			}
		}
		//获取当前的时间判断下次时间
		if (lockClock != null) {
			// The get() calls force the calendar to compute its fields before the set() calls
			// below change them.
			Calendar calendar = TimeUtill.getCalendar(-100.0f);
			// 先让日历计算各字段
			calendar.get(Calendar.DAY_OF_WEEK);
			calendar.get(Calendar.HOUR_OF_DAY);
			calendar.get(Calendar.MINUTE);
			long curTime=calendar.getTimeInMillis();
			//存储的闹钟是不是重复性质的
			if (lockClock.getWeekRepeat() != 0) {// 闹钟是重复性的
				ArrayList<Long> arrayList = new ArrayList<Long>();

				// repeat index 0 to 5 maps to DAY_OF_WEEK 2 to 7 (Monday to Saturday), and index 6
				// maps to 1 (Sunday), so index 2 becomes 4, Wednesday. Each time is set within the
				// calendar's current week, and seconds are kept from the current time.
				for (int i = 0; i < lockClock.repeat.length; i++) {

					if (lockClock.repeat[i] == 1) {
						int week = i + 2;
						if (i == 6) {
							week = 1;
						}
						calendar.set(Calendar.DAY_OF_WEEK, week);// 1是周日，2是周一，
						calendar.set(Calendar.HOUR_OF_DAY, lockClock.hour);
						calendar.set(Calendar.MINUTE, lockClock.minute);
						arrayList.add(calendar.getTimeInMillis());

					}
				}
				Collections.sort(arrayList);
				long isClockRingTime=0l;
			// Stores the first sorted occurrence after now and clears isClockRing. If no
			// occurrence is later than now, it stores the earliest one plus 604800000 ms (seven
			// days). For example, with Monday and Wednesday at 07:00 and the current time
			// Thursday, it stores Monday plus a week.
			for (int i = 0; i < arrayList.size(); i++) {
					if(curTime<arrayList.get(i)){//当前时间小于存储的时间，说明闹钟没有过当前时间
						isClockRingTime=arrayList.get(i);
						editor.putLong("isClockRingTime", isClockRingTime);
						editor.putBoolean("isClockRing", false);// 闹钟没响过
break;
					}else{
						if(i==arrayList.size()-1){
							isClockRingTime=arrayList.get(0)+604800000;
							editor.putLong("isClockRingTime", isClockRingTime);
							editor.putBoolean("isClockRing", false);// 闹钟没响过
							}
							
					}
				}
			
		
			} else { // 非重复性的
				// For a one-shot clock that is due to show, isForeverNOtShow is cleared, so later
				// calls skip the one-day check.
				if (ifClockRunning) {
					editor.putBoolean("isForeverNOtShow", false);
				}
			}

		} else {
			ifClockRunning = false;
		}
		editor.commit();
		return ifClockRunning;
	}

	/**
	 * For a disabled clock (enable == 0) it only clears isForeverNOtShow. For an enabled clock it
	 * stores the next ring time and clears isClockRing. Repeating clocks use the same weekly
	 * search as getIsShowClockDialog.
	 */
	public static void saveClockFlag(Context context, SmartClock lockClock) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"clock", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (lockClock.enable == 0) {
			editor.putBoolean("isForeverNOtShow", false);
		} else {
			Calendar calendar = TimeUtill.getCalendar(-100.0f);
			// 先让日历计算各字段
			calendar.get(Calendar.DAY_OF_WEEK);
			calendar.get(Calendar.HOUR_OF_DAY);
			calendar.get(Calendar.MINUTE);
			long curtime=calendar.getTimeInMillis();
			if (lockClock.getWeekRepeat() != 0) {
				ArrayList<Long> arrayList = new ArrayList<Long>();
				for (int i = 0; i < lockClock.repeat.length; i++) {
					if (lockClock.repeat[i] == 1) {
						int week = i + 2;
						if (i == 6) {
							week = 1;
						}
						calendar.set(Calendar.DAY_OF_WEEK, week);// 1是周日，2是周一，
						calendar.set(Calendar.HOUR_OF_DAY, lockClock.hour);
						calendar.set(Calendar.MINUTE, lockClock.minute);
						arrayList.add(calendar.getTimeInMillis());

					}
				}
				Collections.sort(arrayList);
				long isClockRingTime=0l;
				for (int i = 0; i < arrayList.size(); i++) {
						if(curtime<arrayList.get(i)){//当前时间小于存储的时间，说明闹钟没有过当前时间
							isClockRingTime=arrayList.get(i);
							editor.putLong("isClockRingTime", isClockRingTime);
							editor.putBoolean("isClockRing", false);// 闹钟没响过
	break;
						}else{
							if(i==arrayList.size()-1){
								isClockRingTime=arrayList.get(0)+604800000;
								editor.putLong("isClockRingTime", isClockRingTime);
								editor.putBoolean("isClockRing", false);// 闹钟没响过
								}
								
						}
					}
				
	

				} 

			 else { // 非重复性的
				// A one-shot clock rings today at hour:minute, or one day (86400000 ms) later if
				// that time is not after now. For example, at 08:00 a 07:30 clock is stored for
				// 07:30 tomorrow.
				calendar.set(Calendar.HOUR_OF_DAY, lockClock.hour);
				calendar.set(Calendar.MINUTE, lockClock.minute);
				if(curtime<calendar.getTimeInMillis()){//存储的时间晚于现在的时间
					editor.putLong("isClockRingTime", calendar.getTimeInMillis());
					editor.putBoolean("isClockRing", false);// 闹钟没响过
					}else{
						editor.putLong("isClockRingTime", calendar.getTimeInMillis()+86400000);
						editor.putBoolean("isClockRing", false);// 闹钟没响过
						}

			
			}
		} editor.commit();

	}
}
