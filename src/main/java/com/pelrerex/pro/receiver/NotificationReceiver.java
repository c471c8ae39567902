/*
 * Handles a notification tap by checking whether the app process for a fixed package name is
 * alive. It then either brings up MainActivity or starts that package's launch intent, and finally
 * clears the notifications.
 */
package com.pelrerex.pro.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.utils.SystemUtils;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 程序在运行时打开主界面，否则重新启动程序
        boolean isAlive =  SystemUtils.isAppAlive(context,"com.zendario.pelrerex");
        if(isAlive) {
            Intent intents=new Intent(context,MainActivity.class);
            // NEW_TASK is required because the activity is started from a receiver context, not
            // from an activity.
            intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intents);
        } else {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.zendario.pelrerex");
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(launchIntent);
        }
        // cancelAll removes every notification this app has posted, not only the one that was
        // tapped.
        NotificationManager  mNotificationManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }
}
