/*
 * Encodes and decodes a framed binary message format. Each frame has an 8-byte header (two fixed
 * lead bytes, a 16-bit total length, version, header type, sequence and a CRC8 over the first
 * seven bytes), then a body, then a 4-byte CRC32 trailer, all big-endian. RestonPacket drives a
 * frame: fill writes header, body and trailer into its buffer and then patches in the real length
 * and checksums. parseBuffer reads a header, lets RestonPacketBody choose a content class from the
 * header type and body message type, and then reads the trailer. Each content class reads or
 * writes its own fields in wire order at the buffer's current position, so the order of its get
 * and put calls is the format itself. Several payloads carry a count or a StructureDesc of (type,
 * length) pairs that decides how many values follow and how wide each one is.
 */
package com.pelrerex.pro.bluetooth.reston;

import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.bluetooth.CRC;
import com.pelrerex.pro.bluetooth.DataPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

public class RestonPacket extends DataPacket {
	
	/**
	 * Message-type codes carried in the first body byte of every non-ack frame.
	 * RestonPacketBody.parseBuffer switches on them; codes with no case there, such as
	 * MSG_TIME_SYNC or MSG_DEVICE_HEATBEAT, make it return null.
	 */
	public static class PacketMsgType {
		/* 登录请求 */
		public static final byte MSG_LOGIN = 0;
		/* 登出请求 */
		public static final byte MSG_LOGOUT = 1;
		/* 时间同步请求 */
		public static final byte MSG_TIME_SYNC = 2;
		/* 服务器版本上报 */
		public static final byte MSG_SERVER_VERSION = 3;
		/* 心跳 */
		public static final byte MSG_DEVICE_HEATBEAT = 4;
		/* 设备状态上报 */
		public static final byte MSG_DEVICE_STATUS = 5;
		/* 通知消息上报 */
		public static final byte MSG_NOTICE = 6;
		/* 实时数据上报 */
		public static final byte MSG_REALTIME_DATA_UP = 7;
		/* 实时数据获取 */
		public static final byte MSG_REALTIME_DATA_DOWN = 8;
		/* 历史数据摘要查询 */
		public static final byte MSG_HISTORY_DATA_QUERY = 9;
		/* 历史数据上报 */
		public static final byte MSG_HISTORY_DATA_UP = 10;
		/* 历史数据查询 */
		public static final byte MSG_HISTORY_DATA_DOWN = 11;
		/* 统计信息上报 */
		public static final byte MSG_STATISTICS_DATA_UP = 12;
		/* 统计信息查询 */
		public static final byte MSG_STATISTICS_DATA_DOWN = 13;
		/* 用户参数上报 */
		public static final byte MSG_USER_CONFIG_UP = 14;
		/* 用户参数下发 */
		public static final byte MSG_USER_CONFIG_DOWN = 15;
		/* 监测参数上报 */
		public static final byte MSG_DEVICE_CONFIG_UP = 16;
		/* 监测参数下发 */
		public static final byte MSG_DEVICE_CONFIG_DOWN = 17;
		/* 调试信息上报 */
		public static final byte MSG_DEVICE_LOG_UP = 18;
		/* 调试信息下发 */
		public static final byte MSG_DEVICE_LOG_DOWN = 19;
		/* 设备版本上报 */
		public static final byte MSG_DEVICE_VERSION = 20;
		/* 升级摘要上报 */
		public static final byte MSG_UPDATE_UP = 21;
		/* 升级命令下发 */
		public static final byte MSG_UPDATE_DOWN = 22;
		/* 用户建议上报 */
		public static final byte MSG_ADVICE_UP = 23;
		/* 用户建议下发 */
		public static final byte MSG_ADVICE_DOWN = 24;
		/* 设备采样状态设置 */
		public static final byte MSG_DEVICE_SET_SAMPLING = 25;
		/* 设备采样状态获取 */
		public static final byte MSG_DEVICE_GET_SAMPLING = 26;
		/* 获取设备产品信息 */
		public static final byte MSG_DEVICE_GET_PRODUCT_INFO = 27;
		/* 获取设备电池电量 */
		public static final byte MSG_DEVICE_GET_POWER_STATUS = 28;
		/* 设备实时原始数据上报 */
		public static final byte MSG_RAWDATA_POST = 29;
		/* 设定提醒睡眠信息 */
		public static final byte MSG_SET_SLEEP_REMIND = 30;
		/* 获取提醒睡眠信息 */
		public static final byte MSG_GET_SLEEP_REMIND = 31;
		/**
		 * Alarm-time setting: header type 2 parses it as MsgSetAlarmTimePackage and header type 3
		 * parses it as a result-code response.
		 */
		public static final byte MSG_SET_AlarmTime = 32;
	}
	
	public static class ACKType {
		public static final byte PACKAGE_ACK_OK = 0;
		public static final byte PACKAGE_ACK_INVALID_TYPE = 1;
		public static final byte PACKAGE_ACK_INVALID_LENGTH = 2;
		public static final byte PACKAGE_ACK_INVALID_CHECK_SUM = 3;
		public static final byte PACKAGE_ACK_UNKOWN = -1;
	}
	
	/**
	 * Result codes read as the first byte of responses. Most response parsers here read their
	 * remaining fields only when this byte equals MSG_ERROR_OK, so a non-zero code leaves the rest
	 * of the body unread and those fields keep their previous values.
	 */
	public static class ErrType {
		public static final byte MSG_ERROR_OK = 0;
		/* 命令无法识别 */
		public static final byte MSG_ERROR_INVALID_TYPE = 1;
		/* 参数为空或参数值错误 */
		public static final byte MSG_ERROR_PARAMETER = 2;
		/* 数据库操作失败 */
		public static final byte MSG_ERROR_DATABASE = 3;
		/* 用户名不存在 */
		public static final byte MSG_ERROR_USERNAME = 4;
		/* 密码错误 */
		public static final byte MSG_ERROR_PASSWORD = 5;
		/* 账号无权限 */
		public static final byte MSG_ERROR_PRIVILEGE = 6;
		/* 账号未激活 */
		public static final byte MSG_ERROR_INACTIVE = 7;
		/* 设备ID错误(序列号) */
		public static final byte MSG_ERROR_DEVICEID = 8;
		/* 设备与用户未绑定 */
		public static final byte MSG_ERROR_UNBOUND = 9;
		/* 服务器未登陆 */
		public static final byte MSG_ERROR_NOT_LOGIN = 10;
		// 无效数据
		public static final byte MSG_ERROR_INVALID_DATA = 11;
		// 固件版不可升级
		public static final byte MSG_ERROR_UPDATE_HW_VER = 12;
		// 升级校验失败
		public static final byte MSG_ERROR_UPDATE_CHECK = 13;
		// 汇总数据校验
		public static final byte MSG_ERROR_INVALID_SUMMARY = 14;
		// 产测校验
		public static final byte MSG_ERROR_INVALID_PRODUCT_INFO = 15;
		public static final byte MSG_ERROR_UNKOWN = -1;
	}
	
	/**
	 * Field-descriptor types inside a MsgLoginRequest. Password and email entries are byte strings
	 * as long as the descriptor's length; member-ID and time-zone entries are 4-byte ints.
	 */
	public static class LoginType {
		/* 以密码登陆服务器 */
		public static final byte LOGIN_PASSWORD = 0;
		/* 以邮箱帐号登陆服务器 */
		public static final byte LOGIN_EMAIL = 1;
		/* 以成员ID登陆服务器 */
		public static final byte LOGIN_MEMBER_ID = 2;
		/* 以获取时区 */
		public static final byte LOGIN_TIMEZONE = 3;
	}
	
