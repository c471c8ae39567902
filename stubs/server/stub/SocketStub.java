// A stand-in for the vendor's socket servers (the dispatch server and the long socket server) and for the Nox
// behind them, written from the app's callers (PEERS.md §2); not the vendor's code. JDK only, state in memory.
// Frames are little-endian, end with "$_@-" after a CRC32. The Nox is simulated: light, music, sleep helper,
// collecting, and real-time values computed from a model of a sleeping person and of the bedroom over time.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;
import java.util.zip.CRC32;

public class SocketStub {
	static final byte[] END = "$_@-".getBytes(StandardCharsets.US_ASCII);
	static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN;

	/** Simulated seconds per real second, for the sleeper, the night and the sleep-helper countdown. */
	public volatile double timeScale = 1;

	final WebStub web;
	final int longPort, dispatchPort;
	final List<ServerSocket> servers = new ArrayList<>();
	final List<Session> sessions = new CopyOnWriteArrayList<>();
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(SocketStub::daemon);
	final AtomicInteger galleries = new AtomicInteger(), pushes = new AtomicInteger();
	final long born = System.currentTimeMillis();
	final byte[] mac = new byte[6];

	// the Nox (guarded by this)
	String noxId, noxName, serverHost = "127.0.0.1";
	int serverPort, noxVersion = 309, ticks, boxes;
	boolean joined, online, upgrading;
	final Map<String, Integer> versions = new HashMap<>();
	boolean lightOn, musicOn;
	int brightness = 60, lightModel, cycleModel, musicType = 1, musicIndex = 1;
	byte[] rgbw = {(byte) 255, (byte) 160, 64, 0};
	final int[] volume = {0, 8, 8};
	byte[] helperCfg = {1, 1, 1, 0, 8, 60, (byte) 255, (byte) 160, 64, 0, 0, 45};
	int helperState; // 0 off, 1 running, 2 paused
	double helperLeft; // simulated seconds
	long lastTick = System.currentTimeMillis();
	final Map<Long, byte[]> alarms = new HashMap<>();
	final Map<String, long[]> collecting = new HashMap<>(); // id -> {app start time, local start ms}
	final Map<String, byte[]> autoCollect = new HashMap<>();
	final TreeMap<Long, int[]> envLog = new TreeMap<>(); // minute -> {temp x10, humidity, noise, light}

	public static SocketStub start(int dispatchPort, int longPort, WebStub web) throws IOException {
		if (longPort > Short.MAX_VALUE) throw new IllegalArgumentException("the app reads the long port as a signed short");
		return new SocketStub(dispatchPort, longPort, web);
	}

	SocketStub(int dispatchPort, int longPort, WebStub web) throws IOException {
		this.web = web;
		this.dispatchPort = serverPort = dispatchPort;
		this.longPort = longPort;
		unbox();
		listen(dispatchPort, true);
		listen(longPort, false);
		timer.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
	}

	public void stop() {
		timer.shutdownNow();
		for (ServerSocket s : servers) close(s);
		for (Session s : sessions) close(s.sock);
	}

	/** The id that the Nox reports on the LAN and uses on the socket. */
	public synchronized String noxId() {
		return noxId;
	}

	/** Another Nox out of the box (its own id and MAC, factory firmware, on no Wi-Fi) takes the place of this one. */
	public synchronized void unbox() {
		leave();
		joined = upgrading = false;
		Random r = new Random(31L * dispatchPort + longPort + boxes++);
		r.nextBytes(mac);
		mac[0] = 0x02;
		StringBuilder id = new StringBuilder("N1-");
		for (int i = 1; i < 6; i++) id.append(String.format("%02X", mac[i]));
		noxId = noxName = id.toString();
		noxVersion = 309;
		serverHost = "127.0.0.1";
		serverPort = dispatchPort;
	}

	/** The Nox is unplugged: offline (watchers are told) until it is plugged in again. */
	public synchronized void unplug() {
		leave();
		joined = false;
	}

