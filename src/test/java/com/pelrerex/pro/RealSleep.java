package com.pelrerex.pro;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import android.os.Looper;
import android.os.SystemClock;

/**
 * SystemClock as on a phone for the app's own threads: SystemClock.sleep off the main thread waits in real time
 * (Robolectric's clock would return at once and jump the main looper's clock ahead). On the main thread it keeps
 * Robolectric's behaviour. Named in src/test/resources/robolectric.properties.
 */
@Implements(SystemClock.class)
public class RealSleep extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long ms) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			ShadowPausedSystemClock.sleep(ms);
			return;
		}
		long end = System.currentTimeMillis() + ms;
		for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
			try {
				Thread.sleep(left);
			} catch (InterruptedException e) {
				// SystemClock.sleep ignores interrupts
			}
		}
	}
}
