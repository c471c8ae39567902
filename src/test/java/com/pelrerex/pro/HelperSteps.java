package com.pelrerex.pro;

import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.robolectric.shadows.ShadowAlarmManager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * The start's steps for the sleep helper, alarms and reminders: {@code slide <id-name> <dx>} (a finger drawn across
 * a switch or a slider), {@code scroll <id-name> <n>} (a wheel turned by n items, in the open dialog or on the
 * screen), {@code alarm} (the phone's clock reaches the first AlarmManager alarm, which fires) and
 * {@code notification} (the newest notification is shown and tapped).
 */
public final class HelperSteps {
	private HelperSteps() {
	}

	static void step(Start start, String[] p) throws Exception {
		Activity a = start.top();
		switch (p[0]) {
		case "slide":
		case "scroll": {
			Dialog d = start.dialog();
			int id = a.getResources().getIdentifier(p[1], "id", a.getPackageName());
			View v = d != null && d.findViewById(id) != null ? d.findViewById(id) : a.findViewById(id);
			if (v == null) {
				System.out.println("  no view: " + p[1]);
			} else if (p[0].equals("slide")) {
				drag(v, Float.parseFloat(p[2]), 0);
			} else {
				drag(v, 0, -Integer.parseInt(p[2]) * 40 * v.getResources().getDisplayMetrics().density);
			}
			break;
		}
		case "alarm": {
			ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
			List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
			if (set.isEmpty()) {
				System.out.println("  no alarm set");
			} else {
				ShadowAlarmManager.ScheduledAlarm first = java.util.Collections.min(set);
				System.out.println("  fires: alarm set for " + new java.util.Date(first.getTriggerAtMs()));
				first.operation.send();
			}
			break;
		}
		case "notification": {
			List<Notification> all = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
			if (all.isEmpty()) {
				System.out.println("  no notification");
				break;
			}
			Notification n = all.get(all.size() - 1);
			System.out.println("  notification: " + shadowOf(n).getContentTitle() + " | " + shadowOf(n).getContentText());
			if (n.contentView != null) {
				n.contentView.apply(a, null).performClick();
			} else if (n.contentIntent != null) {
				n.contentIntent.send();
			}
			break;
		}
		}
		start.idle(300);
	}

	/** A finger put on v (at its left or right edge, or its middle for a vertical drag) and moved by dx, dy. */
	public static void drag(View v, float dx, float dy) {
		float x = dy != 0 ? v.getWidth() / 2f : dx > 0 ? 1 : v.getWidth() - 1, y = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}
}
