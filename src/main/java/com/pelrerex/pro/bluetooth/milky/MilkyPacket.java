package com.pelrerex.pro.bluetooth.milky;

import com.pelrerex.pro.bluetooth.DataPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

/**
 * Milky packet, big-endian: head (length short = whole packet, version, type 1 post / 2 request /
 * 3 response, senquence), command id, content, CRC32 of all bytes before it, tail "$_@-".
 */
public class MilkyPacket extends DataPacket {
	public static final int TAIL = 0x245F402D;
	/** CRC32 and tail */
	private static final int TRAILER_SIZE = 8;

	public MilkyPacket() {
		buffer = ByteBuffer.allocate(2048);
		buffer.order(ByteOrder.BIG_ENDIAN);
		head = new MilkyPacketHead();
	}

	/**
	 * Checks the packet held in buffer from index 0 to its limit.
	 */
	public boolean check() {
		return check(buffer);
	}

	@Override
	public boolean check(ByteBuffer buffer) {
		int len = buffer.limit();
		if (len < MilkyPacketHead.SIZE + 1 + TRAILER_SIZE || buffer.getInt(len - 4) != TAIL
				|| (buffer.getShort(0) & 0xFFFF) != len) {
			return false;
		}
		CRC32 crc = new CRC32();
		crc.update(buffer.array(), 0, len - TRAILER_SIZE);
		return (int) crc.getValue() == buffer.getInt(len - TRAILER_SIZE);
	}

