// A stand-in for the RestOn sleep mat (Z1, Z2) and the pillow on Bluetooth LE, written from the app's RestonPacket
// messages and coded with the app's own packet classes; not the vendor's code.
package stub;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.zip.CRC32;

import com.pelrerex.pro.bluetooth.DataPacket;
import com.pelrerex.pro.bluetooth.reston.RestonPacket;

public class RestonStub extends BleStub {
	static final byte OK = 0, BAD_PARAMETER = 2, NOT_LOGGED_IN = 10, NO_DATA = 11, WRONG_HARDWARE = 12, BAD_IMAGE = 13;

	private final byte[] hw;
	private byte major, minor;
	public int memberId, timezone;
	/** Auto start {enable, hour, minute, weekdays with bit 0 Monday}, and the alarm the app set. */
	public byte[] autoStart = new byte[4], alarm = new byte[5];
	private boolean realtime, raw, lowPowerTold;
	private int rawRate = 50, rawIndex, autoStartedAt = -1;
	private long lastReal, lastRaw;
	private byte[] image, target;
	private int imageCrc, received, pieces;
	private byte ownSeq;
	private final byte[] in = new byte[4096];
	private int inLen;

	/** id: Z1-, Z2- or P1- and ten letters or digits; version e.g. "1.05". */
	public RestonStub(String id, String version) {
		super(id);
		hw = new byte[] {(byte) id.charAt(0), (byte) id.charAt(1)};
		String[] v = version.split("\\.");
		major = Byte.parseByte(v[0]);
		minor = Byte.parseByte(v[1]);
	}

	@Override
	public String name() {
		return id.startsWith("P1") ? "Pillow" : "RestOn " + id.substring(0, 2);
	}

	public String version() {
		return String.format("%d.%02d", major, minor);
	}

	@Override
	protected void linkChanged() {
		realtime = raw = lowPowerTold = false;
		inLen = 0;
	}

	/** Collects bytes until a whole packet (head 12 EF, length) is in, then answers it. */
	@Override
	protected void received(byte[] data) {
		for (byte d : data) {
			if (inLen < in.length) {
				in[inLen++] = d;
			}
			while (inLen > 0 && in[0] != 0x12 || inLen > 1 && in[1] != (byte) 0xEF) {
				System.arraycopy(in, 1, in, 0, --inLen);
			}
			int len = inLen >= 4 ? (in[2] & 0xff) << 8 | in[3] & 0xff : 0;
			if (len > in.length) {
				System.arraycopy(in, 1, in, 0, --inLen);
			} else if (len >= RestonPacket.RestonPacketHead.SIZE + 4 && inLen == len) {
				ByteBuffer b = ByteBuffer.allocate(len);
				b.put(in, 0, len).flip();
				inLen = 0;
				RestonPacket q = new RestonPacket();
				if (q.check(b) && q.parse(b) && q.msg.content != null) {
					answer(q, b);
				}
			}
		}
	}

	private void answer(RestonPacket q, ByteBuffer b) {
		if (q.head.type == 1) {
			reply(q, (byte) 0, loggedIn ? notice((RestonPacket.MsgNoticeReport) q.msg.content) : result(NOT_LOGGED_IN));
			return;
		}
		ByteBuffer o = ByteBuffer.allocate(1900);
		int now = (int) (System.currentTimeMillis() / 1000);
		switch (q.msg.type) {
		case 0: {
			RestonPacket.MsgLoginRequest r = (RestonPacket.MsgLoginRequest) q.msg.content;
			loggedIn = id.equals(new String(r.deviceId, StandardCharsets.US_ASCII).trim());
			for (int i = 0; loggedIn && r.values != null && i < r.values.length; i++) {
				if (r.desc.descs[i].type == 2) {
					memberId = (Integer) r.values[i];
				} else if (r.desc.descs[i].type == 3) {
					timezone = (Integer) r.values[i];
				}
			}
			o.put(loggedIn ? OK : 8);
			if (loggedIn) {
				o.putInt(now);
			}
			break;
		}
		case 1:
			loggedIn = false;
			o.put(OK).putInt(now);
			break;
		case 20:
			o.put(OK).put(hw).put(major).put(minor);
			break;
		case 27:
			o.put(OK).put(hw).put(major).put(minor).putInt(seed % 100000).put(id.getBytes(StandardCharsets.US_ASCII));
			break;
		case 28:
			o.put(OK).put((byte) 0).put((byte) Math.ceil(battery));
			break;
		default:
			if (!loggedIn) {
				o.put(NOT_LOGGED_IN);
			} else {
				request(q, b, o, now);
			}
		}
		reply(q, (byte) 3, content(o));
	}

