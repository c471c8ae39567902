/*
 * Application object that sets up process-wide services and keeps a shared stack of open
 * activities. onCreate loads the preferences file in every process, but the image loader, database
 * helper, crash handler, analytics, lifecycle callbacks and push service are only set up when the
 * process name matches the package name. Activities register themselves through pushActivity, and
 * the pop and finish helpers later act on that same static stack. The daemon listener restarts
 * SleepHelperService when the persistent process starts and the service is not running.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.renledex.jni.daemon.DaemonApplication;
import com.renledex.jni.daemon.DaemonConfigurations;
import com.zendario.pelrerex.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.SleepDBHelper;
import com.pelrerex.pro.exception.CrashHandler;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.DensityUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.RoundedBitmapDisplayer;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TestModelUtils;
import com.pelrerex.pro.utils.TimeUtill;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Stack;

public class SleepApplication extends DaemonApplication {
	private static final String TAG = SleepApplication.class.getSimpleName();
	/**
	 * Assigned only in the main process's onCreate, so getInstance returns null in other processes
	 * or before onCreate runs.
	 */
	private static SleepApplication instance;
	/**
	 * Opened before the process-name check, so unlike the other fields it is available in every
	 * process.
	 */
	public SharedPreferences mSp;
	// 数据库访问
	private SleepDBHelper helper;

	private DisplayImageOptions options; // 设置图片显示相关参数
	private int userId;// 为0 显示当前登录用户数据 不为0 显示子用户数据 值为被观测用户ID

	private CrashHandler crashHandler;

	private DeviceServer deviceServer;// 设备操作

	// WM-Service
	public static WindowManager windowManager;

	public void setDeviceServer(DeviceServer deviceServer) {
		this.deviceServer = deviceServer;
	}

	// 监控Activity数量
	private static final Stack<Activity> activityStack = new Stack<Activity>();

	public void setWindowManager(WindowManager windowManager2) {
		windowManager = windowManager2;
	}

	public static WindowManager getWindowManager() {
		return windowManager;
	}

	public DeviceServer getDeviceServer() {
		return deviceServer;
	}

	/**
	 * 获取用户性别
	 */
	public byte getCurrentUserSex() {
		return (byte) GlobalInfo.userInfo.gender;
	}

	public int getCurrentUserMemberID() {
		// A nonzero observed-user ID wins; with 0 the logged-in user's ID from GlobalInfo is used.
		return userId != 0 ? userId : GlobalInfo.userInfo.userId;
	}

	/**
	 * 设置当前观测用户ID
	 * 
	 * @param userId 为0时使用当前登录用户ID
	 */
	public void setCurrentUserMemberID(int userId) {
		// Passing 0 stores the logged-in user's ID itself rather than 0, so getCurrentUserMemberID
		// keeps returning that ID even if GlobalInfo.userInfo changes later.
		if (userId == 0) {
			this.userId = GlobalInfo.userInfo.userId;
		} else {
			this.userId = userId;
		}
	}

	public SleepDBHelper getDBHelper() {
		return helper;
	}

	public DisplayImageOptions getImageOption() {
		return options;
	}

	public void setImageOption(DisplayImageOptions optoins) {
		this.options = optoins;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Secondary processes, such as the daemon's, run this method too; returning here keeps
		// them from repeating the main-process initialisation.
		String proName = SleepUtil.getProcessName(this, android.os.Process.myPid());
		String pkgName = getPackageName();
		mSp = getSharedPreferences("sp_hao", Context.MODE_PRIVATE);
		if (proName == null || !proName.equals(pkgName)) {
			return;
		}
		instance = this;
		initImageLoader(this);

		// The helper is built from instance, which was assigned just above, so the two stay in
		// step.
		helper = new SleepDBHelper(instance);
		readSharedPreferences();

		/* Crash保存收集 */
		crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());

		MobclickAgent.setCatchUncaughtExceptions(true);
		AnalyticsConfig.enableEncrypt(true);
		MobclickAgent.openActivityDurationTrack(false);
		// Analytics page tracking is done by the callbacks below, because automatic activity
		// duration tracking was switched off on the line above.
		registerActivityLifecycleCallbacks(lifecycleCallbacks);

		GlobalInfo.appVerInfo.curVerCode = SleepUtil.getVerCode(this);
		GlobalInfo.appVerInfo.curVerName = SleepUtil.getVerName(this);
		String tmp = TAG + " onCreate lan:" + GlobalInfo.languageAssign + ",is24Hour:" + TimeUtill.HourIs24();
		LogUtil.showMsg(tmp);
		LogUtil.logTemp(tmp);

		JPushInterface.setDebugMode(false); // 关闭调试日志
		JPushInterface.init(this); // 初始化 JPush
	}

	private ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
		public void onActivityStopped(Activity activity) {
			LogCustom.e(TAG, "--onActivityStopped---");

		}

		public void onActivityStarted(Activity activity) {
			LogCustom.e(TAG, "--onActivityStarted---");

		}

		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			LogCustom.e(TAG, "--onActivitySaveInstanceState---");

		}

		public void onActivityResumed(Activity activity) {
			LogCustom.e(TAG, "--onActivityResumed---" + "activity: " + activity);
			DensityUtil.getScreenSize();

			// Page start and resume are reported only when restartAppWhenLanguageChange returns
			// false; onActivityPaused reports page end and pause in every case.
			if (!BaseActivity.restartAppWhenLanguageChange(activity)) {
				MobclickAgent.onPageStart(activity.getClass().getSimpleName());
				MobclickAgent.onResume(activity);
			}
		}

		public void onActivityPaused(Activity activity) {
			LogCustom.e(TAG, "--onActivityPaused---");
			MobclickAgent.onPageEnd(activity.getClass().getSimpleName());
			MobclickAgent.onPause(activity);
		}

		public void onActivityDestroyed(Activity activity) {
			LogCustom.e(TAG, "--onActivityDestroyed---");

		}

		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			LogCustom.e(TAG, "--onActivityCreated---");

		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		String tmp = TAG + " onTerminate---------";
		LogCustom.e("pz", tmp);
	}

	@Override
	public void onLowMemory() { // 内存不足时调用
		super.onLowMemory();
		String tmp = TAG + " onLowMemory---------";
		LogCustom.e("pz", tmp);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		String tmp = TAG + " onTrimMemory---------level:" + level;
		LogCustom.e("pz", tmp);
	}

	public void setCrashHandlerEnable(boolean enable) {
		// Depends on onCreate having run in the main process, which is the only place crashHandler
		// is assigned.
		crashHandler.setEnable(enable);
	}

	public static SleepApplication getInstance() {
		return instance;
	}

	private void initImageLoader(Context context) {
		// Loader threads run at priority NORM_PRIORITY - 2 (3), the disk cache is 50 * 1024 * 1024
		// = 52,428,800 bytes with MD5 file names, and the newest request is served first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(50 * 1024 * 1024) // 50 Mb
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs() // Remove for release app
				.build();
		ImageLoader.getInstance().init(config);
		// default_icon stands in for an image while loading, for an empty URI and on failure;
		// images are cached on disk only, not in memory.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_icon).showImageForEmptyUri(R.drawable.default_icon)
				.showImageOnFail(R.drawable.default_icon).cacheInMemory(false).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(false)).build();
	}

	/**
	 * Finishes the top activity and removes it from the stack; does nothing when the stack is
	 * empty.
	 */
	public void popActivity() {
		if (!activityStack.isEmpty()) {
			Activity activity = activityStack.pop();
			activity.finish();
		}
	}

	/**
	 * Removes this activity from wherever it is in the stack, not just the top, and then finishes
	 * it.
	 */
	public void popActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			activity.finish();
		}
	}

	/**
	 * The stack is static and shared, and its last element is the most recently pushed activity.
	 */
	public Activity currentActivity() {
		return activityStack.size() > 0 ? activityStack.lastElement() : null;
	}

	/**
	 * Activities must call this themselves, since the lifecycle callbacks never add to the stack.
	 */
	public void pushActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void popOneActivity(Class<?> cls) {
		for (int i = 0; i < activityStack.size(); i++) {
			if (activityStack.get(i) != null && activityStack.get(i).getClass().equals(cls)) {
				popActivity(activityStack.get(i));
				// popActivity removed the element at i, so the next element has shifted down into
				// i; stepping back checks it too, which removes every instance of cls.
				i--;
			}
		}
	}

	/**
	 * Only the first instance of cls is checked; it returns true while that instance is not
	 * finishing and false if no instance exists.
	 */
	public boolean isExitOneActivity(Class<?> cls) {
		for (int i = 0; i < activityStack.size(); i++) {
			if (activityStack.get(i) != null && activityStack.get(i).getClass().equals(cls)) {
				return !activityStack.get(i).isFinishing();
			}
		}
		return false;
	}

	/**
	 * Ends when currentActivity returns null, because each popActivity call removes the activity
	 * it finishes.
	 */
	public void popAllActivity() {
		Activity activity;
		while (true) {
			activity = currentActivity();
			if (activity == null) {
				break;
			}
			popActivity(activity);
		}
	}

	public void popAllActivityExceptOne(Class<?> cls) {
		while (true) {
			Activity activity = currentActivity();
			if (activity != null) {
				String name = activity.getClass().getSimpleName();
			}
			if (activity == null)
				break;
			// Stops at the first cls instance found from the top, so every activity below it
			// stays, including those of other classes.
			if (activity.getClass().equals(cls)) {
				break;
			}
			popActivity(activity);
		}
	}

	/**
	 * Finishes activities without removing them from the stack, so they stay counted until
	 * something removes them.
	 */
	public void finishAllExceptOne(Class<?> cls) {
		for (Activity ac : activityStack) {
			if (ac != null && !ac.getClass().equals(cls)) {
				ac.finish();
			}
		}
	}

	/**
	 * 初始化测试模式下的服务器IP配置
	 */
	public void readSharedPreferences() {
		// Runs during onCreate before the crash handler and analytics are set up, so the test-mode
		// server address is ready before any later request.
		TestModelUtils util = new TestModelUtils(null);
		util.initIp();
	}

	public void uploadWifiName(String wifiName) {
		// The local user info is updated straight away on the calling thread; the server upload
		// runs afterwards on a separate thread.
		GlobalInfo.userInfo.noxClockSleep.wifi = wifiName;
		NoxWifiThread task = new NoxWifiThread(wifiName);
		task.start();
	}

	class NoxWifiThread extends Thread {
		String wifiName;

		NoxWifiThread(String wifiName) {
			this.wifiName = wifiName;
		}

		@Override
		public void run() {
			super.run();
			try {
				// 上传到服务器
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("wifiName", wifiName);
				LogCustom.e(TAG, "+++++ NoxWifiTask    args:" + args);
				// Sends a blocking POST, which is why it runs off the calling thread; any failure
				// is only printed, and the local value set in uploadWifiName stays as it is.
				String res = HttpUtil.sendPost(WebUrlConfig.URL_EDIT_USER_EXT_INFO, args);
				LogCustom.e(TAG, "+++++ NoxWifiTask    res:" + res);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public DaemonConfigurations.DaemonListener setDaemonListener() {
		return new DaemonConfigurations.DaemonListener() {
			@Override
			public void onWatchDaemonDaed() {
				// watch daemon 进程被杀死
				LogUtil.logE("onWatchDaemonDaed");

			}

			@Override
			public void onPersistentStart(Context context) {
				// 服务未运行时启动
				LogUtil.logE("onPersistentStart");
				// SleepApplication.this is used instead of the context argument, which this method
				// ignores; the action is set to TAG, presumably so the service can tell who
				// started it.
				boolean isSrvRun = SleepUtil.isServiceRunning(SleepApplication.this, SleepHelperService.class.getName());
				LogUtil.showMsg(TAG + " onPersistentStart---------------isServiceRunning:" + isSrvRun);
				if (!isSrvRun) {
					Intent intent = new Intent(SleepApplication.this, SleepHelperService.class);
					intent.setAction(TAG);
					startService(intent);
				}
			}

			@Override
			public void onDaemonAssistantStart(Context context) {
				// watch daemon 启动
				LogUtil.logE("onDaemonAssistantStart");

			}
		};
	}

}
