package com.pelrerex.pro.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Message;

import com.pelrerex.pro.NoxUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bean.Nox;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;

/** The device server chosen for the bindings, and connecting it with progress. */
@RunWith(RobolectricTestRunner.class)
public class LoginHelperTest {

	@After
	public void tearDown() {
		NoxUser.release();
	}
	private final List<Integer> got = new ArrayList<>();

	private LoginHelper.SocketHandler handler() {
		final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		return new LoginHelper.SocketHandler(true) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				got.add(msg.what);
			}

			@Override
			public Activity getActivity() {
				return screen;
			}
		};
	}

	private static DeviceServer chosen(boolean nox, boolean ble) {
		GlobalInfo.userInfo.nox = nox ? new Nox() : null;
		if (ble) {
			GlobalInfo.userInfo.bleDevice = new BleDevice();
			GlobalInfo.userInfo.bleDevice.deviceType = 1;
		} else {
			GlobalInfo.userInfo.bleDevice = null;
		}
		LoginHelper.initDeviceServer();
		return SleepApplication.getInstance().getDeviceServer();
	}

	@Test
	public void theNoxServerConnectsAndLogsInWhileTheProgressShows() throws Exception {
		DeviceServer server = NoxUser.bind("conn");
		LoginHelper.connAndLogin(handler());
		ShadowLooper.idleMainLooper();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertTrue(Stubs.idle(15000, () -> got.contains(0)));
		assertFalse(progress.isShowing());
		assertEquals(65, server.getConnState());
		assertEquals(0, SleepApplication.getInstance().getSharedPreferences("socket_fail", Context.MODE_PRIVATE).getInt("fail_times", -1));
	}

	@Test
	public void aNoxIdTheServerCannotTakeFailsTheConnection() throws Exception {
		DeviceServer server = NoxUser.bind("badid");
		GlobalInfo.userInfo.nox.deviceId = "N1-12";
		LoginHelper.connAndLogin(handler());
		assertTrue(Stubs.idle(5000, () -> server.getConnState() == 67));
		assertFalse(got.contains(0));
	}

	@Test
	public void eachBindingGetsItsServerAndKeepsItWhileItFits() throws Exception {
		Stubs.start();
		SleepApplication.getInstance().setDeviceServer(null);
		DeviceServer both = chosen(true, true);
		assertEquals(LightAndRODeviceServer.class, both.getClass());
		assertSame(both, chosen(true, true));
		assertEquals(OnlyNoxServer.class, chosen(true, false).getClass());
		assertEquals(OnlyRODeviceServerImpi.class, chosen(false, true).getClass());
		assertEquals(AppDeviceServerImpi.class, chosen(false, false).getClass());
		assertEquals(OnlyRODeviceServerImpi.class, chosen(false, true).getClass());
	}
}
