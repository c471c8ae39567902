package com.pelrerex.pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrerex.pro.ui.Login2Activity;
import com.pelrerex.pro.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * The app's JPush receiver. A received message tells the open screens that new messages wait; an
 * opened notification starts the login screen with the push's type and page, which it passes on
 * to the main screen.
 */
public class JPushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			context.sendBroadcast(new Intent(Constants.BROCAST_GET_NEW_MESSAGE));
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			try {
				JSONObject extra = new JSONObject(intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
				Intent login = new Intent(context, Login2Activity.class);
				login.putExtra(Constants.PUSH_EXTRA_TYPE, extra.optString(Constants.PUSH_EXTRA_TYPE));
				login.putExtra(Constants.PUSH_EXTRA_PAGE, extra.optString(Constants.PUSH_EXTRA_PAGE));
				login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(login);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
