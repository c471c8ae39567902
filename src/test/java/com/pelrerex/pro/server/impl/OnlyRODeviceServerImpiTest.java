package com.pelrerex.pro.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Handler;
import android.os.Looper;

import com.pelrerex.pro.BleUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.dao.DetailDao;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.GlobalInfo;

/** The BLE server for a BLE-only user, a night on the RestOn mat, the login rule. */
@RunWith(RobolectricTestRunner.class)
public class OnlyRODeviceServerImpiTest {

	@After
	public void tearDown() {
		BleUser.release();
	}

	@Test
	public void aNightOnTheMatIsWatchedLiveThenDownloadedAndStored() throws Exception {
		stub.BleStub mat = BleUser.account("Z1", "1.12");
		final OnlyRODeviceServerImpi server = BleUser.connected(mat);
		final int[] res = {-1, -1, -2};
		final RealTimeBean[] live = {null};
		server.setRealTimesHandler(new Handler(Looper.getMainLooper(), m -> {
			live[0] = m.obj != null ? (RealTimeBean) m.obj : live[0];
			return true;
		}));
		server.realtimeAction(true, (r, o) -> res[0] = r);
		assertTrue(Stubs.idle(5000, () -> res[0] == 0));
		server.lookRealData(true, (short) 1, null);
		assertTrue(Stubs.idle(5000, () -> live[0] != null));
		assertTrue(live[0].getHeartRate() > 40 && live[0].getBreathRate() > 8);

		int start = (int) (System.currentTimeMillis() / 1000) - 1;
		mat.timeScale = 3000;
		Thread.sleep(6000);
		server.realtimeAction(false, (r, o) -> res[1] = r);
		assertTrue(Stubs.idle(5000, () -> res[1] == 0));
		int minutes = mat.nights.get(0).rows.size();
		assertTrue(minutes > 200);
		server.downHistory(start, start + 60, (r, o) -> res[2] = (Integer) o);
		assertTrue(Stubs.idle(30000, () -> res[2] != -2));
		assertEquals(1, res[2]);
		Detail night = new DetailDao().queryData(SleepApplication.getInstance().getCurrentUserMemberID(), mat.nights.get(0).start);
		assertNotNull(night);
		assertEquals(mat.nights.get(0).rows.get(100)[1], night.getHeartRate()[100]);
	}

	@Test
	public void aBleOnlyUserGetsTheBleServerOfTheBoundType() throws Exception {
		stub.BleStub band = BleUser.account("B1", null);
		DeviceServer server = BleUser.bound(band);
		assertEquals(OnlyRODeviceServerImpi.class, server.getClass());
		assertEquals(10, server.getDeviceType());
		GlobalInfo.userInfo.bleDevice = null;
		LoginHelper.initDeviceServer();
		assertEquals(AppDeviceServerImpi.class, SleepApplication.getInstance().getDeviceServer().getClass());
	}

	@Test
	public void aMatThatIsNotTheBoundOneRefusesTheLogin() throws Exception {
		stub.BleStub mat = BleUser.account("Z1", "1.12");
		final OnlyRODeviceServerImpi server = BleUser.bound(mat);
		GlobalInfo.userInfo.bleDevice.deviceId = "Z1-0000000000";
		final int[] res = {-1};
		server.ConnAndLogin(mat.address, 1, mat.id, (r, o) -> res[0] = r);
		assertTrue(Stubs.idle(15000, () -> res[0] != -1));
		assertEquals(256, res[0]);
		assertEquals(67, server.getConnState());
	}
}
