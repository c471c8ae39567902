package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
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
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.view.TipsDialog;
import com.pelrerex.pro.view.YesNoDialog;
import com.zendario.pelrerex.R;

/** Unbinding is refused while the mat collects, then done; the new-firmware row opens the upgrade. */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceDetailActivityTest {

	/** Asks the mat whether it collects, as the app's sleep page does, and checks the answer. */
	private static void collectState(OnlyRODeviceServerImpi server, int expected) throws InterruptedException {
		final int[] state = {-2};
		server.getCollectState((r, o) -> state[0] = r);
		assertTrue(Stubs.idle(5000, () -> state[0] != -2));
		assertEquals(expected, state[0]);
	}

	@After
	public void tearDown() {
		BleUser.release();
	}

	@Test
	public void unbindingWaitsUntilTheMatStopsCollecting() throws Exception {
		stub.BleStub mat = BleUser.account("Z2", "2.15");
		OnlyRODeviceServerImpi server = BleUser.connected(mat);
		final int[] res = {-1, -1};
		server.realtimeAction(true, (r, o) -> res[0] = r);
		assertTrue(Stubs.idle(5000, () -> res[0] == 0));
		collectState(server, 1);
		BleDeviceDetailActivity a = Robolectric.buildActivity(BleDeviceDetailActivity.class).setup().get();
		a.findViewById(R.id.btn_unbind).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof TipsDialog);
		assertEquals(1, ((JSONArray) Accounts.post(WebUrlConfig.URL_DEVICE_LIST)).length());

		server.realtimeAction(false, (r, o) -> res[1] = r);
		assertTrue(Stubs.idle(5000, () -> res[1] == 0));
		collectState(server, 0);
		a.findViewById(R.id.btn_unbind).performClick();
		YesNoDialog ask = (YesNoDialog) ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.btn_ok).performClick();
		assertTrue(Stubs.idle(8000, () -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty()));
		assertEquals(BleHelper.ACTION_FULL_POWER, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		assertEquals(0, ((JSONArray) Accounts.post(WebUrlConfig.URL_DEVICE_LIST)).length());
	}

	@Test
	public void theNewFirmwareRowOpensTheUpgrade() throws Exception {
		stub.BleStub mat = BleUser.account("Z1", null);
		BleUser.connected(mat);
		BleDeviceDetailActivity a = Robolectric.buildActivity(BleDeviceDetailActivity.class).setup().get();
		assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.layout_new_ver).getVisibility());
		a.findViewById(R.id.layout_ver).performClick();
		Intent up = shadowOf(a).getNextStartedActivity();
		assertEquals(UpgradeActivity.class.getName(), up.getComponent().getClassName());
		assertEquals("deviceDetail", up.getStringExtra("from"));
	}
}
