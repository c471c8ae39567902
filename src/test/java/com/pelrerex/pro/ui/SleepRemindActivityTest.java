package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.pelrerex.pro.PhoneUser;
import com.pelrerex.pro.HelperSteps;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.view.wheelview.WheelView;
import com.zendario.pelrerex.R;

/** The bedtime reminder, its weekly alarms, its notification and the way back into the app. */
@RunWith(RobolectricTestRunner.class)
public class SleepRemindActivityTest {
	private AlarmManager alarms;
	private NotificationManager notes;

	@Before
	public void setUp() throws Exception {
		PhoneUser.login("remind");
		alarms = (AlarmManager) SleepApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
		notes = (NotificationManager) SleepApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		PhoneUser.logout();
	}

	@Test
	public void weekdayReminderIsSavedScheduledAndNotifies() throws Exception {
		SleepRemindActivity a = Robolectric.buildActivity(SleepRemindActivity.class).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.body).getVisibility());
		HelperSteps.drag(a.findViewById(R.id.sleep_remind_switch), 1000, 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.body).getVisibility());
		((WheelView) a.findViewById(R.id.apm)).setCurrentItem(1);
		((WheelView) a.findViewById(R.id.hour)).setCurrentItem(9);
		((WheelView) a.findViewById(R.id.minute)).setCurrentItem(30);
		for (int id : new int[] { R.id.w1, R.id.w2, R.id.w3, R.id.w4, R.id.w5 }) {
			((CheckBox) a.findViewById(id)).setChecked(true);
		}
		a.findViewById(R.id.iv_right).performClick();
		assertTrue(Stubs.idle(5000, () -> a.isFinishing()));

		JSONObject remind = config().getJSONObject("remind");
		assertEquals(1, remind.getInt("flag"));
		assertEquals(31, remind.getInt("weekday"));
		assertEquals(22, remind.getInt("hour"));
		assertEquals(30, remind.getInt("minute"));

		List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
		Set<Integer> days = new HashSet<Integer>();
		for (ShadowAlarmManager.ScheduledAlarm s : set) {
			assertEquals(AlarmManager.RTC_WAKEUP, s.getType());
			assertEquals("repeats every week", 7 * 24 * 3600 * 1000L, s.getIntervalMs());
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(s.getTriggerAtMs());
			assertEquals(22, at.get(Calendar.HOUR_OF_DAY));
			assertEquals(30, at.get(Calendar.MINUTE));
			assertTrue(s.getTriggerAtMs() > System.currentTimeMillis());
			days.add(at.get(Calendar.DAY_OF_WEEK));
		}
		assertEquals(5, set.size());
		assertEquals(new HashSet<Integer>(java.util.Arrays.asList(2, 3, 4, 5, 6)), days);

		set.get(0).operation.send();
		ShadowLooper.idleMainLooper();
		Notification n = shadowOf(notes).getNotification(1);
		assertEquals("Bedtime", shadowOf(n).getContentTitle().toString());
		assertEquals("It is 10:30 PM: time to get ready for bed.", shadowOf(n).getContentText().toString());
	}

	/** Without days it rings once; turned off, its alarms go; the notification leads through the splash back into the app. */
	@Test
	public void offCancelsTheAlarmsAndTheNotificationOpensTheApp() throws Exception {
		SleepRemindActivity a = Robolectric.buildActivity(SleepRemindActivity.class).setup().get();
		HelperSteps.drag(a.findViewById(R.id.sleep_remind_switch), 1000, 0);
		a.findViewById(R.id.iv_right).performClick();
		assertTrue(Stubs.idle(5000, () -> a.isFinishing()));
		assertEquals("no day ticked: once, exactly", 1, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().get(0).getIntervalMs());

		SleepRemindActivity b = Robolectric.buildActivity(SleepRemindActivity.class).setup().get();
		HelperSteps.drag(b.findViewById(R.id.sleep_remind_switch), -1000, 0);
		b.findViewById(R.id.iv_right).performClick();
		assertTrue(Stubs.idle(5000, () -> b.isFinishing()));
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(0, config().getJSONObject("remind").getInt("flag"));

		notes.notify(1, new Notification());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("from", "notification")).create().get();
		ShadowLooper.idleMainLooper();
		assertEquals(0, shadowOf(notes).size());
		assertEquals(SplashActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	private static JSONObject config() throws Exception {
		return new JSONObject(HttpUtil.sendPost(WebUrlConfig.URL_GET_SLEEP_CONFIG, null)).getJSONObject("data");
	}
}
