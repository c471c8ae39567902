/*
 * Broadcast receiver with an empty onReceive, so delivered intents cause no action at all.
 */
package com.pelrerex.pro.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DaemonReceiver2 extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
