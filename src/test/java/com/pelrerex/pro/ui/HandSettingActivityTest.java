package com.pelrerex.pro.ui;

import static com.pelrerex.pro.Accounts.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrerex.pro.NoxSteps;
import com.pelrerex.pro.Stubs;
import com.zendario.pelrerex.R;

/** The manual Wi-Fi setting, with the scan list and a network added by hand. */
@RunWith(RobolectricTestRunner.class)
public class HandSettingActivityTest {
	private HandSettingActivity hand;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		NoxSteps.wifi("Attic", "");
		NoxSteps.wifi("Kitchen", "kitchen12");
		NoxSteps.wifi(NoxSteps.NOX_AP, null);
		hand = Robolectric.buildActivity(HandSettingActivity.class, new Intent().putExtra("from", "addDevice")).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the SSID row and returns the list it opens. */
	private WifiListActivity openList() {
		hand.findViewById(R.id.layout_ssid).performClick();
		return Robolectric.buildActivity(WifiListActivity.class, shadowOf(hand).peekNextStartedActivityForResult().intent).setup().get();
	}

	/** Hands a finished screen's result back to the screen that started it. */
	private static void answer(Activity caller, Activity done) {
		ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(caller).receiveResult(asked.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	private static int row(ListView list, String ssid) {
		for (int i = 0; i < list.getCount() - 1; i++) {
			if (ssid.equals(((ScanResult) list.getItemAtPosition(i)).SSID)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void aNetworkPickedFromTheScanGoesToTheNoxWithItsPasswordAndSecurity() {
		WifiListActivity list = openList();
		ListView lv = (ListView) list.findViewById(R.id.list);
		shadowOf(lv).populateItems();
		shadowOf(lv).performItemClick(row(lv, "Kitchen"));
		answer(hand, list);
		assertEquals("Kitchen", text(hand, R.id.tv_ssid));
		assertEquals("WPA/WPA2", text(hand, R.id.tv_safe_way));
		((EditText) hand.findViewById(R.id.et_pwd)).setText("kitchen12");
		hand.findViewById(R.id.btn_next).performClick();

		Intent next = shadowOf(hand).getNextStartedActivity();
		assertEquals(ConfigureLuna2Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("hand", next.getStringExtra("type"));
		assertEquals("addDevice", next.getStringExtra("from"));
		assertEquals("\"Kitchen\"", next.getStringExtra("ssid"));
		assertEquals("kitchen12", next.getStringExtra("wifiPwd"));
		assertEquals(1, next.getIntExtra("safeWay", -1));
		assertEquals(0, next.getIntExtra("ipType", -1));
		assertEquals("0.0.0.0", next.getStringExtra("gateWay"));
	}

	@Test
	public void theScanListsNetworksStrongestFirstWithoutTheNoxAndEndsWithAHiddenNetworkEntry() throws Exception {
		WifiListActivity list = openList();
		ListView lv = (ListView) list.findViewById(R.id.list);
		shadowOf(lv).populateItems();
		assertEquals(-1, row(lv, NoxSteps.NOX_AP));
		assertTrue(row(lv, "Attic") >= 0 && row(lv, "Attic") < row(lv, "Kitchen"));
		for (int i = 1; i < lv.getCount() - 1; i++) {
			assertTrue(((ScanResult) lv.getItemAtPosition(i - 1)).level >= ((ScanResult) lv.getItemAtPosition(i)).level);
		}
		shadowOf(lv).performItemClick(lv.getCount() - 1);
		Intent add = shadowOf(list).peekNextStartedActivityForResult().intent;
		assertEquals(AddNetworkActivity.class.getName(), add.getComponent().getClassName());

		AddNetworkActivity other = Robolectric.buildActivity(AddNetworkActivity.class, add).setup().get();
		other.findViewById(R.id.btn_ok).performClick();
		assertEquals(other.getString(R.string.tips_ssid_empty), tip(1000));
		((EditText) other.findViewById(R.id.et_name)).setText("Hidden");
		other.findViewById(R.id.btn_ok).performClick();
		answer(list, other);
		answer(hand, list);
		assertEquals("Hidden", text(hand, R.id.tv_ssid));
		assertEquals("None", text(hand, R.id.tv_safe_way));
	}

	@Test
	public void theFormIsCheckedBeforeTheNoxIsConfigured() throws Exception {
		hand.findViewById(R.id.btn_next).performClick();
		assertEquals(hand.getString(R.string.tips_ssid_empty), tip(1000));
		hand.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("ssid", "Kitchen").putExtra("safeWayIdx", 1));
		hand.findViewById(R.id.btn_next).performClick();
		assertEquals(hand.getString(R.string.pwd_empty), tip(1000));

		((EditText) hand.findViewById(R.id.et_pwd)).setText("kitchen12");
		((CheckBox) hand.findViewById(R.id.cb_static_ip)).setChecked(true);
		((EditText) hand.findViewById(R.id.et_ip)).setText("192.168.1.300");
		((EditText) hand.findViewById(R.id.et_mask)).setText("255.255.255.0");
		((EditText) hand.findViewById(R.id.et_gateway)).setText("192.168.1.1");
		((EditText) hand.findViewById(R.id.et_dns)).setText("192.168.1.1");
		hand.findViewById(R.id.btn_next).performClick();
		assertEquals(hand.getString(R.string.ip_address_error), tip(1000));
		assertNull(shadowOf(hand).getNextStartedActivity());

		((EditText) hand.findViewById(R.id.et_ip)).setText("192.168.1.30");
		hand.findViewById(R.id.btn_next).performClick();
		Intent next = shadowOf(hand).getNextStartedActivity();
		assertEquals(1, next.getIntExtra("ipType", -1));
		assertEquals("192.168.1.30", next.getStringExtra("ip"));
		assertEquals("192.168.1.1", next.getStringExtra("gateWay"));
	}
}
