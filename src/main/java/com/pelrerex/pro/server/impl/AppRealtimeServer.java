/*
 * Feeds accelerometer samples into the native sleep algorithm in real time while a monitoring
 * session runs. startSleep sets the native app state, resets native memory, registers a screen-off
 * receiver and the sensor listener, then starts a worker thread. The listener pushes g-scaled
 * samples into a bounded queue, and the worker polls that queue, runs each sample through
 * PhoneSleepJni.phoneSleep and hands results to the SleepCallBack. collectState makes start and
 * stop act once per session, and writeOver is the shared flag that ends the worker. onCreate must
 * run first, since it creates the sensor manager, the native wrapper and the queue.
 */
package com.pelrerex.pro.server.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.renledex.jni.Algorithm_IN_ACT;
import com.renledex.jni.Algorithm_OUT_ACT;
import com.renledex.jni.PhoneSleepJni;
import com.zendario.pelrerex.R;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.NoneActivity;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.utils.TraceLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class AppRealtimeServer {
	
	private static final String TAG = AppRealtimeServer.class.getSimpleName();
	private SensorManager sensorManager;
	private Sensor accelerometerSensor;
	private PhoneSleepJni sleepJni;
    private SleepHelperService sleepService;
    // sensor sampling period in microseconds
    private final int frequency = 31250;
    /**
     * Hand-off between the sensor callback as producer and the worker thread as consumer; capped
     * at 10240 samples, so once full, offer drops new samples instead of blocking the sensor
     * thread.
     */
    private BlockingQueue<float[]> dataQueue;
	private Thread writeThread;
	private int startTime;
    /**
     * Set by stopSleep or by the worker itself to end the outer loop; it is checked only after a
     * poll times out, not on every sample.
     */
    private boolean writeOver=false;
    /**
     * Counts consecutive 5-second idle checks in state 2 that saw no samples; reaching 5 stops the
     * worker.
     */
    private int failCount=0;

	/**
	 * The outer loop runs until writeOver is set; each pass of the inner loop consumes samples
	 * until a 20 ms poll returns nothing, then breaks so the next pass starts with count at 0.
	 */
	private Runnable run = new Runnable() {

		@Override
		public void run() {
			try {
				if(sleepJni.getAppState()==2){
				}
				while (!writeOver) {
					int count=0;
					while(true){

						// Re-read on every iteration so a state change made elsewhere applies to
						// the next sample.
						in.flag_control = sleepJni.getAppState();
						float[] data=dataQueue.poll(20,TimeUnit.MILLISECONDS);
						if (data != null) {
							in.xdata = data[0];
							in.ydata = data[1];
							in.zdata = data[2];
							in.alarmrange=sleepJni.getAlartBegin();
							Algorithm_OUT_ACT out=sleepJni.phoneSleep(in);
							if(out!=null){
								String str="Monitoring alarmFlag:"+out.getFlag_alarmclock()+",sleepFlag:"+out.getFlag_sleepmusic();
								LogUtil.logTemp(str);
							}
							// While the state is 2, count grows per sample, so the callback fires
							// on samples 0, 2, 4 and so on; in any other state count stays 0 and
							// every sample is reported.
							if(callBack!=null && count%2==0){
								callBack.sleepCallBack(0, out);
							}
							if(in.flag_control==2){
								count++;
							}
						}else{
							// A timeout in state 2 means the sample stream has stalled; the log
							// write doubles as a storage check, and a failed write ends collection
							// after telling the user.
							if(in.flag_control==2){
								String pstr=TAG+" collect count:"+count+",flag:"+in.flag_control;
								boolean res=LogUtil.logAppMonitor(pstr);
								if(!res){
									// A Toast needs a Looper on the calling thread, and this
									// worker has none, so it is shown on the main thread.
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(sleepService, R.string.sdcard_not_available, Toast.LENGTH_LONG).show();
										}
									});
									writeOver=true;
									writeThread=null;
									break;
								}
								// Waits 5 s before judging the window: with no samples failCount
								// rises, so five stalled windows in a row set writeOver, while any
								// window with samples resets it to 0.
								SystemClock.sleep(5000);
								if(count==0){
									failCount++;
									if(failCount==2){
									}else if(failCount>=5){
										writeOver=true;
										writeThread=null;
										break;
									}
								}else{
									failCount=0;
								}
							}
							// no sample in time: start over with a fresh count
							break;
						}
					}
				}
				String dstr=TAG+" collect data over------fail:"+failCount;
				LogUtil.logAppMonitor(dstr);
			} catch (Exception e) {
				String error=TAG+" collect data exception=======e:"+e.getMessage();
				LogUtil.logAppMonitor(error);
			}
		}
	};
	
	public AppRealtimeServer(SleepHelperService sleepService){
		this.sleepService=sleepService;
	}
	
	
	public void setStartTime(int time){
		startTime=time;
	}
	public int getStartTime(){
		return startTime;
	}
	private SleepCallBack callBack;
	public void setCallBack(SleepCallBack callBack) {
		this.callBack=callBack;
	}
	/**
	 * Must run before startSleep, registerLis or setAlertEnable, which use the objects created
	 * here.
	 */
	public void onCreate(){
		sensorManager = (SensorManager) sleepService.getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor =sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sleepJni=new PhoneSleepJni();
        dataQueue=new LinkedBlockingDeque<float[]>(10240);
	}
	
	
	public void setAlertEnable(short enable){
		sleepJni.setAlartBegin(enable);
	}
	
	public boolean getCollectState(){
		return collectState;
	}
	
	/**
	 * Test mode sets native state 5 and leaves startTime untouched; normal mode sets state 2 and
	 * stamps startTime with the current time.
	 */
	public void startSleep(boolean isTest){
		String str=TAG+" startMonitor test:"+isTest+",collS:"+collectState;
		LogUtil.showMsg(str);
		LogUtil.logAppMonitor(str);
        // Calls made while already collecting do nothing, so the receiver and listener are
        // registered once per session.
        if(!collectState){
        	if(isTest){
        		sleepJni.setAppState((byte) 5);
        	}else{
        		sleepJni.setAppState((byte) 2);
        	}
        	collectState=true;
        	sleepJni.freeMemory();
        	sleepJni.initMemory();
        	sleepService.startSleep(isTest);
        	IntentFilter filter=new IntentFilter();
    		filter.addAction(Intent.ACTION_SCREEN_OFF);
    		sleepService.registerReceiver(screenReceiver, filter);
        	registerLis();
        	if(!isTest)
        		startTime=TimeUtill.getCurrentTimeInt();
        	failCount=0;
        	// writeOver is cleared before the liveness check, so a previous worker that is still
        	// alive keeps running as the only consumer instead of a second one being started.
        	writeOver=false;
        	if (writeThread != null && writeThread.isAlive()) {
    			LogUtil.showMsg(TAG+" run alive----------");
    		} else {
    			writeThread=new Thread(run);
    			writeThread.start();
    		}
        	TraceLog.LogAction(TraceLog.BeginRealTime, startTime);
        }
	}
	
	public Algorithm_OUT_ACT getSleepResult(){
		// Returns null before onCreate instead of failing.
		return sleepJni!=null?sleepJni.getSleepResult():null;
	}
	/**
	 * Single input object reused for every sample; only the worker thread writes it.
	 */
	private Algorithm_IN_ACT in = new Algorithm_IN_ACT();
	private boolean collectState=false;
	public void registerLis(){
		LogUtil.showMsg(TAG+" registerLis-------------------------");
		// The sampling period of 31250 µs asks for about 32 samples per second (1,000,000 /
		// 31250).
		sensorManager.registerListener(sensorEventListener, accelerometerSensor, frequency);
	}
	
	public void beginTest(){
		startSleep(true);
	}
	public void endTest(){
		stopSleep(true);
	}

	public void stopSleep(boolean isTest){
		String str=TAG+" stopMonitor test:"+isTest+",collS:"+collectState;
		LogUtil.showMsg(str);
		LogUtil.logAppMonitor(str);
		if(collectState){
			collectState=false;
			// Unregistering is wrapped because it can throw when nothing is registered, and
			// stopping must continue regardless.
			try {
				sleepService.unregisterReceiver(screenReceiver);
			}catch (Exception e){}
			try {
				sensorManager.unregisterListener(sensorEventListener);
			}catch (Exception e){}

            // The worker exits only after its next poll times out, which clearing the queue and
            // removing the listener bring about within about 20 ms, or after the 5 s wait in state
            // 2.
            writeOver=true;
			dataQueue.clear();
			 sleepService.stopSleep(isTest);
			 sleepJni.SleepOver();
	}
		
	}
	
	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor == accelerometerSensor) {
				if (collectState) {
				

					float toG=0.10197162f;
					float x=event.values[0];
					float y=event.values[1];
					float z=event.values[2];
					// Scales m/s² readings to g, e.g. 9.80665 × 0.10197162 ≈ 1.0.
					float[] arr = new float[] {x*toG, y*toG, z*toG};
                    dataQueue.offer(arr);
				}
			}
		}
	};
	
	public int getSleepCount(){
		return sleepJni.SleepCountTime();
	}

	/**
	 * Created on the thread that constructs this object, so the delayed screen-off task runs on
	 * that thread's looper.
	 */
	private Handler handler = new Handler();
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Intent.ACTION_SCREEN_OFF.equals(action)){
				// Acts only when the appMonitorForeground preference is true, and then only after
				// a 500 ms delay.
				boolean appMonitorForeground=sleepService.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("appMonitorForeground", false);
				if(appMonitorForeground)	
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							boolean foreground=SleepUtil.isAppForeground(sleepService);
							LogUtil.showMsg(TAG+" screen off------------foreground:"+foreground+",screenOff:"+NoneActivity.screenOff);
							// NoneActivity is started only when its static screenOff flag is
							// false; the foreground check is only logged.
							if(!NoneActivity.screenOff){
								Intent noneIntent=new Intent(sleepService, NoneActivity.class);
								noneIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
								sleepService.startActivity(noneIntent);
							}
						}
					}, 500);
			}
		}
	};
}
