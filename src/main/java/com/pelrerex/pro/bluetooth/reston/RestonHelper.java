/*
 * Connects the app to one Bluetooth LE sleep-monitoring device through the BleServer interface.
 * Connection, scanning and state are handed to a shared BleHelper, and requests are built as
 * RestonPacket messages. Incoming bytes pass through bleDataListener, which finds a packet header,
 * collects the rest of the packet, then puts replies on the inherited mReceivePacketQueue for
 * requestDevice or sends device reports to the realtime, raw-data and low-power handlers. Most
 * commands check the connection, run a blocking request on a new thread and report through
 * callbackResult, while querySummary, the three-argument queryHistoryDetail and getDeviceMDIDSync
 * block their caller. connectDevice must run first so the listener is installed.
 */
package com.pelrerex.pro.bluetooth.reston;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pelrerex.pro.bean.AutoStart;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.bluetooth.BleServer;
import com.pelrerex.pro.bluetooth.DataPacket;
import com.pelrerex.pro.bluetooth.Queue;
import com.pelrerex.pro.server.ClientAnalyzeData;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.utils.TraceLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Process-wide singleton, so the byte-parsing state below is shared by every caller of
 * getInstance.
 */
public class RestonHelper extends BleServer {
	private static final String TAG = RestonHelper.class.getSimpleName();

	/**
	 * Volatile so the double-checked test in getInstance never sees a partly built instance from
	 * another thread.
	 */
	private static volatile RestonHelper instance;

	/**
	 * Zero-length array used only as the monitor for creating the singleton.
	 */
	private static final byte[] mLock = new byte[0];

	private BleHelper bleHelper;

	private RestonHelper(Context mContext) {
		bleHelper = BleHelper.getInstance(mContext);
	}

