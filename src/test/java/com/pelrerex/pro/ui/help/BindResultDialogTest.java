package com.pelrerex.pro.ui.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;

import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.ui.SetAutoStartActivity;
import com.pelrerex.pro.ui.SleepTimeActivity;
import com.pelrerex.pro.ui.WebViewUI;
import com.pelrerex.pro.utils.GlobalInfo;
import com.zendario.pelrerex.R;

/** The button of the bind result leads on by device type, passing "from" on. */
@RunWith(RobolectricTestRunner.class)
public class BindResultDialogTest {

	private static Intent next(short type) {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		BindResultDialog d = new BindResultDialog(a, type, "createAccount");
		d.show();
		d.findViewById(R.id.btn_known).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void eachDeviceTypeGoesOnToItsOwnNextStep() {
		GlobalInfo.userInfo.nox = null;
		GlobalInfo.userInfo.bleDevice = new BleDevice();
		assertEquals(SetAutoStartActivity.class.getName(), next((short) 1).getComponent().getClassName());
		assertEquals(SetAutoStartActivity.class.getName(), next((short) 9).getComponent().getClassName());
		Intent milky = next((short) 10);
		assertEquals(SleepTimeActivity.class.getName(), milky.getComponent().getClassName());
		assertEquals("createAccount", milky.getStringExtra("from"));
		Intent pillow = next((short) 3);
		assertEquals(WebViewUI.class.getName(), pillow.getComponent().getClassName());
		assertEquals("Pillow instructions", pillow.getStringExtra("WebViewTitle"));
	}
}
