package com.pelrerex.pro.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;

import com.pelrerex.pro.NoxUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.dao.DetailDao;
import com.pelrerex.pro.server.HistoryDataServer;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.zendario.pelrerex.R;
import com.renledex.socket.bean.FrameBean;

/** The Nox alone: start on the Nox, phone samples, get up, and the night's environment. */
@RunWith(RobolectricTestRunner.class)
public class OnlyNoxServerTest {

	@After
	public void tearDown() {
		NoxUser.release();
	}

	/** The Nox's own collect flag, from its work model. */
	private static int noxCollecting(OnlyNoxServer server) throws InterruptedException {
		final FrameBean[] got = {null};
		server.queryDeviceWorkModel((r, o) -> got[0] = r == 0 ? (FrameBean) o : null);
		assertTrue(Stubs.idle(5000, () -> got[0] != null));
		return got[0].getMsgContent()[3];
	}

	@Test
	public void aNightStartsOnTheNoxAndGetsItsBedroomAtGetUp() throws Exception {
		final OnlyNoxServer server = (OnlyNoxServer) NoxUser.bound("night");
		final AppDeviceServerImpi phone = AppDeviceServerImpi.getInstance(SleepApplication.getInstance());
		assertTrue(Stubs.idle(5000, () -> phone.getAppRealTimeServer() != null));
		final int[] res = {-1, -1, -1};
		server.realtimeAction(true, (r, o) -> res[0] = r);
		assertTrue(Stubs.idle(5000, () -> res[0] == 0));
		assertEquals(1, server.getCollectState());
		assertEquals(1, noxCollecting(server));
		NoxUser.phoneOnBed(5);
		assertTrue(Stubs.idle(10000, () -> phone.getAppRealTimeServer().getSleepCount() == 5));

		server.realtimeAction(false, (r, o) -> res[1] = r);
		assertTrue(Stubs.idle(10000, () -> res[1] == 0));
		assertEquals(0, server.getCollectState());
		assertEquals(0, noxCollecting(server));
		int start = phone.getAppRealTimeServer().getStartTime();
		Detail bedroom = new HistoryDataServer().downHistoryEnvrionmentData(start - 1, start + 1, 1, 1);
		assertEquals(5, bedroom.geteTemp().length);
		assertTrue(bedroom.geteTemp()[0] >= 1800 && bedroom.geteTemp()[0] <= 2600); // hundredths of a degree

		server.downHistory(start, start + 300, (r, o) -> res[2] = (Integer) o);
		assertTrue(Stubs.idle(15000, () -> res[2] >= 0));
		assertEquals(1, res[2]);
		Detail night = new DetailDao().queryData(SleepApplication.getInstance().getCurrentUserMemberID(), start);
		assertNotNull(night);
		assertEquals(5, night.geteTemp().length);
	}

	@Test
	public void anOfflineNoxRefusesTheStartAndThePhoneRecordsAlone() throws Exception {
		final OnlyNoxServer server = (OnlyNoxServer) NoxUser.bound("alone");
		final AppDeviceServerImpi phone = AppDeviceServerImpi.getInstance(SleepApplication.getInstance());
		assertTrue(Stubs.idle(5000, () -> phone.getAppRealTimeServer() != null));
		Stubs.socket.unplug();
		final int[] res = {-1, -1, -1};
		server.realtimeAction(true, (r, o) -> res[0] = r);
		assertTrue(Stubs.idle(5000, () -> res[0] >= 0));
		assertEquals(6, res[0]);
		assertTrue(server.getCollectState() != 1);

		server.realtimeActionNotCallNox(true, (r, o) -> res[1] = r);
		assertEquals(1, server.getCollectState());
		NoxUser.phoneOnBed(4);
		assertTrue(Stubs.idle(10000, () -> phone.getAppRealTimeServer().getSleepCount() == 4));
		server.realtimeActionNotCallNox(false, (r, o) -> res[1] = r);
		int start = phone.getAppRealTimeServer().getStartTime();
		server.downHistory(start, start + 240, (r, o) -> res[2] = (Integer) o);
		assertTrue(Stubs.idle(15000, () -> res[2] >= 0));
		Detail night = new DetailDao().queryData(SleepApplication.getInstance().getCurrentUserMemberID(), start);
		assertEquals(4, night.getSleepState().length);
		assertEquals(0, night.geteTemp().length);
	}

	@Test
	public void aPhoneOnlyNightStartedWithoutTheNoxRecordsThePhone() throws Exception {
		final OnlyNoxServer server = (OnlyNoxServer) NoxUser.bound("phoneonly");
		final AppDeviceServerImpi phone = AppDeviceServerImpi.getInstance(SleepApplication.getInstance());
		assertTrue(Stubs.idle(5000, () -> phone.getAppRealTimeServer() != null));
		final int[] res = {-1};
		server.realtimeActionNotCallNox(true, (r, o) -> res[0] = r); // the "no Nox" dialog's OK, no start on the Nox
		assertEquals(0, res[0]);
		assertEquals(1, server.getCollectState());
		NoxUser.phoneOnBed(3);
		assertTrue(Stubs.idle(10000, () -> phone.getAppRealTimeServer().getSleepCount() > 0));
		server.realtimeActionNotCallNox(false, (r, o) -> res[0] = r);
	}

	@Test
	public void aGetUpThatConnectsAgainStopsTheNoxAndKeepsTheBedroom() throws Exception {
		final OnlyNoxServer server = (OnlyNoxServer) NoxUser.bound("again");
		GlobalInfo.isLaunchNOX = true; // the monitoring guide was seen
		GlobalInfo.saveInfo(SleepApplication.getInstance());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		Stubs.idle(1500, null);
		main.findViewById(R.id.img_can_click_startsleep).performClick();
		assertTrue(Stubs.idle(5000, () -> server.getCollectState() == 1));
		NoxUser.phoneOnBed(10); // asleep: the app ends the sleep helper and closes the Nox socket
		assertTrue(Stubs.idle(10000, () -> server.getConnState() == 67));

		main.findViewById(R.id.iv_getup).performClick();
		Stubs.idle(500, null);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.btn_retry) != null) {
				d.findViewById(R.id.btn_retry).performClick(); // "Connect again"
			}
		}
		final int start = AppDeviceServerImpi.getInstance(main).getAppRealTimeServer().getStartTime();
		final int me = SleepApplication.getInstance().getCurrentUserMemberID();
		assertTrue(Stubs.idle(30000, () -> new DetailDao().queryData(me, start) != null));
		assertTrue(new DetailDao().queryData(me, start).geteTemp().length > 0);
		assertEquals(0, noxCollecting(server));
		Stubs.idle(2500, null); // the new report opens within this test
	}
}