	@Override
	public boolean parse(ByteBuffer buffer) {
		if (buffer == null) {
			return false;
		}
		try {
			return parseBuffer(buffer) != null;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Reads the packet from index 0; the content sees only its own bytes.
	 */
	@Override
	public ByteBuffer parseBuffer(ByteBuffer buffer) {
		int len = buffer.limit();
		head = new MilkyPacketHead();
		msg = new MilkyPacketBody();
		buffer.position(0);
		buffer.limit(len - TRAILER_SIZE);
		head.parseBuffer(buffer);
		ByteBuffer res = msg.parseBuffer(head, buffer);
		buffer.limit(len);
		if (res == null) {
			return null;
		}
		crc32 = buffer.getInt(len - TRAILER_SIZE);
		return buffer;
	}

	@Override
	public boolean fill(byte type, byte senquence) {
		head.version = 0;
		head.type = type;
		head.senquence = senquence;
		buffer.clear();
		int len = fillBuffer(buffer).position();
		((MilkyPacketHead) head).length = (short) len;
		buffer.putShort(0, (short) len);
		CRC32 crc = new CRC32();
		crc.update(buffer.array(), 0, len - TRAILER_SIZE);
		crc32 = (int) crc.getValue();
		buffer.putInt(len - TRAILER_SIZE, crc32);
		buffer.limit(len);
		buffer.position(0);
		return true;
	}

	@Override
	public ByteBuffer fillBuffer(ByteBuffer buffer) {
		buffer.position(0);
		head.fillBuffer(buffer);
		msg.fillBuffer(head, buffer);
		buffer.putInt(crc32);
		buffer.putInt(TAIL);
		return buffer;
	}

	public static class MilkyPacketHead extends PacketHead {
		public static final int SIZE = 5;
		public short length;

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			length = buffer.getShort();
			version = buffer.get();
			type = buffer.get();
			senquence = buffer.get();
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putShort(length);
			buffer.put(version);
			buffer.put(type);
			buffer.put(senquence);
			return buffer;
		}
	}

	public static class MilkyPacketBody extends PacketBody {

		public MilkyPacketBody() {
		}

		public MilkyPacketBody(byte cmdId, BasePacket content) {
			super(cmdId, content);
		}

		public ByteBuffer parseBuffer(PacketHead head, ByteBuffer buffer) {
			type = buffer.get();
			content = head.type == 2 ? newRequest(type) : newResponse(type);
			if (content == null) {
				return null;
			}
			return content.parseBuffer(buffer);
		}

		public ByteBuffer fillBuffer(PacketHead head, ByteBuffer buffer) {
			buffer.put(type);
			return content.fillBuffer(buffer);
		}

		private static BasePacket newRequest(byte cmd) {
			switch (cmd) {
				case 16:
					return new MiklySetTimeSyncReq();
				case 32:
					return new MilkySetUserCfgReq();
				case 33:
					return new MilkySetSleepCfgReq();
				case 34:
					return new MilkySetAlarmCfgReq();
				case 48:
					return new MilkyCollectStatusChangeReq();
				case 80:
					return new MilkyHistoryQueryReq();
				case 81:
					return new MilkyHistoryDetailQueryReq();
				case 82:
					return new MilkyUpdateSummary();
				case 83:
					return new UpdateDetail(0, (short) 0, null);
				case 17:
				case 18:
				case 64:
				case 65:
				case 66:
					return new BasePacket();
				default:
					return null;
			}
		}

		/** Replies (type 3) and the device's own posts (type 1: 64 and 65). */
		private static BasePacket newResponse(byte cmd) {
			switch (cmd) {
				case 16:
				case 34:
				case 48:
				case 82:
				case 83:
					return new MsgResultCodeResponse();
				case 17:
					return new MilkyDeviceInfoRsp();
				case 18:
					return new MilkyGetDevVerInfoRsp();
				case 32:
					return new MilkyUserCfgRsp();
				case 33:
					return new MilkySleepCfgRsp();
				case 64:
					return new MilkyStatusRsp();
				case 65:
					return new MilkySleepStatusRsp();
				case 66:
					return new MilkyCollectStatusRsp();
				case 80:
					return new MilkyHistoryQueryRsp();
				case 81:
					return new MilkyHistoryDetailQueryRsp();
				default:
					return null;
			}
		}
	}

	/**
	 * Repeat days; on the wire one byte, bit 0 Monday up to bit 6 Sunday.
	 */
	public static class WeekBase {
		public boolean bMON, bTUE, bWED, bTHU, bFRI, bSTA, bSUN;

		public void parse(byte weekBits) {
			bMON = (weekBits & 0x01) != 0;
			bTUE = (weekBits & 0x02) != 0;
			bWED = (weekBits & 0x04) != 0;
			bTHU = (weekBits & 0x08) != 0;
			bFRI = (weekBits & 0x10) != 0;
			bSTA = (weekBits & 0x20) != 0;
			bSUN = (weekBits & 0x40) != 0;
		}

		public byte toByte() {
			return (byte) ((bMON ? 0x01 : 0) | (bTUE ? 0x02 : 0) | (bWED ? 0x04 : 0) | (bTHU ? 0x08 : 0)
					| (bFRI ? 0x10 : 0) | (bSTA ? 0x20 : 0) | (bSUN ? 0x40 : 0));
		}
	}

	/**
	 * Sleep window: start hour and minute, length in minutes, repeat days.
	 */
	public static class SleepCfg {
		public byte hour;
		public byte min;
		public short keepLen;
		public WeekBase xWeek;

		public SleepCfg(byte hour, byte min, short keepLen, WeekBase week) {
			this.hour = hour;
			this.min = min;
			this.keepLen = keepLen;
			this.xWeek = week;
		}
	}

	public static class MiklySetTimeSyncReq extends BasePacket {
		public int timestamp;
		/** seconds east of UTC */
		public int timezone;
		public byte calendarStatus;
		public int calendarTime;

		public MiklySetTimeSyncReq() {
		}

		public MiklySetTimeSyncReq(int timestamp, int timezone, byte calendarStatus, int calendarTime) {
			this.timestamp = timestamp;
			this.timezone = timezone;
			this.calendarStatus = calendarStatus;
			this.calendarTime = calendarTime;
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			timestamp = buffer.getInt();
			timezone = buffer.getInt();
			calendarStatus = buffer.get();
			calendarTime = buffer.getInt();
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putInt(timestamp);
			buffer.putInt(timezone);
			buffer.put(calendarStatus);
			buffer.putInt(calendarTime);
			return buffer;
		}
	}

	public static class MilkyDeviceInfo {
		/** device id, ASCII, zero padded */
		public byte[] xDeviceId = new byte[14];
	}

	public static class MilkyDeviceInfoRsp extends BasePacket {
		public MilkyDeviceInfo xDeviceInfo = new MilkyDeviceInfo();

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			buffer.get(xDeviceInfo.xDeviceId);
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.put(xDeviceInfo.xDeviceId);
			return buffer;
		}
	}

