package com.renledex.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.renledex.socket.bean.FrameBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/** Robolectric for android.util.Log, which the long socket logs to. */
@RunWith(RobolectricTestRunner.class)
public class PackageUtilsTest {

	/** Does what SleepSocket's reader does with one received frame: CRC check, then parse. */
	private static FrameBean readFrame(byte[] bytes) {
		byte[] end = ConnConfig.endWith.getBytes();
		assertEquals(4, end.length);
		for (int i = 0; i < 4; i++) {
			assertEquals(end[i], bytes[bytes.length - 4 + i]);
		}
		CRC32 crc = new CRC32();
		crc.update(bytes, 0, bytes.length - 8);
		assertEquals(crc.getValue(), ByteUtils.byte2Int(bytes, bytes.length - 8) & 0xFFFFFFFFL);
		return PackageUtils.byte2Package(bytes);
	}

	@Test
	public void frameParsesBack() {
		byte[] content = new byte[16];
		System.arraycopy(ByteUtils.Str2Byte("N1-ABCDEFGHIJ"), 0, content, 0, 14);
		System.arraycopy(ByteUtils.short2byte((short) 2), 0, content, 14, 2);
		List<FrameBean> frames = PackageUtils.createPackage(content, (short) 0x0401, (short) 10, PackageUtils.REQUEST);
		assertEquals(1, frames.size());
		byte[] bytes = FrameBean.FrameBean2Byte(frames.get(0));
		assertEquals(frames.get(0).getPakcageSize() + 4, bytes.length);

		FrameBean back = readFrame(bytes);
		assertEquals(PackageUtils.REQUEST, back.getType());
		assertEquals((short) 0x0401, back.getMsgType());
		assertEquals((short) 10, back.getDeviceType());
		assertEquals(FrameBean.SPECIAL_INDENTIFY, back.getSpecialIndentify());
		assertEquals(frames.get(0).getFrameXuhao(), back.getFrameXuhao());
		assertEquals(1, back.getFrameCount());
		assertArrayEquals(content, back.getMsgContent());
		assertEquals("N1-ABCDEFGHIJ", new String(back.getMsgContent(), 0, 13));
		assertEquals(2, ByteUtils.byte2short(back.getMsgContent(), 14));
	}

	@Test
	public void contentHoldingTheEndMarkerIsSplit() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(7);
		byte[] end = ConnConfig.endWith.getBytes();
		out.write(end, 0, end.length);
		out.write(9);
		byte[] content = out.toByteArray();
		List<FrameBean> frames = PackageUtils.createPackage(content, (short) 0x0100, (short) 0, PackageUtils.POST);
		assertEquals(2, frames.size());
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (int i = 0; i < frames.size(); i++) {
			FrameBean back = readFrame(FrameBean.FrameBean2Byte(frames.get(i)));
			assertEquals(i, back.getFrameNum());
			assertEquals(2, back.getFrameCount());
			assertEquals(0, back.getDeviceType());
			joined.write(back.getMsgContent(), 0, back.getMsgContent().length);
		}
		assertArrayEquals(content, joined.toByteArray());
	}

	@Test
	public void aFrameSplitAcrossTwoReadsReachesTheCallback() throws Exception {
		byte[] content = new byte[16];
		System.arraycopy(ByteUtils.Str2Byte("N1-ABCDEFGHIJ"), 0, content, 0, 14);
		byte[] bytes = FrameBean.FrameBean2Byte(
				PackageUtils.createPackage(content, (short) 0x0401, (short) 10, PackageUtils.POST).get(0));
		final BlockingQueue<FrameBean> got = new LinkedBlockingQueue<FrameBean>();
		SleepSocket app = new SleepSocket();
		app.addPostOnlineCB(got::add);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			app.createSocket("127.0.0.1", server.getLocalPort());
			try (Socket peer = server.accept()) {
				peer.setTcpNoDelay(true);
				OutputStream out = peer.getOutputStream();
				out.write(bytes, 0, bytes.length / 2);
				out.flush();
				Thread.sleep(300);
				out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
				out.flush();
				FrameBean back = got.poll(5, TimeUnit.SECONDS);
				assertNotNull("the frame sent in two writes is lost", back);
				assertEquals((short) 0x0401, back.getMsgType());
				assertArrayEquals(content, back.getMsgContent());
			} finally {
				app.closeConnLong(app.AppBreakSocket);
			}
		}
	}

	@Test
	public void bytesAreLittleEndian() {
		assertArrayEquals(new byte[] { 0x36, 0 }, ByteUtils.short2byte((short) 0x36));
		byte[] i = ByteUtils.int2byte(0x01020304);
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, i);
		assertEquals(0x01020304, ByteUtils.byte2Int(i, 0));
		assertEquals((short) -2, ByteUtils.byte2short(ByteUtils.short2byte((short) -2), 0));
		assertEquals(8, ByteUtils.long2byte(1L).length);
		assertEquals(14, ByteUtils.Str2Byte("Z1-0123456789").length);
	}
}
