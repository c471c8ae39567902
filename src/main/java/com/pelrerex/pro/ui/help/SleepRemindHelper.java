/*
 * Keeps the current user's sleep reminder in the "app" shared preferences, uploads it to the
 * server and schedules it with AlarmManager. saveConfig2Server runs SaveConfigTask off the main
 * thread. After the upload, onPostExecute saves the config locally whatever the result, marks it
 * as needing sync only on failure, and then reports to the callback. Every preference key is built
 * from GlobalInfo.userInfo.userId, read at call time, so each user has separate entries. setRemind
 * first cancels all eight reminder actions, so calling it again replaces the earlier alarms
 * instead of adding to them.
 */
package com.pelrerex.pro.ui.help;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class SleepRemindHelper {
	private static final String TAG=SleepRemindHelper.class.getSimpleName();
	
	/**
	 * Returns at once. The upload, the local save and the callback all happen later, and the
	 * callback runs on the main thread after the local save.
	 */
	public static void saveConfig2Server(BaseClock sleepRemind,SleepCallBack callback){
		new SaveConfigTask(sleepRemind,callback).execute();
	}
	
	public static void saveConfig2Local(BaseClock sleepRemind){
		SharedPreferences loginPref=SleepApplication.getInstance().getSharedPreferences("app",Context.MODE_PRIVATE);
		int userId=GlobalInfo.userInfo.userId;
		// commit() writes synchronously; for user 12 the key is "sleepRemind_12".
		loginPref.edit().putString("sleepRemind_"+userId, sleepRemind.getJson()).commit();
	}

	public static boolean isConfigNeedSync(){
		SharedPreferences loginPref=SleepApplication.getInstance().getSharedPreferences("app",Context.MODE_PRIVATE);
		int userId=GlobalInfo.userInfo.userId;
		// Defaults to false when the flag was never written, so a user without a failed upload
		// reports nothing pending.
		return loginPref.getBoolean("sleepRemind_"+userId+"_needSyc", false);
	}
	
	public static void setConfigNeedSync(boolean needSync){
		SharedPreferences loginPref=SleepApplication.getInstance().getSharedPreferences("app",Context.MODE_PRIVATE);
		int userId=GlobalInfo.userInfo.userId;
		// The key must match isConfigNeedSync exactly, including the "_needSyc" suffix.
		loginPref.edit().putBoolean("sleepRemind_"+userId+"_needSyc", needSync).commit();
	}
	
	public static BaseClock getLocalConfig(){
		SharedPreferences loginPref=SleepApplication.getInstance().getSharedPreferences("app",Context.MODE_PRIVATE);
		int userId=GlobalInfo.userInfo.userId;
		String str=loginPref.getString("sleepRemind_"+userId, null);
		// Stays null when nothing is stored, when the string is empty, or when parsing throws; the
		// JSONException is only printed.
		BaseClock remind=null;
		try {
			if(!TextUtils.isEmpty(str)){
				remind=JsonParser.parseSleepRemind(new JSONObject(str));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return remind;
	}
	
	/**
	 * 设置闹钟提醒
	 */
	public static void setRemind(Context context,BaseClock remind){
		AlarmManager alarmManager=(AlarmManager) context.getSystemService(context.ALARM_SERVICE);
		// Cancels actions sleepRemind_0 through sleepRemind_7. PendingIntents match on action and
		// component and ignore extras, so these cancel the alarms set below even though their hour
		// and minute extras differ.
		for(int i=0;i<8;i++){
			Intent intent = new Intent(context, SleepRemindReceiver.class);
			intent.setAction("sleepRemind_"+i);
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(sender);
		}
		// Any enable value other than 1 stops here, after the cancel loop, so disabling clears
		// every scheduled reminder.
		if(remind.enable!=1){//闹钟失效
			return;
		}
			Calendar calendar=Calendar.getInstance();
			int year= calendar.get(Calendar.YEAR);
			int month=calendar.get(Calendar.MONTH);
			int day=calendar.get(Calendar.DAY_OF_MONTH);
			// A positive getWeekRepeat() sets one weekly alarm for each marked day; otherwise a
			// single exact alarm is set.
			if(remind.getWeekRepeat()>0){
				// One week in milliseconds, 604,800,000; the long suffix keeps the product from
				// overflowing int.
				final long intervalMill=7*24*60*60*1000l;
				for(int i=0;i<7;i++){
					if(remind.repeat[i]==1){
						Calendar cal = Calendar.getInstance();
						cal.set(year, month, day, remind.hour, remind.minute, 0);
						// Index 0..5 maps to Calendar MONDAY..SATURDAY (2..7) and index 6 maps to
						// SUNDAY (1). If that day and time in the current week is now or already
						// past, the date moves forward 7 days. For example, on a Wednesday a
						// Monday 22:00 entry goes to next Monday.
						cal.set(Calendar.DAY_OF_WEEK, (i<6?i+2:1));
						if(cal.getTimeInMillis()<=System.currentTimeMillis()){
							cal.add(Calendar.DAY_OF_MONTH, 7);
						}
						
						Intent intent = new Intent(context, SleepRemindReceiver.class);
						intent.putExtra("hour", remind.hour);
						intent.putExtra("minute", remind.minute);
						// Actions sleepRemind_1..7 give each weekday its own PendingIntent. With a
						// shared action and request code 0, FLAG_UPDATE_CURRENT would reuse one
						// intent, and each day would overwrite the previous one.
						intent.setAction("sleepRemind_"+(i+1));
						PendingIntent sender= PendingIntent.getBroadcast(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
							alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), intervalMill, sender);
						}else{
							alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), intervalMill, sender);
						}
					}
				}
			}else{
				Calendar cal = Calendar.getInstance();
				cal.set(year, month, day, remind.hour, remind.minute, 0);
				// If today's time is already past, or equals now, the alarm moves to tomorrow. A
				// 22:30 reminder saved at 23:00 fires at 22:30 the next day.
				if(cal.getTimeInMillis()<=System.currentTimeMillis()){
					cal.add(Calendar.DAY_OF_MONTH, 1);
				}
				Intent intent = new Intent(context, SleepRemindReceiver.class);
				intent.putExtra("hour", remind.hour);
				intent.putExtra("minute", remind.minute);
				intent.setAction("sleepRemind_0");
				PendingIntent sender= PendingIntent.getBroadcast(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
				// From KitKat on, set() may be deferred and batched, so setExact keeps the one-off
				// reminder on time.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
				}else{
					alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
				}
			}
	}
	
	/**
	 * A successful result requires a non-null response that parses as JSON with status 0. Network
	 * and parse failures all return false.
	 */
	private static class SaveConfigTask extends AsyncTask<Void, Void, Boolean>{
		private BaseClock sleepRemind;
		private SleepCallBack callback;
		
		public SaveConfigTask(BaseClock sleepRemind,SleepCallBack callback){
			this.sleepRemind=sleepRemind;
			this.callback=callback;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			HashMap<String, String> args=new HashMap<String, String>();
			args.put("flag", String.valueOf(sleepRemind.enable));
			args.put("weekday", String.valueOf(sleepRemind.getWeekRepeat()));
			args.put("hour", String.valueOf(sleepRemind.hour));
			args.put("minute", String.valueOf(sleepRemind.minute));
			try {
				String res=HttpUtil.sendPost(WebUrlConfig.URL_SET_SLEEP_REMIND_CONFIG, args);
				LogUtil.showMsg(TAG+" setSleepRemind res:"+res+",repeat:"+sleepRemind.getWeekRepeat());
				if(res!=null){
					JSONObject json=new JSONObject(res);
					// optInt yields 0 when "status" is absent, so such a response counts as
					// success.
					int status=json.optInt("status");
					if(status==0){
						return true;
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
			// The local copy is always updated. The need-sync flag records whether the server
			// still lacks this version.
			saveConfig2Local(sleepRemind);
			if(result){
				setConfigNeedSync(false);
			}else{
				setConfigNeedSync(true);	
			}
			if(callback!=null){
				// The callback gets 0 on success and -1 on failure, with null as its second
				// argument.
				callback.sleepCallBack(result?0:-1, null);
			}
		}
	}
}
