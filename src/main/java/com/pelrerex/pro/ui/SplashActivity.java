/*
 * Shows the launch screen, then routes to login or to the upgrade screen. `onCreate` sets up
 * global state and a pulsing logo, and schedules `animTask` after 2.1 seconds. It also starts the
 * update check with `MyCB` and background log uploads. If the check reports a newer app version
 * first, `MyCB` cancels `animTask` and opens `UpgradeActivity`; otherwise `animTask` picks between
 * the two login screens from the stored credentials.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.daemon.PelrerexPersistentService;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.exception.CrashHandler;
import com.pelrerex.pro.receiver.NotificationReceiver;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.CheckUpdateUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.TraceLog;

import java.lang.ref.WeakReference;

public class SplashActivity extends BaseActivity {
	private MyCB checkUpdateCB;
	private Handler handler = new Handler();
	private ImageView logo_img;
	private SharedPreferences loginPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restartAppWhenLanguageChange(this);
        String from = getIntent().getStringExtra("from");
    	// A launch from a notification is also forwarded to `NotificationReceiver` as a broadcast.
    	if ("notification".equals(from)) {
    		Intent intent = new Intent(this,NotificationReceiver.class);
    		sendBroadcast(intent);
    	}
		setContentView(R.layout.activity_splash);
		WindowManager wm=getWindowManager();
		SleepApplication.getInstance().setWindowManager(wm);
		LogCustom.e(TAG,"----onCreate------"+TAG +" onCreate---------GlobalInfo.languageAssign: "+GlobalInfo.languageAssign);
		GlobalInfo.getInfo(mContext); // 初始化全局信息
		loginPref = getSharedPreferences("user", MODE_PRIVATE);
		
		logo_img = (ImageView) findViewById(R.id.logo_img);
		startService(new Intent(this, PelrerexPersistentService.class));
        // The logo fades between 10% and full opacity each second, reversing, until the screen
        // closes.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1f);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setDuration(1000);
        logo_img.startAnimation(alphaAnimation);
        // The 2.1 second delay gives the update check time to answer before login starts.
        handler.postDelayed(animTask, 2100);
        checkUpdateCB = new MyCB(this);
        CheckUpdateUtil.checkUpdate(checkUpdateCB);
        CrashHandler.checkAndSendErrLog(this);
        TraceLog log = new TraceLog();
        log.UpTranceLog();
        SummaryDao summDao = new SummaryDao();
        summDao.getLastMonthData(0);
        
	}

	/**
	 * Auto login needs a stored account and password, with "autoLogin" unset or true; otherwise
	 * the first login screen opens, marked as coming from the splash.
	 */
	private Runnable animTask = new Runnable() {
		@Override
		public void run() {
			boolean autoLogin = loginPref.getBoolean("autoLogin", true);
			String account = loginPref.getString("account", "");
			String password = loginPref.getString("password", "");
			String log = TAG+" animTask auto:"+autoLogin+",account:"+account;
			LogUtil.logTemp(log);
			if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password) && autoLogin) {
				startActivity(Login2Activity.class);
			} else {
				Intent intent = new Intent(mContext,Login1Activity.class);
				intent.putExtra("from", "splash");
				startActivity4I(intent);
			}
			SplashActivity.this.exit();
		}
	};
	
	
	/**
	 * Holds the activity weakly, so a late update answer does nothing once the activity is gone.
	 */
	private static class MyCB implements SleepCallBack {
		WeakReference<SplashActivity> mActivityReference;
		
		MyCB(SplashActivity activity) {
			mActivityReference = new WeakReference<SplashActivity>(activity);
		}
		@Override
		public void sleepCallBack(int res, Object obj) {
			SplashActivity activity = mActivityReference.get();
			if (activity == null) {
				return;
			}
			// Acts only on a successful check for a running activity, and only when the new
			// version code is higher than the current one.
			if (res == 0 && !activity.isFinishing()) {
				if (GlobalInfo.appVerInfo.newVerCode > GlobalInfo.appVerInfo.curVerCode) {
					// Removing the pending `animTask` stops the login screens from also opening.
					activity.handler.removeCallbacks(activity.animTask);
					
					boolean autoLogin = activity.loginPref.getBoolean("autoLogin", true);
					String account = activity.loginPref.getString("account", "");
					String password = activity.loginPref.getString("password", "");
					String log = activity.TAG+" checkUpdate auto:"+autoLogin+",account:"+account;
					LogUtil.logTemp(log);
					// With auto-login credentials the user is logged in offline first and the
					// upgrade screen is told it came from "login2". Otherwise it opens as from
					// "login1".
					if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password) && autoLogin) {
						LoginHelper.loginOffLine();
						DeviceServer deviceServer = SleepApplication.getInstance().getDeviceServer();
						// Device type 10 on an `OnlyRODeviceServerImpi` server also marks the
						// sleep helper as finished.
						if( deviceServer instanceof OnlyRODeviceServerImpi && deviceServer.getDeviceType() == 10){
							SleepHelperService.setSleepHelperOver(true);
						}
						activity.go2UpgradeFromLogin2();
					}else{
						Intent intent = new Intent(activity.mContext, UpgradeActivity.class);
						intent.putExtra("from", "login1");
						activity.startActivity(intent);
						activity.exit();
					}
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		JPushInterface.onPause(mContext);
		super.onPause();
	}

	@Override
	protected void onResume() {
		JPushInterface.onResume(mContext);
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Removing the pending task keeps a destroyed splash from opening a login screen.
		handler.removeCallbacks(animTask);
		super.onDestroy();
		LogUtil.showMsg(TAG +" onDestroy---------");
	}

	private void go2UpgradeFromLogin2() {
		Intent intent = new Intent(mContext, UpgradeActivity.class);
		intent.putExtra("from", "login2");
		startActivity(intent);
		SplashActivity.this.exit();
	}
}
