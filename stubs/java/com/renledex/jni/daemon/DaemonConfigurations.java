// Stand-in for the vendor's process-daemon library configuration (native, can't be had here):
// only the listener type the app implements.
package com.renledex.jni.daemon;

import android.content.Context;

public class DaemonConfigurations {

	public interface DaemonListener {
		void onPersistentStart(Context context);

		void onDaemonAssistantStart(Context context);

		void onWatchDaemonDaed();
	}
}
