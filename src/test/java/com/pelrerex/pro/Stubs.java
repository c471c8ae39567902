package com.pelrerex.pro;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

/**
 * Starts the stand-ins (stubs/) once per JVM, for the start and the tests; runs the start's extra script steps;
 * lets background threads and the main looper run.
 */
public final class Stubs {
	private static boolean started;
	/** The running stand-ins (null in a second Robolectric sandbox of the same JVM, where the ports are taken). */
	public static stub.WebStub web;
	public static stub.SocketStub socket;
	public static stub.NoxLanStub lan;

	private Stubs() {
	}

	public static synchronized void start() throws java.io.IOException {
		// the phone's media player: every source the app sets plays (ten hours long), prepared at once; reset for each test
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10 * 3600 * 1000, 0));
		// the phone's storage: mounted, 512 MB free (reset for each test)
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 262144, 131072, 131072);
		PhoneSteps.accelerometer();
		if (started) {
			return;
		}
		started = true;
		// bindService creates and binds the real service, as on a phone
		System.setProperty("robolectric.bindRealServices", "true");
		try {
			web = stub.WebStub.start(80);
			socket = stub.SocketStub.start(9010, 8071, web);
			lan = stub.NoxLanStub.start(socket, 65530, 65534, 65533);
		} catch (BindException e) {
			// already serving in this JVM (another Robolectric sandbox started it)
		}
	}

	/** Lets background threads and the main looper run for up to ms, until done says true. */
	public static boolean idle(long ms, BooleanSupplier done) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			if (done != null && done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			services();
		}
		return done != null && done.getAsBoolean();
	}

	/** The phone's running tasks: the app's one task, from its first open screen to the top one (none when all are closed). */
	public static void task(android.app.Activity base, android.app.Activity top) {
		java.util.List<android.app.ActivityManager.RunningTaskInfo> tasks = new java.util.ArrayList<>();
		if (top != null) {
			android.app.ActivityManager.RunningTaskInfo t = new android.app.ActivityManager.RunningTaskInfo();
			t.baseActivity = base.getComponentName();
			t.topActivity = top.getComponentName();
			tasks.add(t);
		}
		shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE))
				.setTasks(tasks);
	}

	private static final Map<ComponentName, Service> startedServices = new HashMap<>();
	/** The startService intents delivered since the application was made. */
	public static final java.util.List<Intent> serviceStarts = new java.util.ArrayList<>();
	private static Object servicesApp;
	private static int startId;

	/**
	 * Runs what the app asked of startService: onStartCommand on the running instance of the service (the bound
	 * one if bound), created first if none runs.
	 */
	public static void services() {
		if (servicesApp != RuntimeEnvironment.getApplication()) {
			servicesApp = RuntimeEnvironment.getApplication();
			startedServices.clear();
			serviceStarts.clear();
		}
		Intent in;
		while ((in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			ComponentName c = in.getComponent();
			try {
				Object record = record(c);
				if (record != null && ((Map<?, ?>) field(record, "binders")).containsKey(new Intent.FilterComparison(in))) {
					continue; // Robolectric lists a bindService intent among the started ones
				}
				Service s = record == null ? null : (Service) field(record, "service");
				if (s == null && (s = startedServices.get(c)) == null) {
					s = Robolectric.buildService(Class.forName(c.getClassName()).asSubclass(Service.class), in).create().get();
					startedServices.put(c, s);
				}
				serviceStarts.add(in);
				s.onStartCommand(in, 0, ++startId);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Robolectric's record of c when bound for real (its service and its binders by intent), or null. */
	private static Object record(ComponentName c) throws ReflectiveOperationException {
		Object real = field(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
		return ((Map<?, ?>) field(real, "records")).get(c);
	}

	private static Object field(Object o, String name) throws ReflectiveOperationException {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The check code in the last mail the web stub sent to an address, or null. */
	public static String mailedCode(String to) throws java.io.IOException {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1/mail/" + to).openConnection();
		if (c.getResponseCode() != 200) {
			return null;
		}
		String text = new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		return text.replaceAll("\\D", "");
	}

	/** The item of an hour ("1" to "12", or "00" to "23"), minute or AM/PM wheel that shows the phone's time in n minutes. */
	private static int soon(String id, int n) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.MINUTE, n);
		int h12 = c.get(java.util.Calendar.HOUR) == 0 ? 12 : c.get(java.util.Calendar.HOUR);
		return id.equals("minute") ? c.get(java.util.Calendar.MINUTE) : id.equals("apm") ? c.get(java.util.Calendar.AM_PM)
				: android.text.format.DateFormat.is24HourFormat(RuntimeEnvironment.getApplication()) ? c.get(java.util.Calendar.HOUR_OF_DAY) : h12 - 1;
	}

	static void step(Start start, String[] p) throws Exception {
		switch (p[0]) {
		case "account": { // account <e-mail> <password> [member...]: registers at the China web host, as from another phone there
			String[] up = p[2].split("\\s+");
			String cookie = null;
			for (int i = 0; i < up.length; i++) {
				java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(com.pelrerex.pro.config.WebUrlConfig.SERVER_HOST_CHINA + "/pro/"
						+ (i == 0 ? "account/register" : "old/member/create")).openConnection();
				c.setDoOutput(true);
				if (cookie != null) {
					c.setRequestProperty("Cookie", cookie);
				}
				c.getOutputStream().write((i == 0 ? "type=1&username=" + p[1] + "&password=" + up[0] + "&password2=" + up[0]
						: "nickname=" + up[i] + "&gender=1&birthday=1980-01-01&height=170&weight=70").getBytes());
				System.out.println("  " + new String(c.getInputStream().readAllBytes()));
				cookie = cookie != null ? cookie : c.getHeaderField("Set-Cookie").split(";")[0];
			}
			return;
		}
		case "camera":
		case "gallery":
			if (!PhotoSteps.answer(start.top(), p[0])) {
				System.out.println("  no " + p[0] + " request");
			}
			start.idle(300);
			return;
		case "code": { // code <id-name> <e-mail>: types the check code that the web stub mailed
			android.app.Activity a = start.top();
			((android.widget.EditText) a.findViewById(a.getResources().getIdentifier(p[1], "id", a.getPackageName())))
					.setText(mailedCode(p[2]));
			start.idle(100);
			return;
		}
		case "nights":
		case "drag":
		case "swipe":
		case "touch":
			ReportSteps.step(start, p);
			return;
		case "wifi":
		case "ap":
		case "nox":
		case "seek":
		case "time":
			NoxSteps.step(start, p);
			return;
		case "sleep":
			Cloud.step(start, p);
			return;
		case "follow":
		case "agree":
		case "row":
		case "page":
		case "link":
		case "push":
			SocialSteps.step(start, p);
			return;
		case "newphone":
			Cloud.newPhone();
			return;
		case "ble":
			BleSteps.step(start, p);
			return;
		case "wheel": { // wheel <id-name> <item>: turns a wheel picker to the item (0 is the first); wheel hour|minute|apm +<n>:
			// to what the phone's clock will show in n minutes
			android.app.Activity a = start.top();
			((com.pelrerex.pro.view.wheelview.WheelView) a.findViewById(a.getResources().getIdentifier(p[1], "id", a.getPackageName())))
					.setCurrentItem(p[2].startsWith("+") ? soon(p[1], Integer.parseInt(p[2].substring(1))) : Integer.parseInt(p[2]));
			start.idle(100);
			return;
		}
		case "phone":
			PhoneSteps.step(start, p);
			return;
		case "fail":
			web.failing = p.length > 1 && !p[1].equals("off") ? p[1] : "";
			return;
		case "slide":
		case "scroll":
		case "alarm":
		case "notification":
			HelperSteps.step(start, p);
			return;
		}
		System.out.println("  unknown step: " + String.join(" ", p));
	}
}
