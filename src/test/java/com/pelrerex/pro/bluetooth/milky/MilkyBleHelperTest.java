package com.pelrerex.pro.bluetooth.milky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelrerex.pro.BleUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.dao.DetailDao;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.SleepApplication;

/** The buckle's recording is stopped, its nights downloaded, analysed and stored; short nights are left out. */
@RunWith(RobolectricTestRunner.class)
public class MilkyBleHelperTest {

	/** Lets the buckle record for six real seconds at the given speed, stops it and syncs; returns the nights stored. */
	private static int sync(stub.BleStub band, OnlyRODeviceServerImpi server, double speed) throws Exception {
		band.startRecording();
		band.timeScale = speed;
		Thread.sleep(6000);
		final int[] res = {-1, -2};
		server.realtimeAction(false, (r, o) -> res[0] = r);
		assertTrue(Stubs.idle(8000, () -> res[0] == 0));
		server.downHistory(0, (int) (System.currentTimeMillis() / 1000), (r, o) -> res[1] = (Integer) o);
		assertTrue(Stubs.idle(30000, () -> res[1] != -2));
		return res[1];
	}

	@After
	public void tearDown() {
		BleUser.release();
	}

	@Test
	public void aRecordedNightIsSyncedAnalysedAndStored() throws Exception {
		stub.BleStub band = BleUser.account("B1", "1.12");
		OnlyRODeviceServerImpi server = BleUser.connected(band);
		assertEquals(1, sync(band, server, 3000));
		stub.BleStub.Night night = band.nights.get(0);
		Detail stored = new DetailDao().queryData(SleepApplication.getInstance().getCurrentUserMemberID(), night.start);
		assertNotNull(stored);
		assertTrue(stored.getHeartRate().length > 180);
	}

	@Test
	public void aNightOfThreeHoursOrLessIsLeftOnTheBuckle() throws Exception {
		stub.BleStub band = BleUser.account("B1", "1.12");
		OnlyRODeviceServerImpi server = BleUser.connected(band);
		assertEquals(0, sync(band, server, 900));
		assertTrue(band.nights.get(0).rows.size() <= 180);
		assertNull(new DetailDao().queryData(SleepApplication.getInstance().getCurrentUserMemberID(), band.nights.get(0).start));
	}
}
