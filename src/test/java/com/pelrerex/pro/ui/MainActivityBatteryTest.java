package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

import com.pelrerex.pro.BleUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bluetooth.BleHelper;

/** The low-power report of a device becomes the battery exception of the hub; full power clears it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBatteryTest {

	@After
	public void tearDown() {
		BleUser.release();
	}

	@Test
	public void aLowMatRaisesTheBatteryExceptionUntilFullPower() throws Exception {
		stub.BleStub mat = BleUser.account("Z1", "1.12");
		BleUser.connected(mat);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		int before = a.getExcepCount();
		mat.battery = 9;
		assertTrue(Stubs.idle(5000, () -> a.getExcepCount() == before + 1));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BleHelper.ACTION_FULL_POWER));
		assertTrue(Stubs.idle(2000, () -> a.getExcepCount() == before));
		assertEquals(before, a.getExcepCount());
	}
}
