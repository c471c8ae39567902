package com.pelrerex.pro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.widget.EditText;

import com.pelrerex.pro.NoxSteps;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.ui.HandSettingActivity;
import com.zendario.pelrerex.R;

/** The hidden tool for the server address of the Nox whose hotspot the phone is on. */
@RunWith(RobolectricTestRunner.class)
public class NoxAddressDialogTest {
	private HandSettingActivity hand;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		Stubs.lan.unbox();
		NoxSteps.wifi(NoxSteps.NOX_AP, null);
		hand = Robolectric.buildActivity(HandSettingActivity.class).setup().get();
	}

	private void tap(int times) {
		for (int i = 0; i < times; i++) {
			hand.findViewById(R.id.tv_title).performClick();
		}
	}

	/** The open tool's address and port fields, once it has read the Nox's values. */
	private EditText[] shown(String address) throws InterruptedException {
		final Dialog d = ShadowDialog.getLatestDialog();
		final EditText url = (EditText) d.findViewById(R.id.et_socket_url);
		assertTrue(Stubs.idle(5000, () -> address.equals(url.getText().toString())));
		return new EditText[] {url, (EditText) d.findViewById(R.id.et_socket_port)};
	}

	@Test
	public void tenQuickTapsShowTheNoxServerAndSaveANewOne() throws Exception {
		tap(10);
		EditText[] f = shown("127.0.0.1");
		assertEquals("9010", f[1].getText().toString());
		f[0].setText("cce.vendor.example");
		f[1].setText("9011");
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
		Dialog tool = ShadowDialog.getLatestDialog();
		assertTrue(Stubs.idle(5000, () -> !tool.isShowing()));

		new NoxAddressDialog(hand).show();
		assertEquals("9011", shown("cce.vendor.example")[1].getText().toString());
	}

	@Test
	public void slowTapsDoNotOpenItAndABadPortIsNotSent() throws Exception {
		tap(9);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		tap(1);
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.et_socket_url) != null);

		tap(9);
		EditText[] f = shown("127.0.0.1");
		f[1].setText("70000");
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		new NoxAddressDialog(hand).show();
		assertEquals("9010", shown("127.0.0.1")[1].getText().toString());
	}
}
