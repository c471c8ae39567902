package com.pelrerex.pro.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelrerex.pro.Cloud;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.HistoryDwon_Data_bean;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.dao.AnalysisDao;
import com.pelrerex.pro.dao.SleepDataRemarkDao;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.utils.TimeUtill;

@RunWith(RobolectricTestRunner.class)
public class HistoryDataServerTest {
	private final String email = "hist" + System.nanoTime() + "@example.com";
	private int me;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		me = Cloud.account(email);
	}

	@Test
	public void nightsTheAppUploadedComeBackTheSame() {
		List<HistoryDwon_Data_bean> n = Cloud.nights(me, 2);
		Summary a = n.get(0).getSummary(), b = n.get(1).getSummary();
		a.setTimezone(TimeUtill.GetTimeZone());
		b.setTimezone(TimeUtill.GetTimeZone());
		new ClientAnalyzeData().analyzeDataAndSave2Server(a.getStartTime(), a.getTimezone(), (byte) 0, (byte) 60, n.get(0).getDetail(), a);
		assertTrue(new ClientAnalyzeData().milkyAnalysDataAndUpdate2Server(b, n.get(1).getDetail().getBreathRate(),
				n.get(1).getDetail().getHeartRate(), n.get(1).getDetail().getStatus()));
		Analysis before = new AnalysisDao().queryData(me, a.getStartTime()), milky = new AnalysisDao().queryData(me, b.getStartTime());

		Cloud.newPhone();
		assertEquals(1, new HistoryDataServer().downHistory(null));
		Analysis after = new AnalysisDao().queryData(me, a.getStartTime()), milkyAfter = new AnalysisDao().queryData(me, b.getStartTime());
		assertEquals(before.getScale(), after.getScale());
		assertEquals(before.getDuration(), after.getDuration());
		assertEquals(before.getAdvice(), after.getAdvice());
		assertEquals(milky.getScale(), milkyAfter.getScale());
		assertArrayEquals(milky.getMotionIntensityArray(), milkyAfter.getMotionIntensityArray());
		assertEquals(b.getStartTime(), new SleepDataRemarkDao().getSleepData(me));
	}

	@Test
	public void lostRecordIsFetchedAgain() throws Exception {
		List<HistoryDwon_Data_bean> n = Cloud.nights(me, 3);
		Cloud.upload(email, "secret1", n);
		final int lost = n.get(1).getSummary().getStartTime();
		final SleepDataRemarkDao marks = new SleepDataRemarkDao();
		marks.SleepDataLost(1, lost, me);
		new HistoryDataServer().downHistoryLost();
		assertTrue(Stubs.idle(20000, () -> new SummaryDao().queryData(me, lost) != null && !marks.getSleepDataLost(me).contains("" + lost)));
		assertNull(new SummaryDao().queryData(me, n.get(0).getSummary().getStartTime()));
		assertFalse(new AnalysisDao().queryData(me, lost).getScale() == 0);
	}
}
