package com.pelrerex.pro.receiver;

import static com.pelrerex.pro.Accounts.next;
import static com.pelrerex.pro.Accounts.register;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.pelrerex.pro.Social;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.ui.Login2Activity;
import com.pelrerex.pro.ui.MainActivity;
import com.zendario.pelrerex.R;

import cn.jpush.android.api.JPushInterface;

/** A push lights the drawer's bell, and its opened notification logs in to the message center. */
@RunWith(RobolectricTestRunner.class)
public class JPushReceiverTest {

	@Test
	public void aPushLightsTheBellAndItsNotificationOpensTheMessageCenter() throws Exception {
		Stubs.start();
		MainActivity hub = Robolectric.buildActivity(MainActivity.class, Social.login(register("secret1"))).setup().visible().get();
		Context app = hub.getApplicationContext();
		Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"extra_type\":\"0\",\"extra_page\":\"2\"}");
		app.sendBroadcast(push);
		Stubs.idle(300, null);
		assertEquals(R.drawable.selector_icon_notice, shadowOf(hub.findViewById(R.id.btn_notice).getBackground()).getCreatedFromResId());

		app.sendBroadcast(push.setAction(JPushInterface.ACTION_NOTIFICATION_OPENED));
		Stubs.idle(300, null);
		Robolectric.buildActivity(Login2Activity.class, next(1000)).setup();
		MainActivity a = Robolectric.buildActivity(MainActivity.class, next(10000)).setup().visible().get();
		assertEquals(a.getString(R.string.title_message_center), ((TextView) a.findViewById(R.id.tv_main_title)).getText().toString());
	}
}
