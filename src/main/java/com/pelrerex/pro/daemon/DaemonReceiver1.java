/*
 * Broadcast receiver whose onReceive ignores every intent it is delivered, doing no work.
 */
package com.pelrerex.pro.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DaemonReceiver1 extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
	}
}
