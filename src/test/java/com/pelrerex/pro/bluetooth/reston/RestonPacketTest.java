package com.pelrerex.pro.bluetooth.reston;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrerex.pro.bluetooth.DataPacket;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class RestonPacketTest {

	@Test
	public void historyQueryRoundTrip() {
		byte seq = DataPacket.PacketHead.getSenquence();
		short bodySeq = RestonPacket.RestonPacketBody.getPackSenquence();
		RestonPacket pack = new RestonPacket();
		pack.msg = new RestonPacket.RestonPacketBody((byte) 9, bodySeq,
				new RestonPacket.MsgHistoryQueryRequest((byte) 0, new RestonPacket.HistoryQuery(1000, 2000)));
		pack.fill((byte) 2, seq);

		// head 8 + msgType 1 + senquence 2 + query type 1 + 2 ints + CRC32 4
		int len = pack.buffer.limit();
		assertEquals(8 + 3 + 1 + 8 + 4, len);
		byte[] bytes = Arrays.copyOf(pack.buffer.array(), len);

		RestonPacket.RestonPacketHead head = new RestonPacket.RestonPacketHead();
		assertTrue(head.parse(Arrays.copyOf(bytes, RestonPacket.RestonPacketHead.SIZE)));
		assertEquals(len, head.length);

		RestonPacket back = new RestonPacket();
		ByteBuffer in = ByteBuffer.wrap(bytes);
		assertTrue(back.check(in));
		assertTrue(back.parse(in));
		assertEquals(2, back.head.type);
		assertEquals(seq, back.head.senquence);
		assertEquals(9, back.msg.type);
		assertEquals(bodySeq, ((RestonPacket.RestonPacketBody) back.msg).senquence);
		RestonPacket.MsgHistoryQueryRequest req = (RestonPacket.MsgHistoryQueryRequest) back.msg.content;
		RestonPacket.HistoryQuery query = (RestonPacket.HistoryQuery) req.queryMsg;
		assertEquals(1000, query.startTime);
		assertEquals(2000, query.endTime);

		bytes[13] ^= 1;
		assertTrue(!back.check(ByteBuffer.wrap(bytes)));
	}

	@Test
	public void upgradeDetailIsOffsetLengthAndData() {
		byte[] data = { 1, 2, 3 };
		RestonPacket pack = new RestonPacket();
		pack.msg = new RestonPacket.RestonPacketBody((byte) 21, (short) 0,
				new RestonPacket.MsgUpgradeRequest((byte) 1, new DataPacket.UpdateDetail(512, (short) 3, data)));
		pack.fill((byte) 2, (byte) 0);
		ByteBuffer b = pack.buffer;
		assertEquals(8 + 3 + 1 + 4 + 2 + 3 + 4, b.limit());
		assertEquals(1, b.get(11));
		assertEquals(512, b.getInt(12));
		assertEquals(3, b.getShort(16));
		assertEquals(3, b.get(20));
	}
}
