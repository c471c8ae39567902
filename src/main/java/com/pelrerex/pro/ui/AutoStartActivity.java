/*
 * Loads the last saved auto-start setting, lets the user edit it with an on/off switch and hour,
 * minute and AM/PM wheels, then sends it to the device and the server. On creation,
 * GetLastAutoSleepConfig fetches the setting over HTTP, or falls back to the one in GlobalInfo,
 * and positions the wheels. The wheel and switch listeners keep hour, minute, enable and
 * apmCurrent up to date. Back and confirm compare these with the loaded setting. saveConfig either
 * calls setAutoMonite at once or connects first through socketHandler, and callBack stores the
 * result and leaves through goBack, which picks the next screen from the "from" extra.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.AutoStart;
import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.help.AutoStartHelper;
import com.pelrerex.pro.ui.help.BindResultDialog;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.SlipButton;
import com.pelrerex.pro.view.YesNoDialog;
import com.pelrerex.pro.view.wheelview.ArrayWheelAdapter;
import com.pelrerex.pro.view.wheelview.OnWheelChangedListener;
import com.pelrerex.pro.view.wheelview.WheelAdapter;
import com.pelrerex.pro.view.wheelview.WheelView;

import java.util.Calendar;

import org.json.JSONObject;

public class AutoStartActivity extends BaseActivity {
    private static final String TAG = AutoStartActivity.class.getSimpleName();
    private WheelView wvHour, wvMinute, wvAPM;
    /**
     * Holds 24 entries in 24-hour mode or 12 in 12-hour mode; the hour wheel index maps straight
     * into it.
     */
    private String[] hourItems;
    private String[] minuteItems = new String[60];
    /**
     * Always kept as a 24-hour value: in 12-hour mode the wheel listener converts the shown hour
     * with TimeUtill.getHour24.
     */
    private byte hour;
    private byte minute;
    private WheelAdapter hourAdapter, minuteAdapter, apmAdapter;
    private View body;
    private SlipButton sbAutoStart;
    private TextView tvLabel, tvTips;
    /**
     * 1 when auto-start is on, 0 when off, as set by the switch listener and by the loaded
     * setting.
     */
    private byte enable;
    /**
     * The setting as loaded, which isModify compares against; it stays null until
     * GetLastAutoSleepConfig finishes.
     */
    private BaseClock autoStartConfig;
    /**
     * Calendar.AM (0) or Calendar.PM (1), which match the AM/PM wheel indices 0 and 1; apmOriginal
     * is set only once, when the setting is loaded.
     */
    private int apmCurrent, apmOriginal;
    private LoadingDialog loading;
    /**
     * Intent extra naming the calling screen; it decides where goBack navigates and whether a bind
     * result dialog is shown.
     */
    private String from;

    private LoginHelper.SocketHandler socketHandler = new LoginHelper.SocketHandler(true) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Reached after LoginHelper.connAndLogin succeeds; loading was already built by
                // saveConfig, so it only needs to be shown before the setting is sent.
                case 0:
                    loading.show();
                    AutoStart config = getCurAutoStartConfig();
                    server.setAutoMonite(config, callBack, GlobalInfo.userInfo.bleDevice.deviceType);
                    break;
                // Connection failed; a message is shown and the screen stays open.
                case 256:
                    DialogUtil.showTips(mContext, R.string.connect_fail);
                    break;
                // Posted by callBack 1700 ms after a failed save, so the error tip can be read
                // before the screen closes; accounts still being created stay here.
                case 3001:
                    if (!"createAccount".equals(from)) {
                        goBack();
                    }
                    break;
            }
        }

        @Override
        public Activity getActivity() {
            return AutoStartActivity.this;
        }
    };
    /**
     * Receives the device's reply to setAutoMonite on another thread, so all UI work is posted
     * back with runOnUiThread.
     */
    private SleepCallBack callBack = new SleepCallBack() {
        @Override
        public void sleepCallBack(final int result, final Object obj) {
            LogUtil.showMsg(TAG + " autostart callBack res:" + result + ",obj:"
                    + obj);
            runOnUiThread(new Runnable() {
                public void run() {
                    // Success: the global device copy is replaced before the server upload, so the
                    // app sees the new setting even if the upload then fails.
                    if (result == 0) {
                        final AutoStart config = getCurAutoStartConfig();
                        GlobalInfo.userInfo.bleDevice.autoStart = config;

                        // The upload's own result is not checked; the dialog closes and the screen
                        // exits either way.
                        AutoStartHelper.saveConfig2Server(config, new SleepCallBack() {
                            public void sleepCallBack(int result, Object obj) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loading.dismiss();
                                        goBack();
                                    }
                                });
                            }
                        });
                    } else {
                        loading.dismiss();
                        String str = getString(R.string.tips_set_autostart_fail);
                        // Codes -1 and 13 get a "device not online" message naming the device
                        // (device types 1 and 9 use one name, type 3 another, any other type an
                        // empty name); other failures show obj's text if present, else the generic
                        // failure tip.
                        if (result == -1 || result == 13) {
                            String device = "";
                            if (GlobalInfo.userInfo.bleDevice.deviceType == 1
                                    || GlobalInfo.userInfo.bleDevice.deviceType == 9) {
                                device = StringUtil.stringNameReplace(R.string.reston, 100);
                            } else if (GlobalInfo.userInfo.bleDevice.deviceType == 3) {
                                device = getString(R.string.pillow);
                            }
                            str = getString(R.string.tips_set_autostart_device_not_online_, device);
                        } else if (obj != null) {
                            str = obj.toString();
                        }
                        DialogUtil.showTips(mContext, str);
                        // The failure tip is shown first, then the delayed 3001 message closes the
                        // screen through socketHandler.
                        socketHandler.sendEmptyMessageDelayed(3001, 1700);
                    }

                }
            });

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autostart);
        findView();
        initListener();
        initUI();
    }

    @Override
    public void findView() {
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        ivRight = (ImageView) findViewById(R.id.iv_right);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvLabel = (TextView) findViewById(R.id.label);
        body = findViewById(R.id.body);
        tvTips = (TextView) findViewById(R.id.sleepremind_tips);
        wvHour = (WheelView) findViewById(R.id.hour);
        wvMinute = (WheelView) findViewById(R.id.minute);
        wvAPM = (WheelView) findViewById(R.id.apm);
        sbAutoStart = (SlipButton) findViewById(R.id.sleep_remind_switch);
    }

    @Override
    public void initListener() {
        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);
        wvHour.addChangingListener(changedListener);
        wvMinute.addChangingListener(changedListener);
        wvAPM.addChangingListener(changedListener);
        sbAutoStart.SetOnChangedListener(sbBtnOnCheckedChangedListener);
    }

    @Override
    public void initUI() {
        from = getIntent().getStringExtra("from");
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setImageResource(R.drawable.btn_ok);
        tvTitle.setText(R.string.auto_start_monite);
        tvLabel.setText(R.string.reston_auto_monite);
        if (GlobalInfo.userInfo.bleDevice.deviceType == 1
                || GlobalInfo.userInfo.bleDevice.deviceType == 9) {
            tvTips.setText(getString(R.string.tips_device_autostart_on_, StringUtil.stringNameReplace(R.string.reston, 100)));
        } else if (GlobalInfo.userInfo.bleDevice.deviceType == 3) {
            tvTips.setText(getString(R.string.tips_device_autostart_on_, getString(R.string.pillow)));
        }
        // 时间显示
        if (TimeUtill.HourIs24()) {
            // The hour list size follows the system 12/24-hour preference, which the wheel
            // listener also reads when converting hours.
            hourItems = new String[24];
        } else {
            hourItems = new String[12];
        }
        // One loop of 60 fills both arrays: minutes get all 60 entries, while hours are filled
        // only while i is below the hour array length, so 24-hour mode gets 24 entries from i and
        // 12-hour mode gets "1" to "12" from i + 1.
        for (int i = 0; i < minuteItems.length; i++) {
            if (hourItems.length == 24) {
                if (i < hourItems.length)
                    hourItems[i] = StringUtil.DF_2.format(i);
            } else {
                if (i < hourItems.length)
                    hourItems[i] = String.valueOf(i + 1);
            }
            minuteItems[i] = StringUtil.DF_2.format(i);
        }
        String[] apm = new String[]{getString(R.string.am),
                getString(R.string.pm)};
        hourAdapter = new ArrayWheelAdapter<String>(hourItems);
        minuteAdapter = new ArrayWheelAdapter<String>(minuteItems);
        apmAdapter = new ArrayWheelAdapter<String>(apm);
        wvHour.setAdapter(hourAdapter);
        wvMinute.setAdapter(minuteAdapter);
        wvAPM.setAdapter(apmAdapter);
        // Hours and minutes wrap around when scrolled; the two-item AM/PM wheel does not.
        wvHour.setCyclic(true);
        wvMinute.setCyclic(true);
        wvAPM.setCyclic(false);
        // Started last so the wheels already have adapters when the loaded setting positions them.
        new GetLastAutoSleepConfig().execute();
    }

    @Override
    protected void onSleepClick(View v) {
        if (v == ivLeft) {
            checkBeforeExit();
        } else if (v == ivRight) {
            saveAndExit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so the system never finishes the activity by itself;
        // checkBeforeExit decides instead.
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkBeforeExit();
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    /**
     * Edits trigger a save-or-discard prompt; choosing yes runs saveConfig, which leaves the
     * screen only after the device replies, while no leaves at once without saving.
     */
    private void checkBeforeExit() {
        if (isModify()) {
            final YesNoDialog dialog = new YesNoDialog(mContext);
            dialog.setInfo(0, R.string.content_modify_save);
            dialog.setBtnLabel(R.string.ok, R.string.cancel);
            dialog.setOnYesBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    saveConfig();
                }
            });
            dialog.setOnNoBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
            dialog.show();
        } else {
            goBack();
        }
    }

    /**
     * A screen opened after adding a device re-initialises the device server first, but only when
     * GlobalInfo.userInfo.nox is set.
     */
    private void goBack() {
        LogUtil.showMsg(TAG + " goBack from:" + from + ",nox:" + GlobalInfo.userInfo.nox);
        if ("addDevice".equals(from)) {
            if (GlobalInfo.userInfo.nox != null) {
                LoginHelper.initDeviceServer();
            }
        }
        // Upgrade and account creation return to MainActivity tab 4, a device detail screen
        // returns to BleDeviceDetailActivity, and every other source returns to MainActivity tab
        // 2, each with CLEAR_TOP so that screen is reused.
        if ("upgrade".equals(from) || "createAccount".equals(from)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tabIndex", (byte) 4);
            startActivity4I(intent);
        } else if ("deviceDetail".equals(from)) {
            Intent intent = new Intent(this, BleDeviceDetailActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity4I(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tabIndex", (byte) 2);
            startActivity4I(intent);
        }
        exit();
    }

    /**
     * Turning the switch either way always counts as a change; while auto-start is on, changes to
     * the hour, minute or AM/PM also count. For example, loaded 07:30 on, user picks 07:45 gives
     * true; with the switch off both before and after, wheel changes are ignored.
     */
    private boolean isModify() {
        if (enable != autoStartConfig.enable
                || (enable == 1 && (hour != autoStartConfig.hour
                || minute != autoStartConfig.minute || apmCurrent != apmOriginal))) {
            return true;
        }
        return false;

    }

    private void saveAndExit() {
        if (isModify()) {
            saveConfig();
        } else {
            goBack();
        }
    }

    /**
     * Built fresh from the current fields on every call, so the setting that is sent and later
     * stored is the same as what the wheels show when the reply arrives.
     */
    private AutoStart getCurAutoStartConfig() {
        AutoStart config = new AutoStart();
        config.enable = enable;
        config.hour = hour;
        config.minute = minute;
        // Seven entries, all set to 1; the screen offers no choice for them.
        byte[] repeat = {1, 1, 1, 1, 1, 1, 1};
        config.repeat = repeat;
        return config;
    }

    /**
     * The loading dialog is created here before any branch, because socketHandler's message 0
     * shows it later after a connect-and-login.
     */
    private void saveConfig() {
        // For LightAndRODeviceServer an internet connection and an online device are required
        // before anything is sent; each check returns early with its own tip.
        if (server instanceof LightAndRODeviceServer && !NetWorkUtil.isNetworkConnected(mContext)) {
            DialogUtil.showTips(mContext, R.string.not_connect_internet);
            return;
        } else if (server instanceof LightAndRODeviceServer && !server.isNoxOnline()) {
            DialogUtil.showTips(mContext, R.string.tips_save_sleephelper_light_notonline);
            return;
        }
        loading = new LoadingDialog(mContext);
        loading.setMessage(R.string.waiting);
        loading.setCancelable(false);
        loading.setCanceledOnTouchOutside(false);
        final AutoStart config = getCurAutoStartConfig();
        // With a live connection the setting goes straight to the device and the reply arrives in
        // callBack.
        if (server.getConnState() == DeviceServer.ConnState_Success) {
            loading.show();
            server.setAutoMonite(config, callBack, GlobalInfo.userInfo.bleDevice.deviceType);
        } else {
            // Not connected on a LightAndRODeviceServer: a "device not online" tip naming the
            // device is shown and nothing is sent.
            if (server instanceof LightAndRODeviceServer) {
                if (server instanceof LightAndRODeviceServer && !server.isNoxOnline()) {
                    String strDevice = "";
                    if (GlobalInfo.userInfo.bleDevice.deviceType == 1 || GlobalInfo.userInfo.bleDevice.deviceType == 9) {
                        strDevice = StringUtil.stringNameReplace(R.string.reston, 100);
                    } else if (GlobalInfo.userInfo.bleDevice.deviceType == 3) {
                        strDevice = getString(R.string.pillow);
                    }
                    String msg = getString(R.string.tips_set_autostart_device_not_online_, strDevice);
                    DialogUtil.showTips(mContext, msg);
                }
            } else if (server instanceof OnlyRODeviceServerImpi) {
                final YesNoDialog dialog = new YesNoDialog(mContext);
                String msg = "";
                if (GlobalInfo.userInfo.bleDevice.deviceType == 1 || GlobalInfo.userInfo.bleDevice.deviceType == 9) {
                    msg = getString(R.string.tips_connect_4_set_automonite_, StringUtil.stringNameReplace(R.string.reston, 100));
                } else if (GlobalInfo.userInfo.bleDevice.deviceType == 3) {
                    msg = getString(R.string.tips_connect_4_set_automonite_, getString(R.string.pillow));
                }
                dialog.setInfo(0, msg);
                dialog.setBtnLabel(R.string.yes, R.string.no);
                dialog.setOnYesBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The handler receives the login outcome: 0 sends the setting, 256 reports
                        // failure.
                        LoginHelper.connAndLogin(socketHandler);
                    }
                });
                dialog.setOnNoBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining leaves the screen open; only during account creation is the
                        // bind result dialog shown.
                        if ("createAccount".equals(from)) {
                            showBindResult(from);
                        }
                    }
                });
                dialog.show();
            }
        }
    }

    private final OnWheelChangedListener changedListener = new OnWheelChangedListener() {
        // Wheel indices are turned back into values by parsing the displayed text, so each item
        // string must parse as a byte.
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            if (wheel == wvHour) {
                byte h = Byte
                        .valueOf(hourItems[newValue]);
                if (TimeUtill.HourIs24()) {
                    hour = h;
                } else {
                    // In 12-hour mode the shown hour and the current AM/PM are combined, so hour
                    // always holds the 24-hour value.
                    hour = TimeUtill.getHour24(h,
                            minute, apmCurrent);
                }
            } else if (wheel == wvMinute) {
                minute = Byte
                        .valueOf(minuteItems[newValue]);
            } else if (wheel == wvAPM) {
                // Switching AM/PM re-derives hour from the hour wheel's current item, because the
                // shown hour stays the same while its 24-hour value changes.
                apmCurrent = newValue;
                if (!TimeUtill.HourIs24()) {
                    byte h = Byte
                            .valueOf(hourItems[wvHour.getCurrentItem()]);
                    hour = TimeUtill.getHour24(h,
                            minute, apmCurrent);
                }
            }
        }
    };

    private SlipButton.OnCheckChangedListener sbBtnOnCheckedChangedListener = new SlipButton.OnCheckChangedListener() {

        @Override
        public void onCheckChanged(SlipButton slipButton, boolean checkState) {
            // Converts the switch state to the 1/0 form stored in enable and sent to the device.
            byte tmp = (byte) (checkState ? 1 : 0);
            LogUtil.showMsg(TAG + " onCheckChanged tmp:" + tmp + ", enable:" + enable);
            if (slipButton == sbAutoStart) {
                enable = tmp;
                // The wheels show only while auto-start is on; the tip about turning it on shows
                // only while it is off.
                body.setVisibility(checkState ? View.VISIBLE : View.GONE);
                tvTips.setVisibility(!checkState ? View.VISIBLE : View.GONE);
            }
        }
    };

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
            try {
                String res = HttpUtil.sendPost(
                        WebUrlConfig.URL_GET_SLEEP_CONFIG, null);
                LogUtil.showMsg("GetLastAutoSleepConfig res:" + res);
                if (TextUtils.isEmpty(res)) {
                    return null;
                }
                JSONObject json = new JSONObject(res);
                int status = json.optInt("status");
                if (status == 0) {
                    // A setting fetched from the server is saved locally before being returned.
                    JSONObject jsonAutoStart = json.optJSONObject("data").optJSONObject("timing");
                    if (jsonAutoStart != null) {
                        AutoStart config = JsonParser.parseAutoStart(jsonAutoStart);
                        AutoStartHelper.saveConfig2Local(config);
                        return config;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(AutoStart result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            // Falls back to GlobalInfo.userInfo.bleDevice.autoStart when the fetch gave nothing.
            if (result != null) {
                autoStartConfig = result;
            } else {
                autoStartConfig = GlobalInfo.userInfo.bleDevice.autoStart;
            }
            enable = autoStartConfig.enable;
            sbAutoStart.setChecked(enable == 1);
            hour = autoStartConfig.hour;
            minute = autoStartConfig.minute;
            // Both AM/PM fields start equal, so isModify counts an AM/PM change only after the
            // user moves that wheel.
            apmOriginal = apmCurrent = (TimeUtill.isAM(hour, minute) ? Calendar.AM
                    : Calendar.PM);
            LogUtil.showMsg(TAG + " hour:" + hour + ",minute:" + minute);
            if (TimeUtill.HourIs24()) {
                wvAPM.setVisibility(View.GONE);
                // In 24-hour mode the hour value is its own wheel index, so hour 15 selects item
                // "15".
                wvHour.setCurrentItem(hour);
            } else {
                wvAPM.setVisibility(View.VISIBLE);

                // Calendar turns the stored 24-hour value into a 12-hour one; for example hour 15
                // gives PM, HOUR 3 and wheel index 2, the item "3".
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.AM_PM, apmCurrent);
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                int h12 = cal.get(Calendar.HOUR);

                wvHour.setCurrentItem(h12 - 1);
                if (apmCurrent == Calendar.AM) {
                    wvAPM.setCurrentItem(0);
                } else {
                    wvAPM.setCurrentItem(1);
                }
            }
            // Minute items run 0 to 59 in order, so the minute value is also its wheel index.
            wvMinute.setCurrentItem(minute);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request REQCODE_OPEN_BT is handled. An OK result connects and logs in. Any other
        // result only shows the bind result when the screen came from account creation.
        if (requestCode == BleHelper.REQCODE_OPEN_BT) {
            if (SleepUtil.isSamsungNote3() && resultCode == Activity.RESULT_CANCELED) {
                // 忽略三星note3
                LoginHelper.connAndLogin(socketHandler);
            } else if (resultCode == Activity.RESULT_OK) {
                LoginHelper.connAndLogin(socketHandler);
            } else {
                if ("createAccount".equals(from)) {
                    showBindResult(from);
                }
            }
        }
    }

    /**
     * Shows the bind result for the current device type and the calling screen's tag.
     */
    private void showBindResult(String from) {
        BindResultDialog dialog = new BindResultDialog(mContext, GlobalInfo.userInfo.bleDevice.deviceType, from);
        dialog.show();
    }
}
