/*
 * Keeps a background service alive for two jobs: ringing the user's alarm clock and running a
 * timed sleep-aid session with looping music. An ACTION_SET_CLOCK start stores the clock and
 * starts a thread that calls confirmClock once a minute. That check rings plain clocks at their
 * hour and minute. For smart clocks it first connects the device and polls its sleep status, so
 * that a reported wake-up inside the clock window can ring early. The same handler receives
 * real-time beans that can end a smart-stop session, and session state lives in SharedPreferences
 * so static helpers and bound clients share it.
 */
package com.pelrerex.pro.ui.help;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.renledex.socket.R;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.AppRealtimeServer;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.AlarmActivity;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SelectMusicActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.utils.TraceLog;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SleepHelperService extends Service {

	private static final String TAG = SleepHelperService.class.getSimpleName();
	/**
	 * Message code for the sleep-status poll; the handler re-posts it to itself every 12 seconds
	 * while polling stays on.
	 */
	private static final int GetSleepStatus = 1001;

	public static final String ACTION_SET_CLOCK = "com.zendario.pelrerex.SET_CLOCK";
	public static final String ACTION_CANCEL_CLOCK = "com.zendario.pelrerex.CANCEL_CLOCK";

	public static final String ACTION_SLEEPHELPER_BEGIN = "com.zendario.pelrerex.SLEEPHELPER_BEGIN";
	public static final String ACTION_SLEEPHELPER_OVER = "com.zendario.pelrerex.SLEEPHELPER_OVER";

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Three hours in milliseconds (10,800,000), the cap for a smart-stop session when sleep is
	 * never detected; an int holds it without overflow.
	 */
	private static final int SMART_SLEEPHELPER_TIMEOUT = 3600000 * 3;
	/**
	 * 45 minutes (2,700,000 ms), the smart-stop cap used instead when the device reports type 10.
	 */
	private static final int PILLOW_BUCKLE_SMART_SLEEPHELPER_TIMEOUT = 45 * 60 * 1000;

	/**
	 * Written by the start-command path and read by the tick thread and the main-thread handler,
	 * hence volatile; triggerAlarm, cancelAlarm and confirmClock copy it to a local first so a
	 * reassignment can't change it mid-check.
	 */
	private volatile SmartClock clock;
	private PowerManager.WakeLock wakeLock;

	/**
	 * Separate ids let the service switch its foreground notification between the clock one and
	 * the real-time one.
	 */
	private int clockNotifyId = -120110;
	private Notification clockNotify;
	private int realTimeNotifyId = -120111;
	private Notification realTimeNotify;
	private Thread mTimeTickThread;

	/**
	 * Created in onCreate; its getCollectState() decides which notification stays in the
	 * foreground when a clock is set or cancelled.
	 */
	private AppRealtimeServer appRealtimeServer;

	public AppRealtimeServer getAppRealTimeServer(){
		return this.appRealtimeServer;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Holds the CPU awake from creation, so the minute tick and the delayed stop tasks keep
		// running with the screen off.
		acquireWakeLock();
		appRealtimeServer = new AppRealtimeServer(this);
		appRealtimeServer.onCreate();

		// Both notifications are built once here and reused by every later startForeground call.
		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(getString(com.zendario.pelrerex.R.string.Label_appRealTime));
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setWhen(System.currentTimeMillis());
		realTimeNotify = builder.build();
		realTimeNotify.flags = Notification.FLAG_FOREGROUND_SERVICE;

		builder = new Notification.Builder(this);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(getString(com.zendario.pelrerex.R.string.smart_clock));
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setWhen(System.currentTimeMillis());
		clockNotify = builder.build();
		clockNotify.flags = Notification.FLAG_FOREGROUND_SERVICE;

	}

	/**
	 * Lazily creates one partial wake lock; it is not reference counted, so repeated calls from
	 * onCreate and startSleep still need only one release.
	 */
	public void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"SleepHelper");
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	public void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			// Dropping the reference makes the next acquireWakeLock build a fresh lock.
			wakeLock = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a sticky restart by the system, is logged as "--" and falls to the
		// offline-login branch.
		String action = null;
		if (intent == null) {
			action = "--";
		} else {
			action = intent.getAction();
		}

		String msg = TAG + " -----onStartCommand------- flags:" + flags + ","
				+ "startId:" + startId + ",action:" + action;
		LogCustom.e(TAG, "-----onStartCommand-------" + msg);
		LogUtil.showMsg(msg);
		LogUtil.logClock(msg);
		// Only the set and cancel actions touch the clock; any other start just runs the offline
		// login.
		if (ACTION_SET_CLOCK.equals(action)) {
			initClock(intent);
		}else if(ACTION_CANCEL_CLOCK.equals(action)){
			cancelAlarm(true);
		} else {
			LoginHelper.loginOffLine();
		}
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	/**
	 * Reads the SmartClock serialized under the "clock" extra; the lines below dereference it, so
	 * the extra must be present.
	 */
	private void initClock(Intent intent) {
		clock = (SmartClock) intent.getSerializableExtra("clock");
		String msg = TAG + " -----initClock------- clock:" + clock;
		LogUtil.logClock(msg);
		// Carries over the saved trigger flag, which triggerAlarm sets and confirmClock clears
		// outside the clock window, so re-sending a clock does not reset whether it has rung.
		clock.trigger = GlobalInfo.trigger;

		// The clock notification goes to the foreground only when no real-time collection already
		// holds it.
		if (ClockHelper.isValidClock(clock)
				&& !appRealtimeServer.getCollectState()) {
			startForeground(clockNotifyId, clockNotify);
		}

		// Only one tick thread is started; later set-clock starts just replace the clock it reads.
		if (mTimeTickThread == null) {
			mTimeTickThread = new Thread(new Runnable() {
				boolean startLoop = false;

				@Override
				public void run() {
					// First waits in one-second steps until the wall clock is at a whole minute,
					// so each later check lands near second zero and matches a given hour and
					// minute once.
					while (!startLoop) {
						startLoop = ((System.currentTimeMillis() / 1000) % 60 == 0);
						if (!startLoop) {
							SystemClock.sleep(1000);
						}
					}
					// Then checks once a minute until onDestroy interrupts the thread; check time
					// adds onto the sleep, so the tick slowly drifts past second zero.
					while (startLoop && !Thread.currentThread().isInterrupted()) {

						String msg = TAG + " timeTick "
								+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
						LogUtil.showMsg(msg);
						confirmClock();
						SystemClock.sleep(60 * 1000);
					}
				}
			});
			mTimeTickThread.start();
		}
	}

	/**
	 * Rings only when GlobalInfo.userInfo.nox is null and a clock exists; clearing
	 * isGetSleepStatus first also ends the sleep-status poll.
	 */
	private void triggerAlarm() {
		SmartClock clock = this.clock;
		LogCustom.e(TAG, "-----triggerAlarm------");
		isGetSleepStatus = false;

		if (GlobalInfo.userInfo.nox == null && clock != null) {
			clock.trigger = true;
			// The flag is set on both the clock and GlobalInfo, and saveInfo stores it so the next
			// ticks see the clock as already rung.
			GlobalInfo.trigger = true;
			clock.connectTrigger = false;
			GlobalInfo.saveInfo(getApplicationContext());
			Intent alarmIntent = new Intent(this, AlarmActivity.class);
			// NEW_TASK is needed to start an activity from a service context; MULTIPLE_TASK allows
			// a new alarm screen even if one exists.
			alarmIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			alarmIntent.putExtra("clock", clock);
			startActivity(alarmIntent);
		}
	}

	/**
	 * fromUser is true for the cancel action and false after a clock rings; only the latter pushes
	 * the disabled clock to the server.
	 */
	private void cancelAlarm(boolean fromUser) {
		String msg = TAG + "          cancelAlarm fromUser:" + fromUser
				+ ",clockSize:" + GlobalInfo.clocks.size();
		LogUtil.showMsg(msg);
		LogUtil.logClock(msg);
		SmartClock clock = this.clock;
		// With no clocks left in GlobalInfo the clock is dropped; otherwise it stays assigned but
		// with enable set to 0.
		if (GlobalInfo.clocks.size() == 0) {
			this.clock = null;
		} else if (clock != null) {
			clock.enable = 0;
			if (!fromUser) {
				ClockHelper.saveClock2Server(clock, null);
			}
		}
		// Hands the foreground back to the real-time notification while collection runs, else
		// leaves the foreground state.
		if (appRealtimeServer.getCollectState()) {
			startForeground(realTimeNotifyId, realTimeNotify);
		} else {
			stopForeground(true);
		}
	}

	/**
	 * Runs on the tick thread once a minute; seconds and milliseconds are zeroed so only hour,
	 * minute and weekday are compared.
	 */
	private void confirmClock() {
		SmartClock clock = this.clock;
		Calendar c = TimeUtill.getCalendar(-100);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		LogCustom.e(TAG, "-----confirmClock00-------");

		boolean vaild = ClockHelper.isValidClock(clock);
		String logClockStr = TAG + " -----confirmClock00------- clock:" + clock
				+ ",valid:" + vaild + ",isGetSleepStatus:" + isGetSleepStatus;
		LogUtil.logClock(logClockStr);
		// While polling is on, each tick re-checks the device link and reconnects it if it is not
		// in the success state.
		if (isGetSleepStatus) {
			connectDeviceIfNeed();
		}
		if (vaild) {
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int min = c.get(Calendar.MINUTE);
			int curWeekDay = c.get(Calendar.DAY_OF_WEEK);
			LogUtil.logE(clock + "--hour:" + hour + "---min:" + min
					+ "----week:" + curWeekDay);

			// A weekRepeat of 0 marks a one-off clock, which rings at its exact hour and minute
			// and is then cancelled; a smart one-off clock also starts connection and polling once
			// its connect time has passed.
			if (clock.getWeekRepeat() == 0) {
				if (clock.isSmartClock()) {
					// connectTrigger makes the connect-and-poll step run once per clock, and
					// polling is not restarted if already on.
					if (!clock.connectTrigger
							&& clock.getConnectTime() <= System
									.currentTimeMillis()) {

						clock.connectTrigger = true;
						if (!isGetSleepStatus) {
							connectDeviceIfNeed();
							startSleepStatusPolling();

						}
					}

					if (clock.hour == hour && clock.minute == min) {
						triggerAlarm();
						cancelAlarm(false);
						TraceLog.ThreadRemarkAction(TraceLog.AlarmBeginRing, 0);
						LogUtil.logClock(TAG
								+ "-----confirmClock01------- single smartclock ring--------------");
					}

				} else {
					if (clock.hour == hour && clock.minute == min) {
						triggerAlarm();
						cancelAlarm(false);
						TraceLog.ThreadRemarkAction(TraceLog.AlarmBeginRing, 0);
						LogUtil.logClock(TAG
								+ "-----confirmClock02-------  single normalclock ring--------------");
					}
				}
			} else {
				// repeat[] runs Monday first: i 0 to 5 maps to Calendar days 2 to 7 (Monday to
				// Saturday) and i 6 maps to 1 (Sunday). On a Wednesday curWeekDay is 4, which
				// matches i = 2.
				for (int i = 0; i < 7; i++) {
					final int tw = i < 6 ? (i + 2) : 1;
					if (curWeekDay == tw && clock.repeat[i] == 1) {
						boolean isClockTime = ClockHelper.isClockTime(clock);
						LogUtil.logClock(TAG + "-----confirmClock03-------"
								+ "repeatClock tw:" + tw + ",isClockTime:"
								+ isClockTime);
						// A repeating clock rings at its minute unless trigger is already set; it
						// is not cancelled, so it stays for the next matching day.
						if (clock.hour == hour && clock.minute == min
								&& !clock.trigger) {
							triggerAlarm();
							TraceLog.ThreadRemarkAction(TraceLog.AlarmBeginRing,
									0);
							LogUtil.logClock(TAG
									+ "-----confirmClock04------- repeatClock well ring--------");
						} else if (isClockTime) {
							if (!clock.trigger && clock.isSmartClock()
									&& !clock.connectTrigger
									&& clock.getConnectTime() <= System
											.currentTimeMillis()) {
								clock.connectTrigger = true;
								if (!isGetSleepStatus) {
									connectDeviceIfNeed();
									startSleepStatusPolling();
								}
							}
						} else {
							clock.trigger = false;
							GlobalInfo.trigger = false;
							GlobalInfo.saveInfo(getApplicationContext());
						}
					}
				}
			}
		}
		// With a null clock these field reads throw, and the catch then only skips the closing log
		// line.
		try {
			String logStr2 = "-----confirmClock---end-------clock.trigger： "
					+ clock.trigger + "    clock.connectTrigger: "
					+ clock.connectTrigger + "   isGetSleepStatus: "
					+ isGetSleepStatus;
			LogCustom.e(TAG, "-----confirmClock-------" + logStr2);
			LogUtil.logClock(logStr2);
			LogUtil.logE(logStr2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 连接设备 **/
	private void connectDeviceIfNeed() {

		// Routes the device's real-time messages to this service's handler and starts
		// connect-and-login only when the link isn't in the success state; message 0 back on
		// socketHandler then starts the poll.
		DeviceServer server = SleepApplication.getInstance()
				.getDeviceServer();
		// -100 is only a log value marking that no server exists.
		byte connS = server == null ? -100 : server.getConnState();
		String msg = TAG + "        connectDeviceIfNeed connS:" + connS;
		LogUtil.logClock(msg);
		if (server != null) {
			server.setRealTimesHandler(handler);
			if (server.getConnState() != DeviceServer.ConnState_Success) {
				LoginHelper.connAndLogin(socketHandler);
			}
		}
	}

	/**
	 * Sends the first poll at once; the handler then repeats it on its own.
	 */
	private void startSleepStatusPolling() {
		isGetSleepStatus = true;
		handler.sendEmptyMessageDelayed(GetSleepStatus, 0);
	}

	/**
	 * Only OnlyRODeviceServerImpi servers are asked for sleep status; for other server types a
	 * poll does nothing beyond re-scheduling.
	 */
	private void requestSleepStatus() {
		LogCustom.w(TAG, "--getSleepStatus2---");
		DeviceServer server = SleepApplication.getInstance()
				.getDeviceServer();
		if (server != null && server instanceof OnlyRODeviceServerImpi) {
			((OnlyRODeviceServerImpi) server).getSleepStatus();
		}
	}

	/**
	 * Public and static, so it is shared beyond this instance; set by startSleepStatusPolling,
	 * cleared by triggerAlarm, and read on each tick and each poll.
	 */
	public static boolean isGetSleepStatus = false;
	/**
	 * Message 0 from the connect-and-login flow starts polling; no activity is tied to it, so
	 * getActivity returns null.
	 */
	private LoginHelper.SocketHandler socketHandler = new LoginHelper.SocketHandler(false) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				startSleepStatusPolling();
				break;
			}
		}

		@Override
		public Activity getActivity() {
			return null;
		}

	};
	/**
	 * Stops a second smart stop from being scheduled while one is pending; cleared when the stop
	 * runs or the session is stopped.
	 */
	private boolean setSmartStopFlag = false;
	/**
	 * Tags the delayed smart-stop runnable so stopSleepHelper can remove exactly it with
	 * removeCallbacksAndMessages.
	 */
	private final Object smartStopToken = new Object();

	/**
	 * Bound to the thread that creates the service, so its polls and the timed stop tasks run
	 * there; it also receives device real-time data through setRealTimesHandler.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GetSleepStatus:
				requestSleepStatus();
				// The poll re-posts itself only while polling is on and a BLE device of a type
				// other than 10 is bound; removing pending copies first keeps a single poll chain
				// even if polling was started twice.
				if (isGetSleepStatus
						&& GlobalInfo.userInfo.bleDevice != null
						&& GlobalInfo.userInfo.bleDevice.deviceType != 10) {
					handler.removeMessages(GetSleepStatus);
					handler.sendEmptyMessageDelayed(GetSleepStatus,
							12000);
				}
				break;
			// Real-time status from the device server, carried as a RealTimeBean in msg.obj.
			case 3: // 实时睡眠状态
				RealTimeBean bean = (RealTimeBean) msg.obj;
				if (bean != null) {
					String msgStr = TAG
							+ "-----handleMessage---1---- smart sleephelper sleepFlag:"
							+ bean.getSleepFlag()
							+ ",wakeFlag:"
							+ bean.getWakeFlag()
							+ ",contiueTime:"
							+ GlobalInfo.sleepConfig.continueTime
							+ ",isSleepHelperOver:"
							+ isSleepHelperOver()
							+ ",setSmartStopFlag:"
							+ setSmartStopFlag
							+ ",clock:"
							+ clock
							+ ",valid:"
							+ ClockHelper.isValidClock(clock)
							+ ",isClockTime:"
							+ ClockHelper.isClockTime(clock);
					LogCustom
							.i(TAG, "-----handleMessage-------" + msgStr);
					LogUtil.logClock(msgStr);

					// The first sleep detected in a running session with smart stop set schedules
					// its end 10 minutes later, or at once for device type 10.
					if (bean.getSleepFlag() == 1 // 检测到睡眠状态
							&& GlobalInfo.sleepConfig.continueTime == 10 // 设置智能停止
							&& !isSleepHelperOver() // 助眠状态
							&& !setSmartStopFlag) {
						setSmartStopFlag = true;
						long delayMills = 1000 * 60 * 10;
						DeviceServer server = SleepApplication
								.getInstance().getDeviceServer();
						if (server.getDeviceType() == 10) {
							delayMills = 0;
						}

						String delayMsg = TAG
								+ "-----handleMessage----2--- smart sleephelper delay:"
								+ delayMills;
						LogUtil.logClock(delayMsg);

						final DeviceServer returnServer = server;
						// postAtTime takes an uptime instant, so the delay is added to
						// SystemClock.uptimeMillis rather than wall time.
						handler.postAtTime(new Runnable() {

							@Override
							public void run() {
								setSmartStopFlag = false;
								stopSleepHelper(null);
								sendBroadcast(new Intent(ACTION_SLEEPHELPER_OVER));
								TraceLog.ThreadRemarkAction(
										TraceLog.EndSleepHelper, 1);

								String stopMsg = TAG
										+ "-----handleMessage----3--- smart sleephelper stop app2Back:"
										+ MainActivity.app2Background
										+ ",server:" + returnServer;
								LogUtil.logClock(stopMsg);
								// After a smart stop, the device server is also closed when the
								// app is in the background and the server is an
								// OnlyRODeviceServerImpi.
								if (MainActivity.app2Background) {
									if (returnServer instanceof OnlyRODeviceServerImpi) {
										returnServer.closeServer();
									}
								}
							}
						}, smartStopToken, SystemClock.uptimeMillis() + delayMills);
					}

					// A reported wake-up inside the clock window rings a valid smart clock early
					// if it has not rung yet; one-off clocks are then cancelled as in
					// confirmClock.
					if (bean.getWakeFlag() == 1 // 检测到起床状态
							&& ClockHelper.isValidClock(clock) && !clock.trigger // 闹钟未响
							&& clock.isSmartClock() // 智能闹钟
							&& ClockHelper.isClockTime(clock)) { // 当前到了闹钟时间
						triggerAlarm();
						if (clock.getWeekRepeat() == 0) {
							cancelAlarm(false);
						}
						TraceLog.ThreadRemarkAction(TraceLog.AlarmBeginRing, 1);
						String triggerMsg = TAG
								+ "-----handleMessage---4---- smart clock trigger------------clock:"
								+ clock;
						LogUtil.logClock(triggerMsg);
					}
				}
				break;
			}
		};
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		String msg = TAG + " onDestroy-------------";
		LogUtil.showMsg(msg);
		LogUtil.logTemp(msg);
		// Teardown releases the wake lock, interrupts the tick thread, drops every pending handler
		// task including both stop tasks, then frees the player.
		releaseWakeLock();
		if (mTimeTickThread != null) {
			mTimeTickThread.interrupt();
		}
		handler.removeCallbacksAndMessages(null);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

	}

	/**
	 * Lets in-process clients bound through onBind call the service's public methods directly.
	 */
	public class LocalBinder extends Binder {
		public SleepHelperService getService() {
			return SleepHelperService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Test runs keep the wake lock but skip the real-time foreground notification.
	 */
	public void startSleep(boolean isTest) {
		acquireWakeLock();
		if (!isTest) {
			startForeground(realTimeNotifyId, realTimeNotify);

		}
	}

	/**
	 * Leaves the wake lock held; outside test runs the foreground goes back to the clock
	 * notification if a clock is valid, else is dropped.
	 */
	public void stopSleep(boolean isTest) {
		if (!isTest) {
			if (ClockHelper.isValidClock(clock)) {
				startForeground(clockNotifyId, clockNotify);
			} else {
				stopForeground(true);
			}
		}
	}

	/**
	 * Timeout stop for a session: it ends it and broadcasts ACTION_SLEEPHELPER_OVER, as the smart
	 * stop does.
	 */
	private Runnable stopSleepHelperTask = new Runnable() {

		@Override
		public void run() {
			String msg = TAG + " -----stopSleepHelperTask------ stop by timeout---------";
			LogUtil.showMsg(msg);
			LogUtil.logClock(msg);
			stopSleepHelper(null);
			sendBroadcast(new Intent(ACTION_SLEEPHELPER_OVER));
			TraceLog.ThreadRemarkAction(TraceLog.EndSleepHelper, 0);
		}
	};

	private MediaPlayer mediaPlayer;

	/**
	 * Acts only when no session is running: it records the start time, clears any pause, plays
	 * music unless musicId is -1 (the callback then gets 256), and schedules the timeout stop.
	 */
	public void startSleepHelper(short musicId, int volume, SleepCallBack cb) {
		if (isSleepHelperOver()) {
			long stime = System.currentTimeMillis();
			setSleepHelperStartTime(stime);
			setSleepHelperPauseTime(0);
			String msg = TAG + "-------startSleepHelper----- config:"
					+ GlobalInfo.sleepConfig;
			LogUtil.showMsg(msg);
			LogUtil.logClock(msg);

			setSleepHelperOver(false);

			if (musicId != -1) {
				playMusic(SleepConfig.MusicType.SleepHelper, musicId, volume, cb);
			}else if(cb != null){
				cb.sleepCallBack(256, null);
			}
			
			DeviceServer server = SleepApplication.getInstance()
					.getDeviceServer();
			int delayMillis = SMART_SLEEPHELPER_TIMEOUT;
			if (server != null
					&& server.getDeviceType() == 10) { // 枕扣设备的智能停止超时
				delayMillis = PILLOW_BUCKLE_SMART_SLEEPHELPER_TIMEOUT;
			}

			handler.removeCallbacks(stopSleepHelperTask);
			// A continueTime of 10 means smart stop: the session ends when sleep is detected or
			// after the device's cap; any other value is minutes, so 30 posts the stop 1,800,000
			// ms out.
			if (GlobalInfo.sleepConfig.continueTime == 10) {
				handler.postDelayed(stopSleepHelperTask, delayMillis);
				if (server != null) {
					// Smart stop depends on real-time data reaching this handler's case 3.
					server.setRealTimesHandler(handler);
				}
			} else {
				handler.postDelayed(stopSleepHelperTask,
						GlobalInfo.sleepConfig.continueTime * 60 * 1000);
			}
		}
	}

	/**
	 * Resumes only a running, paused session, shifting the start time so elapsed time survives the
	 * pause. Example: a 30-minute session started at T and paused at T plus 20 minutes has 20
	 * minutes done, so on resume the stop is posted 10 minutes out.
	 */
	public boolean resumeSleepHelper(short musicId, int volume, SleepCallBack cb) {
		long pauseTime = getSleepHelperPauseTime();
		if (!isSleepHelperOver() && pauseTime > 0) {
			LogUtil.showMsg(TAG + " restartSleepHelper config:"
					+ GlobalInfo.sleepConfig + ",server:");
			long alreadySleepHelperTime = pauseTime - getSleepHelperStartTime();
			// Clamped so a pause stamp earlier than the start does not lengthen the remaining
			// time.
			if (alreadySleepHelperTime < 0) {
				alreadySleepHelperTime = 0;
			}
			setSleepHelperPauseTime(0);
			setSleepHelperStartTime(System.currentTimeMillis() - alreadySleepHelperTime);

			// Music resumes only when the config's music flag is 1, while startSleepHelper goes by
			// musicId.
			if (GlobalInfo.sleepConfig.musicFlag == 1) {
				playMusic(SleepConfig.MusicType.SleepHelper, musicId, volume, cb);
			}

			handler.removeCallbacks(stopSleepHelperTask);
			if (GlobalInfo.sleepConfig.continueTime == 10) {
				DeviceServer server = SleepApplication.getInstance()
						.getDeviceServer();
				int delayMillis = SMART_SLEEPHELPER_TIMEOUT;
				if (server != null && server.getDeviceType() == 10) {
					delayMillis = PILLOW_BUCKLE_SMART_SLEEPHELPER_TIMEOUT;
				}
				handler.postDelayed(stopSleepHelperTask,
						delayMillis - alreadySleepHelperTime);
			} else {
				handler.postDelayed(stopSleepHelperTask,
						GlobalInfo.sleepConfig.continueTime * 60 * 1000
								- alreadySleepHelperTime);
			}
			return true;
		}
		return false;
	}

	/**
	 * Removes the timeout, stops music and stamps the pause time, which resumeSleepHelper needs
	 * non-zero; the session stays marked as not over.
	 */
	public boolean pauseSleepHelper(SleepCallBack cb) {
		if (!isSleepHelperOver()) {
			handler.removeCallbacks(stopSleepHelperTask);
			long time = System.currentTimeMillis();
			LogUtil.showMsg(TAG + " pauseSleepHelper time:"
					+ StringUtil.DATE_FORMAT.format(new Date(time)));
			setSleepHelperPauseTime(time);

			stopMusic();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Works whether or not a session runs: it removes both the timeout and smart-stop tasks,
	 * clears the pause, marks the session over, stops music and reports 0.
	 */
	public void stopSleepHelper(SleepCallBack cb) {
		boolean isOver = isSleepHelperOver();
		String msg = TAG + " stopSleepHelper isOver:" + isOver;
		LogUtil.showMsg(msg);
		LogUtil.logSleepHelper(msg);
		handler.removeCallbacks(stopSleepHelperTask);
		handler.removeCallbacksAndMessages(smartStopToken);
		setSmartStopFlag = false;
		setSleepHelperPauseTime(0);
		setSleepHelperOver(true);
		stopMusic();

		if (cb != null) {
			cb.sleepCallBack(0, null);
		}
	}

	// sleepHelpMusic
	private int systemVolume = -1;

	/**
	 * Ids 1 and 2 play bundled raw sounds; other ids play a downloaded file from the music
	 * directory for the type, or that type's bundled fallback when the music is unknown or not
	 * downloaded. The callback gets 0 once playback starts in onPrepared, or 256 if setup throws.
	 */
	public void playMusic(SleepConfig.MusicType musicType, final short musicId,
			final int volume, final SleepCallBack cb) {
		LogUtil.showMsg(TAG + " playMusic type:" + musicType + ",id:" + musicId
				+ ",volume:" + volume + ",brand:" + Build.BRAND + ",model:"
				+ Build.MODEL);
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			}
			// reset returns a reused player to idle so a new data source can be set.
			mediaPlayer.reset();
			if (musicId == 1) {
				AssetFileDescriptor afd = getResources().openRawResourceFd(
						com.zendario.pelrerex.R.raw.ocean_sea_waves_80kbps);
				mediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
			} else if (musicId == 2) {
				AssetFileDescriptor afd = getResources().openRawResourceFd(
						com.zendario.pelrerex.R.raw.birds_48kpbs);
				mediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				SleepMusic music = GlobalInfo.getMusic(musicType, musicId);
				if (music == null || !SleepUtil.isMusicDownload(musicType, music)) {
					if (musicType == SleepConfig.MusicType.SleepHelper) {
						AssetFileDescriptor afd = getResources()
								.openRawResourceFd(com.zendario.pelrerex.R.raw.ocean_sea_waves_80kbps);
						mediaPlayer.setDataSource(afd.getFileDescriptor(),
								afd.getStartOffset(), afd.getLength());
						afd.close();
					} else if (musicType == SleepConfig.MusicType.Clock) {
						AssetFileDescriptor afd = getResources()
								.openRawResourceFd(com.zendario.pelrerex.R.raw.birds_48kpbs);
						mediaPlayer.setDataSource(afd.getFileDescriptor(),
								afd.getStartOffset(), afd.getLength());
						afd.close();
					}
				} else {
					String filename = StringUtil.getFileNameFromUrl(music.fileUrl);
					File file = null;
					if (musicType == SleepConfig.MusicType.SleepHelper) {
						file = new File(SelectMusicActivity.SLEEP_MUSIC_DIR, filename);
					} else {
						file = new File(SelectMusicActivity.CLOCK_MUSIC_DIR, filename);
					}
					mediaPlayer.setDataSource(file.getPath());
				}
			}
			mediaPlayer.setLooping(true);
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							// The seek runs only when SleepUtil.isHTC_M8St is true.
							if (SleepUtil.isHTC_M8St()) {
								LogUtil.showMsg(TAG
										+ " playMusic onCompletion-------------");
								mediaPlayer.seekTo(0);
							}
						}
					});

			mediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
							float maxV = audioManager
									.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
							// The user's volume is captured only the first time and systemVolume
							// is never reset, so stopMusic restores that first level.
							if (systemVolume == -1) {
								systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
							}
							// Scales the app volume in 0..MAX_VOLUME to the stream's range,
							// rounding up: half of MAX_VOLUME with a stream maximum of 15 gives
							// ceil(7.5) = 8.
							byte trueVolume = (byte) Math.ceil(volume / (float) SelectMusicActivity.MAX_VOLUME * maxV);
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
									trueVolume, 0);
							mediaPlayer.start();
							if (cb != null)
								cb.sleepCallBack(0, "");
						}
					});

			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			if (cb != null)
				cb.sleepCallBack(256, "");
		}
	}

	/**
	 * Stops only a playing player and keeps it for reuse; the stream volume is restored whenever
	 * one was captured.
	 */
	public void stopMusic() {
		boolean isPlaying = isPlaying();
		LogUtil.showMsg(TAG + " stopMusic systemVolume:" + systemVolume
				+ ",isPlaying:" + isPlaying);
		if (isPlaying) {
			mediaPlayer.stop();
		}
		if(systemVolume != -1){
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					systemVolume, 0);
		}

	}

	public boolean isPlaying() {
		return (mediaPlayer != null && mediaPlayer.isPlaying());
	}

	/** 服务器保存设置 */
	public static void saveConfig2Server(SleepHelperConfig config,
			SleepCallBack callback) {
		// The server result never blocks saving: onPostExecute writes the config locally either
		// way.
		new SaveConfigTask(config, callback).execute();
	}

	/** 本地保存设置 */
	public static void saveConfig2Local(SleepHelperConfig config) {
		// Stored per user as JSON under "sleepHelperConfig_" plus the user id, which
		// getLocalConfig reads back.
		SharedPreferences pref = SleepApplication.getInstance()
				.getSharedPreferences("app", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		pref.edit().putString("sleepHelperConfig_" + userId, config.getJson())
				.commit();
	}

	public static void setSleepHelperOver(boolean isOver) {
		SharedPreferences pref = SleepApplication.getInstance()
				.getSharedPreferences("app", Context.MODE_PRIVATE);
		// commit writes synchronously, so the next isSleepHelperOver read sees the new value.
		pref.edit().putBoolean("sleepHelperOver", isOver).commit();
	}

	public static boolean isSleepHelperOver() {
		SharedPreferences pref = SleepApplication.getInstance()
				.getSharedPreferences("app", Context.MODE_PRIVATE);
		// This key is not per user and defaults to true, so with nothing stored no session counts
		// as running.
		return pref.getBoolean("sleepHelperOver", true);
	}

	public static long getSleepHelperStartTime() {
		SharedPreferences pref = SleepApplication.getInstance()
				.getSharedPreferences("app", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		// Start and pause stamps are kept per user; 0 means none, which resumeSleepHelper treats
		// as not paused.
		return pref.getLong("sleepHelper_stime_" + userId, 0);
	}

	public static void setSleepHelperStartTime(long stime) {
		SharedPreferences pref = SleepApplication.getInstance()
				.getSharedPreferences("app", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		pref.edit().putLong("sleepHelper_stime_" + userId, stime).commit();
	}

	public static long getSleepHelperPauseTime() {
		SharedPreferences pref = SleepApplication.getInstance()
				.getSharedPreferences("app", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		return pref.getLong("sleepHelper_ptime_" + userId, 0);
	}

	public static void setSleepHelperPauseTime(long ptime) {
		SharedPreferences pref = SleepApplication.getInstance()
				.getSharedPreferences("app", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		pref.edit().putLong("sleepHelper_ptime_" + userId, ptime).commit();
	}

	/** 判断助眠设置是否需要同步到服务器 */
	public static boolean isConfigNeedSync() {
		SharedPreferences pref = SleepApplication.getInstance()
				.getSharedPreferences("app", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		// Set when a server save fails, marking the local config as not yet on the server.
		return pref
				.getBoolean("sleepHelperConfig_" + userId + "_needSyc", false);
	}

	public static void setConfigNeedSync(boolean needSync) {
		SharedPreferences pref = SleepApplication.getInstance()
				.getSharedPreferences("app", Context.MODE_PRIVATE);
		int userId = GlobalInfo.userInfo.userId;
		pref.edit()
				.putBoolean("sleepHelperConfig_" + userId + "_needSyc",
						needSync).commit();
	}

	public static SleepHelperConfig getLocalConfig() {
		SharedPreferences pref = SleepApplication.getInstance()
				.getSharedPreferences("app", Context.MODE_PRIVATE);
		SleepHelperConfig config = null;
		int userId = GlobalInfo.userInfo.userId;
		// Returns null when nothing is stored or the JSON fails to parse.
		String str = pref.getString("sleepHelperConfig_" + userId, null);
		try {
			if (!TextUtils.isEmpty(str))
				config = JsonParser.parseSleepHelperConfig(new JSONObject(str));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return config;
	}

	/**
	 * Static, so it holds no reference to the service, only the config and callback.
	 */
	private static class SaveConfigTask extends AsyncTask<Void, Void, Boolean> {

		private SleepHelperConfig config;
		private SleepCallBack callback;

		public SaveConfigTask(SleepHelperConfig config, SleepCallBack callback) {
			this.config = config;
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HashMap<String, String> param = new HashMap<String, String>();
			// continueTime is sent twice: as aidingTime, and as smartStop, which is "1" exactly
			// when it is 10.
			param.put("flag", String.valueOf(config.enable));
			param.put("musicFlag", String.valueOf(config.musicFlag));
			param.put("musicSeqid", String.valueOf(config.musicId));
			param.put("volum", String.valueOf(config.volume));
			param.put("aidingTime", String.valueOf(config.continueTime));
			param.put("smartStop", String.valueOf(config.continueTime == 10 ? "1"
					: "0"));

			String res = null;
			try {
				res = HttpUtil.sendPost(WebUrlConfig.URL_SLEEP_HELPER_SETTING,
						param);
				LogUtil.showMsg(TAG + " setSleepHelper res:" + res);
				if (res != null) {
					JSONObject obj = new JSONObject(res);
					// Success needs a JSON response with status 0; a null response or any network
					// or parse error gives false.
					if (obj.optInt("status") == 0)
						return true;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the main thread; the need-sync flag records whether the server accepted the
			// config, and the callback gets 0 or -1.
			saveConfig2Local(config);
			if (result.booleanValue()) {
				setConfigNeedSync(false);
			} else {
				setConfigNeedSync(true);
			}
			if (callback != null)
				callback.sleepCallBack(
						result.booleanValue() ? 0 : -1, null);
		}

	}

}
