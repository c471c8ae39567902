// A stand-in for the Milky sleep buckle on Bluetooth LE, written from the app's MilkyPacket commands and coded with
// the app's own MilkyPacket classes (both directions); not the vendor's code. The buckle records a night from the
// moment it is put on (or its sleep window begins) until the app tells it to stop.
package stub;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.zip.CRC32;

import com.pelrerex.pro.bluetooth.DataPacket;
import com.pelrerex.pro.bluetooth.milky.MilkyPacket;

public class MilkyStub extends BleStub {
	static final byte OK = 0, BAD_PARAMETER = 2, NOT_LOGGED_IN = 10, NO_DATA = 11, BAD_IMAGE = 13;

	private short version;
	public int memberId, timezone;
	public MilkyPacket.SleepCfg sleepWindow;
	public MilkyPacket.MilkySetAlarmCfgReq alarm;
	private byte[] image;
	private short target;
	private int imageCrc, received, windowStartedAt = -1;
	private boolean lowPowerTold;
	private int[] told = {0, 0};
	private byte ownSeq;
	private final byte[] in = new byte[4096];
	private int inLen;

	/** id: B1- and ten letters or digits; version e.g. "1.05". */
	public MilkyStub(String id, String version) {
		super(id);
		this.version = (short) Math.round(Double.parseDouble(version) * 100);
	}

	@Override
	public String name() {
		return "Milky";
	}

	public String version() {
		return String.format("%d.%02d", version / 100, version % 100);
	}

	@Override
	protected void linkChanged() {
		lowPowerTold = false;
		inLen = 0;
	}

	/** Collects bytes until the tail "$_@-", then answers the packet. */
	@Override
	protected void received(byte[] data) {
		for (byte d : data) {
			if (inLen == in.length) {
				inLen = 0;
			}
			in[inLen++] = d;
			if (inLen >= 4 && ByteBuffer.wrap(in, inLen - 4, 4).getInt() == MilkyPacket.TAIL) {
				ByteBuffer b = ByteBuffer.allocate(inLen);
				b.put(in, 0, inLen).flip();
				inLen = 0;
				MilkyPacket q = new MilkyPacket();
				if (q.check(b) && q.parse(b) && q.head.type == 2) {
					reply(q, answer(q));
				}
			}
		}
	}

	private DataPacket.BasePacket answer(MilkyPacket q) {
		DataPacket.BasePacket c = q.msg.content;
		switch (q.msg.type) {
		case 16:
			timezone = ((MilkyPacket.MiklySetTimeSyncReq) c).timezone;
			return result(OK);
		case 17: {
			MilkyPacket.MilkyDeviceInfoRsp r = new MilkyPacket.MilkyDeviceInfoRsp();
			byte[] b = id.getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(b, 0, r.xDeviceInfo.xDeviceId, 0, Math.min(b.length, r.xDeviceInfo.xDeviceId.length));
			return r;
		}
		case 18: {
			MilkyPacket.MilkyGetDevVerInfoRsp r = new MilkyPacket.MilkyGetDevVerInfoRsp();
			r.usVerCode = version;
			return r;
		}
		case 32: {
			memberId = ((MilkyPacket.MilkySetUserCfgReq) c).memberId;
			loggedIn = memberId != 0;
			MilkyPacket.MilkyUserCfgRsp r = new MilkyPacket.MilkyUserCfgRsp();
			r.btRspCode = loggedIn ? OK : BAD_PARAMETER;
			return r;
		}
		case 64: {
			MilkyPacket.MilkyStatusRsp r = new MilkyPacket.MilkyStatusRsp();
			r.status = (short) Math.ceil(battery);
			return r;
		}
		}
		if (!loggedIn) {
			return q.msg.type == 33 ? code(new MilkyPacket.MilkySleepCfgRsp(), NOT_LOGGED_IN) : result(NOT_LOGGED_IN);
		}
		switch (q.msg.type) {
		case 33:
			sleepWindow = ((MilkyPacket.MilkySetSleepCfgReq) c).xSleepCfg;
			return code(new MilkyPacket.MilkySleepCfgRsp(), OK);
		case 34:
			alarm = (MilkyPacket.MilkySetAlarmCfgReq) c;
			return result(OK);
		case 48:
			if (((MilkyPacket.MilkyCollectStatusChangeReq) c).status == 1) {
				startRecording();
			} else {
				stopRecording();
			}
			return result(OK);
		case 65:
			return sleepStatus();
		case 66: {
			MilkyPacket.MilkyCollectStatusRsp r = new MilkyPacket.MilkyCollectStatusRsp();
			r.status = (byte) (recording != null ? 1 : 0);
			r.startTime = recording != null ? recording.start : 0;
			r.countTime = recording != null ? recording.rows.size() : 0;
			return r;
		}
		case 80: {
			MilkyPacket.MilkyHistoryQueryReq r = (MilkyPacket.MilkyHistoryQueryReq) c;
			List<Night> l = nights(r.startTime, r.endTime);
			MilkyPacket.MilkyHistoryQueryRsp o = new MilkyPacket.MilkyHistoryQueryRsp();
			o.responseMsg = new MilkyPacket.MilkyHistorySummary[Math.min(l.size(), 150)];
			for (int i = 0; i < o.responseMsg.length; i++) {
				MilkyPacket.MilkyHistorySummary s = o.responseMsg[i] = new MilkyPacket.MilkyHistorySummary();
				s.startTime = l.get(i).start;
				s.recordCount = (short) l.get(i).rows.size();
				s.timeStep = 60;
			}
			return o;
		}
		case 81: {
			MilkyPacket.MilkyHistoryDetailQueryReq r = (MilkyPacket.MilkyHistoryDetailQueryReq) c;
			Night n = night(r.startTime);
			MilkyPacket.MilkyHistoryDetailQueryRsp o = new MilkyPacket.MilkyHistoryDetailQueryRsp();
			if (n == null || r.startIdx < 0 || r.startIdx >= n.rows.size()) {
				o.retCode = NO_DATA;
				return o;
			}
			o.responseMsg = new MilkyPacket.MilkyHistoryDetail[Math.min(r.count & 0xff, n.rows.size() - r.startIdx)];
			for (int i = 0; i < o.responseMsg.length; i++) {
				int[] row = n.rows.get(r.startIdx + i);
				MilkyPacket.MilkyHistoryDetail d = o.responseMsg[i] = new MilkyPacket.MilkyHistoryDetail();
				d.breathRate = row[2] == 5 ? 255 : row[0];
				d.heartRate = row[2] == 5 ? 255 : row[1];
				d.statusFlag = (byte) (row[2] == 4 ? 1 : 0);
			}
			return o;
		}
		case 82: {
			MilkyPacket.MilkyUpdateSummary s = (MilkyPacket.MilkyUpdateSummary) c;
			if (s.length <= 0 || s.version <= 0) {
				return result(BAD_PARAMETER);
			}
			image = new byte[s.length];
			target = s.version;
			imageCrc = s.binCrc32;
			received = 0;
			return result(OK);
		}
		case 83:
			return piece((DataPacket.UpdateDetail) c);
		}
		return result(BAD_PARAMETER);
	}

