// A stand-in for the Nox on the LAN during Wi-Fi set-up (PEERS.md §6), written from ConfigureLuna2Activity and
// NoxAddressDialog; not the vendor's firmware. JDK only. It hears the SmartConfig stand-in's datagram (SSID, 0, password),
// joins that Wi-Fi if the password fits, says hello to the phone's UDP port from its LAN address 127.0.0.2 (the app ignores
// senders ending in ".1"), and answers the AC 98 frames on TCP at 127.0.0.2 (station) and 127.0.0.1 (its own AP, the
// DHCP gateway of the manual path). When told "done" it boots and goes online on SocketStub.
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NoxLanStub {
	public static final String LAN_ADDRESS = "127.0.0.2", AP_ADDRESS = "127.0.0.1";

	final SocketStub nox;
	final int appPort, tcpPort;
	final DatagramSocket smart;
	final ServerSocket ap;
	ServerSocket lan;
	final Map<String, String> networks = new HashMap<>();

	/** smartConfigPort: where the SmartConfig stand-in sends; appPort: the app's UDP listener (65534); tcpPort: 65533. */
	public static NoxLanStub start(SocketStub nox, int smartConfigPort, int appPort, int tcpPort) throws IOException {
		return new NoxLanStub(nox, smartConfigPort, appPort, tcpPort);
	}

	NoxLanStub(SocketStub nox, int smartConfigPort, int appPort, int tcpPort) throws IOException {
		this.nox = nox;
		this.appPort = appPort;
		this.tcpPort = tcpPort;
		smart = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), smartConfigPort));
		ap = serve(AP_ADDRESS);
		SocketStub.daemon(this::hear).start();
	}

	public void stop() {
		smart.close();
		SocketStub.close(ap);
		if (lan != null) SocketStub.close(lan);
	}

	/** A Wi-Fi in the Nox's reach; a network not added takes any WPA-sized password (8..63) or none. */
	public synchronized void addNetwork(String ssid, String password) {
		networks.put(ssid, password);
	}

	synchronized boolean fits(String ssid, String pwd) {
		String known = networks.get(ssid);
		return known != null ? known.equals(pwd) : pwd.isEmpty() || pwd.length() >= 8 && pwd.length() <= 63;
	}

	/** Joins the Wi-Fi if the password fits; then the LAN address answers on TCP, and only then. */
	synchronized boolean join(String ssid, String pwd) throws IOException {
		if (!fits(ssid, pwd)) {
			nox.setupMode();
			if (lan != null) SocketStub.close(lan);
			lan = null;
			return false;
		}
		nox.joinWifi();
		if (lan == null) lan = serve(LAN_ADDRESS);
		return true;
	}

	/** Another Nox out of the box, on no Wi-Fi (SocketStub.unbox). */
	public synchronized void unbox() {
		nox.unbox();
		if (lan != null) SocketStub.close(lan);
		lan = null;
	}

	void hear() {
		byte[] b = new byte[512];
		while (!smart.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(b, b.length);
				smart.receive(p);
				String s = new String(b, 0, p.getLength(), StandardCharsets.UTF_8);
				int z = Math.max(0, s.indexOf(0));
				if (!join(s.substring(0, z), s.substring(Math.min(s.length(), z + 1)))) continue;
				byte[] hello = nox.noxId().getBytes(StandardCharsets.US_ASCII);
				try (DatagramSocket d = new DatagramSocket(new InetSocketAddress(LAN_ADDRESS, 0))) {
					d.send(new DatagramPacket(hello, hello.length, p.getAddress(), appPort));
				}
			} catch (IOException e) {
				if (smart.isClosed()) return;
			}
		}
	}

	ServerSocket serve(String address) throws IOException {
		ServerSocket ss = new ServerSocket(tcpPort, 10, InetAddress.getByName(address));
		SocketStub.daemon(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					SocketStub.daemon(() -> session(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
		return ss;
	}

	static byte crc8(byte[] d, int len) {
		int crc = 0xFF;
		for (int i = 0; i < len; i++) {
			crc ^= d[i] & 0xFF;
			for (int k = 0; k < 8; k++) crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x07) & 0xFF : crc << 1 & 0xFF;
		}
		return (byte) (crc ^ 0xFF);
	}

	/** A reply: AC 98 02, length after the header, 0, the command, the payload, CRC8. */
	static byte[] reply(int cmd, byte[] payload) {
		byte[] r = new byte[7 + payload.length];
		r[0] = (byte) 0xAC;
		r[1] = (byte) 0x98;
		r[2] = 2;
		r[3] = (byte) (payload.length + 1);
		r[5] = (byte) cmd;
		System.arraycopy(payload, 0, r, 6, payload.length);
		r[r.length - 1] = crc8(r, r.length - 1);
		return r;
	}

	/** Frame length by command: 02 device info, 06 server info, 05 set server, A8 restore id, 01 Wi-Fi config, 03/04 done. */
	static int length(byte[] b) {
		if (b[2] == 3) return b[5] == 4 ? 8 : -1;
		switch (b[5] & 0xFF) {
		case 0x02: case 0x06: return 7;
		case 0x05: return 41;
		case 0xA8: return 51;
		case 0x01: return 127;
		default: return -1;
		}
	}

	void session(Socket s) {
		byte[] b = new byte[512];
		int len = 0;
		try (s) {
			s.setSoTimeout(30000);
			InputStream in = s.getInputStream();
			for (int n; (n = in.read(b, len, b.length - len)) > 0; ) {
				len += n;
				while (len >= 6) {
					int need = b[0] == (byte) 0xAC && b[1] == (byte) 0x98 ? length(b) : -1;
					if (need > 0 && len < need) break;
					byte[] r = need < 0 || crc8(b, need - 1) != b[need - 1] ? reply(b[5], new byte[] {(byte) 0xFF}) : answer(Arrays.copyOf(b, need));
					if (r != null) s.getOutputStream().write(r);
					if (need < 0) len = 0;
					else System.arraycopy(b, need, b, 0, len -= need);
				}
			}
		} catch (IOException ignored) {
		}
	}

	byte[] answer(byte[] f) throws IOException {
		ByteBuffer in = ByteBuffer.wrap(f).order(SocketStub.LE);
		int cmd = f[5] & 0xFF;
		if (f[2] == 3) { // done: leaves set-up and connects to its server
			nox.boot(2000);
			return null;
		}
		synchronized (nox) {
			switch (cmd) {
			case 0x02: // id at 6, name at 20, version in hundredths at 34
				return reply(cmd, SocketStub.out(30).put(SocketStub.id14(nox.noxId)).put(SocketStub.id14(nox.noxName))
						.putShort((short) nox.noxVersion).array());
			case 0x06: // server address (32), port, MAC
				return reply(cmd, SocketStub.out(40).put(Arrays.copyOf(nox.serverHost.getBytes(StandardCharsets.US_ASCII), 32))
						.putShort((short) nox.serverPort).put(nox.mac).array());
			case 0x05:
				nox.setServer(SocketStub.str(f, 6, 32), in.getShort(38) & 0xFFFF);
				return reply(cmd, new byte[0]);
			case 0xA8: // name at 6, id at 20
				nox.restore(SocketStub.str(f, 6, 14), SocketStub.str(f, 20, 14));
				return reply(cmd, new byte[0]);
			}
		}
		// Wi-Fi config: SSID (33), security, password (65), address type, static IP/mask/gateway/DNS
		String ssid = SocketStub.str(f, 6, 33), pwd = f[6 + 33] == 0 ? "" : SocketStub.str(f, 6 + 34, 65);
		return join(ssid, pwd) ? reply(cmd, new byte[0]) : reply(cmd, new byte[] {1});
	}
}