	/** The requests that need a login; b stands after what the app's classes read of the content. */
	private void request(RestonPacket q, ByteBuffer b, ByteBuffer o, int now) {
		switch (q.msg.type) {
		case 9: {
			RestonPacket.MsgHistoryQueryRequest r = (RestonPacket.MsgHistoryQueryRequest) q.msg.content;
			RestonPacket.HistoryQuery h = (RestonPacket.HistoryQuery) r.queryMsg;
			List<Night> l = nights(h.startTime, h.endTime);
			o.put(OK).put(r.type);
			if (r.type == 0) {
				o.putShort((short) l.size());
				for (Night n : l) {
					o.putInt(n.start).putShort((short) 60).putInt(n.rows.size()).put((byte) 0);
				}
			} else {
				o.putShort((short) 1).putInt(l.size()).putInt(l.isEmpty() ? 0 : l.get(0).start)
						.putInt(l.isEmpty() ? 0 : l.get(l.size() - 1).start);
			}
			break;
		}
		case 11: {
			RestonPacket.MsgHistoryDownRequest r = (RestonPacket.MsgHistoryDownRequest) q.msg.content;
			Night n = night(r.startTime);
			int size = 0;
			for (RestonPacket.StructureDesc.FieldDesc f : r.desc.descs) {
				size += f.len;
			}
			if (n == null || r.startIndex < 0 || r.startIndex >= n.rows.size() || size == 0) {
				o.put(NO_DATA);
				break;
			}
			int count = Math.min(Math.min(r.count & 0xffff, n.rows.size() - r.startIndex), 1800 / size);
			o.put(OK).putInt(n.start).putInt(r.startIndex).putShort((short) count);
			r.desc.fillBuffer(o);
			for (int i = r.startIndex; i < r.startIndex + count; i++) {
				int[] row = n.rows.get(i);
				for (RestonPacket.StructureDesc.FieldDesc f : r.desc.descs) {
					int v = f.type >= 0 && f.type < 4 ? row[f.type] : 0;
					if (f.len == 1) {
						o.put((byte) v);
					} else if (f.len == 2) {
						o.putShort((short) v);
					} else {
						o.putInt(v);
					}
				}
			}
			break;
		}
		case 16:
			for (int i = b.get(); i > 0; i--) {
				byte type = b.get();
				int value = b.getInt();
				if (type == RestonPacket.DeviceConfigType.DEVICE_CONFIG_REAL_TIME && value > 0) {
					rawRate = value;
				}
			}
			o.put(OK);
			break;
		case 21:
			upgrade(b, o);
			break;
		case 25:
			b.getInt();
			if (b.get() == 1) {
				startRecording();
			} else {
				stopRecording();
			}
			o.put(OK);
			break;
		case 26:
			o.put(OK).put((byte) (recording != null ? 1 : 0));
			break;
		case 30:
			b.get(autoStart);
			o.put(OK);
			break;
		case 32:
			b.get(alarm);
			o.put(OK);
			break;
		default:
			o.put((byte) 1);
		}
	}

	/** Summary: hardware, target version, length, CRCs; then pieces of the image in order; then the new version runs. */
	private void upgrade(ByteBuffer b, ByteBuffer o) {
		if (b.get() == 0) {
			byte[] h = {b.get(), b.get()};
			target = new byte[] {b.get(), b.get()};
			int len = b.getInt();
			b.getInt();
			imageCrc = b.getInt();
			if (h[0] != hw[0] || h[1] != hw[1] || len <= 0) {
				o.put(h[0] != hw[0] || h[1] != hw[1] ? WRONG_HARDWARE : BAD_PARAMETER);
				return;
			}
			image = new byte[len];
			received = pieces = 0;
			o.put(OK).putShort((short) 1);
			return;
		}
		int start = b.getInt(), len = b.getShort() & 0xffff;
		if (image == null || start > received || start + len > image.length) {
			o.put(BAD_PARAMETER);
			return;
		}
		if (start == received) {
			b.get(image, start, len);
			received += len;
			pieces++;
		}
		if (received < image.length) {
			o.put(OK).putShort((short) pieces);
			return;
		}
		CRC32 crc = new CRC32();
		crc.update(image);
		if ((int) crc.getValue() != imageCrc) {
			image = null;
			o.put(BAD_IMAGE);
			return;
		}
		major = target[0];
		minor = target[1];
		image = null;
		o.put(OK).putShort((short) pieces);
		restart();
	}

