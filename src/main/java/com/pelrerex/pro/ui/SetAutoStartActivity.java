/*
 * Asks the user to set the app to start automatically. "Set now" opens AutoStartActivity with the
 * same extras, and "later" returns to MainActivity through goBack. The back key is swallowed, so
 * one of the two must be chosen. initUI picks the tip text from the bound BLE device's type.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.StringUtil;

/**
 * 引导用户将睡眠助手设置为自启动应用
 * */
public class SetAutoStartActivity extends BaseActivity {
    private TextView tvTips;
    private ImageView ivPic;
    private Button btnSetAutoStart;
    private TextView tvLaterOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_sleephelper_model);
        findView();
        initListener();
        initUI();
    }

    @Override
    public void findView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTips = (TextView) findViewById(R.id.tv_tips);
        ivPic = (ImageView) findViewById(R.id.iv_pic);
        btnSetAutoStart = (Button) findViewById(R.id.set_now);
        tvLaterOn = (TextView) findViewById(R.id.tv_later_on);

    }

    @Override
    public void initListener() {

        btnSetAutoStart.setOnClickListener(this);
        tvLaterOn.setOnClickListener(this);
    }

    @Override
    public void initUI() {
        tvTitle.setText(R.string.title_set_auto_start);
        // Types 1 and 9 use the reston name and type 3 the pillow name, each filling both
        // placeholders; any other type keeps the layout's default text.
        if (GlobalInfo.userInfo.bleDevice.deviceType == 1 || GlobalInfo.userInfo.bleDevice.deviceType == 9) {
            tvTips.setText(getString(R.string.tips_set_device_autostart_, StringUtil.stringNameReplace(R.string.reston, 100), StringUtil.stringNameReplace(R.string.reston, 100)));
        } else if (GlobalInfo.userInfo.bleDevice.deviceType == 3) {
            tvTips.setText(getString(R.string.tips_set_device_autostart_, getString(R.string.pillow), getString(R.string.pillow)));
        }

        ivPic.setImageResource(R.drawable.set_automatically);
        btnSetAutoStart.setText(R.string.set_now);
        // setFlags replaces the paint's existing flags, so anti-aliasing has to be turned back on
        // after the underline is set.
        tvLaterOn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvLaterOn.getPaint().setAntiAlias(true);
    }

    @Override
    public void onSleepClick(View v) {
        if (v == btnSetAutoStart) {
            Intent intent = new Intent(mContext, AutoStartActivity.class);
            intent.putExtras(getIntent().getExtras());
            startActivity4I(intent);
        } else if (v == tvLaterOn) {
            goBack();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is swallowed on this screen
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goBack() {
        Bundle bundle = getIntent().getExtras();
        String from = bundle.getString("from");

        LogUtil.showMsg(TAG + " goBack from:" + from + ",nox:" + GlobalInfo.userInfo.nox);
        // Device server state is set up only when this flow came from "addDevice" and a Nox is
        // bound.
        if ("addDevice".equals(from) && GlobalInfo.userInfo.nox != null) {
            LoginHelper.initDeviceServer();
        }

        // "createAccount" opens tab 4, and every other value, a missing one included, opens tab 2.
        // CLEAR_TOP brings back a MainActivity already in the stack and removes the screens above
        // it.
        if ("createAccount".equals(from)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tabIndex", (byte) 4);
            startActivity4I(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tabIndex", (byte) 2);
            startActivity4I(intent);
        }
        exit();

    }

}
