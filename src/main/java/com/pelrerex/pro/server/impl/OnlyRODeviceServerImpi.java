/*
 * Drives one Bluetooth sleep device through a BLE helper chosen by device type. ConnAndLogin scans
 * for the user's device, connects, logs in, reads the version and then the device status, and only
 * the status reply marks the connection successful. Each request stores its SleepCallBack in
 * listeners under a method id, and the shared ResultCallback looks it up, calls it once with 0 or
 * 256 and removes it. loginTaskComplete, the 20 s timeout and the disconnect listener keep to one
 * login attempt at a time, which ends at most once. Music, alarms and sleep-helper work are
 * forwarded to AppDeviceServerImpi.
 */
package com.pelrerex.pro.server.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.AutoStart;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.bean.VersionInfo;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.bluetooth.BleServer;
import com.pelrerex.pro.bluetooth.milky.MilkyBleHelper;
import com.pelrerex.pro.bluetooth.reston.RestonHelper;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.ui.help.UploadDeviceVersionTask;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;

public class OnlyRODeviceServerImpi extends DeviceServer {

	/**
	 * Milliseconds from each connect request until connectTimeoutTask fails the attempt.
	 */
	public static final int CONNECT_TIMEOUT = 20000;
	private BleServer bleServer;
	/**
	 * Fallback address for onBleScanFinish when the scan finds no match; each ConnAndLogin that
	 * starts an attempt overwrites it, so the reconnect task's null leaves no fallback.
	 */
	private String address;
	private Context context;
	private short deviceType;
	private String deviceId;
	/**
	 * Selects the scan mode in ConnAndLogin: 1 skips scanning, 100 scans for 30 s and also queries
	 * sleep status after status replies, and other values use the helper's default scan.
	 */
	private int port;
	/**
	 * Set by onBleScan when the user's device is found and reset at each attempt, so
	 * onBleScanFinish knows whether to fall back to address.
	 */
	private boolean scaned;
	/**
	 * Cleared by a sleep-status reply with the wake or sleep flag at 1; the next disconnect then
	 * skips the 30 s reconnect once and sets it back to true.
	 */
	private boolean mMilkyNeedReconnect = true;
	/**
	 * Pending caller callbacks keyed by ResultCallback method id, one slot per id: a second
	 * request before the reply replaces the first callback, and each callback is removed once it
	 * has been called.
	 */
	private HashMap<Integer, SleepCallBack> listeners = new HashMap<Integer, SleepCallBack>();
	long t1 = 0;
	long t2 = 0;

