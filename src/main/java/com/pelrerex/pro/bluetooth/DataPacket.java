package com.pelrerex.pro.bluetooth;

import java.nio.ByteBuffer;

/**
 * A BLE packet: head, body (message type and content) and a checksum, coded in buffer.
 */
public abstract class DataPacket {
	public ByteBuffer buffer;
	public PacketHead head;
	public PacketBody msg;
	public int crc32;

	public abstract boolean check(ByteBuffer buffer);

	public abstract boolean parse(ByteBuffer buffer);

	public abstract ByteBuffer parseBuffer(ByteBuffer buffer);

	public abstract boolean fill(byte type, byte senquence);

	public abstract ByteBuffer fillBuffer(ByteBuffer buffer);

	public static abstract class PacketHead {
		public byte version;
		/** 0 ack, 1 post, 2 request, 3 response */
		public byte type;
		public byte senquence;

		private static byte sSenquence = 0;

		/**
		 * @return the next packet sequence, shared by all packets; wraps after 127
		 */
		public static synchronized byte getSenquence() {
			return sSenquence++;
		}

		public abstract ByteBuffer parseBuffer(ByteBuffer buffer);

		public abstract ByteBuffer fillBuffer(ByteBuffer buffer);
	}

	public static abstract class PacketBody {
		public byte type;
		public BasePacket content;

		public PacketBody() {
		}

		public PacketBody(byte type, BasePacket content) {
			this.type = type;
			this.content = content;
		}

		public abstract ByteBuffer parseBuffer(PacketHead head, ByteBuffer buffer);

		public abstract ByteBuffer fillBuffer(PacketHead head, ByteBuffer buffer);
	}

	/**
	 * Message content; this base has no bytes of its own.
	 */
	public static class BasePacket {
		public BasePacket() {
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			return buffer;
		}
	}

	public static class MsgResultCodeResponse extends BasePacket {
		public byte retCode;

		public String toString() {
			return "retCode:" + retCode;
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			retCode = buffer.get();
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.put(retCode);
			return buffer;
		}
	}

	public static class MsgUpgradeResponse extends BasePacket {
		public byte retCode;
	}

	/**
	 * Firmware upgrade summary: image length and the CRC32s of the description and the binary.
	 */
	public static class UpdateSummary extends BasePacket {
		public int length;
		public int desCrc32;
		public int binCrc32;

		public UpdateSummary() {
		}

		public UpdateSummary(int length, int desCrc32, int binCrc32) {
			this.length = length;
			this.desCrc32 = desCrc32;
			this.binCrc32 = binCrc32;
		}
	}

	/**
	 * One piece of a firmware image: offset (int), length (short), then the bytes.
	 */
	public static class UpdateDetail extends BasePacket {
		public int startIndex;
		public short length;
		public byte[] data;

		public UpdateDetail(int startIndex, short length, byte[] data) {
			this.startIndex = startIndex;
			this.length = length;
			this.data = data;
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			startIndex = buffer.getInt();
			length = buffer.getShort();
			data = new byte[length & 0xFFFF];
			buffer.get(data);
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putInt(startIndex);
			buffer.putShort(length);
			buffer.put(data, 0, length & 0xFFFF);
			return buffer;
		}
	}
}
