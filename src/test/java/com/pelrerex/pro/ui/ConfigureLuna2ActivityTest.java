package com.pelrerex.pro.ui;

import static com.pelrerex.pro.Accounts.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.pelrerex.pro.NoxSteps;
import com.pelrerex.pro.NoxUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.LongSocketUpdateInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.utils.CheckUpdateUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.zendario.pelrerex.R;

/** Put the Nox on Wi-Fi and bind it, and change its Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class ConfigureLuna2ActivityTest {

	@After
	public void tearDown() {
		NoxUser.release();
	}

	private static Intent setup(String from, String type, String ssid, String pwd) {
		return new Intent(RuntimeEnvironment.getApplication(), ConfigureLuna2Activity.class).putExtra("from", from)
				.putExtra("type", type).putExtra("ssid", "\"" + ssid + "\"").putExtra("wifiPwd", pwd);
	}

	/** The account's Wi-Fi name on the web stub, once the app's upload of it has come, within 3 s. */
	private static boolean wifiNameIs(String name) throws InterruptedException {
		return Stubs.idle(3000, () -> {
			try {
				return name.equals(new JSONObject(HttpUtil.sendPost(WebUrlConfig.URL_GET_USER_EXT_INFO, null)).getJSONObject("data")
						.getString("wifiName"));
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void oneKeySetupBindsTheNoxAndOffersItsNewFirmware() throws Exception {
		NoxUser.account("onekey");
		final boolean[] checked = {false};
		CheckUpdateUtil.checkUpdate((r, o) -> checked[0] = true);
		Stubs.idle(5000, () -> checked[0]);
		Robolectric.buildActivity(ConfigureLuna2Activity.class, setup("addDevice", "oneKey", NoxUser.SSID, NoxUser.PWD)).setup();

		Intent update = next(40000);
		assertEquals(SocketUpdateActivity.class.getName(), update.getComponent().getClassName());
		LongSocketUpdateInfo info = (LongSocketUpdateInfo) update.getSerializableExtra("LongSocketUpdateInfo");
		assertEquals(2, info.getList().get(0).getDeviceState());
		assertEquals(310, info.getList().get(0).getUpdateVerson());
		assertEquals(Stubs.socket.noxId(), GlobalInfo.userInfo.nox.deviceId);
		assertEquals(3.09f, GlobalInfo.userInfo.nox.versionCode, 0.001f);
		assertTrue(SleepApplication.getInstance().getDeviceServer() instanceof OnlyNoxServer);
		assertEquals(65, SleepApplication.getInstance().getDeviceServer().getConnState());
		assertTrue(wifiNameIs(NoxUser.SSID));
	}

	@Test
	public void aWrongWifiPasswordFailsAndOffersTheManualSetting() throws Exception {
		NoxUser.account("wrongpwd");
		ConfigureLuna2Activity a = Robolectric.buildActivity(ConfigureLuna2Activity.class,
				setup("addDevice", "oneKey", NoxUser.SSID, "homepass2")).setup().get();
		final TextView title = (TextView) a.findViewById(R.id.tv_progress_title);
		assertTrue(NoxUser.fast(20000, () -> a.getString(R.string.wifi_configure_fail_title).equals(title.getText().toString())));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_hand_setting).getVisibility());
		a.findViewById(R.id.tv_hand_setting).performClick();
		Intent hand = shadowOf(a).getNextStartedActivity();
		assertEquals(HandSettingActivity.class.getName(), hand.getComponent().getClassName());
		assertEquals("hand", hand.getStringExtra("type"));
		assertEquals(null, GlobalInfo.userInfo.nox);
	}

	@Test
	public void manualSettingOnTheNoxHotspotSendsTheWifiAndRejoinsTheHomeNetwork() throws Exception {
		NoxUser.account("hotspot");
		NoxSteps.wifi(NoxSteps.NOX_AP, null);
		Intent hand = setup("addDevice", "hand", NoxUser.SSID, NoxUser.PWD).putExtra("safeWay", 1).putExtra("ipType", 0)
				.putExtra("ip", "0.0.0.0").putExtra("subNetMask", "0.0.0.0").putExtra("gateWay", "0.0.0.0").putExtra("firstDNS", "0.0.0.0");
		Robolectric.buildActivity(ConfigureLuna2Activity.class, hand).setup();
		final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		assertTrue(Stubs.idle(10000, () -> shadowOf(wifi).getLastEnabledNetwork() != null));
		assertEquals("\"Home\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID);
		NoxSteps.wifi(NoxUser.SSID, NoxUser.PWD);

		Intent next = next(30000);
		assertEquals(SetSleepHelperModelActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Stubs.socket.noxId(), GlobalInfo.userInfo.nox.deviceId);
	}

	@Test
	public void changingTheWifiKeepsTheBindingAndRecordsTheNetwork() throws Exception {
		NoxUser.bound("change");
		NoxSteps.wifi("Upstairs", "upstairs1");
		Robolectric.buildActivity(ConfigureLuna2Activity.class, setup("deviceDetail", "oneKey", "Upstairs", "upstairs1")).setup();

		Intent back = next(40000);
		assertEquals(NoxDetailActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(wifiNameIs("Upstairs"));
		assertEquals(Stubs.socket.noxId(), GlobalInfo.userInfo.nox.deviceId);
	}
}
