package com.pelrerex.pro;

import static org.robolectric.Shadows.shadowOf;

import java.util.Random;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.server.impl.AppRealtimeServer;
import com.pelrerex.pro.ui.SleepApplication;

/**
 * The phone's accelerometer and screen, part of the host. Start steps: {@code phone off|on} (the screen goes off or
 * on) and {@code phone <minutes> [still|shake]} (the phone lies on the bed for that many minutes of sensor time
 * while a made-up sleeper moves, or lies still, or shakes it), fed at the rate the app reads (32 samples a second,
 * 31.25 ms apart by the sensor's clock) as fast as the app takes them.
 */
public final class PhoneSteps {
	private static final int RATE = 32;
	private static final float G = 9.80665f;
	/** Nights fed so far: each night's sleeper moves a little differently. */
	private static int nights;

	private PhoneSteps() {
	}

	/** Gives the phone its accelerometer (Robolectric's sensor list starts empty for each test). */
	public static void accelerometer() {
		ShadowSensorManager sm = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		if (sm.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()) {
			sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
	}

	static void step(Start start, String[] p) throws Exception {
		if (p[1].equals("off") || p[1].equals("on")) { // the screen goes off (power key) or on
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(p[1].equals("off") ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
			start.idle(1000);
			return;
		}
		String how = p.length > 2 ? p[2] : "night";
		int fed = feed(Double.parseDouble(p[1]), how);
		System.out.println(fed < 0 ? "  the accelerometer has no listener" : "  fed " + fed + " samples; minutes recorded: " + recorded());
		start.idle(300);
	}

	/**
	 * Feeds minutes of samples: "night" is a sleeper who is restless at first and last and still in the deep
	 * phase of each sleep cycle (80 to 104 minutes long), "still" lies still, "shake" moves all the time. Returns the samples fed, or -1
	 * when no app listens.
	 */
	public static int feed(double minutes, String how) throws InterruptedException {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sm = shadowOf(manager);
		if (sm.getListeners().isEmpty()) {
			return -1;
		}
		Sensor acc = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		SensorEvent e = SensorEventBuilder.newBuilder(acc, new float[3]).build();
		int total = (int) Math.round(minutes * 60 * RATE), length = (int) Math.ceil(minutes);
		int sent = 0, night = nights++, closed = recorded();
		// a real run (not the placement test) closes a minute per 1920 samples: up to three minutes are kept queued
		// ahead of the app's worker, within its queue of 10240 samples
		boolean run = server() != null && server().getCollectState()
				&& ((AppDeviceServerImpi) SleepApplication.getInstance().getDeviceServer()).getPhoneTestCB() == null;
		for (int m = 0; sent < total; m++) {
			final int ahead = m - 3 + closed;
			if (!waitFor(run, () -> recorded() >= ahead)) {
				break; // the app's worker has stopped (it gives up after about 25 s without samples)
			}
			Random r = new Random((night * 100003L + m) * 7919L + 17);
			int moving = how.equals("still") ? 0 : how.equals("shake") ? RATE * 60 : movesInMinute(m, length, 80 + night * 7 % 25, r);
			int burstAt = r.nextInt(RATE * 60 - moving + 1);
			for (int i = 0, n = Math.min(RATE * 60, total - sent); i < n; i++, sent++) {
				boolean move = i >= burstAt && i < burstAt + moving;
				float jolt = move ? (i % 2 == 0 ? 0.6f : -0.6f) * (1 + r.nextFloat()) : 0;
				e.values[0] = 0.3f + (r.nextFloat() - 0.5f) * 0.02f;
				e.values[1] = 0.2f + (r.nextFloat() - 0.5f) * 0.02f + jolt / 3;
				e.values[2] = G - 0.01f + (r.nextFloat() - 0.5f) * 0.02f + jolt;
				e.timestamp = sent * 31250000L;
				sm.sendSensorEventToListeners(e);
			}
			ShadowLooper.idleMainLooper();
		}
		final int whole = closed + total / (RATE * 60);
		waitFor(run, () -> recorded() >= whole);
		Thread.sleep(run ? 0 : 20 + total / RATE * 5); // the placement test's results reach the screen
		ShadowLooper.idleMainLooper();
		return sent;
	}

	/** Waits up to 10 s (the app's worker sleeps 5 s when it finds no sample) until done, on a real run. */
	private static boolean waitFor(boolean run, java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int w = 0; run && w < 5000 && !done.getAsBoolean(); w++) {
			Thread.sleep(2);
		}
		return !run || done.getAsBoolean();
	}

	/** Moving samples in minute m of a night of length minutes, with sleep cycles of cycle minutes. */
	private static int movesInMinute(int m, int length, int cycle, Random r) {
		if (m < 15 || m >= length - 10) {
			return 150 + r.nextInt(250); // falling asleep, waking up
		}
		int phase = (m - 15) % cycle;
		if (phase >= cycle - 4) {
			return 100 + r.nextInt(120); // a short waking between cycles
		}
		return phase >= cycle / 4 && phase < cycle * 2 / 3 ? r.nextInt(3) : 5 + r.nextInt(60);
	}

	private static AppRealtimeServer server() {
		SleepApplication app = SleepApplication.getInstance();
		return app != null && app.getDeviceServer() instanceof AppDeviceServerImpi
				? ((AppDeviceServerImpi) app.getDeviceServer()).getAppRealTimeServer() : null;
	}

	/** Minutes the app's phone algorithm has recorded this run. */
	public static int recorded() {
		return server() == null ? 0 : server().getSleepCount();
	}
}
