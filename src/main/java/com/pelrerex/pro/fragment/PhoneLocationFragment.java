/*
 * Runs a device test screen: the button toggles between idle (btStatus 1) and testing (btStatus
 * 2), and starting calls server.beginTest with sleepCallBack. While testing, a callback with
 * result 0 and value 1 starts a three-lead chase animation on a worker thread and plays a sound at
 * maximum music volume. A value of 0 stops the animation after 300 ms unless a 1 arrives first.
 * The test ends through stop(), reached from a second button press, a "PhoneLocationFragment"
 * broadcast or onDetach. stop() ends the server test, darkens the leads, pauses the sound and
 * restores the music volume captured when the view was created.
 */
package com.pelrerex.pro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

public class PhoneLocationFragment extends Fragment {
	private static final String TAG = PhoneLocationFragment.class.getSimpleName();
	/**
	 * Read by the animation thread's loop and by the callbacks, so it is volatile: 1 means idle
	 * and 2 means testing.
	 */
	volatile int btStatus=1;
	Button bt_test_start;
	/**
	 * The index into imageViews of the lit lead. run() resets it on the worker thread and the
	 * handler advances it on its own thread.
	 */
	int brightIndex =0;
	ImageView lead1,lead2,lead3;
	ImageView [] imageViews=new ImageView[3];
	DeviceServer server;
	/**
	 * Stays true when no arguments are given. When false, ending a test by the button also pops
	 * the activity and broadcasts "Action_PhoneLocationFragment".
	 */
	boolean isLaunch=true;
	Context context;
	TextView tv_phone_test_result,tv_phone_location_content1,tv_phone_location_content2;
	//音乐播放器
	private MediaPlayer mediaPlayer;
	private AudioManager audioManager;
	//系统播放音乐的音量
	private int systemVolume=-1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogCustom.w(TAG, " -----onCreateView ---");
		server = SleepApplication.getInstance().getDeviceServer();
		Bundle bundle = getArguments();
		// server.toString() is called unconditionally here, so a null device server throws before
		// the view is built.
		LogCustom.w(TAG, "---onCreateView--bundle: " + bundle+",server:"+server.toString());
		if (bundle != null) {
			isLaunch = bundle.getBoolean("isLaunch");
		}
		View view=inflater.inflate(R.layout.fragment_phone_location, null);
		context = getActivity();
		// findView must run before initListener and initView, because both read the fields it
		// fills.
		findView(view);
		initListener();
		initView();
		
		IntentFilter filter=new IntentFilter("PhoneLocationFragment");
		// Registered on the activity context and unregistered in onDetach. Any broadcast with this
		// action stops a running test.
		context.registerReceiver(receiver, filter);
		
		audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		systemVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}
	
	private void initView(){
		imageViews[0]=lead1;
		imageViews[1]=lead2;
		imageViews[2]=lead3;
		tv_phone_test_result.setVisibility(View.GONE);
		// Both texts go through ToDBC, so full-width letters, digits and spaces in the resources
		// show as their half-width forms.
		tv_phone_location_content1.setText(ToDBC(getResources().getString(R.string.tv_phone_location_content1)));
		tv_phone_location_content2.setText(ToDBC(getResources().getString(R.string.tv_phone_location_content2)));
	}
	
	private void findView(View view) {
		bt_test_start = (Button) view.findViewById(R.id.bt_test_start);
		lead1 = (ImageView) view.findViewById(R.id.lead1);
		lead2 = (ImageView) view.findViewById(R.id.lead2);
		lead3 = (ImageView) view.findViewById(R.id.lead3);
		tv_phone_test_result = (TextView) view.findViewById(R.id.tv_phone_test_result);
		tv_phone_location_content1 = (TextView) view.findViewById(R.id.tv_phone_location_content1);
		tv_phone_location_content2 = (TextView) view.findViewById(R.id.tv_phone_location_content2);
	}
	
	private void initListener() {
		bt_test_start.setOnClickListener(onClickListenerImpl);
	}
	
	View.OnClickListener onClickListenerImpl = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_test_start:
				tv_phone_test_result.setVisibility(View.GONE);
				switch (btStatus) {
				case 1:
					bt_test_start.setText(R.string.bt_test_stop);
					// btStatus becomes 2 before beginTest, so callbacks that arrive straight away
					// already pass the btStatus==2 checks.
					btStatus=2;
					server.beginTest(sleepCallBack);
					break;
				case 2:
					bt_test_start.setText(R.string.bt_test_start);
					stop();
					if(!isLaunch){//如果不是开机启动的需要退出activity
						SleepApplication.getInstance().popActivity();
						getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
						Intent intent=new Intent("Action_PhoneLocationFragment");
						context.sendBroadcast(intent);
					}
					break;
				}
				break;
			}
		}
	};
	
	/**
	 * Only result 0 is handled, and its obj is unboxed as a Short, so any other payload type
	 * throws. Value 1 means movement and 0 means no movement.
	 */
	SleepCallBack sleepCallBack=new SleepCallBack() {
		
		@Override
		public void sleepCallBack(int result, Object obj) {
			switch (result) {
			case 0:
				if(btStatus==2){//开始测试状态下才能响应回调
					switch ((Short)obj) {
					case 0://为0停止运动
						//停止动画
						handler.sendEmptyMessageDelayed(STOP_CALLBACK_MSG, 300);
						break;
					case 1:
						handler.removeMessages(STOP_CALLBACK_MSG);
						handler.sendEmptyMessage(IS_CALLBACK_MSG);
						//开始动画
						break;
					default:
						break;
					}
				}
				break;

			default:
				break;
			}
			
		}
	};
	
	/**
	 * Created without a Looper argument, so it runs on the looper of the thread that builds the
	 * fragment. Every view change from the worker thread and the callback goes through it.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MOVING_MSG:
				// MOVING_MSG messages still queued after stopMoveleadBright are dropped here, so
				// the leads stay dark once DARK_MSG is handled.
				if(!isRun){
					break;
				}
				lead1.setImageResource(R.drawable.leading_dark);
				lead2.setImageResource(R.drawable.leading_dark);
				lead3.setImageResource(R.drawable.leading_dark);
				
				// brightIndex cycles 0, 1, 2, 0, and so on, lighting one of the three leads per 50 ms
				// tick. Since run() resets it to 0, the first tick lights index 1.
				if(++brightIndex>2){
					brightIndex=0;
				}
				imageViews[brightIndex].setImageResource(R.drawable.leading_bright);
				break;
			case DARK_MSG:
				lead1.setImageResource(R.drawable.leading_dark);
				lead2.setImageResource(R.drawable.leading_dark);
				lead3.setImageResource(R.drawable.leading_dark);
				break;
			case GONE_MSG:
				lead1.setVisibility(View.GONE);
				lead2.setVisibility(View.GONE);
				lead3.setVisibility(View.GONE);
				break;
			case IS_CALLBACK_MSG:
				// Checked again because the test may have stopped between the callback and this
				// message.
				if(btStatus==2){
					start();
				}
				break;
			case STOP_CALLBACK_MSG://停止回调处理
				stopMoveleadBright();
				break;
			default:
				break;
			}
		}
	};
	
	volatile boolean isRun=false;
	Thread thread;
	/**
	 * Sends one MOVING_MSG every 50 ms, about 20 steps a second or one full three-lead cycle per
	 * 150 ms, until isRun or btStatus changes. interrupt() only cuts a sleep short; the loop then
	 * checks the flags again.
	 */
	Runnable runnable=new Runnable() {
		
		@Override
		public void run() {
			isRun=true;
			brightIndex=0;
			while (isRun&&btStatus==2) {
				handler.sendEmptyMessage(MOVING_MSG);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	BroadcastReceiver receiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// stop() does nothing unless a test is running, but the button label is reset either
			// way.
			stop();
			bt_test_start.setText(R.string.bt_test_start);
		}
	};
	
	private void startMoveleadBright(){
		tv_phone_test_result.setVisibility(View.GONE);
		// A new thread is made on each call, so start() calls this only when no animation thread
		// is alive.
		thread=new Thread(runnable);
		thread.start();
	}
	
	private void stopMoveleadBright(){//停止动画
		// isRun is cleared first so the loop exits. The thread reference is dropped only if the
		// thread is still alive; otherwise start() still sees it as dead through isAlive().
		isRun=false;
		if(thread!=null&&thread.isAlive()){
			thread.interrupt();
			thread=null;
		}
		handler.sendEmptyMessage(DARK_MSG);
	}
	
	private void start(){//开始运动
		// Runs on every movement callback. The liveness check keeps it to one animation thread,
		// and playMusic ignores calls made while the sound is already playing.
		if(thread==null||!thread.isAlive()){
			startMoveleadBright();
		}
		playMusic();
	}
	
	private void stop(){
		// The status guard makes repeated calls from the button, the receiver and onDetach end the
		// test only once.
		if(btStatus==2){
			btStatus=1;
			if(server!=null){
				server.endTest();
			}
			stopMoveleadBright();
			stopMusic();
			if(systemVolume!=-1){
				// Undoes the maximum volume that onPrepared set.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, systemVolume, 0);
			}
		}
	}
	
	private void stopAnimMusic(){
		stopMoveleadBright();
		stopMusic();
	}
	
	public void playMusic() {
		try {
			boolean isPlaying = isPlaying();
			// The first call loads the raw sound and prepares it asynchronously, and playback
			// begins in onPrepared. Later calls start the kept player if it is paused or finished;
			// a finished, non-looping player starts again from the beginning.
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();//在raw文件夹中的音频文件
				mediaPlayer.reset();
				AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.bodymove);
				mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
				afd.close();
				mediaPlayer.setLooping(false);
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// If the test stopped before preparation finished, neither the volume nor
						// playback is touched.
						if(btStatus!=2){
							return;
						}
						int maxVolume=audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
						mediaPlayer.start();
					}
				});
				mediaPlayer.prepareAsync();
			} else {
				if (!isPlaying) {
					mediaPlayer.start();
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public void stopMusic(){
		boolean isPlaying = isPlaying();
		LogCustom.w(TAG, "----stopMusic---"+" isPlaying:"+isPlaying);
		if (isPlaying) {
			// pause rather than stop keeps the player prepared, so playMusic can simply call
			// start() again.
			mediaPlayer.pause();
		}
	}
	
	public boolean isPlaying(){
		return mediaPlayer!=null&&mediaPlayer.isPlaying();
	}
	
	private void release(){
		if(mediaPlayer!=null){
			mediaPlayer.release();
			mediaPlayer=null;
		}
	}
	
	@Override
	public void onStop() {
		LogCustom.w(TAG, " -----onStop ---");
		super.onStop();
	}
	
	@Override
	public void onPause() {
		LogCustom.w(TAG, " -----onPause ---");
		MobclickAgent.onPageEnd(TAG);
		super.onPause();
	}
	
	
	@Override
	public void onDestroyView() {
		LogCustom.w(TAG, " -----onDestroyView ---");
		super.onDestroyView();
	}
	@Override
	public void onDetach() {
		LogCustom.w(TAG, " -----onDetach ---");
		LogUtil.showMsg(TAG+" onDetach-----------------------");
		// stop() runs first so the server test ends and the volume is restored. The player is
		// released next, then the receiver registered in onCreateView is removed.
		stop();
		release();
		context.unregisterReceiver(receiver);
		super.onDetach();
	}
	
	
	/**
	 * 全角转半角
	 * 
	 */
	public static String ToDBC(String input) {
		// Converts full-width characters to half-width: 12288 (U+3000 ideographic space) becomes
		// 32, and 65281–65374 (U+FF01–U+FF5E) shift down by 65248 to ASCII 33–126. Example: 'Ａ'
		// 65313 becomes 'A' 65. A null input throws.
		char[] c = input.toCharArray();//字符转半角
		for (int i = 0; i< c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i]> 65280&& c[i]< 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}
	/**
	 * Codes used by handler; IS_CALLBACK_MSG and STOP_CALLBACK_MSG come from sleepCallBack,
	 * MOVING_MSG from the worker thread and DARK_MSG from stopMoveleadBright.
	 */
	private static final int MOVING_MSG=1001;
	private static final int DARK_MSG=1002;
	private static final int GONE_MSG=1003;
	private static final int IS_CALLBACK_MSG=1004;
	private static final int STOP_CALLBACK_MSG=1005;
}
