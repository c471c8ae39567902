package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrerex.pro.Accounts;
import com.pelrerex.pro.BleUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.GlobalInfo;
import com.zendario.pelrerex.R;

/** The firmware is downloaded and sent in pieces to the device, which restarts with it; a bad image is refused. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityDeviceTest {

	private static UpgradeActivity upgrade() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), UpgradeActivity.class).putExtra("from", "deviceDetail")
				.putExtra("device", GlobalInfo.userInfo.bleDevice);
		UpgradeActivity a = Robolectric.buildActivity(UpgradeActivity.class, in).setup().get();
		a.findViewById(R.id.btn_upgrede).performClick();
		return a;
	}

	@After
	public void tearDown() {
		BleUser.release();
	}

	@Test
	public void theMatRestartsWithTheNewFirmwareAndItIsReported() throws Exception {
		stub.RestonStub mat = (stub.RestonStub) BleUser.account("Z1", null);
		BleUser.connected(mat);
		UpgradeActivity a = upgrade();
		final Button ok = (Button) a.findViewById(R.id.btn_retry);
		assertTrue(Stubs.idle(60000, () -> ok.getVisibility() == View.VISIBLE));
		assertEquals("OK", ok.getText().toString());
		assertEquals("1.12", mat.version());
		assertTrue(Stubs.idle(5000, () -> {
			try {
				return "1.12".equals(((JSONArray) Accounts.post(WebUrlConfig.URL_DEVICE_LIST)).getJSONObject(0).getString("deviceVersion"));
			} catch (Exception e) {
				return false;
			}
		}));
	}

	@Test
	public void aDamagedImageIsRefusedAndTheOldFirmwareKept() throws Exception {
		stub.MilkyStub band = (stub.MilkyStub) BleUser.account("B1", null);
		BleUser.connected(band);
		GlobalInfo.getBleVersion((short) 10).crcBin ^= 1;
		UpgradeActivity a = upgrade();
		final Button retry = (Button) a.findViewById(R.id.btn_retry);
		assertTrue(Stubs.idle(60000, () -> retry.getVisibility() == View.VISIBLE));
		assertEquals("Upgrade failed", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("1.05", band.version());
	}
}
