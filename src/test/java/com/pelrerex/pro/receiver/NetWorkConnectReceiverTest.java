package com.pelrerex.pro.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Connectivity changes come back as NETWORKCONNECTED, through the receiver the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class NetWorkConnectReceiverTest {

	private static NetworkInfo info(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void eachChangeIsRebroadcastWithWhetherMobileOrWifiIsUp() {
		Context app = RuntimeEnvironment.getApplication();
		final List<Boolean> heard = new ArrayList<Boolean>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent in) {
				heard.add(in.getBooleanExtra("connectedInfos", false));
			}
		}, new IntentFilter("NETWORKCONNECTED"));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean[][] states = { { false, true }, { false, false }, { true, false } };
		for (boolean[] mobileWifi : states) {
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobileWifi[0]));
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, mobileWifi[1]));
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			ShadowLooper.idleMainLooper();
		}
		assertEquals(List.of(true, false, true), heard);
	}
}
