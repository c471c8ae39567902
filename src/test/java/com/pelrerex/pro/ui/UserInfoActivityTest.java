package com.pelrerex.pro.ui;

import static com.pelrerex.pro.Accounts.next;
import static com.pelrerex.pro.Accounts.post;
import static com.pelrerex.pro.Accounts.register;
import static com.pelrerex.pro.Accounts.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrerex.pro.PhotoSteps;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.zendario.pelrerex.R;

/** Edit the profile and the avatar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfoActivityTest {
	private String email;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		email = register("secret1");
		post(WebUrlConfig.URL_EDIT_USERINFO, "gender", "1", "birthday", "1990-05-01 00:00:00", "height", "180", "weight", "80");
		GlobalInfo.setCurrentUserInfo(JsonParser.parseUserInfo(login().getJSONObject("user")));
	}

	private JSONObject login() throws Exception {
		HttpUtil.clearCookie();
		return (JSONObject) post(WebUrlConfig.URL_LOGIN, "username", email, "password", "secret1");
	}

	private UserInfoActivity open() throws InterruptedException {
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class, new Intent().putExtra("from", "userInfo")).setup().get();
		Stubs.idle(1000, null);
		return a;
	}

	private static void ok() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void savesTheEditedFieldsAndANewAvatar() throws Exception {
		UserInfoActivity a = open();
		((EditText) a.findViewById(R.id.et_name)).setText("Ann B");
		a.findViewById(R.id.layout_sex).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rb_female).performClick();
		a.findViewById(R.id.layout_weight).performClick();
		((android.widget.RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rb_imperial)).setChecked(true);
		ok();
		assertEquals("176", ((TextView) a.findViewById(R.id.tv_weight)).getText().toString());

		a.findViewById(R.id.iv_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.albums).performClick();
		assertTrue(PhotoSteps.answer(a, "gallery"));
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		ImageCropActivity c = Robolectric.buildActivity(ImageCropActivity.class, crop).setup().get();
		c.findViewById(R.id.btn_ok).performClick();
		shadowOf(a).receiveResult(crop, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());

		a.findViewById(R.id.iv_right).performClick();
		assertEquals(a.getString(R.string.save_data_success), tip(10000));
		JSONObject user = login().getJSONObject("user");
		assertEquals("Ann B", user.getString("nickname"));
		assertEquals(2, user.getInt("gender"));
		assertEquals(80, user.getInt("weight"));
		HttpURLConnection avatar = (HttpURLConnection) new URL(user.getString("avatar")).openConnection();
		assertEquals("image/jpeg", avatar.getContentType());
		assertEquals(2, ((JSONObject) post(WebUrlConfig.URL_GET_USER_EXT_INFO)).getInt("weightType"));
	}

	@Test
	public void checksTheFieldsAndFollowsTheServersUnits() throws Exception {
		post(WebUrlConfig.URL_EDIT_USER_EXT_INFO, "heightType", "2");
		UserInfoActivity a = open();
		assertEquals("5'11\"", ((TextView) a.findViewById(R.id.tv_height)).getText().toString());

		((EditText) a.findViewById(R.id.et_name)).setText("");
		a.findViewById(R.id.iv_right).performClick();
		assertEquals(a.getString(R.string.userinfo_name_empty), tip(3000));
		((EditText) a.findViewById(R.id.et_name)).setText("A name far too long");
		a.findViewById(R.id.iv_right).performClick();
		assertEquals(a.getString(R.string.userinfo_nickname_more_than_16), tip(3000));
		assertTrue(next(500) == null);
	}
}
