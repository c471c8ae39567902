/*
 * Binds the sleep page's light toggle and music checkbox to a LightAndRODeviceServer and mirrors
 * device events back onto the page. Socket callbacks (online changes, sleep-helper and alarm
 * frames, notify frames, collect state) and command results come in through listeners registered
 * in the constructor. They are turned into noxHandler messages, so page updates run on the
 * handler's thread and are dropped once the activity is no longer alive. Work-model queries cache
 * their result in GlobalInfo.workModel and feed initDeviceModel. They can also start the update
 * flow, which chains online and collect-state queries through bleOnlineStatusHandler before
 * opening SocketUpdateActivity. onDestroyView must be called to remove the listeners the
 * constructor adds.
 */
package com.pelrerex.pro.fragment.sleep;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.PackageUtils;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.DeviceOnLineBean;
import com.pelrerex.pro.bean.LongSocketUpdateInfo;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.SocketUpdateActivity;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.DialogCreatUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.TimeUtill;

public class LightHelper {

	private final static String TAG = LightHelper.class.getSimpleName();

	/**
	 * Message codes for noxHandler's msg.what. NoxNum, RestOnNum and MilkyNum are also reused as
	 * msg.arg1 to say which device an ONLINESTATE or ToastWhat message is about.
	 */
	private final static byte ShowEvronment = 0;
	private final static byte QuaryWorkModel = 2;
	private final static byte Result_Toggle_light = 3;
	private final static byte Result_Toggle_music = 4;
	private final static byte ToastWhat = 5;
	private final static byte ONLINESTATE = 6;
	private final static byte NoxNum = 7;
	private static final byte RestOnNum = 8;
	private static final byte UpdateCode = 9;
	private static final byte CollectState = 10;
	private static final byte SleepHelperChange = 11;
	private static final byte MilkyNum = 12;

	/**
	 * DeviceOffline and DeviceOnline travel in msg.arg2 of ONLINESTATE messages; the handler
	 * treats any arg2 other than DeviceOffline as online.
	 */
	private static final byte DeviceOffline = 0;

	private static final byte DeviceOnline = 1;

	private Sleep_Top sleepTop;

	private ToggleButton toggleBtn;
	private CheckBox cbMusic;

	private LightAndRODeviceServer deviceServer;

	private MainActivity main;

	/**
	 * Last light state the user asked for, written in onCheckChange and read by lightCB when a
	 * command fails, so the handler can put the toggle back to the opposite state.
	 */
	private boolean isLightOpen;

	/**
	 * Last music state the user asked for, read by musicCB on failure in the same way isLightOpen
	 * is for the light.
	 */
	private boolean isMusicPlaying;

	private SleepFragment sleepFragment;

	/**
	 * Collect-state listener: on result 1 it starts real-time viewing for the current device type
	 * and posts CollectState with true, so the sleep view starts from the handler thread.
	 */
	private SleepCallBack collectCB = new SleepCallBack() {

		@Override
		public void sleepCallBack(int result, Object obj) {
			if (result == 1) {
				deviceServer.lookRealData(true, deviceServer.getDeviceType(),
						new SleepCallBack() {

							@Override
							public void sleepCallBack(int result, Object obj) {
								LogUtil.showMsg(TAG + " collectCB lookRealData res:" + result + ",obj:" + obj);
							}
						});
				noxHandler.obtainMessage(CollectState, true)
						.sendToTarget();
			}
		}
	};

	private DialogCreatUtil util = new DialogCreatUtil();

