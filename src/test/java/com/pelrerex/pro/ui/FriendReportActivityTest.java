package com.pelrerex.pro.ui;

import static com.pelrerex.pro.Accounts.next;
import static com.pelrerex.pro.Accounts.register;
import static com.pelrerex.pro.Accounts.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrerex.pro.Cloud;
import com.pelrerex.pro.Social;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.utils.GlobalInfo;
import com.zendario.pelrerex.R;

/** A followed friend's reports, and the about-friend screen (remark name, unfollow). */
@RunWith(RobolectricTestRunner.class)
public class FriendReportActivityTest {
	private String me, ann;
	private int annId;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		me = register("secret1");
		ann = register("secret1");
		Social.friends(me, ann);
		annId = Social.as(ann).getJSONObject("user").getInt("userId");
		Cloud.upload(ann, "secret1", Cloud.nights(annId, 2));
		Social.login(me);
	}

	private Intent friend() {
		return new Intent(RuntimeEnvironment.getApplication(), FriendReportActivity.class).putExtra("userId", annId);
	}

	@Test
	public void theFriendsNightsAreDownloadedThenEachReportOpens() throws Exception {
		FriendReportActivity a = Robolectric.buildActivity(FriendReportActivity.class, friend()).setup().get();
		assertEquals(annId, SleepApplication.getInstance().getCurrentUserMemberID());
		Intent down = next(5000);
		assertEquals(DownHistoryActivity.class.getName(), down.getComponent().getClassName());
		assertEquals(1, down.getByteExtra(DownHistoryActivity.LabelGoWhere, (byte) 0));
		int[] ids = { R.id.day_report, R.id.week_report, R.id.month_report };
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			Intent report = shadowOf(a).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), report.getComponent().getClassName());
			assertEquals(i + 1, report.getByteExtra("FriendReport", (byte) 0));
		}
		a.findViewById(R.id.iv_left).performClick();
		assertEquals(GlobalInfo.userInfo.userId, SleepApplication.getInstance().getCurrentUserMemberID());
	}

	@Test
	public void aboutFriendSavesTheRemarkNameAndUnfollows() throws Exception {
		AboutFriendActivity a = Robolectric.buildActivity(AboutFriendActivity.class, friend()).setup().get();
		((EditText) a.findViewById(R.id.et_remark)).setText("Annie & co");
		a.findViewById(R.id.btn_save).performClick();
		assertEquals("Saved", tip(5000));
		assertEquals("About Annie & co", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(1001, shadowOf(a).getResultCode());
		JSONObject saved = Social.as(me).getJSONArray("friends").getJSONObject(0);
		assertEquals("Annie & co", saved.getString("remarkName"));
		assertTrue(a.getSharedPreferences("user", Context.MODE_PRIVATE).getString("friends", "").contains("Annie"));

		a.findViewById(R.id.btn_cancel_attention).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(Stubs.idle(8000, a::isFinishing));
		assertEquals(1002, shadowOf(a).getResultCode());
		assertEquals(0, GlobalInfo.friends.size());
		assertEquals(0, Social.as(me).getJSONArray("friends").length());
	}
}