	/**
	 * Picks the BLE helper from the device type, drops state listeners already on that helper, and
	 * opens the "user" preferences where scanned addresses are saved.
	 */
	public OnlyRODeviceServerImpi(Context activty, short deviceType) {
		super();
		this.context = activty;
		this.deviceType = deviceType;
		// device type 10 is the Milky device, everything else goes through Reston
		if (deviceType == 10) {
			bleServer = MilkyBleHelper.getInstance(context);
		} else {
			bleServer = RestonHelper.getInstance(context);
		}
		bleServer.removeAllBleStateChangedListener();
		appDeviceServerImpi = AppDeviceServerImpi.getInstance(context);
		loginPref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	/**
	 * Swaps helpers only when the current one is of the other class, so repeated calls for the
	 * same family keep the helper and its listeners; a swap clears the new helper's listeners, as
	 * the constructor does.
	 */
	public void setDeviceType(short deviceType) {
		this.deviceType = deviceType;

		if (deviceType == 10) {
			if (!(bleServer instanceof MilkyBleHelper)) {
				bleServer = MilkyBleHelper.getInstance(context);
				bleServer.removeAllBleStateChangedListener();
			}
		} else {
			if (!(bleServer instanceof RestonHelper)) {
				bleServer = RestonHelper.getInstance(context);
				bleServer.removeAllBleStateChangedListener();
			}
		}
	}

	@Override
	public short getDeviceType() {
		return deviceType;
	}

	@Override
	public String toString() {
		return TAG;
	}

	@Override
	public void ConnAndLogin(String address, int port, String deviceId, SleepCallBack cb) {
		LogUtil.showMsg(TAG + " ConnAndLogin connS:" + getConnState() + ",address:" + address + ",port:" + port
		        + ",dType:" + deviceType + ",deviceId:" + deviceId);
		// 65: already connected
		if (getConnState() == ConnState_Success) {
			if (cb != null) {
				cb.sleepCallBack(0, null);
			}
		} else if (!bleServer.isBluetoothOpen()) {
			if (cb != null) {
				cb.sleepCallBack(256, 768);
			}
		} else if (loginTaskComplete) {
			// Cleared first so that later calls during this attempt, including the reconnect
			// task's, fall into the last branch.
			loginTaskComplete = false;
			this.address = address;
			this.deviceId = deviceId;

			setConnState(Connecting);
			TraceLog.ThreadRemarkAction(TraceLog.LoginDevice, 0);
			if (cb != null) {
				listeners.put(BleServer.ResultCallback.M_LOGIN, cb);
			}
			scaned = false;
			this.port = port;
			if (port == 1) {
				bleScanListener.onBleScanFinish();
			} else if (port == 100) {
				bleServer.scanBleDevice(deviceType, bleScanListener, 30 * 1000);
			} else {
				bleServer.scanBleDevice(deviceType, bleScanListener);
			}
		} else if (cb != null) {
			listeners.put(BleServer.ResultCallback.M_LOGIN, cb);
		}
	}

	@Override
	public void setConnState(byte ConnState) {
		super.setConnState(ConnState);

	}

	@Override
	public void loginDevice(SleepCallBack cb, String pwd) {
	}

	/**
	 * Sends login with a null callback, so no result reaches listeners or moves the connect
	 * sequence forward.
	 */
	public void login(String deviceId) {
		bleServer.login(deviceId, GlobalInfo.userInfo.userId, null);
	}

	@Override
	public void lookRealData(boolean beginSee, short state, SleepCallBack cb) {
		if (state != 0x02) {
			if (beginSee) {
				if (cb != null) {
					listeners.put(BleServer.ResultCallback.M_START_REALTIME_DATA, cb);
				}
				bleServer.startSeeRealtimeData(callback);
			} else {
				if (cb != null) {
					listeners.put(BleServer.ResultCallback.M_STOP_REALTIME_DATA, cb);
				}
				bleServer.stopSeeRealtimeData(callback);
			}
		}
	}

	@Override
	public void realtimeAction(boolean beginColl, SleepCallBack cb) {
		if (beginColl) {
			if (cb != null) {
				listeners.put(BleServer.ResultCallback.M_START_COLLECT, cb);
			}
			bleServer.startCollect(callback);
		} else {
			if (cb != null) {
				listeners.put(BleServer.ResultCallback.M_STOP_COLLECT, cb);
			}
			bleServer.stopCollect(callback);
		}
	}

	@Override
	public void getCollectState(SleepCallBack callBack) {
		if (callBack != null) {
			listeners.put(BleServer.ResultCallback.M_QUERY_DEVICE_STATUS, callBack);
		}
		bleServer.getDeviceStatus(callback);
	}

	@Override
	public boolean connDevice(String address, int port, String deviceId) {
		return false;
	}

	@Override
	public void setRealTimesHandler(Handler handler) {
		bleServer.setRealHandler(handler);
	}

	/**
	 * Only the Milky helper is asked; its reply sets mMilkyNeedReconnect.
	 */
	public void getSleepStatus() {
		if (bleServer instanceof MilkyBleHelper) {
			bleServer.getSleepStatus(callback);
		}
	}

	/**
	 * Ends a running attempt once: removes the timeout, reports 256 to the login callback and sets
	 * ConnState_Err, and a second call in the same attempt does nothing. With the state at
	 * ConnState_Err, a later disconnect event skips its teardown and reconnect.
	 */
	private void loginFail() {
		if (!loginTaskComplete) {
			loginTaskComplete = true;
			mHandler.removeCallbacks(connectTimeoutTask);
			SleepCallBack sleepCallBack = listeners.get(BleServer.ResultCallback.M_LOGIN);
			if (sleepCallBack != null) {
				sleepCallBack.sleepCallBack(256, null);
				listeners.remove(BleServer.ResultCallback.M_LOGIN);
			}
			setConnState(ConnState_Err);
		}
	}

	private static final int MSG_CONNECT = 1;
	private static final int MSG_LOGIN = 2;
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * this object, and the connect, login and timeout steps are serialized there.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_CONNECT:
				String addr = (String) msg.obj;
				LogUtil.showMsg(TAG + " handleMessage connect addr:" + addr);
				bleServer.connectDevice(addr, bleStateChangedListener);
				// The timeout runs 20 s after each connect request. It is removed only when the
				// status result completes login, by loginFail, or by a disconnect during the attempt.
				mHandler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT);
				break;
			case MSG_LOGIN:
				// Prefers the stored device's id over the one given to ConnAndLogin, which the
				// reconnect task passes as null; with an empty id no login is sent, and the
				// attempt ends only by the timeout or a disconnect.
				if (GlobalInfo.userInfo.bleDevice != null) {
					deviceId = GlobalInfo.userInfo.bleDevice.deviceId;
				}
				LogUtil.showMsg(TAG + " handleMessage login deviceId:" + deviceId);
				if (!TextUtils.isEmpty(deviceId)) {
					bleServer.login(deviceId, GlobalInfo.userInfo.userId, callback);
				}
				break;

