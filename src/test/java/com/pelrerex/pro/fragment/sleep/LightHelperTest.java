package com.pelrerex.pro.fragment.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelrerex.pro.NoxUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.ui.MainActivity;
import com.renledex.socket.bean.FrameBean;
import com.zendario.pelrerex.R;

/** The Nox light from the sleep screen. */
@RunWith(RobolectricTestRunner.class)
public class LightHelperTest {

	@After
	public void tearDown() {
		NoxUser.release();
	}

	/** Whether the Nox reports its light on, as the app reads its work model. */
	private static boolean lightOn(LightAndRODeviceServer server) throws InterruptedException {
		final FrameBean[] got = {null};
		server.queryDeviceWorkModel((r, o) -> got[0] = r == 0 ? (FrameBean) o : null);
		assertTrue(Stubs.idle(5000, () -> got[0] != null));
		return got[0].getMsgContent()[5] == 1;
	}

	private static ToggleButton sleepScreenLight(LightAndRODeviceServer server) throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Stubs.idle(2000, null);
		return (ToggleButton) main.findViewById(R.id.btn_light);
	}

	@Test
	public void theToggleTurnsTheNoxLightOnAndOff() throws Exception {
		LightAndRODeviceServer server = NoxUser.bound("toggle");
		ToggleButton light = sleepScreenLight(server);
		assertFalse(light.isChecked());
		light.performClick();
		Stubs.idle(1000, null);
		assertTrue(lightOn(server));
		light.performClick();
		Stubs.idle(1000, null);
		assertFalse(lightOn(server));
	}

	@Test
	public void theToggleFollowsTheNoxAndIsRefusedWhileItIsOffline() throws Exception {
		LightAndRODeviceServer server = NoxUser.bound("follow");
		server.openNoxLight(null);
		ToggleButton light = sleepScreenLight(server);
		assertTrue(Stubs.idle(3000, light::isChecked));

		Stubs.socket.unplug();
		assertTrue(Stubs.idle(3000, () -> !light.isChecked()));
		light.performClick();
		assertFalse(light.isChecked());
		assertEquals(light.getContext().getString(R.string.Except_NoxNoConn),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());

		Stubs.socket.powerOn();
		assertTrue(Stubs.idle(10000, light::isChecked));
	}
}
