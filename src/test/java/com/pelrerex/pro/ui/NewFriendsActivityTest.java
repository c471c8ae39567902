package com.pelrerex.pro.ui;

import static com.pelrerex.pro.Accounts.post;
import static com.pelrerex.pro.Accounts.register;
import static com.pelrerex.pro.Accounts.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrerex.pro.Social;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.GlobalInfo;
import com.zendario.pelrerex.R;

/** The requests of users who want to follow this account, agreed to or ignored. */
@RunWith(RobolectricTestRunner.class)
public class NewFriendsActivityTest {
	private String me, ann, bob;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		me = register("secret1");
		ann = register("secret1");
		bob = register("secret1");
		Social.follow(ann, me);
		Social.follow(bob, me);
		Social.login(me);
	}

	private ListView open() throws InterruptedException {
		NewFriendsActivity a = Robolectric.buildActivity(NewFriendsActivity.class).setup().visible().get();
		final ListView lv = (ListView) a.findViewById(R.id.list);
		Stubs.idle(10000, () -> lv.getChildCount() == 2);
		return lv;
	}

	@Test
	public void agreeingLetsTheRequesterFollowAndIgnoringDoesNot() throws Exception {
		assertEquals(true, GlobalInfo.mHaveNewFriendRequest);
		ListView lv = open();
		assertFalse(GlobalInfo.mHaveNewFriendRequest);
		View annRow = row(lv, ann), bobRow = row(lv, bob);
		annRow.findViewById(R.id.btn_agree).performClick();
		Stubs.idle(5000, () -> annRow.findViewById(R.id.tv_state).getVisibility() == View.VISIBLE);
		bobRow.findViewById(R.id.btn_ignore).performClick();
		Stubs.idle(5000, () -> bobRow.findViewById(R.id.tv_state).getVisibility() == View.VISIBLE);
		assertEquals("Agreed", ((TextView) annRow.findViewById(R.id.tv_state)).getText().toString());
		assertEquals("Ignored", ((TextView) bobRow.findViewById(R.id.tv_state)).getText().toString());
		assertEquals(View.GONE, annRow.findViewById(R.id.btn_agree).getVisibility());

		assertEquals(0, ((JSONArray) post(WebUrlConfig.URL_FRIEND_REQUEST)).length());
		JSONArray annFriends = Social.as(ann).getJSONArray("friends");
		assertEquals(1, annFriends.length());
		assertEquals(me, annFriends.getJSONObject(0).getString("email"));
		assertEquals(0, Social.as(bob).getJSONArray("friends").length());
	}

	@Test
	public void aRequestWithdrawnMeanwhileShowsTheServersMessage() throws Exception {
		ListView lv = open();
		int annId = Social.as(ann).getJSONObject("user").getInt("userId");
		Social.as(me);
		post(WebUrlConfig.URL_IGNORE_REQUEST, "friendUserId", "" + annId);
		row(lv, ann).findViewById(R.id.btn_agree).performClick();
		assertEquals("No such request", tip(5000));
		assertEquals(View.VISIBLE, row(lv, ann).findViewById(R.id.btn_agree).getVisibility());
	}

	private static View row(ListView lv, String email) {
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (email.equals(((TextView) lv.getChildAt(i).findViewById(R.id.tv_email)).getText().toString())) {
				return lv.getChildAt(i);
			}
		}
		throw new AssertionError("no row for " + email);
	}
}
