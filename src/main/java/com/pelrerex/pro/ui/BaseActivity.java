/*
 * Serves as the common base for the app's screens. In onCreate it hides the title bar, pushes the
 * activity onto the application's activity stack and stores the context and the application's
 * shared DeviceServer, which onResume fetches again. Subclasses fill in the empty
 * findView/initListener/initUI hooks and handle clicks in onSleepClick, which the final onClick
 * forwards to. The navigation helpers start screens with a slide-in animation, and exit pops
 * through the application; the back key is routed to exit. A static helper relaunches the app when
 * the assigned language has changed since it was last recorded.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.fragment.RealSleepAndDayReportFragment;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.SleepUtil;

public class BaseActivity extends Activity implements View.OnClickListener{
	protected final String TAG = getClass().getSimpleName();
	protected Context mContext;
	protected ImageView ivLeft, ivRight;
	protected TextView tvTitle;
	protected DeviceServer server;
	/**
	 * Called from both onCreate and onResume, so a server the application has replaced is picked
	 * up when the screen returns to the foreground.
	 */
	public void initDeviceServer(){
		server = SleepApplication.getInstance().getDeviceServer();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; subclasses call setContentView after super.onCreate,
		// which keeps this order.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Pairs with popActivity in exit and exit2, which close the screen through the application
		// instead of calling finish directly.
		SleepApplication.getInstance().pushActivity(this);
		mContext = this;
		initDeviceServer();
	}
	
	/**
	 * These hooks do nothing here and the base never calls them; each subclass calls them itself.
	 */
	protected void findView(){
		
	}
	
	protected void initListener(){
		
	}
	
	protected void initUI(){
	}
	
	@Override
	public final void onClick(View v) {
		// The view is unclickable only while onSleepClick runs; if onSleepClick throws,
		// setClickable(true) is skipped and the view stays unclickable.
		v.setClickable(false);
		onSleepClick(v);
		v.setClickable(true);
	}
	
	protected void onSleepClick(View v){
		
	}
	
	protected void startActivity(Class<?> cls){
		Intent intent=new Intent(this, cls);
		startActivity4I(intent);
	}
	
	protected void startActivity4I(Intent intent){
		startActivity(intent);
		// Called right after starting the activity so the animation applies to that transition.
		this.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
	
	protected void startActivity4Result(Class<?> cls, int requestCode){
		Intent intent=new Intent(this, cls);
		startActivity4Result(intent, requestCode);
	}
	
	protected void startActivity4Result(Intent intent, int requestCode){
		startActivityForResult(intent, requestCode);
		this.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
	
	protected void exit(){
		SleepApplication.getInstance().popActivity();
		this.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//退出时，第二个页面进入需要动画
	protected void exit2() {
		// Runs the same steps as exit.
		SleepApplication.getInstance().popActivity();
		this.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			exit();
			// Returning true consumes the back key, so the default finish never runs and exit
			// handles it.
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		initDeviceServer();
	}
	
	/**
	 * Returns true only when a language was already recorded and differs from the current one. For
	 * example, with "en" recorded and "fr" now assigned, it stores "fr" and the new country,
	 * clears the two guide fields, relaunches the launch intent and returns true. On first entry
	 * the recorded value is empty, so nothing restarts and false is returned.
	 */
	public static boolean restartAppWhenLanguageChange(Context context) {
		boolean isRestart = false;
		LogCustom.e("pz", "-----restartAppWhenLanguageChange-----"
				+ "GlobalInfo.country: " + GlobalInfo.country);
		if (!TextUtils.isEmpty(GlobalInfo.languageAssign)) { // 非首次进入app
			// 和系统语言进行比对
			String newLanguage = SleepUtil.getLanguageFromAssign(context);
			String newCountry = SleepUtil.getCountry(context);
			if (!GlobalInfo.languageAssign.equals(newLanguage)) {
				GlobalInfo.languageAssign = newLanguage; // 更新上次进入app语言
				GlobalInfo.country = newCountry;
				RealSleepAndDayReportFragment.dayReportGuide = null;
				RealSleepAndDayReportFragment.monitorGuide = null;
				
				// 重新启动app
				Intent intent = context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 如果Activity实例已存在于返回栈中，则将其之前的Activity实例全部销毁，并重置为栈顶激活状态
				context.startActivity(intent);
				isRestart = true;
			}
		}
		// Runs on every path, so even a first launch records the language and country for the next
		// comparison.
		GlobalInfo.languageAssign = SleepUtil.getLanguageFromAssign(context);
		GlobalInfo.country = SleepUtil.getCountry(context);
		LogCustom.i("pz", "-----restartAppWhenLanguageChange-----"
						+ "GlobalInfo.languageAssign: " + GlobalInfo.languageAssign);
		LogCustom.i("pz", "-----restartAppWhenLanguageChange-----"
						+ "GlobalInfo.country: " + GlobalInfo.country);
		LogCustom.i("pz", "-----restartAppWhenLanguageChange-----"
				+ "result: " + isRestart);
		return isRestart;
	}
}
