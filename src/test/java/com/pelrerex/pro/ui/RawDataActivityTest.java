package com.pelrerex.pro.ui;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.widget.TextView;

import com.pelrerex.pro.BleUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.zendario.pelrerex.R;

/** The rates and raw waves of the collecting mat, through the native parser's stand-in; leaving closes it. */
@RunWith(RobolectricTestRunner.class)
public class RawDataActivityTest {

	@After
	public void tearDown() {
		BleUser.release();
	}

	@Test
	public void theMatsRatesShowAndLeavingClosesTheScreen() throws Exception {
		stub.BleStub mat = BleUser.account("Z1", "1.12");
		OnlyRODeviceServerImpi server = BleUser.connected(mat);
		final int[] res = {-1};
		server.realtimeAction(true, (r, o) -> res[0] = r);
		assertTrue(Stubs.idle(5000, () -> res[0] == 0));
		ActivityController<RawDataActivity> c = Robolectric.buildActivity(RawDataActivity.class).setup();
		final TextView heart = (TextView) c.get().findViewById(R.id.tv_heart_value);
		final TextView breath = (TextView) c.get().findViewById(R.id.tv_breath_value);
		assertTrue(Stubs.idle(5000, () -> heart.getText().toString().matches("\\d+")));
		int h = Integer.parseInt(heart.getText().toString()), b = Integer.parseInt(breath.getText().toString());
		assertTrue(h > 45 && h < 90 && b > 8 && b < 25);
		c.pause();
		assertTrue(c.get().isFinishing());
	}
}
