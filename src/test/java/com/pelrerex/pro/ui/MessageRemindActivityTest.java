package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.view.View;

import com.pelrerex.pro.view.SlipButton;
import com.zendario.pelrerex.R;

/** The message reminder switches, from the account screen. */
@RunWith(RobolectricTestRunner.class)
public class MessageRemindActivityTest {

	@Test
	public void newMessagesSwitchesBothKindsAndGoesOffWithTheLastOne() {
		AccountManageActivity account = Robolectric.buildActivity(AccountManageActivity.class).setup().get();
		account.findViewById(R.id.tv_message_remind).performClick();
		MessageRemindActivity a = Robolectric.buildActivity(MessageRemindActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
		SlipButton all = (SlipButton) a.findViewById(R.id.receive_new_msg), advice = (SlipButton) a.findViewById(R.id.sleep_advise),
				notice = (SlipButton) a.findViewById(R.id.sys_notice);
		all.setChecked(true);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_body).getVisibility());
		assertTrue(advice.isChecked() && notice.isChecked());
		advice.setChecked(false);
		assertTrue(all.isChecked());
		notice.setChecked(false);
		assertFalse(all.isChecked());
		assertEquals(View.GONE, a.findViewById(R.id.layout_body).getVisibility());
	}
}
