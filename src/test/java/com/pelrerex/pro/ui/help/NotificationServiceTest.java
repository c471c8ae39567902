package com.pelrerex.pro.ui.help;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import android.content.Context;
import android.content.SharedPreferences;

/** The notification listener records whether the system runs it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	@Test
	public void theServiceMarksItselfOpenWhileItRuns() {
		ServiceController<NotificationService> c = Robolectric.buildService(NotificationService.class).create();
		SharedPreferences config = c.get().getSharedPreferences("config", Context.MODE_PRIVATE);
		assertTrue(config.getBoolean("isNotificationServiceOpen", false));
		c.destroy();
		assertFalse(config.getBoolean("isNotificationServiceOpen", true));
	}
}
