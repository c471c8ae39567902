/*
 * Base class for the top half of the sleep page: it finds the shared views, then keeps the music
 * checkbox, music name, get-up button and environment/tip panels in step with the sleep state.
 * Subclasses supply initUI, onClickSleepSuccess and queryDeviceWorkModel. Toggling the checkbox
 * sends a play, stop or sleep-helper command to the DeviceServer. A failed command comes back
 * through musicCB and musicHandler and sets the box back. The "ron" tag lets code change the box
 * without sending another command.
 */
package com.pelrerex.pro.fragment.sleep;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.config.SleepConfig.MusicType;
import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.SleepHelperModelActivity;
import com.pelrerex.pro.ui.SleepTipsHelper;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;

public abstract class Sleep_Top {
	protected TextView showMsgStart;
	protected TextView tvMusic;//音乐名称
	protected TextView tv_LabelNoAlarm;
	protected TextView tv_tip;
	protected MainActivity main;
	protected SleepFragment sleepFragment;
	protected String TAG = getClass().getSimpleName();
	private View pageView;
	private short deviceType;
	private View rawDataView;
	private boolean showRealtimeData = true;
	private View llTip;
	protected View llEnvrion;
	private View musicLayout;//蓝牙音乐布局
	private CheckBox cbMusic;//蓝牙音乐开关
	private SleepAnimUtill sleepAnimUtill;
	protected Button btnGetup;
	public boolean isSleep = false;
	private DeviceServer deviceServer;
	
	/**
	 * Device server and device type are read once here, and initViews runs last, so subclass
	 * overrides of initViews can use them.
	 */
	public Sleep_Top(View v, SleepFragment sleepFragment) {
		this.pageView = v;
		this.sleepFragment = sleepFragment;
		this.main = (MainActivity) sleepFragment.getActivity();
		this.sleepAnimUtill = sleepFragment.getAnimUtill();
		deviceServer = SleepApplication.getInstance().getDeviceServer();
		deviceType = deviceServer.getDeviceType();
		initViews(v);
	}

	protected void initViews(View view) {

		rawDataView = view.findViewById(R.id.view_goRawData);
		showMsgStart = (TextView) view.findViewById(R.id.tv_startSleep_msg);
		tv_LabelNoAlarm = (TextView) view
				.findViewById(R.id.tv_LabelNoAlarm);
		llTip = view.findViewById(R.id.ll_tip);
		llEnvrion = view.findViewById(R.id.ll_envrion);
		tv_tip = (TextView) view.findViewById(R.id.tv_sleep_tip);
		musicLayout = view.findViewById(R.id.layout_music);
		cbMusic = (CheckBox) view.findViewById(R.id.cb_music);
		tvMusic = (TextView) view.findViewById(R.id.tv_music);
		btnGetup = (Button) view.findViewById(R.id.iv_getup);
		// The music row stays invisible until beginSleep(true) shows it through setMusicVisiable.
		musicLayout.setVisibility(View.INVISIBLE);
		cbMusic.setOnCheckedChangeListener(onCheckedChangeListener);
		tvMusic.setOnClickListener(clickListener);
		tv_tip.setText(SleepTipsHelper.getRandomSleepTip());
	}

