package com.pelrerex.pro.ui;

import static com.pelrerex.pro.Accounts.next;
import static com.pelrerex.pro.Accounts.post;
import static com.pelrerex.pro.Accounts.register;
import static com.pelrerex.pro.Accounts.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrerex.pro.Social;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.GlobalInfo;
import com.zendario.pelrerex.R;

/** Find a user by e-mail, then follow (a request) or unfollow. */
@RunWith(RobolectricTestRunner.class)
public class SearchFriendActivityTest {
	private String me, ann;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		me = register("secret1");
		ann = register("secret1");
		post(WebUrlConfig.URL_BIND_DEVICE, "deviceType", "2", "deviceId", "N1-" + Long.toString(System.nanoTime() % 10000000000L, 36).toUpperCase(), "deviceName", "Nox", "macAddr", "");
	}

	private Intent search(String email) throws InterruptedException {
		return search(email, 5000);
	}

	private Intent search(String email, long ms) throws InterruptedException {
		SearchFriendActivity a = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_account)).setText(email);
		a.findViewById(R.id.iv_search).performClick();
		return next(ms);
	}

	private FriendDetailActivity detail(Intent found) {
		return Robolectric.buildActivity(FriendDetailActivity.class, found).setup().visible().get();
	}

	@Test
	public void searchShowsTheUserAndFollowSendsARequest() throws Exception {
		Social.login(me);
		FriendDetailActivity d = detail(search(ann));
		assertEquals(ann.split("@")[0], ((TextView) d.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("Nox", ((TextView) d.findViewById(R.id.tv_device)).getText().toString());
		assertEquals("Follow", ((TextView) d.findViewById(R.id.btn_attention)).getText().toString());
		d.findViewById(R.id.btn_attention).performClick();
		Stubs.idle(5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(d.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertEquals(1, Social.as(ann).getInt("unReadFriendRequest"));
	}

	@Test
	public void unfollowingAFriendDropsItFromTheSavedFriends() throws Exception {
		Social.friends(me, ann);
		Social.login(me);
		assertEquals(1, GlobalInfo.friends.size());
		FriendDetailActivity d = detail(search(ann));
		assertEquals("Unfollow", ((TextView) d.findViewById(R.id.btn_attention)).getText().toString());
		d.findViewById(R.id.btn_attention).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(Stubs.idle(8000, d::isFinishing));
		assertEquals(0, GlobalInfo.friends.size());
		assertEquals("", d.getSharedPreferences("user", Context.MODE_PRIVATE).getString("friends", null));
		assertEquals(0, Social.as(me).getJSONArray("friends").length());
	}

	@Test
	public void searchChecksTheAddressFirst() throws Exception {
		Social.login(me);
		assertNull(search("", 0));
		assertEquals("Please enter your e-mail address", tip(1000));
		assertNull(search("ann.example.com", 0));
		assertEquals("This is not a valid e-mail address", tip(1000));
		assertNull(search(me, 0));
		assertEquals("This is your own e-mail address", tip(1000));
		assertNull(search("nobody" + System.nanoTime() + "@example.com", 0));
		assertEquals("No user with this e-mail", tip(5000));
	}
}
