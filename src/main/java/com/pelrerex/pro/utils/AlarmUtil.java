/*
 * Decides whether the first clock in GlobalInfo.clocks should ring now and whether the device
 * should be reconnected shortly before it. init must run first: it caches the alarm time and the
 * reminder window in seconds, and only does so when that clock is enabled. alarmTime() refreshes
 * the clock field from the list on every call but keeps using the cached time and window.
 * connTimeCome() reads the clock field as last set by either method and counts the reconnects it
 * asks for in connRetryTime, which only init resets.
 */
package com.pelrerex.pro.utils;

import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.ui.SleepApplication;

import java.util.Calendar;

/**
 * 闹钟相关工具
 */
public class AlarmUtil {

    /**
     * Seconds since midnight; it stays -1 until init finds an enabled clock, and while negative
     * both checks return false.
     */
    private int alarmTime;                 //闹钟时间，秒
    /**
     * For example, 30 minutes gives 1800; the short cast wraps for windows above 546 minutes.
     */
    private short alarmRange;              //闹钟有效时间范围，分钟转成秒
    private SmartClock clock;

    /**
     * Only init resets this count.
     */
    private int connRetryTime; //闹钟前的重连次数

    public AlarmUtil() {
        alarmTime  = -1;
        alarmRange = -1;
    }

    /**
     * 初始化
     */
    public void init() {
        if(GlobalInfo.clocks.size() > 0) {
            clock = GlobalInfo.clocks.get(0);
            if(clock.enable == 1) {
                // For example, 7:30 gives 7*3600 + 30*60 = 27000.
                alarmTime = clock.hour * 3600 + clock.minute * 60;
                alarmRange = (short) (clock.remindTimeRange * 60);
            }
        }
        this.connRetryTime = 0;
    }

    public void beginSleep(boolean beginSleep) {
        if(beginSleep) {
            int continueTime = GlobalInfo.sleepConfig.continueTime;
        }
    }

    /**
     * 获取闹钟有效时间范围，秒
     */
    public short getAlarmRangeTime() {
        return alarmRange;
    }

    /**
     * 判断闹钟时间是否已经到来
     */
    public boolean alarmTime() {
        if(GlobalInfo.clocks.size() > 0) {
            clock = GlobalInfo.clocks.get(0);
        } else {
            clock = null;
        }

        if (alarmTime < 0 || clock == null || clock.enable == 0) {
            return false;
        }

        Calendar c = TimeUtill.getCalendar(-100);
        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday); subtracting 1 and turning 0 into 7 gives
        // Monday=1 to Sunday=7, so repeat[0] is Monday.
        int w = c.get(Calendar.DAY_OF_WEEK) - 1;
        if (w == 0)
            w = 7;

        if (clock.repeat[w - 1] == 1) {
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int min = c.get(Calendar.MINUTE);
            // Seconds are ignored, so the check works at minute resolution.
            int curTime = hour * 3600 + min * 60;
            int d = alarmTime - curTime;
            // Alarm 27000, window 1800, now 7:05 (25500) gives d=1500, so this is true; there is
            // no wrap past midnight, so 00:10 seen from 23:50 gives a negative d.
            if (d >= 0 && d <= alarmRange) {
                return true;
            }
        }
        return false;
    }


    public boolean connTimeCome() {
        if(alarmTime < 0 || this.clock == null || this.clock.enable == 0) {
            return false;
        }

        boolean connect = false;
        Calendar c = TimeUtill.getCalendar(-100);
        int w = c.get(Calendar.DAY_OF_WEEK) - 1;
        if (w == 0) {
            w = 7;
        }
        if(this.clock.repeat[w - 1] == 1) {  //今天有闹钟
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int curTime = hour * 3600 + minute * 60;
            int d = alarmTime - curTime;
            // The window is widened by 300 s and excludes d=0: with a 1800 s window, d from 1 to
            // 2100 qualifies.
            if(d > 0 && d <= alarmRange + 5 * 60) { //延迟5min
                if(this.connRetryTime < 5) { //最多尝试5次
                    DeviceServer ds = SleepApplication.getInstance().getDeviceServer();
                    if (ds != null && (ds instanceof OnlyNoxServer)) {
                        // The counter rises only when a reconnect is actually requested, which is
                        // when the server is neither connected nor connecting.
                        if (ds.getbConnState() != DeviceServer.ConnState_Success && ds.getbConnState() != DeviceServer.Connecting) {
                            connect = true;
                            this.connRetryTime ++;
                        }
                    }
                }
            }
        }

        return connect;
    }
}
