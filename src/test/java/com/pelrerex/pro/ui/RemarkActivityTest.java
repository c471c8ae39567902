package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrerex.pro.Cloud;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.RemarkBean;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.RemarkBeanDao;
import com.pelrerex.pro.dao.RemarkTimePreference;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.zendario.pelrerex.R;

@RunWith(RobolectricTestRunner.class)
public class RemarkActivityTest {
	private static final int NIGHT = 1700000000;
	private int me;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		me = Cloud.account("remark" + System.nanoTime() + "@example.com");
	}

	@Test
	public void savesTagsAndTextLocallyAndUploads() throws Exception {
		RemarkActivity a = open();
		tap(a, "Drinking tea");
		tap(a, "Noise");
		((EditText) a.findViewById(R.id.et_remark_feel)).setText("Late dinner & a film");
		a.findViewById(R.id.btn_share).performClick();
		assertTrue(Stubs.idle(10000, a::isFinishing));
		RemarkBean saved = new RemarkBeanDao().queryByStartTime(NIGHT);
		assertEquals("[\"tooNoise\",\"drinkTea\"]", saved.getSystemRemark());
		assertEquals("Late dinner & a film", RemarkActivity.toURLDecoded(saved.getRemark()));
		assertEquals(NIGHT, new RemarkTimePreference(a).getInt("RemarkTime", me));
		Map<String, String> args = new HashMap<String, String>();
		args.put("memberId", "" + me);
		args.put("startTime", "0");
		args.put("endTime", "" + (NIGHT + 1));
		args.put("page", "1");
		JSONObject up = new JSONObject(HttpUtil.sendPost(WebUrlConfig.DOWNLOAD_Remark_URL, args)).getJSONObject("data").getJSONArray("recordList").getJSONObject(0);
		assertEquals(saved.getRemark(), up.getString("remark"));
		assertEquals(saved.getSystemRemark(), up.getString("systemRemark"));
	}

	@Test
	public void frenchNoiseTagIsStoredAsTooNoise() throws Exception {
		String lang = GlobalInfo.languageAssign;
		RuntimeEnvironment.setQualifiers("fr");
		GlobalInfo.languageAssign = SleepUtil.getLanguageFromAssign(RuntimeEnvironment.getApplication());
		try {
			RemarkActivity a = open();
			tap(a, "Bruit");
			a.findViewById(R.id.btn_share).performClick();
			assertTrue(Stubs.idle(10000, a::isFinishing));
			assertEquals("[\"tooNoise\"]", new RemarkBeanDao().queryByStartTime(NIGHT).getSystemRemark());
		} finally {
			GlobalInfo.languageAssign = lang;
		}
	}

	@Test
	public void backUnchangedSavesNothingAndMenSeeNoPeriodTag() throws Exception {
		GlobalInfo.userInfo.gender = 1;
		RemarkActivity a = open();
		GlobalInfo.userInfo.gender = 0;
		assertNull(find(a.getWindow().getDecorView(), "Menstrual cycle pains"));
		assertNotNull(find(open().getWindow().getDecorView(), "Menstrual cycle pains"));
		a.findViewById(R.id.btn_back).performClick();
		assertTrue(a.isFinishing());
		assertNull(new RemarkBeanDao().queryByStartTime(NIGHT).getRemark());
	}

	@Test
	public void failedUploadKeepsTheRemarkOnThePhone() throws Exception {
		String url = WebUrlConfig.UPLOAD_Remark_URL;
		try {
			WebUrlConfig.UPLOAD_Remark_URL = url + "/out";
			RemarkActivity a = open();
			tap(a, "Feeling sick");
			a.findViewById(R.id.btn_share).performClick();
			assertTrue(Stubs.idle(10000, () -> ShadowDialog.getLatestDialog() != null));
			assertFalse(a.isFinishing());
			assertEquals(1, new RemarkBeanDao().queryByState((byte) 1).size());
		} finally {
			WebUrlConfig.UPLOAD_Remark_URL = url;
		}
	}

	private RemarkActivity open() throws InterruptedException {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), RemarkActivity.class).putExtra(RemarkActivity.StartTime, NIGHT);
		RemarkActivity a = Robolectric.buildActivity(RemarkActivity.class, in).setup().visible().get();
		Stubs.idle(500, null);
		return a;
	}

	private static void tap(RemarkActivity a, String tag) {
		find(a.getWindow().getDecorView(), tag).performClick();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}
}
