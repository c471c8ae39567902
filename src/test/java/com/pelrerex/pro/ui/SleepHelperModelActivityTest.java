package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.pelrerex.pro.PhoneUser;
import com.pelrerex.pro.HelperSteps;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.view.wheelview.WheelView;
import com.zendario.pelrerex.R;

/** The sleep-helper settings (duration, music) and the setup wizard's prompts. */
@RunWith(RobolectricTestRunner.class)
public class SleepHelperModelActivityTest {

	@Before
	public void setUp() throws Exception {
		PhoneUser.login("model");
	}

	@After
	public void tearDown() {
		PhoneUser.logout();
	}

	@Test
	public void settingsAreSavedToTheServer() throws Exception {
		SleepHelperModelActivity a = open(new Intent());
		pickDuration(a, 2);
		HelperSteps.drag(a.findViewById(R.id.sb_default_enable), 1000, 0);
		a.findViewById(R.id.iv_right).performClick();
		assertTrue(Stubs.idle(5000, () -> a.isFinishing()));
		JSONObject aiding = aiding();
		assertEquals(30, aiding.getInt("aidingTime"));
		assertEquals(0, aiding.getInt("smartStopFlag"));
		assertEquals(1, aiding.getInt("musicFlag"));
		assertEquals(30, GlobalInfo.sleepConfig.continueTime);
		assertEquals(1, GlobalInfo.sleepConfig.musicFlag);
	}

	@Test
	public void leavingWithChangesAsksFirstAndCancelKeepsTheServerAsItWas() throws Exception {
		SleepHelperModelActivity a = open(new Intent());
		pickDuration(a, 4);
		assertEquals("60 minutes", ((TextView) a.findViewById(R.id.tv_continuetime)).getText().toString());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing() && !a.isFinishing());
		ask.findViewById(R.id.btn_cancel).performClick();
		assertTrue(a.isFinishing());
		assertNull(aiding());
		assertEquals(10, GlobalInfo.sleepConfig.continueTime);
	}

	/** The setup wizard: "later" on the helper prompt goes on to the alarm prompt, whose "set now" adds an alarm. */
	@Test
	public void wizardLeadsFromTheHelperToTheAlarm() throws Exception {
		Intent in = new Intent().putExtra("from", "addDevice").putExtra("deviceType", (short) 2);
		SetSleepHelperModelActivity helper = Robolectric.buildActivity(SetSleepHelperModelActivity.class, in).setup().get();
		helper.findViewById(R.id.tv_later_on).performClick();
		Intent next = shadowOf(helper).getNextStartedActivity();
		assertEquals(SetSmartClockActivity.class.getName(), next.getComponent().getClassName());
		SetSmartClockActivity alarm = Robolectric.buildActivity(SetSmartClockActivity.class, next).setup().get();
		alarm.findViewById(R.id.set_now).performClick();
		next = shadowOf(alarm).getNextStartedActivity();
		assertEquals(EditClockActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("add", next.getStringExtra("action"));
		assertEquals("addDevice", next.getStringExtra("from"));
	}

	private static SleepHelperModelActivity open(Intent in) throws Exception {
		SleepHelperModelActivity a = Robolectric.buildActivity(SleepHelperModelActivity.class, in).setup().get();
		Stubs.idle(5000, () -> !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	private static void pickDuration(SleepHelperModelActivity a, int item) {
		a.findViewById(R.id.rl_continuetime).performClick();
		Dialog pick = ShadowDialog.getLatestDialog();
		((WheelView) pick.findViewById(R.id.wheel_item)).setCurrentItem(item);
		pick.findViewById(R.id.btn_ok).performClick();
	}

	private static JSONObject aiding() throws Exception {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("musicVersion", "0");
		return new JSONObject(HttpUtil.sendPost(WebUrlConfig.URL_SLEEP_HELPER_INFO, args)).getJSONObject("data").optJSONObject("sleepAiding");
	}
}
