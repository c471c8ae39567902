// A stand-in for the app's Bluetooth LE sleep devices (RestOn mat, pillow, Milky buckle), written from the app's
// packets; not the vendor's code. The radio side (GATT) is plugged in by the caller. The device measures its sleeper
// once a simulated minute while it records, keeps the nights it recorded, and drains its battery as time passes.
package stub;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.pelrerex.pro.bluetooth.DataPacket;

public abstract class BleStub {
	/** The link to the phone: a notification of up to 20 bytes, or the device dropping the link. */
	public interface Radio {
		void notify(byte[] value);

		void drop();
	}

	/** A recorded night: start (s) and one row a minute: breath, heart, status (0 still, 4 moving, 5 away), motion. */
	public static class Night {
		public final int start;
		public final List<int[]> rows = new ArrayList<>();

		Night(int start) {
			this.start = start;
		}
	}

	public final String id, address;
	/** Simulated seconds per real second, for the sleeper, the recording and the battery. */
	public volatile double timeScale = 1;
	/** Battery level in percent. */
	public volatile double battery = 86;
	/** False while out of the phone's range. */
	public volatile boolean inRange = true;
	/** False once the device is taken off its sleeper (or the sleeper off the mat): it reads nothing. */
	public volatile boolean worn = true;
	public final List<Night> nights = new ArrayList<>();
	protected Night recording;
	protected boolean loggedIn;
	protected final int seed;
	private volatile Radio radio;
	private double recorded;
	private long lastTick = System.currentTimeMillis(), rebootUntil;
	private final ExecutorService worker;

	protected BleStub(String id) {
		this.id = id;
		seed = Math.abs(id.hashCode());
		address = String.format("C8:%02X:%02X:%02X:%02X:%02X", seed >> 24 & 0x7f, seed >> 16 & 0xff, seed >> 8 & 0xff,
				seed & 0xff, id.length());
		worker = Executors.newSingleThreadExecutor(r -> daemon(r, id));
		Thread t = daemon(() -> {
			while (true) {
				try {
					Thread.sleep(200);
					synchronized (this) {
						tick();
					}
				} catch (InterruptedException e) {
					return;
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}, id + "-clock");
		t.start();
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	/** The name the device gives on the air. */
	public abstract String name();

	/** Bytes written by the phone, in order, on the device's own thread. */
	protected abstract void received(byte[] data);

	/** Runs every 200 ms of real time, after the clock moved on. */
	protected abstract void onTick(long now);

	/** Advertisement: flags, the ffe0 service, and maker data whose bytes 11 to 22 hold the id
	 * without its hyphen (its kind in lower case). */
	public byte[] advertisement() {
		ByteBuffer b = ByteBuffer.allocate(31);
		b.put(new byte[] {2, 1, 6, 3, 3, (byte) 0xE0, (byte) 0xFF, 15, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
		b.put((id.substring(0, 2).toLowerCase() + id.substring(3)).getBytes(StandardCharsets.US_ASCII));
		return b.array();
	}

	public boolean available() {
		return inRange && System.currentTimeMillis() >= rebootUntil;
	}

	/** The phone connected (r) or the link is gone (null). */
	public synchronized void link(Radio r) {
		radio = r;
		loggedIn = false;
		linkChanged();
	}

	public boolean linked() {
		return radio != null;
	}

	/** What the device forgets when the link changes. */
	protected abstract void linkChanged();

	public void write(byte[] data) {
		worker.execute(() -> {
			synchronized (this) {
				try {
					received(data);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Sends a packet to the phone in notifications of at most 20 bytes. */
	protected synchronized void send(DataPacket p) {
		Radio r = radio;
		byte[] b = Arrays.copyOf(p.buffer.array(), p.buffer.limit());
		for (int i = 0; r != null && i < b.length; i += 20) {
			r.notify(Arrays.copyOfRange(b, i, Math.min(b.length, i + 20)));
		}
	}

	/** After its last answer went out, drops the link and is away for a second, as after a firmware update. */
	protected void restart() {
		rebootUntil = System.currentTimeMillis() + 1300;
		drop(300);
	}

	/** Out of the phone's range: the link drops. */
	public void away() {
		inRange = false;
		drop(0);
	}

	private void drop(long after) {
		daemon(() -> {
			try {
				Thread.sleep(after);
				Radio r = radio;
				link(null);
				if (r != null) {
					r.drop();
				}
			} catch (Exception e) {
				// the phone's listeners may throw; the device is gone anyway
			}
		}, id + "-drop").start();
	}

	/** Starts recording a night now, unless one is being recorded. */
	public synchronized void startRecording() {
		if (recording == null) {
			recording = new Night((int) (System.currentTimeMillis() / 1000));
			recorded = 0;
		}
	}

	/** Ends the night being recorded and keeps it if it has a minute at least. */
	public synchronized void stopRecording() {
		if (recording != null && !recording.rows.isEmpty()) {
			nights.add(recording);
		}
		recording = null;
	}

	public synchronized List<Night> nights(int from, int to) {
		List<Night> l = new ArrayList<>();
		for (Night n : nights) {
			if (n.start >= from && n.start <= to) {
				l.add(n);
			}
		}
		return l;
	}

	public synchronized Night night(int start) {
		for (Night n : nights) {
			if (n.start == start) {
				return n;
			}
		}
		return null;
	}

	/** The sleeper now: {breath, heart, status, motion, asleep, woken up}; the bed is empty when not recording. */
	protected int[] now() {
		return recording == null ? new int[] {0, 0, 5, 0, 0, 0} : sleeper(recorded / 60);
	}

	/**
	 * The sleeper m minutes after going to bed: awake for a quarter hour, then 90-minute cycles of deeper and lighter
	 * sleep, out of bed for five minutes after four hours, awake after seven and a half.
	 */
	protected int[] sleeper(double m) {
		if (!worn || m >= 240 && m < 245) {
			return new int[] {0, 0, 5, 0, 0, 0};
		}
		double s = seed % 97;
		boolean asleep = m >= 15 && m < 450;
		double depth = asleep ? 0.5 - 0.5 * Math.cos(2 * Math.PI * (m - 15) / 90) : 0;
		int breath = (int) Math.round(16 - 4 * depth + Math.sin(m / 7 + s));
		int heart = (int) Math.round(62 + seed % 12 - 10 * depth + 2 * Math.sin(m / 5 + s));
		int motion = (int) Math.round((asleep ? 8 : 12) * (1 - depth) * Math.abs(Math.sin(m * 1.3 + s)));
		return new int[] {breath, heart, motion >= 6 ? 4 : 0, motion, asleep ? 1 : 0, m >= 450 ? 1 : 0};
	}

	private void tick() {
		long now = System.currentTimeMillis();
		double dt = (now - lastTick) / 1000.0 * timeScale;
		lastTick = now;
		battery = Math.max(0, battery - dt / 3600 * (recording != null ? 1.5 : 0.2));
		if (recording != null) {
			recorded += dt;
			while (recording.rows.size() < (int) (recorded / 60)) {
				recording.rows.add(sleeper(recording.rows.size()));
			}
		}
		if (!linked() && !available()) {
			return;
		}
		onTick(now);
	}
}
