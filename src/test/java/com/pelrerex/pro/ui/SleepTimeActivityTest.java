package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;

import com.pelrerex.pro.Accounts;
import com.pelrerex.pro.BleUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.view.wheelview.WheelView;
import com.zendario.pelrerex.R;

/** The sleep window goes to the buckle and the web stub; one of three hours or less is refused. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimeActivityTest {

	private static SleepTimeActivity open() throws InterruptedException {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), SleepTimeActivity.class).putExtra("from", "deviceDetail");
		SleepTimeActivity a = Robolectric.buildActivity(SleepTimeActivity.class, in).setup().get();
		Stubs.idle(3000, null);
		return a;
	}

	/** Picks the end of the window on the wheels, in 12-hour form: hour 1..12, AM or PM. */
	private static void end(SleepTimeActivity a, int hour12, boolean pm) {
		a.findViewById(R.id.layout_end_time).performClick();
		((WheelView) a.findViewById(R.id.apm)).setCurrentItem(pm ? 1 : 0);
		((WheelView) a.findViewById(R.id.hour)).setCurrentItem(hour12 - 1);
	}

	@After
	public void tearDown() {
		BleUser.release();
	}

	@Test
	public void theWindowGoesToTheBuckleAndTheServer() throws Exception {
		stub.MilkyStub band = (stub.MilkyStub) BleUser.account("B1", "1.12");
		BleUser.connected(band);
		final Object atLogin = band.sleepWindow;
		SleepTimeActivity a = open();
		end(a, 6, false);
		a.findViewById(R.id.iv_right).performClick();
		assertTrue(Stubs.idle(8000, () -> band.sleepWindow != atLogin));
		// the buckle watches from 90 minutes before 23:00 to 06:00
		assertEquals(21, band.sleepWindow.hour);
		assertEquals(30, band.sleepWindow.min);
		assertEquals(7 * 60 + 90, band.sleepWindow.keepLen);
		assertTrue(Stubs.idle(5000, () -> ShadowDialog.getLatestDialog() instanceof SleepTimeActivity.SuccessDialog));
		JSONObject window = ((JSONObject) Accounts.post(WebUrlConfig.URL_GET_SLEEP_CONFIG)).getJSONArray("timingWithEnd").getJSONObject(0);
		assertEquals(6, window.getInt("endHour"));
	}

	@Test
	public void aWindowOfThreeHoursOrLessIsRefused() throws Exception {
		stub.MilkyStub band = (stub.MilkyStub) BleUser.account("B1", "1.12");
		BleUser.connected(band);
		Object atLogin = band.sleepWindow;
		SleepTimeActivity a = open();
		end(a, 1, false);
		a.findViewById(R.id.iv_right).performClick();
		Stubs.idle(2000, null);
		assertSame(atLogin, band.sleepWindow);
		assertTrue(!a.isFinishing());
	}
}
