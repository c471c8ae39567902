package com.pelrerex.pro.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class SystemUtils {

	/** Whether packageName has a task with activities, i.e. its screens are open. */
	@SuppressWarnings("deprecation")
	public static boolean isAppAlive(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(100);
		if (tasks == null) {
			return false;
		}
		for (ActivityManager.RunningTaskInfo info : tasks) {
			if (info.baseActivity != null && packageName.equals(info.baseActivity.getPackageName())) {
				return true;
			}
		}
		return false;
	}
}
