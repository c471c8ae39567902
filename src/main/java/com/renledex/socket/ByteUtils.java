package com.renledex.socket;

/**
 * Little-endian conversions between numbers and bytes for the socket frames.
 */
public class ByteUtils {

	/** Device ids go out as 14 bytes: the ASCII id, zero padded. */
	private static final int DEVICE_ID_LEN = 14;

	public static short byte2short(byte[] b, int index) {
		return (short) ((b[index] & 0xFF) | (b[index + 1] & 0xFF) << 8);
	}

	public static int byte2Int(byte[] b, int index) {
		return (b[index] & 0xFF) | (b[index + 1] & 0xFF) << 8
				| (b[index + 2] & 0xFF) << 16 | (b[index + 3] & 0xFF) << 24;
	}

	public static byte[] short2byte(short s) {
		return new byte[] { (byte) s, (byte) (s >> 8) };
	}

	public static byte[] int2byte(int i) {
		byte[] b = new byte[4];
		for (int k = 0; k < 4; k++) {
			b[k] = (byte) (i >> (8 * k));
		}
		return b;
	}

	public static byte[] long2byte(long l) {
		byte[] b = new byte[8];
		for (int k = 0; k < 8; k++) {
			b[k] = (byte) (l >> (8 * k));
		}
		return b;
	}

	public static byte[] Str2Byte(String str) {
		byte[] b = new byte[DEVICE_ID_LEN];
		if (str != null) {
			byte[] src = str.getBytes();
			System.arraycopy(src, 0, b, 0, Math.min(src.length, DEVICE_ID_LEN));
		}
		return b;
	}
}
