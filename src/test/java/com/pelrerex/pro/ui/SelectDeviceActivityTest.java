package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;

import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.view.TipsDialog;
import com.zendario.pelrerex.R;

/** The device type picked leads to its install steps; a second BLE device is refused when adding. */
@RunWith(RobolectricTestRunner.class)
public class SelectDeviceActivityTest {

	/** Builds the screen the intent names, clicks the view and returns the intent it starts. */
	private static Intent click(Intent in, int id) {
		Activity a;
		try {
			a = Robolectric.buildActivity(Class.forName(in.getComponent().getClassName()).asSubclass(Activity.class), in).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void theMilkyIsAddedThroughItsInstallAndWakeSteps() {
		GlobalInfo.userInfo.bleDevice = null;
		Intent in = new Intent(RuntimeEnvironment.getApplication(), SelectDeviceActivity.class).putExtra("from", "createAccount");
		Intent install = click(in, R.id.layout_item1);
		assertEquals(AddBleDeviceActivity.class.getName(), install.getComponent().getClassName());
		assertEquals(10, install.getShortExtra("deviceType", (short) 0));
		Intent wake = click(install, R.id.btn_next);
		assertEquals(AddMilkyStep2Activity.class.getName(), wake.getComponent().getClassName());
		Intent search = click(wake, R.id.btn_next);
		assertEquals(SearchBleDeviceActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("createAccount", search.getStringExtra("from"));
		Intent reston = click(in, R.id.layout_item3);
		assertEquals(10000, reston.getShortExtra("deviceType", (short) 0));
		assertEquals(SearchBleDeviceActivity.class.getName(), click(reston, R.id.btn_next).getComponent().getClassName());
	}

	@Test
	public void aSecondBleDeviceIsRefusedWhenAdding() {
		GlobalInfo.userInfo.bleDevice = new BleDevice();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), SelectDeviceActivity.class).putExtra("from", "addDevice");
		assertNull(click(in, R.id.layout_item3));
		assertTrue(ShadowDialog.getLatestDialog() instanceof TipsDialog);
		assertNull(click(in, R.id.layout_item1));
		GlobalInfo.userInfo.bleDevice = null;
	}
}
