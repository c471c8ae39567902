package com.pelrerex.pro.ui.help;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.pelrerex.pro.utils.LogUtil;

/**
 * Notification listener that only logs posted and removed notifications. It also records in the
 * "config" preferences whether the service is running, under "isNotificationServiceOpen".
 */
public class NotificationService extends NotificationListenerService {
	private static final String TAG=NotificationService.class.getSimpleName();
	
	private SharedPreferences preferences;
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		String pck = sbn.getPackageName();
	    Notification notification = sbn.getNotification();
	    StringBuilder info=new StringBuilder();
	    StringBuilder content=new StringBuilder();
	    // actions is null for notifications without action buttons, so the loop is guarded.
	    if (notification.actions != null) {
	    	for (Notification.Action action : notification.actions) {
	    		 info.append("action title:"+action.title+" ");
	    		 content.append(action.title);
	         }
	    }
	    
	    String tickerText = null;
	    if (notification.tickerText != null) {
	    	tickerText=notification.tickerText.toString();
	    }
	    
	    Bundle extras = notification.extras;
	    // Any of these extras may be absent. Missing values appear as "null" in the logged text.
	    String notificationTitle = extras.getString(Notification.EXTRA_TITLE);
	    CharSequence notificationText =extras.getCharSequence(Notification.EXTRA_TEXT);
	    CharSequence notificationSubText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
	    
	    info.append("tickerText:"+tickerText+" ");
        info.append("notificationTitle:" + notificationTitle+" ");
        info.append("notificationText:" + notificationText+" ");
        info.append("notificationSubText:" + notificationSubText+" ");
        LogUtil.showMsg(TAG+" onNotificationPosted notification:"+(notification==null)+" packageName:"+pck
        		+" info:"+info);
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		String pck = sbn.getPackageName();
	    Notification notification = sbn.getNotification();
	    StringBuilder info=new StringBuilder();
	    	    
	    if (notification.actions != null) {
	    	for (Notification.Action action : notification.actions) {
	    		 info.append("action title:"+action.title+" ");
	         }
	    }
	    
	    String tickerText = null;
	    if (notification.tickerText != null) {
	    	tickerText=notification.tickerText.toString();
	    }
	    
	    Bundle extras = notification.extras;
	    String notificationTitle = extras.getString(Notification.EXTRA_TITLE);
	    CharSequence notificationText =extras.getCharSequence(Notification.EXTRA_TEXT);
	    CharSequence notificationSubText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
	    
	    info.append("tickerText:"+tickerText+" ");
        info.append("notificationTitle:" + notificationTitle+" ");
        info.append("notificationText:" + notificationText+" ");
        info.append("notificationSubText:" + notificationSubText+" ");
        LogUtil.showMsg(TAG+" onNotificationRemoved notification:"+(notification==null)+" packageName:"+pck
        		+" info:"+info);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.showMsg(TAG+" onCreate---------");
		preferences=getSharedPreferences("config", Context.MODE_PRIVATE);
		// commit writes synchronously, so the flag is stored before onCreate returns.
		preferences.edit().putBoolean("isNotificationServiceOpen", true).commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.showMsg(TAG+" onDestroy---------");
		// preferences was set in onCreate, which runs before onDestroy, so it is non-null here.
		preferences.edit().putBoolean("isNotificationServiceOpen", false).commit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.showMsg(TAG+" onStartCommand---------");
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}
	
}
