/*
 * Drives the sleep-monitoring screen. It switches between a start panel and a monitoring panel,
 * shows live heart, breath and room readings, and downloads recorded history after the user gets
 * up. A DeviceServer taken from the application object does the device work. Its callbacks hand
 * results to sleepHandler as message codes, and the handler changes the views. Connection changes
 * arrive through deviceConnCB as ConnStateWork and are handled by initDeviceState, which picks the
 * panel and may resume a start or a pending sync. Two receivers, registered in onCreateView and
 * removed in onDestroyView, add scheduled start and stop, external start requests and Bluetooth
 * reconnection, while a Sleep_Top subclass chosen by server and device type draws the upper panel.
 */
package com.pelrerex.pro.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.AutoStart;
import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.bean.VersionInfo;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.bluetooth.reston.RestonPacket;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.dao.SleepDataRemarkDao;
import com.pelrerex.pro.dao.SleepHelperPerference;
import com.pelrerex.pro.fragment.sleep.SleepAnimUtill;
import com.pelrerex.pro.fragment.sleep.Sleep_Top;
import com.pelrerex.pro.fragment.sleep.Sleep_Top_Milky;
import com.pelrerex.pro.fragment.sleep.Sleep_Top_Nox;
import com.pelrerex.pro.fragment.sleep.Sleep_Top_OnlyNox;
import com.pelrerex.pro.fragment.sleep.Sleep_Top_Phone;
import com.pelrerex.pro.fragment.sleep.Sleep_Top_Reston;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.AppMonitorGuideActivity;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.RawDataActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.SleepTipsHelper;
import com.pelrerex.pro.ui.SmartClockActivity;
import com.pelrerex.pro.ui.SplashActivity;
import com.pelrerex.pro.ui.UpgradeActivity;
import com.pelrerex.pro.ui.guide.RealtimeGuide;
import com.pelrerex.pro.ui.guide.RestonAutoStartDialog;
import com.pelrerex.pro.ui.help.ConnDialogHelper;
import com.pelrerex.pro.ui.help.CreateLoadView;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.DialogCreatUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.utils.TraceLog;
import com.pelrerex.pro.view.DialogMilkySyncData;
import com.pelrerex.pro.view.TipsDialog;
import com.pelrerex.pro.view.YesNoDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

public class SleepFragment extends Fragment implements View.OnClickListener {
	/**
	 * Message codes for sleepHandler's switch, so every value must stay distinct there.
	 * UpDateRealTime, ServerGetData, MONITOR_TIME_TOO_SHOR and QUERY_HISTORY_DATA_RANGE are public
	 * so code outside this class can send them to the handler it was given.
	 */
	private final static byte AnimWhat = 1;
	private final static byte DataComeing = 2;
	public final static byte UpDateRealTime = 3;
	private final static byte ShowToast = 4;
	private final static byte GETUPBED = 5;
	private final static byte GETUPFAIL = 6;
	private final static byte STARTSLEEPANIM = 7;
	public final static byte ServerGetData = 10;
	public static final byte MONITOR_TIME_TOO_SHOR = 11;
	public static final byte QUERY_HISTORY_DATA_RANGE = 12;
	private final static byte ConnStateWork = 16;
	private final static byte SET_MUSIC_STATUS = 20;
	private final static byte SET_APP_FOREGROUND = 21;
	private final static byte Hide_Right_ImageView = 22; // 隐藏 右上角图标

	/**
	 * Broadcast actions registered in onCreateView. Action_PhoneLocationFragment only sets
	 * isSleepFragReceiver, which onResume turns into one start. Action_SleepFragmentReceiver
	 * carries a byte extra under AcitonIndex.
	 */
	public static final String Action_PhoneLocationFragment = "Action_PhoneLocationFragment";
	public static final String AcitonIndex = "ActionIndex";
	public final static byte ClearLoadAnim = 14;

	/**
	 * Tag that marks a download as started by getting up or by the refresh button. It travels as
	 * msg.obj in ServerGetData and as arg2 in GETUPBED. When there is no data, downDataResult then
	 * shows the too-short-monitoring dialog instead of a plain no-data tip.
	 */
	private final static int GETUP_FORM_GETUP_BUTTOM = -100;

	// 连接状态
	private final static byte CONN_STATE_CONNECTED = 65;
	/**
	 * The CONN_STATE_* values are compared with deviceServer.getConnState() and getbConnState().
	 * CONNECTING and CONNECTED are also written back through setConnState.
	 */
	private final static byte CONN_STATE_CONNECTING = 66;
	private final static byte CONN_STATE_DISCONNECTED = 67;

	/**
	 * Device type value that sends start, get-up and sync down separate paths. Stopping goes
	 * through actionSleepHelper, history is fetched through milkySyncData, and the start label and
	 * button text differ.
	 */
	private final static byte DEVICE_TYPE_MILKY = 10;

	// 请求打开蓝牙
	private final static int REQUEST_ENABLE_BT = 2457;

	/**
	 * The only actionIndex that sleepFragReceiver acts on. Any other value is ignored.
	 */
	public static final byte Actin_AynData = 1;

	public static final String Action_SleepFragmentReceiver = "Action_SleepFragmentReceiver";

	/**
	 * A static request to get up automatically, so it outlives a rebuilt fragment. onResume
	 * (through milkyAutoSyncData or the AppDeviceServerImpi branch) and setRealtimeValue each
	 * clear it when they act on it. A request onResume does not handle stays set until the next
	 * live reading while resumed.
	 */
	private static boolean autoStopSleep = false;

	public static boolean isAutoStopSleep() {
		return autoStopSleep;
	}

	public static void setAutoStopSleep(boolean autoStopSleep) {
		SleepFragment.autoStopSleep = autoStopSleep;
	}

	private MainActivity mainActivity;
	private View canClickStartSleep;

	private View sleepLayout;

	private View startSleepLayout;
	private Button btnGetup;
	private Button btn_retry;
	private Button btn_nextAsy;
	private TextView labelHeart;
	private TextView labelBreath;
	private TextView valueHeart;
	private TextView valueBreath;
	private ImageView load_heart;
	private ImageView load_breath;
	private ImageView iconHeart;
	private ImageView iconBreath;
	private AnimationDrawable anim_load_heart;
	private AnimationDrawable anim_load_breath;
	private ImageView ivSleepLabel;

	private View leaveBedView;
	private TextView tvLeave;

	private View realTimeBgLayout;
	private ImageView iv_realtime2;
	private View realtimeDataView;
	private View realtimeDataLayout;
	private View rawDataView;

	private View iv_start1;
	private View iv_start2;
	private View iv_start3;
	private View iv_start4;
	private View iv_start5;

	private View ll_temp;
	private View ll_noise;
	private View ll_light;
	private View ll_wet;
	private TextView value_eLight;
	private TextView value_eWet;
	private TextView value_eNoise;
	private TextView value_eTemp;
	private ImageView high_eLight;
	private ImageView high_eNoise;
	private ImageView high_eTemp;
	private ImageView high_eWet;
	private TextView tv_Evrion;
	private TextView tv_unit;
	private TextView unit_eTemp;

	private TextView tvSleepTip;

	/**
	 * Set once in onCreateView from the application. When it is null, the views are built but
	 * nothing else is wired, and onResume and onDestroyView check it before using it.
	 */
	private DeviceServer deviceServer;

	private SleepAnimUtill animUtill;

	private CreateLoadView createLoad;

	/**
	 * Notified by downDataResult when a download returns one or more records. It may stay null,
	 * and that is checked before use.
	 */
	private RealSleepAndDayReportFragment.CreateNewReportCB createNewReportCb;

	/**
	 * Kept as a field so MONITOR_TIME_TOO_SHOR can see a dialog that is already showing and not
	 * stack a second one.
	 */
	private YesNoDialog dialog;

	/**
	 * Assigned only in doGetUp's OnlyNoxServer branch. It holds the connection dialog and the
	 * canGetUp flag that lets a later get-up skip the connection checks.
	 */
	private ConnDialogHelper connHelper;
	private SharedPreferences mSetting;
	private TextView showMsgStart;

