package com.pelrerex.pro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.widget.TextView;

import com.pelrerex.pro.BleUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.ui.MainActivity;
import com.zendario.pelrerex.R;

/** The bound BLE device with model, id, firmware (or the new-firmware badge) and the battery it reports. */
@RunWith(RobolectricTestRunner.class)
public class MyDeviceFragmentTest {

	private ActivityController<MainActivity> hub;

	private MainActivity devices() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tabIndex", (byte) 2);
		hub = Robolectric.buildActivity(MainActivity.class, in).setup().visible();
		return hub.get();
	}

	/** Battery answers still on their way must not reach the next test's screens. */
	@After
	public void tearDown() {
		BleUser.release();
		hub.pause().stop().destroy();
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void theMatIsShownWithItsFirmwareBadgeAndBattery() throws Exception {
		stub.BleStub mat = BleUser.account("Z1", null);
		BleUser.connected(mat);
		MainActivity a = devices();
		assertTrue(Stubs.idle(8000, () -> text(a, R.id.tv_ble_battery).endsWith("%")));
		assertEquals("Model: RestOn Z1", text(a, R.id.tv_ble_model));
		assertEquals("ID: " + mat.id, text(a, R.id.tv_ble_id));
		assertEquals("New firmware available", text(a, R.id.tv_ble_ver));
		assertEquals((int) Math.ceil(mat.battery) + "%", text(a, R.id.tv_ble_battery));
	}

	@Test
	public void aMilkyShowsItsBatteryOnlyWhenLow() throws Exception {
		stub.BleStub band = BleUser.account("B1", "1.12");
		band.battery = 60;
		BleUser.connected(band);
		MainActivity a = devices();
		assertTrue(Stubs.idle(8000, () -> text(a, R.id.tv_ble_ver).equals("Firmware 1.12")));
		assertEquals("", text(a, R.id.tv_ble_battery));
		band.battery = 7;
		a.showTab(2);
		assertTrue(Stubs.idle(8000, () -> text(a, R.id.tv_ble_battery).equals("Low")));
	}
}
