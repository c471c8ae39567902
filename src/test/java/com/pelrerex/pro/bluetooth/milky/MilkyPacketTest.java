package com.pelrerex.pro.bluetooth.milky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelrerex.pro.bluetooth.DataPacket;

import org.junit.Test;

import java.util.Arrays;

public class MilkyPacketTest {

	private static byte[] build(byte type, byte cmd, DataPacket.BasePacket content) {
		MilkyPacket p = new MilkyPacket();
		p.msg = new MilkyPacket.MilkyPacketBody(cmd, content);
		p.fill(type, (byte) 5);
		return Arrays.copyOf(p.buffer.array(), p.buffer.limit());
	}

	/** Feeds bytes the way MilkyBleHelper's receiver does; returns the packet at its tail. */
	private static MilkyPacket receive(byte[] bytes) {
		MilkyPacket p = new MilkyPacket();
		for (byte b : bytes) {
			p.buffer.put(b);
			if (p.buffer.position() >= 4 && p.buffer.getInt(p.buffer.position() - 4) == 610222125) {
				p.buffer.limit(p.buffer.position());
				assertTrue(p.check());
				assertTrue(p.parse(p.buffer));
				return p;
			}
		}
		return null;
	}

	@Test
	public void historyDetailReplyRoundTrip() {
		MilkyPacket.MilkyHistoryDetailQueryRsp rsp = new MilkyPacket.MilkyHistoryDetailQueryRsp();
		rsp.responseMsg = new MilkyPacket.MilkyHistoryDetail[2];
		for (int i = 0; i < 2; i++) {
			rsp.responseMsg[i] = new MilkyPacket.MilkyHistoryDetail();
			rsp.responseMsg[i].breathRate = 14 + i;
			rsp.responseMsg[i].heartRate = 200 + i;
			rsp.responseMsg[i].statusFlag = (byte) (i == 0 ? 0 : 0x81);
		}
		byte[] bytes = build((byte) 3, (byte) 81, rsp);

		MilkyPacket back = receive(bytes);
		assertEquals(3, back.head.type);
		assertEquals(5, back.head.senquence);
		assertEquals(81, back.msg.type);
		MilkyPacket.MilkyHistoryDetailQueryRsp r = (MilkyPacket.MilkyHistoryDetailQueryRsp) back.msg.content;
		assertEquals(0, r.retCode);
		assertEquals(2, r.responseMsg.length);
		assertEquals(15, r.responseMsg[1].breathRate);
		assertEquals(201, r.responseMsg[1].heartRate);
		assertEquals(0x81, r.responseMsg[1].statusFlag & 0xFF);

		bytes[6] ^= 1;
		MilkyPacket bad = new MilkyPacket();
		bad.buffer.put(bytes);
		bad.buffer.limit(bad.buffer.position());
		assertFalse(bad.check());
	}

	@Test
	public void sleepConfigRequestRoundTrip() {
		MilkyPacket.WeekBase week = new MilkyPacket.WeekBase();
		week.parse((byte) 65);
		assertTrue(week.bMON && week.bSUN && !week.bTUE);
		MilkyPacket.SleepCfg cfg = new MilkyPacket.SleepCfg((byte) 22, (byte) 50, (short) 570, week);
		MilkyPacket back = receive(build((byte) 2, (byte) 33, new MilkyPacket.MilkySetSleepCfgReq(cfg)));

		assertEquals(2, back.head.type);
		MilkyPacket.SleepCfg c = ((MilkyPacket.MilkySetSleepCfgReq) back.msg.content).xSleepCfg;
		assertEquals(22, c.hour);
		assertEquals(50, c.min);
		assertEquals(570, c.keepLen);
		assertEquals(65, c.xWeek.toByte());
	}

	/** MilkyBleHelper sends state change 48 with an empty body. */
	@Test
	public void emptyRequestRoundTrip() {
		MilkyPacket back = receive(build((byte) 2, (byte) 48, new DataPacket.BasePacket()));
		assertEquals(48, back.msg.type);
		assertEquals(0, ((MilkyPacket.MilkyCollectStatusChangeReq) back.msg.content).status);
	}
}
