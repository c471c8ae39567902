package com.pelrerex.pro.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import com.pelrerex.pro.view.SlipButton;
import com.pelrerex.pro.view.YesNoDialog;
import com.pelrerex.pro.view.wheelview.WheelView;
import com.zendario.pelrerex.R;

/** The auto start time goes to the mat and to the web stub; without the mat the app offers to connect first. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartActivityTest {

	private static AutoStartActivity open() throws InterruptedException {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), AutoStartActivity.class).putExtra("from", "deviceDetail");
		AutoStartActivity a = Robolectric.buildActivity(AutoStartActivity.class, in).setup().get();
		Stubs.idle(3000, null);
		((SlipButton) a.findViewById(R.id.sleep_remind_switch)).setChecked(true);
		((WheelView) a.findViewById(R.id.hour)).setCurrentItem(9);
		((WheelView) a.findViewById(R.id.minute)).setCurrentItem(45);
		return a;
	}

	@After
	public void tearDown() {
		BleUser.release();
	}

	@Test
	public void theTimeGoesToTheMatAndTheServer() throws Exception {
		stub.RestonStub mat = (stub.RestonStub) BleUser.account("Z1", "1.12");
		BleUser.connected(mat);
		AutoStartActivity a = open();
		a.findViewById(R.id.iv_right).performClick();
		assertTrue(Stubs.idle(8000, a::isFinishing));
		int h = mat.autoStart[1];
		assertArrayEquals(new byte[] {1, (byte) h, 45, 0x7f}, mat.autoStart);
		JSONObject timing = ((JSONObject) Accounts.post(WebUrlConfig.URL_GET_SLEEP_CONFIG)).getJSONObject("timing");
		assertEquals(h, timing.getInt("hour"));
		assertEquals(45, timing.getInt("minute"));
	}

	@Test
	public void withoutTheMatTheAppOffersToConnect() throws Exception {
		stub.RestonStub mat = (stub.RestonStub) BleUser.account("Z1", "1.12");
		BleUser.bound(mat);
		AutoStartActivity a = open();
		a.findViewById(R.id.iv_right).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof YesNoDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(Stubs.idle(15000, a::isFinishing));
		assertEquals(45, mat.autoStart[2]);
	}
}
