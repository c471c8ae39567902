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
import android.widget.ListView;

import com.pelrerex.pro.Accounts;
import com.pelrerex.pro.BleSteps;
import com.pelrerex.pro.BleUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.ui.help.BindResultDialog;
import com.pelrerex.pro.utils.GlobalInfo;
import com.zendario.pelrerex.R;

/** Scan, pick, connect, log in, bind on the web stub; the upgrade first for older firmware; nothing found. */
@RunWith(RobolectricTestRunner.class)
public class SearchBleDeviceActivityTest {

	private static SearchBleDeviceActivity search(short type) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), SearchBleDeviceActivity.class).putExtra("from", "addDevice")
				.putExtra("deviceType", type);
		return Robolectric.buildActivity(SearchBleDeviceActivity.class, in).setup().get();
	}

	/** Waits until the list shows a row with this id (or this placeholder address) and taps it. */
	private static void pick(SearchBleDeviceActivity a, String what) throws InterruptedException {
		final ListView list = (ListView) a.findViewById(R.id.list);
		final int[] at = {-1};
		assertTrue(what, Stubs.idle(8000, () -> {
			for (int i = 0; i < list.getCount(); i++) {
				BleDevice d = (BleDevice) list.getItemAtPosition(i);
				if (what.equals(d.deviceId) || what.equals(d.address)) {
					at[0] = i;
					return true;
				}
			}
			return false;
		}));
		list.performItemClick(null, at[0], 0);
	}

	@After
	public void tearDown() {
		BleUser.release();
	}

	@Test
	public void aMatInRangeIsPickedConnectedAndBound() throws Exception {
		stub.BleStub mat = BleUser.account("Z1", "1.12");
		BleSteps.device(mat.id.substring(0, 12) + (mat.id.endsWith("9") ? "8" : "9"), "1.12");
		SearchBleDeviceActivity a = search((short) 10000);
		pick(a, mat.id);
		assertTrue(Stubs.idle(20000, () -> ShadowDialog.getLatestDialog() instanceof BindResultDialog));
		assertEquals(mat.id, GlobalInfo.userInfo.bleDevice.deviceId);
		JSONArray bound = (JSONArray) Accounts.post(WebUrlConfig.URL_DEVICE_LIST);
		assertEquals(mat.id, bound.getJSONObject(0).getString("deviceId"));
		assertEquals("1.12", bound.getJSONObject(0).getString("deviceVersion"));
		DeviceServer server = SleepApplication.getInstance().getDeviceServer();
		assertEquals(65, server.getConnState());
		assertEquals(1, server.getDeviceType());
	}

	@Test
	public void anOlderFirmwareOpensTheUpgradeBeforeTheBind() throws Exception {
		stub.BleStub band = BleUser.account("B1", null);
		SearchBleDeviceActivity a = search((short) 10);
		pick(a, band.id);
		assertTrue(Stubs.idle(20000, () -> shadowOf(a).peekNextStartedActivityForResult() != null));
		Intent up = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(UpgradeActivity.class.getName(), up.getComponent().getClassName());
		assertEquals(band.id, ((BleDevice) up.getSerializableExtra("device")).deviceId);
		assertEquals(0, ((JSONArray) Accounts.post(WebUrlConfig.URL_DEVICE_LIST)).length());
	}

	@Test
	public void withNothingInRangeTheFailRowSearchesAgain() throws Exception {
		stub.BleStub mat = BleUser.account("Z2", "2.15");
		mat.away();
		SearchBleDeviceActivity a = search((short) 10000);
		pick(a, "search_fail");
		ListView list = (ListView) a.findViewById(R.id.list);
		assertEquals("searching", ((BleDevice) list.getItemAtPosition(0)).address);
	}
}
