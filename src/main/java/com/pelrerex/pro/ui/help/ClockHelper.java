/*
 * Keeps the user's smart alarm in step between the server, local storage and the alarm service.
 * Local state lives in the private "app" preferences under keys suffixed with the current user id,
 * so the storage methods dereference GlobalInfo.userInfo and need it set. Server saves and deletes
 * run as AsyncTasks. Their post steps write the outcome back to those preferences, and they raise
 * a need-sync flag when the request fails. setAlarmClock and cancelAlarm pass the result to
 * SleepHelperService through start-service intents.
 */
package com.pelrerex.pro.ui.help;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.TimeUtill;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClockHelper {
    private static final String TAG = ClockHelper.class.getSimpleName();

    public static final String CLOCK_TAG = "clock_";
    public static final String CONNECT_TAG = "clock_connect_";

    // 保存趁机闹钟到服务器
    public static void saveClock2Server(SmartClock clock, SleepCallBack callBack) {
        // Returns at once. The request runs in the background, and onPostExecute delivers the
        // outcome through callBack on the main thread. It also stores the clock locally even when
        // the server call fails.
        new SaveClockTask(clock, callBack).execute();
    }

    public static void delClock(Context context, long clockId, SleepCallBack callBack) {
        // Unlike saving, this task checks for a network first. With no network it reports -1 with
        // a not-connected message and leaves local state unchanged.
        new DelClockTask(context, clockId, callBack).execute();
    }

    public static void saveClock2Local(SmartClock clock) {
        SharedPreferences sp = SleepApplication.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE);
        int userId = GlobalInfo.userInfo.userId;
        // commit writes synchronously, so the JSON is stored under smartClock_<userId> by the time
        // this returns.
        sp.edit().putString("smartClock_" + userId, clock.getJson()).commit();
    }

    public static void saveClockId2Local(long clockId) {
        SharedPreferences sp = SleepApplication.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE);
        int userId = GlobalInfo.userInfo.userId;
        // DelClockTask writes here the id of a clock whose delete failed, and 0 once a delete
        // succeeds.
        sp.edit().putLong("smartClockId_" + userId, clockId).commit();
    }

    public static long getLocalClockId() {
        SharedPreferences sp = SleepApplication.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE);
        int userId = GlobalInfo.userInfo.userId;
        // Returns 0 when nothing is stored, the same value written after a successful delete, so
        // the two cases read alike.
        return sp.getLong("smartClockId_" + userId, 0);
    }

    private static void clearLocalClock() {
        SharedPreferences sp = SleepApplication.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE);
        int userId = GlobalInfo.userInfo.userId;
        // Removes only the clock JSON; the stored id and need-sync flag are left for the caller to
        // set.
        sp.edit().remove("smartClock_" + userId).commit();
    }

    public static boolean isConfigNeedSync() {
        SharedPreferences sp = SleepApplication.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE);
        int userId = GlobalInfo.userInfo.userId;
        // The key is spelled _needSyc, and reads and writes must use exactly this string. Returns
        // false when the flag was never written.
        return sp.getBoolean("smartClock_" + userId + "_needSyc", false);
    }

    public static void setConfigNeedSync(boolean needSync) {
        SharedPreferences sp = SleepApplication.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE);
        int userId = GlobalInfo.userInfo.userId;
        // SaveClockTask and DelClockTask set this true when their request fails and false when it
        // succeeds.
        sp.edit().putBoolean("smartClock_" + userId + "_needSyc", needSync).commit();
    }

    public static void saveClockAction(ArrayList<String> al) {
        SharedPreferences sp = SleepApplication.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE);
        String json = "";
        // A null or empty list is stored as an empty string. Otherwise the list's toString text is
        // stored for getClockActions to parse as a JSON array.
        if (al != null && al.size() > 0) {
            json = al.toString();
        }

        int userId = GlobalInfo.userInfo.userId;
        sp.edit().putString("clockAction_" + userId, json).commit();
    }

    public static void saveClockConnectAction(ArrayList<String> al) {
        SharedPreferences sp = SleepApplication.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE);
        String json = "";
        // Same format as saveClockAction, under the clockConnectAction_ key that
        // getClockConnectActions reads.
        if (al != null && al.size() > 0) {
            json = al.toString();
        }

        int userId = GlobalInfo.userInfo.userId;
        sp.edit().putString("clockConnectAction_" + userId, json).commit();
    }

    public static ArrayList<String> getClockActions() {
        ArrayList<String> ret = new ArrayList<String>();

        SharedPreferences sp = SleepApplication.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE);

        int userId = GlobalInfo.userInfo.userId;
        String data = sp.getString("clockAction_" + userId, "");
        LogUtil.showMsg(TAG + " getClockAction userId:" + userId + ",data:" + data);

        // An empty stored string gives an empty list. Text the JSONArray constructor rejects also
        // gives an empty list, because the exception is thrown before any item is added.
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONArray array = new JSONArray(data);
                int size = array.length();
                for (int i = 0; i < size; i++) {
                    ret.add(array.optString(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static ArrayList<String> getClockConnectActions() {
        ArrayList<String> ret = new ArrayList<String>();

        SharedPreferences sp = SleepApplication.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE);

        int userId = GlobalInfo.userInfo.userId;
        String data = sp.getString("clockConnectAction_" + userId, "");
        LogUtil.showMsg(TAG + " getConnectClockAction userId:" + userId + ",data:" + data);

        // Same empty and unparsable handling as getClockActions.
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONArray array = new JSONArray(data);
                int size = array.length();
                for (int i = 0; i < size; i++) {
                    ret.add(array.optString(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static SmartClock getLocalClock() {
        SharedPreferences sp = SleepApplication.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE);
        SmartClock clock = null;
        int userId = GlobalInfo.userInfo.userId;
        String data = sp.getString("smartClock_" + userId, null);
        try {
            // Returns null when nothing is stored or the stored text is not a valid JSON object;
            // otherwise the result comes from JsonParser.parseClock.
            if (!TextUtils.isEmpty(data)) {
                JSONObject jb = new JSONObject(data);
                clock = JsonParser.parseClock(jb);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return clock;
    }

    public static void setAlarmClock(Context context, SmartClock smartClock) {
        // Only enable == 1 schedules; any other value, not just 0, sends the cancel intent. An
        // enabled clock that fails isValidClock sends neither intent, so the service is not
        // contacted.
        if (smartClock.enable == 1) {
            if (isValidClock(smartClock)) {
                Intent service = new Intent(context, SleepHelperService.class);
                service.setAction("com.zendario.pelrerex.SET_CLOCK");
                service.putExtra("clock", smartClock);
                context.startService(service);
            }
        } else {
            cancelAlarm(context);
        }
    }

    public static void cancelAlarm(Context context) {
        Intent service = new Intent(context, SleepHelperService.class);
        service.setAction("com.zendario.pelrerex.CANCEL_CLOCK");
        context.startService(service);
    }

    public static boolean isClockTime(SmartClock clock) {
        boolean ret = false;
        if (clock != null) {
            // Sets the window's end to clock.hour:clock.minute:00.000 on the date of the calendar
            // TimeUtill.getCalendar returns, and its start remindTimeRange minutes earlier.
            Calendar calendar = TimeUtill.getCalendar(-100.0F);
            calendar.set(Calendar.HOUR_OF_DAY, clock.hour);
            calendar.set(Calendar.MINUTE, clock.minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long endTime = calendar.getTimeInMillis();
            calendar.add(Calendar.MINUTE, -clock.remindTimeRange);
            long startTime = calendar.getTimeInMillis();
            long curTime = System.currentTimeMillis();
            // Both ends are inclusive. For 07:30 with remindTimeRange 30 the window runs from
            // 07:00:00.000 to 07:30:00.000, so 07:15 gives true and 07:31 false. With 0, only the
            // instant 07:30:00.000 matches.
            ret = curTime >= startTime && curTime <= endTime;
        }
        return ret;
    }

    public static boolean isValidClock(SmartClock clock) {
        boolean isValid = false;
        if (clock != null && clock.enable != 0) {
            long curTime = System.currentTimeMillis();
            // This test needs only enable != 0, which is looser than setAlarmClock's == 1. With a
            // week-repeat value of 0, the clock is valid only while getClockTime() is not earlier
            // than now, so a time one minute ago gives false. Any non-zero repeat value makes it
            // valid.
            if (clock.getWeekRepeat() == 0) {
                if (clock.getClockTime() < curTime) {
                    isValid = false;
                } else {
                    isValid = true;
                }
            } else {
                isValid = true;
            }
        }
        return isValid;
    }

    private static class SaveClockTask extends AsyncTask<Void, Void, Boolean> {
        private SmartClock clock;
        private SleepCallBack callBack;

        public SaveClockTask(SmartClock clock, SleepCallBack callBack) {
            this.clock = clock;
            this.callBack = callBack;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isSuccess = false;
            HashMap<String, String> param = new HashMap<String, String>();
            // Sends the current clock.id; on success the server's seqid replaces it.
            param.put("seqid", String.valueOf(clock.id));
            param.put("isOpen", String.valueOf(clock.enable));
            param.put("weekday", String.valueOf(clock.getWeekRepeat()));
            param.put("hour", String.valueOf(clock.hour));
            param.put("minute", String.valueOf(clock.minute));
            param.put("cycle", String.valueOf(clock.cycle));
            param.put("lazy", String.valueOf(clock.greedyTime));
            param.put("volum", String.valueOf(clock.volume));
            param.put("musicSeqid", String.valueOf(clock.musicId));
            // A remindTimeRange of 0 sends smartFlag "0"; any other value, e.g. 30, sends "1" with
            // smartOffset "30".
            param.put("smartFlag", clock.remindTimeRange == 0 ? "0" : "1");
            param.put("smartOffset", String.valueOf(clock.remindTimeRange));
            // Light intensity is sent as the fixed text "100", whatever the clock holds.
            param.put("lightIntensity", "100");

            try {
                String res = HttpUtil.sendPost(WebUrlConfig.URL_EDIT_SMARTCLOCK, param);

                LogUtil.showMsg(TAG + " editClock res:" + res + ",weekday:" + clock.getWeekRepeat());

                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    int status = json.optInt("status");
                    // Success needs a non-null reply whose status is 0. optInt also returns 0 when
                    // status is missing, so a reply without status counts as success.
                    isSuccess = status == 0;
                    if (isSuccess) {
                        JSONObject data = json.optJSONObject("data");
                        // The server's seqid is written into this same clock object, so the copy
                        // saved in onPostExecute carries it.
                        clock.id = data.optInt("seqid");
                    }
                }
            } catch (MalformedURLException e) {
                // Network and parse errors are only printed, and the task returns false.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return isSuccess;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The clock is saved locally whatever the result. The need-sync flag below then
            // records whether the server accepted it.
            saveClock2Local(clock);

            if (result) {
                setConfigNeedSync(false);
            } else {
                setConfigNeedSync(true);
            }

            if (callBack != null) {
                // The callback gets 0 with the updated clock on success, or -1 with an empty
                // string on failure.
                callBack.sleepCallBack(result ? 0 : -1, result ? clock : "");
            }
        }
    }

    private static class DelClockTask extends AsyncTask<Void, Void, Boolean> {
        private long clockId;
        private SleepCallBack callBack;
        private Context context;

        public DelClockTask(Context context, long clockId, SleepCallBack callBack) {
            this.context = context;
            this.clockId = clockId;
            this.callBack = callBack;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request. When offline, it reports -1 with the
            // not-connected text and cancels the task. AsyncTask then calls onCancelled instead of
            // onPostExecute, so local storage is left unchanged.
            if (!NetWorkUtil.isNetworkConnected(context)) {
                if (callBack != null) {
                    callBack.sleepCallBack(-1, context.getString(R.string.not_connect_internet));
                }
                cancel(true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isSuccess = false;
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("seqid", String.valueOf(clockId));

            try {
                String res = HttpUtil.sendPost(WebUrlConfig.URL_DELETE_SMARTCLOCK, param);
                LogUtil.showMsg(TAG + " delClock res:" + res);

                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    int status = json.optInt("status");
                    // Only a status of 0 counts as deleted.
                    isSuccess = status == 0;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return isSuccess;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The local clock JSON is cleared whether or not the server delete worked. On failure
            // the id is kept and the flag is raised; on success the id becomes 0 and the flag
            // false.
            setConfigNeedSync(!result);
            clearLocalClock();
            if (!result) {
                saveClockId2Local(clockId);
            } else {
                saveClockId2Local(0);
            }

            if (callBack != null) {
                // No data object is passed, only 0 for success or -1 for failure.
                callBack.sleepCallBack(result ? 0 : -1, null);
            }
        }
    }
}
