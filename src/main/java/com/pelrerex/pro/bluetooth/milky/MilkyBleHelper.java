/*
 * Adapts a Bluetooth LE sleep-monitoring device to the BleServer interface. Connection, scan and
 * state calls are passed straight to a shared BleHelper, while device commands are sent as
 * MilkyPacket requests through requestDevice and come back as typed responses. Incoming bytes are
 * framed by an inner listener that gathers them up to a tail marker, then checks and parses the
 * packet. Type-3 packets go into mReceivePacketQueue; type-1 pushes become low-power broadcasts or
 * real-time sleep data. Most commands run on a new thread and report through ResultCallback.
 * History download fetches summaries, then per-record detail in batches, and merges cached
 * start-sleep and alarm-ring minutes into the status flags.
 */
package com.pelrerex.pro.bluetooth.milky;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pelrerex.pro.bean.AutoStart;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.bluetooth.BleHelper.BleDataListener;
import com.pelrerex.pro.bluetooth.BleHelper.BleScanListener;
import com.pelrerex.pro.bluetooth.BleHelper.BleStateChangedListener;
import com.pelrerex.pro.bluetooth.BleServer;
import com.pelrerex.pro.bluetooth.DataPacket;
import com.pelrerex.pro.bluetooth.DataPacket.BasePacket;
import com.pelrerex.pro.bluetooth.DataPacket.MsgResultCodeResponse;
import com.pelrerex.pro.bluetooth.DataPacket.UpdateDetail;
import com.pelrerex.pro.bluetooth.DataPacket.UpdateSummary;
import com.pelrerex.pro.bluetooth.milky.MilkyPacket.MilkyCollectStatusChangeReq;
import com.pelrerex.pro.bluetooth.milky.MilkyPacket.MilkyCollectStatusRsp;
import com.pelrerex.pro.bluetooth.milky.MilkyPacket.MilkyDeviceInfoRsp;
import com.pelrerex.pro.bluetooth.milky.MilkyPacket.MilkyGetDevVerInfoRsp;
import com.pelrerex.pro.bluetooth.milky.MilkyPacket.MilkyHistoryDetail;
import com.pelrerex.pro.bluetooth.milky.MilkyPacket.MilkyHistoryDetailQueryReq;
import com.pelrerex.pro.bluetooth.milky.MilkyPacket.MilkyHistoryDetailQueryRsp;
import com.pelrerex.pro.bluetooth.milky.MilkyPacket.MilkyHistoryQueryReq;
import com.pelrerex.pro.bluetooth.milky.MilkyPacket.MilkyHistoryQueryRsp;
import com.pelrerex.pro.bluetooth.milky.MilkyPacket.MilkyHistorySummary;
import com.pelrerex.pro.bluetooth.milky.MilkyPacket.MilkySetAlarmCfgReq;
import com.pelrerex.pro.bluetooth.milky.MilkyPacket.MilkySetSleepCfgReq;
import com.pelrerex.pro.bluetooth.milky.MilkyPacket.MilkySleepCfgRsp;
import com.pelrerex.pro.bluetooth.milky.MilkyPacket.MilkySleepStatusRsp;
import com.pelrerex.pro.bluetooth.milky.MilkyPacket.MilkyStatusRsp;
import com.pelrerex.pro.bluetooth.milky.MilkyPacket.SleepCfg;
import com.pelrerex.pro.bluetooth.milky.MilkyPacket.WeekBase;
import com.pelrerex.pro.dao.SleepHelperPerference;
import com.pelrerex.pro.server.ClientAnalyzeData;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.utils.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class MilkyBleHelper extends BleServer {

	private BleHelper bleHelper;
	/**
	 * Device notifications may split a packet across several handleData calls, so mReceivePack
	 * lives in the listener and keeps its partly filled buffer between calls.
	 */
	private BleDataListener bleDataListener = new BleDataListener() {
		private MilkyPacket mReceivePack = new MilkyPacket();
		@Override
		public void handleData(byte[] data) {
			for (int i = 0; i < data.length; i++) {
				// 缓冲区已满
				if (!mReceivePack.buffer.hasRemaining()) {
					mReceivePack.buffer.get();
				}
				mReceivePack.buffer.put(data[i]);

				// 检测包尾
				if (mReceivePack.buffer.position() >= 4 && 
						(mReceivePack.buffer.getInt(mReceivePack.buffer.position() - 4) == MilkyPacket.TAIL)) {
					// When the last four bytes read as an int equal MilkyPacket.TAIL (in the
					// buffer's byte order), the limit is set to the current position so check and
					// parse see exactly this frame's bytes.
					mReceivePack.buffer.limit(mReceivePack.buffer.position());
					// 校验数据
					if (mReceivePack.check()) {
						// 解析数据
						if (mReceivePack.parse(mReceivePack.buffer)) {
							// Packets with head type 3 are handed to the inherited receive queue.
							// Packets with head type 1 are handled here and never queued; any
							// other type is dropped.
							if (mReceivePack.head.type == 3) {
								mReceivePacketQueue.offer(mReceivePack);
							} else  if (mReceivePack.head.type == 1){
								// The low 16 bits of status are read as the battery level. At 10
								// or below a broadcast goes out, so 8 triggers it and 11 does not.
								if (mReceivePack.msg.type == 64) {//查询设备电量
									MilkyPacket.MilkyStatusRsp deviceStatus = (MilkyPacket.MilkyStatusRsp) mReceivePack.msg.content;
									if (deviceStatus != null) {
										int powerStatus = deviceStatus.status & 0xFFFF;
										if (powerStatus <= 10) {
											Intent intent = new Intent("com.zendario.pelrerex.Device_LowPower");
											mContext.sendBroadcast(intent);
										}
									}
								} else if (mReceivePack.msg.type == 65) {//睡眠状态
									// The same RealTimeBean shape (device state 10) is built by
									// getSleepStatus, so pushed and queried sleep states reach
									// sendRealTimeData alike.
									MilkyPacket.MilkySleepStatusRsp status = (MilkyPacket.MilkySleepStatusRsp) mReceivePack.msg.content;
									if (status != null) {
										RealTimeBean realTimeBean = new RealTimeBean();
										realTimeBean.setSleepFlag(status.sleepStatus);
										realTimeBean.setWakeFlag(status.wakeupStatus);
										realTimeBean.setDeviceState((short) 10);
										sendRealTimeData(realTimeBean);
									}
								}
							}
						}
					}
					// A new packet is started after every tail, whether check or parse passed or
					// not. A bad frame is therefore discarded, and a queued packet is never
					// written to again.
					newReceivePack();
				}
			}
		}

		// Replaces the packet and gives it a fresh head object.
		private void newReceivePack() {
			mReceivePack = new MilkyPacket();
			mReceivePack.head = new MilkyPacket.MilkyPacketHead();
		}
	};
	/**
	 * Minute-based timestamps loaded lazily from SleepHelperPerference by queryHistoryDetail.
	 * downloadHistoryData sets both lists to null so the next query reloads them.
	 */
	private List<Integer> mStartSleepTimestaps;
	private List<Integer> mClockRingTimestaps;

	/**
	 * Set once under the mLock monitor with a double null check; volatile makes the finished
	 * object visible to other threads.
	 */
	private static volatile MilkyBleHelper instance;
	private static final String TAG = MilkyBleHelper.class.getSimpleName();
	private static final byte[] mLock = new byte[0];
	private Context mContext;

	private MilkyBleHelper(Context context) {
		bleHelper = BleHelper.getInstance(context);
		mContext = context;
	}

	/**
	 * Only the first caller's context is kept; contexts passed to later calls are ignored.
	 */
	public static MilkyBleHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (mLock) {
				if (instance == null) {
					instance = new MilkyBleHelper(context);
				}
			}
		}
		return instance;
	}

	@Override
	public BleHelper getBleHelper() {
		return bleHelper;
	}

	@Override
	public int getBleState() {
		return bleHelper.getBleState();
	}

	@Override
	public boolean isBluetoothOpen() {
		return bleHelper.isBluetoothOpen();
	}

	/**
	 * Clears packets left from an earlier link and installs the framing listener before
	 * connecting, so stale responses are not taken for new ones.
	 */
	@Override
	public void connectDevice(String deviceMac, BleStateChangedListener bleStateChangedListener) {
		mReceivePacketQueue.clear();
		bleHelper.setBleDataListener(bleDataListener);
		bleHelper.connectDevice(deviceMac, bleStateChangedListener);
	}

	@Override
	public void removeAllBleStateChangedListener(){
		bleHelper.removeAllBleStateChangedListener();
	}

	@Override
	public void disconnect() {
		bleHelper.disconnect();
	}

	@Override
	public void scanBleDevice(short deviceType, BleScanListener bleScanListener) {
		// Uses a 5 second default scan timeout.
		scanBleDevice(deviceType, bleScanListener, 5 * 1000);
	}

	@Override
	public void scanBleDevice(short deviceType, BleScanListener bleScanListener, int millisTimeout) {
		bleHelper.scanBleDevice(deviceType, millisTimeout, bleScanListener);
	}

	@Override
	public void stopScan() {
		bleHelper.stopScan();
	}

	/**
	 * The sequence byte comes from DataPacket.PacketHead's shared counter; the body carries the
	 * command id and content, and fill stamps source and sequence into the header.
	 */
	@Override
	public MilkyPacket buildDataPacket(byte btSrc, byte btCmdId, BasePacket packCon) {
		byte btSeq = DataPacket.PacketHead.getSenquence();
		MilkyPacket packet = new MilkyPacket();
		packet.msg = new MilkyPacket.MilkyPacketBody(btCmdId, packCon);
		packet.fill(btSrc, btSeq);
		return packet;
	}

	/**
	 * Sends command 34 with the validate byte and every other field set to 0.
	 */
	private void clearAlarmTime() {
		setAlarmTime((byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
	}
	
	@Override
	public void login(final String deviceId, final int memberId, final ResultCallback callback) {
		// An empty deviceId or a zero memberId returns without ever calling the callback.
		if (TextUtils.isEmpty(deviceId)) {
		} else if (memberId == 0) {
		} else {
			// 发送登录指令
			if (checkConnect(callback, ResultCallback.M_LOGIN, false)) {
				// The whole login sequence runs on one worker thread and reports a single result
				// at the end.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// 设置设备用户信息
						boolean result = false;
						MilkyPacket.MilkySetUserCfgReq userReq = new MilkyPacket.MilkySetUserCfgReq(memberId);
						MilkyPacket.MilkyUserCfgRsp rsp = null;
						// Up to 6 attempts of command 32, sleeping 100 ms after each null
						// response.
						for (int i = 0; i < 6; i++) {
							rsp = (MilkyPacket.MilkyUserCfgRsp) requestDevice((byte) 32, userReq);
							if (rsp != null) {
								break;
							} else {
								SystemClock.sleep(100);
							}
						}
						LogUtil.showMsg(TAG + " login rsp:" + (rsp == null));
						// Login counts as successful only when a response arrives with code 0.
						result = ((rsp != null) && (rsp.btRspCode == 0));
						if (result) {// 登陆成功进行时间同步
							// The time-sync result is only logged; like the auto-start and alarm
							// steps below, it does not change the login result.
							boolean res = syncTime();
							LogUtil.showMsg(TAG + " syncTime res:" + res);

							// 只同步定时启动设置和一个闹钟设置
							if (null != GlobalInfo.userInfo.bleDevice) {
								setAutoStart(GlobalInfo.userInfo.bleDevice.autoStart, null);
							}
							// Only the first clock in GlobalInfo.clocks is sent to the device.
							// With no clocks, the device alarm is cleared.
							if (GlobalInfo.clocks.size() > 0) {
								SmartClock clock = GlobalInfo.clocks.get(0);
								setAlarmTime((byte) 1, (byte) 1, clock.remindTimeRange,
										clock.hour, clock.minute, SleepUtil.getWeekRepeat(clock.repeat));
							} else {
								clearAlarmTime();
							}
						} else {
							// A failed login drops the link before the callback reports false.
							disconnect();
						}
						callbackResult(callback, ResultCallback.M_LOGIN, result);
					}
				}).start();
			}
		}
	}

	@Override
	public void logout(ResultCallback callback) {
		// 不发送登出指令
	}

	/**
	 * Runs syncTime on a worker thread and reports its boolean result.
	 */
	public void setTimeSync(final ResultCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result = syncTime();
				callbackResult(callback, ResultCallback.M_SET_TIME_SYNC, result);
			}
		}).start();
	}

	private boolean syncTime() {
		if (!checkConnect()) {
			return false;
		}

		// Current time in whole seconds since the epoch, truncated to int.
		int ulTimestamp = (int) (System.currentTimeMillis() / 1000);
		TimeZone tz = TimeZone.getDefault();
		// Raw offset in seconds, without daylight saving; for example, UTC+8 gives 28800.
		int nTimezone = tz.getRawOffset() / (1000);
		byte btCalendarStatus = 0;
		int nCalendarTime = 0;
		// 使用默认值
		MilkyPacket.MiklySetTimeSyncReq req = new MilkyPacket.MiklySetTimeSyncReq(ulTimestamp, nTimezone,
				btCalendarStatus, nCalendarTime);
		DataPacket.MsgResultCodeResponse rsp = null;
		// Up to 6 attempts of command 16, with 20 ms sleeps between null responses.
		for (int i = 0; i < 6; i++) {
			rsp = (DataPacket.MsgResultCodeResponse) requestDevice((byte) 16, req);
			if (rsp != null) {
				break;
			} else {
				SystemClock.sleep(20);
			}
		}
		return rsp != null && rsp.retCode == 0;
	}

	@Override
	public void getDeviceStatus(ResultCallback callback) {
		if (checkConnect(callback, ResultCallback.M_QUERY_DEVICE_STATUS, -1)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					int status = -1;
					// Command 66 is sent with no body. On code 0 the device's current collection
					// start time and duration are saved in shared preferences, keyed by the user
					// id.
					MilkyPacket.MilkyCollectStatusRsp rsp = (MilkyCollectStatusRsp) requestDevice((byte) 66);
					if (rsp != null && rsp.retCode == 0) {
						status = rsp.status;
						SleepApplication application = SleepApplication.getInstance();
						Editor editor = application.mSp.edit();
						LogUtil.logE("设备上一次采集的开始时间为："+rsp.startTime+"----持续时间为："+rsp.countTime);
						
						editor.putInt("sp_key_milky_now_collect_starttime"+GlobalInfo.userInfo.userId,rsp.startTime);
						editor.putInt("sp_key_milky_now_collect_counttime"+GlobalInfo.userInfo.userId,rsp.countTime);
						// commit writes synchronously, which is acceptable because this runs on a
						// worker thread.
						editor.commit();
					}
					callbackResult(callback, ResultCallback.M_QUERY_DEVICE_STATUS, status);
				}
			}).start();
		}
	}

	@Override
	public void getDeviceVersion(ResultCallback callback) {
		if (checkConnect(callback, ResultCallback.M_GET_DEVICE_VERSION, null)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String version = null;
					MilkyPacket.MilkyGetDevVerInfoRsp rsp = (MilkyGetDevVerInfoRsp) requestDevice((byte) 18);
					if (rsp != null && rsp.btRspCode == 0) {
						// Splits the numeric code into major and two-digit minor parts: 123 gives
						// "1.23" and 105 gives "1.05".
						version = String.format("%d.%02d", rsp.usVerCode / 100, rsp.usVerCode % 100);
					}
					callbackResult(callback, ResultCallback.M_GET_DEVICE_VERSION, version);
				}
			}).start();
		}
	}

	@Override
	public String getDeviceMDIDSync() {
		String deviceId = null;
		if (checkConnect()) {
			MilkyDeviceInfoRsp rsp = (MilkyDeviceInfoRsp) requestDevice((byte) 17);
			if (rsp != null) {
				// Decodes the id bytes with the default charset; trim also strips trailing NUL
				// padding, since it removes every char at or below a space.
				deviceId = new String(rsp.xDeviceInfo.xDeviceId).trim();
			}
		}
		return deviceId;

	}

	@Override
	public void closeLowPowerWarn(ResultCallback callback) {

	}

	@Override
	public void getPowerStatus(ResultCallback callback) {
		queryStatus(callback, ResultCallback.M_GET_POWER_STATUS, (byte) 64);
	}

	/**
	 * Sends a body-less query of the given type and expects a MilkyStatusRsp. It reports status,
	 * or -1 when there is no response or a nonzero code.
	 */
	public void queryStatus(final ResultCallback callback, final int callbackFlag, final byte queryMsgType) {
		if (checkConnect(callback, callbackFlag, -1)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					MilkyStatusRsp rsp = (MilkyStatusRsp) requestDevice(queryMsgType);
					int status = -1;
					if (rsp != null && rsp.retCode == 0) {
						status = rsp.status;
					}
					callbackResult(callback, callbackFlag, status);
				}
			}).start();
		}
	}

	@Override
	public void getSleepStatus(ResultCallback callback) {
		// When not connected, the callback fires synchronously on the caller's thread with null;
		// the callback is used directly, so it must not be null.
		if (!checkConnect()) {
			callback.onResult(ResultCallback.M_GET_SLEEP_STATUS, null);
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// A successful query is also forwarded to sendRealTimeData, like a pushed
					// sleep status.
					MilkySleepStatusRsp rsp = (MilkyPacket.MilkySleepStatusRsp) requestDevice((byte) 65);
					if (rsp != null) {
						RealTimeBean realTimeBean = new RealTimeBean();
						realTimeBean.setSleepFlag(rsp.sleepStatus);
						realTimeBean.setWakeFlag(rsp.wakeupStatus);
						realTimeBean.setDeviceState((short) 10);
						sendRealTimeData(realTimeBean);
						callback.onResult(ResultCallback.M_GET_SLEEP_STATUS, realTimeBean);
					} else {
						callback.onResult(ResultCallback.M_GET_SLEEP_STATUS, null);
					}
				}
			}).start();
		}
	}

	@Override
	public void setAlarmTime(byte alartOFF, byte validate, byte autoMove, byte hourOfDay, byte minute, byte cRepeat) {
		if (checkConnect()) {
			LogUtil.logE(String.format(TAG + "设置闹钟--->alartOFF:%x,autoMove:%x,hourOfDay:%x,minute:%x", alartOFF, autoMove, hourOfDay, minute));
			MilkySetAlarmCfgReq cfg = new MilkySetAlarmCfgReq();
			// alartOFF goes into the validate field and autoMove into offset. cRepeat is a weekday
			// mask parsed by WeekBase, and the response to command 34 is ignored.
			cfg.validate = alartOFF;
			cfg.offset = autoMove ;
			cfg.hour = hourOfDay;
			cfg.min = minute;
			WeekBase wb = new WeekBase();
			wb.parse(cRepeat);
			cfg.xWeek = wb;
			
			// Runs on the caller's thread; login calls it from its worker thread.
			requestDevice((byte) 34, cfg);
		}
	}

	@Override
	public void setAutoStart(final AutoStart autoStart, final ResultCallback callback) {
		if (checkConnect(callback, ResultCallback.M_SET_AUTO_START, false)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					WeekBase week = new WeekBase();
					// repeat must hold at least 7 entries, Monday through Sunday, where 1 marks an
					// active day.
					week.bMON = autoStart.repeat[0] == 1;// 查看是否重复
					week.bTUE = autoStart.repeat[1] == 1;
					week.bWED = autoStart.repeat[2] == 1;
					week.bTHU = autoStart.repeat[3] == 1;
					week.bFRI = autoStart.repeat[4] == 1;
					week.bSTA = autoStart.repeat[5] == 1;
					week.bSUN = autoStart.repeat[6] == 1;

					// The window starts 1 h 30 min before the auto-start time, with borrow and
					// wrap. For 00:10, minute -20 becomes 40 and hour -2 becomes 22, giving 22:40.
					int sleepMin = autoStart.minute - 30;// 提前30min睡眠时间
					int sleepHour = autoStart.hour - 1;// 提前1Hour睡眠时间
					// Adds 90 to getSleepTime(), the same 90 minutes the start was moved earlier.
					int keepLength = autoStart.getSleepTime() + 90;
					if (sleepMin < 0) {
						sleepMin = sleepMin + 60;
						sleepHour = sleepHour - 1;
					}
					if (sleepHour < 0) {
						sleepHour = 24 + sleepHour;
					}

					// Hour and minute are narrowed to bytes and the length to a short for the
					// packet fields.
					SleepCfg cfg = new SleepCfg((byte) (sleepHour & 0xFF), (byte) (sleepMin & 0xFF), (short) (keepLength & 0xFFFF),
							week);
					MilkyPacket.MilkySetSleepCfgReq sleepReq = new MilkySetSleepCfgReq(cfg);
					MilkySleepCfgRsp rsp = (MilkySleepCfgRsp) requestDevice((byte) 33, sleepReq);
					boolean result = ((rsp != null) && (rsp.btRspCode == 0));
					callbackResult(callback, ResultCallback.M_SET_AUTO_START, result);
				}
			}).start();
		}
	}

	@Override
	public boolean setRealTimeFrequency(int frequency) {
		return false;
	}

	@Override
	public void startSeeRealtimeData(ResultCallback callback) {
		// Reports success without contacting the device.
		callbackResult(callback, ResultCallback.M_START_REALTIME_DATA, true);
	}

	@Override
	public void stopSeeRealtimeData(ResultCallback callback) {
	}

	@Override
	public void startCollect(final ResultCallback callback) {
		// 不向设备发送开始采集指令，直接回调成功
		callbackResult(callback, ResultCallback.M_START_COLLECT, true);
	}

	@Override
	public void stopCollect(final ResultCallback callback) {
		if (checkConnect(callback, ResultCallback.M_STOP_COLLECT, false)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					boolean result = false;
					MilkyCollectStatusChangeReq req = new MilkyCollectStatusChangeReq();
					req.status = 0;
					MsgResultCodeResponse rsp =
							(MsgResultCodeResponse) requestDevice((byte) 48, 5 * 1000);
					// Command 48 waits up to 5 seconds; success needs a response with code 0.
					result = rsp != null && rsp.retCode == 0;
					LogUtil.logTemp("纽扣结束采集返回："+result);
					LogUtil.logE("纽扣结束采集返回："+result);
					callbackResult(callback, ResultCallback.M_STOP_COLLECT, result);
				}
			}).start();
		}
	}

	@Override
	public void startSeeRawData(ResultCallback callback) {
	}

	@Override
	public void stopSeeRawData(ResultCallback callback) {
	}
	
	@Override
	public void queryHistoryRange(int currentTime, int limitTime, ResultCallback callback) {

	}

	@Override
	public void downloadHistoryData(final short deviceType, final int startTime, final int endTime, final ResultCallback callback) {
		if (checkConnect()) {
			// code is -1 when querySummary returns null (no connection or no response); otherwise
			// it is the number of filtered summaries, and both cases are traced.
			new Thread() {
				public void run() {
					int code = -1;
					ArrayList<Summary> summarys = querySummary(deviceType, startTime, endTime);
					if (summarys == null) {
						code = -1;
					} else {
						code = summarys.size();
					}

					if (code == -1) {
						TraceLog.LogAction(TraceLog.SummQuery, 0);
					} else if (code > -1) {
						TraceLog.LogAction(TraceLog.SummQuery, 1);
						TraceLog.LogAction(TraceLog.HistorySize, code);
					}
					int resultSize = 0;
					if (code > 0) {
						ClientAnalyzeData analyzeData = new ClientAnalyzeData();
						for (int i = 0; i < code; i++) {
							Summary summ = summarys.get(i);
							// Each session's detail is read from index 0 for recordCount records,
							// then analysed and uploaded; resultSize counts sessions whose upload
							// returned true.
							Detail detail = queryHistoryDetail(summ.getStartTime(), 0, summ.getRecordCount());
							boolean result = analyzeData.milkyAnalysDataAndUpdate2Server(summ, detail.getBreathRate(), detail.getHeartRate(),
									detail.getStatus());
							if (result) {
								resultSize++;
							}
						}
						//把开始睡眠和闹钟的标志时间点的缓存清空
						SleepHelperPerference.clearFlagTimestaps("CLICK_STARTSLEEP_TIMESTEP");
						SleepHelperPerference.clearFlagTimestaps("CLOCK_RING_TIMESTEP");
						// Nulling the in-memory lists makes the next queryHistoryDetail reload
						// them from the now-cleared preferences.
						mClockRingTimestaps = null;
						mStartSleepTimestaps = null;
						
					}
					// The callback gets the number of sessions uploaded, 0 when there were none.
					callbackResult(callback, ResultCallback.M_DOWNLOAD_HISTORY_DATA, resultSize);
				}
			}.start();
		} else {
			// Without a connection the callback gets -1 at once, on the caller's thread.
			callbackResult(callback, ResultCallback.M_DOWNLOAD_HISTORY_DATA, -1);
		}
	}
	
	@Override
	public void getHistoryDataList(int startTime, int endTime, int timeout, ResultCallback callback) {

	}

	@Override
	public void queryHistoryDetail(final int startTime, final int startIndex, final int count, final int timeout, final ResultCallback callback) {
		if (!checkConnect()) {
			callbackResult(callback, ResultCallback.M_QUERY_HISTORY_DETAIL, null);
		} else {
			// The callback is invoked directly on the worker thread, so it must not be null.
			new Thread() {
				public void run() {
					Detail detail = queryHistoryDetail(startTime, startIndex, count);
					callback.onResult(ResultCallback.M_QUERY_HISTORY_DETAIL, detail);
				}
			}.start();
		}
	}

	@Override
	public Detail queryHistoryDetail(final int startTime, final int startIndex, int count) {
		if(null == mStartSleepTimestaps){
			mStartSleepTimestaps = SleepHelperPerference.getFlagTimestaps("CLICK_STARTSLEEP_TIMESTEP");
		}
		if(null == mClockRingTimestaps){
			mClockRingTimestaps = SleepHelperPerference.getFlagTimestaps("CLOCK_RING_TIMESTEP");
		}
		// Batches of 100 records. For count 250 the offsets are 0, 100 and 200, the last asking
		// for 50. For count 200, exact division moves the remainder into a full final batch,
		// giving offsets 0 and 100. Count 0 still sends one request but stores nothing.
		int reqCount = 100;
		int loopCount = count / reqCount;
		int lastCount = count % reqCount;
		if (lastCount == 0 && loopCount > 0) {
			// 正好整除时，最后一批为完整的一批
			loopCount--;
			lastCount = reqCount;
		}
		// Arrays start at zero, so records from failed batches or null entries stay 0.
		int[] breaths = new int[count];
		int[] heartRates = new int[count];
		int[] status = new int[count];
		int startIndexOffset = 0;
		boolean hadGotClockRingFlag = false;//该批数据是否取得闹钟标志
		for (int i = 0; i <= loopCount; i++) {
			startIndexOffset = i * reqCount;
			if (i == loopCount && lastCount != 0) {
				reqCount = lastCount;
			}
			// The offset is narrowed to a short and the count to a byte; 100 fits in a byte.
			MilkyHistoryDetailQueryReq req = new MilkyHistoryDetailQueryReq(startTime, (short) (startIndexOffset & 0xFFFF), (byte) (reqCount & 0xFF));
			MilkyHistoryDetailQueryRsp rsp = (MilkyHistoryDetailQueryRsp) requestDevice((byte) 81, req);
			if (rsp != null && rsp.retCode == 0) {
				MilkyHistoryDetail[] detail = rsp.responseMsg;
				if(null != detail){// 偶尔会收到内容为空的详情数据
					// Record index k is matched against the cached lists at minute startTime/60 +
					// k.
					int startTimeMins = startTime / 60;
					// Clamps to the requested, received and remaining counts so writes stay inside
					// the arrays.
					int recvCount = Math.min(reqCount, Math.min(detail.length, count - startIndexOffset));
					for (int j = 0; j < recvCount; j++) {
						MilkyHistoryDetail milkyHistoryDetail = detail[j];
						if (milkyHistoryDetail == null) {
							continue;
						}
						breaths[startIndexOffset + j] = milkyHistoryDetail.breathRate;
						heartRates[startIndexOffset + j] = milkyHistoryDetail.heartRate;

						int timestap = startTimeMins+startIndexOffset+j;
						boolean containsTimestap = mStartSleepTimestaps.contains(timestap);
						boolean containsColckRingTimestap = mClockRingTimestaps.contains(timestap);
						// The device's low byte of status is kept; bit 4 marks a cached
						// start-sleep minute and bit 8 a cached alarm-ring minute.
						int flag = milkyHistoryDetail.statusFlag & 0xFF;
						if(containsTimestap){//在开始睡眠标记列表包含
							flag |= 4;
						}
						if(containsColckRingTimestap){//在闹钟标志列表包含
							flag |= 8;
							LogUtil.logE("加入闹钟flag---时间戳："+timestap+"----flag值："+flag);
							LogUtil.logTemp("加入闹钟flag---时间戳："+timestap+"----flag值："+flag);
							hadGotClockRingFlag = true;//取得了闹钟标志
						}
						// 最后一条数据之后仍没有找到闹钟标志，就在之后30分钟内查找，找到则把闹钟标记加到最后一条数据上
						if(j==recvCount-1 && i==loopCount && !hadGotClockRingFlag){//是最后一条数据，还没拿到过标志
							// Runs only on the session's final record and only if no alarm mark
							// was found in any batch. If the last record is minute M and an alarm
							// is cached at M+12, the last record gets bit 8.
							for (int j2 = 0; j2 < 30; j2++) {
								timestap++;
								boolean containsColckRingTimestap2 = mClockRingTimestaps.contains(timestap);
								if(containsColckRingTimestap2){//在闹钟标志列表包含
									flag |= 8;
									LogUtil.logE("延长判读加入闹钟flag---时间戳："+timestap+"----flag值："+flag);
									LogUtil.logTemp("延长判读加入闹钟flag---时间戳："+timestap+"----flag值："+flag);
									break;
								}
							}
						}
						status[startIndexOffset + j] = flag;
					}
				}else{
					LogUtil.logE("这条数据又给我返回空的内容，内容在下面");
					// The raw response buffer is logged when the detail array is null.
					LogUtil.logByteBuffer(rsp.buffer);
				}
			} else {
				LogUtil.logE("这条数据返回空的");
			}
		}
		LogUtil.logE("statusFlag:" + Arrays.toString(status));

		Detail detail = new Detail();
		detail.setBreathRate(breaths);
		detail.setHeartRate(heartRates);
		detail.setStatus(status);
		return detail;
	}

	@Override
	public boolean sendUpdateDetail(UpdateDetail updateDetail, int timeout, int maxExecuteNum) {
		boolean isSuccess = false;
		for (int k = 0; k < maxExecuteNum; k++) {
			if (sendUpdateDetail(updateDetail, timeout) == 16) {
				isSuccess = true;
				break;
			} else {
				SystemClock.sleep(100);
			}
		}
		return isSuccess;
	}

	/**
	 * Returns 16 when command 83 is answered with code 0, and 32 otherwise, including when not
	 * connected.
	 */
	private int sendUpdateDetail(UpdateDetail updateDetail, int timeout) {
		int milkyCode = 32;
		if (checkConnect()) {
			MsgResultCodeResponse resp = (MsgResultCodeResponse) requestDevice((byte) 83, updateDetail, timeout);
			if (resp != null && resp.retCode == 0) {
				milkyCode = 16;
			}
		}
		return milkyCode;
	}

	@Override
	public ArrayList<Summary> querySummary(short deviceType, int startTime, int endTime) {
		ArrayList<Summary> summaryList = null;
		if (checkConnect()) {
			MilkyHistoryQueryReq req = new MilkyPacket.MilkyHistoryQueryReq(startTime, endTime);
			LogUtil.logE(TAG+"---查询历史数据"+startTime+"--->" + endTime);
			MilkyHistoryQueryRsp rsp = (MilkyHistoryQueryRsp) requestDevice((byte) 80, req);
			if(null != rsp){
				MilkyHistorySummary[] milkyHistorys = rsp.responseMsg;
				int len = milkyHistorys == null ? 0 : milkyHistorys.length;
				summaryList = new ArrayList<Summary>(len);
	
				int srcTime = (int) (System.currentTimeMillis() / 1000);
				for (int i = 0; i < len; i++) {
					// Drops sessions that started more than 360 days (31,104,000 seconds) ago.
					if(milkyHistorys[i].startTime < srcTime-60*60*24*360){//过滤掉超过360天的旧数据
						continue;
					}
					// Sessions must hold more than 180 records to be kept.
					if(milkyHistorys[i].recordCount <= 180){//记录条数不超过180的忽略掉
						LogUtil.logE("过滤掉又一个没到180分钟的数据,开始时间："+milkyHistorys[i].startTime+"----持续时间："+(int)milkyHistorys[i].recordCount);
						continue;
					}

					Summary summ = new Summary();
					summ.setSource(deviceType);
					summ.setMemberId(SleepApplication.getInstance().getCurrentUserMemberID());
					// Requires GlobalInfo.userInfo.bleDevice to be set.
					summ.setDeviceId(GlobalInfo.userInfo.bleDevice.deviceId);
					summ.setStartTime(milkyHistorys[i].startTime);
	
					summ.setTimezone(TimeUtill.GetTimeZone());
					summ.setRecordCount(milkyHistorys[i].recordCount);
					summ.setTimeStep(milkyHistorys[i].timeStep);
					summ.setStopMode(milkyHistorys[i].stopMode);
					
					
					summaryList.add(summ);
				}
				LogUtil.logE(TAG+"---下载历史数据，返回概要条数："+summaryList.size());
			}else{
				LogUtil.showMsg(TAG+"---下载历史数据，返回概要MilkyHistoryQueryRsp为空");
			}

		}
		return summaryList;
	}

	@Override
	public boolean sendUpdateSummary(UpdateSummary summary, int timeout, int maxExecuteNum) {
		boolean isSuccess = false;
		for (int k = 0; k < maxExecuteNum; k++) {
			if (sendUpdateSummary(summary, timeout) == 16) {
				isSuccess = true;
				break;
			} else {
				SystemClock.sleep(100);
			}
		}
		return isSuccess;
	}

	/**
	 * Returns 18 when not connected, 32 when the device fails and 16 on success. Only 16 stops the
	 * retry loop above.
	 */
	private int sendUpdateSummary(UpdateSummary summary, int timeout) {
		int code = 32;
		if (!checkConnect()) {
			code = 18;
		} else {
			MsgResultCodeResponse resp = (MsgResultCodeResponse) requestDevice((byte) 82, summary);
			LogUtil.showMsg(TAG + " sendUpdateSummary resp:" + resp);
			if (resp != null && resp.retCode == 0) {
				code = 16;
			}
		}
		return code;
	}
	
	
	
	
}