	private DataPacket.BasePacket notice(RestonPacket.MsgNoticeReport r) {
		for (RestonPacket.MsgNoticeReport.NoticeItem it : r.items) {
			if (it.type == 0 || it.type == 1) {
				realtime = it.type == 0;
			} else if (it.type == 2 || it.type == 3) {
				raw = it.type == 2;
			} else if (it.type == RestonPacket.NoticeType.NOTICE_CLEAR_STATUS) {
				lowPowerTold = true;
			}
		}
		return result(OK);
	}

	@Override
	protected void onTick(long now) {
		Calendar c = Calendar.getInstance();
		int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		int day = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		if (autoStart[0] == 1 && (autoStart[3] >> day & 1) == 1 && minute == autoStart[1] * 60 + autoStart[2]
				&& autoStartedAt != minute) {
			autoStartedAt = minute;
			startRecording();
		}
		if (!loggedIn) {
			return;
		}
		int[] v = now();
		if (realtime && now - lastReal >= 1000) {
			lastReal = now;
			RestonPacket.MsgRealUpReport r = new RestonPacket.MsgRealUpReport();
			r.time = (int) (now / 1000);
			r.count = 1;
			r.desc = new RestonPacket.StructureDesc(new RestonPacket.StructureDesc.FieldDesc[] {field(0), field(1), field(2),
					field(5), field(6)});
			r.values = new int[][] {{v[0], v[1], v[2], v[4], v[5]}};
			post((byte) 7, r);
		}
		if (raw && now - lastRaw >= 200) {
			lastRaw = now;
			int n = Math.max(1, rawRate / 5);
			ByteBuffer o = ByteBuffer.allocate(8 + 2 * n).putInt(rawIndex).putShort((short) 0).putShort((short) n);
			for (int i = 0; i < n; i++, rawIndex++) {
				double t = rawIndex / (double) rawRate;
				double wave = v[2] == 5 ? 0 : 600 * Math.sin(2 * Math.PI * v[0] / 60 * t) + 90 * Math.sin(2 * Math.PI * v[1] / 60 * t);
				o.putShort((short) (2048 + wave + 8 * Math.sin(rawIndex * 2.7 + seed)));
			}
			post((byte) 29, content(o));
		}
		if (battery <= 10 && !lowPowerTold) {
			lowPowerTold = true;
			post((byte) 5, new RestonPacket.MsgDeviceStatusReport(new RestonPacket.DeviceStatus(
					new RestonPacket.DeviceStatus.DeviceStatusItem[] {new RestonPacket.DeviceStatus.DeviceStatusItem((byte) 1, (byte) 1)})));
		}
	}

	private static RestonPacket.StructureDesc.FieldDesc field(int type) {
		return new RestonPacket.StructureDesc.FieldDesc((byte) type, (byte) 1);
	}

	/** A report of the device's own (head type 1). */
	private void post(byte type, DataPacket.BasePacket content) {
		RestonPacket p = new RestonPacket();
		p.msg = new RestonPacket.RestonPacketBody(type, ownSeq, content);
		p.fill((byte) 1, ownSeq++);
		send(p);
	}

	private void reply(RestonPacket q, byte headType, DataPacket.BasePacket content) {
		RestonPacket p = new RestonPacket();
		p.msg = new RestonPacket.RestonPacketBody(q.msg.type, ((RestonPacket.RestonPacketBody) q.msg).senquence, content);
		p.fill(headType, q.head.senquence);
		send(p);
	}

	private static DataPacket.BasePacket result(byte code) {
		return content(ByteBuffer.allocate(1).put(code));
	}

	/** Content made of the bytes written to o so far. */
	static DataPacket.BasePacket content(final ByteBuffer o) {
		return new DataPacket.BasePacket() {
			@Override
			public ByteBuffer fillBuffer(ByteBuffer buffer) {
				return buffer.put(o.array(), 0, o.position());
			}
		};
	}
}
