/*
 * Abstract base for the objects that talk to a sleep device: subclasses implement the device
 * commands, and this class holds the state they share. A connection state (ConnState) reports only
 * real changes to two listeners. A separate bConnState reports every set to the UI. A collect
 * state is mirrored into GlobalInfo.workModel and persisted. Real-time beans are broadcast to a
 * list of Handlers. The device type and id are read from GlobalInfo.userInfo, so that must be set
 * before those methods run. Many optional commands have empty bodies here and never call their
 * callback unless a subclass overrides them.
 */
package com.pelrerex.pro.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.SocketCallBack;
import com.pelrerex.pro.bean.AutoStart;
import com.pelrerex.pro.bean.LongSocketUpdateInfo;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.dao.RemarkTimePreference;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;

import java.util.ArrayList;

public abstract class DeviceServer {
	/**
	 * Evaluated per instance through getClass, so each subclass logs under its own simple name.
	 */
	protected final String TAG = this.getClass().getSimpleName();

	/**
	 * These three codes are used by both ConnState and bConnState, and both start at
	 * ConnState_Err.
	 */
	public static final byte ConnState_Success = 0x41;
	public static final byte Connecting = 0x42;
	public static final byte ConnState_Err = (byte) 0x43;

	public byte getbConnState() {
		return bConnState;
	}

	
	/**
	 * Held in memory only; unlike the monitor start time it is never persisted.
	 */
	private  int beginCollectTime=0;

	

	/**
	 * Stores the start time in whole minutes since the epoch, or 0 when stopping, under a key that
	 * ends with the current user id, so GlobalInfo.userInfo must be non-null.
	 */
	public  void setStartMonitorTime(boolean startMonitor) {
		SharedPreferences sp = SleepApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		if (startMonitor) {
			// Integer division truncates, e.g. 125,000 ms / 60,000 gives 2 minutes.
			long startTimeMinutes=System.currentTimeMillis() / (1000 * 60);
			ed.putLong("start_monitor_time" + GlobalInfo.userInfo.userId, startTimeMinutes);
		} else {
			ed.putLong("start_monitor_time" + GlobalInfo.userInfo.userId, 0);
		}
		// commit writes synchronously and blocks the calling thread until the value is stored.
		ed.commit();
	}
	
	
	public  int getBeginCollectTime() {
		return beginCollectTime;
	}

	public  void setBeginCollectTime(int beginCollectTime) {
		this.beginCollectTime = beginCollectTime;
	}

	/**
	 * 发送给Ui的是否连接状态
	 * */
	public void setbConnState(byte bConnState) {
		this.bConnState = bConnState;
		// Unlike setConnState, this fires on every call, even when the value is unchanged, and
		// passes an empty string as the payload.
		if (bConnStateCB != null) {
			bConnStateCB.sleepCallBack(bConnState, "");
		}
	}

	private byte bConnState = ConnState_Err;

	
	
	/**
	 * Both online flags start true and change only through their setters.
	 */
	private boolean NoxOnline = true;
	private boolean bleOnLine = true;

	public boolean isNoxOnline() {
		return NoxOnline;
	}

	public void setNoxOnline(boolean noxOnline) {
		NoxOnline = noxOnline;
	}

	/**
	 * Protected so subclasses can call it directly; rawConnStateCB receives the same transitions.
	 */
	protected SleepCallBack connStateCB;
	private SleepCallBack rawConnStateCB;

	public void setConnStateCB(SleepCallBack connStateCB) {
		this.connStateCB = connStateCB;
	}

	public void setRawConnStateCB(SleepCallBack rawConnStateCB) {
		this.rawConnStateCB = rawConnStateCB;
	}

	/**
	 * 链接前
	 * */
	protected byte ConnState = ConnState_Err;

	/**
	 * 返回
	 * **/
	public byte getConnState() {
		return ConnState;
	}

	/**
	 * 设置
	 * **/
	public void setConnState(byte ConnState) {
		setConnState(ConnState, true);
	}

	/**
	 * Only a real change is stored, so setting the current value again does nothing. With needCB
	 * false the state changes silently. Each listener receives the new state as the value and 0 as
	 * the payload. The log prints cb:true when connStateCB is missing.
	 */
	public void setConnState(byte ConnState, boolean needCB) {
		LogUtil.showMsg(TAG + " setConnState connS1:" + this.ConnState + ",connS2:" + ConnState
				+ ",needCB:" + needCB + ",cb:" + (connStateCB == null));
		if (this.ConnState != ConnState) {
			this.ConnState = ConnState;
			if (connStateCB != null && needCB) {
				connStateCB.sleepCallBack(ConnState, 0);
			}

			if (rawConnStateCB != null && needCB) {
				rawConnStateCB.sleepCallBack(ConnState, 0);
			}
		}

	}

