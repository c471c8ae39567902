package com.pelrerex.pro.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CRCTest {

	private static byte crc(int... bytes) {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) bytes[i];
		}
		return CRC.CRC8((byte) 0, b, b.length);
	}

	/** Values written by hand in ConfigureLuna2Activity's LAN frames. */
	@Test
	public void matchesTheValuesInTheCode() {
		assertEquals((byte) 0xA3, crc(0xAC, 0x98, 0x01, 0x01, 0x00, 0x02));
		assertEquals((byte) 0xBF, crc(0xAC, 0x98, 0x01, 0x01, 0x00, 0x06));
		assertEquals((byte) 0xEC, crc(0xAC, 0x98, 0x03, 0x02, 0x00, 0x04, 0x00));
	}

	@Test
	public void coversOnlyLenBytes() {
		byte[] b = { (byte) 0xAC, (byte) 0x98, 1, 1, 0, 2, 0x55 };
		assertEquals((byte) 0xA3, CRC.CRC8((byte) 0, b, 6));
	}

	/** RestonHelper's head search relies on Queue(9) being full with 8 bytes. */
	@Test
	public void queueHoldsOneLessThanItsSize() {
		Queue q = new Queue(9);
		for (int i = 0; i < 8; i++) {
			assertFalse(q.full());
			q.write((byte) i);
		}
		assertTrue(q.full());
		assertEquals(9, q.size());
		assertEquals(0, q.read());
		assertEquals(1, q.get(0));
		q.write((byte) 8);
		assertEquals(8, q.get(7));
		q.clear();
		assertFalse(q.full());
	}
}
