/*
 * Shows a first setup step: the back icon closes the screen, the right icon opens a web help page,
 * and the next button moves on to the Wi-Fi password screen. Moving on needs the phone to be on
 * Wi-Fi and not joined to the network named "Pelrerex Nox". onCreate must call findView before
 * initListener and initUI, because both use the views it looks up. language is read once here and
 * later fills the help page URL.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;

/**
 * 第一步提示
 */
public class ConfigureLuna1Activity extends BaseActivity {

	private String language;
	private Button btnConfigure;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configureluna1);
		// Read once so the help URL built on click uses the language in effect when the screen
		// opened.
		language = SleepUtil.getDefaultLanguage();
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		ivRight = (ImageView) findViewById(R.id.iv_right);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		btnConfigure = (Button) findViewById(R.id.next);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		btnConfigure.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		ivRight.setVisibility(View.VISIBLE);
		ivRight.setBackgroundResource(R.drawable.image_problem_bg);
		tvTitle.setText(R.string.configure_luna);
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == ivRight) {
			Intent intent = new Intent(mContext, WebViewUI.class);
			intent.putExtra("WebViewTitle", getString(R.string.common_problem));
			intent.putExtra("TitleShow", false);
			intent.putExtra("tab", "configureLuna");
			// The URL template receives the cached language and the fixed tag "noxfail" as its two
			// format arguments, in that order.
			String loadURL = String.format(WebUrlConfig.URL_BIND_NOX_FAIL, language, "noxfail");
			intent.putExtra("LoadURL", loadURL);
			startActivity4I(intent);
		} else if (v == btnConfigure) {
			if (NetWorkUtil.isWifiConnected(mContext)) {
				WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
				WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				String name = "";
				// A null SSID becomes an empty name, which does not match the blocked network, so
				// the flow goes on to the password screen.
				if (wifiInfo.getSSID() == null) {
					name = "";
				} else {
					// Android returns a UTF-8 SSID wrapped in double quotes, so the quotes are
					// removed before comparing; "\"Pelrerex Nox\"" becomes Pelrerex Nox.
					name = wifiInfo.getSSID().replace("\"", "");
				}
				if (name.equals("Pelrerex Nox")) {
					DialogUtil.showTips(mContext, R.string.tips_connect_family_wifi);
				} else {
					Intent intent = new Intent(mContext, SetWiFiPwdActivity.class);
					// Forwards every extra this screen was started with, so the next screen gets
					// the same extras.
					intent.putExtras(getIntent().getExtras());
					startActivity4I(intent);
				}
			} else {
				DialogUtil.showTips(mContext, R.string.wifi_not_connected);
			}
		}
	}
}
