package com.pelrerex.pro.ui;

import static com.pelrerex.pro.Accounts.post;
import static com.pelrerex.pro.Accounts.register;
import static com.pelrerex.pro.Accounts.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.pelrerex.pro.Social;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.GlobalInfo;
import com.zendario.pelrerex.R;

/** A family member of the account gets an account of its own, or is deleted. */
@RunWith(RobolectricTestRunner.class)
public class RegistMemberActivityTest {
	private String me;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		me = register("secret1");
		int id = Social.as(me).getJSONObject("user").getInt("userId");
		post(WebUrlConfig.URL_CREATE_MEMBER, "nickname", "Kid", "gender", "1", "birthday", "2010-01-01 00:00:00", "height", "140", "weight", "35");
		post(WebUrlConfig.URL_CREATE_MEMBER, "nickname", "Gran", "gender", "2", "birthday", "1950-01-01 00:00:00", "height", "155", "weight", "60");
		post(WebUrlConfig.URL_SET_MAINACCOUNT, "username", me, "memberId", "" + id);
		Social.login(me);
	}

	private RegistMemberActivity open(String nickname) {
		UserInfo member = null;
		for (UserInfo m : GlobalInfo.members) {
			if (m.nickname.equals(nickname)) {
				member = m;
			}
		}
		assertEquals(2, member.userGroup);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), RegistMemberActivity.class).putExtra("user", member);
		return Robolectric.buildActivity(RegistMemberActivity.class, in).setup().visible().get();
	}

	private static void type(Activity a, String email, String pwd, String confirm) {
		((EditText) a.findViewById(R.id.et_account)).setText(email);
		((EditText) a.findViewById(R.id.et_pwd)).setText(pwd);
		((EditText) a.findViewById(R.id.et_confirm_pwd)).setText(confirm);
		a.findViewById(R.id.btn_regist).performClick();
	}

	@Test
	public void theMemberGetsItsOwnAccountAndLeavesTheFamily() throws Exception {
		RegistMemberActivity a = open("Kid");
		String kid = "kid" + System.nanoTime() + "@example.com";
		type(a, kid, "secret1", "secret1");
		assertEquals("The member now has an account of its own", tip(5000));
		assertTrue(Stubs.idle(3000, a::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(1, GlobalInfo.members.size());
		assertFalse(a.getSharedPreferences("user", Context.MODE_PRIVATE).getString("members", "").contains("Kid"));

		JSONObject kidLogin = Social.as(kid);
		assertEquals("Kid", kidLogin.getJSONObject("user").getString("nickname"));
		assertFalse(kidLogin.getBoolean("fistLogin2"));
		assertEquals(1, Social.as(me).getJSONArray("members").length());
	}

	@Test
	public void deletingAMemberAsksFirst() throws Exception {
		RegistMemberActivity a = open("Gran");
		a.findViewById(R.id.btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertEquals("Member deleted", tip(5000));
		assertTrue(Stubs.idle(3000, a::isFinishing));
		assertEquals("Kid", Social.as(me).getJSONArray("members").getJSONObject(0).getString("nickname"));
		assertEquals(1, GlobalInfo.members.size());
	}

	@Test
	public void theFormIsCheckedHereAndTheAddressByTheServer() throws Exception {
		RegistMemberActivity a = open("Kid");
		type(a, "kid.example.com", "secret1", "secret1");
		assertEquals("This is not a valid e-mail address", tip(1000));
		type(a, "kid@example.com", "secret1", "secret2");
		assertEquals("The two passwords differ", tip(1000));
		type(a, me, "secret1", "secret1");
		assertEquals("This e-mail is already registered", tip(5000));
		assertFalse(a.isFinishing());
		assertEquals(2, GlobalInfo.members.size());
	}
}
