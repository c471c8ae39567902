package com.pelrerex.pro.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.SplashActivity;
import com.pelrerex.pro.ui.help.SleepHelperService;

/** The splash starts the persistent service; the daemon's persistent process restarts the sleep service. */
@RunWith(RobolectricTestRunner.class)
public class PelrerexPersistentServiceTest {

	/** The system starts the app in the daemon's persistent process, where this service runs. */
	private static void persistentProcessStarts() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":persistent",
				android.os.Process.myPid(), null);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(p));
		SleepApplication inProcess = new SleepApplication();
		ReflectionHelpers.callInstanceMethod(Application.class, inProcess, "attach",
				ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
		inProcess.onCreate();
	}

	@Test
	public void theSplashStartsItAndItsProcessRestartsTheSleepServiceWhenItIsNotRunning() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null
				&& !started.getComponent().getClassName().equals(PelrerexPersistentService.class.getName())) {
		}
		assertEquals(PelrerexPersistentService.class.getName(), started.getComponent().getClassName());

		persistentProcessStarts();
		Intent restart = shadowOf(app).getNextStartedService();
		assertEquals(SleepHelperService.class.getName(), restart.getComponent().getClassName());
		assertEquals("SleepApplication", restart.getAction());

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, SleepHelperService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		persistentProcessStarts();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
