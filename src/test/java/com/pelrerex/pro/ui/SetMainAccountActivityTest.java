package com.pelrerex.pro.ui;

import static com.pelrerex.pro.Accounts.next;
import static com.pelrerex.pro.Accounts.post;
import static com.pelrerex.pro.Accounts.register;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.zendario.pelrerex.R;

/** An account holding several legacy members chooses which member is the account. */
@RunWith(RobolectricTestRunner.class)
public class SetMainAccountActivityTest {

	@Test
	public void theChosenMemberBecomesTheAccount() throws Exception {
		Stubs.start();
		String email = register("secret1");
		post(WebUrlConfig.URL_CREATE_MEMBER, "nickname", "Kid", "gender", "1", "birthday", "2010-01-01 00:00:00", "height", "140", "weight", "35");
		post(WebUrlConfig.URL_CREATE_MEMBER, "nickname", "Gran", "gender", "2", "birthday", "1950-01-01 00:00:00", "height", "155", "weight", "60");

		Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_email)).setText(email);
		((EditText) login.findViewById(R.id.et_login_pwd)).setText("secret1");
		login.findViewById(R.id.btn_login).performClick();
		Intent choose = next(10000);
		assertEquals(SetMainAccountActivity.class.getName(), choose.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		ArrayList<UserInfo> members = (ArrayList<UserInfo>) choose.getSerializableExtra("members");
		assertEquals(3, members.size());

		SetMainAccountActivity a = Robolectric.buildActivity(SetMainAccountActivity.class, choose).setup().get();
		ListView list = (ListView) a.findViewById(R.id.list);
		list.performItemClick(list.getChildAt(1), 1, 0);
		a.findViewById(R.id.btn_ok).performClick();
		assertEquals(DownHistoryActivity.class.getName(), next(10000).getComponent().getClassName());
		assertEquals("Kid", GlobalInfo.userInfo.nickname);

		HttpUtil.clearCookie();
		JSONObject data = (JSONObject) post(WebUrlConfig.URL_LOGIN, "username", email, "password", "secret1");
		assertEquals("Kid", data.getJSONObject("user").getString("nickname"));
		assertEquals(email, data.getJSONObject("user").getString("email"));
		assertEquals(2, data.getJSONArray("members").length());
	}
}
