/*
 * Lets the user edit the sleep-helper settings (music on or off, track and volume, light
 * intensity, a yellow-to-red light colour and a run duration), previewing light changes on the
 * device through the inherited server while the sliders move. onCreate binds the views, attaches
 * listeners and sets up the UI. initUI opens a setting session with beginSetSleepHelp and starts
 * GetSleepHelperInfoTask, which fills the screen from GlobalInfo.sleepConfig, fetches the music
 * catalogs, clocks and stored config from the web, then refreshes the screen.
 * GlobalInfo.sleepConfig is the baseline that isModify compares the local fields against. Every
 * exit ends in goBack, which closes the session through startSleepHelp and passes it saveFlag.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.MusicComparator;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.SelectItemDialog;
import com.pelrerex.pro.view.SlipButton;
import com.pelrerex.pro.view.YesNoDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 睡眠助手设定
 */
public class SleepHelperModelActivity extends BaseActivity {

    /**
     * Durations offered by the duration picker. getContinueTime uses a position found here to
     * index the label array, so both must line up in the same order. The value 10 is handled
     * specially: it selects the smart tip text, and saving sends 1 as the byte before the
     * duration.
     */
    public static final int[] ITEMS_CONTINUETIME_VALUES = new int[] { 10, 15, 30, 45, 60, 90, 120 };
    /**
     * Request code passed to startActivity4Result for SelectMusicActivity and checked again in
     * onActivityResult.
     */
    private static final int REQCODE_SELECT_MUSIC = 0;
    private RelativeLayout rl_select_music;
    private RelativeLayout rl_continuetime;
    private View lightView;
    private View selectMusic;
    private View continueTimeView;
    private TextView tvMusic;
    private TextView tvContinueTime;
    private TextView tvContinueTimeTip;
    /**
     * Extra "from" taken from the launching intent; the values "createAccount" and "addDevice"
     * make goBack continue to SetSmartClockActivity.
     */
    private String from;
    private SeekBar sbLight;
    private SeekBar lightColorSeekBar;
    private SlipButton sbDefaultOn;
    /**
     * Working copies of the settings being edited, loaded from GlobalInfo.sleepConfig by updateUI.
     * isModify compares them with that config, and saveAndExit writes them back. musicFlag is 1
     * for on and 0 for off, following the switch.
     */
    private int musicFlag;
    private short musicId;
    private int volume;
    private int light;
    private int continueTime;
    private String[] continuetime_item;
    /**
     * Light colour channels sent to the device. Whenever a server exists, updateRGBW fixes R at
     * 255 and B and W at 0, so only G varies.
     */
    private int lightR, lightG, lightB, lightW;
    /**
     * Time of the last colour preview sent while dragging, used to limit previews to one per 300
     * ms.
     */
    private long lastSeekTime = 0;

