package com.pelrerex.pro;

import static org.junit.Assert.assertTrue;

import org.json.JSONArray;

import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.CheckUpdateUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.JsonParser;

/** A fresh account and a new BLE device stand-in in range (BleSteps); optionally bound, chosen and connected. */
public final class BleUser {
	private BleUser() {
	}

	/**
	 * A fresh account logged in on the web stub, the firmware the stub offers known, and a new device in range whose
	 * id starts with kind (Z1, Z2, P1 or B1), at the given firmware version (null: one older than the stub's).
	 */
	public static stub.BleStub account(String kind, String version) throws Exception {
		Stubs.start();
		GlobalInfo.userInfo.clear();
		GlobalInfo.clocks.clear();
		GlobalInfo.ignoreUpgrade = false;
		Cloud.account("ble" + System.nanoTime() + "@example.com");
		SleepApplication.getInstance().setDeviceServer(null);
		release();
		final int[] res = { -1 };
		CheckUpdateUtil.checkUpdate((r, o) -> res[0] = r);
		assertTrue(Stubs.idle(5000, () -> res[0] == 0));
		return BleSteps.device(kind + "-" + String.format("%010X", System.nanoTime() & 0xFFFFFFFFFFL), version);
	}

	/** Ends a test: no scan, link or device in range is left for the next one. */
	public static void release() {
		for (stub.BleStub old : BleSteps.DEVICES.values()) {
			old.away();
		}
		BleHelper.getInstance(SleepApplication.getInstance()).stopScan();
		BleHelper.getInstance(SleepApplication.getInstance()).disconnect();
	}

	/** Also the device bound to the account and the device list read as at login; the app's BLE server chosen. */
	public static OnlyRODeviceServerImpi bound(stub.BleStub d) throws Exception {
		short type = (short) (d.id.startsWith("B") ? 10 : d.id.startsWith("Z2") ? 9 : d.id.startsWith("P1") ? 3 : 1);
		Accounts.post(WebUrlConfig.URL_BIND_DEVICE, "deviceType", String.valueOf(type), "deviceId", d.id, "deviceName", d.id);
		JsonParser.parseDeviceInfo(((JSONArray) Accounts.post(WebUrlConfig.URL_DEVICE_LIST)).toString());
		LoginHelper.initDeviceServer();
		return (OnlyRODeviceServerImpi) SleepApplication.getInstance().getDeviceServer();
	}

	/** Also connected and logged in, as the app does on its sleep page. */
	public static OnlyRODeviceServerImpi connected(stub.BleStub d) throws Exception {
		final OnlyRODeviceServerImpi server = bound(d);
		server.ConnAndLogin(d.address, 1, d.id, null);
		assertTrue(Stubs.idle(15000, () -> server.getConnState() == 65));
		return server;
	}
}
