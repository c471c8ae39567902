package com.pelrerex.pro.ui;

import static com.pelrerex.pro.Accounts.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelrerex.pro.NoxUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.LongSocketUpdateInfo;
import com.pelrerex.pro.ui.guide.NoxRebootDialog;
import com.pelrerex.pro.utils.GlobalInfo;
import com.zendario.pelrerex.R;

/** Upgrading the Nox over the socket server. */
@RunWith(RobolectricTestRunner.class)
public class SocketUpdateActivityTest {

	@After
	public void tearDown() {
		NoxUser.release();
	}

	private static SocketUpdateActivity open() {
		LongSocketUpdateInfo info = new LongSocketUpdateInfo();
		info.addDevices(new LongSocketUpdateInfo.DeviceAndVersion((short) 2, (short) 310));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SocketUpdateActivity.class).putExtra("from", "addDevice")
				.putExtra(SocketUpdateActivity.SOCKETUPDATEINFO, info);
		SocketUpdateActivity a = Robolectric.buildActivity(SocketUpdateActivity.class, i).setup().get();
		a.findViewById(R.id.btn_upgrede).performClick();
		return a;
	}

	@Test
	public void theNoxUpgradesRestartsAndIsListedWithItsNewFirmware() throws Exception {
		NoxUser.bound("upgrade");
		SocketUpdateActivity a = open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_updateprogress).getVisibility());
		assertTrue(Stubs.idle(20000, () -> ShadowDialog.getLatestDialog() instanceof NoxRebootDialog));
		Dialog reboot = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.dev_upgrade_success), ((TextView) a.findViewById(R.id.tv_msg)).getText().toString());
		final View known = reboot.findViewById(R.id.btn_known);
		assertTrue(Stubs.idle(15000, () -> known.getVisibility() == View.VISIBLE));
		assertEquals(a.getString(R.string.device_has_been_reboot), ((TextView) reboot.findViewById(R.id.tv_tips)).getText().toString());
		assertEquals("3.10", GlobalInfo.userInfo.nox.versionName);
		known.performClick();
		assertEquals(SetSleepHelperModelActivity.class.getName(), next(1000).getComponent().getClassName());
	}

	@Test
	public void anOfflineNoxShowsTheFailure() throws Exception {
		NoxUser.bound("upgradeoff");
		Stubs.lan.unbox();
		SocketUpdateActivity a = open();
		assertTrue(Stubs.idle(5000, () -> a.findViewById(R.id.ll_result).getVisibility() == View.VISIBLE));
		assertEquals(a.getString(R.string.dev_upgrade_fail), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		a.findViewById(R.id.btn_result_ok).performClick();
		assertEquals(SetSleepHelperModelActivity.class.getName(), next(1000).getComponent().getClassName());
	}
}
