/*
 * Acts as the phone-based DeviceServer: instead of talking to external hardware, it binds to
 * SleepHelperService and drives that service's AppRealtimeServer for monitoring, music and the
 * sleep helper. Binding starts in the constructor and completes later through
 * AppServiceConnection, so sleepHelperService and appRealTimeServer stay null until then, and most
 * methods check for that and fall back to a default reply. Algorithm output arrives in
 * appRealTimeCB, which turns alarm and music flags into RealTimeBean updates through putRealTime,
 * or forwards only the placement flag while a phone test is running. Many device-only operations
 * are empty or return false.
 */
package com.pelrerex.pro.server.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.renledex.jni.Algorithm_OUT_ACT;
import com.pelrerex.pro.bean.AutoStart;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.server.ClientAnalyzeData;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.AlarmUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;

public class AppDeviceServerImpi extends DeviceServer {
	/**
	 * Lock object used only while getInstance creates the single instance.
	 */
	private static final byte[] mLock = new byte[0];
	private static AppDeviceServerImpi instance = null;
	private Context context;
	private SleepHelperService sleepHelperService;
	private AppRealtimeServer appRealTimeServer;
	private SleepCallBack PhoneTestTip;
	private AlarmUtil alarmUtil;
	/**
	 * Binding starts here, but the service fields are filled in asynchronously when
	 * AppServiceConnection is called back.
	 */
	private AppDeviceServerImpi(Context context) {
		this.context = context;
		connAppService();
	}

	/**
	 * Only the first caller's context is kept; later calls ignore their argument and return the
	 * same instance.
	 */
	public static AppDeviceServerImpi getInstance(Context context) {
		if (instance == null) {
			synchronized (mLock) {
				if (instance == null) {
					instance = new AppDeviceServerImpi(context);
				}
			}
		}
		return instance;
	}
	
	@Override
	public String toString() {
		return TAG;
	}
	
	/**
	 * Creates AlarmUtil once and reinitialises it on every call; upateAlarm only reinitialises, so
	 * it does nothing until collection has been started once.
	 */
	public void initLabel() {
		if(alarmUtil == null) {
			alarmUtil = new AlarmUtil();
		}
		alarmUtil.init();
	}
	
	@Override
	public void upateAlarm() {
		if(alarmUtil != null) {
			alarmUtil.init();
		}
	}
	
	/**
	 * No real connection is made: the state is marked successful and the callback gets code 0 with
	 * an empty string.
	 */
	@Override
	public void ConnAndLogin(String macAddress, int userId, String passWord,
			SleepCallBack loginCallBack) {
		setConnState(ConnState_Success, true);
		if(loginCallBack != null) {
			loginCallBack.sleepCallBack(0, "");
		}
	}

	@Override
	public void loginDevice(SleepCallBack loginCallBack, String macAddress) {
	}

	@Override
	public void lookRealData(boolean isSee, short deviceState,
			SleepCallBack callBack) {
		if(callBack != null) {
			callBack.sleepCallBack(0, "");
		}
	}

	public SleepHelperService getSleepHelperService() {
		return sleepHelperService;
	}
	
	public AppRealtimeServer getAppRealTimeServer(){
		return appRealTimeServer;
	}
	
