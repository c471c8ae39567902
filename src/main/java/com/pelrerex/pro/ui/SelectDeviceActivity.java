/*
 * Lets the user pick which kind of device to add, or skip to the main screen. The "from" extra,
 * read in initUI, switches between two modes. Under "addDevice" the back icon is shown, the skip
 * button is hidden, and a tap on a kind already bound shows a tip or offers to unbind; otherwise
 * each item goes straight to its add screen. UnBindTask posts the unbind, resets cached version
 * info, then reloads and stores the device list. When that succeeds for type 2 it continues to the
 * Luna add screen. Each add screen receives this activity's own extras.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.help.AutoStartHelper;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.TipsDialog;
import com.pelrerex.pro.view.YesNoDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectDeviceActivity extends BaseActivity {
    private Button btnNoDevice;
    private View layoutNox, layoutRestOn, layoutPillowBuckle;
    /**
     * Set in initUI; onSleepClick compares it with "addDevice" and onKeyDown with "createAccount".
     */
    private String from;
    /**
     * The three slide-ins differ only in start offset (200, 500 and 800 ms); with 800 ms each,
     * they finish at 1000, 1300 and 1600 ms, one after another.
     */
    private Animation transAnim1, transAnim2, transAnim3;
    TextView tv_desc2, tv_desc3, tv_desc1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectdevice);
        findView();
        initListener();
        initUI();
    }

    @Override
    public void findView() {
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        btnNoDevice = (Button) findViewById(R.id.btn_try);
        layoutPillowBuckle = findViewById(R.id.layout_item1);
        layoutNox = findViewById(R.id.layout_item2);
        layoutRestOn = findViewById(R.id.layout_item3);
        tv_desc1=(TextView) findViewById(R.id.tv_desc1);
        tv_desc2=(TextView) findViewById(R.id.tv_desc2);
        tv_desc3=(TextView) findViewById(R.id.tv_desc3);
    }

    @Override
    public void initListener() {
        ivLeft.setOnClickListener(this);
        layoutPillowBuckle.setOnClickListener(this);
        layoutNox.setOnClickListener(this);
        layoutRestOn.setOnClickListener(this);
        btnNoDevice.setOnClickListener(this);
    }

    @Override
    public void initUI() {
        TextView tv_title3 = (TextView) findViewById(R.id.tv_title3);
        tv_title3.setText(StringUtil.stringNameReplace(R.string.device_title3, 100));
        from = getIntent().getStringExtra("from");
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
        tvTitle.setText(R.string.select_your_device);
        // Each view starts shifted right by 1.2 times its own width and slides back to its place,
        // with no vertical movement.
        transAnim1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.2F, Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
        transAnim1.setDuration(800l);
        transAnim1.setStartOffset(200l);
        transAnim2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.2F, Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
        transAnim2.setDuration(800l);
        transAnim2.setStartOffset(500l);
        transAnim3 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.2F, Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
        transAnim3.setDuration(800l);
        transAnim3.setStartOffset(800l);

        // Add-device mode allows a way back and drops the skip button; the descriptions are fixed
        // at five lines each.
        if ("addDevice".equals(from)) {
            ivLeft.setVisibility(View.VISIBLE);
            btnNoDevice.setVisibility(View.GONE);
            tv_desc1.setLines(5);
            tv_desc2.setLines(5);
            tv_desc3.setLines(5);

        } else {
            ivLeft.setVisibility(View.GONE);
            btnNoDevice.setVisibility(View.VISIBLE);
        }
        // The Nox item starts first and the pillow-buckle item last, following the offsets above.
        layoutNox.startAnimation(transAnim1);
        layoutRestOn.startAnimation(transAnim2);
        layoutPillowBuckle.startAnimation(transAnim3);
    }

    @Override
    public void onSleepClick(View v) {
        if (v == ivLeft) {
            exit();
        } else if (v == btnNoDevice) {
            // Skipping sets up device server state, opens the main screen and closes this one.
            LoginHelper.initDeviceServer();
            startActivity(MainActivity.class);
            exit();
        } else if (v == layoutPillowBuckle) {
            // Both BLE items share one rule: userInfo keeps a single bleDevice, so if any BLE
            // device is bound the tip is shown, whichever BLE kind was tapped.
            if ("addDevice".equals(from)) {
                if (GlobalInfo.userInfo.bleDevice != null) {
                    showTips();
                } else {
                    go2AddPillowBuckle();
                }
            } else {
                go2AddPillowBuckle();
            }
        } else if (v == layoutRestOn) {
            if ("addDevice".equals(from)) {
                if (GlobalInfo.userInfo.bleDevice != null) {
                    showTips();
                } else {
                    go2AddReston();
                }
            } else {
                go2AddReston();
            }
        } else if (v == layoutNox) {
            // A bound Nox leads to an unbind offer rather than a tip; once unbinding succeeds,
            // UnBindTask goes on to go2AddLuna.
            if ("addDevice".equals(from)) {
                if (GlobalInfo.userInfo.nox != null) {
                    unbindNox();
                } else {
                    go2AddLuna();
                }
            } else {
                go2AddLuna();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While creating an account, the back key is swallowed
        if (keyCode == KeyEvent.KEYCODE_BACK && "createAccount".equals(from)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * This only informs; for BLE devices no unbind is offered from this screen.
     */
    private void showTips() {
        TipsDialog warnDialog = new TipsDialog(mContext);
        warnDialog.setInfo(R.string.tips_already_bind_ble_title, R.string.tips_already_bind_ble_msg);
        warnDialog.show();
    }

    private void unbindNox() {
        final YesNoDialog warnDialog = new YesNoDialog(mContext);
        // The message names the bound Nox by its deviceId.
        String msg = getString(R.string.rebind_luna_tips, GlobalInfo.userInfo.nox.deviceId);
        warnDialog.setInfo(R.string.already_bind_luna, msg);
        warnDialog.setBtnLabel(R.string.unbind, R.string.not_unbind);
        warnDialog.setOnYesBtnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                warnDialog.dismiss();
                // Type 2 is the Nox type; the confirm dialog is dismissed before the task shows
                // its own loading dialog.
                new UnBindTask(mContext, (short) 2).execute();
            }
        });
        warnDialog.show();
    }

    /**
     * Its result is true only when the unbind call returns status 0; errMsg holds the server's
     * message otherwise.
     */
    class UnBindTask extends BaseTask<Void, Void, Boolean> {
        String errMsg;
        short deviceType;
        LoadingDialog loadingDialog;

        UnBindTask(Context context, short deviceType) {
            super(context);
            this.deviceType = deviceType;
        }

        @Override
        protected void onPreExe() {
            loadingDialog = new LoadingDialog(SelectDeviceActivity.this.mContext);
            loadingDialog.setMessage(R.string.waiting);
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, String> args = new HashMap<String, String>();
                args.put("deviceType", String.valueOf(deviceType));
                // The deviceId comes from the slot that matches deviceType, so any type other than
                // 2 reads bleDevice.
                if (deviceType == 2) {
                    args.put("deviceId", GlobalInfo.userInfo.nox.deviceId);
                } else {
                    args.put("deviceId", GlobalInfo.userInfo.bleDevice.deviceId);
                }
                String res = HttpUtil.sendPost(WebUrlConfig.URL_UNBIND_DEVICE, args);
                LogUtil.showMsg(SelectDeviceActivity.this.TAG + " unbind res:" + res);
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    if (json.optInt("status") == 0) {
                        // The current version code for the unbound kind is reset to 0; the BLE
                        // path also clears the local auto-start config.
                        if (deviceType == 2) {
                            GlobalInfo.noxVerInfo.curVerCode = 0.0f;
                        } else {
                            GlobalInfo.getBleVersion(GlobalInfo.userInfo.bleDevice.deviceType).curVerCode = 0.0f;
                            AutoStartHelper.clearLocalConfig();
                        }
                        // After an unbind, the device list is fetched. On status 0 its "data"
                        // array is saved as a string under "deviceInfo" in the "user" preferences,
                        // or as an empty string when the array is missing, and the same string is
                        // passed to JsonParser.parseDeviceInfo. commit writes synchronously, which
                        // runs here on the background thread.
                        String deviceRes = HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST, null);
                        LogUtil.showMsg(SelectDeviceActivity.this.TAG + " deviceRes:" + deviceRes);
                        if (!TextUtils.isEmpty(deviceRes)) {
                            JSONObject json1 = new JSONObject(deviceRes);
                            if (json1.optInt("status") == 0) {
                                JSONArray jsonArr = json1.optJSONArray("data");
                                String deviceInfo = "";
                                if (jsonArr != null) {
                                    deviceInfo = jsonArr.toString();
                                }
                                SharedPreferences loginPref = SelectDeviceActivity.this.getSharedPreferences(
                                        "user", MODE_PRIVATE);
                                loginPref.edit()
                                        .putString("deviceInfo", deviceInfo)
                                        .commit();
                                JsonParser.parseDeviceInfo(deviceInfo);
                            }
                        }

                        // true is returned even when the list fetch fails or reports a non-zero
                        // status, because the unbind itself already succeeded.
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
            // On success it shows a tip, sets up the device server again and, for type 2,
            // continues into the add flow. On failure it shows the server's message, or
            // unbind_fail when there was none.
            if (result) {
                DialogUtil.showTips(SelectDeviceActivity.this.mContext, R.string.unbind_success);
                LoginHelper.initDeviceServer();
                if (deviceType == 2) {
                    go2AddLuna();
                }
            } else {
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = getString(R.string.unbind_fail);
                }
                DialogUtil.showTips(SelectDeviceActivity.this.mContext, errMsg);
            }
        }
    }

    /**
     * Copies this activity's extras, "from" included, and adds deviceType 10 for
     * AddBleDeviceActivity; go2AddReston does the same with 10000.
     */
    private void go2AddPillowBuckle() {
        Intent intent = new Intent(mContext, AddBleDeviceActivity.class);
        Bundle bundle = getIntent().getExtras();
        bundle.putShort("deviceType", (short) 10);
        intent.putExtras(bundle);
        startActivity4I(intent);
    }

    private void go2AddReston() {
        Intent intent = new Intent(mContext, AddBleDeviceActivity.class);
        Bundle bundle = getIntent().getExtras();
        bundle.putShort("deviceType", (short) 10000);
        intent.putExtras(bundle);
        startActivity4I(intent);
    }

    /**
     * The Nox add screen gets the extras unchanged, with no deviceType added.
     */
    private void go2AddLuna() {
        Intent intent = new Intent(mContext, AddNoxActivity.class);
        intent.putExtras(getIntent().getExtras());
        startActivity4I(intent);
    }

}