	/**
	 * The list reference is final; putRealTime broadcasts to every entry and removeRealTimeHandler
	 * takes entries out.
	 */
	protected final ArrayList<Handler> realHandler = new ArrayList<Handler>();

	public abstract void setRealTimesHandler(Handler handlers);

	public abstract void setRawDataHandler(Handler handlers);

	/**
	 * 向实时数据界面返回实时数据
	 * **/
	public void putRealTime(RealTimeBean realTimeBeans) {
		// Each handler gets its own message, with what 3 and the same bean object as obj, which is
		// handled on that handler's thread.
		int size = realHandler.size();
		for (int i = 0; i < size; i++) {
			realHandler.get(i).obtainMessage(3, realTimeBeans).sendToTarget();
		}
	}

	/**
	 * A bleDevice's own type wins. Otherwise a nox gives 2, and with neither present the result is
	 * 0.
	 */
	public short getDeviceType() {
		short deviceType = 0;
		if (GlobalInfo.userInfo.bleDevice != null) {
			deviceType = GlobalInfo.userInfo.bleDevice.deviceType;
		} else if (GlobalInfo.userInfo.nox != null) {
			deviceType = 2;
		}
		return deviceType;
	}

	/**
	 * deviceState 2 selects the nox id and any other value selects the bleDevice id. The result is
	 * null when the chosen device is absent, so callers must handle null.
	 */
	protected byte[] getDeviceId(short deviceState) {
		byte[] deviceId = null;
		if (deviceState == 2) {
			if (GlobalInfo.userInfo.nox != null) {
				LogCustom.e("pz", "-----getDeviceId-----GlobalInfo.userInfo.nox.deviceId:  " + GlobalInfo.userInfo.nox.deviceId);
				deviceId = ByteUtils.Str2Byte(GlobalInfo.userInfo.nox.deviceId);
			}
		} else {
			if (GlobalInfo.userInfo.bleDevice != null) {
				LogCustom.e("pz", "-----getDeviceId-----GlobalInfo.userInfo.bleDevice.deviceId:  " + GlobalInfo.userInfo.bleDevice.deviceId);
				deviceId = ByteUtils.Str2Byte(GlobalInfo.userInfo.bleDevice.deviceId);
			}
		}
		return deviceId;
	}

	protected OnDeviceListener onDeviceLis;
	private SleepCallBack bConnStateCB;

	public void setOnDeviceListener(OnDeviceListener lis) {
		onDeviceLis = lis;
	}

	public void setbConnStateCB(SleepCallBack bConnStateCB) {
		this.bConnStateCB = bConnStateCB;
	}

	public interface OnDeviceListener {

		public void onDeviceStateChange(int state);
	}

	public abstract void setRawDataCb(SleepCallBack cb);

	public abstract void realtimeAction(boolean isOpen, SleepCallBack sleepCB);

	/**
	 * Removes the first equal entry only; a handler that is not in the list is ignored.
	 */
	public void removeRealTimeHandler(Handler handler) {
		if (realHandler.contains(handler))
			realHandler.remove(handler);
	}

	public abstract void addSleepHelperConfig(byte enable, byte musicFlag, short musicId, byte volume, byte light, byte smartOff,
			byte continueTime, SleepCallBack scb, byte red, byte green, byte blue, byte white);

	/**
	 * Optional operations in this class have empty bodies: they do nothing and never invoke the
	 * given callback unless a subclass overrides them.
	 */
	public void queryHistoryRange(int start, int end, SleepCallBack startSleepCB) {

	}

	public abstract void getDeviceVersion(final String deviceId, SleepCallBack cb);

	public abstract void setAutoMonite(AutoStart autoStart, SleepCallBack autoMonitorCb, short deviceType);

	public abstract void downHistory(int start, int end, final SleepCallBack startSleepCB);

	public abstract void loginDevice(SleepCallBack cb, String password);

	public abstract boolean connDevice(String address, int port, String deviceId);

	public abstract void ConnAndLogin(final String address, final int port, final String deviceId, final SleepCallBack cb);

	/**
	 * 关闭连接
	 */
	public void closeServer() {
		// The collect state is reset to -1 without a UI callback. The connection listeners are
		// notified only if the state was not already ConnState_Err.
		setCollectState((byte) -1, false);
		setConnState(DeviceServer.ConnState_Err);
	}

	public abstract void lookRealData(boolean beginSee, short deviceState, final SleepCallBack cb);

	public abstract void actionSeeRawData(boolean isAction, short deviceType, SleepCallBack cb);

