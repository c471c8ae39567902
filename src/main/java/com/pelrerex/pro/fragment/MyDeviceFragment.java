/*
 * Shows the user's paired devices and, when none is known, a guide to add one. Each resume runs
 * GetDeviceTask: it first draws the screen from the cached GlobalInfo state, then posts to the
 * device-list URL in the background, saves and parses the reply, rebuilds the device server and
 * draws the screen again. When the BLE item is shown, initBleItemView asks the server for the
 * battery level. The reply comes through cb to handler, which updates the battery and firmware
 * text on the handler's thread. The server field, batteryLevel and the GlobalInfo user state are
 * shared by these steps.
 */
package com.pelrerex.pro.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.VersionInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.BleDeviceDetailActivity;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.NoxDetailActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDeviceFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = MyDeviceFragment.class.getSimpleName();
	
	private View vGuide, vNox, vBle;
	private TextView tvGuide,tvBleName, tvBleModel,tvBleId,tvBleVer,tvBlePower;
	private  TextView tvNoxModel, tvNoxId, tvNoxVer;
	private ImageView ivBleImg;
	private SharedPreferences loginPref;
	private MainActivity mainActivity;
	
	/**
	 * Refreshed from the application in initUI on every render. It may be null, and then no device
	 * item is drawn.
	 */
	private DeviceServer server;
	/**
	 * Ascending battery thresholds used by handler. Level at or below the first is low, below the
	 * second is half, below the third is three quarters, otherwise full. initBleItemView resets
	 * them for each device type.
	 */
	int[] batteryLevel = new int[] {10, 50, 90};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_device, null);
		findView(view);
		initListener();
		// Also read by GetDeviceTask.doInBackground, which stores the fetched device list here.
		// onResume, where the task starts, always runs after this.
		loginPref = getActivity().getSharedPreferences("user",
				Context.MODE_PRIVATE);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		// A new task runs on every resume, so the list is fetched again each time the page
		// returns.
		new GetDeviceTask().execute();
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}
	
	protected void findView(View root) {
		mainActivity = (MainActivity) getActivity();
		vGuide = root.findViewById(R.id.layout_guide);
		vNox = root.findViewById(R.id.layout_nox);
		tvGuide = (TextView) root.findViewById(R.id.tv_guide);
		
		ivBleImg = (ImageView) root.findViewById(R.id.iv_ble);
		tvBleName = (TextView) root.findViewById(R.id.tv_ble);
		tvBleModel = (TextView) root.findViewById(R.id.tv_ble_model);
		tvBleId = (TextView) root.findViewById(R.id.tv_ble_id);
		tvBleVer = (TextView) root.findViewById(R.id.tv_ble_ver);
		tvBlePower = (TextView) root.findViewById(R.id.tv_ble_battery);
		
		tvNoxModel = (TextView)root.findViewById(R.id.tv_nox_model);
		tvNoxId = (TextView)root.findViewById(R.id.tv_nox_id);
		tvNoxVer = (TextView)root.findViewById(R.id.tv_nox_ver);
		vBle = root.findViewById(R.id.layout_ble);
	}

	protected void initListener() {
		vNox.setOnClickListener(this);
		vBle.setOnClickListener(this);
	}

	/**
	 * Skipped when the fragment is detached, because getString and getResources need an attached
	 * activity. The guide shows only when there is no server, or when neither nox nor bleDevice is
	 * set. The nox item needs both a server and a nox. The BLE item decides its own visibility.
	 */
	protected void initUI() {
		if(!isAdded()) {
			return;
		}
		server = SleepApplication.getInstance().getDeviceServer();
		if(server!=null){
			if(GlobalInfo.userInfo.nox!=null){
				setGuideVisible(false);
				setLulaItemVisible(true);
				initBleItemView();
			}else{
				if(GlobalInfo.userInfo.bleDevice!=null){
					setGuideVisible(false);
					setLulaItemVisible(false);
					initBleItemView();
				}else{
					setGuideVisible(true);
					setLulaItemVisible(false);
					initBleItemView();
				}
			}
		}else{
			setGuideVisible(true);
			setLulaItemVisible(false);
			initBleItemView();
		}
		
		// The header's right button is hidden only when both device kinds are bound.
		if(GlobalInfo.userInfo.bleDevice!=null&&GlobalInfo.userInfo.nox!=null){
			mainActivity.setRightBtnVisible(false);
		}else{
			mainActivity.setRightBtnVisible(true);
		}
	}
	
	private void setGuideVisible(boolean visible){
		if(visible){
			mainActivity.initMainHead(false, (byte) 8);
			vGuide.setVisibility(View.VISIBLE);
			String guide = getString(R.string.add_device_guide);
			SpannableStringBuilder span = new SpannableStringBuilder(guide);
			// Enlarges only the first "+" in the guide text to three times its size.
			int sIdx = guide.indexOf("+");
			span.setSpan(new RelativeSizeSpan(3f), sIdx, sIdx+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvGuide.setText(span);
		}else{
			vGuide.setVisibility(View.GONE);
		}
	}
	
	private void setLulaItemVisible(boolean visible){
		if(visible){
			vNox.setVisibility(View.VISIBLE);
			tvNoxModel.setText(getString(R.string.label_model_, getString(R.string.model_nox)));
			tvNoxId.setText(getString(R.string.label_id_, GlobalInfo.userInfo.nox.deviceName));
			tvNoxVer.setTextColor(getResources().getColor(R.color.white_80));
			tvNoxVer.setText(getString(R.string.cur_firmware_ver, GlobalInfo.noxVerInfo.curVerName));
		}else{
			vNox.setVisibility(View.GONE);
		}
		
	}
	
	private void initBleItemView(){
		// The BLE item is shown only when both a BLE device and a server exist. Otherwise it is
		// hidden and no battery request is sent.
		boolean visible = GlobalInfo.userInfo.bleDevice==null||server==null?false:true;
		if(visible){
			vBle.setVisibility(View.VISIBLE);
			int imgRes = 0;
			String deviceName = null, deviceMode = null;
			Resources res = getResources();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivBleImg.getLayoutParams();
			// Both alignment rules are cleared first, so the layout keeps only the rule added for
			// the current device type, even when the type changes between renders.
			params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.removeRule(RelativeLayout.CENTER_VERTICAL);
			// Reset on each render so that the type-10 thresholds set below do not carry over to
			// another device type.
			batteryLevel = new int[] {10, 50, 90};
			// Types 1 and 9 share the same image and top alignment and differ only in model text.
			// Any type other than 1, 9 or 10 keeps imgRes at 0 and a null name and model.
			if(GlobalInfo.userInfo.bleDevice.deviceType==1 || GlobalInfo.userInfo.bleDevice.deviceType==9){
				vBle.setPadding(0, 0, 0, 0);
				imgRes = R.drawable.pic_reston;
				deviceName = StringUtil.stringNameReplace(R.string.reston, 100);
				if(GlobalInfo.userInfo.bleDevice.deviceType==1){
					deviceMode = getString(R.string.model_reston_z1);
				} else{
					deviceMode = getString(R.string.model_reston_z2);
				}
				
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.leftMargin = res.getDimensionPixelSize(R.dimen.dp35);
				params.rightMargin = res.getDimensionPixelSize(R.dimen.dp28);
				params.bottomMargin = res.getDimensionPixelSize(R.dimen.dp25);
			} else if(GlobalInfo.userInfo.bleDevice.deviceType==10){
				int padding = res.getDimensionPixelSize(R.dimen.dp6);
				vBle.setPadding(0, padding, 0, padding);
				batteryLevel = new int[] {10, 40, 70};
				imgRes = R.drawable.milky;
				deviceName = getString(R.string.milky);
				deviceMode = getString(R.string.model_pillow_buckle);
				
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				params.leftMargin = res.getDimensionPixelSize(R.dimen.dp3);
				params.rightMargin = 0;
				params.bottomMargin = 0;
			}
			
			ivBleImg.setImageResource(imgRes);
			ivBleImg.setLayoutParams(params);
			
			tvBleName.setText(deviceName);
			tvBleModel.setText(getString(R.string.label_model_, deviceMode));
			tvBleId.setText(getString(R.string.label_id_, GlobalInfo.userInfo.bleDevice.deviceName));
			VersionInfo ver = GlobalInfo.getBleVersion(GlobalInfo.userInfo.bleDevice.deviceType);
			LogUtil.showMsg(TAG+" initBleItemView server:" + server+",ver:" +ver+",connS:" +server.getConnState());
			// The "update available" text appears only for an OnlyRODeviceServerImpi that is
			// connected and whose version reports a newer one. Every other case shows the stored
			// versionCode.
			if(server instanceof OnlyRODeviceServerImpi) {
				if(server.getConnState()==DeviceServer.ConnState_Success) {
						if(ver.hasNewVersion()){
							tvBleVer.setTextColor(res.getColor(R.color.userinfo_field));
							tvBleVer.setText(R.string.firmware_can_update);
						} else{
							tvBleVer.setTextColor(res.getColor(R.color.white_80));
							tvBleVer.setText(getString(R.string.cur_firmware_ver, GlobalInfo.userInfo.bleDevice.versionCode));
						}
				} else {
					tvBleVer.setTextColor(res.getColor(R.color.white_80));
					tvBleVer.setText(getString(R.string.cur_firmware_ver, GlobalInfo.userInfo.bleDevice.versionCode));
				}
			}else {
				tvBleVer.setTextColor(res.getColor(R.color.white_80));
				tvBleVer.setText(getString(R.string.cur_firmware_ver, GlobalInfo.userInfo.bleDevice.versionCode));
			}
			// Asynchronous. The reply reaches cb, and through it handler, which updates the
			// battery text.
			server.getDeviceBattery(cb, GlobalInfo.userInfo.bleDevice.deviceType);
		} else{
			vBle.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = null;
		if(v==vNox){
			intent = new Intent(getActivity(), NoxDetailActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}else if(v==vBle){
			intent = new Intent(getActivity(), BleDeviceDetailActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	class GetDeviceTask extends AsyncTask<Void, Void, Boolean>{
		LoadingDialog loadingDialog;
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request. It blocks the screen with a dialog that
			// cannot be cancelled, and renders from cached data while the request is in flight.
			loadingDialog = new LoadingDialog(getActivity());
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
			initUI();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// A null reply, a status other than 0 or any caught exception makes the task
				// return false, and the screen is then not drawn again.
				String deviceRes = HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST, null);
				LogUtil.showMsg(TAG+" deviceRes:" +deviceRes);
				if(deviceRes!=null){
				   JSONObject json = new JSONObject(deviceRes);
					if(json.optInt("status")==0){
						JSONArray jsonArr = json.optJSONArray("data");
						// If "data" is missing or is not an array, an empty string is saved and
						// parsed instead.
						String deviceInfo = "";
						if(jsonArr!=null){
							deviceInfo = jsonArr.toString();
						}
						// commit writes the preference synchronously. Saving comes before parsing,
						// so the raw list is kept even if the parse changes nothing.
						loginPref.edit().putString("deviceInfo", deviceInfo).commit();
						JsonParser.parseDeviceInfo(deviceInfo);
						return true;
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
			// Any exception from dismissing is caught and printed, so the server setup and the
			// redraw below still run.
			try {
				loadingDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Called whether or not the fetch succeeded, so the server is rebuilt from whatever
			// device info GlobalInfo now holds. It is drawn again only after success.
			LoginHelper.initDeviceServer();
			if(result){
				initUI();
			}
		}
	}
	
	/**
	 * Created with the no-argument constructor, so messages run on the looper of the thread that
	 * builds the fragment. msg.arg1 carries the battery level posted by cb.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A reply may arrive after the page is gone. Views and resources are touched only
			// while the activity is alive and the fragment is attached.
			if(!ActivityUtil.isActivityAlive(mainActivity)||!isAdded()){
				return;
			}
			LogCustom.i(TAG, "-----handleMessage-----batteryLevel: "+Arrays.toString(batteryLevel));
			int powerPer = msg.arg1;
			// -1 means the read failed. Any value outside -1 to 100 is ignored and leaves the
			// views unchanged.
			if (powerPer == -1) {
				tvBlePower.setTextColor(getResources().getColor(
						R.color.white_80));
				tvBlePower.setText(R.string.get_power_fail);
			} else if (powerPer >= 0 && powerPer <= 100) {
				mainActivity.removeBleConnectException();
				if (GlobalInfo.userInfo.bleDevice != null) {
					// A valid level counts as a live connection, so the firmware text is refreshed
					// here using curVerName instead of the stored versionCode.
					VersionInfo ver = GlobalInfo.getBleVersion(GlobalInfo.userInfo.bleDevice.deviceType);
					if(server instanceof OnlyRODeviceServerImpi && ver.hasNewVersion()) {
						tvBleVer.setTextColor(getResources().getColor(R.color.userinfo_field));
						tvBleVer.setText(R.string.firmware_can_update);
					} else {
						tvBleVer.setTextColor(getResources().getColor(R.color.white_80));
						tvBleVer.setText(getString(R.string.cur_firmware_ver, ver.curVerName));
					}
					
					Drawable leftDrawable;
					// For example, with the default thresholds {10, 50, 90], a level of 45 gets
					// the half icon. With the type-10 thresholds {10, 40, 70}, the same 45 gets
					// the three-quarter icon. A level of 10 is low in both.
					if (powerPer <= batteryLevel[0]) {
						leftDrawable = getResources().getDrawable(
								R.drawable.ic_battery_low);
						tvBlePower.setTextColor(getResources().getColor(
								R.color.power_low));
						// 低电量广播
						if(server instanceof LightAndRODeviceServer){
							Intent intent = new Intent("com.zendario.pelrerex.Device_LowPower");
							mainActivity.sendBroadcast(intent);
						}
					} else if (powerPer < batteryLevel[1]) {
						leftDrawable = getResources().getDrawable(
								R.drawable.ic_battery_50);
						tvBlePower.setTextColor(getResources().getColor(
								R.color.power_normal));
					} else if (powerPer < batteryLevel[2]) {
						leftDrawable = getResources().getDrawable(
								R.drawable.ic_battery_75);
						tvBlePower.setTextColor(getResources().getColor(
								R.color.power_normal));
					} else {
						leftDrawable = getResources().getDrawable(
								R.drawable.ic_battery_100);
						tvBlePower.setTextColor(getResources().getColor(
								R.color.power_normal));
					}
					tvBlePower.setCompoundDrawablesWithIntrinsicBounds(
							leftDrawable, null, null, null);
					tvBlePower.setCompoundDrawablePadding(getResources()
							.getDimensionPixelSize(R.dimen.dp6));
					// Type 10 shows no percentage, only "Low" at 10 or below, and blank text
					// otherwise. Other types show the number, such as "45%".
					if(server.getDeviceType() == 10) {
						if (powerPer <= 10) {
							tvBlePower.setText(R.string.Low);
						} else{
							tvBlePower.setText(null);
						}
					} else{
						tvBlePower.setText(powerPer+"%");
					}
					
				}
			} 
		}
	};
	private SleepCallBack cb = new SleepCallBack(){

		@Override
		public void sleepCallBack(int resultCode, Object data) {
			// Only Byte payloads are forwarded. Widening the signed byte to int keeps -1 as -1 for
			// the failure check in handler. resultCode becomes msg.what.
			if(data instanceof Byte){
				byte power = (Byte) data;
				handler.obtainMessage(resultCode, power, 0).sendToTarget();
			}
		}
		
	};
	
}
