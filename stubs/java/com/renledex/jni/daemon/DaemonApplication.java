// Stand-in for the vendor's process-daemon library base Application (native, can't be had here):
// a plain Application; no watchdog process is started.
package com.renledex.jni.daemon;

import android.app.Application;

public abstract class DaemonApplication extends Application {

	public abstract DaemonConfigurations.DaemonListener setDaemonListener();
}
