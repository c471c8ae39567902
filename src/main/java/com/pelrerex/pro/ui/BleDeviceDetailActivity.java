/*
 * Shows the details of the user's bound BLE device. It picks the title, labels, tutorial row and
 * auto-start text by device type, read from GlobalInfo.userInfo.bleDevice. onResume shows either
 * the firmware version or a new-version icon, draws the cached auto-start setting and, for types
 * other than 10, starts GetLastAutoSleepConfig to replace it with the server copy. Clicks open the
 * time editors, the upgrade screen, the web pages or an unbind confirmation. Confirming runs
 * UnBindTask, which unbinds on the server, refreshes and stores the device list, resets the device
 * state and leaves the screen.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.AutoStart;
import com.pelrerex.pro.bean.VersionInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.help.AutoStartHelper;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.Constants;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.TipsDialog;
import com.pelrerex.pro.view.YesNoDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BleDeviceDetailActivity extends BaseActivity{
	private TextView tvAutoStartLabel,tvAutoStart,tvFirmwareVer,tvApm;
	private View newVerIcon,layoutNewVer,vAutoStart,vCommonProblem,vTutorial,vLine;
	private Button btnUnbind;
	private TextView tv_firmware_ver_msg;
	private YesNoDialog warnDialog;
	/**
	 * Used only after a successful unbind, which sets "first_time_key" to true in it.
	 */
	private SharedPreferences sharedPreferencesForFirstTime;
	/**
	 * Inserted into the tutorial and common-problem URLs.
	 */
	public String language;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restondetail);
		sharedPreferencesForFirstTime = getSharedPreferences("first_time_name", MODE_PRIVATE);
		language = SleepUtil.getDefaultLanguage();
		// findView must run first because initListener and initUI use the views it looks up.
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft=(ImageView) findViewById(R.id.iv_left);
		tvTitle=(TextView) findViewById(R.id.tv_title);
		tvAutoStartLabel=(TextView) findViewById(R.id.auto_start);
		
		tvAutoStart=(TextView) findViewById(R.id.tv_status);
		tvApm=(TextView) findViewById(R.id.time_unit);
		// Looked up with the same id as tvAutoStartLabel, so the label view itself is the click
		// target that opens the time editor.
		vAutoStart=findViewById(R.id.auto_start);
		
		tv_firmware_ver_msg = (TextView) findViewById(R.id.tv_firmware_ver_msg);
		tvFirmwareVer=(TextView) findViewById(R.id.tv_firmwarever);
		layoutNewVer=findViewById(R.id.layout_ver);
		newVerIcon=findViewById(R.id.layout_new_ver);
		
		vTutorial=findViewById(R.id.layout_tutorial);
		vLine=findViewById(R.id.line);
		vCommonProblem=findViewById(R.id.layout_common_problem);
		
		btnUnbind=(Button) findViewById(R.id.btn_unbind);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		vAutoStart.setOnClickListener(this);
		layoutNewVer.setOnClickListener(this);
		vTutorial.setOnClickListener(this);
		vCommonProblem.setOnClickListener(this);
		btnUnbind.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		// 10: milky
		if(GlobalInfo.userInfo.bleDevice.deviceType==10){
			tvTitle.setText(R.string.milky);
			tvAutoStartLabel.setText(R.string.set_sleep_time);
			vTutorial.setVisibility(View.VISIBLE);
			vLine.setVisibility(View.VISIBLE);
		}else{
			tvTitle.setText(StringUtil.stringNameReplace(R.string.reston, 100));
			tvAutoStartLabel.setText(R.string.auto_start_monite);
			vTutorial.setVisibility(View.GONE);
			vLine.setVisibility(View.GONE);
		}
		StringUtil.modifyTextViewLine(tvAutoStartLabel, 26);
		StringUtil.modifyTextViewLine(tv_firmware_ver_msg, 26);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Looked up by device type; its curVerCode and hasNewVersion decide what the firmware row
		// shows.
		VersionInfo versionInfo = GlobalInfo.getBleVersion(GlobalInfo.userInfo.bleDevice.deviceType);
		// When userInfo.nox is set, the current version name is always shown and the new-version
		// icon is hidden.
		if(GlobalInfo.userInfo.nox!=null){
			newVerIcon.setVisibility(View.GONE);
			tvFirmwareVer.setVisibility(View.VISIBLE);
			tvFirmwareVer.setText(versionInfo.curVerName);
		}else{
			// The row listener is removed first and added back only when a new version exists and
			// the connection state is ConnState_Success, so in every other case tapping the row
			// does nothing.
			layoutNewVer.setOnClickListener(null);
			DeviceServer server=SleepApplication.getInstance().getDeviceServer();
			LogUtil.showMsg(TAG + " onResume connS:" + server.getConnState() + ",ver:" + versionInfo);
			if(versionInfo.hasNewVersion()&&(server.getConnState()==DeviceServer.ConnState_Success)){
				layoutNewVer.setOnClickListener(this);
				tvFirmwareVer.setVisibility(View.GONE);
				newVerIcon.setVisibility(View.VISIBLE);
			}else{
				// A code of 0 is treated as unknown and shows the not-connected text; UnBindTask
				// sets it to 0, so this text appears after an unbind.
				if (versionInfo.curVerCode > 0) {
					newVerIcon.setVisibility(View.GONE);
					tvFirmwareVer.setVisibility(View.VISIBLE);
					tvFirmwareVer.setText(versionInfo.curVerName);
				} else {
					tvFirmwareVer.setText(StringUtil
							.replaceExtraCharacter(
									getString(R.string.reston_not_connect),
									13));
				}
			}
		}
		
		// The cached setting is drawn at once; for types other than 10 the task then fetches the
		// server copy and redraws.
		initAutoStartStatus();
		if(GlobalInfo.userInfo.bleDevice.deviceType!=10)
			new GetLastAutoSleepConfig().execute();
	}
	
	/**
	 * Type 10 shows a start~end range; other types show one start time, or the off text when
	 * enable is not 1. In 24-hour mode, hour 22 minute 5 with end 6:30 gives "22:05~06:30".
	 */
	private void initAutoStartStatus() {
		AutoStart autoStart = GlobalInfo.userInfo.bleDevice.autoStart;
		LogCustom.w(TAG, "---initAutoStartStatus---" + "autoStart: " + autoStart);
		LogUtil.showMsg(TAG + " autoStart:" + autoStart.getJson());
		if (GlobalInfo.userInfo.bleDevice.deviceType == 10) {
			SpannableStringBuilder spanString;
			if (TimeUtill.HourIs24()) {
				String time = StringUtil.DF_2.format(autoStart.hour) + ":" + StringUtil.DF_2.format(autoStart.minute) + "~"
						+ StringUtil.DF_2.format(autoStart.endHour) + ":" + StringUtil.DF_2.format(autoStart.endMinute);
				spanString = new SpannableStringBuilder(time);
			} else {
				String startApm = (autoStart.hour < 12) ? getString(R.string.am) : getString(R.string.pm);
				String endApm = (autoStart.endHour < 12) ? getString(R.string.am) : getString(R.string.pm);
				String time = StringUtil.DF_2.format(TimeUtill.getHour12(autoStart.hour)) + ":"
						+ StringUtil.DF_2.format(autoStart.minute) + " " + startApm + "~"
						+ StringUtil.DF_2.format(TimeUtill.getHour12(autoStart.endHour)) + ":"
						+ StringUtil.DF_2.format(autoStart.endMinute) + " " + endApm;
				spanString = new SpannableStringBuilder(time);
				int sIdx = time.indexOf(startApm);
				// When both labels are the same word, indexOf finds the first copy and lastIndexOf
				// the second, so each 0.6 size span covers its own label.
				int eIdx = time.lastIndexOf(endApm);
				spanString.setSpan(new RelativeSizeSpan(0.6f), sIdx, sIdx + startApm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanString.setSpan(new RelativeSizeSpan(0.6f), eIdx, eIdx + endApm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			tvAutoStart.setText(spanString);
		} else {
			String timeText = getString(R.string.sleep_remind_off);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvAutoStart.getLayoutParams();
			if (GlobalInfo.userInfo.bleDevice.autoStart.enable == 1) {
				if (TimeUtill.HourIs24()) {
					// In 24-hour mode the separate am/pm view is hidden; the 12-hour branch fills
					// it in instead and widens the right margin to fit it.
					tvApm.setVisibility(View.INVISIBLE);
					timeText = StringUtil.DF_2.format(autoStart.hour) + ":" + StringUtil.DF_2.format(autoStart.minute);
				} else {
					tvApm.setVisibility(View.VISIBLE);
					if (TimeUtill.isAM(autoStart.hour, autoStart.minute)) {
						tvApm.setText(R.string.am);
					} else {
						tvApm.setText(R.string.pm);
					}
					// In the 12-hour text only the minute is zero-padded through DF_2; the hour is
					// not.
					timeText = TimeUtill.getHour12(autoStart.hour) + ":"
							+ StringUtil.DF_2.format(autoStart.minute);
					lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.dp8);
				}
			} else {
				tvApm.setVisibility(View.INVISIBLE);
			}
			tvAutoStart.setText(timeText);
			tvAutoStart.setLayoutParams(lp);
		}
	}

	@Override
	public void onSleepClick(View v) {
		if(v==ivLeft){
			// When opened with the extra "webview2ble", the screen is closed with finish, skipping
			// popActivity and the exit animation.
			String str=getIntent().getStringExtra("WEBVIEW");
			if("webview2ble".equals(str)){
				finish();
			}else{
				exit();
			}
		} else if (v == vAutoStart) {
			Class<?> clazz;
			if (GlobalInfo.userInfo.bleDevice.deviceType == 10) {
				clazz = SleepTimeActivity.class;
			} else {
				clazz = AutoStartActivity.class;
			}
			Intent intent = new Intent(mContext, clazz);
			// Tells the opened editor this screen launched it; the upgrade intent sets the same
			// extra.
			intent.putExtra("from", "deviceDetail");
			startActivity4I(intent);
		} else if (v == layoutNewVer) {
			// An upgrade starts only with an OnlyRODeviceServerImpi server and a newer version;
			// otherwise the tap is ignored.
			if (server instanceof OnlyRODeviceServerImpi) {
				VersionInfo vi = GlobalInfo.getBleVersion(server.getDeviceType());
				if (vi.hasNewVersion()) {
					// 1: collecting
					if (server.getDeviceType() != 10 && 
							server.getCollectState() == 1) {
						// Chooses the tip text by the bound device type; the tip is shown instead
						// of the upgrade screen while a non-10 device is in collect state 1.
						switch (GlobalInfo.userInfo.bleDevice.deviceType) {
							case 10:
								DialogUtil.showTips(mContext, StringUtil.stringNameReplace(R.string.reston_moniting_canot_upgrade, 400));
								break;
							default:
								DialogUtil.showTips(mContext, StringUtil.stringNameReplace(R.string.reston_moniting_canot_upgrade, 100));
								break;
						}
					} else {
						Intent intent = new Intent(mContext, UpgradeActivity.class);
						intent.putExtra("from", "deviceDetail");
						intent.putExtra("device", GlobalInfo.userInfo.bleDevice);
						startActivity4I(intent);
					}
				}
			}
		}else if(v==vTutorial){
			//使用教程
			Intent intent = new Intent(mContext, WebViewUI.class);
			intent.putExtra("WebViewTitle", getString(R.string.title_pillow_buckle_instruction));
			// The URL template is filled with the screen language and the channel id.
			String urlStr1 = String.format(WebUrlConfig.URL_MILKY_INSTRUCTION, language, Constants.CHANNELID);
			intent.putExtra("LoadURL", urlStr1);
			startActivity4I(intent);
		}else if(v==vCommonProblem){
			//常见问题
			Intent intent = new Intent(mContext, WebViewUI.class);
			intent.putExtra("WebViewTitle", getString(R.string.common_problem));
			String deviceName = null;
			// Types 1, 9 and 4 share one page name; any type not listed leaves deviceName null.
			if (server.getDeviceType() == 10) {
				deviceName = "milky";
			}else if(server.getDeviceType() == 1
					|| server.getDeviceType() == 9
					|| server.getDeviceType() == 4){
				deviceName = "reston";
			}else if(server.getDeviceType() == 2){
				deviceName = "nox";
			}
			String urlStr = String.format(WebUrlConfig.URL_COMMON_PROBLEM, language, deviceName, Constants.CHANNELID);
			intent.putExtra("LoadURL", urlStr);
			intent.putExtra("tab", "problem");
			intent.putExtra("TitleShow", false);
			startActivity4I(intent);
			// This screen is closed right after the web page is opened.
			finish();
		} else if (v == btnUnbind) {
			// Unbinding is refused while a non-10 device is in collect state 1; a tip is shown
			// instead.
			if (server.getDeviceType() != 10
					&& server.getCollectState() == 1) {
				TipsDialog dialog = new TipsDialog(mContext);
				dialog.setInfo(0, R.string.reston_moniting);
				dialog.show();
			} else {
				warnDialog = new YesNoDialog(mContext);
				warnDialog.setInfo(R.string.unbind_device_title, R.string.unbind_device_tips);
				warnDialog.setBtnLabel(R.string.ok, R.string.cancel);
				// Pressing yes runs onBtnYesClick, which starts the unbind.
				warnDialog.setOnYesBtnClickListener(onBtnYesClick);
				warnDialog.show();
			}
		}
	}

	
	private View.OnClickListener onBtnYesClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog is dismissed before the task starts so that the task's loading dialog
			// replaces it.
			warnDialog.dismiss();
			new UnBindTask(mContext).execute();
		}
	};
	
	/**
	 * Fetches the auto-start setting from the server behind a loading dialog that cannot be
	 * cancelled. It yields a parsed AutoStart only for status 0 with a "timing" object, which it
	 * also saves locally. Any exception, including a missing "data" object, is caught and gives
	 * null, which keeps the current setting.
	 */
	class GetLastAutoSleepConfig extends AsyncTask<Void, Void, AutoStart> { 
		private LoadingDialog loadingDialog;
		
		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}
		
		@Override
		protected AutoStart doInBackground(Void... params) {
			AutoStart as = null;
			try {
				String res = HttpUtil.sendPost(WebUrlConfig.URL_GET_SLEEP_CONFIG, null);
				LogUtil.showMsg("GetLastAutoSleepConfig res:" + res);
				if(!TextUtils.isEmpty(res)){
					JSONObject json = new JSONObject(res);
					int status = json.optInt("status");
					if(status==0){
						JSONObject data = json.optJSONObject("data");
						JSONObject timing = data.optJSONObject("timing");
						if(timing!=null){
							as = JsonParser.parseAutoStart(timing);
							AutoStartHelper.saveConfig2Local(as);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return as;
		} 

		@Override
		protected void onPostExecute(AutoStart result) { 
			super.onPostExecute(result); 
			loadingDialog.dismiss();
			if(result!=null)
				GlobalInfo.userInfo.bleDevice.autoStart = result;
			// The setting is redrawn even when the fetch failed, so the dialog never leaves the
			// row stale.
			initAutoStartStatus();
		}     
	}
	
	/**
	 * Posts the unbind and, on status 0, resets the local device state. A failure yields false
	 * and, when the server sent one, a message in errMsg.
	 */
	class UnBindTask extends BaseTask<Void, Void, Boolean> {
		LoadingDialog loadingDialog;
		String errMsg;

		UnBindTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("deviceType", String.valueOf(GlobalInfo.userInfo.bleDevice.deviceType));
				map.put("deviceId", GlobalInfo.userInfo.bleDevice.deviceId);
				String str = HttpUtil.sendPost(WebUrlConfig.URL_UNBIND_DEVICE, map);
				LogUtil.showMsg(TAG + " unbind res:" + str);
				if (str != null) {
					JSONObject json = new JSONObject(str);
					int status = json.optInt("status");
					if (status == 0) {
						// Resetting the code makes onResume show the not-connected text for this
						// device type.
						VersionInfo vi = GlobalInfo.getBleVersion(GlobalInfo.userInfo.bleDevice.deviceType);
						vi.curVerCode = 0;

						// An IOException or JSONException in this list refresh reaches the outer
						// catch, so the task returns false even though the unbind request returned
						// status 0.
						String deviceRes = HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST, null);
						LogUtil.showMsg(TAG + " deviceRes:" +deviceRes);
						if (!TextUtils.isEmpty(deviceRes)) {
							JSONObject deviceJson = new JSONObject(deviceRes);
							int deviceStatus = deviceJson.optInt("status");
							if (deviceStatus == 0) {
								JSONArray jsonArr = deviceJson.optJSONArray("data");
								// An empty string is stored and parsed when the response has no
								// data array.
								String deviceInfo = "";
								if (jsonArr != null) {
									deviceInfo = jsonArr.toString();
								}
								SharedPreferences pf = getSharedPreferences("user", Context.MODE_PRIVATE);
								pf.edit().putString("deviceInfo", deviceInfo).commit();
								JsonParser.parseDeviceInfo(deviceInfo);
							}
						}
						// Runs whenever the unbind status is 0, even if the device list refresh
						// returned nothing or a non-zero status.
						AutoStartHelper.clearLocalConfig();
						return true;
					} else {
						// Shown in onPostExecute; when empty, the generic unbind-failed text is
						// used instead.
						errMsg = json.optString("msg");
					}
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			loadingDialog.dismiss();
			if (result) {
				// Re-creates the device server, clears the sleep status flag and broadcasts the
				// full-power action before telling the user.
				LoginHelper.initDeviceServer();
				if (SleepHelperService.isGetSleepStatus) {
					SleepHelperService.isGetSleepStatus = false;
				}
				Intent intent = new Intent("com.zendario.pelrerex.Device_FullPower");
				sendBroadcast(intent);
				DialogUtil.showTips(mContext, R.string.unbind_success, 1500, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						LogUtil.showMsg(TAG + " unbind reston close server------------");
						// The screen exits only after the 1500 ms tip is dismissed.
						exit();
					}
				});
				// Written as soon as the tip appears, not when it is dismissed.
				sharedPreferencesForFirstTime.edit().putBoolean("first_time_key", true).commit();
			} else {
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.unbind_fail);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}
}