	public View getPageView() {
		return pageView;
	}
	public SleepFragment getSleepFragment(){
		return sleepFragment;
	}
	public MainActivity getMainActivity(){
		return main;
	}
	public short getDeviceType() {
		return deviceType;
	}
	public SleepAnimUtill getSleepAnimUtill(){
		return sleepAnimUtill;
	}
	public DeviceServer getDeviceServer(){
		return deviceServer;
	}
	/** 是否显示原始数据 */
	protected void showRawData(boolean isShow) {
		rawDataView.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			LogUtil.showMsg(TAG + " onCheckedChangeListener-----------tag:" + buttonView.getTag() + ",isChecked:" + isChecked + ",musicFlag:" + GlobalInfo.sleepConfig.musicFlag);
			// A "ron" tag means setMusicBtnState caused the change, so nothing is sent to the
			// device.
			if(buttonView.getTag()!=null&&buttonView.getTag().equals("ron")){//设置
				buttonView.setTag(null);
			}else{//通知硬件播放音乐。硬件播放音乐回调函数通知UI改变
				// Keeps the state from before the toggle; musicCB sends it back to the box when
				// the command fails.
				isMusicPlaying = !isChecked;
				// A musicFlag of 0 plays or stops the chosen track; any other value drives the
				// sleep helper.
				if(GlobalInfo.sleepConfig.musicFlag==0){
					if(isChecked){
						deviceServer.playMusic(MusicType.SleepHelper,GlobalInfo.sleepConfig.musicId,(byte)GlobalInfo.sleepConfig.volume, null);
					}else{
						deviceServer.stopPlayMusic( MusicType.SleepHelper,GlobalInfo.sleepConfig.musicId, null);
					}
				}else{
					if (Sleep_Top.this instanceof Sleep_Top_Milky) {// 若是milky,用标识符控制助眠效果
						if (isChecked) {
							// If the helper has already ended, it is started again with code 0.
							// Otherwise the pending 45-minute stop is cancelled and code 4 is
							// sent.
							if(SleepHelperService.isSleepHelperOver()){
								deviceServer.actionSleepHelper((byte) 0, (byte) -1, (byte) 1, musicCB);
							}else{
								musicHandler.removeCallbacks(stopSleepHelperTask);
								deviceServer.actionSleepHelper((byte) 4, (byte) -1, (byte) 1, musicCB);
							}
						} else {
							deviceServer.actionSleepHelper((byte) 3, (byte) -1, (byte) -1, musicCB);
							// 助眠开启45分钟后停止
							long time = 2700000L - (System.currentTimeMillis() - SleepHelperService.getSleepHelperStartTime());
							time = time < 0 ? 0 : time;
							musicHandler.postDelayed(stopSleepHelperTask, time);
						}
					} else {// 若非milky,用无声音的助眠开启和关闭控制图标切换
						// Checked sends code 0 with 1 as the last byte; unchecked sends code 2
						// with 0.
						deviceServer.actionSleepHelper(isChecked ? (byte) 0 : (byte) 2, 
								(byte) -1,  !isChecked ? (byte)0 : (byte)1, musicCB);
					}
				}
			}
		}
	};
	
	/**
	 * Sends helper code 2, then rebuilds the fragment's start-sleep view when the device answers.
	 */
	private Runnable stopSleepHelperTask = new Runnable() {
		@Override
		public void run() {
			LogUtil.showMsg(TAG + " stopSleepHelperTask--------------");
			deviceServer.actionSleepHelper( (byte) 2, (byte) -1,
					(byte) -1, new SleepCallBack() {
						
						@Override
						public void sleepCallBack(int res, Object obj) {
							sleepFragment.initStartSleepView();
						}
					});
		}
	};

	private SleepCallBack musicCB = new SleepCallBack() {
		
		@Override
		public void sleepCallBack(int res, Object obj) {
			LogUtil.showMsg(TAG + " musicCB res:" + res + ",obj:" + obj);
			// A result of 0 counts as success. Any other result reverts the checkbox through the
			// handler, so the UI change runs on the handler's thread.
			switch (res) {
			case 0:
				break;
			default:
				// 失败时恢复开关状态
				musicHandler.obtainMessage(Result_Toggle, Boolean.valueOf(isMusicPlaying)).sendToTarget();
				break;
			}
		}
	};
	protected Handler musicHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GetSleepHelper:// getSleepHelper
				// An arg1 of 1 means playing; any other value means stopped.
				setMusicState(msg.arg1 == 1 ? true : false);
				break;
			case Result_Toggle:
				boolean b = ((Boolean) msg.obj).booleanValue();
				LogUtil.showMsg(TAG + " musicHandler b:" + b);
				// setMusicBtnState tags the box first, so this revert sends no new command.
				setMusicBtnState(b);
				break;
			case NoConn:
				break;
			}
		};
	};
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
				Intent i = new Intent(main, SleepHelperModelActivity.class);
				main.startActivity(i);
				main.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}
	};
	private boolean isMusicPlaying;
	public static final int NoConn = 101;
	public static final byte Result_Toggle = (byte) 0x02;// 改变蓝牙音乐灯按钮状态
	public static final byte GetSleepHelper = (byte) 0x03;// 改变蓝牙音乐状态

	/**  AMS/手机 播放状态改成功 */
	protected void setMusicBtnState(boolean isPlaying){
		cbMusic.setTag("ron");
		cbMusic.setChecked(isPlaying);
		cbMusic.setTag(null);
	}
	/** HardWare 播放状态改变成功 */
	public void setMusicState(boolean isPlaying) {
		setMusicBtnState(isPlaying);
		setMusicName();
	}
	public void sleepHelperChange(boolean isOpen,boolean isEnd){
		
	}
	/**
	 * @param isShowRealtimeData
	 *            是否显示实时监测数据
	 */
	protected void showRealtimeData(boolean isShowRealtimeData) {
		this.showRealtimeData = isShowRealtimeData;
	}

	public boolean isShowRealtimeData() {
		return showRealtimeData;
	}

	/**
	 * The environment panel and the tip panel are never shown together.
	 */
	protected void showEvronment(boolean isShow) {
		if (isShow) {
			llEnvrion.setVisibility(View.VISIBLE);
			llTip.setVisibility(View.GONE);
		} else {
			llEnvrion.setVisibility(View.GONE);
			llTip.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true without changing anything when the state is already beginflag or the activity
	 * is gone. Otherwise it applies the new state and returns false. Stopping sleep also unchecks
	 * the music box, hides the music row and get-up button, and shows the right button again.
	 */
	public boolean beginSleep(boolean beginflag){//检查是否重复操作,1 重复，0 执行
		if(this.isSleep==beginflag||!ActivityUtil.isActivityAlive(main)){
			return true;
		}
		LogUtil.showMsg(TAG + " beginSleep isSleep:" + beginflag);
		this.isSleep = beginflag;
		main.setRightBtnVisible(beginflag?false:true);
		setMusicName();//显示开关上方音乐名称
		if(!beginflag){//停止睡眠，停止播放音乐
			setMusicBtnState(false);
		}
		setMusicVisiable(beginflag);
		btnGetup.setVisibility(beginflag?View.VISIBLE:View.INVISIBLE);
		return false;
	}

	/**
	 * 初始化UI
	 */
	public abstract void initUI();

	/**
	 * 开始睡眠测试
	 */
	public abstract void onClickSleepSuccess();

	/**
	 * 查询设备工作状态
	 * @param isBegin
	 *            true设备正在工作,显示设备正在连接 false设备未工作,正常显示停止监测界面
	 */
	public abstract void queryDeviceWorkModel(boolean isBegin);
	/**
	 * Clearing main means any later beginSleep call returns early, because isActivityAlive(null)
	 * is expected to fail. A collect state of 1 also turns the real-time data feed off.
	 */
	public void onDestroyView(){
		main = null;
		if(deviceServer.getCollectState()==1){
			deviceServer.lookRealData(false, deviceType, null);
		}
	}
	public void onResume(){
		// The music name is refreshed only while the collect state is 1.
		if(getDeviceServer().getCollectState()==1){
			setMusicName();
		}
	}
	public void onPause(){
		
	}
	public void onStop(){
	}
	/**
	 * Phone，AMS调节播放，展示播放按钮
	 * Milky 开关控制，展示播放按钮
	 * @param visiable 展示播放按钮
	 */
	public void setMusicVisiable(boolean visiable) {
		if(musicLayout!=null){
			if (visiable) {
				musicLayout.setVisibility(View.VISIBLE);
			} else {
				musicLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * For the phone variant, musicId falls back to 1 when the chosen track is unknown or not
	 * downloaded. The name is then set from that id, and the box is set without sending a command.
	 */
	public void initMusicStatus(boolean isPlaying) {
		LogUtil.showMsg(TAG + " setMusicStatus playing:" + isPlaying);
		if (this instanceof Sleep_Top_Phone) {
			MusicType musicType = MusicType.SleepHelper;
			SleepMusic sleepMusic = GlobalInfo.getMusic(musicType, GlobalInfo.sleepConfig.musicId);
			if(sleepMusic == null || !SleepUtil.isMusicDownload(musicType, sleepMusic)){
				GlobalInfo.sleepConfig.musicId = 1;
			}
		}
		setMusicName();
		setMusicBtnState(isPlaying);
	}

	/**
	 * 展示服务器给的音乐
	 */
	public void setMusicName() {
		// Looks up the name for the current musicId in the music list supplied by the server.
		String musicName = SleepUtil.getMusicName(GlobalInfo.sleepMusics, GlobalInfo.sleepConfig.musicId);
		tvMusic.setText(musicName);
	}
	protected String getSleepTips(){
		return main.getString(R.string.tv_tip_app_monitor);
	}
}