	public void updateFireware(LongSocketUpdateInfo.DeviceAndVersion device, SleepCallBack startSleepCB) {

	}

	public void setUpdatingCB(SocketCallBack cb) {
	}

	private SleepCallBack collectCb;
	/**
	 * Starts at -1. Only 1 and 0 are persisted, as true and false.
	 */
	private byte CollectState = -1;

	public byte getCollectState() {
		return CollectState;
	}

	public void setCollectState(byte CollectState, boolean needUiCB) {
		LogUtil.showMsg(TAG + " setCollectState collS1:" + this.CollectState + ",collS2:" + CollectState
				+ ",needUiCB:" + needUiCB);
		// The global work model is updated on every call, even when the state does not change.
		if (GlobalInfo.workModel != null) {
			GlobalInfo.workModel.startSleep = CollectState;
		}
		if (this.CollectState != CollectState) {
			this.CollectState = CollectState;
			// A value other than 1 or 0, such as -1, leaves the saved last sleep state untouched.
			RemarkTimePreference sp = new RemarkTimePreference(SleepApplication.getInstance());
			if (this.CollectState == 1) {
				sp.saveLastSleepState(true);
			} else if (this.CollectState == 0) {
				sp.saveLastSleepState(false);
			}
			// device type 10 gets no UI callback once the sleep helper has finished
			boolean callUi = getDeviceType() == 10 && needUiCB && SleepHelperService.isSleepHelperOver() ? false : needUiCB;
			// The callback receives the state as both the value and the boxed payload. For
			// example, with needUiCB true and device type 3 it fires, but with device type 10
			// after the helper is over it does not.
			if (collectCb != null && callUi) {
				collectCb.sleepCallBack(CollectState, CollectState);
			}
		}
	}

	public void setCollectStateCb(SleepCallBack cb) {
		this.collectCb = cb;
	}

	public void removeCollectStateCb(SleepCallBack cb) {
		this.collectCb = null;
	}

	public void getDeviceBattery(SleepCallBack startSleepCB, short deviceType) {

	}

	public void queryDeviceLine(final String bleId, short deviceType, SleepCallBack cb) {
	}

	/**
	 * Returns false unless a subclass overrides it.
	 */
	public boolean setRealTimeFrequency(int frequency) {
		return false;
	}

	public void onAppExit() {

	}

	public void beginTest(SleepCallBack PhoneTestTip) {

	}

	public void endTest() {

	}

	public boolean isBleOnLine() {
		return bleOnLine;
	}

	public void setBleOnLine(boolean bleOnLine) {
		this.bleOnLine = bleOnLine;
	}

	public void beginSetSleepHelp(byte actionModel, SleepCallBack sleepCB) {

	}

	public void stopSetSleepHelp(byte model, byte save, SleepCallBack sleepCB) {

	}

	public void upateAlarm() {

	}

	public void clockSleepSet(SleepCallBack scb, short deviceType, byte enable, byte startHour, byte startMinute, byte endHour,
			byte endMinute) {

	}

	public abstract void stopPlayMusic(SleepConfig.MusicType musicType, short musicId, SleepCallBack sleepCB);

	public abstract void playMusic(SleepConfig.MusicType musicType, short musicId, byte volume, SleepCallBack playCb);

	public void dayModelSet(byte light, byte model, byte cycleModel, byte r, byte g, byte b, byte w,
			SleepCallBack cb) {

	}

	public void queryLightModelSet(final SocketCallBack cb) {

	}

	public void informNoxLoadMusic(SleepMusic music, SleepConfig.MusicType player, byte type, SleepCallBack cb, short deviceType, Handler handlers) {

	}

	public void lightColorSet(byte colorR, byte colorG, byte colorB, byte coldCololValue, SleepCallBack cb) {

	}

	public abstract void getCollectState(SleepCallBack cb);

	public abstract void actionSleepHelper(byte action, byte light, byte music, SleepCallBack sleepCB);

	public abstract boolean setLightIntenSity(byte target, byte value, SleepCallBack cb);

	public abstract void addAlarmClockConfig(long id, byte enable, byte smart, byte rangeMinutes, byte hour, byte minute, byte weekRepeat,
			byte cycle, byte snoozeMinutes, byte volume, byte light, byte vibrate, short musicId, SleepCallBack addAlarmCb);

	public abstract void notifyAlarmClockOver(long alarmId, SleepCallBack cb);

	public abstract void notifyAlarmClock(long alarmId, SleepCallBack cb);

	public abstract void removeAlartClock(long alarmId, SleepCallBack cb);

	public abstract void adjustLightOver(byte adjustLightModel, SleepCallBack scb);

	public abstract boolean setVoice(final SleepConfig.MusicType music, final byte voice, final SleepCallBack cb);

}
