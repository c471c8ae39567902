/*
 * Started service that rejects binding by returning null from onBind and only writes an
 * error-level log line when created.
 */
package com.pelrerex.pro.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class PelrerexPersistentService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("TAG", "PersistentService  Create");
	}
}
