package com.pelrerex.pro.utils;

import static com.pelrerex.pro.Accounts.post;
import static com.pelrerex.pro.Accounts.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.SleepDataRemarkDao;

/** The 12/24 h format and the time zone are sent to the server only when they change. */
@RunWith(RobolectricTestRunner.class)
public class TimeFormatTaskTest {

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		register("secret1");
	}

	private static JSONObject ext() throws Exception {
		return (JSONObject) post(WebUrlConfig.URL_GET_USER_EXT_INFO);
	}

	@Test
	public void aNewFormatIsSavedAndSentAndTheSameOneIsNot() throws Exception {
		new SleepDataRemarkDao().setTimeFormat(24);
		TimeFormatTask t = new TimeFormatTask(12);
		t.start();
		t.join();
		assertEquals(12, new SleepDataRemarkDao().getTimeFormt());
		assertEquals(12, ext().getInt("timeType"));

		post(WebUrlConfig.URL_EDIT_USER_EXT_INFO, "timeType", "24");
		t = new TimeFormatTask(12);
		t.start();
		t.join();
		assertEquals(24, ext().getInt("timeType"));
	}

	@Test
	public void theTimeZoneGoesUpInSecondsWhenThePhoneMoved() throws Exception {
		new SleepDataRemarkDao().setPhoneTimeZone(TimeUtill.GetTimeZone() + 1);
		new UpLoadTimeZone().uploadTimeZone();
		assertTrue(Stubs.idle(5000, () -> {
			try {
				return ext().has("timezone");
			} catch (Exception e) {
				return false;
			}
		}));
		assertEquals((int) (TimeUtill.GetTimeZone() * 3600), ext().getInt("timezone"));
		assertEquals(TimeUtill.GetTimeZone(), new SleepDataRemarkDao().getPhoneTimeZone(), 0);
	}
}