	@Override
	public void onClick(View v) {
		// Clicks from every view wired in initViews arrive here and are routed by id. A click that
		// arrives after the activity has gone is dropped.
		if (!(ActivityUtil.isActivityAlive(mainActivity))) {
			return;
		}
		switch (v.getId()) {
		case R.id.img_can_click_startsleep: // 点击了开始睡眠
			doStartSleep(v);
			break;
		case R.id.ll_leave_clock_time:
		case R.id.ll_needSetAlarm: // 点击了设置闹钟按钮
			startEditClock();
			break;
		case R.id.iv_getup: // 点击了起床按钮
			doGetUp();
			break;
		case R.id.view_goRawData: // 点击了RAW DATA
			// Started from the activity, so the result reaches MainActivity's onActivityResult,
			// not this fragment's.
			Intent in = new Intent(mainActivity, RawDataActivity.class);
			mainActivity.startActivityForResult(in,RawDataActivity.RequestCode);
			break;
		case R.id.tv_label_heart:
		case R.id.tv_value_heart: // 点击了心率详情
			DialogUtil.showExplinDialog(R.string.heartRate_intro, R.string.label_heart_rate, mainActivity, labelHeart);
			break;
		case R.id.tv_label_breath:
		case R.id.tv_value_breath: // 点击了呼吸率详情
			String breathIntro = StringUtil.stringNameReplace(R.string.breath_intro, 100);
			String breathTitle = mainActivity.getString(R.string.label_breath_rate);
			DialogUtil.showExplinDialog(breathIntro, breathTitle, mainActivity, labelHeart);
			break;
		case R.id.ll_real_temp:
			DialogUtil.showExplinDialog(R.string.roomTemp_Intro, R.string.roomTemp, mainActivity, v);
			break;
		case R.id.ll_real_wet:
			DialogUtil.showExplinDialog(R.string.roomWet_Intro, R.string.roomWet, mainActivity, v);
			break;
		case R.id.ll_real_noise:
			DialogUtil.showExplinDialog(R.string.roomNoise_intro, R.string.roomNoise, mainActivity, v);
			break;
		case R.id.ll_real_light:
			DialogUtil.showExplinDialog(R.string.roomLight_intro, R.string.roomLight, mainActivity, v);
			break;
		case R.id.btn_refresh: // 手动尝试再下载一次数据
			LogUtil.showMsg(TAG+" handler refres-------");
			// The -100 tag is boxed into msg.obj, not arg1. ServerGetData reads it back through
			// toString, so a manual refresh is handled like a download after getting up.
			sleepHandler.obtainMessage(ServerGetData, GETUP_FORM_GETUP_BUTTOM).sendToTarget();
			break;
		case R.id.btn_createReport: // 点击了尝试生成报告按钮
			// connHelper is set only in doGetUp's OnlyNoxServer branch, which is why deviceServer
			// can be cast here. Setting canGetUp lets a later doGetUp pass its connection checks.
			// The stop goes through realtimeActionNotCallNox, and getUpCB then starts the
			// download.
			if (connHelper != null) {
				connHelper.setCanGetUp(true);
				OnlyNoxServer nox = (OnlyNoxServer) deviceServer;
				nox.realtimeActionNotCallNox(false,getUpCB);
				connHelper.cancalDialog();
			}
			break;
		case R.id.btn_nextSyn: // 继续跳过同步
			if (createLoad != null) {
				// Passing false ends the loading view, so the user can leave a sync that is still
				// running.
				createLoad.anim_creatLoad(false,this);
			}
			break;
		case R.id.btn_retry:
		case R.id.btn_Retry: // 点击了重新连接
			// If not connected, it reconnects to the configured socket address with userInfo.nox's
			// device id, or an empty id when there is none. If already connected, the click is
			// replayed as a get-up press.
			if (deviceServer.getConnState() != CONN_STATE_CONNECTED) {
				String devId = "";
				if (GlobalInfo.userInfo.nox != null) {
					devId = GlobalInfo.userInfo.nox.deviceId;
				}
				deviceServer.ConnAndLogin(SleepConfig.SOCKETADRESS, SleepConfig.SOCKETPORT, devId, null);
			} else {
				onClick(btnGetup);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// fragState follows the lifecycle. setRealtimeValue compares it with STATE_PAUSE to ignore
		// readings while the screen is not in front.
		fragState = STATE_CREATE;
		mainActivity = (MainActivity) getActivity();
		mSetting = mainActivity.getSharedPreferences("app", Context.MODE_PRIVATE);
		View contentView = inflater.inflate(R.layout.fragment_sleep, null);
		// initViews must run first, because the device-type branch below and initSleepTop use the
		// views it binds.
		initViews(contentView);
		deviceServer = SleepApplication.getInstance().getDeviceServer();
		String log = TAG + " onCreate server:" + deviceServer+",dType:"+ (deviceServer==null? -1 : deviceServer.getDeviceType());
		LogUtil.showMsg(log);
		LogUtil.logTemp(log);
		// A null server means the application's device state is gone. The event is traced,
		// popAllActivity is called and SplashActivity is started in a new task. Nothing below is
		// set up, so no receivers are registered, and onDestroyView skips unregistering them.
		if (deviceServer == null) {
			TraceLog.ThreadRemarkAction(TraceLog.SomeMemeryDistory, TimeUtill.getCurrentTimeInt());
			SleepApplication.getInstance().popAllActivity();
			Intent intent = new Intent(mainActivity, SplashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			if (deviceServer.getDeviceType() == DEVICE_TYPE_MILKY) {
				ivSleepLabel.setImageResource(R.drawable.btn_start3_text);
				btnGetup.setText(R.string.stop);
			} else {
				ivSleepLabel.setImageResource(R.drawable.btn_start2_text);
				btnGetup.setText(R.string.Label_GetUp);
			}
			animUtill = new SleepAnimUtill(this);
			createLoad = new CreateLoadView(contentView, this);
			// From here on, connection changes reach deviceConnCB, which posts ConnStateWork.
			// onDestroyView removes the callback again.
			deviceServer.setConnStateCB(deviceConnCB);
			initSleepTop(contentView);
			
			// Restores whether the device's own schedule started collection. In that case
			// doStartSleep reports success without sending a start command.
			isDeviceAutoStart = mSetting.getBoolean("isDeviceAutoStart", false);

			fromClick = false;
			IntentFilter intent = new IntentFilter(Action_SleepFragmentReceiver);
			intent.addAction(Action_PhoneLocationFragment);
			intent.addAction(Intent.ACTION_TIME_TICK);
			intent.addAction("com.zendario.pelrerex.SLEEPHELPER_OVER");
			intent.addAction("com.zendario.pelrerex.SLEEPHELPER_BEGIN");
			// Both receivers are registered only in this branch. onDestroyView unregisters them
			// under the same deviceServer null check, so the pair stays balanced.
			mainActivity.registerReceiver(sleepFragReceiver, intent);

			IntentFilter btFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			mainActivity.registerReceiver(btReceiver, btFilter);
		}

		return contentView;
	}

	/**
	 *初始化SleepTop
	 * @param contentView
	 */
	private void initSleepTop(View contentView) {
		// Picks the upper-panel class from the server class and device type. OnlyNoxServer, and
		// LightAndRODeviceServer with DEVICE_TYPE_MILKY, use Sleep_Top_OnlyNox. Other
		// LightAndRODeviceServer devices use Sleep_Top_Nox. OnlyRODeviceServerImpi uses
		// Sleep_Top_Milky or Sleep_Top_Reston, and any other server uses Sleep_Top_Phone. Later
		// instanceof tests on sleepTop depend on this mapping.
		if(deviceServer instanceof OnlyNoxServer){
			sleepTop = new Sleep_Top_OnlyNox(contentView, this);
		}
		else if(deviceServer instanceof LightAndRODeviceServer){
			if(deviceServer.getDeviceType()==DEVICE_TYPE_MILKY){
				sleepTop = new Sleep_Top_OnlyNox(contentView, this);
			}
			else{
				sleepTop = new Sleep_Top_Nox(contentView, this);
			}
		}
		else if(deviceServer instanceof OnlyRODeviceServerImpi){
			if(deviceServer.getDeviceType()==DEVICE_TYPE_MILKY){
				sleepTop = new Sleep_Top_Milky(contentView, this);
			}
			else{
				sleepTop = new Sleep_Top_Reston(contentView, this);
			}
		}
		else{
			sleepTop = new Sleep_Top_Phone(contentView, this);
		}
	}

	/**
	 * 初始化采集装置的状态 并执行相应的操作
	 * @return 采集状态未知时返回false
	 */
	public boolean initCollectState() {
		// For DEVICE_TYPE_MILKY, the sleep helper's over flag picks the panel. For other types the
		// device's collect state decides: 1 shows monitoring and subscribes to live data, and 0
		// shows the start panel with the room feed. Any other value shows the start panel and
		// returns false, so initDeviceState asks the device through getCollectState.
		LogUtil.showMsg(TAG+" initCollectState collS:"+deviceServer.getCollectState()+",dType:"+deviceServer.getDeviceType()+",isSleepHelperOver:"+SleepHelperService.isSleepHelperOver());
		if(deviceServer.getDeviceType()==DEVICE_TYPE_MILKY){
			if(SleepHelperService.isSleepHelperOver()){
				initStartSleepView();
			}
			else{
				startSleepingAnim(false);
				sleepTop.beginSleep(true);
			}
			lookEnvironmentIfNeed();
		}
		else{
			if (deviceServer.getCollectState() == 1) {
				startSleepingAnim(false);
				if (sleepTop.isShowRealtimeData()) {
					animLoadBegin(true);
				}
				sleepTop.beginSleep(true);
				// Subscribes with the device's own type, and lookRealDataCB handles the reply.
				// lookEnvironmentIfNeed subscribes with a fixed 2 for the start panel instead.
				deviceServer.lookRealData(true, deviceServer.getDeviceType(), lookRealDataCB);
			} else if (deviceServer.getCollectState() == 0) {
				initStartSleepView();
				lookEnvironmentIfNeed();
			} else {
				initStartSleepView();
				return false;
			}
		}
		return true;
	}

	/**
	 * Set by milkySyncData when a sync is wanted but the device is not connected. initDeviceState
	 * starts the sync on the next CONNECTED, or shows the failure on DISCONNECTED, and clears the
	 * flag in both cases unless an upgrade takes over.
	 */
	private boolean mIsMilkyNeedSyncData = false;
	/**
	 * Handles one connection state in three branches: an OnlyRODeviceServerImpi with
	 * DEVICE_TYPE_MILKY, any other server that is not AppDeviceServerImpi, and
	 * AppDeviceServerImpi. The last one only mirrors the collect state, because the phone needs no
	 * connection.
	 */
	public void initDeviceState(int connState) {
		if (!(ActivityUtil.isActivityAlive(mainActivity))) {
			return;
		}
		byte collState = deviceServer.getCollectState();
		String log = TAG + " initDeviceState connS:" + connState + ",collS:" + collState + ",server:" + deviceServer+",dType:"+deviceServer.getDeviceType()+",isAutoBegin:"+isAutoBegin+",sleepHelperOver:"+SleepHelperService.isSleepHelperOver();
		LogUtil.showMsg(log);
		if(deviceServer instanceof OnlyRODeviceServerImpi && deviceServer.getDeviceType() == DEVICE_TYPE_MILKY){
			if(SleepHelperService.isSleepHelperOver()){
				initStartSleepView();
			}
			else{
				startSleepingAnim(false);
				sleepTop.beginSleep(true);
			}
			// The connecting spinner is shown only while a pending sync is waiting for the
			// connection.
			if(connState == CONN_STATE_CONNECTING && mIsMilkyNeedSyncData){
				animUtill.beginAnim_conning();
			}
			if(connState == CONN_STATE_CONNECTED){
				// 连接成功需要隐藏 圆形Loading 并开始同步数据
				animUtill.stopAnim_conning();
				// If checkUpdate opens the upgrade screen, the sync waits and mIsMilkyNeedSyncData
				// stays set. Otherwise the sync starts from the end time stored for the current
				// member, with no dialog.
				if(!checkUpdate() && mIsMilkyNeedSyncData){
					if(mMilkySyncDataDailog != null){
						mMilkySyncDataDailog.dismiss();
					}
					SleepDataRemarkDao dao = new SleepDataRemarkDao();
					int starttime = dao.getSleepData(SleepApplication.getInstance()
							.getCurrentUserMemberID());
					mIsMilkyNeedSyncData = false;
					milkySyncData(0,starttime,false);
				}
			}
			if(connState == CONN_STATE_DISCONNECTED){
				// 连接失败需要隐藏 圆形Loading 并提示连接失败
				animUtill.stopAnim_conning();
				// The failure dialog appears only while the loading view from milkySyncData is
				// running. A disconnect with no sync pending stays silent.
				if(createLoad.isRunning() && mIsMilkyNeedSyncData){
					stopLoad();
					TipsDialog tipDialog = new TipsDialog(mainActivity);
					String milky_connect_failed_msg = getString(R.string.tips_milky_connect_failed_msg);
					tipDialog.setInfo(R.string.connect_fail, milky_connect_failed_msg);
					tipDialog.show();
				}
				mIsMilkyNeedSyncData = false;
			}
		} else if(!(deviceServer instanceof AppDeviceServerImpi)){
			if (connState == CONN_STATE_CONNECTING) { // 正在连接 显示圆形进度条动画
				// While connecting, the BLE warning is cleared, an OnlyRODeviceServerImpi is
				// marked as BLE offline and the start panel is shown. A non-milky device that is
				// already collecting gets the live-data loaders instead of the plain spinner when
				// sleepTop shows live data.
				mainActivity.removeBleConnectException();
				if(deviceServer instanceof OnlyRODeviceServerImpi){
					deviceServer.setBleOnLine(false);
				}
				initStartSleepView();
				if (deviceServer.getDeviceType() != DEVICE_TYPE_MILKY && collState == 1) {
					if (sleepTop.isShowRealtimeData()) {
						animLoadBegin(true);
					} else {
						animUtill.beginAnim_conning();
					}
				} else {
					animUtill.beginAnim_conning();		
				}
			} else if (connState == CONN_STATE_CONNECTED) {
				if(deviceServer instanceof OnlyRODeviceServerImpi){
					mainActivity.removeBleConnectException();
				}
				animUtill.stopAnim_conning();
				// The realtime handler is attached again on every connect so live readings reach
				// sleepHandler. connectBleTryTimes is reset because the retry sequence has
				// succeeded.
				deviceServer.setRealTimesHandler(sleepHandler);
				connectBleTryTimes = 0;
				// isAutoBegin is set by doStartSleep when the user pressed start before an
				// OnlyRODeviceServerImpi was connected. Replaying the start click here finishes
				// that start, unless checkUpdate opens the upgrade screen first.
				if (isAutoBegin) {
					initStartSleepView();
					if (!checkUpdate()) {
						onClick(canClickStartSleep);
					}
				} else { // 手动连接状态
					if(sleepTop instanceof Sleep_Top_Nox || sleepTop instanceof Sleep_Top_OnlyNox){
						sleepTop.queryDeviceWorkModel(true);
					}
					if (!initCollectState()) {
						// 采集状态未知时向设备查询
						getCollectState();
					}
					RestonAutoStartDialog.isShowRestonAutoStartDialog(mainActivity);
					// For OnlyNoxServer the connection callback is dropped after the first manual
					// connect. Later connection changes then no longer reach initDeviceState
					// through ConnStateWork.
					if (deviceServer instanceof OnlyNoxServer) {
						deviceServer.setConnStateCB(null);
					}
					checkUpdate();
				}
			} else if (connState == CONN_STATE_DISCONNECTED) {
				if(deviceServer instanceof OnlyRODeviceServerImpi){
					mainActivity.addBleConnectException();
				}
				animUtill.stopAnim_conning();
				initStartSleepView();
				RestonAutoStartDialog.dismissRestonAutoStartDialog();
				LogUtil.showMsg(TAG+" show:"+showAutoStartTips()+",dType:"+deviceServer.getDeviceType()+",refuse:"+mainActivity.isRefuseOpenBT());
				// doStartSleep raises connectBleTryTimes to 1 when it has to connect. At 1 a retry
				// dialog is offered: Yes raises the count to 2 and reconnects, and No resets it.
				// If the second try also fails, the count is 2, so the full-screen error shows and
				// the count goes back to 0. At 0, or after the user refused to enable Bluetooth,
				// nothing is shown.
				if (!mainActivity.isRefuseOpenBT()) {
					if (connectBleTryTimes == 1) {
						final YesNoDialog dialog = new YesNoDialog(mainActivity);
						dialog.setInfo(0,R.string.retry_connect);
						dialog.setBtnLabel(R.string.ok, R.string.cancel);
						dialog.setOnNoBtnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								connectBleTryTimes=0;
							}
						});
						dialog.setOnYesBtnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								connectBleTryTimes += 1;
								LoginHelper.connAndLogin(socketHandler);
							}
						});
						dialog.show();

					} else if (connectBleTryTimes == 2) {
						connectBleTryTimes = 0;
						showFullDialog(R.string.TryConnAgainErrTitile, R.drawable.img_bluetooth, R.string.TryConnAgainErrContent, mainActivity);
					}

				}

			}
		} else {
			// The phone server has no connection phase, so only the collect state picks the panel,
			// and the start message is hidden.
			showMsgStart.setVisibility(View.INVISIBLE);
			if (collState == 1) {
				startSleepingAnim(false);
				sleepTop.beginSleep(true);
			}
			else{
				initStartSleepView();
			}
		}
	}

	/**
	 * 处理动画、实时数据、起床下载数据和连接状态等消息
	 */
	private Handler sleepHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every view change from device callbacks passes through this handler. Messages that
			// arrive after the activity has gone are dropped before any view is touched.
			if(!(ActivityUtil.isActivityAlive(mainActivity))){
				return;
			}
			switch (msg.what) {
			case AnimWhat:
				LogUtil.showMsg(TAG + " sleepHandler AnimWhat ,arg1:" + msg.arg1 + ",arg2:" + msg.arg2 + ",obj:" + msg.obj);
				// arg1 is the start-ring index (2 to 5) and obj is the direction flag. Both are
				// set by startAnim, which queues these messages with delays.
				startSleepAnim((byte) msg.arg1, (Boolean) msg.obj);
				break;
			case DataComeing:
				startBreathAnim();
				break;
			case Hide_Right_ImageView:
				LogCustom.e(TAG,"-----Hide_Right_ImageView-------deviceServer.getCollectState(): "+deviceServer.getCollectState()
						+"   (sleepTop instanceof  Sleep_Top_Milky): "+(sleepTop instanceof  Sleep_Top_Milky));
				// The right button is hidden while the device reports collecting (except for
				// Sleep_Top_Milky), or while a Sleep_Top_Milky panel is in its sleep state.
				// onResume and collectCB queue this check.
				if(deviceServer.getCollectState() == 1 && !( sleepTop instanceof  Sleep_Top_Milky)){
					mainActivity.setRightBtnVisible(false);

				}
				if(sleepTop instanceof  Sleep_Top_Milky  && sleepTop.isSleep){
					mainActivity.setRightBtnVisible(false);

				}

				break;
			case UpDateRealTime:
				RealTimeBean realtime = (RealTimeBean) msg.obj;
				setRealtimeValue(realtime,SleepApplication.getInstance().getCurrentUserSex());
				break;
			case ShowToast: // 显示检测结果
				DialogUtil.showTips(mainActivity, msg.obj.toString());
				break;
			case GETUPBED: // 下载结束
				// A finished download removes any GETUPFAIL still in the queue, so a failure tip
				// cannot follow a completed download.
				removeMessages(SleepFragment.GETUPFAIL);
				downDataResult(msg);
				break;
			case GETUPFAIL: // 起床失败
				btnGetup.setEnabled(true);
				DialogUtil.showTips(mainActivity, msg.obj.toString());
				break;
			case STARTSLEEPANIM:
				// Both sends of STARTSLEEPANIM in this class leave arg1 at 0, so the
				// start-to-monitoring ring animation runs. sleepTop is told the start succeeded on
				// either branch.
				if (msg.arg1 == 0) {
					startAnim(true);
				} else {
					initStartSleepView();
				}
				sleepTop.onClickSleepSuccess();
				break;
			case SET_APP_FOREGROUND:
				boolean appMonitorForeground = mSetting.getBoolean("appMonitorForeground", false);
				// The two window flags let the activity show over the lock screen and turn the
				// screen on. They follow the appMonitorForeground preference, which defaults to
				// off.
				int flag = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
				if (appMonitorForeground) {
					mainActivity.getWindow().addFlags(flag);
				} else {
					mainActivity.getWindow().clearFlags(flag);
				}
				break;
			case SET_MUSIC_STATUS:
				sleepTop.beginSleep(true);
				// arg1 of 0 means the music started. musicCB substitutes 256 when music is
				// switched off, and the device-auto-start path sends -1, so both show music as
				// off.
				sleepTop.initMusicStatus(msg.arg1 == 0);
				break;
			case QUERY_HISTORY_DATA_RANGE:
				int res = msg.arg1;
				int getuptag = msg.arg2;
				int rangeCount = -1;
				// arg1 0 means the range query succeeded and obj is a RestonPacket.HistoryRange,
				// and arg2 is the get-up tag. If records are waiting, they are downloaded from
				// just after the last stored end time up to now. If none are waiting, the
				// too-short dialog (after a get-up) or a no-data tip is shown.
				if(res == 0) {
					RestonPacket.HistoryRange range = (RestonPacket.HistoryRange)msg.obj;
					rangeCount = range.count;
				}
				LogUtil.showMsg(TAG+" range res:"+res+",getuptag:"+getuptag+",rangeCount:"+rangeCount);
				if(res==0){
					RestonPacket.HistoryRange range = (RestonPacket.HistoryRange)msg.obj;
					if(range.count > 0){
						createLoad.anim_creatLoad(true,SleepFragment.this);
						SleepDataRemarkDao dao = new SleepDataRemarkDao();
						int starttime = dao.getSleepData(SleepApplication.getInstance()
								.getCurrentUserMemberID());
						int endtime = (int) (System.currentTimeMillis() / 1000);

						deviceServer.downHistory(starttime+1, endtime, new SleepCallBack() {
							@Override
							public void sleepCallBack(int result, Object obj) {
								LogUtil.showMsg(TAG+" sleepCallBack down res:"+result+",obj:"+obj);
								// The count is forwarded only if the device has not started
								// collecting again. It goes with arg2 0, so downDataResult treats
								// it as not coming from a get-up.
								if(deviceServer.getCollectState() != 1) {
									sleepHandler.obtainMessage(GETUPBED, 0, 0, Integer.valueOf(((Integer) obj).intValue())).sendToTarget();
								}
							}
						});
						break;
					}
					if(getuptag == GETUP_FORM_GETUP_BUTTOM) {
						sleepHandler.sendEmptyMessage(MONITOR_TIME_TOO_SHOR);
					} else {
						DialogUtil.showTips(mainActivity, R.string.sorry_noDate);
					}
				} else {
					DialogUtil.showTips(mainActivity, R.string.DownLoadDataErr);
				}
				break;
			case MONITOR_TIME_TOO_SHOR:
				stopLoad();
				// Nothing is shown while an earlier copy is open, or once the user has turned the
				// reminder off. The Yes listener below stores that choice.
				if((dialog != null && dialog.isShowing()) || !mSetting.getBoolean("remind_monitor_time_short", true)) {
					break;
				}
				dialog = new YesNoDialog(mainActivity);
				dialog.setInfo(R.string.monitor_less_time, R.string.monitor_less_time_tips);
				dialog.setBtnLabel(R.string.not_remind, R.string.ok);
				dialog.setOnYesBtnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						mSetting.edit().putBoolean("remind_monitor_time_short", false).commit();
					}
				});
				dialog.show();
				break;
			case ServerGetData: // 下载数据
				btnGetup.setEnabled(true);
				removeMessages(SleepFragment.GETUPFAIL);
				String log1 = TAG + " handler ServerGetData server:" + deviceServer+",dType:"+ deviceServer.getDeviceType();
				LogUtil.showMsg(log1);

				// obj is null when sleepFragReceiver sends the message, which gives tag 0. It
				// holds the boxed -100 when the message comes from getUpCB or the refresh button.
				int getUpTag = msg.obj == null ? 0 : Integer.valueOf(msg.obj.toString()); // 是否是点击起床按钮触发的
				SleepDataRemarkDao dao = new SleepDataRemarkDao();
				int starttime = dao.getSleepData(SleepApplication.getInstance().getCurrentUserMemberID());// 上次成功下载数据的结束时间
				
				if(deviceServer.getDeviceType()==DEVICE_TYPE_MILKY){
					milkySyncData(getUpTag,starttime,true);
				}
				else{
					// Every server except AppDeviceServerImpi must be connected before
					// downloading. The phone server reads its own data.
					if (deviceServer.getConnState() != CONN_STATE_CONNECTED && !(deviceServer instanceof AppDeviceServerImpi)) { // 设备未连接
						DialogUtil.showTips(mainActivity, R.string.deviceNoConn);
					} else {
						int endtime = (int) (System.currentTimeMillis() / 1000);
						downloadHistoryData(getUpTag, starttime, endtime);
					}
				}
				
				break;
			case ConnStateWork:
				initDeviceState(deviceServer.getConnState());
				
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Rebuilt on every milkySyncData call. milkyShowSyncDialog does nothing until it exists, so a
	 * sync must have been requested once before the dialog can appear.
	 */
	private SleepCallBack mMilkyStopCollectCB; // 手环停止采集的回调 只提供给手环使用
	private DialogMilkySyncData mMilkySyncDataDailog;
	/**
	 * Returns true only after it has opened UpgradeActivity. That needs an OnlyRODeviceServerImpi,
	 * upgrades not ignored, version info for the device type that reports a new version, and
	 * either DEVICE_TYPE_MILKY or a device that is not collecting. It also clears isAutoBegin and
	 * the retry count, so a pending auto start is dropped.
	 */
	private boolean checkUpdate(){
		if ((deviceServer instanceof OnlyRODeviceServerImpi) && !GlobalInfo.ignoreUpgrade) {
        	VersionInfo bleVer = GlobalInfo.getBleVersion(deviceServer.getDeviceType());
            LogUtil.showMsg(TAG + " checkUpdate bleVer:" + bleVer);
    		if (bleVer.hasNewVersion() && (deviceServer.getDeviceType()==DEVICE_TYPE_MILKY||deviceServer.getCollectState() != 1)) {
    			isAutoBegin = false;
    			connectBleTryTimes = 0;
    			Intent intent = new Intent(mainActivity, UpgradeActivity.class);
    			intent.putExtra("from", "login2");
    			intent.putExtra("device", GlobalInfo.userInfo.bleDevice);
    			startActivity(intent);
    			return true;
    		}
        }
		return false;
	}
	/**
	 * A result of 13 only raises the BLE connection warning. Any other result closes the room feed
	 * and, if the device now reports collecting, sets executeSuccess to 0 and runs the start
	 * animation to move to the monitoring panel.
	 */
	private void getCollectState(){
		deviceServer.getCollectState(new SleepCallBack() {
			@Override
			public void sleepCallBack(int res, Object obj) {
				LogUtil.showMsg(TAG+" getCollectState res:"+res+",obj:"+obj);
				if(res == 13) {
					if(mainActivity != null) {
						mainActivity.addBleConnectException();
					}
				} else {
					closeEnvironmentIfNeed();
					if(deviceServer.getCollectState() == 1) {
						executeSuccess = 0;
						sleepHandler.obtainMessage(STARTSLEEPANIM).sendToTarget();
					}
				}
			}
		});
	}

	/**
	 * Only LightAndRODeviceServer streams room readings while the start panel is shown. The
	 * subscription with type 2 is matched by closeEnvironmentIfNeed when monitoring begins or a
	 * start result arrives.
	 */
	private void lookEnvironmentIfNeed() {
		if(deviceServer instanceof LightAndRODeviceServer){
			deviceServer.lookRealData(true, (short) 2, lookRealDataCB);
		}
	}

	private void closeEnvironmentIfNeed() {
		if(deviceServer instanceof LightAndRODeviceServer){
			deviceServer.lookRealData(false, (short) 2, null);
		}
	}

	/**
	 * 显示自启动提示
	 * @param autoStart
	 */
	private void initAutoStartTips(AutoStart autoStart) {
		String time = "";
		if(deviceServer.getDeviceType() == DEVICE_TYPE_MILKY) {
			if(autoStart.isNowInMonitor()) {
				time = getActivity().getString(R.string.milky_is_monitoring);
			} else {
				// Splits a minute count into zero-padded hours and minutes. For example, 135
				// minutes gives "02" and "15", and 59 minutes gives "00" and "59".
				int nowToStartMinutes = autoStart.getNowToStartIntervalMin();
				int hour =  nowToStartMinutes / 60;
				int min = nowToStartMinutes % 60;
				String hourStr = String.format("%02d", hour);
				String minStr = String.format("%02d", min);
				// "距离开始监测还有" + hourStr + "小时" +minStr +"分钟"
				time = getString(R.string.milky_xx_hour_xx_min_will_begin_monitor, hourStr, minStr);
			}
		} else {
			// Uses the system 24-hour setting. In 12-hour mode the hour goes through
			// TimeUtill.getHour12 and gets a lowercase am/pm suffix, for example 22:05 shown as
			// the 12-hour value of 22, then ":05" and the pm text.
			if(TimeUtill.HourIs24()) {
				time = getString(R.string.auto_start_time_, StringUtil.DF_2.format(autoStart.hour) + ":" + StringUtil.DF_2.format(autoStart.minute));
			} else {
				String timeUnit;
				if(TimeUtill.isAM(autoStart.hour, autoStart.minute)) {
					timeUnit = getString(R.string.am);
				} else {
					timeUnit = getString(R.string.pm);
				}
				time = getString(R.string.auto_start_time_, TimeUtill.getHour12(autoStart.hour) + ":" + StringUtil.DF_2.format(autoStart.minute) + " " + timeUnit.toLowerCase());
			}
		}

		showMsgStart.setVisibility(View.VISIBLE);
		showMsgStart.setText(time);
		StringUtil.modifyTextViewLine(showMsgStart, 25);
		LogUtil.showMsg(TAG + " initAutoStartTips dType:" + deviceServer.getDeviceType() + ",time:" + time + ",visible:" + (showMsgStart.getVisibility() == View.VISIBLE));
	}

	/**
	 * @return 是否显示自启动提示
	 */
	private boolean showAutoStartTips() {
		// DEVICE_TYPE_MILKY always shows the tip. Other devices need a bound bleDevice whose
		// schedule is enabled, repeats today and starts later than now.
		boolean show = false;
		if (deviceServer.getDeviceType() != DEVICE_TYPE_MILKY) {
			if (GlobalInfo.userInfo.bleDevice != null) {
				BaseClock autoStart = GlobalInfo.userInfo.bleDevice.autoStart;
				if (autoStart.enable == 1) {
					Calendar cul = Calendar.getInstance();
					int i = cul.get(Calendar.DAY_OF_WEEK);
					// Turns Calendar's Sunday=1..Saturday=7 into a Monday-first index for
					// repeat[]. Monday (2) gives 0 and Saturday (7) gives 5, while Sunday (1)
					// gives -1, which wraps to 6.
					int week = i - 2;
					if (week < 0) {
						week = 6;
					}
					long nowTime = cul.getTimeInMillis();
					// Only the hour and minute are replaced, so alarmTime is today at the
					// scheduled time with the current seconds. At 21:30 a 22:00 start shows the
					// tip, but a 21:00 start does not.
					cul.set(Calendar.HOUR_OF_DAY, autoStart.hour);
					cul.set(Calendar.MINUTE, autoStart.minute);
					long alarmTime = cul.getTimeInMillis();
					if (autoStart.repeat[week] == 1 && alarmTime > nowTime) { // 当天有定时任务 并且时间大于当前时间
						show = true;
					}
				}
			}
		} else {
			show = true;
		}
		return show;
	}


	/**
	 * 显示开始睡眠界面
	 */
	public void initStartSleepView() {
		// The start message has an order of priority: the auto-start tip first, then a
		// not-connected message for a disconnected device of type 1 or 9, otherwise hidden. The
		// panels are swapped only when the start panel is not already visible, so repeated calls
		// do not reset it. All five rings are shown again because a finished start animation
		// leaves them hidden.
		if(ActivityUtil.isActivityAlive(mainActivity)){
			if (showAutoStartTips()) {
				if (GlobalInfo.userInfo.bleDevice != null) {
					initAutoStartTips(GlobalInfo.userInfo.bleDevice.autoStart);
				}
			} else if(deviceServer.getConnState() == CONN_STATE_DISCONNECTED
					&&(deviceServer.getDeviceType() == 1
					|| deviceServer.getDeviceType() == 9)){
				showMsgStart.setVisibility(View.VISIBLE);
				showMsgStart.setText(R.string.deviceNoConn);
			} else {
				showMsgStart.setVisibility(View.INVISIBLE);
			}
			if (startSleepLayout.getVisibility() != View.VISIBLE) {
				LogUtil.showMsg(TAG+" initStartSleepView--------------");
				sleepLayout.setVisibility(View.GONE);
				startSleepLayout.setVisibility(View.VISIBLE);

				iv_start5.clearAnimation();

				iv_start1.setVisibility(View.VISIBLE);
				iv_start2.setVisibility(View.VISIBLE);
				iv_start3.setVisibility(View.VISIBLE);
				iv_start4.setVisibility(View.VISIBLE);
				iv_start5.setVisibility(View.VISIBLE);
				tv_Evrion.setVisibility(View.VISIBLE);
				sleepTop.beginSleep(false);
			}
		}
	}

	/**
	 * 切换到监测中界面
	 * @param needAnim:
	 *            是否需要动画
	 */
	public void startSleepingAnim(boolean needAnim) {
		// Does nothing if the monitoring panel is already visible. With animation, the background,
		// data block and get-up button scale in from the centre at offsets of 0, 100 and 300 ms.
		// Without animation, they simply become visible.
		if (sleepLayout.getVisibility() != View.VISIBLE) {
			startSleepLayout.setVisibility(View.GONE);
			leaveBedView.setVisibility(View.GONE);
			sleepLayout.setVisibility(View.VISIBLE);
			LogUtil.showMsg(TAG+" startSleepingAnim------------needAnim:"+needAnim);
			if (needAnim) {
				ScaleAnimation scale_realTimeBg = createScaleAnimation(0, 1);
				// When this background animation ends, SleepAnimLis's realTimeBgLayout branch
				// queues the breath pulse 2000 ms later and may show the realtime guide.
				scale_realTimeBg.setAnimationListener(new SleepAnimLis(realTimeBgLayout, true, true));
				realTimeBgLayout.startAnimation(scale_realTimeBg);

				if (sleepTop.isShowRealtimeData()) {
					ScaleAnimation scale_realTimeDataView = createScaleAnimation(0, 1);
					scale_realTimeDataView.setStartOffset(100);
					scale_realTimeDataView.setAnimationListener(new SleepAnimLis(realtimeDataLayout, true));
					realtimeDataLayout.startAnimation(scale_realTimeDataView);
					animLoadBegin(true);
				}

				ScaleAnimation scale_btnGetup = createScaleAnimation(0, 1);
				scale_btnGetup.setStartOffset(300);
				scale_btnGetup.setAnimationListener(new SleepAnimLis(btnGetup, true, false));
				btnGetup.startAnimation(scale_btnGetup);

			} else {
				btnGetup.setVisibility(View.VISIBLE);
				realTimeBgLayout.setVisibility(View.VISIBLE);
				if (sleepTop.isShowRealtimeData()) {
					realtimeDataLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void startBreathAnim() {
		// The running pulse is cleared first so a repeated DataComeing restarts the animation
		// instead of adding to it.
		iv_realtime2.clearAnimation();
		Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.anim_breaht_state);
		iv_realtime2.startAnimation(anim);
	}

	/**
	 * 初始化布局变量
	 * 
	 * @param view
	 */

	private void initViews(View view) {

		// Binds every view field and makes this fragment the click listener. onClick picks the
		// action by these ids, so an id change must be made in both places.
		ll_temp = view.findViewById(R.id.ll_real_temp);
		ll_temp.setOnClickListener(this);
		ll_light = view.findViewById(R.id.ll_real_light);
		ll_light.setOnClickListener(this);
		ll_noise = view.findViewById(R.id.ll_real_noise);
		ll_noise.setOnClickListener(this);
		ll_wet = view.findViewById(R.id.ll_real_wet);
		ll_wet.setOnClickListener(this);
		tv_unit = (TextView) view.findViewById(R.id.tv_unit);
		
		leaveBedView = view.findViewById(R.id.ll_leavebed);
		tvLeave = (TextView) view.findViewById(R.id.tv_leave);
		tvLeave.setText(SleepUtil.getLeaveDeviceLabelRes());

		startSleepLayout = view.findViewById(R.id.ll_begin_sleep);
		sleepLayout = view.findViewById(R.id.ll_realtime_ing);
		sleepLayout.setOnClickListener(this);
		canClickStartSleep = view.findViewById(R.id.img_can_click_startsleep);
		canClickStartSleep.setOnClickListener(this);
		btnGetup = (Button) view.findViewById(R.id.iv_getup);
		btnGetup.setOnClickListener(this);
		view.findViewById(R.id.ll_needSetAlarm).setOnClickListener(this);
		view.findViewById(R.id.ll_leave_clock_time).setOnClickListener(this);

		realtimeDataView = view.findViewById(R.id.ll_data);
		labelHeart = (TextView) view.findViewById(R.id.tv_label_heart);
		labelHeart.setOnClickListener(this);
		valueHeart = (TextView) view.findViewById(R.id.tv_value_heart);
		valueHeart.setOnClickListener(this);
		iconHeart = (ImageView) view.findViewById(R.id.icon_heart);
		labelBreath = (TextView) view.findViewById(R.id.tv_label_breath);
		labelBreath.setOnClickListener(this);
		valueBreath = (TextView) view.findViewById(R.id.tv_value_breath);
		valueBreath.setOnClickListener(this);
		iconBreath = (ImageView) view.findViewById(R.id.icon_breath);

		iv_start1 = view.findViewById(R.id.iv_btn1);
		iv_start2 = view.findViewById(R.id.iv_btn2);
		iv_start3 = view.findViewById(R.id.iv_btn3);
		iv_start4 = view.findViewById(R.id.iv_btn4);
		iv_start5 = view.findViewById(R.id.iv_btn5);
		value_eNoise = (TextView) view.findViewById(R.id.value_eNoise);
		value_eTemp = (TextView) view.findViewById(R.id.value_eTemp);
		unit_eTemp = (TextView) view.findViewById(R.id.unit_eTemp);
		value_eWet = (TextView) view.findViewById(R.id.value_eWet);
		value_eLight = (TextView) view.findViewById(R.id.value_eLight);
		high_eLight = (ImageView) view.findViewById(R.id.high_eLight);
		high_eNoise = (ImageView) view.findViewById(R.id.high_noise);
		high_eTemp = (ImageView) view.findViewById(R.id.high_eTemp);
		high_eWet = (ImageView) view.findViewById(R.id.high_eWet);

		tv_Evrion = (TextView) view.findViewById(R.id.tv_sleep_evrion);

		tvSleepTip = (TextView) view.findViewById(R.id.tv_sleep_tip);
		tvSleepTip.setText(SleepTipsHelper.getRandomSleepTip());

		realTimeBgLayout =  view.findViewById(R.id.layout_realtime_bg);
		iv_realtime2 = (ImageView) view.findViewById(R.id.bg_realtime2);
		realtimeDataLayout = view.findViewById(R.id.ll_realtime_data);
		load_heart = (ImageView) view.findViewById(R.id.anim_load_heart);
		load_breath = (ImageView) view.findViewById(R.id.anim_load_breath);
		// Both loaders get this drawable here because animLoadBegin later casts getDrawable() to
		// AnimationDrawable to start it.
		load_heart.setImageResource(R.drawable.anim_load_realtime);
		load_breath.setImageResource(R.drawable.anim_load_realtime);
		ivSleepLabel = (ImageView) view.findViewById(R.id.iv_start_entext);

		showMsgStart = (TextView) view.findViewById(R.id.tv_startSleep_msg);
		rawDataView = view.findViewById(R.id.view_goRawData);
		rawDataView.setOnClickListener(this);
		btn_retry = (Button) view.findViewById(R.id.btn_Retry);
		btn_retry.setOnClickListener(this);
		btn_nextAsy = (Button) view.findViewById(R.id.btn_nextSyn);
		btn_nextAsy.setOnClickListener(this);
	}

	/**
	 * 显示实时数据加载动画
	 * @param start
	 */
	private void animLoadBegin(boolean start) {
		// Jumps straight to the monitoring panel with the numbers hidden and both loaders running.
		// setRealtimeValue stops the loaders and shows the numbers on the first usable reading.
		startSleepLayout.setVisibility(View.GONE);
		leaveBedView.setVisibility(View.GONE);
		valueHeart.setVisibility(View.GONE);
		valueBreath.setVisibility(View.GONE);
		sleepLayout.setVisibility(View.VISIBLE);
		realtimeDataLayout.setVisibility(View.VISIBLE);
		realtimeDataView.setVisibility(View.VISIBLE);
		load_heart.setVisibility(View.VISIBLE);
		load_breath.setVisibility(View.VISIBLE);
		anim_load_heart = (AnimationDrawable) load_heart.getDrawable();
		anim_load_heart.start();
		anim_load_breath = (AnimationDrawable) load_breath.getDrawable();
		anim_load_breath.start();
	}

	/**
	 * @param realtime 实时数据
	 * @param sex 用户性别
	 */
	private void setRealtimeValue(RealTimeBean realtime, byte sex) {
		// Readings are ignored once fragState reaches STATE_PAUSE (3), since the pause, stop and
		// destroy states are 3 to 5. They are also ignored when the device state is 10.
		if (!ActivityUtil.isActivityAlive(mainActivity) || fragState >= STATE_PAUSE ||  (realtime != null && realtime.getDeviceState() == 10)) { // 界面不可见时不再显示
			return;
		}
		// A null reading resets every value to "--", every room icon to the empty image, and the
		// labels to normal.
		if (realtime == null) {
			valueHeart.setText("--");
			valueBreath.setText("--");
			value_eTemp.setText("--");
			value_eLight.setText("--");
			value_eNoise.setText("--");
			value_eWet.setText("--");
			high_eTemp.setImageResource(R.drawable.report_empty);
			high_eLight.setImageResource(R.drawable.report_empty);
			high_eNoise.setImageResource(R.drawable.report_empty);
			high_eWet.setImageResource(R.drawable.report_empty);
			initHeartAndBreath();
		} else {

			// Device state 2 fills rates of 15 and 80, so the zero check below does not mark the
			// bed as empty.
			if (realtime.getDeviceState() == 2) {
				realtime.setBreathRate((byte) 15);
				realtime.setHeartRate((short) 80);

			}
			if (realtime.getStatus() == 1) {
				initHeartAndBreath();
			} else {
				// A pending auto-stop acts on the first reading while resumed. The flag is
				// cleared, the get-up click is replayed, and the rest of the reading is skipped.
				// Device state 0 only re-enables the get-up button.
				if (autoStopSleep && fragState == STATE_RESUME) {
					setAutoStopSleep(false);
					onClick(btnGetup);
					return;
				} else if (realtime.getDeviceState() == 0) {
					btnGetup.setEnabled(true);
					return;
				}
				// The first reading with a status other than 1 or -1 hides the right button, stops
				// the loaders and shows the numbers.
				if ((realtime.getStatus() != 1)&&(realtime.getStatus() != -1)) {
					mainActivity.setRightBtnVisible(false);
					if (anim_load_breath != null) {
						anim_load_breath.stop();
						anim_load_heart.stop();
					}

					btnGetup.setEnabled(true);
					load_breath.setVisibility(View.GONE);
					load_heart.setVisibility(View.GONE);
					valueBreath.setVisibility(View.VISIBLE);
					valueHeart.setVisibility(View.VISIBLE);
				}
				// Two zero rates count as an empty bed (status 5). The leave-bed view replaces the
				// data, and the rates are set to 80 and 15 so the labels below stay in their
				// normal state.
				if (realtime.getBreathRate() == 0 && realtime.getHeartRate() == 0) {
					realtime.setStatus((byte) 5);
				}
				if (realtime.getStatus() == 5) { // 无人
					leaveBedView.setVisibility(View.VISIBLE);
					tv_unit.setVisibility(View.GONE);
					realtimeDataView.setVisibility(View.GONE);
					realtime.setHeartRate((short) 80);
					realtime.setBreathRate((byte) 15);
				} else if (realtime.getStatus() != -1) {
					if(sleepTop.isShowRealtimeData()){
						leaveBedView.setVisibility(View.GONE);
						valueHeart.setVisibility(View.VISIBLE);
						valueBreath.setVisibility(View.VISIBLE);
						tv_unit.setVisibility(View.VISIBLE);
						realtimeDataView.setVisibility(View.VISIBLE);
					}
				}

				// Heart rate classes: below 60 is low, above 100 is fast, anything else is normal.
				// For example, 59 is low, 60 and 100 are normal, and 101 is fast, each with a
				// warning or white colour and a matching icon.
				if (realtime.getHeartRate() <= 200 && realtime.getHeartRate() >= -1 && realtime.getStatus() != 1) {
					if (realtime.getHeartRate() < 60) {
						labelHeart.setText(R.string.heart_beatLow);
						labelHeart.setTextColor(getResources().getColor(R.color.RealTime_Warn));
						valueHeart.setText(String.valueOf(realtime.getHeartRate()));
						valueHeart.setTextColor(getResources().getColor(R.color.RealTime_Warn));
						iconHeart.setImageResource(R.drawable.icon_heartbeat_bad);
					} else if (realtime.getHeartRate() > 100) {
						labelHeart.setText(R.string.heart_beatFast);
						labelHeart.setTextColor(getResources().getColor(R.color.RealTime_Warn));
						valueHeart.setText(String.valueOf(realtime.getHeartRate()));
						valueHeart.setTextColor(getResources().getColor(R.color.RealTime_Warn));
						iconHeart.setImageResource(R.drawable.icon_heartbeat_bad);
					} else {
						labelHeart.setText(R.string.Heart_Rate);
						StringUtil.modifyTextViewLine(labelHeart, 13);
						labelHeart.setTextColor(getResources().getColor(R.color.white));
						valueHeart.setText(String.valueOf(realtime.getHeartRate()));
						valueHeart.setTextColor(getResources().getColor(R.color.white));
						iconHeart.setImageResource(R.drawable.icon_heartbeat_nor);
					}
				} else {
					// 没有传感器信号 并且还在检测阶段
					if ((realtime.getDeviceState() == 2) && (deviceServer.getCollectState() == 1)) {
						closeEnvironmentIfNeed();
					} else {
						valueHeart.setText("--");
						valueBreath.setText("--");
					}
				}
				int breathLow;
				int breathHight;
				// Breath thresholds depend on sex. For value 2 the low bound is 12, for others it
				// is 10. The high bound is 20 for all. The low test uses <=, so with sex 2 a rate
				// of 12 is low and 13 is normal. A rate of 21 is fast for everyone.
				if (sex == 2) {
					breathLow = 12;
					breathHight = 20;
				} else {
					breathLow = 10;
					breathHight = 20;
				}
				if (realtime.getBreathRate() <= 127 && realtime.getBreathRate() >= -1 && realtime.getStatus() != 1) {
					if (realtime.getBreathRate() <= breathLow) {
						labelBreath.setText(R.string.Breath_beatLow);
						labelBreath.setTextColor(getResources().getColor(R.color.RealTime_Warn));
						valueBreath.setText(String.valueOf(realtime.getBreathRate()));
						valueBreath.setTextColor(getResources().getColor(R.color.RealTime_Warn));
						iconBreath.setImageResource(R.drawable.icon_breath_bad);
					} else if (realtime.getBreathRate() > breathHight) {
						labelBreath.setText(R.string.Breath_beatFast);
						labelBreath.setTextColor(getResources().getColor(R.color.RealTime_Warn));
						valueBreath.setText(String.valueOf(realtime.getBreathRate()));
						valueBreath.setTextColor(getResources().getColor(R.color.RealTime_Warn));
						iconBreath.setImageResource(R.drawable.icon_breath_bad);
					} else {
						labelBreath.setText(R.string.breath_Rate);
						StringUtil.modifyTextViewLine(labelBreath, 13);
						labelBreath.setTextColor(getResources().getColor(R.color.white));
						valueBreath.setText(String.valueOf(realtime.getBreathRate()));
						valueBreath.setTextColor(getResources().getColor(R.color.white));
						iconBreath.setImageResource(R.drawable.icon_breath_normal);
					}
				} else if (!((realtime.getDeviceState() == 2) && (deviceServer.getCollectState() == 1))) {
					valueBreath.setText("--");
				}
				byte tempUnit = SleepUtil.getTempUnit();
				// Counts how many of the four room readings are in the normal range. Four of four
				// gives the "can sleep" text below.
				byte evronment = 0;
				// The rounded Celsius value is shown in Celsius for unit 1 or converted to
				// Fahrenheit for unit 2. The thresholds always use Celsius: 26.4 rounds to 26
				// (normal), 26.6 rounds to 27 (high), and 15.4 rounds to 15 (low).
				int tempC = Math.round(realtime.geteTemp());
				if (tempUnit == 1) {
					value_eTemp.setText(String.valueOf(tempC)); // c
				} else if (tempUnit == 2) {
					value_eTemp.setText(String.valueOf(SleepUtil.eTempC2eTempF(tempC)));
				}
				if (tempC > 26) {
					high_eTemp.setImageResource(R.drawable.icon_environment_high);
				} else if (tempC < 16) {
					high_eTemp.setImageResource(R.drawable.icon_environment_low);
				} else {
					evronment++;
					high_eTemp.setImageResource(R.drawable.icon_environment_nor);
				}

				value_eWet.setText(String.valueOf(realtime.geteWet()));
				// Humidity above 70 is high and below 35 is low. Values from 35 to 70 count as
				// normal.
				if (realtime.geteWet() > 70) {
					high_eWet.setImageResource(R.drawable.icon_environment_high);
				} else if (realtime.geteWet() < 35) {
					high_eWet.setImageResource(R.drawable.icon_environment_low);
				} else {
					high_eWet.setImageResource(R.drawable.icon_environment_nor);
					evronment++;
				}

				value_eNoise.setText(String.valueOf(realtime.geteNoise()));
				if (realtime.geteNoise() > 50) {
					high_eNoise.setImageResource(R.drawable.icon_environment_high);
				} else {
					high_eNoise.setImageResource(R.drawable.icon_environment_nor);
					evronment++;
				}
				String lightVal = "0";
				// Values above 1000 are shown in thousands with one decimal, for example 1500
				// becomes "1.5k". Exactly 1000 stays "1000". String.format uses the default
				// locale, so the decimal mark can be a comma.
				if (realtime.geteLight() > 1000) {
					float light = realtime.geteLight() / 1000f;
					lightVal = String.format("%.1f", light)+"k";
				}else{
					lightVal = String.valueOf(realtime.geteLight());
				}

				value_eLight.setText(lightVal);

				if (realtime.geteLight() > 20) {
					high_eLight.setImageResource(R.drawable.icon_environment_high);
				} else {
					high_eLight.setImageResource(R.drawable.icon_environment_nor);
					evronment++;
				}
				// 当没有检测过程中 显示实时环境 才需要显示环境好
				if (startSleepLayout.getVisibility() == View.VISIBLE) {
					// Updated only while the start panel is visible. For example, 22°C, humidity
					// 50, noise 40 and light 10 are all normal, which gives the can-sleep text.
					if (evronment == 4) {
						tv_Evrion.setText(R.string.environ_can_sleep);
					} else {
						tv_Evrion.setText(R.string.environ_can_not_sleep);
					}
				}
			}
		}
	}

	/**
	 * Resets only the labels, colours and icons. The value text is left for the caller to set.
	 */
	private void initHeartAndBreath() {
		labelHeart.setText(R.string.Heart_Rate);
		labelHeart.setTextColor(getResources().getColor(R.color.white));
		iconHeart.setImageResource(R.drawable.icon_heartbeat_nor);
		StringUtil.modifyTextViewLine(labelHeart, 13);
		labelBreath.setText(R.string.breath_Rate);
		labelBreath.setTextColor(getResources().getColor(R.color.white));
		iconBreath.setImageResource(R.drawable.icon_breath_normal);
		StringUtil.modifyTextViewLine(labelBreath, 13);
	}
	
	/**
	 * The states rise in lifecycle order, so a check such as fragState >= STATE_PAUSE also covers
	 * stop and destroy.
	 */
	private static final byte STATE_CREATE = 1;
    private static final byte STATE_RESUME = 2;
    private static final byte STATE_PAUSE = 3;
    private static final byte STATE_STOP = 4;
    private static final byte STATE_DESTROY = 5;

	private byte fragState=0;
	/**
	 * -2 means no start result is pending. collectCB stores the device's result, and SleepAnimLis
	 * reads and resets it when the ring animation ends.
	 */
	private short executeSuccess = -2;
	private String executeResultStr = "";
	private final String TAG = getClass().getSimpleName();
	
	@Override
	public void onDestroyView() {
		LogUtil.showMsg(TAG+" onDestroyView--------------------");
		// The receivers and callbacks are released only when onCreateView registered them, which
		// is when deviceServer is not null.
		super.onDestroyView();
		fragState = STATE_DESTROY;
		if (deviceServer != null) {
			mainActivity.unregisterReceiver(sleepFragReceiver);
			mainActivity.unregisterReceiver(btReceiver);
			deviceServer.removeRealTimeHandler(sleepHandler);
			deviceServer.setConnStateCB(null);
			sleepTop.onDestroyView();
		}
		// Cleared last because the unregister calls above need it. sleepHandler and several
		// callbacks check it through isActivityAlive before touching views.
		mainActivity = null;
	}
	
	private SleepCallBack collectCB = new SleepCallBack() {

		@Override
		public void sleepCallBack(int res, Object obj) {
			// The result is stored before anything is posted, so the ring animation listener sees
			// it when the animation ends. On 0, the local collect state becomes 1 and the
			// monitoring switch is queued. Otherwise the device's message goes out as ShowToast.
			executeSuccess = (short)res;
			executeResultStr = obj.toString();
			LogUtil.showMsg(TAG + " collectCB result:"+res+",obj:"+obj);
			if(res==0){
				deviceServer.setCollectState((byte) 1,false);
				
				sleepHandler.sendEmptyMessageDelayed(Hide_Right_ImageView,0);
				closeEnvironmentIfNeed();
				sleepHandler.obtainMessage(STARTSLEEPANIM).sendToTarget();
			} else {
				sleepHandler.obtainMessage(ShowToast, res, 0, obj).sendToTarget();
			}
		}
	};

	/**
	 * True only between a user start in doStartSleep and the next lookRealDataCB, so the sleep
	 * helper with music starts once per click. onPause and doGetUp clear it as well.
	 */
	private boolean fromClick=false;
	private SleepCallBack lookRealDataCB = new SleepCallBack() {

		@Override
		public void sleepCallBack(int res, Object obj) {
			if(ActivityUtil.isActivityAlive(mainActivity)){
				LogUtil.showMsg(TAG+" lookRealDataCB res:"+res+",obj:"+obj+",isDeviceAutoStart:"+isDeviceAutoStart+",fromClick:"+fromClick+",sleephelperS:"+GlobalInfo.sleepConfig.status);
				// On success, a user-started session that was not started by the device schedule
				// also starts the sleep helper, with music on or off as configured. Either way the
				// foreground window flags are then applied. A result of 6 adds the no-link
				// exception image.
				if (res == 0) {
					if (!isDeviceAutoStart && fromClick) {
						deviceServer.actionSleepHelper(
								(byte) 0, (byte) 1,
								(byte) (GlobalInfo.sleepConfig.musicFlag == 0 ? 0
										: 1), musicCB);
					}
					sleepHandler.sendEmptyMessage(SET_APP_FOREGROUND);
				} else if (res == 6) {
					mainActivity.addException(R.drawable.bg_luna_nolink);
				}
				fromClick = false;
			}
		}
	};
	

	/**
	 * Returns the stored start of the current collection for this user, or 0 when no start is
	 * stored or the stored count is above 180. For example, start 5000 with count 120 returns
	 * 5000, and count 200 returns 0.
	 */
	public int getMilkyStartSleepTimeBigger3Hour() {
		int startTime = 0;
		SharedPreferences sp = SleepApplication.getInstance().mSp;
		String keyStartSleepTime = "sp_key_milky_now_collect_starttime" + GlobalInfo.userInfo.userId;
		int startSleepTime = sp.getInt(keyStartSleepTime, 0);
		String keyStartCountTime = "sp_key_milky_now_collect_counttime" + GlobalInfo.userInfo.userId;
		int countTime = sp.getInt(keyStartCountTime, 0);
		startTime = (startSleepTime == 0 || countTime > 180) ? 0 : startSleepTime;
		return startTime;
	}

	/**同步设备手环的数据
	 * @param getupTag 是否是点击的起床btn
	 * @param starttime
	 * @param needDialog 未连接时是否需要弹出同步提示框
	 */
	private void milkySyncData(final int getupTag, final int starttime, boolean needDialog) {
		// Runs after collection has been stopped. On success it downloads from starttime+1 up to
		// now, or, when a current collection start is returned, up to one second before it (start
		// 5000 gives endtime 4999). On failure it shows the device's message. Both paths post to
		// sleepHandler so the work happens on the handler's thread.
		mMilkyStopCollectCB = new SleepCallBack() {
			@Override
			public void sleepCallBack(int res, final Object obj) {
				if(res == 0) {
					sleepHandler.post(new Runnable() {
						@Override
						public void run() {
							int endtime = (int) (System.currentTimeMillis() / 1000);
							int startSleepTime = getMilkyStartSleepTimeBigger3Hour();
							if(startSleepTime != 0) {
								endtime = startSleepTime - 1;
							}
							LogUtil.logE("同步开始时间："+starttime+"----同步结束时间："+endtime+"----开始监测："+startSleepTime);
							downloadHistoryData(getupTag, starttime, endtime);
						}
					});
				} else {
					sleepHandler.post(new Runnable() {

						@Override
						public void run() {
							DialogUtil.showTips(mainActivity, obj.toString());
						}
					});
				}
			}
		};
		LogUtil.showMsg(TAG + " milkySyncData connS:" + deviceServer.getConnState()+",needDialog:"+needDialog);
		// If connected, the loading view starts and collection is stopped. A
		// LightAndRODeviceServer must also be BLE-online, otherwise it goes through
		// milkyConnectOrStopCollect. If not connected, mIsMilkyNeedSyncData is set so
		// initDeviceState can finish the sync once the connection is made.
		if (deviceServer.getConnState() == CONN_STATE_CONNECTED) {
			createLoad.anim_creatLoad(true,this);
			if (deviceServer instanceof LightAndRODeviceServer) {
				if (deviceServer.isBleOnLine()) {
					// 停止采集
					deviceServer.realtimeAction(false, mMilkyStopCollectCB);
				} else {
					milkyConnectOrStopCollect();
				}
			} else {
				// 停止采集
				deviceServer.realtimeAction(false, mMilkyStopCollectCB);
			}
		} else {
			// 蓝牙未开启时先请求打开蓝牙
			if(needDialog) {
				if (!BleHelper.getInstance(mainActivity).isBluetoothOpen()) {
					Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// The answer comes back in onActivityResult, which then shows the sync dialog.
					startActivityForResult(enabler, REQUEST_ENABLE_BT);
				} else {
					milkyShowSyncDialog();
				}
			} else {
				milkyConnectOrStopCollect();
			}
			mIsMilkyNeedSyncData = true;
		}
	}

	/**
	 * Shows the sync prompt only after milkySyncData has built the stop callback. OK then connects
	 * or stops collection.
	 */
	private void milkyShowSyncDialog() {
		if (mMilkyStopCollectCB != null) {
			mMilkySyncDataDailog = new DialogMilkySyncData(mainActivity, new DialogMilkySyncData.OnOkClickListener() {
				@Override
				public void onOkClick() {
					milkyConnectOrStopCollect();
				}
			});
			mMilkySyncDataDailog.show();
		}
	}

	/**
	 * If not connected, it shows the loading view and calls ConnAndLogin unless a connection is
	 * already in progress. initDeviceState then continues the sync on CONNECTED. If already
	 * connected, it stops collection directly, and the callback starts the download.
	 */
	private void milkyConnectOrStopCollect() {
		if (deviceServer.getConnState() != CONN_STATE_CONNECTED) {
			createLoad.anim_creatLoad(true, this);
			if(deviceServer.getConnState() != CONN_STATE_CONNECTING) {
				deviceServer.ConnAndLogin(null, 0, GlobalInfo.userInfo.bleDevice.deviceId, null);
			}
		} else {
			// 停止采集
			deviceServer.realtimeAction(false, mMilkyStopCollectCB);
		}
	}

	/**
	 * Called from onResume for a pending auto-stop. It only acts for the two BLE server classes
	 * with a bound DEVICE_TYPE_MILKY device. It then clears the request and syncs without a
	 * dialog, from the stored end time.
	 */
	public void milkyAutoSyncData() {
		boolean checkServer = (deviceServer instanceof OnlyRODeviceServerImpi || deviceServer instanceof LightAndRODeviceServer);
		if (checkServer && GlobalInfo.userInfo.bleDevice != null && (GlobalInfo.userInfo.bleDevice.deviceType == DEVICE_TYPE_MILKY)) {
			setAutoStopSleep(false);
			SleepDataRemarkDao dao = new SleepDataRemarkDao();
			int starttime = dao.getSleepData(SleepApplication.getInstance().getCurrentUserMemberID());
			milkySyncData(0, starttime, false);
		}
	}
	
	private BroadcastReceiver sleepFragReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Action_SleepFragmentReceiver.equals(action)){
				byte actionIndex = intent.getByteExtra(AcitonIndex, (byte) 0);
				switch (actionIndex) {
					case Actin_AynData:
						LogUtil.showMsg(TAG + " sleepFragReceiver async data--------------");
						// Sent with no obj, so ServerGetData treats it as get-up tag 0.
						sleepHandler.sendEmptyMessage(ServerGetData);
						break;
					default:
						break;
				}
			}
            else if("com.zendario.pelrerex.SLEEPHELPER_OVER".equals(action)){
            	LogUtil.showMsg(TAG + " sleepher over--------------"); 
				initDeviceState(deviceServer.getConnState());
			}
            else if("com.zendario.pelrerex.SLEEPHELPER_BEGIN".equals(action)){
            	// Starts as if the start button had been pressed, with the same guards as a real
            	// click.
            	doStartSleep(canClickStartSleep);
            } 
			else if (Action_PhoneLocationFragment.equals(action)) {
				isSleepFragReceiver = true;
			} else if (Intent.ACTION_TIME_TICK.equals(action)) {
				// 监测开始960分钟后自动起床
				SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
				// Compared in whole minutes since the epoch, so the stored start is read as
				// minutes. The stop fires only on the single tick where now equals start + 960. A
				// missed tick skips it.
				long stopTime = sp.getLong("start_monitor_time" + GlobalInfo.userInfo.userId, 0L) + 960L;
				long now = System.currentTimeMillis() / (1000 * 60);
				if (now == stopTime) {
					if (deviceServer instanceof AppDeviceServerImpi) {
						onClick(btnGetup);
					} else if (deviceServer instanceof OnlyNoxServer) {
						((OnlyNoxServer) deviceServer).realtimeActionNotCallNox(false, getUpCB);
					}
				}
				if (GlobalInfo.userInfo.bleDevice != null) {
					BaseClock autoStart = GlobalInfo.userInfo.bleDevice.autoStart;
					if (autoStart.enable == 1) { // 自启打开了
						// At the exact scheduled hour and minute, a non-milky device is marked as
						// self-started, saved, and set to collecting. 500 ms later doStartSleep
						// runs, and because isDeviceAutoStart is set it reports success through
						// collectCB without sending a start command.
						Calendar cul = Calendar.getInstance();
						cul.set(Calendar.SECOND, 0);
						cul.set(Calendar.MILLISECOND, 0);
						int nowHour = cul.get(Calendar.HOUR_OF_DAY);
						int nowMinute = cul.get(Calendar.MINUTE);
						if (autoStart.hour == nowHour && autoStart.minute == nowMinute) {
							if(deviceServer.getDeviceType()!=DEVICE_TYPE_MILKY){
								isDeviceAutoStart = true;
								mSetting.edit().putBoolean("isDeviceAutoStart", isDeviceAutoStart)
										.commit();
								deviceServer.setCollectState((byte) 1, false);
							}
							
							if (canClickStartSleep != null) {
								sleepHandler.postDelayed(new Runnable() {
	
									@Override
									public void run() {
										if(deviceServer.getDeviceType()!=DEVICE_TYPE_MILKY){
											doStartSleep(canClickStartSleep);
										}
									}
								}, 500);
							}
						}
					}
				}
			} 
		}
	};
	private SleepCallBack musicCB = new SleepCallBack() {
		@Override
		public void sleepCallBack(int res, Object obj) {
			LogUtil.showMsg(TAG+" musicCB res:"+res+",musicFlag:"+GlobalInfo.sleepConfig.musicFlag);
			// When music is off, the result is replaced by 256, so SET_MUSIC_STATUS shows music as
			// off whatever the device answered.
			int code = GlobalInfo.sleepConfig.musicFlag == 0 ? 256 : res;
			Message msg = sleepHandler.obtainMessage(SET_MUSIC_STATUS, code, 0);
			sleepHandler.sendMessage(msg);
		}
	};
	
	private SleepCallBack getUpCB = new SleepCallBack() {
		@Override
		public void sleepCallBack(int res, Object obj) {
			String log = TAG + " getup realtimeAction res:" + res+",obj:"+obj;
			LogUtil.showMsg(log);
			LogUtil.logTemp(log);
			// The sleep helper is stopped whatever the result. On success, collection is marked
			// stopped, the self-start flag is cleared and saved, and a download tagged as a get-up
			// is queued. On failure, GETUPFAIL re-enables the button and shows the message.
			deviceServer.actionSleepHelper((byte) 2, (byte) 0, (byte) 0, null);
			if(res == 0){
				deviceServer.setCollectState((byte) 0,true);
				isDeviceAutoStart = false;
				mSetting.edit().putBoolean("isDeviceAutoStart", isDeviceAutoStart)
						.commit();
				sleepHandler.obtainMessage(ServerGetData, GETUP_FORM_GETUP_BUTTOM).sendToTarget();
				TraceLog.ThreadRemarkAction(TraceLog.GetUpSuccess, 1);
			}else {
				TraceLog.ThreadRemarkAction(TraceLog.GetUpSuccess, 0);
				sleepHandler.obtainMessage(GETUPFAIL, obj).sendToTarget();
			}
		}
	};
	
	private LoginHelper.SocketHandler socketHandler = new LoginHelper.SocketHandler(false) {
		
		@Override
		public Activity getActivity() {
			return mainActivity;
		}
	};
	/**
	 * isAutoBegin resumes a start once the device connects. isDeviceAutoStart mirrors the saved
	 * "isDeviceAutoStart" preference. isSleepFragReceiver holds a start request from a broadcast
	 * until onResume.
	 */
	private boolean isAutoBegin = false;
	private boolean isDeviceAutoStart=false; // 设备是自启的
	boolean isSleepFragReceiver=false; // 接收到了广播
	

	private SleepCallBack deviceConnCB = new SleepCallBack() {
		@Override
		public void sleepCallBack(int res, Object obj) {
			LogUtil.showMsg(TAG+" deviceConnCB res:"+res+",obj:"+obj);
			// Forwards the state with obj to the handler. ConnStateWork reads the current state
			// from deviceServer again instead of using res.
			sleepHandler.obtainMessage(ConnStateWork, res, 0, obj).sendToTarget();
		}
	};

	/**
	 * Counts connect attempts started from the start button. initDeviceState reads it on
	 * disconnect to choose the retry dialog or the final error, and resets it on connect.
	 */
	private byte connectBleTryTimes = 0;
	private BroadcastReceiver btReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			LogUtil.showMsg(TAG+" btReceiver----------server:"+deviceServer+",state:"+blueState);
			// Only OnlyRODeviceServerImpi reacts. Turning Bluetooth off raises the connection
			// warning and closes the server. Turning it on while not connected reconnects after
			// 3500 ms.
			if(deviceServer instanceof OnlyRODeviceServerImpi){
				switch (blueState) {
					case BluetoothAdapter.STATE_OFF:
						mainActivity.addBleConnectException(); // 显示蓝牙连接失败
						deviceServer.closeServer();
						break;
					case BluetoothAdapter.STATE_ON:
						if(deviceServer.getConnState() != CONN_STATE_CONNECTED){
							// Setting CONNECTING first means getConnState reports connecting
							// during the 3500 ms wait before the reconnect.
							deviceServer.setConnState(CONN_STATE_CONNECTING);

							// 蓝牙打开后延时重新连接登录
							socketHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									LoginHelper.connAndLogin(socketHandler);
								}
							}, 3500);
						}
						break;
					default:
						break;
				}
			}
		}
	};
	
	public void clearSleeing(){
		realtimeDataLayout.setVisibility(View.GONE);
		tv_unit.setVisibility(View.GONE);
	}

    /**
     * @param msg 下载结果 arg2为起床标记 obj为数据条数
     */
    private void downDataResult(Message msg) {
		// arg2 is the get-up tag and obj is the record count from downHistory. A count of 0
		// returns to the start panel with the too-short dialog or a no-data tip. A positive count
		// refreshes the report list. A negative count returns to the start panel and shows a
		// download error unless the download came from a get-up.
		int getuptag = msg.arg2;
		int dataSize = (Integer)msg.obj;
    	if (dataSize == 0) { // 没有拿到数据
    		initStartSleepView();
			stopLoad();
    		if(getuptag == GETUP_FORM_GETUP_BUTTOM) {
    			boolean monitorTooShort = mSetting.getBoolean("remind_monitor_time_short", true);


    			// The reminder can be turned off with the Yes button, which stores false under
    			// remind_monitor_time_short. MONITOR_TIME_TOO_SHOR reads the same key.
    			if(monitorTooShort) {
    				final YesNoDialog dialog = new YesNoDialog(mainActivity);
    				dialog.setInfo(R.string.monitor_less_time, R.string.monitor_less_time_tips);
    				dialog.setBtnLabel(R.string.not_remind, R.string.ok);
    				dialog.setOnYesBtnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							mSetting.edit().putBoolean("remind_monitor_time_short", false).commit();
						}
					});
    				dialog.show();
    			}
    		}else{
    			DialogUtil.showTips(mainActivity, R.string.sorry_noDate);
    		}
		} else if (dataSize > 0) { // 已经拿到数据了
			String log = TAG + " downDataResult dataSize:" + dataSize + ",createNewReportCb:" + (createNewReportCb == null);
			LogUtil.logGetup(log);
			if (createNewReportCb != null) {
				createNewReportCb.nitifyAdapter();
			}
		} else {
    		initStartSleepView();
    		if(getuptag == GETUP_FORM_GETUP_BUTTOM) {
				createLoad.view_creatLoad(false);
			} else {
				stopLoad();
				DialogUtil.showTips(mainActivity, R.string.DownLoadDataErr);
			}
		}
    }
    
    public void stopLoad(){
		createLoad.anim_creatLoad(false, this);
    }

    /**
     * @param start
     * @param end
     * @return
     */
    private ScaleAnimation createScaleAnimation(float start, float end, int durationMillis) {
		// Scales on both axes around the view's centre for the given duration in milliseconds.
		ScaleAnimation scale = new ScaleAnimation(start, end, start, end, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(durationMillis);
		return scale;
	}

	/**
	 * Sets a view's visibility at the start and end of its animation and moves the start sequence
	 * on. With gon2Visable true the view grows in: it is hidden at start (INVISIBLE if
	 * userInVisable, otherwise GONE) and VISIBLE at the end. With false it is the reverse.
	 */
	class SleepAnimLis implements Animation.AnimationListener {
		private View img;
		private boolean gon2Visable;
		private boolean userInVisable = false;

		SleepAnimLis(View img, boolean gon2Visable) {
			this.img = img;
			this.gon2Visable = gon2Visable;
		}

		SleepAnimLis(View img, boolean gon2Visable, boolean userInVisable) {
			this.img = img;
			this.gon2Visable = gon2Visable;
			this.userInVisable = userInVisable;
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			img.clearAnimation();
			if (gon2Visable) {
				img.setVisibility(View.VISIBLE);
			} else {
				if (userInVisable) {
					img.setVisibility(View.INVISIBLE);
				} else {
					img.setVisibility(View.GONE);
				}
			}
			
			// The last ring has finished shrinking. If the start succeeded, the panel switches to
			// monitoring and subscribes to live data. Otherwise the rings grow back through
			// startAnim(false).
			if(img == iv_start5 && !gon2Visable){ // 5动画完成
				if (executeSuccess == 0) {
					executeSuccess = -2;
					startSleepingAnim(true);
					sleepTop.beginSleep(true);
					deviceServer.lookRealData(true, deviceServer.getDeviceType(), lookRealDataCB);
				} else {
					startAnim(false);
				}
			} else if(img == iv_start2 && gon2Visable) { // 2动画完成
				 // The ring that grows back last (iv_start2) has finished. A stored failure is
				 // shown as a toast and the result is reset to -2.
				 if(executeSuccess != -2) {
				 	if(executeSuccess != 0) {
						sleepHandler.obtainMessage(ShowToast,executeResultStr).sendToTarget();
				 		executeSuccess = -2;
				 	}
				 }
			} else if(img == realTimeBgLayout){
				// The monitoring background has finished growing. The breath pulse is queued for
				// 2000 ms later, and the guide is shown while the realTimeGuide preference is true
				// and the assigned language is zh or en.
				sleepHandler.sendEmptyMessageDelayed(DataComeing, 2000);
				SharedPreferences sp = mainActivity.getSharedPreferences("app", Context.MODE_PRIVATE);
				boolean realtimeGuideShow = sp.getBoolean("realTimeGuide", true);
				if(realtimeGuideShow) { // 显示实时界面引导
					String language = GlobalInfo.languageAssign;
					if ("zh".equals(language) || "en".equals(language)) { // 只有中文和英文显示引导
						RealtimeGuide realtimeGuide = new RealtimeGuide(mainActivity);
						realtimeGuide.show();
					}
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationStart(Animation arg0) {
			if (gon2Visable) {
				if (userInVisable) {
					img.setVisibility(View.INVISIBLE);
				} else {
					img.setVisibility(View.GONE);
				}
			} else {
				img.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 1——5 运行动画
	 * 
	 * @param isGo
	 */
	private void startAnim(boolean isGo) {
		// Going forward, rings 2 to 5 shrink at 500, 750, 1000 and 1250 ms, while ring 1 fades and
		// the room text shrinks. Going back, the delay (7 - i) * 250 reverses the order: ring 5 at
		// 500 ms, then 4, then 3, and ring 2 last at 1250 ms.
		LogUtil.showMsg(TAG+" startAnim-----------go:"+isGo);
		if (isGo) {
			for (byte i = 2; i <= 5; i++) {
				Message msg = sleepHandler.obtainMessage(AnimWhat, i, 0, isGo);
				sleepHandler.sendMessageDelayed(msg, i * 250);
			}
			AlphaAnimation apl = createAlphaAnimation(1, 0);
			apl.setAnimationListener(new SleepAnimLis(iv_start1, false));
			iv_start1.startAnimation(apl);
			ScaleAnimation evrionAnim = createScaleAnimation(1, 0, 1000);
			evrionAnim.setAnimationListener(new SleepAnimLis(tv_Evrion, false, true));
			tv_Evrion.startAnimation(evrionAnim);
		} else {
			for (byte i = 5; i >= 2; i--) {
				Message msg = sleepHandler.obtainMessage(AnimWhat, i, 0, isGo);
				sleepHandler.sendMessageDelayed(msg, (7 - i) * 250);
			}
			ScaleAnimation evrionAnim = createScaleAnimation(0, 1, 1000);
			evrionAnim.setAnimationListener(new SleepAnimLis(tv_Evrion, true, true));
			tv_Evrion.startAnimation(evrionAnim);
		}
	}

	/**
	 * @param start
	 * @param end
	 * @return
	 */
	private ScaleAnimation createScaleAnimation(float start, float end) {
		return createScaleAnimation(start, end, 500);
	}


	/**
	 * The returned animation fades from fully opaque to transparent over 1000 ms.
	 */
	private AlphaAnimation createAlphaAnimation(float start, float end) {
		AlphaAnimation alph = new AlphaAnimation(1, 0);
		alph.setDuration(1000);
		return alph;
	}

	/**
	 * isGo shrinks the chosen ring from 1 to 0 and leaves it hidden. Otherwise the ring grows from
	 * 0 to 1. Indexes outside 2 to 5 do nothing.
	 */
	public void startSleepAnim(byte index, boolean isGo) {
		ScaleAnimation scaleAnim = null;
		if (isGo) {
			scaleAnim = createScaleAnimation(1, 0);
		} else {
			scaleAnim = createScaleAnimation(0, 1);
		}
		switch (index) {
		case 2:
			// The listener is attached just after startAnimation. The animation only begins on the
			// next frame, so onAnimationStart still reaches it.
			iv_start2.startAnimation(scaleAnim);
			scaleAnim.setAnimationListener(new SleepAnimLis(iv_start2, isGo ? false : true));
			break;
		case 3:
			iv_start3.startAnimation(scaleAnim);
			scaleAnim.setAnimationListener(new SleepAnimLis(iv_start3, isGo ? false : true));
			break;
		case 4:
			iv_start4.startAnimation(scaleAnim);
			scaleAnim.setAnimationListener(new SleepAnimLis(iv_start4, isGo ? false : true));
			break;
		case 5:
			iv_start5.startAnimation(scaleAnim);
			scaleAnim.setAnimationListener(new SleepAnimLis(iv_start5, isGo ? false : true));
			break;
		default:
			break;
		}
	}
	private void startEditClock() {
		Intent intent = new Intent(mainActivity,SmartClockActivity.class);
		mainActivity.startActivity(intent);
	}
	/**
	 * Guards run in order: OnlyNoxServer without network or Nox, a milky LightAndRODeviceServer
	 * that is not ready, a LightAndRODeviceServer whose Nox is offline, and no network with a
	 * bound Nox. Each shows its own dialog and stops there. Only after passing all of them is the
	 * click counted and the start attempted.
	 */
	public void doStartSleep(View v) {
		SleepHelperPerference.saveFlagTimestap("CLICK_STARTSLEEP_TIMESTEP");	
		if ((deviceServer instanceof OnlyNoxServer) && (!NetWorkUtil.isNetworkConnected(mainActivity) || !deviceServer.isNoxOnline())) {
			onlyNoxWithNoNetOrNox();
		} else if ((deviceServer instanceof LightAndRODeviceServer) && (deviceServer.getDeviceType() == DEVICE_TYPE_MILKY) && (deviceServer.getConnState() != CONN_STATE_CONNECTED || !deviceServer.isNoxOnline())) {
			TipsDialog tips = new TipsDialog(mainActivity);
			tips.setInfo(0, R.string.OnlyNoxWithNoxNotOnline_content);
			tips.show();
		} else if (NetWorkUtil.isNetworkConnected(mainActivity) && deviceServer instanceof LightAndRODeviceServer && !deviceServer.isNoxOnline()) {
			DialogUtil.showException(mainActivity, R.string.Except_NoxNoConn, R.string.Except_NoxNoConnContent, v);
		} else if (!NetWorkUtil.isNetworkConnected(mainActivity) && GlobalInfo.userInfo.nox != null) {
			DialogUtil.showException(mainActivity, R.string.exception_no_network_title, R.string.exception_no_network_content, v);
		} else {
			// 记录点击开始睡眠次数
			RestonAutoStartDialog.addClickStartSleepNum(mainActivity);
			// A view with a tag set only shows the start tip and does not start anything.
			if (v.getTag() != null) {
				DialogUtil.showTips(mainActivity, R.string.tip_clickStartSleep);
			} else {
				String log = TAG + " startsleep onclick------------server:" + deviceServer+",connS:"+deviceServer.getConnState();
				LogUtil.showMsg(log);
				initHeartAndBreath();
				setAutoStopSleep(false);
				fromClick = true;
				GlobalInfo.getInfo(mainActivity);
				// The first start on OnlyNoxServer or the phone server opens the guide instead of
				// starting; startAppGuide records that it was seen.
				if (deviceServer.getConnState() == CONN_STATE_CONNECTED && (deviceServer instanceof OnlyNoxServer) && !GlobalInfo.isLaunchNOX) {
					startAppGuide(2);
				} else if (deviceServer instanceof AppDeviceServerImpi) {
					startAppGuide(1);
				} else {
					// An OnlyRODeviceServerImpi that is not connected sets isAutoBegin, so
					// initDeviceState replays this start after the connection succeeds.
					isAutoBegin = false;
					if (deviceServer instanceof OnlyRODeviceServerImpi && deviceServer.getConnState() != CONN_STATE_CONNECTED) {
						isAutoBegin = true;
					}
					// A start command is attempted for an OnlyRODeviceServerImpi with
					// DEVICE_TYPE_MILKY, or for any server not in the disconnected state.
					// Otherwise the code connects first.
					if (deviceServer instanceof OnlyRODeviceServerImpi && deviceServer.getDeviceType() == DEVICE_TYPE_MILKY
							|| deviceServer.getConnState() != CONN_STATE_DISCONNECTED) {
                        LogUtil.showMsg(TAG+" startSleep dType:"+deviceServer.getDeviceType()+",onLine:"+deviceServer.isBleOnLine());
						if ((deviceServer instanceof LightAndRODeviceServer) && (deviceServer.getDeviceType() == 1 || deviceServer.getDeviceType() == 9) && !deviceServer.isBleOnLine()) {
							DialogUtil.showException(mainActivity, StringUtil.stringNameReplace(R.string.exception_reston_not_connect_title, 100), getString(R.string.exception_reston_not_connect_content, getString(R.string.product_name_reston), getString(R.string.product_name_reston), getString(R.string.product_name_reston)), v);
						} else {
							// A self-started device is already collecting, so success is reported
							// through collectCB without a command and music is shown as off. The
							// milky LightAndRODeviceServer also skips the command.
							if (isDeviceAutoStart) {
								collectCB.sleepCallBack(0, "");
								sleepHandler.obtainMessage(SET_MUSIC_STATUS, -1, 0).sendToTarget();
							} else if ((deviceServer instanceof LightAndRODeviceServer) && deviceServer.getDeviceType() == DEVICE_TYPE_MILKY) {
								collectCB.sleepCallBack(0, "");
							} else {
								deviceServer.realtimeAction(true, collectCB);
							}
						}
					} else {
						// Counts the attempt for initDeviceState's retry sequence and clears the
						// refused-Bluetooth flag so that sequence can show its dialogs.
						connectBleTryTimes++;
						mainActivity.setRefuseOpenBT(false);
						LoginHelper.connAndLogin(socketHandler);
					}
				}
			}
		}
	}
	public void doGetUp() {
		// -1 when no connection helper exists, otherwise 1 or 0 depending on canGetUp. The value
		// is used only in the log line.
		int isCanGetUp = connHelper == null ? -1 : (connHelper.isCanGetUp() ? 1:0);
		String log = TAG+" getup onClick "+deviceServer+",connS:"+deviceServer.getConnState()+",bConnS:"+deviceServer.getbConnState() +",isCanGetUp:"+isCanGetUp;
		LogUtil.showMsg(log);
		LogUtil.logTemp(log);
		if (deviceServer instanceof OnlyRODeviceServerImpi) {
			// OnlyRODeviceServerImpi stops the live data stream before the stop command is sent
			// below.
			deviceServer.lookRealData(false, deviceServer.getDeviceType(), null);
		} else if (deviceServer instanceof OnlyNoxServer) {
			// 没有手机网络 或者 nox未连接 需要连接nox弹框
			if ((!NetWorkUtil.isNetworkConnected(mainActivity) || deviceServer.getbConnState() == CONN_STATE_DISCONNECTED) && (connHelper == null || !connHelper.isCanGetUp())) {
				if (connHelper != null && connHelper.dialogIsShowing()) { // 对话框正在显示 说明正在连接中 直接返回就行了
					return;
				}
				if(!ActivityUtil.isActivityAlive(mainActivity)){
					return;
				}
				connHelper = new ConnDialogHelper(mainActivity, this, deviceServer.getbConnState());
				deviceServer.setbConnStateCB(connHelper.connCb);
				return;
			} else if (!deviceServer.isNoxOnline() && (connHelper == null || !connHelper.isCanGetUp())) {
				// A socket break marks the Nox offline; once "Connect again" succeeds (canGetUp) the get-up goes on.
				if (connHelper != null && connHelper.dialogIsShowing()) {
					return;
				}
				connHelper = new ConnDialogHelper(mainActivity, this, deviceServer.getbConnState());
				return;
			} else {
				if (connHelper != null) {
					connHelper.cancalDialog();
				}
			}
		}
		// fromClick is cleared so a late lookRealDataCB does not start the sleep helper after a
		// get-up.
		fromClick = false;
		// DEVICE_TYPE_MILKY ends the sleep helper, marks it over when that succeeds, and returns
		// to the start panel right away without a download. Other devices send the stop command,
		// and getUpCB then handles the result.
		if(deviceServer.getDeviceType()==DEVICE_TYPE_MILKY){
			deviceServer.actionSleepHelper((byte)2, (byte)0, (byte)0, new SleepCallBack() {
				
				@Override
				public void sleepCallBack(int res, Object obj) {
					if(res==0){
						SleepHelperService.setSleepHelperOver(true);
					}
				}
			});
			initStartSleepView();
		}
		else{
			deviceServer.realtimeAction(false, getUpCB);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.showMsg(TAG + " onActivityResult req:" + requestCode + ",res:" + resultCode);
		// An accepted Bluetooth request resets the retry count and shows the sync prompt.
		// RESULT_CANCELED also counts as accepted when SleepUtil reports the one device model it
		// checks for.
		if (requestCode == REQUEST_ENABLE_BT && (resultCode == Activity.RESULT_OK || SleepUtil.isSamsungNote3() && resultCode == Activity.RESULT_CANCELED)) {
			connectBleTryTimes = 0;
			milkyShowSyncDialog();
		}
	}

	public void setCreateNewReportCB(RealSleepAndDayReportFragment.CreateNewReportCB callBack) {
		this.createNewReportCb = callBack;
	}

	public void showFullDialog(int titleRes, int drawableRes, int contentRes, Activity activity) {
		// Shows a full-screen dialog with a title, image and text, closed by its OK view.
		final Dialog fullDialog = new Dialog(activity, R.style.FillDialog);
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		View v = layoutInflater.inflate(R.layout.dialog_bind_success, null);
		TextView Title = (TextView) v.findViewById(R.id.tv_dialog_title);
		TextView content = (TextView) v.findViewById(R.id.tv_dialog_intro);
		ImageView img = (ImageView) v.findViewById(R.id.iv_img);
		Title.setText(titleRes);
		content.setText(contentRes);
		img.setImageResource(drawableRes);
		View ok = v.findViewById(R.id.tv_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				fullDialog.dismiss();
			}
		});
		fullDialog.setContentView(v);
		fullDialog.show();
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG); // 统计页面
		fragState = STATE_RESUME;
		if (deviceServer == null) {
			return;
		}
		// The screen is rebuilt from the current connection state first. A pending auto-stop is
		// then handled: a sync for the milky BLE device, or a replayed get-up for the phone
		// server.
		initDeviceState(deviceServer.getConnState());
		
		if(autoStopSleep){
			milkyAutoSyncData();
			if(deviceServer instanceof AppDeviceServerImpi){
				onClick(btnGetup);
				setAutoStopSleep(false);
			}
		}
		byte tempUnit = SleepUtil.getTempUnit();
		if (tempUnit == 1) {
			unit_eTemp.setText(R.string.Temp_unit_c);
		} else if (tempUnit == 2) {
			unit_eTemp.setText(R.string.Temp_unit_f);
		}
		sleepTop.onResume();
		LogCustom.e(TAG, " onResume------------server:" + deviceServer + ",  connS:" + deviceServer.getConnState() + ",  collS:" + deviceServer.getCollectState() + ",   refuse:" + mainActivity.isRefuseOpenBT() + ",   isSleepFragReceiver:" + isSleepFragReceiver);

		// While not connected, a reconnect is started on every resume unless the user has refused
		// to enable Bluetooth.
		if (deviceServer.getConnState() != CONN_STATE_CONNECTED && !mainActivity.isRefuseOpenBT()) {
			LoginHelper.connAndLogin(socketHandler);
		}
		// A start request that arrived by broadcast while the screen was not in front is carried
		// out once here.
		if (isSleepFragReceiver) {
			doStartSleep(canClickStartSleep);
			isSleepFragReceiver = false;
		}

		// The right button check runs 3000 ms later, after any connection and collect state
		// updates from above.
		sleepHandler.sendEmptyMessageDelayed(Hide_Right_ImageView,3000);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		// Moving fragState to STATE_PAUSE makes setRealtimeValue ignore readings until the next
		// resume.
		fragState = STATE_PAUSE;
		fromClick=false;
		if (sleepTop != null) {
			sleepTop.onPause();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		fragState = STATE_STOP;
		if (sleepTop != null) {
			sleepTop.onStop();
		}
	}

	/**
	 * Asks whether to monitor without the Nox. Confirming sets the server to CONNECTED and starts
	 * collection through realtimeActionNotCallNox with collectCB. Either button closes the dialog.
	 */
	public void onlyNoxWithNoNetOrNox() {
		final DialogCreatUtil dialogUtil = new DialogCreatUtil();
		dialogUtil.showDialogWith2Btn(0, R.string.OnlyNoxWithNoxNotOnline_content, R.string.ok, R.string.OnlyNoxWithNoxNotOnline_notUseNox, "", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.tv_ok:
					deviceServer.setConnState(CONN_STATE_CONNECTED);
					OnlyNoxServer nox = (OnlyNoxServer) deviceServer;
					nox.realtimeActionNotCallNox(true, collectCB);
					break;
				default:
					break;
				}
				dialogUtil.cancel2BtnDialog();
			}
		},mainActivity);
	}

    public View getCanClickStartSleep() {
		return canClickStartSleep;
	}

	public TextView getShowMsgStart() {
		return showMsgStart;
	}

	public ImageView getIvSleepLabel() {
		return ivSleepLabel;
	}

	/**
	 * @param getupTag
	 * @param starttime
	 * @param endtime
	 */
	private void downloadHistoryData(final int getupTag, final int starttime, final int endtime) {
		// Fetches records after starttime up to endtime, both in Unix seconds. For example, a
		// stored end of 1000 with endtime 5000 requests 1001 to 5000. The count then goes back to
		// downDataResult as a GETUPBED message.
		createLoad.anim_creatLoad(true,this);
		TraceLog.ThreadRemarkAction(TraceLog.DownHistoryBegin, starttime+1);
		deviceServer.downHistory(starttime + 1, endtime, new SleepCallBack() {
			@Override
			public void sleepCallBack(int res, Object obj) {
				String log = TAG+" handler downHistory getupTag:"+getupTag+",stime:"+starttime+",etime:"+endtime+",res:"+res+",obj:"+obj;
				LogUtil.showMsg(log);
				LogUtil.logTemp(log);
				// obj is cast to Integer for the record count and sent with the get-up tag in
				// arg2, so downDataResult can choose the dialog.
				int size = (Integer) obj;
				sleepHandler.obtainMessage(GETUPBED, 0, getupTag, size).sendToTarget();
				TraceLog.ThreadRemarkAction(TraceLog.DownHistoryEnd, size);
			}
		});
	}

	public SleepAnimUtill getAnimUtill(){
		return animUtill;
	}

	private Sleep_Top sleepTop;

	/**
	 * way 1 is the phone server and way 2 is OnlyNoxServer. When connected, the first use saves
	 * the launched flag and opens the guide instead of starting, and later uses send the start
	 * command with collectCB. When not connected, an exception dialog is shown.
	 */
	private void startAppGuide(int way) {
		GlobalInfo.getInfo(mainActivity);
		Intent in2;
		switch (way) {
		case 1:
			if (deviceServer.getConnState() == CONN_STATE_CONNECTED) {
				if (GlobalInfo.isLaunchAPP) {
					deviceServer.realtimeAction(true, collectCB);
				} else {
					GlobalInfo.isLaunchAPP = true;
					GlobalInfo.saveInfo(mainActivity);
					in2 = new Intent(mainActivity, AppMonitorGuideActivity.class);
					in2.putExtra("isLaunch", false);
					startActivity(in2);
				}
			} else {
				DialogUtil.showException(mainActivity, R.string.Except_AppNoConn, R.string.Except_AppNoConn,null);
			}
			break;
		case 2:
			if (deviceServer.getConnState() == CONN_STATE_CONNECTED) {
				if (GlobalInfo.isLaunchNOX) {
					deviceServer.realtimeAction(true, collectCB);
				} else {
					GlobalInfo.isLaunchNOX = true;
					GlobalInfo.saveInfo(mainActivity);
					in2 = new Intent(mainActivity, AppMonitorGuideActivity.class);
					in2.putExtra("isLaunch", false);
					startActivity(in2);
				}

			} else {
				DialogUtil.showException(mainActivity, R.string.Except_NoxNoConn, R.string.Except_NoxNoConnContent,null);
			}
			break;
		default:
			break;
		}
	}

}