	public static class MilkyGetDevVerInfoRsp extends BasePacket {
		public byte btRspCode;
		/** version in hundredths: 123 is 1.23 */
		public short usVerCode;

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			btRspCode = buffer.get();
			usVerCode = buffer.getShort();
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.put(btRspCode);
			buffer.putShort(usVerCode);
			return buffer;
		}
	}

	public static class MilkySetUserCfgReq extends BasePacket {
		public int memberId;

		public MilkySetUserCfgReq() {
		}

		public MilkySetUserCfgReq(int memberId) {
			this.memberId = memberId;
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			memberId = buffer.getInt();
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putInt(memberId);
			return buffer;
		}
	}

	/** Reply holding only a result code, 0 meaning success. */
	public static class MilkyRspCode extends BasePacket {
		public byte btRspCode;

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			btRspCode = buffer.get();
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.put(btRspCode);
			return buffer;
		}
	}

	public static class MilkyUserCfgRsp extends MilkyRspCode {
	}

	public static class MilkySleepCfgRsp extends MilkyRspCode {
	}

	public static class MilkySetSleepCfgReq extends BasePacket {
		public SleepCfg xSleepCfg;

		public MilkySetSleepCfgReq() {
		}

		public MilkySetSleepCfgReq(SleepCfg cfg) {
			xSleepCfg = cfg;
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			byte hour = buffer.get();
			byte min = buffer.get();
			short keepLen = buffer.getShort();
			WeekBase week = new WeekBase();
			week.parse(buffer.get());
			xSleepCfg = new SleepCfg(hour, min, keepLen, week);
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.put(xSleepCfg.hour);
			buffer.put(xSleepCfg.min);
			buffer.putShort(xSleepCfg.keepLen);
			buffer.put(xSleepCfg.xWeek.toByte());
			return buffer;
		}
	}

	public static class MilkySetAlarmCfgReq extends BasePacket {
		public byte validate;
		/** minutes the alarm may ring early */
		public byte offset;
		public byte hour;
		public byte min;
		public WeekBase xWeek = new WeekBase();

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			validate = buffer.get();
			offset = buffer.get();
			hour = buffer.get();
			min = buffer.get();
			xWeek.parse(buffer.get());
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.put(validate);
			buffer.put(offset);
			buffer.put(hour);
			buffer.put(min);
			buffer.put(xWeek.toByte());
			return buffer;
		}
	}

	/**
	 * New collect status; a request without content leaves status 0 (stop).
	 */
	public static class MilkyCollectStatusChangeReq extends BasePacket {
		public byte status;

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			if (buffer.hasRemaining()) {
				status = buffer.get();
			}
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.put(status);
			return buffer;
		}
	}

	/** Battery level in percent. */
	public static class MilkyStatusRsp extends BasePacket {
		public byte retCode;
		public short status;

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			retCode = buffer.get();
			status = buffer.getShort();
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.put(retCode);
			buffer.putShort(status);
			return buffer;
		}
	}

	public static class MilkySleepStatusRsp extends BasePacket {
		public byte sleepStatus;
		public byte wakeupStatus;

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			sleepStatus = buffer.get();
			wakeupStatus = buffer.get();
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.put(sleepStatus);
			buffer.put(wakeupStatus);
			return buffer;
		}
	}

	public static class MilkyCollectStatusRsp extends BasePacket {
		public byte retCode;
		public byte status;
		public int startTime;
		/** minutes collected so far */
		public int countTime;

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			retCode = buffer.get();
			status = buffer.get();
			startTime = buffer.getInt();
			countTime = buffer.getInt();
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.put(retCode);
			buffer.put(status);
			buffer.putInt(startTime);
			buffer.putInt(countTime);
			return buffer;
		}
	}

	public static class MilkyHistoryQueryReq extends BasePacket {
		public int startTime;
		public int endTime;

		public MilkyHistoryQueryReq() {
		}

		public MilkyHistoryQueryReq(int startTime, int endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			startTime = buffer.getInt();
			endTime = buffer.getInt();
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putInt(startTime);
			buffer.putInt(endTime);
			return buffer;
		}
	}

	/** One recorded night: start, number of records, seconds per record, how it stopped. */
	public static class MilkyHistorySummary {
		public int startTime;
		public short recordCount;
		public short timeStep;
		public byte stopMode;
	}

	/**
	 * retCode, count (short), then count summaries of 9 bytes.
	 */
	public static class MilkyHistoryQueryRsp extends BasePacket {
		public byte retCode;
		public MilkyHistorySummary[] responseMsg;

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			retCode = buffer.get();
			int count = buffer.getShort() & 0xFFFF;
			responseMsg = new MilkyHistorySummary[count];
			for (int i = 0; i < count; i++) {
				MilkyHistorySummary s = new MilkyHistorySummary();
				s.startTime = buffer.getInt();
				s.recordCount = buffer.getShort();
				s.timeStep = buffer.getShort();
				s.stopMode = buffer.get();
				responseMsg[i] = s;
			}
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.put(retCode);
			int count = responseMsg == null ? 0 : responseMsg.length;
			buffer.putShort((short) count);
			for (int i = 0; i < count; i++) {
				buffer.putInt(responseMsg[i].startTime);
				buffer.putShort(responseMsg[i].recordCount);
				buffer.putShort(responseMsg[i].timeStep);
				buffer.put(responseMsg[i].stopMode);
			}
			return buffer;
		}
	}

	public static class MilkyHistoryDetailQueryReq extends BasePacket {
		public int startTime;
		public short startIdx;
		public byte count;

		public MilkyHistoryDetailQueryReq() {
		}

		public MilkyHistoryDetailQueryReq(int startTime, short startIdx, byte count) {
			this.startTime = startTime;
			this.startIdx = startIdx;
			this.count = count;
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			startTime = buffer.getInt();
			startIdx = buffer.getShort();
			count = buffer.get();
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putInt(startTime);
			buffer.putShort(startIdx);
			buffer.put(count);
			return buffer;
		}
	}

	/** One record (minute): breath rate, heart rate (255 invalid), status bits. */
	public static class MilkyHistoryDetail {
		public int breathRate;
		public int heartRate;
		public byte statusFlag;
	}

	/**
	 * retCode, count (unsigned byte), then count records of 3 bytes. buffer is the packet read.
	 */
	public static class MilkyHistoryDetailQueryRsp extends BasePacket {
		public byte retCode;
		public MilkyHistoryDetail[] responseMsg;
		public ByteBuffer buffer;

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			this.buffer = buffer;
			retCode = buffer.get();
			int count = buffer.get() & 0xFF;
			responseMsg = new MilkyHistoryDetail[count];
			for (int i = 0; i < count; i++) {
				MilkyHistoryDetail d = new MilkyHistoryDetail();
				d.breathRate = buffer.get() & 0xFF;
				d.heartRate = buffer.get() & 0xFF;
				d.statusFlag = buffer.get();
				responseMsg[i] = d;
			}
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.put(retCode);
			int count = responseMsg == null ? 0 : responseMsg.length;
			buffer.put((byte) count);
			for (int i = 0; i < count; i++) {
				buffer.put((byte) responseMsg[i].breathRate);
				buffer.put((byte) responseMsg[i].heartRate);
				buffer.put(responseMsg[i].statusFlag);
			}
			return buffer;
		}
	}

	/**
	 * Upgrade summary: target version (hundredths), image length, CRC32s of description and
	 * binary.
	 */
	public static class MilkyUpdateSummary extends UpdateSummary {
		public short version;

		public MilkyUpdateSummary() {
		}

		public MilkyUpdateSummary(short version, int length, int desCrc32, int binCrc32) {
			super(length, desCrc32, binCrc32);
			this.version = version;
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			version = buffer.getShort();
			length = buffer.getInt();
			desCrc32 = buffer.getInt();
			binCrc32 = buffer.getInt();
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putShort(version);
			buffer.putInt(length);
			buffer.putInt(desCrc32);
			buffer.putInt(binCrc32);
			return buffer;
		}
	}
}
