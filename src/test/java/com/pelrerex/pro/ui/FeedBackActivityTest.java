package com.pelrerex.pro.ui;

import static com.pelrerex.pro.Accounts.register;
import static com.pelrerex.pro.Accounts.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.widget.EditText;

import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.utils.GlobalInfo;
import com.zendario.pelrerex.R;

/** Feedback, an e-mail address and a message, sent to the web stub. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {
	private String me;
	private FeedBackActivity a;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		me = register("secret1");
		GlobalInfo.userInfo.email = me;
		a = Robolectric.buildActivity(FeedBackActivity.class).setup().visible().get();
	}

	private void send(String message) {
		((EditText) a.findViewById(R.id.message)).setText(message);
		a.findViewById(R.id.send).performClick();
	}

	@Test
	public void theMessageReachesTheServerAsTyped() throws Exception {
		assertEquals(me, ((EditText) a.findViewById(R.id.email)).getText().toString());
		int before = Stubs.web.feedback.size();
		send("Alarm rang late & twice: 100% sure");
		assertEquals("Thank you for your feedback", tip(5000));
		assertTrue(Stubs.idle(3000, a::isFinishing));
		assertEquals(GlobalInfo.languageAssign + "|" + me + "|Alarm rang late & twice: 100% sure", Stubs.web.feedback.get(before));
	}

	@Test
	public void nothingIsSentWithoutAMessageOrAValidAddress() throws Exception {
		int before = Stubs.web.feedback.size();
		send("");
		assertEquals("Please write your feedback", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.email)).setText("me.example.com");
		send("Hello");
		assertEquals("This is not a valid e-mail address", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.iv_left).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		assertTrue(a.isFinishing());
		assertEquals(before, Stubs.web.feedback.size());
	}
}
