package com.pelrerex.pro.ui.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Context;

import com.pelrerex.pro.BleUser;
import com.pelrerex.pro.ui.AutoStartActivity;
import com.pelrerex.pro.utils.GlobalInfo;
import com.zendario.pelrerex.R;

/** The auto-start prompt comes on the sixth start by hand, not with auto start on, and a month after closing. */
@RunWith(RobolectricTestRunner.class)
public class RestonAutoStartDialogTest {

	@After
	public void tearDown() {
		BleUser.release();
	}

	@Test
	public void thePromptComesOnTheSixthStartByHandAndLeadsToTheTime() throws Exception {
		BleUser.bound(BleUser.account("Z1", "1.12"));
		GlobalInfo.userInfo.bleDevice.autoStart.enable = 0;
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		for (int i = 0; i < 5; i++) {
			RestonAutoStartDialog.addClickStartSleepNum(a);
		}
		RestonAutoStartDialog.isShowRestonAutoStartDialog(a);
		assertNull(ShadowDialog.getLatestDialog());
		RestonAutoStartDialog.addClickStartSleepNum(a);
		RestonAutoStartDialog.isShowRestonAutoStartDialog(a);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_setclock).performClick();
		assertEquals(AutoStartActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void afterClosingItWaitsAMonthAndNeverShowsWithAutoStartOn() throws Exception {
		BleUser.bound(BleUser.account("Z1", "1.12"));
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		GlobalInfo.userInfo.bleDevice.autoStart.enable = 1;
		a.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putInt("ClickStartSleepNum", 6).commit();
		RestonAutoStartDialog.isShowRestonAutoStartDialog(a);
		assertNull(ShadowDialog.getLatestDialog());
		GlobalInfo.userInfo.bleDevice.autoStart.enable = 0;
		long now = System.currentTimeMillis();
		a.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putLong("lastTime", now - 29L * 86400000).commit();
		RestonAutoStartDialog.isShowRestonAutoStartDialog(a);
		assertNull(ShadowDialog.getLatestDialog());
		a.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putLong("lastTime", now - 31L * 86400000).commit();
		RestonAutoStartDialog.isShowRestonAutoStartDialog(a);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("restonAutoStart", false));
	}
}
