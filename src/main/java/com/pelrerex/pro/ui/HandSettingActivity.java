package com.pelrerex.pro.ui;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.NoxAddressDialog;
import com.pelrerex.pro.view.PopupOptionDialog;

/**
 * Manual Wi-Fi setting for the Nox, used while the phone is joined to the Nox's own hotspot: the
 * home network, its security and password, and DHCP or a static address. ConfigureLuna2Activity
 * gets the received extras plus type "hand" and these values.
 */
public class HandSettingActivity extends BaseActivity {
	private static final int REQCODE_WIFI = 100;
	private static final String IP_PATTERN = "((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)";
	private static final String NO_IP = "0.0.0.0";

	private View layoutSsid, layoutSafeWay, layoutStatic;
	private TextView tvSsid, tvSafeWay;
	private EditText etPwd, etIp, etMask, etGateway, etDns;
	private CheckBox cbStaticIp;
	private Button btnNext;
	private String[] safeWays;
	/** 0 open, 1 encrypted: the same index WifiListActivity and AddNetworkActivity return. */
	private int safeWay;
	private int titleTaps;
	private long lastTitleTap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hand_setting);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		ivRight = (ImageView) findViewById(R.id.iv_right);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		layoutSsid = findViewById(R.id.layout_ssid);
		tvSsid = (TextView) findViewById(R.id.tv_ssid);
		layoutSafeWay = findViewById(R.id.layout_safe_way);
		tvSafeWay = (TextView) findViewById(R.id.tv_safe_way);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		cbStaticIp = (CheckBox) findViewById(R.id.cb_static_ip);
		layoutStatic = findViewById(R.id.layout_static_ip);
		etIp = (EditText) findViewById(R.id.et_ip);
		etMask = (EditText) findViewById(R.id.et_mask);
		etGateway = (EditText) findViewById(R.id.et_gateway);
		etDns = (EditText) findViewById(R.id.et_dns);
		btnNext = (Button) findViewById(R.id.btn_next);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		tvTitle.setOnClickListener(this);
		layoutSsid.setOnClickListener(this);
		layoutSafeWay.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		cbStaticIp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				layoutStatic.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	protected void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		ivRight.setVisibility(View.VISIBLE);
		ivRight.setBackgroundResource(R.drawable.image_problem_bg);
		tvTitle.setText(R.string.hand_setting);
		safeWays = getResources().getStringArray(R.array.safe_way);
		Intent intent = getIntent();
		String ssid = intent.getStringExtra("ssid");
		if (ssid != null) {
			tvSsid.setText(ssid.replace("\"", ""));
		}
		etPwd.setText(intent.getStringExtra("wifiPwd"));
		safeWay = intent.getIntExtra("safeWay", 1);
		tvSafeWay.setText(safeWays[safeWay]);
		cbStaticIp.setChecked(intent.getIntExtra("ipType", 0) == 1);
		layoutStatic.setVisibility(cbStaticIp.isChecked() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == ivRight) {
			Intent intent = new Intent(mContext, WebViewUI.class);
			intent.putExtra("WebViewTitle", getString(R.string.common_problem));
			intent.putExtra("TitleShow", false);
			intent.putExtra("tab", "handSetting");
			intent.putExtra("LoadURL", String.format(WebUrlConfig.URL_BIND_NOX_FAIL, SleepUtil.getDefaultLanguage(), "noxfail"));
			startActivity4I(intent);
		} else if (v == layoutSsid) {
			startActivity4Result(WifiListActivity.class, REQCODE_WIFI);
		} else if (v == layoutSafeWay) {
			PopupOptionDialog optionDialog = new PopupOptionDialog(mContext);
			optionDialog.setMenuItems(safeWays);
			optionDialog.setOnItemClickListener(new PopupOptionDialog.OnItemClickListener() {
				@Override
				public void onItemClick(PopupOptionDialog dialog, int position) {
					safeWay = position;
					tvSafeWay.setText(safeWays[safeWay]);
				}
			});
			optionDialog.show();
		} else if (v == btnNext) {
			next();
		} else if (v == tvTitle) {
			// Ten quick taps open the hidden tool for the server address of the Nox whose hotspot
			// the phone is on, as ten taps on the login title open the test mode.
			long now = SystemClock.elapsedRealtime();
			titleTaps = now - lastTitleTap < 2000 ? titleTaps + 1 : 1;
			lastTitleTap = now;
			if (titleTaps == 10) {
				new NoxAddressDialog(this).show();
			}
		}
	}

	private void next() {
		String ssid = tvSsid.getText().toString();
		String pwd = etPwd.getText().toString();
		boolean staticIp = cbStaticIp.isChecked();
		String ip = etIp.getText().toString().trim();
		String mask = etMask.getText().toString().trim();
		String gateway = etGateway.getText().toString().trim();
		String dns = etDns.getText().toString().trim();
		if (TextUtils.isEmpty(ssid)) {
			DialogUtil.showTips(mContext, R.string.tips_ssid_empty);
		} else if (safeWay != 0 && TextUtils.isEmpty(pwd)) {
			DialogUtil.showTips(mContext, R.string.pwd_empty);
		} else if (staticIp && !(ip.matches(IP_PATTERN) && mask.matches(IP_PATTERN)
				&& gateway.matches(IP_PATTERN) && dns.matches(IP_PATTERN))) {
			DialogUtil.showTips(mContext, R.string.ip_address_error);
		} else {
			Intent intent = new Intent(mContext, ConfigureLuna2Activity.class);
			intent.putExtras(getIntent());
			intent.putExtra("type", "hand");
			intent.putExtra("ssid", "\"" + ssid + "\"");
			intent.putExtra("wifiPwd", safeWay == 0 ? "" : pwd);
			intent.putExtra("safeWay", safeWay);
			intent.putExtra("ipType", staticIp ? 1 : 0);
			intent.putExtra("ip", staticIp ? ip : NO_IP);
			intent.putExtra("subNetMask", staticIp ? mask : NO_IP);
			intent.putExtra("gateWay", staticIp ? gateway : NO_IP);
			intent.putExtra("firstDNS", staticIp ? dns : NO_IP);
			startActivity4I(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQCODE_WIFI && resultCode == RESULT_OK) {
			tvSsid.setText(data.getStringExtra("ssid"));
			safeWay = data.getIntExtra("safeWayIdx", 1);
			tvSafeWay.setText(safeWays[safeWay]);
		}
	}

	/**
	 * A configuration for ssid (already in double quotes, as WifiInfo reports it). Type 0 is an
	 * open network; any other type is WPA/WPA2 with pwd.
	 */
	public static WifiConfiguration createWifiInfo(String ssid, String pwd, int type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid;
		if (type == 0) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + pwd + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}
}