	public static class DeviceStatusType {
		public static final byte DEV_NORMAL = 0;
		public static final byte DEV_LOW_POWER = 1;
	}
	
	public static class NoticeType {
		public static final byte NOTICE_GEBIN_REAL = 0;
		public static final byte NOTICE_END_REAL = 1;
		public static final byte NOTICE_GEBIN_REAL_RAW = 2;
		public static final byte NOTICE_END_REAL_RAW = 3;
		public static final byte NOTICE_CLEAR_STATUS = 0x10;
	}
	
	/**
	 * Chooses the payload class in history queries. In requests both codes parse a HistoryQuery;
	 * in responses H_QUERY_SUMMARY parses HistorySummary records and H_QUERY_RANGE parses
	 * HistoryRange records.
	 */
	public static class HistoryQueryType {
		public static final byte H_QUERY_SUMMARY = 0;
		public static final byte H_QUERY_RANGE = 1;
	}
	
	public static class MonitorType {
		/* 呼吸趋势 */
		public static final byte MONITOR_DESC_BR = 0;
		/* 心率趋势 */
		public static final byte MONITOR_DESC_HR = 1;
		/* 呼吸心率状态 */
		public static final byte MONITOR_DESC_BR_HR_STATUS = 2;
		/* 状态值 */
		public static final byte MONITOR_DESC_STATUS_VALUE = 3;
		/* 质量 */
		public static final byte MONITOR_DESC_QUALITY = 4;
		/* 睡眠状态 */
		public static final byte MONITOR_DESC_SLEEP = 5;
		/* 离床状态 */
		public static final byte MONITOR_DESC_WAKE = 6;
		/* 实时数据 */
		public static final byte MONITOR_DESC_RAW = 0x30;
		/* 呼吸实时数据 */
		public static final byte MONITOR_DESC_BREATH_RAW = 0x31;
		/* 心跳实时数据 */
		public static final byte MONITOR_DESC_HEART_RAW = 0x32;
		/* 环境温度 */
		public static final byte MONITOR_DESC_ENV_TEMPERATURE = 0x10;
		/* 环境湿度 */
		public static final byte MONITOR_DESC_ENV_HUMIDITY = 0x11;
		/* 环境光照 */
		public static final byte MONITOR_DESC_ENV_LIGHT = 0x12;
		/* 环境CO2 */
		public static final byte MONITOR_DESC_ENV_CO2 = 0x13;
		/* 体温趋势 */
		public static final byte MONITOR_DESC_PAD_TEMPERATURE = 0x20;
		/* 皮肤水份 */
		public static final byte MONITOR_DESC_PAD_HUMIDITY = 0x21;
	}
	
	public static class UpdateMsgType {
		/* 升级模块概要信息 */
		public static final byte U_UP_SUMMARY = 0;
		/* 升级模块详细信息 */
		public static final byte U_UP_DETAIL = 1;
	}
	
	public static class DeviceConfigType {
		public final static byte DEVICE_CONFIG_THRESHOLD_GAIN = 0;
		public final static byte DEVICE_CONFIG_THRESHOLD_BODYMOVE_T = 1;
		public final static byte DEVICE_CONFIG_THRESHOLD_TURNOVER_T = 2;
		
		public final static byte DEVICE_CONFIG_REAL_TIME = -16;
		public final static byte DEVICE_CONFIG_INVALID = -1;
	}
	
	public static class SleepStatusType {
		public final static byte SLEEP_OK = 0;
		public final static byte SLEEP_INIT = 1;
		public final static byte SLEEP_B_STOP = 2;
		public final static byte SLEEP_H_STOP = 3;
		public final static byte SLEEP_BODYMOVE = 4;
		public final static byte SLEEP_LEAVE = 5;
		public final static byte SLEEP_TURN_OVER = 6;
		public final static byte SLEEP_BODYMOVE_TEMP = 7;
		public final static byte SLEEP_INVALID = -1;
	}
	
	public static class SamplingStatusType {
		public final static byte SAMPLING_NONE = 0;// 采样无效
		public final static byte SAMPLING_ING = 1;// 在采样
	}
	
	/**
	 * Default frame buffer of 2048 bytes, big-endian to match the multi-byte fields of the format.
	 * Only the header is created here; msg stays unset until a caller assigns a body, and fill and
	 * fillBuffer both dereference it.
	 */
	public RestonPacket() {
		buffer = ByteBuffer.allocate(2048);
		buffer.order(ByteOrder.BIG_ENDIAN);
		head = new RestonPacketHead();
	}
	
	/**
	 * Same as the default constructor but with a capacity the caller chooses. It must hold the
	 * whole frame (header, body and the 4-byte trailer), or the puts in fillBuffer throw
	 * BufferOverflowException.
	 */
	public RestonPacket(int bufSize) {
		buffer = ByteBuffer.allocate(bufSize);
		buffer.order(ByteOrder.BIG_ENDIAN);
		head = new RestonPacketHead();
	}
	
	/**
	 * Counts the bytes one decoded row takes under a field layout; the row readers use it to bound
	 * row counts before they allocate. Only widths 1, 2 and 4 count, because those are the only
	 * widths the readers consume; any other width adds 0 and reads nothing. Example: widths {2, 1,
	 * 4} give 7, so 10 rows need 70 remaining bytes.
	 */
	private static int recordSize(StructureDesc desc) {
		int size = 0;
		for (StructureDesc.FieldDesc fd : desc.descs) {
			if (fd.len == 1 || fd.len == 2 || fd.len == 4)
				size += fd.len;
		}
		return size;
	}
	
	/**
	 * Verifies the CRC32 trailer by computing CRC32 over every byte before the last four and
	 * comparing it with the big-endian int stored in those four. It reads the backing array from
	 * index 0 up to limit, so the frame must start at the array's first byte and limit must mark
	 * its end. A null buffer or one with fewer than 4 bytes gives false. The long checksum is
	 * masked and narrowed to int so it compares bit for bit with the signed stored int.
	 */
	@Override
	public boolean check(ByteBuffer buffer) {
		boolean res = false;
		if (buffer != null && buffer.limit() >= 4) {
			CRC32 crc32Comp = new CRC32();
			crc32Comp.update(buffer.array(), 0, buffer.limit() - 4);
			int crc32 = (int) (crc32Comp.getValue() & 0xFFFFFFFFL);
			int crc32Real = buffer.getInt(buffer.limit() - 4);
			res = (crc32 == crc32Real);
		}
		return res;
	}
	
	/**
	 * Returns true for any non-null buffer and does not report whether the body decoded. Callers
	 * that need that result call parseBuffer and test it for null.
	 */
	@Override
	public boolean parse(ByteBuffer buffer) {
		boolean res = false;
		if (buffer != null) {
			res = true;
			parseBuffer(buffer);
		}
		return res;
	}
	
	/**
	 * Decodes a frame from the buffer's current position. It replaces head and msg with fresh
	 * objects, so nothing carries over from a previous frame. The header is read first because the
	 * body dispatch depends on its type byte. A null from the body (an unknown type pairing, an
	 * unknown sub-type or a row count larger than the remaining bytes) makes the whole call return
	 * null and leaves crc32 unchanged.
	 */
	@Override
	public ByteBuffer parseBuffer(ByteBuffer buffer) {
		head = new RestonPacketHead();
		msg = new RestonPacketBody();
		// 解析包头部分
		head.parseBuffer(buffer);
		
		// 解析包体部分
		if (msg.parseBuffer(head, buffer) == null) {
			buffer = null;
		} else {
			// The trailer is read at the absolute index limit-4, so the position stays just after
			// the body, and limit must end exactly at the frame's last byte. No checksum is
			// verified here; check does that.
			this.crc32 = buffer.getInt(buffer.limit() - 4);
		}
		
		return buffer;
	}
	
