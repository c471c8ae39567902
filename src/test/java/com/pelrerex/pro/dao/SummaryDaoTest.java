package com.pelrerex.pro.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.Summary;

/** Nights stored through SleepDBHelper: one row per member and start, and the night rule on short records. */
@RunWith(RobolectricTestRunner.class)
public class SummaryDaoTest {

	private static Summary night(int memberId, int startTime, int minutes) {
		Summary s = new Summary();
		s.setMemberId(memberId);
		s.setStartTime(startTime);
		s.setRecordCount(minutes);
		s.setTimezone(8f);
		return s;
	}

	@Test
	public void nightsRoundTripAndShortRecordsAreNoNight() {
		SummaryDao dao = new SummaryDao();
		int start = 1765900800; // 2025-12-16 16:00 UTC, 00:00 at +8
		dao.create(night(11, start, 420));
		dao.create(night(11, start, 60));
		dao.create(night(11, start + 86400, 100));
		Summary stored = dao.queryData(11, start);
		assertEquals(420, stored.getRecordCount());
		assertEquals(start + 86400, dao.queryLastData(11, false).getStartTime());
		assertEquals(start, dao.queryLastData(11, true).getStartTime());
		assertNotNull(dao.queryLastDataByStartTime(11, start + 86400, true));
		assertNull(dao.queryNextDataByStartTime(11, start, true));
		assertNull(dao.queryData(12, start));
	}

	@Test
	public void aNightSavedAgainKeepsItsNewDetail() throws Exception {
		DetailDao dao = new DetailDao();
		int start = 1765900800;
		for (int[] hr : new int[][] { { 60, 61, 62 }, { 70, 71, 72 } }) {
			Detail d = new Detail();
			d.setMemberId(11);
			d.setStartTime(start);
			d.setHeartRate(hr);
			d.setSaveInfo(d.toJson(d));
			dao.create(d, 8f);
		}
		assertArrayEquals(new int[] { 70, 71, 72 }, dao.queryData(11, start).getHeartRate());
	}
}