    /**
     * Previews the light colour on the device while the colour slider moves. Previews are
     * throttled during the drag, and one more is always sent on release, so the final position
     * reaches the device even if the last drag step was skipped.
     */
    private SeekBar.OnSeekBarChangeListener onLightColorSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            updateRGBW(seekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags send previews here; the setProgress call in updateUI is ignored,
            // because updateUI sends the colour itself.
            if (fromUser) {
                long currentTime = System.currentTimeMillis();
                // Throttle example: with the last send at 1000 ms, a move at 1200 ms is dropped,
                // while one at 1300 ms is sent and becomes the new reference time.
                if(currentTime - lastSeekTime >= 300) {
                    lastSeekTime = currentTime;
                    updateRGBW(progress);
                }
            }
        }
    };

    private SlipButton.OnCheckChangedListener checkChangedListener = new SlipButton.OnCheckChangedListener() {
        @Override
        public void onCheckChanged(SlipButton slipButton, boolean checked) {
            // The switch state is only stored locally here; it reaches the device only when a save
            // runs.
            if (slipButton == sbDefaultOn) {
                musicFlag = checked ? 1 : 0;
            }
        }
    };

    /**
     * Reported to the device by stopSetSleepHelp in startSleepHelp. It is reset to 0 when a save
     * starts and set to 1 only after the device returns result 0.
     */
    private byte saveFlag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleephelper_model);
        // Views must be bound before listeners are attached and before initUI, which reads them
        // and fills them in.
        findView();
        initListener();
        initUI();
    }

    @Override
    public void findView() {
        rl_select_music = (RelativeLayout) findViewById(R.id.rl_select_music);
        rl_continuetime = (RelativeLayout) findViewById(R.id.rl_continuetime);
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        ivRight = (ImageView) findViewById(R.id.iv_right);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        lightView = findViewById(R.id.layout_light);
        selectMusic = findViewById(R.id.select_music);
        continueTimeView = findViewById(R.id.continuetime);
        tvMusic = (TextView) findViewById(R.id.tv_music);
        tvContinueTime = (TextView) findViewById(R.id.tv_continuetime);
        tvContinueTimeTip = (TextView) findViewById(R.id.tips_continuetime);
        sbLight = (SeekBar) findViewById(R.id.sb_light);
        lightColorSeekBar = (SeekBar) findViewById(R.id.sb_lightColor);
        sbDefaultOn = (SlipButton) findViewById(R.id.sb_default_enable);
        lightColorSeekBar.setOnSeekBarChangeListener(onLightColorSeekBar);
        // The range 0 to 120 lets progress map directly onto green values from 120 down to 0 in
        // updateRGBW.
        lightColorSeekBar.setMax(120);
        lightColorSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.yellow_red_bar));
    }

    /**
     * Stores the slider position in the channel fields and sends it to the device as a preview.
     * With no server, nothing changes and the fields keep their loaded values. For example,
     * progress 45 yields (255, 75, 0, 0).
     */
    private void updateRGBW(int progress){
        if(server != null) {
            // 颜色由黄到红：lightG 随进度从120递减到0
            lightR = 255;
            lightG = 120 - progress;
            lightB = 0;
            lightW = 0;
            // The byte casts keep the low 8 bits, so 255 is passed as the byte -1. The callback
            // ignores the result.
            server.lightColorSet((byte) lightR,(byte) lightG,(byte) lightB,(byte) lightW
                    , new SleepCallBack() {
                @Override
                public void sleepCallBack(int result, Object object) {

                }
            });
        }
    }

    @Override
    public void initListener() {
        // The activity itself is the click listener for both title-bar buttons and both setting
        // rows; onSleepClick tells them apart by view identity.
        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);
        rl_select_music.setOnClickListener(this);
        rl_continuetime.setOnClickListener(this);
        sbLight.setOnSeekBarChangeListener(seekBarChangeListener);
        sbDefaultOn.SetOnChangedListener(checkChangedListener);
    }

    @Override
    public void initUI() {
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setImageResource(R.drawable.btn_ok);
        tvTitle.setText(R.string.sleephelper_model);
        // Read here, before any exit can happen, because goBack and the save retry both use it.
        from = getIntent().getStringExtra("from");
        // The light section is shown only when the user has a nox; initTips chooses its texts
        // using the same test.
        if (GlobalInfo.userInfo.nox != null) {
            lightView.setVisibility(View.VISIBLE);
        } else {
            lightView.setVisibility(View.GONE);
        }
        LogUtil.showMsg(TAG + " initUI sleepConfig:" + GlobalInfo.sleepConfig + ",server:" + server);
        if(server != null) {
            // Opens a setting session on the device with mode 2; startSleepHelp closes it with
            // stopSetSleepHelp using the same mode.
            server.beginSetSleepHelp((byte)2, null);
        }
        // The task fills the screen from the cached config at once, and fills it again after a
        // successful network load.
        new GetSleepHelperInfoTask().execute();
    }

    /**
     * 刷新UI
     */
    private void updateUI() {
        // Resets every working field from GlobalInfo.sleepConfig, so any unsaved edits are
        // discarded. This runs both before and after the network load.
        musicFlag = GlobalInfo.sleepConfig.musicFlag;
        musicId = GlobalInfo.sleepConfig.musicId;
        volume = GlobalInfo.sleepConfig.volume;
        light = GlobalInfo.sleepConfig.light;
        continueTime = GlobalInfo.sleepConfig.continueTime;
        lightR = GlobalInfo.sleepConfig.lightR;
        lightG = GlobalInfo.sleepConfig.lightG;
        lightB = GlobalInfo.sleepConfig.lightB;
        lightW = GlobalInfo.sleepConfig.lightW;
        tvMusic.setText(SleepUtil.getMusicName(GlobalInfo.sleepMusics, musicId));
        sbLight.setProgress(light);
        // Inverse of the mapping in updateRGBW: a stored green of 75 puts the slider at 45.
        lightColorSeekBar.setProgress(120 - lightG);
        sbDefaultOn.setChecked(musicFlag == 1);
        continuetime_item = getResources().getStringArray(R.array.continue_time_item);
        // A duration of 0 leaves the label, tag and tip untouched, so the row keeps whatever it
        // showed before.
        if (continueTime != 0) {
            tvContinueTime.setText(getContinueTime(continueTime));
            tvContinueTime.setTag(continueTime);
            initTips(continueTime);
        }
        // Sends the loaded colour so the device matches the slider. When a server exists, this
        // also rewrites lightR, lightB and lightW to 255, 0 and 0.
        updateRGBW(lightColorSeekBar.getProgress());
    }

    @Override
    protected void onSleepClick(View v) {
        // The back arrow asks about unsaved changes first, while the OK button saves straight
        // away.
        if (v == ivLeft) {
            checkBeforeExit();
        } else if (v == ivRight) {
            saveAndExit(from);
        } else if (v == rl_select_music) {
            if (server != null) {
                // Sends action 3 to the device before opening the music picker; startSleepHelp
                // sends action 4 later.
                server.actionSleepHelper((byte) 3, (byte) -1, (byte) 0, null);
            }
            Intent intent = new Intent(mContext, SelectMusicActivity.class);
            intent.putExtra("from", "sleepHelper");
            // The picker receives the current track and volume and returns the chosen ones through
            // onActivityResult.
            intent.putExtra("musicId", musicId);
            intent.putExtra("volume", volume);
            startActivity4Result(intent, REQCODE_SELECT_MUSIC);
        } else if (v == rl_continuetime) {
            // The label's tag holds the last chosen duration and overrides the field, so the
            // dialog opens on the value that is shown.
            Object tag = tvContinueTime.getTag();
            if (tag != null) {
                continueTime = Integer.valueOf(tag.toString());
            }
            final SelectItemDialog itemDialog = new SelectItemDialog(mContext,
                    R.string.select_continue_time, continuetime_item, ITEMS_CONTINUETIME_VALUES, continueTime);
            itemDialog.setOKListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.showMsg(TAG + " select time:" + itemDialog.getData());
                    // The choice is kept only in the field and the tag until a save.
                    continueTime = itemDialog.getData();
                    tvContinueTime.setText(getContinueTime(continueTime));
                    tvContinueTime.setTag(continueTime);
                    initTips(continueTime);
                }
            });
            itemDialog.show();
        }
    }

    /**
     * 退出前若设置有修改，弹出对话框确认是否保存
     */
    private void checkBeforeExit() {
        // With no changes the screen closes directly. Otherwise Yes saves and No leaves without
        // saving, and both paths end in goBack.
        if (isModify()) {
            final YesNoDialog dialog = new YesNoDialog(mContext);
            dialog.setInfo(0, R.string.content_modify_save);
            dialog.setBtnLabel(R.string.ok, R.string.cancel);
            dialog.setOnYesBtnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    saveAndExit(from);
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
     * 手机点击了返回键后,确认要保存睡眠助手的信息
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandle = false;
        // The back key is consumed so the unsaved-changes check runs instead of the default close;
        // other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isHandle = true;
            checkBeforeExit();
        } else {
            isHandle = super.onKeyDown(keyCode, event);
        }
        return isHandle;
    }

    /**
     * 保存睡眠助手的信息
     */
    private void saveAndExit(final String from) {
        // Nothing is sent when nothing changed or there is no server; the screen then just closes
        // through goBack.
        boolean modify = isModify();
        LogUtil.showMsg(TAG + " saveAndExit modify:" + modify + ",server:" + server);
        if (modify && server != null) {
            // For LightAndRODeviceServer, saving needs both a network connection and an online
            // nox. If either check fails, a tip is shown and the screen stays open.
            if (server instanceof LightAndRODeviceServer && !NetWorkUtil.isNetworkConnected(mContext)) {
                DialogUtil.showTips(mContext, R.string.not_connect_internet);
            } else if (server instanceof LightAndRODeviceServer && !server.isNoxOnline()) {
                DialogUtil.showTips(mContext, R.string.tips_save_sleephelper_light_notonline);
            } else {
                final LoadingDialog dialog = new LoadingDialog(mContext);
                dialog.setMessage(R.string.waiting);
                // The user cannot dismiss the waiting dialog, so it stays until the callback
                // closes it.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                // Cleared before the request, so a failed attempt reports 0 to stopSetSleepHelp.
                saveFlag = 0;
                // The byte after light is 1 when continueTime is 10 and 0 otherwise (for example,
                // 30 gives 0), and the duration itself follows it. The colour channels are passed
                // last, after the callback.
                server.addSleepHelperConfig((byte) 1, (byte) musicFlag, musicId, (byte) volume, (byte) light, (byte) (continueTime == 10 ? 1 : 0), (byte) continueTime, new SleepCallBack() {

                    @Override
                    public void sleepCallBack(final int result, final Object object) {
                        // Dialog and view work is posted with runOnUiThread, so it runs on the
                        // main thread whichever thread delivers the callback.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                SleepUtil.dismissDialog(dialog);
                                LogUtil.showMsg(TAG + " addSleepHelperConfig res:" + result + ",obj:" + object);
                                // A result of 0 counts as success. The global config and
                                // workModel.musicIndex are updated only after that.
                                if (result == 0) {
                                    GlobalInfo.sleepConfig.musicFlag = musicFlag;
                                    GlobalInfo.sleepConfig.musicId = musicId;
                                    GlobalInfo.sleepConfig.volume = volume;
                                    GlobalInfo.sleepConfig.light = light;
                                    GlobalInfo.sleepConfig.continueTime = continueTime;
                                    GlobalInfo.sleepConfig.lightR = lightR;
                                    GlobalInfo.sleepConfig.lightG = lightG;
                                    GlobalInfo.sleepConfig.lightB = lightB;
                                    GlobalInfo.sleepConfig.lightW = lightW;
                                    if(GlobalInfo.workModel != null) {
                                        GlobalInfo.workModel.musicIndex = musicId;
                                    }
                                    saveFlag = 1;
                                    goBack();
                                } else if (server instanceof LightAndRODeviceServer) {
                                    //此处提示保存失败.
                                    final YesNoDialog dialog = new YesNoDialog(mContext);
                                    dialog.setInfo(0, R.string.save_fail_due_to_network);
                                    dialog.setBtnLabel(R.string.retry, R.string.cancel);
                                    dialog.setOnYesBtnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            saveAndExit(from);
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
                                    // For other server types, a nonzero result still copies every
                                    // field into the global config, but workModel.musicIndex is
                                    // not set and saveFlag stays 0.
                                    GlobalInfo.sleepConfig.musicFlag = musicFlag;
                                    GlobalInfo.sleepConfig.musicId = musicId;
                                    GlobalInfo.sleepConfig.volume = volume;
                                    GlobalInfo.sleepConfig.light = light;
                                    GlobalInfo.sleepConfig.continueTime = continueTime;
                                    GlobalInfo.sleepConfig.lightR = lightR;
                                    GlobalInfo.sleepConfig.lightG = lightG;
                                    GlobalInfo.sleepConfig.lightB = lightB;
                                    GlobalInfo.sleepConfig.lightW = lightW;
                                    goBack();
                                }
                            }
                        });

                    }
                }, (byte) lightR, (byte) lightG, (byte) lightB, (byte) lightW);
            }
        } else {
            goBack();
        }
    }

    /**
     * Common exit path. It closes the device session first; in the setup flows it then continues
     * to the smart-clock screen with the same extras, and it finally finishes this screen.
     */
    private void goBack() {
        startSleepHelp();
        if ("createAccount".equals(from) || "addDevice".equals(from)) {
            Intent intent = new Intent(mContext, SetSmartClockActivity.class);
            // getExtras is non-null here, because from was read from the extras and matched a
            // value.
            intent.putExtras(getIntent().getExtras());
            startActivity4I(intent);
        }
        exit();
    }

    private boolean isModify() {
        // Among the colour channels only lightG is compared, since updateRGBW fixes the other
        // three. For example, with a server present, moving the colour slider from 0 to 10 changes
        // lightG from 120 to 110 and counts as a change.
        return musicFlag != GlobalInfo.sleepConfig.musicFlag || musicId != GlobalInfo.sleepConfig.musicId
                || volume != GlobalInfo.sleepConfig.volume || light != GlobalInfo.sleepConfig.light || continueTime != GlobalInfo.sleepConfig.continueTime
                || lightG != GlobalInfo.sleepConfig.lightG;
    }

    /**
     * 选择音乐的回调处理,更新选择的音乐和音量.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQCODE_SELECT_MUSIC && resultCode == RESULT_OK) {

            // A default of 1 for the track and 0 for the volume applies when the picker returns no
            // such extra; the volume is read as a byte and widened to int.
            musicId = data.getShortExtra("musicId", (short) 1);
            String musicName = SleepUtil.getMusicName(GlobalInfo.sleepMusics, musicId);
            tvMusic.setText(musicName);

            volume = data.getByteExtra("volume", (byte) 0);
            LogUtil.showMsg(TAG + " onActivityResult mid:" + musicId + ",name:" + musicName + ",volume:" + volume);
        }
    }

    /**
     * Chooses the tip shown under the duration. The value 10 gets the smart text, and any other
     * value is formatted into the normal text. Each has a pro variant used when a nox is present
     * and a reston variant used otherwise.
     */
    private void initTips(int continueTime) {
        if (continueTime == 10) {
            if (GlobalInfo.userInfo.nox != null) {
                tvContinueTimeTip.setText(R.string.tips_pro_continuetime_smart);
            } else {
                tvContinueTimeTip.setText(R.string.tips_reston_continuetime_smart);
            }
        } else {
            String tips;
            if (GlobalInfo.userInfo.nox != null) {
                tips = getString(R.string.tips_pro_continuetime_normal, continueTime);
            } else {
                tips = getString(R.string.tips_reston_continuetime_normal, continueTime);
            }
            tvContinueTimeTip.setText(tips);
        }
    }

    /**
     * Finds the label for a duration from its position in ITEMS_CONTINUETIME_VALUES. For example,
     * 45 is at index 3 and returns the fourth label. A value not in the list falls back to index
     * 0, the label for 10. It needs continuetime_item, which updateUI sets.
     */
    private String getContinueTime(int continueTime) {
        int idx = 0;
        for (int i = 0; i < ITEMS_CONTINUETIME_VALUES.length; i++) {
            if (continueTime == ITEMS_CONTINUETIME_VALUES[i]) {
                idx = i;
            }
        }
        return continuetime_item[idx];
    }

    // 光照强度进度条
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sends the final intensity on release, raising progress 0 to 1 first.
            int progress = seekBar.getProgress();
            if(progress == 0){
                progress = 1;
            }
            adjustSeekBar(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Each user move sends the new intensity at once; unlike the colour slider, there is
            // no throttling here.
            if(fromUser){
                if(progress == 0){
                    progress = 1;
                }
                adjustSeekBar(progress);
            }
        }
    };

    /**
     * 设置光照强度
     */
    private void adjustSeekBar(int progress) {
        // Stores the intensity for saving and previews it on the device with mode 1; the callback
        // ignores the result.
        light = progress;
        server.setLightIntenSity((byte) 1, (byte) light, new SleepCallBack() {
            @Override
            public void sleepCallBack(int result, Object object) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 启动睡眠助手
    private void startSleepHelp() {
        // Ends the setting session. For servers other than LightAndRODeviceServer, music is first
        // stopped when the stored status is 0. Then stopSetSleepHelp reports saveFlag, and action
        // 4 is sent.
        if (server != null) {
            LogUtil.showMsg(TAG + " ---------------startSleepHelp status:" + GlobalInfo.sleepConfig.status);
            if (!(server instanceof LightAndRODeviceServer)) {
                if (GlobalInfo.sleepConfig.status == 0) {
                    server.stopPlayMusic(SleepConfig.MusicType.SleepHelper, (short)0, null);
                }
            }
            server.stopSetSleepHelp((byte) 2, saveFlag, null);
            server.actionSleepHelper((byte) 4, (byte) -1, (byte) -1, null);
        }
    }

    /**
     * Puts the cached config on screen, fetches the catalogs, clocks and config in the background,
     * and refreshes the screen only when a data object was handled.
     */
    class GetSleepHelperInfoTask extends AsyncTask<Void, Void, Boolean> {

        LoadingDialog loadingDialog;
        MusicComparator musicComparator = new MusicComparator();

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(mContext);
            loadingDialog.setMessage(R.string.waiting);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
            // Fills the screen from the cached global config before the network call, so the
            // values show during the wait.
            updateUI();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean r = false;
            try {
                SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
                HashMap<String, String> map = new HashMap<String, String>();
                String language = GlobalInfo.languageAssign;
                // The music version last stored for this language is sent as the musicVersion
                // parameter; it is 0 when none is stored.
                long musicVersion = preferences.getLong("musicVersion1_" + language, 0);
                map.clear();
                map.put("musicVersion", String.valueOf(musicVersion));
                String res = HttpUtil.sendPost(WebUrlConfig.URL_SLEEP_HELPER_INFO, map);
                LogCustom.w(TAG, " sleephelper res:" + res + ",musicVersion:" + musicVersion);

                // An empty response, a nonzero status or any exception falls back to the locally
                // cached music lists and returns false, so the screen keeps its cached values.
                if (!TextUtils.isEmpty(res)) {
                    JSONObject json = new JSONObject(res);
                    int status = json.optInt("status");
                    if (status == 0) {
                        json = json.optJSONObject("data");
                        if (json != null) {
                            musicVersion = json.optLong("musicVersion");
                            // The version from the response replaces the stored one for this
                            // language.
                            preferences.edit().putLong("musicVersion1_" + language, musicVersion).commit();
                            JSONArray jarr = json.optJSONArray("allMusicSleep");
                            int size = jarr == null ? 0 : jarr.length();
                            // A nonempty catalog replaces both the global list and its local copy;
                            // an empty or missing catalog reloads the local copy instead.
                            if (size > 0) {
                                GlobalInfo.sleepMusics.clear();
                                preferences.edit().putString("sleepMusic_" + language, jarr.toString()).commit();
                                JsonParser.parseSleepMusic(jarr);
                            } else {
                                SleepUtil.loadLocalSleepMusic(language);
                            }
                            // 加载音乐接口 开始
                            jarr = json.optJSONArray("musicSleep");
                            size = jarr == null ? 0 : jarr.length();
                            // Stays empty when musicSleep is missing or empty, in which case no
                            // entry is marked as loaded.
                            ArrayList<SleepMusic> musicSleepLoadList = new ArrayList<SleepMusic>();
                            if (size > 0) {
                                musicSleepLoadList = JsonParser.parseSleepMusic2(jarr);
                            }
                            // 标记已加载的音乐
                            for (int i = 0; i < musicSleepLoadList.size(); i++) {
                                SleepMusic order = musicSleepLoadList.get(i);
                                for ( int j =0; j< GlobalInfo.sleepMusics.size();j++){
                                    SleepMusic  oneself = GlobalInfo.sleepMusics.get(j);
                                    // Entries are matched by id. The break stops at the first
                                    // catalog entry with that id, and ids absent from the catalog
                                    // are skipped.
                                    if (order.id == oneself.id){
                                        oneself.isLoad = true;
                                        break;
                                    }
                                }
                            }
                            LogCustom.w(TAG, "---musicSleepLoadList--： "+musicSleepLoadList);
                            Collections.sort(GlobalInfo.sleepMusics, musicComparator);
                            LogCustom.w(TAG,"---GlobalInfo.sleepMusics--： "+GlobalInfo.sleepMusics);
                            // 加载音乐接口 结束

                            jarr = json.optJSONArray("allMusicClock");
                            // Clock music follows the same pattern as sleep music: a nonempty
                            // catalog is replaced and cached, otherwise the local one is reloaded,
                            // and then entries are marked and sorted.
                            size = jarr == null ? 0 : jarr.length();
                            if (size > 0) {
                                GlobalInfo.clockMusics.clear();
                                preferences.edit().putString("clockMusic_" + language, jarr.toString()).commit();
                                JsonParser.parseClockMusic(jarr);
                            } else {
                                SleepUtil.loadLocalClockMusic(language);
                            }

                            // 加载音乐接口 开始
                            jarr = json.optJSONArray("musicClock");
                            size = jarr == null ? 0 : jarr.length();
                            ArrayList<SleepMusic> musicClockLoadList = new ArrayList<SleepMusic>();
                            if (size > 0) {
                                musicClockLoadList = JsonParser.parseClockMusic2(jarr);
                            }
                            // 标记已加载的音乐
                            for (int i = 0; i < musicClockLoadList.size(); i++) {
                                SleepMusic order = musicClockLoadList.get(i);
                                for ( int j =0; j< GlobalInfo.clockMusics.size();j++){
                                    SleepMusic  oneself = GlobalInfo.clockMusics.get(j);
                                    if (order.id == oneself.id){
                                        oneself.isLoad = true;
                                        break;
                                    }
                                }
                            }
                            LogCustom.w(TAG, "---musicClockLoadList--： "+musicClockLoadList);
                            Collections.sort(GlobalInfo.clockMusics, musicComparator);
                            LogCustom.w(TAG,"---GlobalInfo.clockMusics--： "+GlobalInfo.clockMusics);
                            // 加载音乐接口 结束

                            jarr = json.optJSONArray("alarmClock");
                            size = jarr == null ? 0 : jarr.length();
                            // Cleared even when the response has no clocks, so the global list
                            // then ends up empty.
                            GlobalInfo.clocks.clear();
                            if (size > 0) {
                                for (int i = 0; i < size; i++) {
                                    JSONObject obj = jarr.optJSONObject(i);
                                    SmartClock clock = JsonParser.parseClock(obj);
                                    GlobalInfo.clocks.add(clock);
                                    ClockHelper.saveClock2Local(clock);
                                    // Each clock is saved locally. A valid clock is scheduled as a
                                    // phone alarm only when no nox is present; otherwise the alarm
                                    // is cancelled.
                                    if (ClockHelper.isValidClock(clock) && GlobalInfo.userInfo.nox == null) {
                                        ClockHelper.setAlarmClock(mContext, clock);
                                    } else {
                                        ClockHelper.cancelAlarm(mContext);
                                    }
                                }
                            }

                            // A sleepAiding object overwrites the global config and its local
                            // copy. The result is true once data was present, even when
                            // sleepAiding is absent.
                            JSONObject config = json.optJSONObject("sleepAiding");
                            if (config != null) {
                                SleepHelperConfig sc = JsonParser.parseSleepHelperConfig(config);
                                GlobalInfo.sleepConfig.copy(sc);
                                SleepHelperService.saveConfig2Local(GlobalInfo.sleepConfig);
                            }
                            r = true;
                        }
                    } else {
                        SleepUtil.loadLocalSleepMusic(language);
                        SleepUtil.loadLocalClockMusic(language);
                    }
                } else {
                    SleepUtil.loadLocalSleepMusic(language);
                    SleepUtil.loadLocalClockMusic(language);
                }
            } catch (Exception e) {
                e.printStackTrace();
                SleepUtil.loadLocalSleepMusic(GlobalInfo.languageAssign);
                SleepUtil.loadLocalClockMusic(GlobalInfo.languageAssign);
            }

            return r;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Skipped while the activity is finishing. A true result re-reads the config, which
            // may have just been replaced.
            if (!isFinishing()) {
                loadingDialog.dismiss();
                if (result) {
                    updateUI();
                }
            }
        }
    }
}
