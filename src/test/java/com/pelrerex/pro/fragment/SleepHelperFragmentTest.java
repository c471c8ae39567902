package com.pelrerex.pro.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.pelrerex.pro.PhoneUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.GlobalInfo;
import com.zendario.pelrerex.R;

/** The sleep-helper tab and what it refreshes from the server. */
@RunWith(RobolectricTestRunner.class)
public class SleepHelperFragmentTest {

	@After
	public void tearDown() {
		PhoneUser.logout();
	}

	@Test
	public void tabRefreshesMusicAlarmAndHelperSettings() throws Exception {
		PhoneUser.login("tab");
		SmartClock clock = new SmartClock();
		clock.enable = 1;
		clock.hour = 6;
		clock.minute = 40;
		clock.repeat = new byte[] { 1, 0, 0, 0, 0, 0, 1 };
		ClockHelper.saveClock2Server(clock, null);
		SleepHelperConfig config = new SleepHelperConfig();
		config.musicFlag = 1;
		config.musicId = 2;
		config.continueTime = 45;
		SleepHelperService.saveConfig2Server(config, null);
		Stubs.idle(3000, () -> clock.id != 0);
		GlobalInfo.sleepConfig.continueTime = 10;

		View tab = host(new SleepHelperFragment());
		assertTrue(Stubs.idle(5000, () -> GlobalInfo.clocks.size() == 1));
		assertEquals(5, GlobalInfo.sleepMusics.size());
		assertEquals(4, GlobalInfo.clockMusics.size());
		assertArrayEquals(clock.repeat, GlobalInfo.clocks.get(0).repeat);
		assertEquals(40, GlobalInfo.clocks.get(0).minute);
		assertEquals(45, GlobalInfo.sleepConfig.continueTime);
		assertEquals(2, GlobalInfo.sleepConfig.musicId);
		assertEquals(SleepHelperService.ACTION_SET_CLOCK, Stubs.serviceStarts.get(Stubs.serviceStarts.size() - 1).getAction());
		assertEquals("Off", ((TextView) tab.findViewById(R.id.tv_status)).getText().toString());
		assertEquals(View.GONE, tab.findViewById(R.id.cyys).getVisibility());
	}

	/** The doctor page shows only in simplified Chinese with the server's flag; the sleep-system page never. */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void webEntriesNeedChineseAndTheServerFlag() throws Exception {
		PhoneUser.login("h5");
		GlobalInfo.chunyu = true;
		GlobalInfo.sleepSystem = true;
		View tab = host(new SleepHelperFragment());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.cyys).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.sleepSytem).getVisibility());
		GlobalInfo.chunyu = false;
		tab = host(new SleepHelperFragment());
		assertEquals(View.GONE, tab.findViewById(R.id.cyys).getVisibility());
		GlobalInfo.sleepSystem = false;
	}

	private static View host(SleepHelperFragment f) {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		return f.getView();
	}
}