	/** A piece of the image, in order (a piece sent again is taken as received); the last one switches versions. */
	private DataPacket.BasePacket piece(DataPacket.UpdateDetail d) {
		int len = d.length & 0xffff;
		if (image == null || d.startIndex > received || d.startIndex + len > image.length) {
			return result(BAD_PARAMETER);
		}
		if (d.startIndex == received) {
			System.arraycopy(d.data, 0, image, received, len);
			received += len;
		}
		if (received < image.length) {
			return result(OK);
		}
		CRC32 crc = new CRC32();
		crc.update(image);
		image = null;
		if ((int) crc.getValue() != imageCrc) {
			return result(BAD_IMAGE);
		}
		version = target;
		restart();
		return result(OK);
	}

	private MilkyPacket.MilkySleepStatusRsp sleepStatus() {
		int[] v = now();
		MilkyPacket.MilkySleepStatusRsp r = new MilkyPacket.MilkySleepStatusRsp();
		r.sleepStatus = (byte) v[4];
		r.wakeupStatus = (byte) v[5];
		return r;
	}

	@Override
	protected void onTick(long now) {
		if (sleepWindow != null && recording == null) {
			Calendar c = Calendar.getInstance();
			int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
			int day = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			if ((sleepWindow.xWeek.toByte() >> day & 1) == 1 && minute == sleepWindow.hour * 60 + sleepWindow.min
					&& windowStartedAt != minute) {
				windowStartedAt = minute;
				startRecording();
			}
		}
		if (!loggedIn) {
			return;
		}
		if (battery <= 10 && !lowPowerTold) {
			lowPowerTold = true;
			MilkyPacket.MilkyStatusRsp r = new MilkyPacket.MilkyStatusRsp();
			r.status = (short) Math.ceil(battery);
			post((byte) 64, r);
		}
		MilkyPacket.MilkySleepStatusRsp s = sleepStatus();
		if (recording != null && (s.sleepStatus != told[0] || s.wakeupStatus != told[1])) {
			told = new int[] {s.sleepStatus, s.wakeupStatus};
			post((byte) 65, s);
		}
	}

	private void post(byte cmd, DataPacket.BasePacket content) {
		MilkyPacket p = new MilkyPacket();
		p.msg = new MilkyPacket.MilkyPacketBody(cmd, content);
		p.fill((byte) 1, ownSeq++);
		send(p);
	}

	private void reply(MilkyPacket q, DataPacket.BasePacket content) {
		MilkyPacket p = new MilkyPacket();
		p.msg = new MilkyPacket.MilkyPacketBody(q.msg.type, content);
		p.fill((byte) 3, q.head.senquence);
		send(p);
	}

	private static DataPacket.BasePacket result(byte code) {
		DataPacket.MsgResultCodeResponse r = new DataPacket.MsgResultCodeResponse();
		r.retCode = code;
		return r;
	}

	private static MilkyPacket.MilkyRspCode code(MilkyPacket.MilkyRspCode r, byte code) {
		r.btRspCode = code;
		return r;
	}
}
