/*
 * Screen for editing the sleep reminder: hour, minute and AM/PM wheels, seven weekday checkboxes
 * and an on/off switch. initUI copies the saved reminder from GlobalInfo.sleepConfig.sleepRemind
 * into working fields, and the listeners update those fields as the user edits. When the user
 * leaves, isModify compares the fields with the saved reminder; if anything changed, saveConfig
 * replaces the global reminder, schedules it locally, sends it to the server and exits when the
 * server callback runs.
 */
package com.pelrerex.pro.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.help.SleepRemindHelper;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.view.SlipButton;
import com.pelrerex.pro.view.YesNoDialog;
import com.pelrerex.pro.view.wheelview.ArrayWheelAdapter;
import com.pelrerex.pro.view.wheelview.OnWheelChangedListener;
import com.pelrerex.pro.view.wheelview.WheelAdapter;
import com.pelrerex.pro.view.wheelview.WheelView;

import java.util.Calendar;

public class SleepRemindActivity extends BaseActivity {
    
    private View body;
    private TextView tvTips;

    private WheelView wvHour;
    private WheelView wvMinute;
    private WheelView wvAPM;
    /**
     * Index 0 to 6 matches the w1 to w7 views and the same index in repeat.
     */
    private CheckBox[] cbWs = new CheckBox[7];
    private SlipButton sbSleepRemind;

    private WheelAdapter hourAdapter;
    private WheelAdapter minuteAdapter;
    private WheelAdapter apmAdapter;

    private String[] minuteItems = new String[60];
    private String[] hourItems;

    /**
     * apmOriginal keeps the value loaded at start so isModify can tell whether only the half of
     * the day was switched.
     */
    private int apmCurrent, apmOriginal;// 0--AM, 1--PM

    /**
     * Working enable flag, 1 on and 0 off, taken from the switch and only written back to the
     * global reminder in saveConfig.
     */
    private byte sleepRemind;