	/**
	 * Connecting fills both service fields and registers appRealTimeCB so algorithm results reach
	 * this class; disconnecting clears both, which sends callers down their null fallbacks.
	 */
	private class AppServiceConnection implements ServiceConnection {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sleepHelperService = null;
			appRealTimeServer = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to SleepHelperService.LocalBinder, so the service must run in the
			// same process.
			sleepHelperService = ((SleepHelperService.LocalBinder) service).getService();
			appRealTimeServer = sleepHelperService.getAppRealTimeServer();
			appRealTimeServer.setCallBack(appRealTimeCB);
		}
	}

	/**
	 * Binds only while no service is held; BIND_AUTO_CREATE creates the service if it is not
	 * running, and the intent action is set to TAG.
	 */
	public void connAppService() {
		if (sleepHelperService == null) {
			Intent i = new Intent(context, SleepHelperService.class);
			i.setAction(TAG);
			context.getApplicationContext().bindService(i, new AppServiceConnection(),
					Context.BIND_AUTO_CREATE);
		}
	}
	/**
	 * If the service is not bound, the callback gets 256 and nothing starts. When starting,
	 * initLabel runs first so the alarm window is ready before the first algorithm callback
	 * arrives.
	 */
	@Override
	public void realtimeAction(boolean isCollect, SleepCallBack callBack) {
		if (appRealTimeServer == null) {
			if (callBack != null) {
				callBack.sleepCallBack(256, "");
			}

		} else {
			if (isCollect) {
				initLabel();
				setCollectState((byte) 1, false);
				appRealTimeServer.startSleep(false);
			} else {
				appRealTimeServer.stopSleep(false);
			}
		if (callBack != null) {
			callBack.sleepCallBack(0, "");
		}
		}
		// Runs on every path, including the unbound one.
		setStartMonitorTime(isCollect);
	}

	/**
	 * Always reports code 0 with byte 1 while collecting and 0 otherwise, including when unbound;
	 * callBack must not be null.
	 */
	@Override
	public void getCollectState(SleepCallBack callBack) {
		if (appRealTimeServer != null) {
			callBack.sleepCallBack(0, appRealTimeServer.getCollectState() ? (byte) 1 : (byte) 0);
		} else {
			callBack.sleepCallBack(0, (byte) 0);
		}
	}
	
	@Override
	public byte getCollectState() {
		byte					result = 0;
		if(appRealTimeServer!=null)
			result = appRealTimeServer.getCollectState() ? (byte)1 : 0;
		
		return result;
	}
	
	@Override
	public boolean connDevice(String macAddress, int userId, String pwd) {		
		return false;
	}

	long t1 = 0;
	long t2 = 0;
	/**
	 * Counts callbacks whose alarm flag is 0; because it resets at 20, a sleep-flag bean goes out
	 * on every 20th such callback, e.g. callbacks 20, 40, 60.
	 */
	private int count = 0;
	/**
	 * obj is cast to Algorithm_OUT_ACT. While PhoneTestTip is set, only the placement-test flag is
	 * forwarded and no alarm or bean work is done.
	 */
	private SleepCallBack appRealTimeCB = new SleepCallBack() {

		@Override
		public void sleepCallBack(int state, Object obj) {
				Algorithm_OUT_ACT algoritm = (Algorithm_OUT_ACT) obj;
				if(algoritm != null){
					if(PhoneTestTip!=null){
					PhoneTestTip.sleepCallBack(0, algoritm.getFlag_placetest());
					}else{
				// 设置自定义闹钟时间
					if (alarmUtil!=null&&alarmUtil.alarmTime()) {
						// Passes the custom alarm range to the realtime server only when alarmUtil
						// reports that it is within the alarm time.
						appRealTimeServer.setAlertEnable(alarmUtil.getAlarmRangeTime());
					} 
					// 播放声音标志位
					if(algoritm.getFlag_sleepmusic()==0){
						RealTimeBean bean = new RealTimeBean();
						bean.setDeviceState((short) 0);
						bean.setSleepFlag(1);
						putRealTime(bean);
						
					}
					// 睡眠算法发出的闹钟标志
					if(algoritm.getFlag_alarmclock()==0){
						count++;
						if (count%20==0) {
						RealTimeBean bean = new RealTimeBean();
						bean.setSleepFlag(0);
						bean.setDeviceState((short) 0);
						putRealTime(bean);
						count =0;
						}
					}else if(algoritm.getFlag_alarmclock()==1){
						RealTimeBean bean = new RealTimeBean();
						bean.setDeviceState((short) 0);
						bean.setWakeFlag(1);
						putRealTime(bean);
					}
					}
					
					}
		}
	};
	
	/**
	 * Skips handlers that are already in the inherited list, so each handler receives realtime
	 * messages once.
	 */
	@Override
	public void setRealTimesHandler(Handler realHandler) {
		if (!this.realHandler.contains(realHandler)) {
			this.realHandler.add(realHandler);
		}
	}

	@Override
	public boolean setLightIntenSity(byte deviceType, byte intenSity,
			SleepCallBack callBack) {
		return false;
	}

	@Override
	public boolean setVoice(SleepConfig.MusicType musicType, byte v, SleepCallBack callBack) {
		// Maps v from a 0–16 scale onto the music stream's maximum, rounding up: v=8 with max=15
		// gives 7.5, so 8. It writes the volume only when it differs, with flags 0, and always
		// returns false.
		AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		byte volume = (byte) (Math.ceil(v / 16.0f * max));
		if (volume != curVol) {
			LogUtil.showMsg(TAG+" setVoice max:"+max+",cur:"+curVol+",value:"+v+",volume:"+volume);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);// 设置音量
		}
		return false;
	}

	@Override
	public void playMusic(SleepConfig.MusicType musicType, short musicId, byte volume, SleepCallBack callBack) {
		// A request made while something is already playing is ignored and its callback is never
		// called.
		if (sleepHelperService != null && !sleepHelperService.isPlaying()) {
			sleepHelperService.playMusic(musicType, musicId, volume, callBack);
		}
	}

	@Override
	public void stopPlayMusic(SleepConfig.MusicType musicType, short musicId, SleepCallBack callBack) {
		if (sleepHelperService != null) {
			sleepHelperService.stopMusic();
		}
	}

	@Override
	public void adjustLightOver(byte deviceType, SleepCallBack callBack) {

	}

	@Override
	public void notifyAlarmClock(long id, SleepCallBack callBack) {

	}
	
	/**
	 * Waits one second on a new thread so playback started just before can be seen, then reports 1
	 * or 0 on that thread; when unbound, it reports 0 at once on the caller's thread.
	 */
	public void isMusicPlaying(final SleepCallBack cb) {
		if(sleepHelperService!=null){
			new Thread(){
				@Override
				public void run() {
					SystemClock.sleep(1000);
					boolean res = sleepHelperService.isPlaying();
					if (cb != null) {
						cb.sleepCallBack(res ? 1 : 0, null);
					}
				}
			}.start();
		}else{
			if (cb != null) {
				cb.sleepCallBack(0, null);
			}
		}
	}

	@Override
	public void notifyAlarmClockOver(long alarmClockID, SleepCallBack callBack) {

	}

	@Override
	public void removeAlartClock(final long alartID, SleepCallBack callBack) {
		ClockHelper.delClock(context, alartID, callBack);
	}

	/**
	 * Only the music flag, music id, volume, continue time and light are stored; isOpen, smartOff
	 * and the colour arguments are not.
	 */
	@Override
	public void addSleepHelperConfig(byte isOpen, byte music, short musicId, byte volumn, byte lightStrenth,
			byte smartOff, byte continueTime, SleepCallBack callBack, byte red, byte green, byte blue, byte white) {
		SleepHelperConfig config = new SleepHelperConfig();
		config.musicFlag = music;
		config.musicId = musicId;
		config.volume = volumn;
		config.continueTime = continueTime;
		config.light = lightStrenth;
		SleepHelperService.saveConfig2Server(config, callBack);
	}

	@Override
	public void setRawDataCb(SleepCallBack callBack) {

	}

	@Override
	public boolean setRealTimeFrequency(int frequency) {
		return false;
	}

	@Override
	public void closeServer() {

	}

	/**
	 * After a two-second delay on a background thread, analyses the current session when at least
	 * one sample exists. The callback gets code 0 with result 1 if analysed, otherwise 0.
	 */
	@Override
	public void downHistory(int beginTime, int endTime, final SleepCallBack callBack) {
		new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int result = 0;
				// Copied into a local so every later call in this run uses the same server object.
				AppRealtimeServer server = appRealTimeServer;
				Algorithm_OUT_ACT algoritm = server == null ? null : server.getSleepResult();
				if (server != null && server.getSleepCount() > 0) {
					ClientAnalyzeData analyzeData = new ClientAnalyzeData();
					analyzeData.analyzeAppRealData(server.getStartTime(), SleepApplication.getInstance()
							.getCurrentUserMemberID(), "", algoritm, null, null, null, null);
					result = 1;
				}
				if (callBack != null) {
					callBack.sleepCallBack(0, result);
				}
			}
		}.start();

	}

	@Override
	public void queryHistoryRange(int startTime, int endTime, SleepCallBack callBack) {

	}

	@Override
	public void getDeviceVersion(String macAddress, SleepCallBack callBack) {

	}

	/**
	 * Status values set here are 0 stopped, 1 running and 2 paused; STOP and SLOW_STOP are handled
	 * the same way.
	 */
	@Override
	public void actionSleepHelper(byte action, byte light, byte music, final SleepCallBack callBack) {
		if(sleepHelperService!=null){
			String msg = TAG+" actionSleepHelper action:"+action+",light:"+light+",music:"+music+",status:"+GlobalInfo.sleepConfig.status;		
			LogUtil.logSleepHelper(msg);					
			LogUtil.showMsg(msg);	
			if(action==GlobalInfo.SleepHelperAction.STOP || action==GlobalInfo.SleepHelperAction.SLOW_STOP){
				sleepHelperService.stopSleepHelper(callBack);
				GlobalInfo.sleepConfig.status = 0;
			}else if(action==GlobalInfo.SleepHelperAction.PAUSE){
				// Pause passes null, so the caller's callback is not invoked for PAUSE.
				boolean res = sleepHelperService.pauseSleepHelper(null);
				if(res){
					GlobalInfo.sleepConfig.status = 2;
				}
			}else if(action==GlobalInfo.SleepHelperAction.START){
				// A START while already running only acknowledges with 0; otherwise the status is
				// set before starting, and musicId stays -1 unless musicFlag is 1.
				if(GlobalInfo.sleepConfig.status != 1){
					GlobalInfo.sleepConfig.status = 1;
					short musicId = -1;
					if(GlobalInfo.sleepConfig.musicFlag==1){
						musicId = GlobalInfo.sleepConfig.musicId;
					}
					sleepHelperService.startSleepHelper(musicId, GlobalInfo.sleepConfig.volume, callBack);
				}else{
					if(callBack!=null){
						callBack.sleepCallBack(0, null);
					}
				}
			}else if(action==GlobalInfo.SleepHelperAction.RESTART){
				// RESTART starts regardless of the current status.
				GlobalInfo.sleepConfig.status = 1;
				sleepHelperService.startSleepHelper(GlobalInfo.sleepConfig.musicFlag==1 ? GlobalInfo.sleepConfig.musicId : (short) -1, GlobalInfo.sleepConfig.volume, callBack);
			}else if(action==GlobalInfo.SleepHelperAction.RESUME){
				// RESUME passes the stored musicId without checking musicFlag, and the status
				// becomes 1 only if the resume succeeded.
				boolean res = sleepHelperService.resumeSleepHelper(GlobalInfo.sleepConfig.musicId, GlobalInfo.sleepConfig.volume, callBack);
				LogUtil.showMsg(TAG+" actionSleepHelper RESUME res:"+res);
				if(res){
					GlobalInfo.sleepConfig.status = 1;
				}
			}
		}else{
			// When unbound, the action is only logged and the callback is never called.
			String msg = TAG+" actionSleepHelper action:"+action+",light:"+light+",music:"+music+",sleepHelperService null";		
			LogUtil.showMsg(msg);
		}
	}

	@Override
	public void setRawDataHandler(Handler rawHandler) {

	}

	@Override
	public void actionSeeRawData(boolean isSee, short deviceState, SleepCallBack callBack) {

	}

	@Override
	public void addAlarmClockConfig(long alartId, byte sleepFlag, byte isSmartAlarm, byte isHasRange, byte hour,
			byte minute, byte RepeatTime, byte cycle, byte greedyTime, byte volume, byte lightStrenth, byte isWakeUp,
			short musicId, SleepCallBack callBack) {

		// isSmartAlarm, lightStrenth and isWakeUp are not copied into the clock; the repeat byte
		// is converted by SleepUtil.getWeekRepeat.
		SmartClock clock = new SmartClock();
		clock.id = alartId;
		clock.enable = sleepFlag;

		clock.repeat = SleepUtil.getWeekRepeat(RepeatTime);

		clock.hour = hour;
		clock.minute = minute;

		clock.cycle = cycle;
		clock.greedyTime = greedyTime;
		clock.volume = volume;
		clock.musicId = musicId;

        clock.remindTimeRange = isHasRange;
		
		// The clock is saved to the server and then scheduled locally on this phone.
		ClockHelper.saveClock2Server(clock, callBack);
		ClockHelper.setAlarmClock(context, clock);

	}

	@Override
	public void getDeviceBattery(SleepCallBack cb, short DeviceState) {
		
	}
	public SleepCallBack getPhoneTestCB(){
		return PhoneTestTip;
	}
	/**
	 * Storing the callback switches appRealTimeCB into test mode; appRealTimeServer must already
	 * be bound because it is used without a check.
	 */
	@Override
	public void beginTest(SleepCallBack callBack) {
		LogUtil.showMsg(TAG+" beginTest PhoneTestTip:"+(callBack==null));
		PhoneTestTip = callBack;
		appRealTimeServer.beginTest();
	}
	
	@Override
	public void endTest() {
		LogUtil.showMsg(TAG+" endTest PhoneTestTip-----------");		
		appRealTimeServer.endTest();
		if(PhoneTestTip!=null){
			PhoneTestTip=null;
		}
	}
	/**
	 * Stops collection on exit; with a null callback, no reply is sent.
	 */
	@Override
	public void onAppExit() {
		super.onAppExit();
		realtimeAction(false, null);
	}
	/**
	 * Pauses the helper only when it is running, deviceType is 2 and save is 1; otherwise the
	 * callback is never called.
	 */
	@Override
	public void stopSetSleepHelp(byte deviceType, byte save, SleepCallBack callBack) {
		LogUtil.showMsg(TAG+" setSleepHelp model:"+deviceType+",save:"+save+",enable:"+GlobalInfo.sleepConfig.status);	
		if(GlobalInfo.sleepConfig.status == 1 && deviceType==2 && save == 1){
			actionSleepHelper(GlobalInfo.SleepHelperAction.PAUSE, (byte)0, (byte)1, callBack);
		}
	}
	@Override
	public void setAutoMonite(AutoStart autostart, SleepCallBack callBack, short deviceType) {
	}
}
