// Stand-in for the vendor's process-daemon library base Application (native, can't be had here): no watchdog
// process is forked. As the library would, it calls the app's listener when one of the daemon's processes
// starts: the persistent one (where the app's persistent service runs) or the assistant one.
package com.renledex.jni.daemon;

import android.app.ActivityManager;
import android.app.Application;

public abstract class DaemonApplication extends Application {

	public abstract DaemonConfigurations.DaemonListener setDaemonListener();

	@Override
	public void onCreate() {
		super.onCreate();
		String process = null;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		if (am.getRunningAppProcesses() != null) {
			for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
				if (p.pid == android.os.Process.myPid()) {
					process = p.processName;
				}
			}
		}
		if ((getPackageName() + DaemonConfigurations.PERSISTENT_PROCESS).equals(process)) {
			setDaemonListener().onPersistentStart(this);
		} else if ((getPackageName() + DaemonConfigurations.ASSISTANT_PROCESS).equals(process)) {
			setDaemonListener().onDaemonAssistantStart(this);
		}
	}
}
