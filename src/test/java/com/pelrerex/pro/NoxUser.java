package com.pelrerex.pro;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;

/** A fresh account with a new Nox from the stand-in, the phone on the home Wi-Fi; optionally the Nox set up and bound. */
public final class NoxUser {
	public static final String SSID = "Home", PWD = "homepass1";

	private NoxUser() {
	}

	/** A fresh account logged in on the web stub, the phone on SSID, and another Nox out of the box, on no Wi-Fi. */
	public static void account(String name) throws Exception {
		Stubs.start();
		GlobalInfo.userInfo.clear();
		GlobalInfo.noxVerInfo.newVerCode = 0;
		Cloud.account(name + System.nanoTime() + "@example.com");
		Stubs.lan.unbox();
		NoxSteps.wifi(SSID, PWD);
		SleepApplication.getInstance().setDeviceServer(null);
		// a new process: the phone server singleton is made anew; the phone has an accelerometer
		Field f = AppDeviceServerImpi.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
	}

	/** The phone lies on the bed for the given minutes of accelerometer samples (32 a second), turned now and then; 0.8 s a minute. */
	public static void phoneOnBed(int minutes) {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (int i = 0; i < minutes * 60 * 32; i++) {
			float turn = i % 1500 < 40 ? (float) (2 * Math.sin(i / 5.0)) : 0;
			SensorEvent e = SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[] {turn, 0.3f, 9.8f}).build();
			e.sensor = acc; // the sensor the app listens to (null when the phone has none)
			shadowOf(sensors).sendSensorEventToListeners(e);
			if (i % (60 * 32) == 60 * 32 - 1) {
				try {
					Thread.sleep(800); // the app's worker takes a minute's samples from its queue
				} catch (InterruptedException ex) {
					return;
				}
			}
		}
	}

	/**
	 * Also the Nox set up before on SSID, plugged in and online, bound to the account, the device list read as at
	 * login, and the app's Nox server chosen and logged in to the socket server.
	 */
	public static LightAndRODeviceServer bound(String name) throws Exception {
		final LightAndRODeviceServer server = bind(name);
		server.ConnAndLogin(SleepConfig.SOCKETADRESS, SleepConfig.SOCKETPORT, Stubs.socket.noxId(), null);
		Stubs.idle(15000, () -> server.getConnState() == 65);
		return server;
	}

	/** As bound, with the app's Nox server chosen but not yet connected. */
	public static LightAndRODeviceServer bind(String name) throws Exception {
		account(name);
		final String id = Stubs.socket.noxId();
		Stubs.socket.powerOn();
		Stubs.idle(10000, () -> Stubs.web.firmware.containsKey(id));
		Accounts.post(WebUrlConfig.URL_BIND_DEVICE, "deviceType", "2", "deviceId", id, "deviceName", id, "macAddr", "");
		JsonParser.parseDeviceInfo(new JSONObject(HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST, null)).getJSONArray("data").toString());
		LoginHelper.initDeviceServer();
		return (LightAndRODeviceServer) SleepApplication.getInstance().getDeviceServer();
	}

	/** Closes the app's Nox server, as the process ends (tests share the JVM and the stand-ins). */
	public static void release() {
		DeviceServer server = SleepApplication.getInstance() == null ? null : SleepApplication.getInstance().getDeviceServer();
		if (server instanceof LightAndRODeviceServer) {
			server.closeServer();
		}
	}

	/** Runs background threads and the main looper, the looper's clock 50 times faster than real time. */
	public static boolean fast(long ms, BooleanSupplier done) throws InterruptedException {
		for (long t = 0; t < ms; t += 20) {
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		return done.getAsBoolean();
	}
}
