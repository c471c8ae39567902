package com.pelrerex.pro.bluetooth;

/**
 * CRC-8 with polynomial 0x07, processed MSB first; the register starts at ~seed and the result is
 * inverted. With seed 0, AC 98 01 01 00 02 gives 0xA3.
 */
public class CRC {

	public static byte CRC8(byte seed, byte[] data, int len) {
		int crc = ~seed & 0xFF;
		for (int i = 0; i < len; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				if ((crc & 0x80) != 0) {
					crc = ((crc << 1) ^ 0x07) & 0xFF;
				} else {
					crc = (crc << 1) & 0xFF;
				}
			}
		}
		return (byte) (crc ^ 0xFF);
	}
}
