/*
 * Builds the settings screen, whose rows open other activities through one onClick dispatch,
 * comparing views by identity. A SlipButton stores "appMonitorForeground" in the "app" preferences
 * and turns the keyguard off or back on to match. initUI compares the stored current and newest
 * version codes to show a new-version marker, which also controls whether the version row opens
 * the upgrade screen. Logout is refused while a phone-collecting server is collecting; otherwise,
 * after confirmation, it closes the server, clears cached state, cookies and "user" preferences,
 * and opens the login screen. The host activity must be a MainActivity.
 */
package com.pelrerex.pro.fragment;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.ui.AboutActivity;
import com.pelrerex.pro.ui.AccountManageActivity;
import com.pelrerex.pro.ui.FeedBackActivity;
import com.pelrerex.pro.ui.Login1Activity;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.UpgradeActivity;
import com.pelrerex.pro.ui.UseSkillActivity;
import com.pelrerex.pro.ui.WebViewUI;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.Constants;
import com.pelrerex.pro.utils.DialogCreatUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.SlipButton;
import com.pelrerex.pro.view.YesNoDialog;
import com.umeng.analytics.MobclickAgent;

public class SettingFragment extends Fragment implements View.OnClickListener{
	private static final String TAG = SettingFragment.class.getSimpleName();
	private View vAccountMange, vAppForeground, vFeedback, vUseSkill, vSoftwareVer, vNewTips, vNewVer, vAbout, btnLogout;
	private TextView tvAppVer, helpCenter,wenjuan;
	private SlipButton sbAppMonitorForeground;
	private MainActivity mainActivity;
	private SharedPreferences mSetting;
	private KeyguardManager.KeyguardLock keyguardLock;
	private KeyguardManager keyguardMgr;
	private RelativeLayout setting_wenjuan;
	private View setting_wenjuan_line;
	/**
	 * Set to 3 in findView. Only the value 2 shows the questionnaire row and attaches its click
	 * listener.
	 */
	private int status;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, null);
		// findView must run first, because initListener and initUI use the views it finds.
		findView(view);
		initListener();
		initUI();
		return view;
	}

	protected void findView(View root) {
		vAccountMange = root.findViewById(R.id.account_manage);
		
		vAppForeground = root.findViewById(R.id.layout_app_foreground);
		sbAppMonitorForeground = (SlipButton) root.findViewById(R.id.sb_app_monitor_foreground);
		
		vFeedback = root.findViewById(R.id.feedback);
		vUseSkill = root.findViewById(R.id.useskill);
		vSoftwareVer = root.findViewById(R.id.software_ver);
		tvAppVer = (TextView) root.findViewById(R.id.tv_softwarever);
		vAbout = root.findViewById(R.id.about);
		vNewTips = root.findViewById(R.id.iv_new);
		vNewVer = root.findViewById(R.id.iv_app_new);
		btnLogout = root.findViewById(R.id.btn_logout);
		helpCenter = (TextView) root.findViewById(R.id.tv_helpCenter);
		//-----------添加问卷信息-----------------
		status=3;
		wenjuan = (TextView) root.findViewById(R.id.wenjuan);
		setting_wenjuan = (RelativeLayout) root.findViewById(R.id.setting_wenjuan);
		setting_wenjuan_line = (View) root.findViewById(R.id.setting_wenjuan_line);
		Log.d("SB", "当前状态  ===="+status);
		// When the row is not set up here, taps on wenjuan never reach onClick.
		if(status==2){
			setting_wenjuan.setVisibility(View.VISIBLE);
			setting_wenjuan_line.setVisibility(View.VISIBLE);
			wenjuan.setOnClickListener(this);
		}
	}

	protected void initListener() {
		vAccountMange.setOnClickListener(this);
		vFeedback.setOnClickListener(this);
		vUseSkill.setOnClickListener(this);
		vSoftwareVer.setOnClickListener(this);
		vAbout.setOnClickListener(this);
		btnLogout.setOnClickListener(this);
		helpCenter.setOnClickListener(this);
		sbAppMonitorForeground.SetOnChangedListener(checkChangedListener);
	}
	
	protected void initUI() {
		if(GlobalInfo.userInfo.bleDevice != null) {
			// The foreground-monitoring row is hidden whenever the user info holds a BLE device.
			vAppForeground.setVisibility(View.GONE);
		}
		keyguardMgr = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
		// The lock is created once here and used only by checkChangedListener.
		keyguardLock = keyguardMgr.newKeyguardLock("unLock");
		// The cast requires a MainActivity host; any other activity throws ClassCastException.
		mainActivity = (MainActivity) getActivity();
		mSetting = mainActivity.getSharedPreferences("app", Context.MODE_PRIVATE);
		boolean appMonitorForeground = mSetting.getBoolean("appMonitorForeground", false);
		sbAppMonitorForeground.setChecked(appMonitorForeground);
		String log=TAG+" initUI appV:"+GlobalInfo.appVerInfo+",appMonitorForeground:"+appMonitorForeground;
		LogUtil.showMsg(log);
		LogUtil.logTemp(log);
		// A current code of 0 is taken as not yet loaded, so code and name are read from the
		// package.
		if (GlobalInfo.appVerInfo.curVerCode == 0) {
			GlobalInfo.appVerInfo.curVerCode = SleepUtil.getVerCode(mainActivity);
			GlobalInfo.appVerInfo.curVerName = SleepUtil.getVerName(mainActivity);
		}

		// The marker shows only when the newer code is strictly greater. Example: new 12 and
		// current 11 shows it, while 11 and 11 hides it.
		if (GlobalInfo.appVerInfo.newVerCode > GlobalInfo.appVerInfo.curVerCode) {
			vNewVer.setVisibility(View.VISIBLE);
		} else {
			vNewVer.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}
	

	@Override
	public void onClick(View v) {
		if (v == helpCenter) {
			Intent intent = new Intent(mainActivity, WebViewUI.class);
			String url,language = null;
			language = SleepUtil.getDefaultLanguage();	
			// HelpCenter is used as a format string with two arguments: language first, then
			// channel id.
			url = String.format(WebUrlConfig.HelpCenter, language,Constants.CHANNELID);
			LogCustom.e(TAG, "-----onClick-----url: "+url);
			intent.putExtra("LoadURL",url);
			intent.putExtra("WebViewTitle", getString(R.string.Label_Help_Center));
			intent.putExtra("tab", "Setting");
			intent.putExtra("TitleShow",false);
			startActivity(intent);
			mainActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}else if (v == wenjuan) {//跳转问卷URL页面
			int mode=Context.MODE_PRIVATE;
			SharedPreferences preferences = getActivity().getSharedPreferences("wenjuan_url", mode);
			// The questionnaire URL comes from the "wenjuan_url" preferences; a missing or empty
			// value shows a toast instead.
			String wenjuan_url = preferences.getString("wenjuan_url", null);
			// 功能：打开系统默认的浏览器，展现特定的页面
			if(!TextUtils.isEmpty(wenjuan_url)){//判断url是否存在
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(wenjuan_url);
				intent.setData(content_url);
				startActivity(intent);
			}else{
				Toast.makeText(getActivity(), "问卷地址为空", Toast.LENGTH_SHORT).show();
			}
		} else if (v == vAccountMange) {
			Intent intent = new Intent(getActivity(), AccountManageActivity.class);
			startActivity(intent);
			mainActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		} else if (v == vFeedback) {
			Intent intent = new Intent(mainActivity, FeedBackActivity.class);
			startActivity(intent);
			mainActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		} else if (v == vUseSkill) {
			Intent intent = new Intent(mainActivity, UseSkillActivity.class);
			startActivity(intent);
			mainActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		} else if(v == vSoftwareVer) {
			// The upgrade screen opens only when initUI made the new-version marker visible.
			if (vNewVer.getVisibility() == View.VISIBLE) {
				Intent intent = new Intent(mainActivity, UpgradeActivity.class);
				startActivity(intent);
				mainActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			}
		} else if(v == vAbout) {
			Intent intent = new Intent(mainActivity, AboutActivity.class);
			startActivity(intent);
			mainActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		} else if (v == btnLogout) {
			final DeviceServer deviceServer = SleepApplication.getInstance().getDeviceServer();
			String log=TAG+" logout server:"+deviceServer+",collS:"+deviceServer.getCollectState()+",sleepHelperOver:"+SleepHelperService.isSleepHelperOver();
			LogUtil.logTemp(log);
			// 手机采集中时不允许退出
			if((deviceServer instanceof OnlyNoxServer ||deviceServer instanceof AppDeviceServerImpi)&& deviceServer.getCollectState() == 1) {
				DialogCreatUtil util = new DialogCreatUtil();
				util.showSingleBtnDialog(null, getString(R.string.PhoneCollecting), mainActivity);
			} else {
				final YesNoDialog dialog = new YesNoDialog(mainActivity);
				dialog.setInfo(0, R.string.confirm_exit);
				dialog.setBtnLabel(R.string.ok, R.string.cancel);
				dialog.setOnYesBtnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// On confirm the dialog is dismissed and the server closed before exit()
						// clears the session.
						dialog.dismiss();
						deviceServer.closeServer();
						exit();
					}
				});
				dialog.show();
			}
		}
	}
	
	private SlipButton.OnCheckChangedListener checkChangedListener = new SlipButton.OnCheckChangedListener() {

		@Override
		public void onCheckChanged(SlipButton slipButton, boolean checkState) {
			// commit() writes synchronously, so initUI reads the new value the next time the view
			// is built.
			mSetting.edit().putBoolean("appMonitorForeground", checkState).commit();
			if (checkState) {
				keyguardLock.disableKeyguard();
			} else {
				keyguardLock.reenableKeyguard();
			}			
		}
	};

	private void exit() {
		mainActivity.clearException();
		GlobalInfo.clearCache();
		HttpUtil.clearCookie();
		SharedPreferences loginPref = mainActivity.getSharedPreferences("user", Context.MODE_PRIVATE);
		// Clearing "user" removes stored login data, and CLEAR_TOP with "from"="setting" opens the
		// login screen as the logout result.
		loginPref.edit().clear().commit();
		Intent intent = new Intent(mainActivity, Login1Activity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("from", "setting");
		startActivity(intent);
		mainActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

}