	/**
	 * Builds the complete frame in buffer in two passes, because the header's length and CRC8
	 * depend on the body size. Precondition: msg is set. Example for a logout request: 8 header
	 * bytes + 1 type + 2 sequence + 4 timestamp + 4 trailer = 19, so the header gets length 19,
	 * and the CRC32 covers bytes 0 to 14 and is stored at 15 to 18.
	 */
	@Override
	public boolean fill(byte type, byte senquence) {
		RestonPacketHead h = null;
		// With no header yet, a new one is created with length 0 as a placeholder; otherwise the
		// existing header is reused and its fields are reset. Either way set() recomputes crc8 and
		// forces version to 0.
		if (head == null) {
			h = new RestonPacketHead(0, type, senquence);
			head = h;
		} else {
			h = (RestonPacketHead) head;
			h.set(0, type, senquence);
		}
		
		buffer.clear();
		// fillBuffer writes the header, the body and the stale crc32, so its end position is the
		// full frame length including the trailer. set stores that as the header length and
		// recomputes crc8 over the new value.
		h.set(fillBuffer(buffer).position(), type, senquence);
		
		// 重新生成校验码
		buffer.limit(h.length);
		buffer.position(0);
		h.fillBuffer(buffer);
		// The CRC32 is computed only once the final header is in place, because it covers the
		// header bytes. It is then written by absolute index over the stale trailer, without
		// moving the position.
		CRC32 crc32Comp = new CRC32();
		crc32Comp.update(buffer.array(), 0, h.length - 4);
		crc32 = (int) (crc32Comp.getValue() & 0xFFFFFFFFL);
		buffer.putInt(h.length - 4, crc32);
		
		return true;
	}
	
	/**
	 * Writes header, body and crc32 from index 0 and returns with the position just after the
	 * trailer. The body's return value is ignored, so a content class that writes nothing still
	 * yields a header and a trailer. crc32 is whatever the field holds at that moment; only fill
	 * replaces it with a fresh checksum.
	 */
	@Override
	public ByteBuffer fillBuffer(ByteBuffer buffer) {
		buffer.position(0);
		// 填充包头部分
		head.fillBuffer(buffer);
		// 填充包体部分
		msg.fillBuffer(head, buffer);
		buffer.putInt(crc32);
		return buffer;
	}
	
	/**
	 * Fixed 8-byte header. crc8 covers the seven bytes before it and is computed by serialising
	 * the current fields into a private 8-byte scratch buffer.
	 */
	public static class RestonPacketHead extends PacketHead {
		public static final byte PRECODE_0 = 0x12;
		public static final byte PRECODE_1 = (byte) 0xEF;
		
		/**
		 * Two lead bytes. set and clear store PRECODE_0 and PRECODE_1, while parseBuffer keeps
		 * whatever two bytes it read without comparing them.
		 */
		public byte[] preCode;
		/** 数据包的整包长度 */
		public short length;
		/** CRC8 校验 */
		public byte crc8;
		
		/**
		 * Scratch buffer of SIZE bytes that crc() serialises into; parse(byte[]) also copies its
		 * input here.
		 */
		private ByteBuffer packetBuffer;
		
		/**
		 * Starts with the lead bytes and every other field at zero. crc8 is left 0 rather than
		 * computed, so it only becomes a real checksum once set is called.
		 */
		public RestonPacketHead() {
			preCode = new byte[2];
			packetBuffer = ByteBuffer.allocate(RestonPacketHead.SIZE);
			packetBuffer.order(ByteOrder.BIG_ENDIAN);
			clear();
		}
		
		/**
		 * Masks the length to 16 bits before set narrows it to a short, so lengths from 32768 to
		 * 65535 are stored as negative shorts with the same bit pattern.
		 */
		public RestonPacketHead(int len, byte type, byte snq) {
			preCode = new byte[2];
			packetBuffer = ByteBuffer.allocate(RestonPacketHead.SIZE);
			packetBuffer.order(ByteOrder.BIG_ENDIAN);
			set(len & 0xFFFF, type, snq);
		}
		
		public RestonPacketHead(short len, byte type, byte snc) {
			preCode = new byte[2];
			packetBuffer = ByteBuffer.allocate(RestonPacketHead.SIZE);
			packetBuffer.order(ByteOrder.BIG_ENDIAN);
			set(len, type, snc);
		}
		
		public String toString() {
			return "len:" + length + ",ver:" + version + ",type:" + type + ",senquence:" + senquence;
		}
		
		/**
		 * CRC8 with seed 0 over the first seven serialised bytes, which is everything except crc8.
		 * The current crc8 is written into the scratch buffer too, but it falls outside the summed
		 * range.
		 */
		private byte crc() {
			fillBuffer(packetBuffer);
			return CRC.CRC8((byte) 0,packetBuffer.array(), 7);
		}
		
		/**
		 * Narrows to the low 16 bits; for example 70000 (0x11170) becomes 0x1170, which is 4464.
		 */
		public void set(int len, byte t, byte sn) {
			set((short) (len & 0xFFFF), t, sn);
		}
		
		/**
		 * Resets the lead bytes and version to 0 before computing crc8, so the checksum always
		 * reflects the fields just stored. Assigning a field directly afterwards leaves crc8 stale
		 * until the next call to set.
		 */
		public void set(short len, byte t, byte sn) {
			preCode[0] = PRECODE_0;
			preCode[1] = PRECODE_1;
			length = len;
			version = 0;
			type = t;
			senquence = sn;
			crc8 = crc();
		}
		
		public void clear() {
			preCode[0] = PRECODE_0;
			preCode[1] = PRECODE_1;
			length = 0;
			version = 0;
			type = 0;
			senquence = 0;
			crc8 = 0;
		}
		
		/**
		 * Recomputes the CRC8 from the current fields and returns true only when it equals the
		 * stored crc8.
		 */
		public boolean check() {
			return crc8 == crc();
		}
		
		/**
		 * Accepts exactly SIZE bytes; a null array or any other length gives false without
		 * touching the fields. The fields are decoded first and the CRC8 is then taken from the
		 * raw input, so a false result still leaves the decoded fields in place.
		 */
		public boolean parse(byte[] buffer) {
			boolean res = false;
			if (buffer != null && buffer.length == RestonPacketHead.SIZE) {
				// Clear followed by put leaves the scratch position at 8. parseBuffer rewinds it,
				// which is what lets it read back these same bytes.
				packetBuffer.clear();
				packetBuffer.put(buffer);
				this.parseBuffer(packetBuffer);
				res = (crc8 == CRC.CRC8((byte) 0,buffer, 7));
			}
			return res;
		}
		
		/**
		 * Reads the eight header bytes in wire order from the given buffer's current position,
		 * advancing it by 8. Rewinding the scratch buffer matters when parse(byte[]) passes that
		 * same buffer in; for any other buffer it does not change what is read. No lead-byte or
		 * CRC8 check happens here.
		 */
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			// 复位内部缓冲区，头部从传入缓冲区的当前位置读取
			packetBuffer.position(0);
			preCode[0] = buffer.get();
			preCode[1] = buffer.get();
			length = buffer.getShort();
			version = buffer.get();
			type = buffer.get();
			senquence = buffer.get();
			crc8 = buffer.get();
			return buffer;
		}
		
