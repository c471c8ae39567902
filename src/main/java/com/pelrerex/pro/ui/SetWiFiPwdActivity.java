/*
 * Shows the SSID of the Wi-Fi network the phone is connected to and collects its password in plain
 * text, then hands both to ConfigureLuna2Activity for one-key setup. initUI reads the connection
 * once and keeps the WifiInfo in a field. The OK handler checks that Wi-Fi is still connected and
 * then reuses that object rather than reading the connection again. The left icon closes the
 * screen, and the right icon opens a help page in WebViewUI.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;

public class SetWiFiPwdActivity extends BaseActivity {
    private EditText etPwd;
    private TextView tvSSID;
    private Button btnOK;
    private WifiManager wifiMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setwifipwd);
        findView();
        initListener();
        initUI();
    }

    @Override
    public void findView() {
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        ivRight = (ImageView) findViewById(R.id.iv_right);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvSSID = (TextView) findViewById(R.id.tv_ssid);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        btnOK = (Button) findViewById(R.id.ok);
    }

    @Override
    public void initListener() {
        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);
        btnOK.setOnClickListener(this);
    }

    /**
     * Captured in initUI; its SSID is what is sent on OK, so a network change after the screen
     * opens isn't picked up.
     */
    private WifiInfo wifiInfo;

    @Override
    public void initUI() {
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setBackgroundResource(R.drawable.image_problem_bg);
        tvTitle.setText(R.string.configure_wifi);

        // 获取当前连接的wifi名称
        wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiMgr.getConnectionInfo();
        String ssid = null;
        // Guarded against a null WifiInfo, in which case ssid stays null and the label gets no
        // text.
        if (null != wifiInfo) {
            ssid = wifiInfo.getSSID();
        }
        if (!TextUtils.isEmpty(ssid)) {
            // getSSID returns a readable name wrapped in double quotes, so the quotes are removed
            // here for display only; for example, Home in quotes shows as Home.
            ssid = ssid.replace("\"", "");
        }
        tvSSID.setText(ssid);

        // 明文显示密码
        etPwd.setTransformationMethod(HideReturnsTransformationMethod
                .getInstance());
    }

    @Override
    public void onSleepClick(View v) {
        if (v == ivLeft) {
            exit();
        }
        // 通用问题
        else if (v == ivRight) {
            Intent intent = new Intent(mContext, WebViewUI.class);
            intent.putExtra("WebViewTitle", getString(R.string.common_problem));
            intent.putExtra("TitleShow", false);
            intent.putExtra("tab", "setwifi");
            String lang = SleepUtil.getDefaultLanguage();
            // The help URL template is filled with the device language and the tab name noxfail.
            intent.putExtra(
                    "LoadURL",
                    String.format(WebUrlConfig.URL_BIND_NOX_FAIL, lang,
                            "noxfail"));

            startActivity4I(intent);
        }
        // 确定
        else if (v == btnOK) {
            // Connectivity is checked at click time; without Wi-Fi a tip is shown and nothing is
            // started.
            if (NetWorkUtil.isWifiConnected(mContext)) {
                Intent intent = new Intent(mContext, ConfigureLuna2Activity.class);
                // The incoming extras gain type oneKey, the SSID and the password; unlike the
                // label, the SSID is the raw value from wifiInfo, still in quotes if getSSID
                // returned them.
                Bundle bundle = getIntent().getExtras();
                bundle.putString("type", "oneKey");
                bundle.putString("ssid", wifiInfo.getSSID());
                bundle.putString("wifiPwd", etPwd.getText().toString());
                intent.putExtras(bundle);
                startActivity4I(intent);
            } else {
                DialogUtil.showTips(mContext, R.string.wifi_not_connected);
            }
        }
    }

}
