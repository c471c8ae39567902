/*
 * Handles the broadcasts scheduled by SleepRemindHelper. It reads the hour and minute extras,
 * formats them for the device's 24- or 12-hour setting and language, and posts a notification that
 * uses a custom RemoteViews layout. Tapping the notification or its layout opens SplashActivity
 * with the extra from=notification. The fixed notification id 1 makes each reminder replace one
 * still showing.
 */
package com.pelrerex.pro.ui.help;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.ui.SplashActivity;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SleepRemindReceiver extends BroadcastReceiver{
	private String TAG=SleepRemindReceiver.class.getSimpleName();
	

	@Override
	public void onReceive(Context context, Intent data) {
		LogUtil.logE("Hello"+data.getAction());
		String action=data.getAction();
		// getByteExtra returns the default 0 when an extra is missing or not stored as a byte, so
		// the shown time would become 00:00.
		byte hour=data.getByteExtra("hour", (byte)0);
		byte minute=data.getByteExtra("minute", (byte)0);
		Calendar calendar=Calendar.getInstance();
		// The current system time is used only in the log line below.
		String sysTime=StringUtil.DF_2.format(calendar.get(Calendar.HOUR_OF_DAY))+":"+StringUtil.DF_2.format(calendar.get(Calendar.MINUTE));
		String uTime;
		
		//判断系统24小时制还是12小时制
		if(DateFormat.is24HourFormat(context)){//24小时制
			uTime=StringUtil.DF_2.format(hour)+":"+StringUtil.DF_2.format(minute);
		}else{//12小时制
			String timeUnit;
			if(TimeUtill.isAM(hour, minute)){//am
				timeUnit=context.getString(R.string.am);
			}else{
				timeUnit=context.getString(R.string.pm);
			}
			
			// Chinese output puts the AM/PM marker before the time; other languages put it after.
			if(SleepUtil.isChinese(context)){//中文
				uTime=timeUnit+" "+TimeUtill.getHour12(hour)+":"+StringUtil.DF_2.format(minute);
				LogCustom.e("pz", "-----onReceive---1--uTime: "+uTime);
			}else{
				uTime=TimeUtill.getHour12(hour)+":"+StringUtil.DF_2.format(minute)+" "+timeUnit;
				LogCustom.e("pz", "-----onReceive---2--uTime: "+uTime);
			}
		}
		
		String title=context.getString(R.string.notify_sleep_remind_title);
		String msg=context.getString(R.string.notify_sleep_remind_msg,uTime);
		LogUtil.showMsg(TAG+" onReceive---------systime:"+sysTime+",utime:"+uTime+",action:"+action);
		//创建一个Notification
		android.app.Notification.Builder builder=new android.app.Notification.Builder(context);		
		builder.setContentTitle(title).setContentText(msg).setSmallIcon(com.renledex.socket.R.drawable.ic_launcher).build();
		
		Intent intent=new Intent(context,SplashActivity.class);
		intent.putExtra("from", "notification");
		// Request code 0 with FLAG_UPDATE_CURRENT means every reminder reuses one PendingIntent
		// and refreshes its extras.
		PendingIntent contentIntent=PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		RemoteViews view_custom=new RemoteViews(context.getPackageName(),R.layout.view_custom);
		view_custom.setImageViewResource(R.id.custom_icon, com.renledex.socket.R.drawable.ic_launcher);
		Date date=new Date();
		// Shows the time the broadcast arrived, not the reminder time.
		SimpleDateFormat format=new SimpleDateFormat("MM-dd HH:mm");
		String time=format.format(date);
		view_custom.setTextViewText(R.id.tv_custom_time, time);
		view_custom.setTextViewText(R.id.tv_custom_title, title);
		view_custom.setTextViewText(R.id.tv_custom_content, msg);
		// Clicking the root of the custom layout opens the same activity as tapping the
		// notification.
		view_custom.setOnClickPendingIntent(R.id.remote_container, contentIntent);
		
		Notification.Builder mNotifyBuilder = new Notification.Builder(context);
		mNotifyBuilder.setContent(view_custom);		
		mNotifyBuilder.setContentTitle(title).setContentText(msg).setSmallIcon(com.renledex.socket.R.drawable.ic_launcher);
		mNotifyBuilder.setContentIntent(contentIntent);
		mNotifyBuilder.setWhen(System.currentTimeMillis());
		mNotifyBuilder.setAutoCancel(true);
		mNotifyBuilder.setDefaults(Notification.DEFAULT_SOUND);
		Notification foregroundNote = mNotifyBuilder.build();
		// Assigning bigContentView also makes the expanded notification use the custom layout.
		foregroundNote.bigContentView = view_custom;
		NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyManager.notify(1, foregroundNote);
	}
}
