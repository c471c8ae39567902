// Stand-in for the vendor's process-daemon library configuration (native, can't be had here):
// the listener type the app implements and the names of the daemon's two processes.
package com.renledex.jni.daemon;

import android.content.Context;

public class DaemonConfigurations {
	/** The process of the app's persistent service and first daemon receiver. */
	static final String PERSISTENT_PROCESS = ":persistent";
	/** The process of the daemon's assistant and second receiver. */
	static final String ASSISTANT_PROCESS = ":assistant";

	public interface DaemonListener {
		void onPersistentStart(Context context);

		void onDaemonAssistantStart(Context context);

		void onWatchDaemonDaed();
	}
}