			default:
				break;
			}
		}
	};
	/**
	 * True while no attempt is running; ConnAndLogin clears it, and the status reply, loginFail or
	 * a disconnect set it back.
	 */
	private boolean loginTaskComplete = true;

	private BleHelper.BleScanListener bleScanListener = new BleHelper.BleScanListener() {
		@Override
		public void onScanStart() {
			LogUtil.showMsg(TAG + " scan ble onScanStart-------------");
		}

		@Override
		public void onBleScan(final BleDevice device) {
			// Locks the listener object, so scan results are matched one at a time.
			synchronized (this) {
				String myDeviceId = null;
				if (GlobalInfo.userInfo.bleDevice != null) {
					// The scanned deviceId is compared with the stored device's deviceName;
					// without a stored device nothing matches, and only onBleScanFinish can move
					// on.
					myDeviceId = GlobalInfo.userInfo.bleDevice.deviceName;
				}

				LogUtil.showMsg(TAG + " scan ble deviceId:" + device.deviceId + ",myDeviceId:"
				        + myDeviceId);
				if (myDeviceId != null && device.deviceId.equals(myDeviceId)) {
					scaned = true;
					bleServer.stopScan();

					// Saves the address under the scanned device's deviceName plus "_address".
					loginPref
					        .edit()
					        .putString(device.deviceName + "_address",
					                device.address).commit();
					TraceLog.ThreadRemarkAction(TraceLog.LoginDevice, 1);
					// The connect is sent 500 ms after the scan stops; scaned is already true, so
					// onBleScanFinish will not also connect.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mHandler.obtainMessage(MSG_CONNECT,
							        device.address).sendToTarget();
						}
					}, 500);

				}
			}
		}

		@Override
		public void onBleScanFinish() {
			LogUtil.showMsg(TAG + " scan ble finish scaned:" + scaned
			        + ",address:" + address);
			if (!scaned) {
				// fall back to the cached address when the scan did not find the device
				if (!TextUtils.isEmpty(address)) {
					TraceLog.ThreadRemarkAction(TraceLog.LoginDevice, 2);
					mHandler.obtainMessage(MSG_CONNECT, address).sendToTarget();
				} else {
					TraceLog.ThreadRemarkAction(TraceLog.LoginDevice, 3);
					loginFail();
				}
			}
		}

	};

	private SharedPreferences loginPref;

	/**
	 * Fires when nothing removed it within CONNECT_TIMEOUT, and fails the attempt through
	 * loginFail.
	 */
	private Runnable connectTimeoutTask = new Runnable() {

		@Override
		public void run() {
			TraceLog.ThreadRemarkAction(TraceLog.ConnBle, 5);
			LogUtil.showMsg(TAG + " login timeout t2:" + System.currentTimeMillis());
			loginFail();
		}
	};

	/**
	 * Drives the steps after connect: a connected state schedules login, and a disconnected state
	 * tears down and may schedule a Milky reconnect.
	 */
	private final BleHelper.BleStateChangedListener bleStateChangedListener = new BleHelper.BleStateChangedListener() {

		@Override
		public void onStateChanged(int state) {
			LogUtil.showMsg(TAG + " onStateChanged state:" + state + ",isMainThread:"
			        + (Looper.myLooper() == Looper.getMainLooper()));
			if (state == BleHelper.STATE_CONNECTED) {
				TraceLog.ThreadRemarkAction(TraceLog.ConnBle, 4);
				// Login is sent 1500 ms after connecting, and for type 10 the same event cancels
				// any pending reconnect.
				mHandler.sendEmptyMessageDelayed(MSG_LOGIN, 1500);
				if (getDeviceType() == 10) {
					mHandler.removeCallbacks(mMilkyReConnectPost);
				}
			} else if (state == BleHelper.STATE_LOW_POWER) {
				// device reports low battery
				Intent intent = new Intent("com.zendario.pelrerex.Device_LowPower");
				context.sendBroadcast(intent);
			} else if (state == BleHelper.STATE_DISCONNECTED) {
				// Skipped after loginFail or any other path that left ConnState_Err, so no
				// teardown or reconnect follows a failed login.
				if (getConnState() != ConnState_Err) {
					closeServer();
					LogUtil.showMsg(TAG + " disconnect cb:"
					        + (listeners.get(BleServer.ResultCallback.M_LOGIN) == null));
					TraceLog.ThreadRemarkAction(TraceLog.ConnBle, 8);
					// A disconnect during an attempt fails the login callback and removes the
					// pending timeout.
					if (!loginTaskComplete) {
						loginTaskComplete = true;
						mHandler.removeCallbacks(connectTimeoutTask);
						SleepCallBack sleepCallBack = listeners.get(BleServer.ResultCallback.M_LOGIN);
						if (sleepCallBack != null) {
							sleepCallBack.sleepCallBack(256,
							        null);
							listeners.remove(BleServer.ResultCallback.M_LOGIN);
						}
					}
					// Clears the cached firmware version so it is read again at the next login.
					if (GlobalInfo.userInfo.bleDevice != null) {
						VersionInfo bleVer = GlobalInfo
						        .getBleVersion(GlobalInfo.userInfo.bleDevice.deviceType);
						bleVer.curVerName = null;
						bleVer.curVerCode = 0;
					}
					bleServer.sendRealTimeData(null);

					// The reconnect is scheduled for every device type, but the task acts only for
					// type 10 while the sleep helper runs. Example: a disconnect with the flag
					// true retries after 30 s, then every 60 s until connected.
					if (mMilkyNeedReconnect) {
						reConnectMilky(30000);
					}
					mMilkyNeedReconnect = true;

				}
			}
		}
	};

	/**
	 * Shared result handler for every helper request: login success chains to the version query,
	 * the version reply chains to the status query, and the status reply finishes a running
	 * attempt; other ids pass their result to the stored callback.
	 */
	private final BleServer.ResultCallback callback = new BleServer.ResultCallback() {
		@Override
		public void onResult(int methodId, Object result) {
			LogUtil.showMsg(TAG + " onResult mid:" + methodId + ",res:" + result
			        + ",cb:" + (listeners.get(methodId) == null)
			        + ",bleServer:" + bleServer);
			if (methodId == BleServer.ResultCallback.M_LOGIN) {
				Boolean res = (Boolean) result;
				if (!res) {
					TraceLog.ThreadRemarkAction(TraceLog.LoginDevice, 7);
					loginFail();
				} else {
					TraceLog.ThreadRemarkAction(TraceLog.LoginDevice, 6);
					bleServer.getDeviceVersion(callback); // 获取版本号
				}
			} else if (methodId == BleServer.ResultCallback.M_GET_DEVICE_VERSION) {
				// The version string is parsed with Float.valueOf, so "1.05" gives 1.05; both
				// forms go to the stored device and are uploaded with its type and id.
				VersionInfo bleVer = GlobalInfo.getBleVersion(getDeviceType());
				if (result != null) {
					String curVer = (String) result;
					bleVer.curVerName = curVer;
					bleVer.curVerCode = Float.valueOf(curVer);

					if (GlobalInfo.userInfo.bleDevice != null) {
						GlobalInfo.userInfo.bleDevice.versionName = curVer;
						GlobalInfo.userInfo.bleDevice.versionCode = bleVer.curVerCode;
						HashMap<String, String> args = new HashMap<String, String>();
						args.put("deviceType",
						        String.valueOf(GlobalInfo.userInfo.bleDevice.deviceType));
						args.put("deviceId",
						        GlobalInfo.userInfo.bleDevice.deviceId);
						args.put("deviceVersion",
						        GlobalInfo.userInfo.bleDevice.versionName);
						UploadDeviceVersionTask task = new UploadDeviceVersionTask(
						        args);
						task.execute();
					}
				} else {
					// A null version clears the cache, but the chain still goes on to the status
					// query, so login can succeed without a version.
					bleVer.curVerName = null;
					bleVer.curVerCode = 0;
				}

				LogUtil.showMsg(TAG + " getVersion dType:" + deviceType
				        + ",ver:" + bleVer);
				SleepCallBack verCB = listeners.get(methodId);
				if (verCB != null) {
					listeners.remove(methodId);
					verCB.sleepCallBack(result == null ? 256 : 0, result);
				}
				bleServer.getDeviceStatus(callback); // 获取设备状态
			} else if (methodId == BleServer.ResultCallback.M_QUERY_DEVICE_STATUS) {// 获取设备状态
				int status = (Integer) result;

				// The status is narrowed to a byte before it is stored as the collect state.
				setCollectState((byte) status, true);
				// 设置实时数据频率
				SleepUtil.setRealTimeFrequency(OnlyRODeviceServerImpi.this);

				// The only place an attempt succeeds: the timeout is removed, the state becomes
				// success and the login callback gets 0.
				if (!loginTaskComplete) {
					loginTaskComplete = true;
					mHandler.removeCallbacks(connectTimeoutTask);
					setConnState(ConnState_Success);
					SleepCallBack loginCB = listeners.get(BleServer.ResultCallback.M_LOGIN);
					if (loginCB != null) {
						listeners.remove(BleServer.ResultCallback.M_LOGIN);
						loginCB.sleepCallBack(0,
						        null);
					}
				}
				SleepCallBack sleepCallBack = listeners.get(methodId);
				if (sleepCallBack != null) {
					listeners.remove(methodId);
					sleepCallBack.sleepCallBack(
					        status, null);
				}

				// While port is 100, each status reply also asks a Milky helper for its sleep
				// status.
				if (port == 100) {
					getSleepStatus();
				}
			} else if (methodId == BleServer.ResultCallback.M_START_REALTIME_DATA) {
				Boolean res = (Boolean) result;

				SleepCallBack sleepCallBack = listeners.get(methodId);
				if (sleepCallBack != null) {
					listeners.remove(methodId);
					sleepCallBack
					        .sleepCallBack(
					                res ? 0
					                        : 256,
					                null);
				}
			} else if (methodId == BleServer.ResultCallback.M_STOP_REALTIME_DATA) {
				Boolean res = (Boolean) result;

				SleepCallBack sleepCallBack = listeners.get(methodId);
				if (sleepCallBack != null) {
					listeners.remove(methodId);
					sleepCallBack
					        .sleepCallBack(
					                res ? 0
					                        : 256,
					                null);
				}
			} else if (methodId == BleServer.ResultCallback.M_START_COLLECT) {
				Boolean res = (Boolean) result;

				SleepCallBack sleepCallBack = listeners.get(methodId);
				if (sleepCallBack != null) {
					listeners.remove(methodId);
					sleepCallBack
					        .sleepCallBack(
					                res ? 0
					                        : 256,
					                res ? context.getString(R.string.Ack_notice_Success)
					                        : context.getString(R.string.Requst_timeOut));
				}
			} else if (methodId == BleServer.ResultCallback.M_STOP_COLLECT) {
				Boolean res = (Boolean) result;

				SleepCallBack sleepCallBack = listeners.get(methodId);
				if (sleepCallBack != null) {
					listeners.remove(methodId);
					sleepCallBack
					        .sleepCallBack(
					                res ? 0
					                        : 256,
					                res ? context.getString(R.string.Ack_notice_Success)
					                        : context.getString(R.string.Requst_timeOut));
				}
			} else if (methodId == BleServer.ResultCallback.M_DOWNLOAD_HISTORY_DATA) {
				// The download reply always reports 0 together with the raw result.
				SleepCallBack sleepCallBack = listeners.get(methodId);
				if (sleepCallBack != null) {
					listeners.remove(methodId);
					sleepCallBack
							.sleepCallBack(0, result);
				}
			} else if (methodId == BleServer.ResultCallback.M_QUERY_HISTORY_RANGE) {
				// A null range reports 256, and anything else reports 0 with the range.
				SleepCallBack sleepCallBack = listeners.get(methodId);
				if (sleepCallBack != null) {
					listeners.remove(methodId);
					sleepCallBack
							.sleepCallBack(
									result == null ? 256 : 0, result);
				}
			} else if (methodId == BleServer.ResultCallback.M_SET_AUTO_START) {
				SleepCallBack sleepCallBack = listeners.get(methodId);
				boolean res = (Boolean) result;
				if (sleepCallBack != null) {
					listeners.remove(methodId);
					sleepCallBack.sleepCallBack(res ? 0
							: 256, null);
				}
			} else if (methodId == BleServer.ResultCallback.M_GET_POWER_STATUS) {
				SleepCallBack sleepCallBack = listeners.get(methodId);
				// Power is parsed from the result's string form, so 80 becomes byte 80, and the
				// callback always gets 0.
				byte power = Byte.valueOf(result.toString());
				if (sleepCallBack != null) {
					listeners.remove(methodId);
					sleepCallBack.sleepCallBack(0, power);
				}
			} else if (methodId == BleServer.ResultCallback.M_GET_SLEEP_STATUS) {
				RealTimeBean bean = (RealTimeBean) result;
				if (bean != null) {
					// A later disconnect reconnects only when neither flag is 1; wake 0 with sleep
					// 1 gives false, so that reconnect is skipped.
					mMilkyNeedReconnect = !(bean.getWakeFlag() == 1 || bean
					        .getSleepFlag() == 1);
					LogUtil.logE("赋值是否需要重连枕扣：" + mMilkyNeedReconnect);
				}
			}
		}
	};

	@Override
	public boolean setLightIntenSity(byte target, byte value, SleepCallBack cb) {
		return false;
	}

	/**
	 * Phone-side implementation that receives the music, alarm and sleep-helper calls.
	 */
	private AppDeviceServerImpi appDeviceServerImpi;

	@Override
	public boolean setVoice(SleepConfig.MusicType musicType, byte value, SleepCallBack cb) {

		return appDeviceServerImpi.setVoice(musicType, value, cb);
	}

	@Override
	public void playMusic(SleepConfig.MusicType musicType, short musicId, byte volume, SleepCallBack cb) {
		appDeviceServerImpi.playMusic(musicType, musicId, volume, cb);
	}

	@Override
	public void stopPlayMusic(SleepConfig.MusicType musicType, short musicId, SleepCallBack cb) {
		appDeviceServerImpi.stopPlayMusic(musicType, musicId, cb);
	}

	public void isMusicPlaying(SleepCallBack cb) {
		appDeviceServerImpi.isMusicPlaying(cb);
	}

	@Override
	public void adjustLightOver(byte target, SleepCallBack cb) {
	}

	@Override
	public void notifyAlarmClock(long alarmIndex, SleepCallBack cb) {
	}

	@Override
	public void notifyAlarmClockOver(long alarmIndex, SleepCallBack cb) {
	}

	@Override
	public void removeAlartClock(long alartID, SleepCallBack cb) {
		appDeviceServerImpi.removeAlartClock(alartID, cb);
	}

	@Override
	public void addSleepHelperConfig(byte min, byte power, short musicType,
	        byte measure, byte opMusic, byte zhiNeng, byte OffType,
	        SleepCallBack cb, byte r, byte g, byte b, byte w) {
		appDeviceServerImpi.addSleepHelperConfig(min, power, musicType, measure,
		        opMusic, zhiNeng, OffType, cb, r, g, b, w);
	}

	@Override
	public void closeServer() {
		super.closeServer();
		bleServer.disconnect();
	}

	public ArrayList<Summary> querySummary(short dType, int startTime,
	        int endTime) {
		return bleServer.querySummary(dType, startTime, endTime);
	}

	public Detail queryDetail(int summaryId, int mask) {
		return bleServer.queryHistoryDetail(summaryId, 0, mask);
	}

	@Override
	public void downHistory(int startTime, int endTime, SleepCallBack callBack) {
		// The reply returns as M_DOWNLOAD_HISTORY_DATA through callback.
		if (callBack != null) {
			listeners.put(BleServer.ResultCallback.M_DOWNLOAD_HISTORY_DATA, callBack);
		}
		bleServer.downloadHistoryData(getDeviceType(), startTime, endTime, callback);
	}

	@Override
	public void getDeviceVersion(String sn, SleepCallBack callBack) {
		// This standalone query also triggers the status query after its reply, as in the login
		// chain.
		if (callBack != null) {
			listeners.put(BleServer.ResultCallback.M_GET_DEVICE_VERSION, callBack);
		}
		bleServer.getDeviceVersion(callback);
	}

	@Override
	public void queryHistoryRange(int startTime, int endTime,
	        SleepCallBack callBack) {
		if (callBack != null) {
			listeners.put(BleServer.ResultCallback.M_QUERY_HISTORY_RANGE, callBack);
		}
		bleServer.queryHistoryRange(startTime, endTime, callback);
	}

	@Override
	public boolean setRealTimeFrequency(int frequency) {

		return bleServer.setRealTimeFrequency(frequency);
	}

	@Override
	public void setRawDataCb(SleepCallBack rawDataCB) {
		bleServer.setRawDataCB(rawDataCB);
	}

	/**
	 * The phone alarm is stored first, and then its vibration part is sent to the device.
	 */
	@Override
	public void addAlarmClockConfig(long id, byte on, byte type,
	        byte vibrate, byte hour, byte min, byte week, byte alartCycle,
	        byte volume, byte suond_type, byte light, byte power,
	        short sound_id, SleepCallBack cb) {
		appDeviceServerImpi.addAlarmClockConfig(id, on, type, vibrate, hour,
		        min, week, alartCycle, volume, suond_type, light, power,
		        sound_id, cb);
		sendAlarmClockConfigSend2BLE(on, type, vibrate, hour, min, week);
	}

	/**
	 * The vibration mode is 0 when the alarm is off and the alarm type otherwise: on 1 with type 2
	 * sends 2.
	 */
	private void sendAlarmClockConfigSend2BLE(byte on, byte type,
	        byte vibrate, byte hour, byte min, byte week) {
		// 负责设置枕扣的闹钟震动（Send2BLE）
		byte vibrateMusic = 0;
		if (on == 0) {
			vibrateMusic = 0;
		} else {
			vibrateMusic = type;
		}

		bleServer.setAlarmTime(on, vibrateMusic, vibrate, hour,
		        min, week);

	}

	public String getDeviceMDIDSync() {
		return bleServer.getDeviceMDIDSync();
	}

	@Override
	public void setRawDataHandler(Handler rawHandler) {
	}

	@Override
	public void actionSleepHelper(byte actionState, byte light, byte music,
	        SleepCallBack cb) {
		appDeviceServerImpi.actionSleepHelper(actionState, light, music, cb);
	}

	@Override
	public void actionSeeRawData(boolean isSee, short deviceType,
	        SleepCallBack cb) {
		if (isSee) {
			bleServer.startSeeRawData(null);
		} else {
			bleServer.stopSeeRawData(null);
		}
	}

	@Override
	public void setAutoMonite(AutoStart data, SleepCallBack callBack,
	        short deviceType) {
		if (callBack != null) {
			listeners.put(BleServer.ResultCallback.M_SET_AUTO_START, callBack);
		}
		// The auto-start reply gives 0 when true and 256 when false.
		bleServer.setAutoStart(data, callback);
	}

	@Override
	public void getDeviceBattery(SleepCallBack cb, short deviceState) {
		if (cb != null) {
			listeners.put(BleServer.ResultCallback.M_GET_POWER_STATUS, cb);
		}
		bleServer.getPowerStatus(callback);
	}

	/**
	 * While the sleep helper is not over, for type 10 and not connected, starts a port-100 attempt
	 * with no address or callback and reschedules itself in 60 s; with no fallback address, a
	 * device the scan misses ends that attempt through loginFail.
	 */
	private Runnable mMilkyReConnectPost = new Runnable() {

		@Override
		public void run() {
			if (!SleepHelperService.isSleepHelperOver()) {
				if (getDeviceType() == 10) {
					if (getConnState() != ConnState_Success) {
						ConnAndLogin(null, 100, null, null);
						reConnectMilky(60000);
					}
				}
			}
		}
	};

	/**
	 * Delay is in milliseconds, and the task runs on mHandler's looper.
	 */
	private void reConnectMilky(int delay) {
		mHandler.postDelayed(mMilkyReConnectPost, delay);
	}

	@Override
	public void removeRealTimeHandler(Handler handler) {
		bleServer.removeRealHandler(handler);
	}

	@Override
	public void stopSetSleepHelp(byte model, byte save, SleepCallBack cb) {
		appDeviceServerImpi.stopSetSleepHelp(model, save, cb);
	}
}