    /**
     * Filled element by element from the global reminder, so changes here do not touch the saved
     * config until saveConfig runs.
     */
    private byte[] repeat = new byte[7];
    private byte hour;
    private byte minute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleepremind);
        findView();
        initListener();
        initUI();
    }
    
    public void findView() {
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        ivRight = (ImageView) findViewById(R.id.iv_right);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        
        body = findViewById(R.id.body);
        tvTips = (TextView) findViewById(R.id.sleepremind_tips);
        wvHour = (WheelView) findViewById(R.id.hour);
        wvMinute = (WheelView) findViewById(R.id.minute);
        wvAPM = (WheelView) findViewById(R.id.apm);
        cbWs[0] = (CheckBox) findViewById(R.id.w1);
        cbWs[1] = (CheckBox) findViewById(R.id.w2);
        cbWs[2] = (CheckBox) findViewById(R.id.w3);
        cbWs[3] = (CheckBox) findViewById(R.id.w4);
        cbWs[4] = (CheckBox) findViewById(R.id.w5);
        cbWs[5] = (CheckBox) findViewById(R.id.w6);
        cbWs[6] = (CheckBox) findViewById(R.id.w7);
        sbSleepRemind = (SlipButton) findViewById(R.id.sleep_remind_switch);
    }
    
    public void initListener() {
        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);
        wvHour.addChangingListener(changedListener);
        wvMinute.addChangingListener(changedListener);
        wvAPM.addChangingListener(changedListener);
        for (int i = 0; i < 7; i++) {
            cbWs[i].setOnCheckedChangeListener(checkedChangeListener);
        }
        sbSleepRemind.SetOnChangedListener(sbBtnOnCheckedChangedListener);
    }
    
    public void initUI() {
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setImageResource(R.drawable.btn_ok);
        tvTitle.setText(R.string.sleep_remind);
        tvTips.setText(R.string.tips_sleep_remind);

        sleepRemind = GlobalInfo.sleepConfig.sleepRemind.enable;
        sbSleepRemind.setChecked(sleepRemind == 1 ? true : false);

        int tmpCount;
        // The hour wheel has 24 entries in 24-hour mode and 12 in 12-hour mode.
        if (TimeUtill.HourIs24()) {
            tmpCount = 24;
        } else {
            tmpCount = 12;
        }
        hourItems = new String[tmpCount];

        // One 60-step loop fills every minute and also the first 12 or 24 hour entries: hours 0 to
        // 23 formatted with DF_2 in 24-hour mode, or 1 to 12 in 12-hour mode.
        for (int i = 0; i < minuteItems.length; i++) {
            if (hourItems.length == 24) {
                if (i < hourItems.length) {
                    hourItems[i] = StringUtil.DF_2.format(i);
                }
            } else {
                if (i < hourItems.length) {
                    hourItems[i] = String.valueOf(i + 1);
                }
            }

            minuteItems[i] = StringUtil.DF_2.format(i);
        }
        String[] apm = { getString(R.string.am), getString(R.string.pm) };

        hourAdapter = new ArrayWheelAdapter<String>(hourItems);
        minuteAdapter = new ArrayWheelAdapter<String>(minuteItems);
        apmAdapter = new ArrayWheelAdapter<String>(apm);
        wvHour.setAdapter(hourAdapter);
        wvMinute.setAdapter(minuteAdapter);
        wvAPM.setAdapter(apmAdapter);
        wvHour.setCyclic(true);
        wvMinute.setCyclic(true);
        wvAPM.setCyclic(false);

        hour = GlobalInfo.sleepConfig.sleepRemind.hour;
        minute = GlobalInfo.sleepConfig.sleepRemind.minute;
        // 判断是否在PM范围
        apmCurrent = (TimeUtill.isAM(hour, minute) ? 0 : 1);
        apmOriginal = apmCurrent;
        if (TimeUtill.HourIs24()) {
            wvAPM.setVisibility(View.GONE);
            wvHour.setCurrentItem(hour);
        } else {
            wvAPM.setVisibility(View.VISIBLE);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.AM_PM, apmCurrent);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            // HOUR_OF_DAY is converted to a 12-hour value; for example, a stored 21 gives HOUR 9.
            int h12 = cal.get(Calendar.HOUR);
            // Hour entries start at "1", so 12-hour value h sits at index h - 1; HOUR 9 selects
            // index 8, which shows "9".
            wvHour.setCurrentItem(h12 - 1);
            if (apmCurrent == 0) {
                wvAPM.setCurrentItem(0);
            } else {
                wvAPM.setCurrentItem(1);
            }
        }
        wvMinute.setCurrentItem(minute);

        for (int i = 0; i < 7; i++) {
            cbWs[i].setChecked(GlobalInfo.sleepConfig.sleepRemind.repeat[i] == 1 ? true
                    : false);
            // Each day is copied on its own, so the working array is separate from the global one.
            repeat[i] = GlobalInfo.sleepConfig.sleepRemind.repeat[i];
        }
    }
    
    private final OnWheelChangedListener changedListener = new OnWheelChangedListener() {
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            if (wheel == wvHour) {
                // The hour is parsed back from the displayed text, so in 12-hour mode index 8
                // gives 9 and is then converted with the current AM/PM.
                byte newHour = Byte.valueOf(hourItems[newValue]);
                if (TimeUtill.HourIs24()) {
                    hour = newHour;
                } else {
                    hour = TimeUtill.getHour24(newHour, minute, apmCurrent);
                }
            } else if (wheel == wvMinute) {
                minute = Byte.valueOf(minuteItems[newValue]);
            } else if (wheel == wvAPM) {
                // Switching AM/PM leaves the hour wheel where it is but recalculates the 24-hour
                // value from the shown hour, the minute and the new half.
                apmCurrent = newValue;
                
                if (!TimeUtill.HourIs24()) {
                    byte newHour = Byte.valueOf(hourItems[wvHour
                            .getCurrentItem()]);
                    hour = TimeUtill.getHour24(newHour, minute, apmCurrent);
                }
            }
        }
    };
    
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            for (int i = 0; i < cbWs.length; i++) {
                if(buttonView == cbWs[i]){
                    // Only the matching day's flag changes, to 1 when checked and 0 when cleared.
                    repeat[i] = (byte) (isChecked ? 1 : 0);
                    break;
                }
            }
        }
    };
    
    private SlipButton.OnCheckChangedListener sbBtnOnCheckedChangedListener = new SlipButton.OnCheckChangedListener() {
        
        @Override
        public void onCheckChanged(SlipButton slipButton, boolean checkState) {
            byte tmpEnable = (byte) (checkState ? 1 : 0);
            if (slipButton == sbSleepRemind) {
                sleepRemind = tmpEnable;
                // Turning the switch on shows the time and day pickers and hides the tip; turning
                // it off does the reverse.
                body.setVisibility(checkState ? View.VISIBLE : View.GONE);
                tvTips.setVisibility(checkState ? View.GONE : View.VISIBLE);
            }
        }
    };

    @Override
    protected void onSleepClick(View v) {
        if(v == ivLeft){
            checkBeforeExit();
        }else if(v == ivRight){
            saveAndExit();
        }
    }
    
    /**
     * Shared by the back arrow and the hardware back key, so the unsaved-changes prompt appears
     * either way.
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
                    saveAndExit();
                }
            });
            // Declining leaves without saving; accepting goes through saveAndExit, which checks
            // isModify again and then saves.
            dialog.setOnNoBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exit();
                }
            });
            dialog.show();
        } else {
            exit();
        }
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == android.view.KeyEvent.KEYCODE_BACK ){
            checkBeforeExit();
            // Returning true consumes the back key, so the activity only closes through
            // checkBeforeExit.
            return true;
        }
         return super.onKeyDown(keyCode, event);
     }

    private boolean isModify() {
        // If both the saved and edited reminders are off, time and day edits count as no change,
        // so nothing is saved.
        if (sleepRemind == GlobalInfo.sleepConfig.sleepRemind.enable) {
            if (sleepRemind == 1) {
                if (hour == GlobalInfo.sleepConfig.sleepRemind.hour
                        && minute == GlobalInfo.sleepConfig.sleepRemind.minute 
                        && apmCurrent == apmOriginal) {
                    // The weekdays are compared as packed values from getWeekRepeat rather than
                    // element by element; for example, changing only the days with the same time
                    // gives different values and counts as a change.
                    byte repeatFlag1 = SleepUtil.getWeekRepeat(repeat);
                    byte repeatFlag2 = GlobalInfo.sleepConfig.sleepRemind.getWeekRepeat();
                    if (repeatFlag1 == repeatFlag2) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
        // Reached when the enable flag differs, or when the reminder is on and the time, AM/PM or
        // days differ.
        return true;
    }

    private void saveAndExit() {
        if (isModify()) {
            saveConfig();
        } else {
            exit();
        }
    }

    private BaseClock getCurSleepRemindConfig() {
        BaseClock rm = new BaseClock();
        rm.enable = sleepRemind;
        rm.hour = hour;
        rm.minute = minute;
        // The new clock holds this activity's repeat array itself rather than a copy.
        rm.repeat = repeat;
        return rm;
    }

    private void saveConfig() {
        BaseClock rm = getCurSleepRemindConfig();
        // The global reminder is replaced before the local schedule is set and before the server
        // save, so it holds the new settings even if the upload fails.
        GlobalInfo.sleepConfig.sleepRemind = rm;
        SleepRemindHelper.setRemind(mContext, rm);
        SleepRemindHelper.saveConfig2Server(rm, new SleepCallBack() {

            @Override
            public void sleepCallBack(int type, Object obj) {
                // Exits whatever callback type arrives, so the screen closes whether or not the
                // server accepted the change.
                exit();
            }
        });
    }
}
