package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.TextView;

import com.pelrerex.pro.Cloud;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.utils.HttpUtil;
import com.zendario.pelrerex.R;

@RunWith(RobolectricTestRunner.class)
public class DownHistoryActivityTest {
	private final String email = "down" + System.nanoTime() + "@example.com";
	private int me;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		me = Cloud.account(email);
	}

	@Test
	public void downloadsAnalysesUploadsBackAndOpensMain() throws Exception {
		Cloud.upload(email, "secret1", Cloud.nights(me, 12));
		final DownHistoryActivity a = Robolectric.buildActivity(DownHistoryActivity.class).setup().get();
		assertTrue(Stubs.idle(30000, () -> a.isFinishing()));
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("100%", ((TextView) a.findViewById(R.id.tv_down_progress_num)).getText().toString());
		Summary last = new SummaryDao().queryData(me, Cloud.nights(me, 1).get(0).getSummary().getStartTime());
		assertTrue(last.getScore() > 0);
		Map<String, String> args = new HashMap<String, String>();
		args.put("userId", "" + me);
		args.put("startTime", "0");
		args.put("order", "1");
		args.put("page", "2");
		JSONArray page2 = new JSONObject(HttpUtil.sendPost(WebUrlConfig.URL_DOWN_HISTORY, args)).getJSONObject("data").getJSONArray("recordList");
		assertEquals(2, page2.length());
		assertEquals(last.getScore(), page2.getJSONObject(1).getJSONObject("analysis").getInt("scale"));
	}

	@Test
	public void failureOffersRetryAndNextTime() throws Exception {
		Cloud.upload(email, "secret1", Cloud.nights(me, 2));
		String url = WebUrlConfig.URL_DOWN_HISTORY;
		try {
			WebUrlConfig.URL_DOWN_HISTORY = url + "/out";
			final DownHistoryActivity a = failed();
			WebUrlConfig.URL_DOWN_HISTORY = url;
			a.findViewById(R.id.btn_retry).performClick();
			assertTrue(Stubs.idle(30000, () -> a.isFinishing()));
			assertNotNull(new SummaryDao().queryData(me, Cloud.nights(me, 1).get(0).getSummary().getStartTime()));

			WebUrlConfig.URL_DOWN_HISTORY = url + "/out";
			DownHistoryActivity b = failed();
			b.findViewById(R.id.btn_next_retry).performClick();
			assertTrue(b.isFinishing());
			assertEquals(MainActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		} finally {
			WebUrlConfig.URL_DOWN_HISTORY = url;
		}
	}

	private DownHistoryActivity failed() throws InterruptedException {
		final DownHistoryActivity a = Robolectric.buildActivity(DownHistoryActivity.class).setup().get();
		assertTrue(Stubs.idle(10000, () -> a.findViewById(R.id.btn_retry).getVisibility() == View.VISIBLE));
		assertEquals(a.getString(R.string.label_down_err), ((TextView) a.findViewById(R.id.tv_downHistory_title)).getText().toString());
		return a;
	}
}