		/**
		 * The parameter shadows the scratch field, so this writes at absolute index 0 of whichever
		 * buffer is passed and leaves its position at 8. RestonPacket.fill relies on this to
		 * overwrite the placeholder header in its frame buffer.
		 */
		public ByteBuffer fillBuffer(ByteBuffer packetBuffer) {
			packetBuffer.position(0);
			packetBuffer.put(preCode);
			packetBuffer.putShort(length);
			packetBuffer.put(version);
			packetBuffer.put(type);
			packetBuffer.put(senquence);
			packetBuffer.put(crc8);
			return packetBuffer;
		}
		
		public static final int SIZE = 8;
	}
	
	/**
	 * Body wrapper. For non-ack headers a type byte and a 16-bit sequence come before the content,
	 * and the content class is chosen from the pair (header type, body type).
	 */
	public static class RestonPacketBody extends PacketBody {
		
		public RestonPacketBody() {
		}
		
		public String toString() {
			return "type:" + type + ",senquence:" + senquence;
		}
		
		/**
		 * Header type 0 marks an ack: no body type or sequence is read, and the content parses as
		 * a result code. Otherwise header types 2 and 3 choose between the two classes listed for
		 * each request/response pair, and header type 1 is accepted only by the report types. Any
		 * other pairing, or an unlisted body type, returns null after only the type and sequence
		 * have been consumed. The result is the content's own return value, which is null when
		 * that parser rejects its data.
		 */
		public ByteBuffer parseBuffer(PacketHead head, ByteBuffer buffer) {
			ByteBuffer res = null;
			if (head.type == 0)// ack package
			{
				content = new MsgResultCodeResponse();
			} else {
				type = buffer.get();
				senquence = buffer.getShort();
				switch (type) {
					case PacketMsgType.MSG_LOGIN:
						if (head.type == 2)
							content = new MsgLoginRequest();
						else if (head.type == 3)
							content = new MsgLoginResponse();
						else
							return res;
						break;
					case PacketMsgType.MSG_LOGOUT:
						if (head.type == 2)
							content = new MsgLogoutRequest();
						else if (head.type == 3)
							content = new MsgLoginResponse();
						else
							return res;
						break;
					case PacketMsgType.MSG_DEVICE_STATUS:
						if (head.type == 1)
							content = new MsgDeviceStatusReport();
						else
							return res;
						break;
					case PacketMsgType.MSG_NOTICE:
						if (head.type == 1)
							content = new MsgNoticeReport();
						else
							return res;
						break;
					case PacketMsgType.MSG_REALTIME_DATA_UP:
						if (head.type == 1)
							content = new MsgRealUpReport();
						else
							return res;
						break;
					case PacketMsgType.MSG_HISTORY_DATA_QUERY:
						if (head.type == 2)
							content = new MsgHistoryQueryRequest();
						else if (head.type == 3)
							content = new MsgHistoryQueryResponse();
						else
							return res;
						break;
					case PacketMsgType.MSG_HISTORY_DATA_DOWN:
						if (head.type == 2)
							content = new MsgHistoryDownRequest();
						else if (head.type == 3)
							content = new MsgHistoryDownResponse();
						else
							return res;
						break;
					case PacketMsgType.MSG_DEVICE_CONFIG_UP:
						if (head.type == 2)
							content = new MsgSetDeviceConfigRequest();
						else if (head.type == 3)
							content = new MsgResultCodeResponse();
						else
							return res;
						break;
					case PacketMsgType.MSG_DEVICE_CONFIG_DOWN:
						if (head.type == 2)
							content = new MsgGetDeviceConfigRequest();
						else if (head.type == 3)
							content = new MsgGetDeviceConfigResponse();
						else
							return res;
						break;
					case PacketMsgType.MSG_DEVICE_VERSION:
						// Under header type 2 these types get a plain BasePacket, so their content
						// is handled by the base class's parseBuffer alone.
						if (head.type == 2)
							content = new BasePacket();
						else if (head.type == 3)
							content = new MsgDeviceVersionResponse();
						else
							return res;
						break;
					case PacketMsgType.MSG_UPDATE_UP:
						if (head.type == 2)
							content = new BasePacket();
						else if (head.type == 3)
							content = new RestonUpgradeResponse();
						else
							return res;
						break;
					case PacketMsgType.MSG_DEVICE_SET_SAMPLING:
						if (head.type == 2)
							content = new MsgSetSamplingRequest();
						else if (head.type == 3)
							content = new MsgResultCodeResponse();
						else
							return res;
						break;
					
					case PacketMsgType.MSG_DEVICE_GET_SAMPLING:
						if (head.type == 2)
							content = new BasePacket();
						else if (head.type == 3)
							content = new MsgGetSamplingResponse();
						else
							return res;
						break;
					case PacketMsgType.MSG_DEVICE_GET_PRODUCT_INFO:
						// Both directions of product info use the same class.
						if (head.type == 2)
							content = new MsgGetDeviceProductInfo();
						else if (head.type == 3)
							content = new MsgGetDeviceProductInfo();
						else
							return res;
						break;
					case PacketMsgType.MSG_DEVICE_GET_POWER_STATUS:
						if (head.type == 2)
							content = new BasePacket();
						else if (head.type == 3)
							content = new MsgGetDevicePowerStatusResponse();
						else
							return res;
						break;
					case PacketMsgType.MSG_RAWDATA_POST:
						if (head.type == 1)
							content = new MsgRealRawUpReport();
						else
							return res;
						break;
					case PacketMsgType.MSG_SET_SLEEP_REMIND:
						if (head.type == 2)
							content = new MsgSetSleepRemindRequest();
						else if (head.type == 3)
							content = new MsgResultCodeResponse();
						else
							return res;
						break;
					case PacketMsgType.MSG_SET_AlarmTime:
						if (head.type == 2)
							content = new MsgSetAlarmTimePackage();
						else if (head.type == 3)
							content = new MsgResultCodeResponse();
						else
							return res;
						break;
					default:
						return res;
				}
			}
			
			// content is non-null here, because every path that reaches this line has assigned it.
			res = content.parseBuffer(buffer);
			
			return res;
		}
		
		/**
		 * Shared by all bodies. It is a byte, so it wraps: after 127 is returned, the next call
		 * returns -128. synchronized stops concurrent callers from receiving the same value.
		 */
		private static byte mPackSenquence = 0;
		
		public static synchronized short getPackSenquence() {
			return mPackSenquence++;
		}
		
		/**
		 * Mirrors parseBuffer: type and sequence are written unless the header is an ack (type 0),
		 * and a null header counts as non-ack. The content then writes its own fields.
		 */
		public ByteBuffer fillBuffer(PacketHead head, ByteBuffer buffer) {
			if (head == null || head.type != 0) {
				buffer.put(type);
				buffer.putShort(senquence);
			}
			return content.fillBuffer(buffer);
		}
		
		/**
		 * Sequence of 16 bits on the wire, unlike the header's one-byte sequence.
		 */
		public short senquence;
		
		public RestonPacketBody(byte type, short senquence, BasePacket content) {
			super(type, content);
			this.senquence = senquence;
		}
	}
	
	/**
	 * Login request: a 13-byte device ID and a timestamp, then a StructureDesc whose entries
	 * describe the credential values that follow, in the same order.
	 */
	public static class MsgLoginRequest extends DataPacket.BasePacket {
		public byte[] deviceId;
		public int timestamp;
		public RestonPacket.StructureDesc desc;
		public Object[] values;
		
		/**
		 * Sized to the 13 bytes parseBuffer reads. The other constructor takes the caller's array
		 * as it is, and fillBuffer writes its full length.
		 */
		public MsgLoginRequest() {
			deviceId = new byte[13];
		}
		
		public MsgLoginRequest(byte[] id, int ts,
				RestonPacket.StructureDesc d, Object[] v) {
			deviceId = id;
			timestamp = ts;
			desc = d;
			values = v;
		}
		
		/**
		 * Value i is decoded according to descriptor i's type. A descriptor of any other type
		 * leaves values[i] null and consumes no bytes, so the next value is read from where the
		 * previous one ended.
		 */
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			if (desc == null)
				desc = new StructureDesc();
			buffer.get(deviceId);
			timestamp = buffer.getInt();
			desc.parseBuffer(buffer);
			if (desc.count > 0) {
				values = new Object[desc.count];
				for (int i = 0; i < values.length; i++) {
					switch (desc.descs[i].type) {
						case RestonPacket.LoginType.LOGIN_PASSWORD:
						case RestonPacket.LoginType.LOGIN_EMAIL: {
							// The length byte is unsigned, so a length of 0xC8 gives a 200-byte
							// string.
							values[i] = new byte[desc.descs[i].len & 0xFF];
							buffer.get((byte[]) values[i]);
						}
							break;
						case RestonPacket.LoginType.LOGIN_MEMBER_ID:
							values[i] = buffer.getInt();
							break;
						case RestonPacket.LoginType.LOGIN_TIMEZONE:
							values[i] = buffer.getInt();
							break;
					}
				}
			} else {
				values = null;
			}
			
			return buffer;
		}
		
		/**
		 * Preconditions: desc is non-null, and values has one entry per descriptor, byte[] for
		 * password or email and Integer for member ID or time zone; otherwise the cast throws
		 * ClassCastException. A desc with count 0 writes its count byte and no values; a desc
		 * whose descs array is null writes nothing for itself.
		 */
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.put(deviceId);
			buffer.putInt(timestamp);
			desc.fillBuffer(buffer);
			if (desc.count > 0) {
				for (int i = 0; i < values.length; i++) {
					switch (desc.descs[i].type) {
						case RestonPacket.LoginType.LOGIN_PASSWORD:
						case RestonPacket.LoginType.LOGIN_EMAIL:
							buffer.put((byte[]) values[i]);
							break;
						case RestonPacket.LoginType.LOGIN_MEMBER_ID:
							buffer.putInt((Integer) values[i]);
							break;
						case RestonPacket.LoginType.LOGIN_TIMEZONE:
							buffer.putInt((Integer) values[i]);
							break;
					}
				}
			} else {
				return buffer;
			}
			return buffer;
		}
	}
	
	/**
	 * On success the timestamp follows the code; on failure only the code is read and timestamp
	 * keeps its previous value. SIZE 5 is the success case: 1 + 4 bytes.
	 */
	public static class MsgLoginResponse extends BasePacket {
		public byte retCode;
		public int timestamp;
		
		public MsgLoginResponse() {
		}
		
		public String toString() {
			return "[retCode:" + retCode + ",timestamp:" + timestamp + "]";
		}
		
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			retCode = buffer.get();
			if (retCode == ErrType.MSG_ERROR_OK) {
				timestamp = buffer.getInt();
			}
			return buffer;
		}
		
		public static final int SIZE = 5;
	}
	
	public static class MsgLogoutRequest extends BasePacket {
		public int timestamp;
		
		public MsgLogoutRequest() {
		}
		
		public MsgLogoutRequest(int t) {
			timestamp = t;
		}
		
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			timestamp = buffer.getInt();
			return buffer;
		}
		
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putInt(timestamp);
			return buffer;
		}
	}
	
	/**
	 * A count byte followed by that many (type, value) byte pairs.
	 */
	public static class DeviceStatus extends BasePacket {
		public static class DeviceStatusItem {
			public byte type;
			public byte value;
			
			public DeviceStatusItem() {
			}
			
			public DeviceStatusItem(byte t, byte v) {
				type = t;
				value = v;
			}
			
			public static final int SIZE = 2;
		}
		
		public byte count;
		public DeviceStatusItem[] items;
		
		public DeviceStatus() {
		}
		
		/**
		 * count is the array length cut to one byte, so it matches the array only up to 255 items.
		 * A null or empty array leaves count 0 and items null.
		 */
		public DeviceStatus(DeviceStatusItem[] its) {
			if (its != null && its.length > 0) {
				count = (byte) (its.length & 0xFF);
				items = its;
			}
		}
		
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			// count is read as unsigned, allowing up to 255 items; a count of 0 gives an empty
			// array rather than null.
			count = buffer.get();
			items = new DeviceStatusItem[count & 0xFF];
			for (int i = 0; i < items.length; i++) {
				items[i] = new DeviceStatusItem(buffer.get(), buffer.get());
			}
			return buffer;
		}
		
		/**
		 * With no items nothing is written, not even a zero count byte.
		 */
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			if (items != null && items.length > 0) {
				buffer.put(count);
				for (DeviceStatusItem it : items) {
					buffer.put(it.type);
					buffer.put(it.value);
				}
			} else {
				return buffer;
			}
			return buffer;
		}
	}
	
	public static class MsgDeviceStatusReport extends BasePacket {
		public DeviceStatus status;
		
		public MsgDeviceStatusReport() {
		}
		
		public MsgDeviceStatusReport(DeviceStatus os) {
			status = os;
		}
		
		/**
		 * Reuses an existing status object, so parsing into a report built around one overwrites
		 * that object's fields.
		 */
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			if (status == null) {
				status = new DeviceStatus();
			}
			status.parseBuffer(buffer);
			return buffer;
		}
		
		/**
		 * Precondition: status is non-null.
		 */
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			status.fillBuffer(buffer);
			return buffer;
		}
	}
	
	/**
	 * Same wire shape as DeviceStatus: a count byte and (type, value) pairs, with the same empty
	 * and 255-item rules.
	 */
	public static class MsgNoticeReport extends BasePacket {
		public static class NoticeItem {
			public byte type;
			public byte value;
			
			public NoticeItem(byte t) {
				type = t;
				value = 0;
			}
			
			public NoticeItem(byte t, byte v) {
				type = t;
				value = v;
			}
			
			public static final int SIZE = 2;
		}
		
		public byte count;
		public NoticeItem[] items;
		
		public MsgNoticeReport() {
		}
		
		public MsgNoticeReport(NoticeItem[] its) {
			if (its != null && its.length > 0) {
				count = (byte) (its.length & 0xFF);
				items = its;
			}
		}
		
		/**
		 * Single-item form: sets count to 1 directly, without the null or empty check of the array
		 * constructor.
		 */
		public MsgNoticeReport(NoticeItem it) {
			count = 1;
			items = new NoticeItem[] { it };
		}
		
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			count = buffer.get();
			items = new NoticeItem[count & 0xFF];
			for (int i = 0; i < items.length; i++) {
				items[i] = new NoticeItem(buffer.get(), buffer.get());
			}
			return buffer;
		}
		
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			if (items == null || items.length <= 0) {
				return buffer;
			} else {
				buffer.put(count);
				for (NoticeItem it : items) {
					buffer.put(it.type);
					buffer.put(it.value);
				}
			}
			return buffer;
		}
	}
	
	/**
	 * Time window of two 4-byte ints, 8 bytes in all.
	 */
	public static class HistoryQuery extends BasePacket {
		public int startTime;
		public int endTime;
		
		public HistoryQuery() {
		}
		
		public HistoryQuery(int start, int end) {
			startTime = start;
			endTime = end;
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
		
		public static final int SIZE = 8;
	}
	
	public static class MsgHistoryQueryRequest extends BasePacket {
		public byte type;
		public BasePacket queryMsg;
		
		public MsgHistoryQueryRequest() {
		}
		
		public MsgHistoryQueryRequest(byte t, BasePacket msg) {
			type = t;
			queryMsg = msg;
		}
		
		/**
		 * Both query types decode the same 8-byte HistoryQuery, and an unknown type returns null.
		 * A queryMsg set beforehand is reused whatever type is read, and the switch is skipped, so
		 * an unknown type then passes.
		 */
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			type = buffer.get();
			if (queryMsg == null) {
				switch (type) {
					case HistoryQueryType.H_QUERY_SUMMARY:
						queryMsg = new HistoryQuery();
						break;
					case HistoryQueryType.H_QUERY_RANGE:
						queryMsg = new HistoryQuery();
						break;
					default:
						return null;
				}
			}
			queryMsg.parseBuffer(buffer);
			return buffer;
		}
		
		/**
		 * Without a query message nothing is written, not even the type byte.
		 */
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			if (queryMsg != null) {
				buffer.put(type);
				queryMsg.fillBuffer(buffer);
			}
			return buffer;
		}
	}
	
	/**
	 * 11 bytes on the wire in the order startTime, timeStep, recordCount, stopMode, which differs
	 * from the field declaration order; parse and fill must keep the same order.
	 */
	public static class HistorySummary extends BasePacket {
		public int startTime;
		public int recordCount;
		public short timeStep;
		public byte stopMode;
		
		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			startTime = buffer.getInt();
			timeStep = buffer.getShort();
			recordCount = buffer.getInt();
			stopMode = buffer.get();
			return buffer;
		}
		
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putInt(startTime);
			buffer.putShort(timeStep);
			buffer.putInt(recordCount);
			buffer.put(stopMode);
			return buffer;
		}
	}
	
	/**
	 * Three 4-byte ints, so SIZE is 12.
	 */
	public static class HistoryRange extends BasePacket {
		public int count;
		public int firstTime;
		public int lastTime;
		
		@Override
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			count = buffer.getInt();
			firstTime = buffer.getInt();
			lastTime = buffer.getInt();
			return buffer;
		}
		
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putInt(count);
			buffer.putInt(firstTime);
			buffer.putInt(lastTime);
			return buffer;
		}
		
		public static final int SIZE = 12;
	}
	
	public static class MsgHistoryQueryResponse extends BasePacket {
		public byte retCode;
		public byte type;
		public short count;
		public BasePacket[] responseMsg;
		
		public String toString() {
			return "[retCode:" + retCode + ",type:" + type + ",count:" + count
					+ "]";
		}
		
		/**
		 * A non-OK code returns after one byte. count is a signed short, so only 1 to 32767
		 * records are decoded; zero, or a value with the top bit set, sets responseMsg to null.
		 * Example: count bytes 00 03 with type H_QUERY_SUMMARY read three 11-byte summaries, 33
		 * bytes in all.
		 */
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			retCode = buffer.get();
			if (retCode != ErrType.MSG_ERROR_OK) {
				return buffer;
			}
			type = buffer.get();
			count = buffer.getShort();
			if (count <= 0) {
				responseMsg = null;
				return buffer;
			}
			// A preallocated responseMsg is filled in place using its own length and element
			// classes, ignoring type and count; null slots consume no bytes.
			if (responseMsg == null) {
				switch (type) {
					case HistoryQueryType.H_QUERY_SUMMARY:
						// Masking changes nothing here, since the earlier test has left only
						// positive counts.
						responseMsg = new HistorySummary[count & 0xFFFF];
						for (int i = 0; i < responseMsg.length; i++) {
							responseMsg[i] = new HistorySummary();
							responseMsg[i].parseBuffer(buffer);
						}
						break;
					case HistoryQueryType.H_QUERY_RANGE:
						responseMsg = new HistoryRange[count & 0xFFFF];
						for (int i = 0; i < responseMsg.length; i++) {
							responseMsg[i] = new HistoryRange();
							responseMsg[i].parseBuffer(buffer);
						}
						break;
					default:
						return null;
				}
			} else {
				for (int i = 0; i < responseMsg.length; i++) {
					if (responseMsg[i] != null)
						responseMsg[i].parseBuffer(buffer);
				}
			}
			return buffer;
		}
	}
	
	/**
	 * Field layout descriptor: a count byte and (type, length) byte pairs. Row readers treat each
	 * length as the byte width of one value column.
	 */
	public static class StructureDesc extends BasePacket {
		
		public static class FieldDesc {
			public byte type;
			public byte len;
			
			public FieldDesc(byte t, byte l) {
				type = t;
				len = l;
			}
			
			public static final int SIZE = 2;
		}
		
		public byte count;
		public FieldDesc[] descs;
		
		public StructureDesc() {
		}
		
		/**
		 * A null array leaves count 0 and descs null; otherwise count is the length cut to one
		 * byte.
		 */
		public StructureDesc(FieldDesc[] fs) {
			if (fs != null) {
				count = (byte) (fs.length & 0xFF);
				descs = fs;
			}
		}
		
		/**
		 * The count is read as unsigned, allowing up to 255 descriptors, and each one is read as a
		 * type byte then a length byte.
		 */
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			count = buffer.get();
			descs = new FieldDesc[count & 0xFF];
			for (int i = 0; i < descs.length; i++) {
				descs[i] = new FieldDesc(buffer.get(), buffer.get());
			}
			return buffer;
		}
		
		/**
		 * Nothing is written when descs is null, not even a count byte.
		 */
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			if (descs == null) {
				return buffer;
			} else {
				buffer.put(count);
				for (FieldDesc des : descs) {
					buffer.put(des.type);
					buffer.put(des.len);
				}
			}
			return buffer;
		}
	}
	
	/**
	 * History download request: start time, start index, a 16-bit row count and the field layout
	 * wanted.
	 */
	public static class MsgHistoryDownRequest extends BasePacket {
		public int startTime;
		public int startIndex;
		public short count;
		public StructureDesc desc;
		
		public MsgHistoryDownRequest() {
		}
		
		public MsgHistoryDownRequest(int st, int si, short c,
				StructureDesc d) {
			startTime = st;
			startIndex = si;
			count = c;
			desc = d;
		}
		
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			if (desc == null)
				desc = new RestonPacket.StructureDesc();
			startTime = buffer.getInt();
			startIndex = buffer.getInt();
			count = buffer.getShort();
			desc.parseBuffer(buffer);
			return buffer;
		}
		
		/**
		 * Returns null and writes nothing unless desc has a positive count; since count is a
		 * signed byte, only 1 to 127 fields pass. RestonPacket.fillBuffer ignores this return
		 * value, so the frame then carries only the body type and sequence.
		 */
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			if (desc == null || desc.count <= 0) {
				return null;
			} else {
				buffer.putInt(startTime);
				buffer.putInt(startIndex);
				buffer.putShort(count);
				desc.fillBuffer(buffer);
			}
			return buffer;
		}
	}
	
	/**
	 * History download reply: on success a start time, start index, row count and layout, followed
	 * by count rows of values laid out by that layout.
	 */
	public static class MsgHistoryDownResponse extends BasePacket {
		public byte retCode;
		public int startTime;
		public int startIndex;
		public short count;
		public int[][] values;
		public StructureDesc desc;
		
		public String toString() {
			return "[retCode:" + retCode + ",startTime:" + startTime
					+ ",startIndex:" + startIndex + ",count:" + count + "]";
		}
		
		/**
		 * desc is created lazily and reused, so the layout decoded into it replaces the previous
		 * one. A non-OK code returns after one byte and leaves the remaining fields untouched.
		 */
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			if (desc == null)
				desc = new RestonPacket.StructureDesc();
			retCode = buffer.get();
			if (retCode == ErrType.MSG_ERROR_OK) {
				startTime = buffer.getInt();
				startIndex = buffer.getInt();
				count = buffer.getShort();
				desc.parseBuffer(buffer);
				if (count <= 0) {
					values = null;
				} else {
					int rows = count & 0xFFFF;
					// Rows are checked against the remaining bytes before allocation, so a corrupt
					// count cannot allocate a large array; the long product avoids int overflow.
					// Example: 40 rows of a 7-byte layout need 280 bytes, so with 200 left the
					// call returns null.
					if ((long) rows * recordSize(desc) > buffer.remaining()) {
						values = null;
						return null;
					}
					values = new int[rows][desc.descs.length];
					for (int i = 0; i < values.length; i++) {
						for (int j = 0; j < values[0].length; j++) {
							switch (desc.descs[j].len) {
								case 1:
									// Narrowing back through byte and short sign-extends: a byte
									// 0xC8 becomes -56 and a short 0xFFFF becomes -1, so one- and
									// two-byte columns hold signed values. Widths other than 1, 2
									// and 4 leave the cell 0 and consume nothing.
									values[i][j] = (byte) (buffer.get() & 0xFF);
									break;
								case 2:
									values[i][j] = (short) (buffer.getShort() & 0xFFFF);
									break;
								case 4:
									values[i][j] = buffer.getInt();
									break;
							}
						}
					}
				}
			}
			return buffer;
		}
	}
	
	/**
	 * Two-byte version, major then minor.
	 */
	public static class Version {
		public byte major;
		public byte minor;
		
		public Version() {
		}
		
		public String toString() {
			return "major:" + major + ",minor:" + minor;
		}
		
		public Version(byte major, byte minor) {
			this.major = major;
			this.minor = minor;
		}
		
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			major = buffer.get();
			minor = buffer.get();
			return buffer;
		}
		
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.put(major);
			buffer.put(minor);
			return buffer;
		}
		
		public int size() {
			return 2;
		}
		
		public static final int SIZE = 2;
	}
	
	/**
	 * Update summary that puts hardware and software versions ahead of the inherited length and
	 * two CRC32 ints, 16 bytes when both versions are set.
	 */
	public static class RestonUpdateSummary extends UpdateSummary {
		public Version HWVersion;
		public Version SWVersion;
		
		public RestonUpdateSummary() {
		}
		
		public RestonUpdateSummary(Version h, Version s, int l, int d,
				int b) {
			super(l, d, b);
			HWVersion = h;
			SWVersion = s;
		}
		
		/**
		 * Returns null without reading anything, so this class is only used for writing.
		 */
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			return null;
		}
		
		/**
		 * Nothing is written unless both versions are set.
		 */
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			if (SWVersion == null || HWVersion == null)
				return buffer;
			HWVersion.fillBuffer(buffer);
			SWVersion.fillBuffer(buffer);
			buffer.putInt(length);
			buffer.putInt(desCrc32);
			buffer.putInt(binCrc32);
			return buffer;
		}
	}
	
	public static class RestonUpgradeResponse extends MsgUpgradeResponse {
		public short count;
		
		public String toString() {
			return "retCode:" + retCode + ",count:" + count;
		}
		
		/**
		 * count follows the code only on success.
		 */
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			retCode = buffer.get();
			if (retCode == ErrType.MSG_ERROR_OK)
				count = buffer.getShort();
			return buffer;
		}
	}
	
	/**
	 * One config entry: a type byte plus a 4-byte value, 5 bytes.
	 */
	public static class DeviceConfigItem {
		public byte type;
		public int value;
		
		public DeviceConfigItem() {
		}
		
		public DeviceConfigItem(byte t, int v) {
			type = t;
			value = v;
		}
		
		public static final int SIZE = 5;
	}
	
	public static class MsgGetDeviceConfigResponse extends BasePacket {
		public byte retCode;
		public byte count;
		public DeviceConfigItem[] items;
		
		/**
		 * On success an unsigned count byte, then count 5-byte items; a non-OK code leaves count
		 * and items unchanged.
		 */
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			retCode = buffer.get();
			if (retCode == ErrType.MSG_ERROR_OK) {
				count = buffer.get();
				items = new DeviceConfigItem[count & 0xFF];
				for (int i = 0; i < items.length; i++) {
					items[i] = new DeviceConfigItem(buffer.get(), buffer.getInt());
				}
			} else {
				return buffer;
			}
			return buffer;
		}
	}
	
	/**
	 * Config read request: a count byte and that many config type bytes.
	 */
	public static class MsgGetDeviceConfigRequest extends BasePacket {
		public byte count;
		public byte[] typeList;
		
		public MsgGetDeviceConfigRequest() {
		}
		
		public MsgGetDeviceConfigRequest(byte[] types) {
			if (types != null && types.length > 0) {
				count = (byte) (types.length & 0xFF);
				typeList = types;
			}
		}
		
		/**
		 * Nothing is written when the type list is empty or null.
		 */
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			if (typeList == null || typeList.length <= 0) {
				return buffer;
			} else {
				buffer.put(count);
				for (byte type : typeList)
					buffer.put(type);
			}
			return buffer;
		}
	}
	
	public static class MsgSetDeviceConfigRequest extends BasePacket {
		public byte count;
		public DeviceConfigItem[] items;
		
		public MsgSetDeviceConfigRequest() {
		}
		
		public MsgSetDeviceConfigRequest(DeviceConfigItem[] its) {
			if (its != null && its.length > 0) {
				count = (byte) (its.length & 0xFF);
				items = its;
			}
		}
		
		/**
		 * Writes a count byte, then a type byte and a 4-byte value for each item; nothing is
		 * written when there are no items.
		 */
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			if (items == null || items.length <= 0) {
				return buffer;
			} else {
				buffer.put(count);
				for (DeviceConfigItem dci : items) {
					buffer.put(dci.type);
					buffer.putInt(dci.value);
				}
			}
			return buffer;
		}
	}
	
	/**
	 * real time raw up
	 */
	public static class MsgRealRawUpReport extends BasePacket {
		public int index;
		public short offset;
		public short count;
		public int[] values;
		
		/**
		 * Raw samples: index, offset and a 16-bit count, then count two-byte samples zero-extended
		 * to 0..65535, unlike the sign-extended columns of history rows; for example 0xFFFF reads
		 * as 65535. count is signed, so zero or a top-bit value reads no samples and leaves values
		 * unchanged. A count needing more bytes than remain returns null.
		 */
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			index = buffer.getInt();
			offset = buffer.getShort();
			count = buffer.getShort();
			if (count > 0) {
				if ((count & 0xFFFF) * 2L > buffer.remaining()) {
					values = null;
					return null;
				}
				values = new int[count & 0xFFFF];
				for (int i = 0; i < values.length; i++) {
					values[i] = buffer.getShort() & 0xFFFF;
				}
			} else {
				return buffer;
			}
			return buffer;
		}
	}
	
	/**
	 * real time up
	 */
	public static class MsgRealUpReport extends BasePacket {
		public int time;
		public short offset;
		public short count;
		public int[][] values;
		public StructureDesc desc;
		
		/**
		 * Realtime rows use only the low byte of count: a count of 300 (0x012C) reads 44 rows, and
		 * fillBuffer writes the same number. The layout, the bounds check and the sign extension
		 * of columns follow MsgHistoryDownResponse.
		 */
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			if (desc == null)
				desc = new RestonPacket.StructureDesc();
			time = buffer.getInt();
			offset = buffer.getShort();
			count = buffer.getShort();
			desc.parseBuffer(buffer);
			if (count > 0) {
				int rows = count & 0xFF;
				if ((long) rows * recordSize(desc) > buffer.remaining()) {
					values = null;
					return null;
				}
				values = new int[rows][desc.descs.length];
				for (int i = 0; i < values.length; i++) {
					for (int j = 0; j < values[0].length; j++) {
						switch (desc.descs[j].len) {
							case 1:
								values[i][j] = (byte) (buffer.get() & 0xFF);
								break;
							case 2:
								values[i][j] = (short) (buffer.getShort() & 0xFFFF);
								break;
							case 4:
								values[i][j] = buffer.getInt();
								break;
						}
					}
				}
			} else {
				return buffer;
			}
			return buffer;
		}
		
		/**
		 * Preconditions: desc is non-null, and values has at least count&0xFF rows, each with at
		 * least desc.count columns. Columns are driven by desc.count here but by descs.length when
		 * parsing, so the two must agree. Each value is masked to its column width, so values out
		 * of range lose their high bits.
		 */
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			
			buffer.putInt(time);
			buffer.putShort(offset);
			buffer.putShort(count);
			desc.fillBuffer(buffer);
			if (count > 0) {
				for (int i = 0; i < (count & 0xFF); i++) {
					for (int j = 0; j < desc.count; j++) {
						switch (desc.descs[j].len) {
							case 1:
								buffer.put((byte) (values[i][j] & 0xFF));
								break;
							case 2:
								buffer.putShort((short) (values[i][j] & 0xFFFF));
								break;
							case 4:
								buffer.putInt(values[i][j]);
								break;
						}
					}
				}
			} else {
				return buffer;
			}
			return buffer;
		}
	}
	
	/**
	 * 设置数据采样状态
	 */
	public static class MsgSetSamplingRequest extends BasePacket { // C to S
		public int timestamp; // current time
		public byte status; // 0: stop, 1: start
		
		public MsgSetSamplingRequest() {
		}
		
		public MsgSetSamplingRequest(int t, byte s) {
			timestamp = t;
			status = s;
		}
		
		/**
		 * Five bytes: timestamp, then status.
		 */
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putInt(timestamp);
			buffer.put(status);
			return buffer;
		}
	}
	
	/**
	 * 获取数据采样状态
	 */
	public static class MsgGetSamplingResponse extends BasePacket { // S to C
		public byte retCode;
		public byte status;
		
		public String toString() {
			return "[retCode:" + retCode + ",status:" + status + "]";
		}
		
		/**
		 * status follows the code only on success.
		 */
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			retCode = buffer.get();
			if (retCode == ErrType.MSG_ERROR_OK)
				status = buffer.get();
			return buffer;
		}
	}
	
	/**
	 * 获取设备信息
	 */
	public static class MsgGetDeviceProductInfo extends BasePacket {
		public byte result;
		public String deviceMDID;
		
		/**
		 * On success it skips eight bytes (four single bytes and one int) and reads a 13-byte
		 * identifier, decoded with the platform default charset. The base class parser then
		 * continues from the resulting position in every case.
		 */
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			result = buffer.get();
			byte[] bArray = new byte[13];
			if (result == ErrType.MSG_ERROR_OK) {
				buffer.get();
				buffer.get();
				buffer.get();
				buffer.get();
				buffer.getInt();
				buffer.get(bArray);
				deviceMDID = new String(bArray);
			}
			return super.parseBuffer(buffer);
		}
		
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			return super.fillBuffer(buffer);
		}
	}
	
	/**
	 * 获取设备版本
	 */
	public static class MsgDeviceVersionResponse extends BasePacket {

		public Version       HWVersion;
		public Version       SWVersion;
		public byte           retCode;
		
		public String toString() {
			return "retCode:" + retCode + ",hwv:" + HWVersion + ",swv:" + SWVersion;
		}

		/**
		 * On success it reads the hardware version, then the software version, two bytes each,
		 * creating each object only if it is absent.
		 */
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			retCode = buffer.get();
			if (retCode == ErrType.MSG_ERROR_OK) {
				if (HWVersion == null)
					HWVersion = new Version();
				if (SWVersion == null)
					SWVersion = new Version();
				HWVersion.parseBuffer(buffer);
				SWVersion.parseBuffer(buffer);
			}
			return buffer;
		}
	}
	
	/**
	 * 获取设备电量
	 */
	public static class MsgGetDevicePowerStatusResponse extends BasePacket {
		
		public byte            retCode;
		public byte            chargeStatus;
		public byte            batteryPer;
		
		/**
		 * Charge status and battery byte follow the code only on success.
		 */
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			retCode = buffer.get();
			if (retCode == ErrType.MSG_ERROR_OK) {
				chargeStatus = buffer.get();
				batteryPer = buffer.get();
			}
			return buffer;
		}
	}
	
	public static class MsgSetAlarmTimePackage extends BasePacket 
	{      
	    /**
	     * autoGet of -1 marks an unset request, for which fillBuffer writes nothing.
	     */
	    public MsgSetAlarmTimePackage() 
	    {
	         autoGet = -1;
	    }
	 
	    public MsgSetAlarmTimePackage(
	    byte  isAutoGet,
	    byte  isAutoMove,
	    byte  hourOfDay,
	    byte  minute,
	    byte  week) 
	    {
	      this.autoGet       = isAutoGet;
	      this.autoMove      = isAutoMove;
	      this.hourOfDay     = hourOfDay;
	      this.minute        = minute;
	      this.week          = week;
	    }
	 
	    /**
	     * The five bytes are written only when autoGet is non-negative, so a caller passing a
	     * negative isAutoGet also gets an empty body.
	     */
	    public ByteBuffer fillBuffer(ByteBuffer buffer) {	       
	        if(autoGet >= 0)
	        {
	        	buffer.put(autoGet);
	            buffer.put(autoMove);
	            buffer.put(hourOfDay);
	            buffer.put(minute);
	            buffer.put(week);
	        }
	        return buffer;
	    }
	   
	    private byte autoGet  ;
	    private byte autoMove ;
	    private byte hourOfDay;
	    private byte minute   ;
	    private byte week     ; 
	}
	
	public static class MsgSetSleepRemindRequest extends BasePacket {
		public MsgSetSleepRemindRequest() {
		}
		
		public MsgSetSleepRemindRequest(BaseClock remind) {
			sleepRemind = remind;
		}
		
		/**
		 * Writes four values from the clock; nothing is written when no clock is set.
		 */
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			
			if (sleepRemind != null) {
				buffer.put(sleepRemind.enable);
				buffer.put(sleepRemind.hour);
				buffer.put(sleepRemind.minute);
				buffer.put(sleepRemind.getWeekRepeat());
			}
			
			return buffer;
		}
		
		public BaseClock sleepRemind;
	}
	
	public static class MsgUpgradeRequest extends BasePacket {
		public MsgUpgradeRequest() {
		}
		
		public MsgUpgradeRequest(byte type, BasePacket msg) {
			this.type = type;
			content = msg;
		}
		
		/**
		 * Type byte, then the nested content; nothing is written when content is null.
		 */
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			if (content != null) {
				buffer.put(type);
				content.fillBuffer(buffer);
			}
			return buffer;
		}
		
		public BasePacket content;
		public byte type;
	}
}
