package com.pelrerex.pro.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Blank screen started by the phone monitor when the screen goes off, so the app keeps a window
 * over the lock screen while it records. It closes itself when the screen comes back on.
 */
public class NoneActivity extends Activity {
	/** true while this screen is up, so the monitor does not start it twice */
	public static boolean screenOff;

	private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		screenOff = true;
		registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(screenOnReceiver);
		screenOff = false;
		super.onDestroy();
	}
}