	/**
	 * Handler created with no Looper argument, so it is bound to the Looper of the thread that
	 * builds LightHelper. It overrides dispatchMessage, not handleMessage, and every case first
	 * checks that main is still alive.
	 */
	private Handler noxHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);

			if (!ActivityUtil.isActivityAlive(main)) {
				return;
			}

			switch (msg.what) {

			// Sent by lightCB with arg1 = isLightOpen and arg2 = the failing result code. Code 6
			// shows the device-not-connected dialog; any other code shows obj as a tip.
			case Result_Toggle_light:
				// the request failed, so restore the previous light state
				boolean wasOpen = msg.arg1 > 0;
				setLightState(!wasOpen);
				if (msg.arg2 == 6) {
					DialogUtil.showException(main, R.string.Except_NoxNoConn,
							R.string.Except_NoxNoConnContent, toggleBtn);
				} else {
					DialogUtil.showTips(main, msg.obj.toString());
				}
				break;

			// Sent by musicCB on failure; sets the music button to the opposite of what was
			// requested and shows obj as a tip.
			case Result_Toggle_music:
				boolean isMusicOn = msg.arg1 > 0;

				sleepTop.setMusicBtnState(!isMusicOn);
				DialogUtil.showTips(main, msg.obj.toString());
				break;
			case ToastWhat:

				// arg1 picks which exception badge to add, and arg2 picks the display: 0 gives a
				// tip, anything else a single-button dialog, skipped if a dialog is already
				// showing.
				switch (msg.arg1) {
				case NoxNum:
					main.addException(R.drawable.bg_luna_nolink);
					break;

				case RestOnNum:
					main.addBleConnectException();
					break;

				default:
					break;
				}

				if (msg.arg2 == 0) {
					DialogUtil.showTips(main, msg.obj.toString());
				} else {
					if (!util.haveSomeDialogShow()) {
						util.showSingleBtnDialog("", msg.obj.toString(), main);
					}
				}
				break;

			case QuaryWorkModel:


				// arg1 == 1 means the model came from a sleep-helper frame or an onlySleepHelper
				// query, which allows initDeviceModel to stop a running helper.
				initDeviceModel((DeviceWorkModel) msg.obj, msg.arg1 == 1);
				break;

			case ONLINESTATE:
				// arg1 names the device kind chosen by onLineCB from the frame's device type.
				switch (msg.arg1) {
				case NoxNum:

					if (msg.arg2 == DeviceOffline) {
						setNoxOnLineState(false);
					} else {
						setNoxOnLineState(true);
					}
					break;
				case RestOnNum:
					if (msg.arg2 == DeviceOffline) {
						setBleDeviceOnLineState(false);
					} else {
						setBleDeviceOnLineState(true);
					}
					break;
				case MilkyNum:
					LogUtil.showMsg(TAG + " milky online---------" + (msg.arg2 == DeviceOnline));
					if (msg.arg2 == DeviceOffline) {
						deviceServer.setBleOnLine(false);
					} else {
						deviceServer.setBleOnLine(true);
					}
					break;

				}
				break;
			case ShowEvronment:

				// Reached 60 s after onClickSleepSuccess, bringing the environment display back
				// after a tip hid it.
				sleepTop.showEvronment(true);
				break;

			case UpdateCode:
				update((LongSocketUpdateInfo) msg.obj);
				break;

			case CollectState:
				// Only collectCB posts this, always with Boolean true; device type 10 is excluded
				// here because its sleep start goes through startSleepHelper instead.
				boolean collS = (Boolean) msg.obj;
				LogUtil.showMsg(TAG+" nox handler collS:"+collS);
				if (collS) {
					if(deviceServer.getDeviceType()!=10){
						sleepTop.beginSleep(true);
					}
				}
				break;
			case SleepHelperChange:
				// arg1 is the raw state byte from a 1029 frame: 1 starts the helper, every other
				// value stops it. Both directions apply only to device type 10 and only when the
				// helper is not already in that state, so repeated frames are ignored.
				boolean start = msg.arg1 == 1;

				if (start) {
					if (deviceServer.getDeviceType() == 10
							&& SleepHelperService.isSleepHelperOver()) {
						LogUtil.showMsg(TAG+" SleepHelperChange---------start");
						startSleepHelper();
					}
				} else {
					if (deviceServer.getDeviceType() == 10
							&& !SleepHelperService.isSleepHelperOver()) {
						LogUtil.showMsg(TAG+" SleepHelperChange---------stop");
						SleepHelperService.setSleepHelperOver(true);

						sleepFragment.initStartSleepView();
					}
				}

				break;

			case R.id.getup:
				// arg1 is 1 only on the OnlyNoxServer path where the activity was not alive and
				// history was already downloaded; that path skips doGetUp. The other paths post
				// arg1 0.
				if (msg.arg1 != 1) {
					sleepFragment.doGetUp();
					
					if(deviceServer.getDeviceType()==10
							&&deviceServer.isBleOnLine()){
						sleepFragment.milkyAutoSyncData();
					}
				}
				break;

			}
		}
	};

	/**
	 * Result 0 is treated as success and ignored; any other result is passed to noxHandler so the
	 * toggle is reverted on the UI thread.
	 */
	private SleepCallBack lightCB = new SleepCallBack() {
		@Override
		public void sleepCallBack(int result, Object obj) {
			switch (result) {
			case 0:
				break;
			default:

				noxHandler.obtainMessage(Result_Toggle_light,
						isLightOpen ? 1 : 0, result, obj).sendToTarget();
				break;
			}
		}
	};
	private SleepCallBack musicCB = new SleepCallBack() {

		@Override
		public void sleepCallBack(int result, Object obj) {
			switch (result) {
			case 0:
				break;
			default:
				noxHandler.obtainMessage(Result_Toggle_music,
						isMusicPlaying ? 1 : 0, result, obj).sendToTarget();
				break;
			}
		}
	};

	/**
	 * Shared by toggleBtn and cbMusic; the two are told apart by identity. A tag of "ron" marks a
	 * change made by setLightState rather than by the user: the listener clears it and sends no
	 * command.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckChange = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (buttonView.getTag() != null && buttonView.getTag().toString().equals("ron")) {
				buttonView.setTag(null);
				return;
			}
			
			// Both error branches show a dialog and flip the button back, so the view never shows
			// a state the device did not get.
			if (NetWorkUtil.isNetworkConnected(main)
					&& deviceServer instanceof LightAndRODeviceServer
					&& !deviceServer.isNoxOnline()) {
				DialogUtil.showException(main, R.string.Except_NoxNoConn,
						R.string.Except_NoxNoConnContent, buttonView);
				buttonView.setChecked(isChecked ? false : true);
			} else if (!NetWorkUtil.isNetworkConnected(main)
					&& GlobalInfo.userInfo.nox != null) {
				DialogUtil.showException(main,
						R.string.exception_no_network_title,
						R.string.exception_no_network_content, buttonView);
				buttonView.setChecked(isChecked ? false : true);
			} else {

				if (buttonView == toggleBtn) {
					 isLightOpen = isChecked;
					LogUtil.showMsg(TAG+" toggleBtn onCheckedChanged check:"+isChecked+",dType:"+deviceServer.getDeviceType()+",collS:"+deviceServer.getCollectState());
					if (isChecked) {

						// For device type 10 the light goes through actionSleepHelper while the
						// helper is running; for other types it does so while collecting (collect
						// state 1). Otherwise the plain open/close command is used.
						if(deviceServer.getDeviceType()==10){
							if (SleepHelperService.isSleepHelperOver()) {
								deviceServer.openNoxLight(lightCB);
							} else {
								// The light calls pass 1 or 0 in the second byte and -1 in the
								// third, while the music call below passes -1 in the second byte
								// and 1 or 0 in the third.
								deviceServer.actionSleepHelper((byte) 0,
										(byte) 1, (byte) -1, lightCB);
							}
						}else{
							if(deviceServer.getCollectState()==1){
								deviceServer.actionSleepHelper((byte) 0,
										(byte) 1, (byte) -1, lightCB);
							}else{
								deviceServer.openNoxLight(lightCB);
							}
						}
					} else {
						if(deviceServer.getDeviceType()==10){
							if (SleepHelperService.isSleepHelperOver()) {
								deviceServer.closeNoxLight(lightCB);
							} else {
								deviceServer.actionSleepHelper((byte) 0,
										(byte) 0, (byte) -1, lightCB);
							}
						}else{
							if(deviceServer.getCollectState()==1){
								deviceServer.actionSleepHelper((byte) 0,
										(byte) 0, (byte) -1, lightCB);
							}else{
								deviceServer.closeNoxLight(lightCB);
							}
						}
					}
				} else if (buttonView == cbMusic) {

					LogUtil.showMsg(TAG+" musicCB onCheckedChanged check:"+isChecked);
					isMusicPlaying = isChecked;

					deviceServer.actionSleepHelper((byte) 0,
							(byte) -1, isChecked ? (byte) 1 : (byte) 0,
							musicCB);
				}
			}
		}
	};

	private boolean upgradeScreenShown = false;

	private boolean DeviceHadUpdate;

	/**
	 * Reads the first two bytes of the message content as a short type code: 4 and 11 both raise
	 * the low-battery badge, 33 carries firmware-upgrade data, and any other code is ignored.
	 */
	private PackageUtils.OnNotifyDataListener onNotifyDataListener = new PackageUtils.OnNotifyDataListener() {
		@Override
		public void onNotify(FrameBean bean) {
			LogUtil.showMsg(TAG + " onNotify bean:" + bean);
			short msgContentType = ByteUtils.byte2short(bean.getMsgContent(), 0);
			switch (msgContentType) {
			case 4:
				parseLowPower(bean);
				break;
			
			case 11:
				parseLowPower(bean);
				break;
			case 33:
				parseFirmwareUpgradeInfo(bean);
				break;
			}
		}
	};


	/**
	 * Second step of the update flow. What 100 carries the online status from
	 * DeviceOnLineStateCallback, and what 103 carries the collect state from
	 * DeviceCollectionStateCallback. Both carry the same LongSocketUpdateInfo in obj.
	 */
	private Handler bleOnlineStatusHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 100:
				int onlineSatus = msg.arg1;
				LongSocketUpdateInfo updateInfo100 = (LongSocketUpdateInfo) msg.obj;
				// Status 102 means the queried device is offline or the query failed; the first
				// entry of the update list is removed before the update screen opens. Status 101
				// goes on to ask for the collect state, which comes back as what 103.
				if (onlineSatus == 102) {
					updateInfo100.getList().remove(0);
					Intent intent = new Intent(main, SocketUpdateActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("LongSocketUpdateInfo", updateInfo100);
					intent.putExtras(bundle);
					main.startActivity(intent);
				} else {
					String deviceId = "";
					if (GlobalInfo.userInfo.bleDevice != null) {
						deviceId = GlobalInfo.userInfo.bleDevice.deviceId;
					}
					short deviceType = 0;
					if (GlobalInfo.userInfo.bleDevice != null) {
						deviceType = GlobalInfo.userInfo.bleDevice.deviceType;
					}
					deviceServer.getCollectState(new DeviceCollectionStateCallback(updateInfo100));
				}
				break;
			case 103:
				// The callback sent the status as an int arg1; casting back to byte gives the 1/0
				// value it chose.
				byte state = (byte) msg.arg1;
				LongSocketUpdateInfo updateInfo103 = (LongSocketUpdateInfo) msg.obj;
				// While collecting (state 1) the update screen opens only when the nox needs an
				// update and the BLE device does not. When not collecting, the screen opens with
				// the full info.
				if (state == 1) {
					boolean bleNeedUpdate = updateInfo103.isBleNeedUpdated();
					boolean noxNeedUpdate = updateInfo103.isNoxNeedUpdated();
					if (bleNeedUpdate && !noxNeedUpdate) {//采集中 ble待升级，nox不用升级
						Log.e(TAG, "11111111111111111111");
					} else if(noxNeedUpdate && !bleNeedUpdate){//采集中  nox待升级，ble不用升级
						Intent intent = new Intent(main, SocketUpdateActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("LongSocketUpdateInfo", updateInfo103);
						intent.putExtras(bundle);
						main.startActivity(intent);
						Log.e(TAG, "22222222222222222222");
					} else if(noxNeedUpdate && bleNeedUpdate){
						Log.e(TAG, "333333333333333333");
					}
				} else {
					Intent intent = new Intent(main, SocketUpdateActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("LongSocketUpdateInfo", updateInfo103);
					intent.putExtras(bundle);
					main.startActivity(intent);
					Log.e(TAG, "4444444444444444444444");
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Turns the result of a device-online query into status 101 (online) or 102 (offline). Any
	 * failed query also counts as offline. The status is posted to bleOnlineStatusHandler as what
	 * 100.
	 */
	class DeviceOnLineStateCallback implements SleepCallBack{
		private LongSocketUpdateInfo updateInfo;
		
		public DeviceOnLineStateCallback(LongSocketUpdateInfo updateInfo) {
			this.updateInfo = updateInfo;
		}
		
		@Override
		public void sleepCallBack(int result, Object obj) {
			int status = 101;//在线
			if(result == 0){
				// Only getOnline() == 1 counts as online; any other value gives 102.
				DeviceOnLineBean deviceOnLineBean = (DeviceOnLineBean)obj;
				if(deviceOnLineBean.getOnline() != 1){
					status = 102;//不在线
					Log.e(TAG, "milk offline============");
					
				}
			}else{
				Log.e(TAG, "milk offline============query online status fail");
				status = 102;//不在线
			}
			bleOnlineStatusHandler.sendMessage(bleOnlineStatusHandler.obtainMessage(100, status, 0, updateInfo));
		}
	}
	
	/**
	 * Turns the result of a collect-state query into a status and posts it as what 103.
	 */
	class DeviceCollectionStateCallback implements SleepCallBack{
		private LongSocketUpdateInfo updateInfo;
		
		public DeviceCollectionStateCallback(LongSocketUpdateInfo updateInfo) {
			this.updateInfo = updateInfo;
		}
		
		@Override
		public void sleepCallBack(int result, Object obj) {
			// Starts at 1 so that a successful result whose obj cannot be unboxed to Byte (null or
			// another type) is treated as collecting. A failed query gives 0.
			byte status = 1;//采集
			if(result == 0){
				try {
					status = (Byte)obj;
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.e(TAG, "milk=============collectionStateResult = " + status);
			}else{
				status = 0;//非采集
			}
			bleOnlineStatusHandler.sendMessage(bleOnlineStatusHandler.obtainMessage(103, status, 0, updateInfo));
		}
	}
	

	/**
	 * The four callbacks registered here must be the same instances that removeCB unregisters in
	 * onDestroyView. While collecting, the connection state is forced to ConnState_Success before
	 * the views read it.
	 */
	public LightHelper(Sleep_Top sleepTop) {
		this.sleepTop = sleepTop;
		sleepFragment = sleepTop.getSleepFragment();
		main = sleepTop.getMainActivity();
		// The cast throws ClassCastException unless the page's device server is a
		// LightAndRODeviceServer.
		deviceServer = (LightAndRODeviceServer) sleepTop.getDeviceServer();
		deviceServer.addDeviceOnLine(onLineCB);
		deviceServer.setOtherCB(otherCB, true);
		deviceServer.setNotifyLis(onNotifyDataListener);
		deviceServer.setCollectStateCb(collectCB);
		if (deviceServer.getCollectState() == 1) {
			deviceServer.setConnState(DeviceServer.ConnState_Success);
		}

		initViews(sleepTop.getPageView());
	}

	/**
	 * Needs the same listener instances the constructor registered, which is why they are held in
	 * fields.
	 */
	private void removeCB() {
		deviceServer.removeDeviceOnLine(onLineCB);
		deviceServer.removeOtherCb(otherCB);
		deviceServer.removeNotifyLis(onNotifyDataListener);
		deviceServer.removeCollectStateCb(collectCB);
	}

	public void onResume() {
	
		// Replays the cached work model from the last query or 1031 frame while collecting.
		// onlySleepHelper is false here, so a running helper is never stopped from this path.
		if(deviceServer.getCollectState() == 1&&GlobalInfo.workModel!=null){
			LogUtil.showMsg(TAG+" onResume-------------");
			initDeviceModel(GlobalInfo.workModel, false);
		}
	}

	public void initViews(View view) {
		view.findViewById(R.id.btn_light).setVisibility(View.VISIBLE);
		// Both buttons get the same listener, and it decides what to send by comparing buttonView
		// with these fields.
		toggleBtn = (ToggleButton) view.findViewById(R.id.btn_light);
		cbMusic = (CheckBox) view.findViewById(R.id.cb_music);
		toggleBtn.setOnCheckedChangeListener(onCheckChange);
		cbMusic.setOnCheckedChangeListener(onCheckChange);
		sleepTop.showEvronment(true);
	}

	public void onClickSleepSuccess() {
		// The tip is shown only once: the flag is cleared and the environment display is hidden.
		// In both branches a ShowEvronment message restores it after 60000 ms (60 s).
		if (deviceServer.isNeedShowTip()) {
			deviceServer.setNeedShowTip(false);
			sleepTop.showEvronment(false);
		} else {
			sleepTop.showEvronment(true);
		}
		noxHandler.sendEmptyMessageDelayed(ShowEvronment, 60000);

	}

	public void beginSleep(boolean isSleep) {
		// Only the false case acts: real-time viewing is started for device type 2 and the
		// environment display is shown.
		if (!isSleep) {
			deviceServer.lookRealData(true, (short) 2,
					new SleepCallBack() {

						@Override
						public void sleepCallBack(int result, Object obj) {
							LogUtil.showMsg(TAG + " beginSleep lookRealData res:" + result + ",obj:" + obj);
						}
					});
			sleepTop.showEvronment(true);
		}

	}


	private void startSleepHelper() {
		LogUtil.showMsg(TAG+" startSleepHelper---------");
		// The helper is marked running before the UI calls, so later isSleepHelperOver checks see
		// it started.
		SleepHelperService.setSleepHelperOver(false);
		sleepFragment.startSleepingAnim(false);
		sleepTop.beginSleep(true);
		deviceServer.lookRealData(true, deviceServer.getDeviceType(), null);
		
	}
	
	public void initDeviceModel(DeviceWorkModel workModel, boolean onlySleepHelper) {
		
		// Only the value 1 counts as on. setLightState changes the toggle without sending a
		// command back to the device.
		setLightState(workModel.lightState == 1 ? true : false);
		sleepTop.setMusicState(workModel.musicState == 1 ? true : false);

		// Model 0 only syncs the toggles. Model 2 starts the helper for device type 10 if it is
		// not running. Model 1 stops a running helper only when called with onlySleepHelper and
		// light and music are both off.
		if (workModel.model == 0) {

		} else if (workModel.model == 2) {
			
			if(deviceServer.getDeviceType() == 10&&SleepHelperService.isSleepHelperOver()){
				startSleepHelper();
			}
			
		} else if (workModel.model == 1) {
			if (onlySleepHelper) {
				if (deviceServer.getDeviceType() == 10
						&&workModel.lightState==0&&workModel.musicState==0
						&& !SleepHelperService.isSleepHelperOver()) {
					LogUtil.showMsg(TAG+" stop SleepHelper---------");
					//停止睡眠安排
					sleepFragment.doGetUp();
				}
			}
		}
	}

	public void onDestroyView() {
		removeCB();

		// Cleared so the next LightHelper's work-model query may fetch update info again;
		// upgradeScreenShown is not reset here.
		DeviceHadUpdate = false;
	}

	public String getStringAddress() {
		return SleepConfig.SOCKETADRESS;
	}

	public int getPort() {
		return SleepConfig.SOCKETPORT;
	}

	private void parseLowPower(FrameBean frameBean) {
		if (ActivityUtil.isActivityAlive(main)) {
			main.addBleBatteryException();
		}
	}

	/**
	 * Content layout: bytes 2..15 are the device id decoded as a 14-byte String with the default
	 * charset, bytes 16-17 the device type, then status and progress from offsets 18 and 19. The
	 * parsed values are only logged; the screen opens without extras whatever the status is.
	 */
	private void parseFirmwareUpgradeInfo(FrameBean frameBean) {
		String deviceId = null;
		short deviceType = 0;
		int upgradeStatus = 0;
		int progress = 0;

		deviceId = new String(frameBean.getMsgContent(), 2, 14);
		deviceType = ByteUtils.byte2short(frameBean.getMsgContent(), 16);
		upgradeStatus = ByteUtils.byte2Int(frameBean.getMsgContent(), 18);
		progress = ByteUtils.byte2Int(frameBean.getMsgContent(), 19);

		LogUtil.showMsg(TAG + " firmware upgrade deviceId:" + deviceId
				+ ",type:" + deviceType + ",status:" + upgradeStatus
				+ ",progress:" + progress);

		// The update screen is opened at most once per LightHelper. This class never clears upgradeScreenShown
		// again.
		if (!upgradeScreenShown) {
			upgradeScreenShown = true;
			Intent intent = new Intent(main, SocketUpdateActivity.class);
			main.startActivity(intent);
		}
	}

	public void queryDeviceWorkModel(final boolean onlySleepHelper) {
		// A successful reply also marks the nox online. Replies with a non-zero result change
		// nothing.
		deviceServer.queryDeviceWorkModel(new SleepCallBack() {

			@Override
			public void sleepCallBack(int result, Object obj) {
				if (result == 0) {
					deviceServer.setNoxOnline(true);
					FrameBean frame = (FrameBean) obj;
					byte[] data = frame.getMsgContent();
					// Replies shorter than 11 bytes are dropped. The fields are read one byte each
					// from index 2: model, startSleep, helperLeftTime, lightState, lightValue,
					// musicState, musicVolume.
					if (data.length < 11) {
						return;
					}
					int i=2;
					DeviceWorkModel workModel = new DeviceWorkModel();
					workModel.model = data[i++];
					workModel.startSleep = data[i++];
					workModel.helperLeftTime = data[i++];

					workModel.lightState = data[i++];
					workModel.lightValue = data[i++];
					workModel.musicState = data[i++];
					workModel.musicVolume = data[i++];
					workModel.musicIndex = GlobalInfo.sleepConfig.musicId;

					if (workModel.startSleep == -1) {
						workModel.startSleep=0;
					}
					
					// The device's startSleep byte is replaced by the local collect state: 1 when
					// collecting, otherwise 0.
					if(deviceServer.getCollectState()==1){
						workModel.startSleep=1;
					}else{
						workModel.startSleep=0;
					}

					// Cached before the handler message is posted, so onResume and the 1031 path
					// can read the latest model.
					GlobalInfo.workModel=workModel;
					LogUtil.showMsg(TAG+" quaryDeviceWorkModel workModel:" + workModel+",DeviceHadUpdate:"+DeviceHadUpdate+",onlySleepHelper:"+onlySleepHelper);
					if(workModel.startSleep==0)
						deviceServer.lookRealData(true, (short) 2, null);
					if (onlySleepHelper) {
						noxHandler
								.obtainMessage(QuaryWorkModel, 1, 1, workModel)
								.sendToTarget();
					} else {
						noxHandler
								.obtainMessage(QuaryWorkModel, 0, 0, workModel)
								.sendToTarget();
					}

					// Update info is fetched only when not collecting and not yet fetched. A
					// successful fetch sets DeviceHadUpdate, so repeated online events do not
					// fetch it again until onDestroyView.
					if (workModel.startSleep == 0 && !DeviceHadUpdate)
						deviceServer.getUpdateInfo(new SleepCallBack() {

							@Override
							public void sleepCallBack(int result, Object obj) {
								LogUtil.showMsg(TAG + " quaryDeviceWorkModel getUpdate res:" + result + ",obj:" + obj+",lunaV:"+GlobalInfo.noxVerInfo);
								switch (result) {
								case 0:
									DeviceHadUpdate = true;
									noxHandler.obtainMessage(UpdateCode, obj).sendToTarget();
									break;

								default:
									break;
								}
							}
						});

				}

			}
		});
	}

	private void update(LongSocketUpdateInfo info) {
		LogCustom.e(TAG, "------update-----updateInfo:  " + info);
		// 不强制升级
		if (info.getAppNeedUpdate() != 1) {
			if (info.getList().size() > 0) {
				if (ActivityUtil.isActivityAlive(main) && SleepApplication.getInstance().currentActivity().getClass() != SocketUpdateActivity.class) {
					// For a BLE update the list is ranked, then the BLE device's online state is
					// queried, starting the DeviceOnLineStateCallback → bleOnlineStatusHandler
					// chain. The id defaults to "" and the type to 0 when no BLE device is bound.
					if (info.isBleNeedUpdated()) {// milk 更新流程
						info.rankList();
						String deviceId = "";
						if (GlobalInfo.userInfo.bleDevice != null) {
							deviceId = GlobalInfo.userInfo.bleDevice.deviceId;
						}
						short deviceType = 0;
						if (GlobalInfo.userInfo.bleDevice != null) {
							deviceType = GlobalInfo.userInfo.bleDevice.deviceType;
						}
						deviceServer.queryDeviceLine(deviceId, deviceType, new DeviceOnLineStateCallback(info));
					} else {
						Intent intent = new Intent(main, SocketUpdateActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("LongSocketUpdateInfo", info);
						intent.putExtras(bundle);
						main.startActivity(intent);
					}
				}
			}
		}
	}

	public void setNoxOnLineState(boolean isOnLine) {
		LogUtil.showMsg(TAG + " setNoxOnLineState online:" + isOnLine);
		deviceServer.setNoxOnline(isOnLine);

		// Coming online clears the badge and queries the work model, which can start the update
		// check, then marks the connection successful and refreshes the view.
		if (isOnLine) {
			main.removeException(R.drawable.bg_luna_nolink);
			queryDeviceWorkModel(false);
			if (deviceServer instanceof LightAndRODeviceServer) {
				deviceServer.setConnState(DeviceServer.ConnState_Success);
				sleepFragment.initDeviceState(deviceServer.getConnState());
			}
		} else {

			main.addException(R.drawable.bg_luna_nolink);

			// Going offline turns the toggle off without sending a command, drops the real-time
			// data and sets collect state -2 before resetting the start view.
			setLightState(false);
			deviceServer.putRealTime(null);
			if (deviceServer instanceof LightAndRODeviceServer) {
				deviceServer.setCollectState((byte) -2, false);
				sleepFragment.initStartSleepView();
			}
		}
	}

	private void setBleDeviceOnLineState(boolean isOnLine) {
		LogUtil.showMsg(TAG + " reston online---------" + (isOnLine));
		if (isOnLine) {
			main.removeBleConnectException();
			sleepFragment.initDeviceState(deviceServer.getConnState());
		} else {
			main.addBleConnectException();
			// Same reset as the nox offline path, and it also restarts real-time viewing for
			// device type 2.
			deviceServer.setCollectState((byte) -2, false);
			deviceServer.putRealTime(null);
			
			deviceServer.lookRealData(true, (short) 2, null);
			sleepFragment.initStartSleepView();
		}
	}

	/**
	 * Frame layout: device type as a short at content offset 14 (4 + 5 + 5), state byte at 16.
	 * State 1 means online and any other value offline. Types 2, 1 or 9, and 10 map to NoxNum,
	 * RestOnNum and MilkyNum; other types and null frames are ignored.
	 */
	protected SocketCallBack onLineCB = new SocketCallBack() {

		@Override
		public void callBack(FrameBean frameBean) {
			if (frameBean != null) {
				int i = 4 + 5 + 5;
				short type = ByteUtils.byte2short(frameBean.getMsgContent(), i);
				i += 2;
				byte state = frameBean.getMsgContent()[i];
				LogUtil.showMsg(TAG + " onLineCB deviceState:" + type
						+ ",lineState = " + state);
				if (state == 1) {
					if (type == 2) {
						noxHandler.obtainMessage(ONLINESTATE,
								NoxNum, DeviceOnline).sendToTarget();
					} else if (type == 1
							|| type == 9) {
						noxHandler.obtainMessage(ONLINESTATE,
								RestOnNum, DeviceOnline).sendToTarget();
					} else if (type == 10) {
						noxHandler.obtainMessage(ONLINESTATE,
								MilkyNum, DeviceOnline).sendToTarget();
					}
				} else {
					if (type == 2) {
						noxHandler.obtainMessage(ONLINESTATE,
								NoxNum, DeviceOffline).sendToTarget();
					} else if (type == 1
							|| type == 9) {
						noxHandler.obtainMessage(ONLINESTATE,
								RestOnNum, DeviceOffline).sendToTarget();
					} else if(type == 10)
						noxHandler.obtainMessage(ONLINESTATE,
								MilkyNum, DeviceOffline).sendToTarget();
				}
			}
		}
	};

	/**
	 * Syncs both controls without sending commands: the light through setLightState's tag guard,
	 * the music through sleepTop.
	 */
	public void sleepHelperChange(boolean lightState, boolean musiceState) {
		setLightState(lightState);
		sleepTop.setMusicBtnState(musiceState);
	}

	private void setLightState(boolean isOn){
		// The "ron" tag makes onCheckChange ignore this change. It is cleared again afterwards
		// because setChecked does not call the listener when the state is unchanged, and a
		// leftover tag would swallow the user's next tap.
		toggleBtn.setTag("ron");
		toggleBtn.setChecked(isOn);
		toggleBtn.setTag(null);
	}
	
	public SocketCallBack otherCB = new SocketCallBack() {

		@Override
		public void callBack(FrameBean frameBean) {
			// Runs on the socket's callback thread, so every UI effect is posted to noxHandler.
			short msgType = frameBean.getMsgType();
			byte[] data = frameBean.getMsgContent();

			switch (msgType) {
			case 1029:
				byte state = data[0];
				LogUtil.showMsg(TAG+" otherCB sleephelper state:"+state);
				noxHandler.obtainMessage(SleepHelperChange, state, 0).sendToTarget();
				
				break;
			case 1031:
				// Needs at least 9 bytes; fields are read from index 1. model is forced to 0, so
				// initDeviceModel only syncs the toggles, and arg1 1 flags the message as
				// sleep-helper driven.
				if(data.length>=9){
				DeviceWorkModel workModel = new DeviceWorkModel();
				int i = 1;
				workModel.model=0;
				workModel.startSleep =data[i++];
				workModel.helperLeftTime = data[i++];
				workModel.lightState = data[i++];
				workModel.lightValue = data[i++];
				workModel.musicState = data[i++];
				workModel.musicVolume = data[i++];
				workModel.musicIndex = GlobalInfo.sleepConfig.musicId;
				LogUtil.showMsg("otherCB workModel:"+workModel+",dType:"+deviceServer.getDeviceType()+",GlobalInfo.workModel:"+GlobalInfo.workModel);
				noxHandler.obtainMessage(QuaryWorkModel, 1, 1, workModel).sendToTarget();
				GlobalInfo.workModel=workModel;
				}
				break;
			case 1033:
				
				byte alarmState = data[0];

				// Only alarm state 0 acts. Servers that are not OnlyNoxServer post a plain getup
				// message. OnlyNoxServer does the same with a marker obj when the activity is
				// alive; otherwise it stops real time and downloads history for [now, now + 1]
				// first.
				if(alarmState==0){
					LogUtil.showMsg(TAG+" alarm ring-------------");
					if (!(deviceServer instanceof OnlyNoxServer)) {
						noxHandler.sendEmptyMessage(R.id.getup);
						return;
					}
					
					if (ActivityUtil.isActivityAlive(main))
						noxHandler.obtainMessage(R.id.getup, "OnlyNoxServer").sendToTarget();
					else
						deviceServer.realtimeAction(false, new SleepCallBack() {
							
							@Override
							public void sleepCallBack(int result, Object obj) {
								deviceServer.downHistory(TimeUtill.getCurrentTimeInt(), TimeUtill.getCurrentTimeInt()+1, null);
								
								noxHandler.obtainMessage(R.id.getup,1,0).sendToTarget();
							}
						});
				}
			
			}
		}
	};

	/**
	 * Raw bytes from work-model replies and 1031 frames; only musicIndex comes from the local
	 * config. toString leaves out lightValue and musicVolume.
	 */
	public static class DeviceWorkModel {
		public byte model;
		public byte startSleep;
		public byte helperLeftTime;
		public byte lightState;
		public byte lightValue;
		public byte musicState;
		public byte musicVolume;
		public short musicIndex;

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("model:" + model);
			sb.append(",startSleep:" + startSleep);
			sb.append(",helperLeftTime:" + helperLeftTime);
			sb.append(",lightState:" + lightState);
			sb.append(",musicState:" + musicState);
			sb.append(",musicIndex:" + musicIndex);
			return sb.toString();
		}
	}


	public void onPause() {
		// Stops real-time viewing for device type 2, and also for the page's device type when a
		// BLE device is bound.
		deviceServer.lookRealData(false, (short) 2, null);
		if(GlobalInfo.userInfo.bleDevice!=null)
			deviceServer.lookRealData(false, sleepTop.getDeviceType(), null);
	}

}