	/**
	 * Double-checked locking. Only the first call's context reaches the constructor; later calls
	 * ignore the argument and return the same instance.
	 */
	public static RestonHelper getInstance(Context mContext) {
		if (instance == null) {
			synchronized (mLock) {
				if (instance == null) {
					instance = new RestonHelper(mContext);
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
	public boolean isBluetoothOpen() {
		return bleHelper.isBluetoothOpen();
	}

	@Override
	public void connectDevice(String address, BleHelper.BleStateChangedListener bleStateChangedListener) {
		// The listener is set before connecting so the first notification is parsed, and the queue
		// is cleared so replies left from an earlier connection cannot be taken as answers to new
		// requests.
		bleHelper.setBleDataListener(bleDataListener);
		mReceivePacketQueue.clear();
		bleHelper.connectDevice(address, bleStateChangedListener);
	}
	@Override
	public void removeAllBleStateChangedListener() {
		bleHelper.removeAllBleStateChangedListener();
	}

	@Override
	public void disconnect() {
		bleHelper.disconnect();
	}

	@Override
	public int getBleState() {
		return bleHelper.getBleState();
	}
	@Override
	public void scanBleDevice(short deviceType, BleHelper.BleScanListener bleScanListener) {
		bleHelper.scanBleDevice(deviceType, bleScanListener);
	}

	@Override
	public void stopScan() {
		bleHelper.stopScan();
	}

	/**
	 * Receives the candidate header bytes copied out of headQueue; it must hold queue.size() - 1
	 * bytes when the queue is full.
	 */
	private byte[] headBuf = new byte[8];
	/**
	 * Sliding window over incoming bytes that tryMatchHead scans for the header pattern.
	 */
	private Queue headQueue = new Queue(9);
	/**
	 * Reused header filled by tryMatchHead; its length field sets the size of the buffer for the
	 * packet being collected.
	 */
	private RestonPacket.RestonPacketHead heade = new RestonPacket.RestonPacketHead();

	/**
	 * Takes the next header sequence from DataPacket.PacketHead and the next body sequence from
	 * RestonPacketBody, attaches the body, then fills the header with the packet type and
	 * sequence.
	 */
	@Override
	public RestonPacket buildDataPacket(byte packetType, byte msgType, DataPacket.BasePacket content) {
		byte headSenquence = DataPacket.PacketHead.getSenquence();
		short packSenquence = RestonPacket.RestonPacketBody.getPackSenquence();
		RestonPacket pack = new RestonPacket();
		pack.msg = new RestonPacket.RestonPacketBody(msgType, packSenquence, content);
		pack.fill(packetType, headSenquence);
		return pack;
	}

	/**
	 * False while looking for a header, true while collecting the rest of a packet. It is kept
	 * across handleData calls so a packet split over several notifications is rebuilt.
	 */
	private boolean bMatchFlag = false;
	/**
	 * Holds one whole packet, header first, sized from the parsed header length.
	 */
	private ByteBuffer msgBuffer;

	/**
	 * 包格式是包头+包体
	 */
	private RestonPacket packet;
	/**
	 * Byte-at-a-time state machine. Each byte either moves the header window or is added to the
	 * current packet, and a finished packet is checked, parsed and routed.
	 */
	private BleHelper.BleDataListener bleDataListener = new BleHelper.BleDataListener() {
		@Override
		public void handleData(byte[] data) {
			for (byte dt : data) {
				if (!bMatchFlag) {
					if (tryMatchHead(headQueue, headBuf, dt, heade)) {
						bMatchFlag = true;
						packet = new RestonPacket();
						// Capacity is heade.length, and headBuf is written in first, so that
						// length covers the header bytes as well as the body.
						msgBuffer = ByteBuffer.allocate(heade.length).order(ByteOrder.BIG_ENDIAN);
						((Buffer) msgBuffer).limit(heade.length);
						((Buffer) msgBuffer).position(0);
						((RestonPacket.RestonPacketHead) packet.head).parse(headBuf);
						// The header is copied in so check and parse later see the packet from its
						// first byte.
						msgBuffer.put(headBuf);
					}
				} else {
					// Guards the put so a full buffer never throws BufferOverflowException.
					if (msgBuffer.position() < msgBuffer.limit()) {
						msgBuffer.put(dt);
					}

					// The flag is reset before the packet is handled so the next byte starts a new
					// header search, even when this packet is dropped.
					if (msgBuffer.position() == msgBuffer.limit()) {
						bMatchFlag = false;

						((Buffer) msgBuffer).position(0);
						// The packet is used only when both check and parse succeed; otherwise it
						// is dropped with no notice.
						boolean checkRet = packet.check(msgBuffer);
						boolean parseRet = packet.parse(msgBuffer);
						if (checkRet && parseRet) {
							// 类型1为设备主动上报，其余为请求的应答
							if (packet.head.type != 1) {
								// Replies are queued for the requestDevice call that is waiting
								// for them.
								mReceivePacketQueue.offer(packet);
							} else {
								if(packet.msg.type == RestonPacket.PacketMsgType.MSG_REALTIME_DATA_UP) {
									processRealtimeData(packet);
								} else if(packet.msg.type == RestonPacket.PacketMsgType.MSG_RAWDATA_POST) {
									processRawData(packet);
								} else if(packet.msg.type == RestonPacket.PacketMsgType.MSG_DEVICE_STATUS){
									RestonPacket.MsgDeviceStatusReport report = (RestonPacket.MsgDeviceStatusReport) packet.msg.content;
									// Only DEV_LOW_POWER items cause an action, a BleHelper state
									// change; other status types are ignored.
									for(RestonPacket.DeviceStatus.DeviceStatusItem item : report.status.items){
										switch(item.type){
											case RestonPacket.DeviceStatusType.DEV_LOW_POWER:
												bleHelper.onBleStateChanged(BleHelper.STATE_LOW_POWER);
												break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Each row of real.values is one sample whose columns are described by real.desc.descs. Only
	 * the shorter of row and descriptor length is read, so extra columns on either side are
	 * skipped. Masks keep the low bits for each field: a value of 0x1234 gives a heart rate of
	 * 4660 but a breath rate of 0x34 = 52.
	 */
	public void processRealtimeData(DataPacket pack) {
		RestonPacket.MsgRealUpReport real = (RestonPacket.MsgRealUpReport) pack.msg.content;

		for (int[] values : real.values) {
			int size = Math.min(values.length, real.desc.descs.length);
			RealTimeBean realTimeValue = new RealTimeBean();
			for (int i = 0; i < size; i++) {
				switch (real.desc.descs[i].type) {
					case RestonPacket.MonitorType.MONITOR_DESC_BR:
						realTimeValue.setBreathRate((byte)(values[i] & 0xFF));
						break;
					case RestonPacket.MonitorType.MONITOR_DESC_HR:
						realTimeValue.setHeartRate((short)(values[i] & 0xFFFF));
						break;
					case RestonPacket.MonitorType.MONITOR_DESC_BR_HR_STATUS:
						realTimeValue.setStatus((byte)(values[i] & 0xFF));
						break;
					case RestonPacket.MonitorType.MONITOR_DESC_SLEEP:
						realTimeValue.setSleepFlag(values[i] & 0xFFFF);
						break;
					case RestonPacket.MonitorType.MONITOR_DESC_WAKE:
						realTimeValue.setWakeFlag(values[i] & 0xFFFF);
						break;
					case RestonPacket.MonitorType.MONITOR_DESC_RAW:
						realTimeValue.setRaw(values[i] & 0xFFFF);
						break;
					case RestonPacket.MonitorType.MONITOR_DESC_BREATH_RAW:
						realTimeValue.setBreathRaw(values[i] & 0xFFFF);
						break;
					case RestonPacket.MonitorType.MONITOR_DESC_HEART_RAW:
						realTimeValue.setHeartRaw(values[i] & 0xFFFF);
						break;
				}
			}
			// Needs GlobalInfo.userInfo.bleDevice to be non-null; one RealTimeBean is sent per
			// row.
			realTimeValue.setDeviceState(GlobalInfo.userInfo.bleDevice.deviceType);
			sendRealTimeData(realTimeValue);
		}
	}

	/**
	 * Raw sample values are passed on with code 0 only when a raw-data callback is registered;
	 * otherwise they are dropped.
	 */
	public void processRawData(DataPacket pack) {
		RestonPacket.MsgRealRawUpReport rawData = (RestonPacket.MsgRealRawUpReport) pack.msg.content;
		if(getRawDataCB() != null)
			getRawDataCB().sleepCallBack(0, rawData.values);
	}


	/**
	 * Returns with no callback at all when deviceId is empty or memberId is 0. An unconnected
	 * device gets a false result instead.
	 */
	@Override
	public void login(final String deviceId, final int memberId, final ResultCallback callback) {

		if (TextUtils.isEmpty(deviceId) || memberId == 0) {
			return;
		}

		if (!checkConnect()) {
			callbackResult(callback, ResultCallback.M_LOGIN, false);
			return;
		}
		LogUtil.showMsg(TAG + " login deviceId:" + deviceId + ",memId:" + memberId);
		new Thread() {
			@Override
			public void run() {
				boolean loginRes = false;
				// Current time in seconds; the int cast keeps the low 32 bits.
				int timestamp = (int) (System.currentTimeMillis() / 1000 & 0xFFFFFFFF);
				// Two 4-byte fields; the values array is filled by matching each descriptor type,
				// so it follows the descriptor order.
				RestonPacket.StructureDesc desc = new RestonPacket.StructureDesc(
						new RestonPacket.StructureDesc.FieldDesc[] {
								new RestonPacket.StructureDesc.FieldDesc(RestonPacket.LoginType.LOGIN_MEMBER_ID,
										(byte) 4),
								new RestonPacket.StructureDesc.FieldDesc(RestonPacket.LoginType.LOGIN_TIMEZONE,
										(byte) 4) });
				Object[] values = new Object[desc.descs.length];
				for (int i = 0; i < values.length; i++) {
					switch (desc.descs[i].type) {
					case RestonPacket.LoginType.LOGIN_MEMBER_ID:
						values[i] = memberId;
						break;
					// Time zone in hours converted to seconds, so an offset of 8 gives 8 * 60 * 60
					// = 28800.
					case RestonPacket.LoginType.LOGIN_TIMEZONE:
						// 以秒为单位
						values[i] = (int) (TimeUtill.GetTimeZone() * 60 * 60);
						break;
					}
				}
				DataPacket.BasePacket content = new RestonPacket.MsgLoginRequest(deviceId.getBytes(), timestamp, desc, values);
				RestonPacket.MsgLoginResponse resp = null;
				// Up to six attempts with a 20 ms pause. No reply or a nonzero retCode counts as
				// failure. On success the stored auto-start settings and the first alarm clock are
				// pushed; each of those runs on its own thread and does not hold up the login
				// result.
				for (int i = 0; i < 6; i++) {
					resp = (RestonPacket.MsgLoginResponse) requestDevice(RestonPacket.PacketMsgType.MSG_LOGIN, content);
					if (resp == null || resp.retCode != 0) {
						SystemClock.sleep(20);
						continue;
					}
					loginRes = true;
					if (GlobalInfo.userInfo.bleDevice != null) {
						setAutoStart(GlobalInfo.userInfo.bleDevice.autoStart, null);
					}
					if (GlobalInfo.clocks.size() > 0) {
						SmartClock clock = GlobalInfo.clocks.get(0);
						byte autoGet = 0;
						if (clock.enable == 1) {
							// autoGet is 1 only when the clock is enabled and remindTimeRange is
							// nonzero; remindTimeRange is also sent as the autoMove value.
							autoGet = (byte) (clock.remindTimeRange == 0 ? 0 : 1);
						}
						setAlarmTime((byte)1, autoGet, clock.remindTimeRange, clock.hour, clock.minute,
								SleepUtil.getWeekRepeat(clock.repeat));
					}
					break;
				}
				// After six failures the link is dropped before false is reported.
				if (!loginRes) {
					disconnect();
				}
				callbackResult(callback, ResultCallback.M_LOGIN, loginRes);
			}

		}.start();
	}

	@Override
	public void logout(final ResultCallback callback) {
		if (!checkConnect()) {
			callbackResult(callback, ResultCallback.M_LOGOUT, false);
			return;
		}

		new Thread(){
			@Override
			public void run() {
				boolean logoutRes = false;
				int timestamp = (int) (System.currentTimeMillis() / 1000 & 0xFFFFFFFF);
				DataPacket.BasePacket content = new RestonPacket.MsgLogoutRequest(timestamp);
				// One attempt only; the reply is read as a login response and success needs
				// retCode 0.
				RestonPacket.MsgLoginResponse resp = (RestonPacket.MsgLoginResponse) requestDevice(RestonPacket.PacketMsgType.MSG_LOGOUT, content);
				if (resp != null && resp.retCode == 0) {
					logoutRes = true;
				}
				callbackResult(callback, ResultCallback.M_LOGOUT, logoutRes);
			}
		}.start();
	}

	@Override
	public void getDeviceStatus(final ResultCallback callback) {
		if (!checkConnect()) {
			callbackResult(callback, ResultCallback.M_QUERY_DEVICE_STATUS, -1);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				// Reported as -1 when there is no reply or retCode is nonzero, 1 while sampling,
				// and 0 for any other sampling state.
				int deviceStatus = -1;
				DataPacket.BasePacket content = new DataPacket.BasePacket();
				RestonPacket.MsgGetSamplingResponse resp = (RestonPacket.MsgGetSamplingResponse) requestDevice(RestonPacket.PacketMsgType.MSG_DEVICE_GET_SAMPLING, content);
				if (resp != null && resp.retCode == 0) {
					if (resp.status == RestonPacket.SamplingStatusType.SAMPLING_ING) {
						deviceStatus = 1;// 设备已打开
					} else {
						deviceStatus = 0;// 设备已关闭
					}
				}
				callbackResult(callback, ResultCallback.M_QUERY_DEVICE_STATUS, deviceStatus);
			}
		}.start();
	}

	/**
	 * Blocking call for worker threads; true only for a reply with retCode 0, false when not
	 * connected.
	 */
	private boolean setDeviceStatus(byte status, int timeout){
		boolean result = false;
		if (checkConnect()) {
			int timestamp = (int) (System.currentTimeMillis() / 1000 & 0xFFFFFFFF);
			DataPacket.BasePacket content = new RestonPacket.MsgSetSamplingRequest(timestamp, status);
			DataPacket.MsgResultCodeResponse resp = (DataPacket.MsgResultCodeResponse) requestDevice(RestonPacket.PacketMsgType.MSG_DEVICE_SET_SAMPLING, content);
			if (resp != null && resp.retCode == 0) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean setRealTimeFrequency(int frequency){
		boolean result = false;
		if(checkConnect()){
			DataPacket.BasePacket content = new RestonPacket.MsgSetDeviceConfigRequest(
					new RestonPacket.DeviceConfigItem[]{
							new RestonPacket.DeviceConfigItem(RestonPacket.DeviceConfigType.DEVICE_CONFIG_REAL_TIME, frequency)
					});
			DataPacket.MsgResultCodeResponse resp = (DataPacket.MsgResultCodeResponse) requestDevice(RestonPacket.PacketMsgType.MSG_DEVICE_CONFIG_UP, content);
			if(resp != null && resp.retCode == 0){
				result = true;
			}
		}
		return result;
	}



	@Override
	public void startCollect(final ResultCallback callback) {
		// There is no connection check on the caller's thread; setDeviceStatus checks on the
		// worker thread and a missing link gives false.
		new Thread() {
			@Override
			public void run() {
				boolean res = setDeviceStatus(RestonPacket.SamplingStatusType.SAMPLING_ING, 1000);
				callbackResult(callback, ResultCallback.M_START_COLLECT, res);
			}
		}.start();
	}

	@Override
	public void stopCollect(final ResultCallback callback) {
		new Thread() {
			@Override
			public void run() {
				boolean res = setDeviceStatus(RestonPacket.SamplingStatusType.SAMPLING_NONE, 1000);
				callbackResult(callback, ResultCallback.M_STOP_COLLECT, res);
			}
		}.start();
	}

	@Override
	public void startSeeRawData(final ResultCallback callback) {
		if (!checkConnect()) {
			// Uses the literal result code 10 rather than a ResultCallback constant;
			// stopSeeRawData uses 11.
			callbackResult(callback, 10, false);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				boolean res = false;
				RestonPacket.MsgNoticeReport.NoticeItem item = new RestonPacket.MsgNoticeReport.NoticeItem(RestonPacket.NoticeType.NOTICE_GEBIN_REAL_RAW);
				DataPacket.BasePacket content = new RestonPacket.MsgNoticeReport(item);
				// Notices go through postDevice as MSG_NOTICE messages rather than through
				// requestDevice.
				DataPacket.MsgResultCodeResponse resp = (DataPacket.MsgResultCodeResponse) postDevice(content);
				if (resp != null && resp.retCode == 0) {
					res = true;
				}
				callbackResult(callback, 10, res);
			}
		}.start();

	}

	@Override
	public void startSeeRealtimeData(final ResultCallback callback) {
		if (!checkConnect()) {
			callbackResult(callback, ResultCallback.M_START_REALTIME_DATA, false);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				boolean res = false;
				RestonPacket.MsgNoticeReport.NoticeItem item = new RestonPacket.MsgNoticeReport.NoticeItem(RestonPacket.NoticeType.NOTICE_GEBIN_REAL);
				DataPacket.BasePacket content = new RestonPacket.MsgNoticeReport(item);
				DataPacket.MsgResultCodeResponse resp = (DataPacket.MsgResultCodeResponse) postDevice(content);
				// Starts at -1 so a missing reply can never count as success.
				byte resultValue = -1;
				if (resp != null) {
					resultValue = resp.retCode;
				}
				if (resultValue == 0) {
					res = true;
				}
				callbackResult(callback, ResultCallback.M_START_REALTIME_DATA, res);
			}
		}.start();

	}

	@Override
	public void stopSeeRawData(final ResultCallback callback) {
		if (!checkConnect()) {
			callbackResult(callback, 11, false);
			return;
		}

		new Thread() {
			@Override
			public void run() {
				boolean res = false;
				RestonPacket.MsgNoticeReport.NoticeItem item = new RestonPacket.MsgNoticeReport.NoticeItem(RestonPacket.NoticeType.NOTICE_END_REAL_RAW);
				DataPacket.BasePacket content = new RestonPacket.MsgNoticeReport(item);
				DataPacket.MsgResultCodeResponse resp = (DataPacket.MsgResultCodeResponse) postDevice(content);
				if (resp != null && resp.retCode == 0) {
					res = true;
				}
				callbackResult(callback, 11, res);
			}
		}.start();

	}

	@Override
	public void stopSeeRealtimeData(final ResultCallback callback) {
		if (!checkConnect()) {
			callbackResult(callback, ResultCallback.M_STOP_REALTIME_DATA, false);
			return;
		}

		new Thread() {
			@Override
			public void run() {
				boolean res = false;
				RestonPacket.MsgNoticeReport.NoticeItem item = new RestonPacket.MsgNoticeReport.NoticeItem(RestonPacket.NoticeType.NOTICE_END_REAL);
				DataPacket.BasePacket content = new RestonPacket.MsgNoticeReport(item);
				DataPacket.MsgResultCodeResponse resp = (DataPacket.MsgResultCodeResponse) postDevice(content);
				if (resp != null && resp.retCode == 0) {
					res = true;
				}
				callbackResult(callback, ResultCallback.M_STOP_REALTIME_DATA, res);
			}
		}.start();

	}

	/**
	 * Sends notice content as a MSG_NOTICE message through the inherited two-argument postDevice.
	 */
	private DataPacket.BasePacket postDevice(DataPacket.BasePacket basePack) {
		return postDevice(RestonPacket.PacketMsgType.MSG_NOTICE, basePack);
	}

	/**
	 * 离线数据按时间查询
	 * @param startTime
	 * @param endTime
	 * @param callback
	 */
	@Override
	public void queryHistoryRange(final int startTime, final int endTime, final ResultCallback callback) {
		// TraceLog records RangState 2 for no connection, 0 for no reply and 1 for a reply, even
		// an empty one.
		if (!checkConnect()) {
			callbackResult(callback, ResultCallback.M_QUERY_HISTORY_RANGE, null);
			TraceLog.LogAction(TraceLog.RangState, 2);
			return;
		}
		new Thread(){
			@Override
			public void run() {
				RestonPacket.HistoryQuery query = new RestonPacket.HistoryQuery(startTime, endTime);
				DataPacket.BasePacket content = new RestonPacket.MsgHistoryQueryRequest(RestonPacket.HistoryQueryType.H_QUERY_RANGE, query);
				RestonPacket.MsgHistoryQueryResponse rangeData = (RestonPacket.MsgHistoryQueryResponse) requestDevice(RestonPacket.PacketMsgType.MSG_HISTORY_DATA_QUERY,
						content);
				if (rangeData == null) {
					callbackResult(callback, ResultCallback.M_QUERY_HISTORY_RANGE, null);
					TraceLog.LogAction(TraceLog.RangState, 0);
				} else {
					RestonPacket.HistoryRange[] range = (RestonPacket.HistoryRange[]) rangeData.responseMsg;
					// Only the first range is passed on; a null or empty array gives null.
					callbackResult(callback, ResultCallback.M_QUERY_HISTORY_RANGE, range != null && range.length > 0 ? range[0] : null);
					TraceLog.LogAction(TraceLog.RangState, 1);
				}
			}
		}.start();
	}

	/**
	 * Asks for count records starting at startIndex of the night that starts at startTime, each
	 * row holding four 1-byte fields. count is cut to 16 bits, so 70000 would be sent as 4464.
	 * Returns null when not connected or when there is no reply.
	 */
	private RestonPacket.MsgHistoryDownResponse getHistoryData(int startTime, int startIndex, int count, int timeout) {
		if (!checkConnect()) {
			return null;
		}

		RestonPacket.StructureDesc desc = new RestonPacket.StructureDesc(
				new RestonPacket.StructureDesc.FieldDesc[] {
						new RestonPacket.StructureDesc.FieldDesc(RestonPacket.MonitorType.MONITOR_DESC_BR,
								(byte) 1),
						new RestonPacket.StructureDesc.FieldDesc(RestonPacket.MonitorType.MONITOR_DESC_HR,
								(byte) 1),
						new RestonPacket.StructureDesc.FieldDesc(RestonPacket.MonitorType.MONITOR_DESC_BR_HR_STATUS, (byte) 1),
						new RestonPacket.StructureDesc.FieldDesc(RestonPacket.MonitorType.MONITOR_DESC_STATUS_VALUE,
								(byte) 1) });
		DataPacket.BasePacket content = new RestonPacket.MsgHistoryDownRequest(startTime, startIndex, (short)(count & 0xFFFF), desc);
		return (RestonPacket.MsgHistoryDownResponse) requestDevice(RestonPacket.PacketMsgType.MSG_HISTORY_DATA_DOWN, content);
	}

	@Override
	public void getHistoryDataList(final int startTime, final int endTime, final int timeout, final ResultCallback callback) {
		if (!checkConnect()) {
			callbackResult(callback, ResultCallback.M_QUERY_HISTORY_SUMMARY, null);
			return;
		}
		new Thread(){
			@Override
			public void run() {
				RestonPacket.HistoryQuery query = new RestonPacket.HistoryQuery(startTime, endTime);
				DataPacket.BasePacket content = new RestonPacket.MsgHistoryQueryRequest(RestonPacket.HistoryQueryType.H_QUERY_SUMMARY, query);
				DataPacket.BasePacket resp = requestDevice(RestonPacket.PacketMsgType.MSG_HISTORY_DATA_QUERY, content);
				// The raw response is passed on unchanged, and it may be null when the device does
				// not answer.
				callbackResult(callback, ResultCallback.M_QUERY_HISTORY_SUMMARY, resp);
			}
		}.start();
	}

	/**
	 * Blocks the caller. Returns null when not connected or when there is no reply, and an empty
	 * list when the reply holds no summaries. Each summary needs GlobalInfo.userInfo.bleDevice to
	 * be non-null.
	 */
	@Override
	public ArrayList<Summary> querySummary(short deviceType, int startTime, int endTime){
		if (!checkConnect()) {
			return null;
		}
		RestonPacket.HistoryQuery query = new RestonPacket.HistoryQuery(startTime, endTime);
		DataPacket.BasePacket content = new RestonPacket.MsgHistoryQueryRequest(RestonPacket.HistoryQueryType.H_QUERY_SUMMARY, query);
		RestonPacket.MsgHistoryQueryResponse summayData = (RestonPacket.MsgHistoryQueryResponse) requestDevice(RestonPacket.PacketMsgType.MSG_HISTORY_DATA_QUERY, content);
		if (summayData != null) {
			RestonPacket.HistorySummary[] summarys = (RestonPacket.HistorySummary[]) summayData.responseMsg;
			int count = summarys == null ? 0 : summarys.length;
			ArrayList<Summary> summList = new ArrayList<Summary>(count);
			for (int i = 0; i < count; i++) {
				Summary summ = new Summary();
				summ.setSource(deviceType);
				summ.setMemberId(SleepApplication.getInstance().getCurrentUserMemberID());// 家庭成员ID。
				summ.setDeviceId(GlobalInfo.userInfo.bleDevice.deviceId);
				summ.setStartTime(summarys[i].startTime);// 整晚开始时间。
				summ.setTimezone(TimeUtill.GetTimeZone());
				summ.setRecordCount(summarys[i].recordCount);// 整晚上传的条数。
				summ.setTimeStep(summarys[i].timeStep);// 时间跨度
				summ.setStopMode(summarys[i].stopMode);
				summList.add(summ);
			}
			return summList;
		}
		return null;
	}

	@Override
	public void queryHistoryDetail(final int startTime, final int startIndex, final int count, final int timeout, final ResultCallback callback){
		if (!checkConnect()) {
			callbackResult(callback, ResultCallback.M_QUERY_HISTORY_DETAIL, null);
			return;
		}
		new Thread(){
			@Override
			public void run() {
				int recordCount = 0;
				RestonPacket.MsgHistoryDownResponse response = null;
				// Up to five tries for the first page with no pause between them; if all fail the
				// callback gets null.
				for (int i = 0; i < 5; i++) {
					response = getHistoryData(startTime, startIndex, count, timeout);
					if (response != null) {
						break;
					}
				}
				if(callback != null){
					if(response == null)
						callback.onResult(ResultCallback.M_QUERY_HISTORY_DETAIL, null);
					else{
						int[] br = new int[count];
						int[] hr = new int[count];
						int[] sleepStatus = new int[count];
						int[] snore = new int[count];
						if(response != null) {
							// Pages until count records are read or the device returns an empty
							// page. Rows go to index j + recordCount, measured from the first
							// requested record. For count 250 with a 100-row first page, the next
							// request starts at startIndex + 100 and asks for 150.
							while (true) {
								int rows = response.values == null ? 0 : Math.min(response.count, response.values.length);
								for (int j = 0; j < rows; j++) {
									int index = j + recordCount;
									if (index < 0 || index >= count) {
										continue;
									}
									int[] values = response.values[j];
									int size = Math.min(values.length, response.desc.descs.length);

									for (int i = 0; i < size; i++) {
										switch (response.desc.descs[i].type) {
											case RestonPacket.MonitorType.MONITOR_DESC_BR:
												br[index] = (byte) (values[i] & 0xFF);
												break;
											case RestonPacket.MonitorType.MONITOR_DESC_HR:
												hr[index] = (short) (values[i] & 0xFF);
												break;
											case RestonPacket.MonitorType.MONITOR_DESC_BR_HR_STATUS:
												sleepStatus[index] = (byte) (values[i] & 0xFF);
												break;
											case RestonPacket.MonitorType.MONITOR_DESC_STATUS_VALUE:
												snore[index] = (byte) (values[i] & 0xFF);
												break;
										}
									}
								}
								recordCount += response.count;
								// Stopping on a non-positive page count keeps a device that
								// returns nothing from looping forever.
								if (recordCount >= count || response.count <= 0) {
									break;
								}
								SystemClock.sleep(50);
								response = getHistoryData(startTime, startIndex + recordCount, count - recordCount, timeout);
								// A failed later page ends paging, and the arrays keep zeros for
								// the records not read.
								if (response == null) {
									break;
								}
							}
						}

						Detail detail = new Detail();
						detail.setBreathRate(br);// 呼吸率。 仅选择需要的设置返回值。
						detail.setHeartRate(hr);// 心率。
						detail.setStatus(sleepStatus);// 睡眠状态。
						detail.setStatusValue(snore);// 睡眠状态具体值。
						callback.onResult(ResultCallback.M_QUERY_HISTORY_DETAIL, detail);
					}
				}
			}
		}.start();
	}

	/**
	 * Blocks the caller and always asks for pages of 100 records. Rows go to index j + startIndex,
	 * and startIndex moves forward after each page, so indexes run from record 0 of the night. For
	 * count 250 the pages start at 0, 100 and 200, and a last page of 50 brings startIndex to 250,
	 * which ends the loop.
	 */
	@Override
	public Detail queryHistoryDetail(int startTime, int startIndex, int count) {
		Detail detail = null;
		if (!checkConnect()) {
			return detail;
		}
		int[] br = new int[count];
		int[] hr = new int[count];
		int[] sleepStatus = new int[count];
		int[] snore = new int[count];
		while (true) {
			RestonPacket.MsgHistoryDownResponse data = null;
			for (int i = 0; i < 5; i++) {// 主动请求历史数据时，默认请求5次，不成功就取消。
				data = getHistoryData(startTime, startIndex, 100, 3000);
				if (data != null) {
					break;
				}
			}
			// Any page that fails after five tries returns null, and pages already read are
			// discarded.
			if (data == null) {
				TraceLog.LogAction(TraceLog.DetailDown, 0);
				return detail;

			}
			int rows = data.values == null ? 0 : Math.min(data.count, data.values.length);
			for (int j = 0; j < rows; j++) {
				int index = j + startIndex;
				if (index < 0 || index >= count) {
					continue;
				}
				int[] values = data.values[j];
				int size = Math.min(values.length, data.desc.descs.length);

				for (int i = 0; i < size; i++) {
					switch (data.desc.descs[i].type) {
						case RestonPacket.MonitorType.MONITOR_DESC_BR:
							br[index] = (byte) (values[i] & 0xFF);
							break;
						case RestonPacket.MonitorType.MONITOR_DESC_HR:
							hr[index] = (short) (values[i] & 0xFF);
							break;
						case RestonPacket.MonitorType.MONITOR_DESC_BR_HR_STATUS:
							sleepStatus[index] = (byte) (values[i] & 0xFF);
							break;
						case RestonPacket.MonitorType.MONITOR_DESC_STATUS_VALUE:
							snore[index] = (byte) (values[i] & 0xFF);
							break;
					}
				}
			}
			startIndex += data.count;
			// Ends when all records are read or on an empty page; with count 0 the first page ends
			// it at once.
			if (startIndex >= count || data.count <= 0) {
				break;
			}
			SystemClock.sleep(50);
		}
		TraceLog.LogAction(TraceLog.DetailDown, 1);
		detail = new Detail();
		detail.setBreathRate(br);// 呼吸率。 仅选择需要的设置返回值。
		detail.setHeartRate(hr);// 心率。
		detail.setStatus(sleepStatus);// 睡眠状态。
		detail.setStatusValue(snore);// 睡眠状态具体值。

		detail.setStartTime(startTime);
		detail.setMemberId(SleepApplication.getInstance().getCurrentUserMemberID());
		return detail;
	}

	@Override
	public void downloadHistoryData(final short deviceType, final int startTime, final int endTime,
									final ResultCallback callback) {

		// Reports the number of nights found, or -1 for no connection, a failed summary query or
		// any failed night.
		if (!checkConnect()) {
			callbackResult(callback, ResultCallback.M_DOWNLOAD_HISTORY_DATA, -1);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				int historyCount = -1;

				ArrayList<Summary> summarys = querySummary(deviceType, startTime, endTime);
				historyCount = summarys == null ? -1 : summarys.size();
				if(historyCount == -1){
					TraceLog.LogAction(TraceLog.SummQuery, 0);
				} else {
					TraceLog.LogAction(TraceLog.SummQuery, 1);
					TraceLog.LogAction(TraceLog.HistorySize, historyCount);
				}
				if (historyCount > 0) {
					ClientAnalyzeData analyzeData = new ClientAnalyzeData();
					for (int i = 0; i < historyCount; i++) {
						Summary summ = summarys.get(i);
						// Each night is read from record 0 for its full record count with the
						// blocking queryHistoryDetail.
						Detail data = queryHistoryDetail(summ.getStartTime(), 0, summ.getRecordCount());
						if (data == null) {
							// An early return after a failed night leaves the nights already
							// analyzed in place and skips the rest.
							callbackResult(callback, ResultCallback.M_DOWNLOAD_HISTORY_DATA, -1);
							return;
						}
						analyzeData.analyzeDataAndSave2Server(summ.getStartTime(), TimeUtill.GetTimeZone(),
								(byte) GlobalInfo.userInfo.gender, (byte)60, data, summ);
					}
				}

				callbackResult(callback, ResultCallback.M_DOWNLOAD_HISTORY_DATA, historyCount);
			}
		}.start();
	}

	@Override
	public void getDeviceVersion(final ResultCallback callback) {
		if (!checkConnect()) {
			callbackResult(callback, ResultCallback.M_GET_DEVICE_VERSION, null);
			return;
		}

		new Thread() {
			@Override
			public void run() {
				String version = null;
				RestonPacket.MsgDeviceVersionResponse resp = (RestonPacket.MsgDeviceVersionResponse) requestDevice(RestonPacket.PacketMsgType.MSG_DEVICE_VERSION);
				if (resp != null && resp.retCode == 0) {
					// Major and minor are treated as unsigned bytes, and the minor part is
					// formatted with StringUtil.DF_2.
					int major = resp.SWVersion.major & 0xFF;
					int minor = resp.SWVersion.minor & 0xFF;
					version = (major + "." + StringUtil.DF_2.format(minor));
				}
				callbackResult(callback, ResultCallback.M_GET_DEVICE_VERSION, version);
			}
		}.start();
	}

	/**
	 * Returns 18 when not connected, 16 when the reply count is exactly 1, and 32 otherwise.
	 */
	private int sendUpdateSummary(DataPacket.UpdateSummary summary, int timeout){
		if (!checkConnect()) {
			return 18;
		}
		DataPacket.BasePacket content = new RestonPacket.MsgUpgradeRequest(RestonPacket.UpdateMsgType.U_UP_SUMMARY, summary);
		RestonPacket.RestonUpgradeResponse resp = (RestonPacket.RestonUpgradeResponse) requestDevice(RestonPacket.PacketMsgType.MSG_UPDATE_UP, content, timeout);
		return resp != null && resp.count == 1 ? 16 : 32;
	}

	/**
	 * Returns 16 when the reply count is positive and 32 otherwise, including when not connected.
	 */
	private int sendUpdateDetail(DataPacket.UpdateDetail detail, int timeout){
		int code = 32;
		if(checkConnect()){
			DataPacket.BasePacket content = new RestonPacket.MsgUpgradeRequest(RestonPacket.UpdateMsgType.U_UP_DETAIL, detail);
			RestonPacket.RestonUpgradeResponse resp = (RestonPacket.RestonUpgradeResponse) requestDevice(RestonPacket.PacketMsgType.MSG_UPDATE_UP, content, timeout);
			if(resp != null && resp.count > 0)
				code = 16;
		}
		return code;
	}

	@Override
	public boolean sendUpdateSummary(DataPacket.UpdateSummary summary, int timeout, int retry){
		// Only a result of 16 counts as success, with a 100 ms pause between tries. A retry value
		// of 0 or less sends nothing and returns false.
		for(int i = 0; i < retry; i++){
			if(sendUpdateSummary(summary, timeout) == 16)
				return true;
			SystemClock.sleep(100);
		}
		return false;
	}

	@Override
	public boolean sendUpdateDetail(DataPacket.UpdateDetail detail, int timeout, int retry){
		for(int i = 0; i < retry; i++){
			if(sendUpdateDetail(detail, timeout) == 16)
				return true;
			SystemClock.sleep(100);
		}
		return false;
	}

	@Override
	public void closeLowPowerWarn(final ResultCallback callback) {
		if (!checkConnect()) {
			callbackResult(callback, ResultCallback.M_CLOSE_LOWPOWER_WARN, false);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				boolean res = false;
				// A clear-status notice with argument 1; success needs retCode 0.
				RestonPacket.MsgNoticeReport.NoticeItem item = new RestonPacket.MsgNoticeReport.NoticeItem(RestonPacket.NoticeType.NOTICE_CLEAR_STATUS, (byte)1);
				DataPacket.BasePacket content = new RestonPacket.MsgNoticeReport(item);
				DataPacket.MsgResultCodeResponse resp = (DataPacket.MsgResultCodeResponse) postDevice(content);
				if (resp != null && resp.retCode == 0) {
					res = true;
				}
				callbackResult(callback, ResultCallback.M_CLOSE_LOWPOWER_WARN, res);
			}
		}.start();
	}

	@Override
	public void getPowerStatus(final ResultCallback callback) {
		if (!checkConnect()) {
			callbackResult(callback, ResultCallback.M_GET_POWER_STATUS, -1);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				// The battery value is reported as given by the device, or -1 when there is no
				// connection or valid reply.
				byte power = -1;
				RestonPacket.MsgGetDevicePowerStatusResponse resp = (RestonPacket.MsgGetDevicePowerStatusResponse)requestDevice(RestonPacket.PacketMsgType.MSG_DEVICE_GET_POWER_STATUS);
				if (resp != null && resp.retCode == 0) {
					power = resp.batteryPer;
				}
				callbackResult(callback, ResultCallback.M_GET_POWER_STATUS, power);
			}
		}.start();
	}

	/**
	 * 设置设备自启动和提醒
	 */
	@Override
	public void setAutoStart(final AutoStart autoStart, final ResultCallback callback) {
		// login calls this with a null callback right after it succeeds.
		if (!checkConnect()) {
			callbackResult(callback, ResultCallback.M_SET_AUTO_START, false);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				boolean result = false;
				DataPacket.BasePacket content = new RestonPacket.MsgSetSleepRemindRequest(autoStart);
				DataPacket.MsgResultCodeResponse resp = (DataPacket.MsgResultCodeResponse) requestDevice(RestonPacket.PacketMsgType.MSG_SET_SLEEP_REMIND, content);
				if (resp != null && resp.retCode == 0) {
					result = true;
				}
				callbackResult(callback, ResultCallback.M_SET_AUTO_START, result);
			}
		}.start();
	}

	@Override
	public void setAlarmTime(final byte alartOFF, final byte autoGet, final byte autoMove, final byte hourOfDay, final byte minute, final byte week) {
		// Runs only when connected. The request runs on its own thread, and its reply is never
		// passed back to the caller.
		if (checkConnect()) {
			new Thread() {
				@Override
				public void run() {
					DataPacket.BasePacket content = new RestonPacket.MsgSetAlarmTimePackage(autoGet, autoMove, hourOfDay, minute, week);
					DataPacket.MsgResultCodeResponse resp = (DataPacket.MsgResultCodeResponse) requestDevice(RestonPacket.PacketMsgType.MSG_SET_AlarmTime, content);
					if(resp != null){
						byte retCode = resp.retCode;
					}
				}
			}.start();
		}
	}

	/**
	 * Each byte enters the window. Once the window is full, a header needs the two preamble codes
	 * at positions 0 and 1 and a zero at position 4. A candidate that parses clears the window and
	 * returns true. A failed parse drops the two oldest bytes, and any other mismatch drops one,
	 * so the search moves forward through the stream.
	 */
	private boolean tryMatchHead(Queue queue, byte[] headBuf, byte ch, RestonPacket.RestonPacketHead head) {
		queue.write(ch);
		if (queue.full()) {
			if(queue.get(0) == RestonPacket.RestonPacketHead.PRECODE_0 && queue.get(1) == RestonPacket.RestonPacketHead.PRECODE_1
					&& queue.get(4) == 0) {
				for (int i = 0; i < queue.size() - 1; i++) {
					headBuf[i] = queue.get(i);
				}
				if (head.parse(headBuf)) {
					queue.clear();
					return true;
				} else {
					queue.read();
					queue.read();
				}
			} else {
				queue.read();
			}
		}
		return false;
	}

	@Override
	public String getDeviceMDIDSync() {
		// Blocks the caller; returns null when not connected, when there is no reply or when
		// result is nonzero.
		String deviceMDID = null;
		if(checkConnect()) {
			DataPacket.BasePacket content = new RestonPacket.MsgGetDeviceProductInfo();
			RestonPacket.MsgGetDeviceProductInfo resp = (RestonPacket.MsgGetDeviceProductInfo) requestDevice(RestonPacket.PacketMsgType.MSG_DEVICE_GET_PRODUCT_INFO,
					content);
			if (resp != null && resp.result == 0) {
				deviceMDID = resp.deviceMDID;
			}
		}
		return deviceMDID;
	}


	@Override
	public void scanBleDevice(short deviceType, BleHelper.BleScanListener bleScanListener, int scanTime) {
		// BleHelper takes the scan time before the listener, so the arguments are reordered here.
		bleHelper.scanBleDevice(deviceType, scanTime, bleScanListener);
	}

	@Override
	public void getSleepStatus(ResultCallback callback) {

	}
}
