/*
 * A Service that, while it exists, keeps a NetWorkConnectReceiver registered for
 * connectivity-change broadcasts: it registers the receiver in onCreate and unregisters it in
 * onDestroy. onStart copies the NETWORKCONNECTED boolean extra into a field, defaulting to false.
 * Bound clients reach the instance through MyBinder.getService. onUnbind returns false, so
 * onRebind is not called on later binds.
 */
package com.pelrerex.pro.server;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;

import com.pelrerex.pro.receiver.NetWorkConnectReceiver;

public class NetWorkConnectService extends Service {
	private NetWorkConnectReceiver myReceiver;
	private boolean connect;

	@Override
	public IBinder onBind(Intent binder) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return false;
	}

	@Override
	public void onRebind(Intent intent) {

	}

	@Override
	public void onCreate() {
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		myReceiver = new NetWorkConnectReceiver();
		registerReceiver(myReceiver, filter);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			connect = intent.getBooleanExtra("NETWORKCONNECTED", false);
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(myReceiver);
	}

	private MyBinder mBinder = new MyBinder();

	public class MyBinder extends Binder {
		public NetWorkConnectService getService() {
			return NetWorkConnectService.this;
		}
	}

}