	/** A Nox that was set up before is plugged in: it joins its Wi-Fi and goes online. */
	public void powerOn() {
		synchronized (this) {
			joined = true;
		}
		boot(0);
	}

	static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "socket-stub");
		t.setDaemon(true);
		return t;
	}

	static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

	void listen(int port, boolean dispatch) throws IOException {
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		servers.add(ss);
		daemon(() -> {
			while (!ss.isClosed()) {
				try {
					Session s = new Session(ss.accept(), dispatch);
					sessions.add(s);
					daemon(s).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
	}

	// ---------------------------------------------------------------- frames

	static class Frame {
		byte type;
		short serial, count, num, devType, msgType;
		byte[] c;
		ByteBuffer in() {
			return ByteBuffer.wrap(c).order(LE);
		}
	}

	static byte[] encode(int type, int gallery, short serial, int msgType, byte[] c) {
		ByteBuffer b = ByteBuffer.allocate(23 + c.length).order(LE);
		b.put((byte) 0).put((byte) 0).putInt(gallery).put((byte) type).putShort((short) 1).putShort((short) 0).putShort(serial);
		b.putShort((short) msgType).put(c);
		CRC32 crc = new CRC32();
		crc.update(b.array(), 0, b.position());
		return b.putInt((int) crc.getValue()).put(END).array();
	}

	/** One TCP peer speaking frames. */
	static class Link {
		final Socket sock;
		final InputStream in;
		final OutputStream out;
		final Map<Short, ByteArrayOutputStream> parts = new HashMap<>();
		byte[] buf = new byte[2048];
		int len;

		Link(Socket sock) throws IOException {
			this.sock = sock;
			in = sock.getInputStream();
			out = sock.getOutputStream();
		}

		synchronized void send(byte[] frame) {
			try {
				out.write(frame);
				out.flush();
			} catch (IOException e) {
				close(sock);
			}
		}

		/** The next whole message (frames of one serial joined), or null at the end of the stream. */
		Frame next() throws IOException {
			while (true) {
				for (int e = 23; e <= len; e++) {
					if (!Arrays.equals(buf, e - 4, e, END, 0, 4)) continue;
					CRC32 crc = new CRC32();
					crc.update(buf, 0, e - 8);
					if ((int) crc.getValue() != ByteBuffer.wrap(buf, e - 8, 4).order(LE).getInt()) continue;
					ByteBuffer b = ByteBuffer.wrap(buf, 0, e - 8).order(LE);
					Frame f = new Frame();
					b.position(6);
					f.type = b.get();
					f.count = b.getShort();
					f.num = b.getShort();
					f.serial = b.getShort();
					if (e - 8 >= 19 && b.getShort(13) == (short) 50000) {
						b.getShort();
						f.devType = b.getShort();
					}
					f.msgType = b.getShort();
					f.c = Arrays.copyOfRange(buf, b.position(), e - 8);
					System.arraycopy(buf, e, buf, 0, len - e);
					len -= e;
					e = 22;
					if (f.count > 1) {
						if (f.num == 0) parts.put(f.serial, new ByteArrayOutputStream());
						ByteArrayOutputStream m = parts.get(f.serial);
						if (m == null) continue;
						m.write(f.c);
						if (f.num + 1 < f.count) continue;
						f.c = parts.remove(f.serial).toByteArray();
					}
					return f;
				}
				if (len == buf.length) buf = Arrays.copyOf(buf, len * 2);
				int n = in.read(buf, len, buf.length - len);
				if (n < 0) return null;
				len += n;
			}
		}
	}

	class Session extends Link implements Runnable {
		final boolean dispatch;
		int gallery, member;
		boolean loggedIn;
		final Map<String, Short> watching = new ConcurrentHashMap<>();

		Session(Socket sock, boolean dispatch) throws IOException {
			super(sock);
			this.dispatch = dispatch;
		}

		public void run() {
			try {
				for (Frame f; (f = next()) != null; ) {
					Thread.sleep(20); // network latency; the app caches its callback just after queueing a request
					byte[] r;
					try {
						r = dispatch ? dispatch(f) : handle(this, f);
					} catch (RuntimeException e) { // a malformed request
						r = code(1);
					}
					send(encode(f.type == 1 ? 0 : 3, gallery, f.serial, f.msgType, r));
				}
			} catch (IOException | InterruptedException ignored) {
			} finally {
				sessions.remove(this);
				close(sock);
			}
		}

		void push(int msgType, byte[] c) {
			send(encode(1, gallery, (short) -(1 + pushes.getAndIncrement() % 32767), msgType, c));
		}
	}

	void pushAll(int msgType, byte[] c) {
		for (Session s : sessions) if (s.loggedIn) s.push(msgType, c);
	}

	// ---------------------------------------------------------------- byte helpers

	static ByteBuffer out(int n) {
		return ByteBuffer.allocate(n).order(LE);
	}

	static byte[] code(int c) {
		return out(2).putShort((short) c).array();
	}

	static byte[] id14(String id) {
		byte[] b = new byte[14], s = id.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(s, 0, b, 0, Math.min(14, s.length));
		return b;
	}

	static String str(byte[] c, int off, int n) {
		if (c.length < off + n) return "";
		String s = new String(c, off, n, StandardCharsets.ISO_8859_1);
		int z = s.indexOf(0);
		return (z < 0 ? s : s.substring(0, z)).trim();
	}

	// ---------------------------------------------------------------- dispatch server

	byte[] dispatch(Frame f) {
		if (f.msgType == 0) return code(0);
		if (f.msgType != 1028) return code(1);
		return out(8).putShort((short) 0).put(new byte[] {127, 0, 0, 1}).putShort((short) longPort).array();
	}

	// ---------------------------------------------------------------- long socket server

	byte[] handle(Session s, Frame f) {
		byte[] c = f.c;
		ByteBuffer in = f.in();
		if (f.msgType == 0) return code(0);
		if (f.msgType == 0x200) {
			s.member = c.length >= 5 ? in.getInt(1) : 0;
			s.gallery = 1 + galleries.getAndIncrement() % 30;
			s.loggedIn = s.member > 0;
			return code(s.loggedIn ? 0 : 2);
		}
		if (!s.loggedIn) return code(2);
		synchronized (this) {
			switch (f.msgType) {
			case 0x100:
				return post(s, in, c);
			case 0x202: {
				String id = str(c, 0, 14);
				Integer v = id.equals(noxId) ? Integer.valueOf(noxVersion) : versions.get(id);
				int r = v == null ? 0x0c : !up(id) ? 6 : 0;
				return out(28).putShort((short) r).put(id14(id)).putShort(in.getShort(14)).putShort((short) (r == 0 ? v : 0)).array();
			}
			case 0x300:
				if (!up(noxId)) return code(6);
				alarms.put(in.getLong(0), c);
				return code(0);
			case 0x320:
				return code(alarms.remove(in.getLong(0)) == null ? 0x0d : 0);
			case 0x302:
				if (f.devType == 10) autoCollect.put(str(c, 0, 14), c);
				else if (!up(noxId)) return code(6);
				else if (c.length >= 12) helperCfg = c;
				return code(0);
			case 0x322:
				autoCollect.put(str(c, 0, 14), c);
				return code(0);
			case 0x323: {
				byte[] a = Arrays.copyOf(autoCollect.getOrDefault(str(c, 0, 14), new byte[0]), 20);
				return out(22).putShort((short) 0).put(c, 0, 16).put(a, 16, 4).array();
			}
			case 0x324:
				if (!up(noxId)) return code(6);
				brightness = c[0];
				lightModel = c[1];
				cycleModel = c[2];
				rgbw = Arrays.copyOfRange(c, 3, 7);
				lightOn = true;
				return code(0);
			case 0x325:
				if (!up(noxId)) return code(6);
				return out(5).putShort((short) 0).put((byte) (helperState == 1 ? 1 : 0)).put((byte) lightModel).put((byte) cycleModel).array();
			case 0x326: // clock sleep: valid, start and end hour/minute; the cloud keeps it for the login's userExt
				if (!up(noxId)) return code(6);
				if (c[17] >= 24 || c[18] >= 60 || c[19] >= 24 || c[20] >= 60) return code(0x0b);
				if (web != null) synchronized (web) {
					WebStub.Acc a = web.byId.get(s.member);
					if (a != null) web.byId.get(a.main).ext.putAll(WebStub.m("sleepFlag", c[16] == 1 ? 1 : 2,
							"sleepStarttime", String.format("%d:%02d", c[17], c[18]), "sleepEndtime", String.format("%d:%02d", c[19], c[20])));
				}
				return code(0);
			case 0x401: {
				String id = str(c, 0, 14);
				if (f.devType == 10) return out(17).putShort((short) 0).put(id14(id)).put((byte) battery()).array();
				return out(19).putShort((short) 0).put(id14(id)).putShort(in.getShort(14)).put((byte) (up(id) ? 1 : 0)).array();
			}
			case 0x402: {
				String id = str(c, 0, 14);
				long[] t = collecting.get(id);
				ByteBuffer o = out(f.devType == 10 ? 21 : 23).putShort((short) 0).put(id14(id));
				if (f.devType != 10) o.putShort(in.getShort(14));
				return o.put((byte) (t == null ? 0 : 1)).putInt(t == null ? 0 : (int) t[0]).array();
			}
			case 0x403: {
				String id = str(c, 0, 14);
				return out(18).putShort((short) 0).put(id14(id)).put((byte) 0).put((byte) battery()).array();
			}
			case 0x407:
				if (!up(noxId)) return code(6);
				return out(2 + 9).putShort((short) 0).put(workModel()).array();
			default:
				return code(1);
			}
		}
	}

	/** POST 0x0100: a short sub-command, then its arguments. */
	byte[] post(Session s, ByteBuffer in, byte[] c) {
		int sub = in.getShort(0);
		String id = str(c, 2, 14);
		short type = c.length >= 18 ? in.getShort(16) : 0;
		boolean nox = up(noxId);
		switch (sub) {
		case 0x00:
			return code(0);
		case 0x02: case 0x03:
			if (!nox) return code(6);
			lightOn = sub == 2;
			return code(0);
		case 0x04:
		case 0x05: {
			if (!nox) return code(6);
			byte[] a = alarms.get(in.getLong(2));
			musicOn = sub == 4;
			if (musicOn) {
				musicType = 2;
				if (a != null) {
					musicIndex = ByteBuffer.wrap(a, 19, 2).order(LE).getShort();
					volume[2] = a[16];
					lightOn |= a[17] > 0;
				}
			}
			return code(0);
		}
		case 0x07:
			if (!up(id)) return code(6);
			s.watching.put(id, type);
			return code(0);
		case 0x08:
			s.watching.remove(id);
			return code(0);
		case 0x09:
			if (!up(id)) return code(6);
			collecting.putIfAbsent(id, new long[] {in.getInt(22), System.currentTimeMillis()});
			return code(0);
		case 0x0A:
			collecting.remove(id);
			return code(0);
		case 0x0f: case 0x10: case 0x34: case 0x35: case 0x36: case 0x38: case 0x39:
			return code(nox ? 0 : 6);
		case 0x20: {
			if (upgrading) return code(0x0f);
			if (!up(id)) return code(6);
			upgrading = true;
			int ver = in.getShort(19);
			daemon(() -> upgrade(id, type, ver)).start();
			return code(0);
		}
		case 0x30:
			if (!nox) return code(6);
			brightness = c[3];
			return code(0);
		case 0x31:
			if (!nox) return code(6);
			volume[c[2] == 2 ? 2 : 1] = c[3];
			return code(0);
		case 0x32:
			if (!nox) return code(6);
			musicType = c[2];
			musicIndex = in.getShort(3);
			musicOn = true;
			return code(0);
		case 0x33:
			if (!nox) return code(6);
			if (c[2] == musicType) musicOn = false;
			return code(0);
		case 0x37:
			if (!nox) return code(6);
			helper(c[2], c[3], c[4]);
			return code(0);
		case 0x3A:
			if (!nox) return code(6);
			rgbw = Arrays.copyOfRange(c, 2, 6);
			lightOn = true;
			return code(0);
		case 0x42:
			if (online && id.equals(noxId)) timer.schedule(() -> s.push(0x401, online(id, type)), 100, TimeUnit.MILLISECONDS);
			return code(0);
		case 0x43:
			if (!nox) return code(6);
			return code(uploadEnvironment(in.getInt(18), in.getInt(22), in.getInt(26)));
		case 0x44: {
			if (!nox) return code(6);
			int kind = c[18], music = in.getShort(20);
			daemon(() -> loadMusic(kind, music)).start();
			return code(0);
		}
		default:
			return code(1);
		}
	}

	boolean up(String id) {
		return online && !upgrading && (!id.startsWith("N1-") || id.equals(noxId));
	}

	int battery() {
		return (int) Math.max(5, 100 - (System.currentTimeMillis() - born) * timeScale / 1200_000);
	}

	byte[] online(String id, int type) {
		return out(17).put(id14(id)).putShort((short) type).put((byte) (up(id) ? 1 : 0)).array();
	}

	/** model (helper state), collecting, helper minutes left, light on, brightness, music on, volume, music index */
	byte[] workModel() {
		return out(9).put((byte) helperState).put((byte) (collecting.isEmpty() ? 0 : 1)).put((byte) Math.ceil(helperLeft / 60))
				.put((byte) (lightOn ? 1 : 0)).put((byte) brightness).put((byte) (musicOn ? 1 : 0)).put((byte) volume[musicType == 2 ? 2 : 1])
				.putShort((short) musicIndex).array();
	}

	/** Sleep-helper actions as the app counts them: 0/1 start, 2/5 stop, 3 pause, 4 resume; light/music 1 on, 0 off, -1 as is. */
	void helper(int action, int light, int music) {
		if (action <= 1 && helperState == 0) {
			helperLeft = (helperCfg[11] & 0xff) * 60;
			brightness = helperCfg[5];
			rgbw = Arrays.copyOfRange(helperCfg, 6, 10);
			musicIndex = ByteBuffer.wrap(helperCfg, 2, 2).order(LE).getShort();
			volume[1] = helperCfg[4];
		}
		if (action <= 1) helperState = 1;
		else if (action == 2 || action == 5) {
			helperState = 0;
			helperLeft = 0;
			light = Math.max(light, 0);
			music = Math.max(music, 0);
		} else if (action == 3 && helperState == 1) helperState = 2;
		else if (action == 4 && helperState == 2) helperState = 1;
		if (light >= 0) lightOn = light == 1;
		if (music >= 0) {
			musicOn = music == 1;
			if (musicOn) musicType = 1;
		}
	}

	// ---------------------------------------------------------------- the Nox over time

	synchronized void tick() {
		long now = System.currentTimeMillis();
		double dt = (now - lastTick) / 1000.0 * timeScale;
		lastTick = now;
		if (helperState == 1 && (helperLeft -= dt) <= 0) {
			helper(2, -1, -1);
			pushAll(0x405, new byte[] {0});
			pushAll(0x407, workModel());
		}
		if (!collecting.isEmpty()) envLog.put(now / 60000, environment(now));
		if (++ticks % 2 != 0) return;
		for (Session s : sessions)
			for (Map.Entry<String, Short> w : s.watching.entrySet())
				if (up(w.getKey())) s.push(0x500, realTime(w.getKey(), w.getValue(), now));
	}

	/** 0x0500: id 13 + pad, device type, count 1, one 20-byte record (RealTimeBean's layout). */
	byte[] realTime(String id, short type, long now) {
		ByteBuffer r = out(20);
		long[] col = collecting.get(id);
		double sec = now / 1000.0;
		if (type == 2) r.put((byte) -1).put((byte) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0);
		else if (col == null) // awake in bed
			r.put((byte) 0).put((byte) Math.round(16 + Math.sin(sec / 11))).putShort((short) Math.round(72 + 3 * Math.sin(sec / 13)))
					.putShort((short) 0).putShort((short) 0);
		else {
			double m = (now - col[1]) / 60000.0 * timeScale;
			boolean asleep = m >= 15 && m < 450, away = m >= 240 && m < 245;
			double depth = asleep ? 0.5 - 0.5 * Math.cos(2 * Math.PI * (m - 15) / 90) : 0;
			if (away) r.put((byte) 5).put((byte) 0).putShort((short) 0).putShort((short) 0).putShort((short) 1);
			else r.put((byte) 0).put((byte) Math.round(16 - 4 * depth + Math.sin(sec / 11))).putShort((short) Math.round(70 - 12 * depth + 2 * Math.sin(sec / 13)))
					.putShort((short) (asleep ? 1 : 0)).putShort((short) (m >= 450 ? 1 : 0));
		}
		int[] e = environment(now);
		r.putShort(type).putShort((short) e[0]).put((byte) e[1]).put((byte) e[2]).putShort((short) e[3]);
		return out(17 + 20).put(id14(id)).putShort(type).put((byte) 1).put(r.array()).array();
	}

	/** The bedroom: {temperature x10 in C, humidity %, noise dB, light lux}, from the time of night, the light and the music. */
	int[] environment(long now) {
		long start = now;
		for (long[] t : collecting.values()) start = Math.min(start, t[1]);
		double h = (now - start) / 3600000.0 * timeScale, s = now / 1000.0;
		int temp = (int) Math.round(230 - 15 * Math.min(1, h / 8) + 2 * Math.sin(s / 300));
		int hum = (int) Math.round(48 + 3 * Math.sin(s / 600) + Math.min(4, h));
		int noise = (int) Math.round(30 + 3 * Math.abs(Math.sin(s / 37)) + (musicOn ? 8 + volume[musicType == 2 ? 2 : 1] : 0));
		int lux = (collecting.isEmpty() ? 80 : 1) + (lightOn ? 2 + Math.max(0, brightness) * 8 / 10 : 0);
		return new int[] {temp, hum, noise, lux};
	}

	/** 0x43: the Nox sends the night's environment to the cloud, one value per minute, for the web stub's history. */
	int uploadEnvironment(int userId, int startTime, int count) {
		if (web == null || count <= 0) return 0x0b;
		List<Integer> t = new ArrayList<>(), hu = new ArrayList<>(), no = new ArrayList<>(), li = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			long at = (startTime + 60L * i) * 1000;
			int[] e = envLog.getOrDefault(at / 60000, environment(at));
			t.add(e[0] * 10); // the app reads hundredths of a degree
			hu.add(e[1]);
			no.add(e[2]);
			li.add(e[3]);
		}
		synchronized (web) {
			WebStub.Acc a = web.byId.get(userId);
			if (a == null) return 0x0a;
			a.history.put((long) startTime, WebStub.m("summary", WebStub.m("memberId", userId, "startTime", startTime, "recordCount", count),
					"detail", WebStub.m("memberId", userId, "startTime", startTime, "eTemp", t, "eHumidity", hu, "eNoise", no, "eLight", li)));
		}
		return 0;
	}

	/** Fetches a file from the web stub in tenths, reporting progress 0..99; true when it all came. */
	boolean download(String path, IntConsumer progress) {
		if (web == null) return false;
		try {
			HttpURLConnection k = (HttpURLConnection) new URL("http://127.0.0.1:" + web.server.getAddress().getPort() + path).openConnection();
			if (k.getResponseCode() != 200) return false;
			int total = k.getContentLength(), done = 0;
			byte[] b = new byte[Math.max(1, total / 10)];
			try (InputStream in = k.getInputStream()) {
				for (int n; (n = in.read(b)) > 0; ) {
					done += n;
					progress.accept(Math.min(99, done * 100 / Math.max(1, total)));
					Thread.sleep(150);
				}
			}
			return done == total;
		} catch (IOException | InterruptedException e) {
			return false;
		}
	}

	void upgrade(String id, short type, int ver) {
		String path = String.format("/files/fw-%d-%d.%02d.bin", type, ver / 100, ver % 100);
		boolean ok = download(path, p -> pushAll(0x100, upgradeState(id, type, 0, p)));
		pushAll(0x100, upgradeState(id, type, ok ? 1 : 2, ok ? 100 : 0));
		synchronized (this) {
			if (ok && type == 2) noxVersion = ver;
			else if (ok) versions.put(id, ver);
			if (ok) report(id, ver);
			if (!ok || type != 2) {
				upgrading = false;
				return;
			}
			online = false; // reboots with the new firmware
			upgrading = false;
		}
		boot(5000);
	}

	/** Tells the cloud (the web stub) the firmware a device runs, in hundredths. */
	void report(String id, int ver) {
		if (web != null) web.firmware.put(id, String.format("%d.%02d", ver / 100, ver % 100));
	}

	static byte[] upgradeState(String id, short type, int state, int progress) {
		return out(20).putShort((short) 0x21).put(id14(id)).putShort(type).put((byte) state).put((byte) progress).array();
	}

	void loadMusic(int kind, int music) {
		String id = noxId();
		String path = "/files/music/" + (kind == 2 ? "clock" : "sleep") + "-" + music + ".wav";
		boolean ok = download(path, p -> pushAll(0x100, musicState(id, music, 0, p)));
		pushAll(0x100, musicState(id, music, ok ? 1 : 2, ok ? 100 : 0));
	}

	static byte[] musicState(String id, int music, int status, int progress) {
		return out(22).putShort((short) 0x45).put(id14(id)).putShort((short) 2).putShort((short) music).put((byte) status).put((byte) progress).array();
	}

	// ---------------------------------------------------------------- set-up (called by NoxLanStub)

	synchronized void joinWifi() {
		leave();
		joined = true;
	}

	/** Set-up mode (SmartConfig heard, or its hotspot in use): off its Wi-Fi until it joins one. */
	synchronized void setupMode() {
		leave();
		joined = false;
	}

	synchronized void leave() {
		if (!online) return;
		online = false;
		pushAll(0x401, online(noxId, 2));
	}

	synchronized void setServer(String host, int port) {
		serverHost = host;
		serverPort = port;
	}

	synchronized void restore(String name, String id) {
		noxName = name;
		noxId = id;
	}

	/** After delay ms the Nox, if on a Wi-Fi, asks the dispatch server it was given for the long socket and goes online. */
	void boot(long delay) {
		daemon(() -> {
			String host, id;
			int port;
			synchronized (this) {
				if (!joined) return;
				host = serverHost;
				port = serverPort;
				id = noxId;
			}
			try (Socket k = new Socket()) {
				Thread.sleep(delay);
				k.connect(new InetSocketAddress(host, port), 3000);
				k.setSoTimeout(5000);
				Link l = new Link(k);
				byte[] q = new byte[15];
				q[0] = 2;
				System.arraycopy(id14(id), 0, q, 1, 13);
				l.send(encode(2, 0, (short) 1, 1028, q));
				Frame f = l.next();
				if (f == null || f.c.length < 8 || f.in().getShort(0) != 0 || (f.in().getShort(6) & 0xffff) != longPort) return;
				synchronized (this) {
					online = true;
					report(noxId, noxVersion);
					pushAll(0x401, online(noxId, 2));
				}
			} catch (IOException | InterruptedException ignored) {
			}
		}).start();
	}
}
