package com.pelrerex.pro;

import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.SeekBar;

/**
 * The phone's Wi-Fi for the Nox, through Robolectric's shadows, and the start's steps for it:
 * {@code wifi <ssid> [password]} (the phone joins a home network that the Nox reaches with that password),
 * {@code wifi off} (mobile data only), {@code wifi none} (no network at all), {@code ap} (the phone joins the Nox's own hotspot),
 * {@code nox on} (a Nox set up before is plugged in), {@code nox unplug}, {@code nox bed <minutes>} (the phone on the bed, its accelerometer's samples), {@code nox speed <simulated seconds per second>},
 * {@code nox log} (the app's log on the console); and {@code seek <seek bar id> <progress>} (a seek bar moved by hand),
 * {@code time <hh:mm>} (set in the time picker shown).
 */
public final class NoxSteps {
	public static final String NOX_AP = "Pelrerex Nox";
	private static final List<ScanResult> SCAN = new ArrayList<>();
	/** Whether the phone has mobile data (off with {@code wifi none}, as in flight mode). */
	private static boolean data = true;

	private NoxSteps() {
	}

	static void step(Start start, String[] p) throws Exception {
		if ("seek".equals(p[0])) {
			Activity a = start.top();
			SeekBar bar = (SeekBar) a.findViewById(a.getResources().getIdentifier(p[1], "id", a.getPackageName()));
			SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
			l.onStartTrackingTouch(bar);
			bar.setProgress(Integer.parseInt(p[2]));
			l.onProgressChanged(bar, bar.getProgress(), true);
			l.onStopTrackingTouch(bar);
		} else if ("time".equals(p[0])) {
			String[] hm = p[1].split(":");
			((TimePickerDialog) start.dialog()).updateTime(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
		} else if ("ap".equals(p[0])) {
			wifi(NOX_AP, null);
		} else if ("wifi".equals(p[0])) {
			data = !"none".equals(p[1]);
			wifi("off".equals(p[1]) || !data ? null : p[1], p.length > 2 ? p[2] : "");
		} else if ("on".equals(p[1])) {
			Stubs.socket.powerOn();
		} else if ("bed".equals(p[1])) {
			final int minutes = Integer.parseInt(p[2]);
			new Thread(() -> NoxUser.phoneOnBed(minutes)).start();
		} else if ("unplug".equals(p[1])) {
			Stubs.socket.unplug();
		} else if ("log".equals(p[1])) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		} else if ("speed".equals(p[1])) {
			Stubs.socket.timeScale = Double.parseDouble(p[2]);
		}
	}

	/**
	 * The phone joins ssid (null: Wi-Fi off, on mobile data unless {@code wifi none} turned it off) and tells the
	 * app's receivers of the change (CONNECTIVITY_ACTION). Its address is 127.0.0.1, as is the DHCP gateway (the
	 * Nox stand-in's hotspot side). The network is listed in the scan results, weaker than those joined before, and
	 * a home network (password not null) is made known to the Nox.
	 */
	public static void wifi(String ssid, String password) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ssid != null) {
			shadowOf(info).setSSID(ssid);
			shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
			shadowOf(info).setNetworkId(SCAN.size());
		}
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = ssid == null ? 0 : 0x0100007F;
		shadowOf(wifi).setDhcpInfo(dhcp);
		NetworkInfo onWifi = network(ConnectivityManager.TYPE_WIFI, ssid != null), mobile = network(ConnectivityManager.TYPE_MOBILE, data);
		shadowOf(cm).setActiveNetworkInfo(ssid != null ? onWifi : data ? mobile : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, onWifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		if (ssid != null && password != null && Stubs.lan != null) {
			Stubs.lan.addNetwork(ssid, password);
		}
		if (ssid != null) {
			SCAN.removeIf(old -> ssid.equals(old.SSID));
			ScanResult r = new ScanResult();
			r.SSID = ssid;
			r.capabilities = password == null || password.isEmpty() ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
			r.level = -40 - 7 * SCAN.size();
			SCAN.add(r);
			shadowOf(wifi).setScanResults(new ArrayList<>(SCAN));
		}
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
				ssid == null && !data));
	}

	private static NetworkInfo network(int type, boolean up) {
		return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
				true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}
}
