/*
 * Shows the paired Nox device's settings, reading the MAC, firmware version, temperature unit,
 * sleep-clock state and Wi-Fi name from GlobalInfo.userInfo, and turns row clicks into actions in
 * onSleepClick. onCreate must look up the views before wiring listeners and filling them, because
 * both later steps use the view fields. Changing the temperature unit and unbinding each run a
 * BaseTask that posts to the server in the background. Each task updates global state, the "user"
 * SharedPreferences and the screen only after the server answers with status 0. onResume re-reads
 * the sleep-clock flag, so the label follows changes made on the clock screen opened from here.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.NoxClockSleep;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.Constants;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.PopupOptionDialog;
import com.pelrerex.pro.view.TipsDialog;
import com.pelrerex.pro.view.YesNoDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoxDetailActivity extends BaseActivity {
	private View layoutNewVer, newVerIcon, layoutTempUnit, layoutUseTutorial,
			layoutCommonProblem, layoutChangeWiFi,layout_sleepclock;

	private TextView tvFirmwareVer, tvTempUnit, tv_mac, tv_current_wifi,
			tv_sleepclock_status;
	/**
	 * Labels from R.array.temp_unit; a stored unit value u is shown as tempUnit[u - 1], so unit
	 * values are 1-based.
	 */
	private String[] tempUnit;

	private Button btnUnbind;

	/**
	 * Kept as a field so the yes listener can dismiss the same confirmation dialog it was attached
	 * to.
	 */
	private YesNoDialog warnDialog;
	public String language;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lunadetail);
		language = SleepUtil.getDefaultLanguage();
		findView();
		initListener();
		initUI();
	}
	/**
	 * Last sleep-clock settings read from GlobalInfo by setClockSleep; null means there are no
	 * settings and is shown as closed.
	 */
	NoxClockSleep noxClockSleep;

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvFirmwareVer = (TextView) findViewById(R.id.tv_firmwarever);
		tv_mac = (TextView) findViewById(R.id.tv_mac);
		tvTempUnit = (TextView) findViewById(R.id.tv_temp_unit);
		tv_sleepclock_status = (TextView) findViewById(R.id.tv_sleepclock_status);
		tv_current_wifi = (TextView) findViewById(R.id.tv_current_wifi);
		layoutNewVer = findViewById(R.id.layout_ver);
		newVerIcon = findViewById(R.id.layout_new_ver);
		layoutTempUnit = findViewById(R.id.layout_temp);
		layoutUseTutorial = findViewById(R.id.layout_tutorial);
		layoutCommonProblem = findViewById(R.id.layout_common_problem);
		layoutChangeWiFi = findViewById(R.id.tv_change_wifi);
		layout_sleepclock = findViewById(R.id.layout_sleepclock);
		btnUnbind = (Button) findViewById(R.id.btn_unbind);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		layoutNewVer.setOnClickListener(this);
		layoutTempUnit.setOnClickListener(this);
		layoutUseTutorial.setOnClickListener(this);
		layoutCommonProblem.setOnClickListener(this);
		layoutChangeWiFi.setOnClickListener(this);
		layout_sleepclock.setOnClickListener(this);
		btnUnbind.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.nox);

		// Reading the MAC through the global chain is wrapped, so any exception keeps the empty
		// default; a null or literal "null" value also shows as blank.
		String macAddr = "";
		try {
			macAddr = GlobalInfo.userInfo.nox.macAddr;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (macAddr == null || macAddr.equals("null")) {
			macAddr = "";
		}
		tv_mac.setText(macAddr);

		tempUnit = getResources().getStringArray(R.array.temp_unit);
		// Maps the 1-based stored unit to its label, e.g. unit 1 reads tempUnit[0] and unit 2
		// reads tempUnit[1].
		tvTempUnit.setText(tempUnit[GlobalInfo.userInfo.nox.tempUnit - 1]);

		// The firmware text is shown and the new-version marker hidden here, and nothing in this
		// class changes them later.
		tvFirmwareVer.setVisibility(View.VISIBLE);
		newVerIcon.setVisibility(View.GONE);
		tvFirmwareVer.setText(GlobalInfo.userInfo.nox.versionName);
		setClockSleep();
		// The Wi-Fi name comes from the clock-sleep settings object and is blank when that object
		// is null.
		tv_current_wifi
				.setText(GlobalInfo.userInfo.noxClockSleep == null ? ""
						: GlobalInfo.userInfo.noxClockSleep.wifi);

	}

	/**
	 * Shows the open label only when settings exist and isClockSleep is true; a null settings
	 * object counts as closed.
	 */
	private void setClockSleep() {
		noxClockSleep = GlobalInfo.userInfo.noxClockSleep;
		if (noxClockSleep != null && noxClockSleep.isClockSleep) {
			tv_sleepclock_status.setText(getString(R.string.sleepclock_set_open));
		} else {
			tv_sleepclock_status
					.setText(getString(R.string.sleepclock_set_close));
		}
	}
	@Override
	protected void onResume() {
		// Runs on every resume, so coming back from ClockSleepActivity shows the flag as it now
		// stands in GlobalInfo.
		setClockSleep();
		super.onResume();
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == layoutNewVer) {
			// the version row has no action
		} else if (v == layoutUseTutorial) {
			Intent intent = new Intent(mContext, WebViewUI.class);
			intent.putExtra("WebViewTitle",
					getString(R.string.title_nox_instruction));
			// The page URL is filled from the format string with the current language and the
			// channel id.
			String url = String.format(WebUrlConfig.URL_NOX_INSTRUCTION,
					language, Constants.CHANNELID);
			Log.d("HZL", "NOX 使用教程url = ===" + url);
			intent.putExtra("LoadURL", url);
			startActivity4I(intent);
		} else if (v == layoutCommonProblem) {
			Intent intent = new Intent(mContext, WebViewUI.class);
			intent.putExtra("WebViewTitle", getString(R.string.common_problem));
			intent.putExtra("TitleShow", false);
			intent.putExtra("tab", "noxDetail");
			// Same pattern as the tutorial URL, with "nox" as the device argument between language
			// and channel id.
			String url = String.format(WebUrlConfig.URL_COMMON_PROBLEM,
					language, "nox", Constants.CHANNELID);
			intent.putExtra("LoadURL", url);
			startActivity4I(intent);

			SleepApplication.getInstance().popActivity();
		} else if (v == layoutChangeWiFi) {// 修改Wifi连接
			// Records which Nox is being edited in GlobalInfo before AddNoxActivity opens, and
			// marks the launch with from=deviceDetail.
			GlobalInfo.lastUseNoxId = GlobalInfo.userInfo.nox.deviceId;
			GlobalInfo.lastUseNoxName = GlobalInfo.userInfo.nox.deviceName;
			Intent intent = new Intent(mContext, AddNoxActivity.class);
			intent.putExtra("from", "deviceDetail");
			startActivity4I(intent);
		} else if (v == layoutTempUnit) {
			PopupOptionDialog optionDialog = new PopupOptionDialog(mContext);
			optionDialog.setMenuItems(tempUnit);
			optionDialog
					.setOnItemClickListener(new PopupOptionDialog.OnItemClickListener() {

						@Override
						public void onItemClick(PopupOptionDialog dialog,
								int position) {
							// Menu positions are 0-based and units 1-based, so position 1 becomes
							// unit 2; picking the unit that is already set sends no request.
							byte tmp = (byte) (position + 1);
							if (GlobalInfo.userInfo.nox.tempUnit != tmp) {
								new ChangeTempUnitTask(mContext, tmp)
										.execute();
							}
						}
					});
			optionDialog.show();
		} else if (v == btnUnbind) {
			// While the server reports collect state 1 for a device type other than 10, unbinding
			// is refused with a tips dialog; otherwise the user must confirm first.
			if (server.getCollectState()==1&&server.getDeviceType() != 10) {
				TipsDialog dialog = new TipsDialog(mContext);
				dialog.setInfo(0, R.string.reston_moniting);
				dialog.show();
			} else {
				warnDialog = new YesNoDialog(mContext);
				warnDialog.setInfo(R.string.warn, R.string.unbind_device_tips);
				warnDialog.setBtnLabel(R.string.ok, R.string.cancel);
				warnDialog.setOnYesBtnClickListener(onBtnYesClick);
				warnDialog.show();
			}
		}else if(v==layout_sleepclock){
			Intent intent = new Intent(this, ClockSleepActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}
	}

	private View.OnClickListener onBtnYesClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Closes the confirmation before the task shows its own loading dialog.
			warnDialog.dismiss();
			new UnBindTask(mContext).execute();
		}
	};

	/**
	 * Unbinds the Nox on the server and, on success, fetches the device list again into the stored
	 * and global device info.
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
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("deviceType", String.valueOf(2));// 解绑nox
				args.put("deviceId", GlobalInfo.userInfo.nox.deviceId);
				String res = HttpUtil.sendPost(WebUrlConfig.URL_UNBIND_DEVICE,
						args);
				LogUtil.showMsg(TAG + " unbind res:" + res + ",deviceId:"
						+ GlobalInfo.userInfo.nox.deviceId);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					// Status 0 is success; any other status keeps the server's msg for the failure
					// tip.
					if (json.optInt("status") == 0) {
						// 更新全局数据
						GlobalInfo.noxVerInfo.curVerCode = 0;
						// If this response is empty or has a non-zero status, the unbind still
						// returns true and the stored device info is left untouched; an exception
						// here ends in false.
						res = HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST,
								null);
						LogUtil.showMsg(TAG + " deviceRes:" + res);
						if (!TextUtils.isEmpty(res)) {
							json = new JSONObject(res);
							if (json.optInt("status") == 0) {
								JSONArray jsonArr = json.optJSONArray("data");
								// A missing data array is stored as an empty string; the same
								// string is saved under deviceInfo and then passed to
								// JsonParser.parseDeviceInfo.
								String info = "";
								if (jsonArr != null) {
									info = jsonArr.toString();
								}
								SharedPreferences settings = getSharedPreferences(
										"user", Context.MODE_PRIVATE);
								settings.edit().putString("deviceInfo", info)
										.commit();
								JsonParser.parseDeviceInfo(info);
							}
						}
						return true;
					} else {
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
			// Reached on a null response, a non-zero status or any caught exception; errMsg can
			// still be null here.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			loadingDialog.dismiss();
			if (result) {
				// After a successful unbind the device server is set up again and the first stored
				// smart clock, if there is one, is set as the alarm again.
				LoginHelper.initDeviceServer();
				if (GlobalInfo.clocks.size() > 0) {
					SmartClock smartClock = GlobalInfo.clocks.get(0);
					ClockHelper.setAlarmClock(mContext, smartClock);
				}
				// The activity exits only when the 1500 ms success tip is dismissed.
				DialogUtil.showTips(mContext, R.string.unbind_success, 1500,
						new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								LogUtil.showMsg(TAG
										+ " unbind luna close server------------");
								exit();
							}
						});

			} else {
				// Falls back to the unbind_fail text when no server message was captured, as after
				// a null response or an exception.
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.unbind_fail);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}

	/**
	 * Saves a new 1-based temperature unit on the server, then applies it to the global user info,
	 * the label and the preferences.
	 */
	class ChangeTempUnitTask extends BaseTask<Void, Void, Boolean> {
		LoadingDialog loadingDialog;
		String errMsg;
		byte unit;

		ChangeTempUnitTask(Context context, byte uinit) {
			super(context);
			unit = uinit;
		}

		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			// The loading dialog can't be cancelled or closed by touch, so it stays up until
			// onPostExecute dismisses it.
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				HashMap<String, String> args = new HashMap<String, String>();
				// The unit is sent as its decimal text, e.g. "2".
				args.put("temperatureType", String.valueOf(unit));
				String res = HttpUtil.sendPost(
						WebUrlConfig.URL_EDIT_USER_EXT_INFO, args);
				LogUtil.showMsg(TAG + " tempunit task res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					int status = json.optInt("status");
					if (status == 0) {
						return true;
					} else {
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
			// Local state changes only after the server accepted the unit; e.g. unit 2 stores 2 in
			// userInfo.nox.tempUnit and under "tempUnit", and shows tempUnit[1].
			if (result) {
				GlobalInfo.userInfo.nox.tempUnit = unit;
				tvTempUnit.setText(tempUnit[unit - 1]);
				SharedPreferences userInfo = getSharedPreferences(
						"user", Context.MODE_PRIVATE);
				userInfo.edit().putInt("tempUnit", unit).commit();
			} else {
				// Uses save_data_fail when no server message was captured.
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.save_data_fail);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}
}
