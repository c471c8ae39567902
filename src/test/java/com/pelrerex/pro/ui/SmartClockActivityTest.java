package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;

import org.json.JSONArray;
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
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrerex.pro.PhoneUser;
import com.pelrerex.pro.HelperSteps;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.view.wheelview.WheelView;
import com.zendario.pelrerex.R;

/** List and switch the smart alarm; add, edit, delete it. */
@RunWith(RobolectricTestRunner.class)
public class SmartClockActivityTest {

	@Before
	public void setUp() throws Exception {
		PhoneUser.login("clock");
	}

	@After
	public void tearDown() {
		PhoneUser.logout();
	}

	@Test
	public void alarmIsAddedListedAndSwitchedOff() throws Exception {
		SmartClockActivity list = open(SmartClockActivity.class, null);
		list.findViewById(R.id.iv_right).performClick();
		Intent add = shadowOf(list).getNextStartedActivity();
		assertEquals("add", add.getStringExtra("action"));

		EditClockActivity edit = open(EditClockActivity.class, add);
		((WheelView) edit.findViewById(R.id.hour)).setCurrentItem(6);
		((WheelView) edit.findViewById(R.id.minute)).setCurrentItem(30);
		((WheelView) edit.findViewById(R.id.apm)).setCurrentItem(0);
		((CheckBox) edit.findViewById(R.id.w1)).setChecked(true);
		((CheckBox) edit.findViewById(R.id.w7)).setChecked(true);
		edit.findViewById(R.id.iv_right).performClick();
		assertTrue(Stubs.idle(5000, () -> GlobalInfo.clocks.size() == 1));
		Dialog tips = ShadowDialog.getLatestDialog();
		tips.findViewById(R.id.Tips_Alarm_IKonw).performClick();
		assertTrue(edit.isFinishing());

		JSONObject stored = clocks().getJSONObject(0);
		assertEquals(7, stored.getInt("hour"));
		assertEquals(30, stored.getInt("minute"));
		assertEquals("[0,1,0,0,0,0,0,1]", stored.getJSONArray("weekday").toString());
		assertEquals(8, stored.getInt("volum")); // the music picker was not opened: half its scale

		list = open(SmartClockActivity.class, null);
		ListView rows = (ListView) list.findViewById(R.id.list);
		assertEquals(1, rows.getAdapter().getCount());
		android.view.View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("7:30", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
		assertEquals("Mon、Sun", ((TextView) row.findViewById(R.id.tv_selected)).getText().toString());
		HelperSteps.drag(row.findViewById(R.id.sb_switch), -1000, 0);
		assertTrue(Stubs.idle(5000, () -> clock0().optInt("isOpen") == 0));
		assertEquals(SleepHelperService.ACTION_CANCEL_CLOCK, lastService().getAction());
	}

	@Test
	public void onlyOneAlarmMayBeSet() throws Exception {
		addAlarm();
		SmartClockActivity list = open(SmartClockActivity.class, null);
		list.findViewById(R.id.iv_right).performClick();
		assertNull(shadowOf(list).getNextStartedActivity());
		assertTrue(text(ShadowDialog.getLatestDialog()).contains("Only one alarm"));
	}

	@Test
	public void alarmIsDeleted() throws Exception {
		addAlarm();
		open(SmartClockActivity.class, null);
		EditClockActivity edit = open(EditClockActivity.class, new Intent().putExtra("action", "edit"));
		edit.findViewById(R.id.btn_delete).performClick();
		assertTrue(Stubs.idle(5000, () -> edit.isFinishing()));
		assertEquals(0, clocks().length());
		assertTrue(GlobalInfo.clocks.isEmpty());
		assertEquals(SleepHelperService.ACTION_CANCEL_CLOCK, lastService().getAction());
	}

	private static void addAlarm() throws Exception {
		PhoneUser.service();
		com.pelrerex.pro.ui.SleepApplication.getInstance().getDeviceServer().addAlarmClockConfig(0, (byte) 1, (byte) 0, (byte) 0, (byte) 6,
				(byte) 45, (byte) 0x1f, (byte) 0, (byte) 5, (byte) 8, (byte) 100, (byte) 0, (short) 2, null);
		assertTrue(Stubs.idle(5000, () -> clocks().length() == 1));
	}

	private static <T extends android.app.Activity> T open(Class<T> cls, Intent intent) throws Exception {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		Stubs.idle(3000, () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	private static Intent lastService() {
		Stubs.services();
		return Stubs.serviceStarts.get(Stubs.serviceStarts.size() - 1);
	}

	private static String text(Dialog d) {
		return ((TextView) d.findViewById(R.id.tv_msg)).getText().toString();
	}

	static JSONArray clocks() {
		try {
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("musicVersion", "0");
			return new JSONObject(HttpUtil.sendPost(WebUrlConfig.URL_SLEEP_HELPER_INFO, args)).getJSONObject("data").getJSONArray("alarmClock");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static JSONObject clock0() {
		try {
			return clocks().getJSONObject(0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
