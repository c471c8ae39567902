package com.pelrerex.pro.server.impl;

import static com.pelrerex.pro.Accounts.next;
import static com.pelrerex.pro.Accounts.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.widget.EditText;

import com.pelrerex.pro.ReportSteps;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Report_Advice;
import com.pelrerex.pro.dao.AdviceCommentDao;
import com.pelrerex.pro.dao.AnalysisDao;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.server.AnalysisServer;
import com.pelrerex.pro.ui.Login2Activity;
import com.zendario.pelrerex.R;

/** The comment and advice texts, seeded from the asset and downloaded when the login reply has a newer version. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisServerImpiTest {
	private final AnalysisServerImpi server = new AnalysisServerImpi();

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		// the app's first database use creates it, which seeds the texts from the asset
		new SummaryDao().getAllSummary(0);
	}

	@Test
	public void loginDownloadsTheNewerTextsAndNightsAreCommentedWithThem() throws Exception {
		final AdviceCommentDao dao = new AdviceCommentDao();
		assertEquals(1, dao.getVersion());
		String email = register("secret1");
		Login2Activity a = Robolectric.buildActivity(Login2Activity.class).setup().get();
		((EditText) a.findViewById(R.id.et_login_email)).setText(email);
		((EditText) a.findViewById(R.id.et_login_pwd)).setText("secret1");
		a.findViewById(R.id.btn_login).performClick();
		next(10000);
		assertTrue(Stubs.idle(5000, () -> dao.getVersion() == 2));

		Summary night = ReportSteps.store(ReportSteps.at(1, 23, 0), 300, 4);
		Analysis analysis = new AnalysisDao().queryData(night.getMemberId(), night.getStartTime());
		AnalysisServer.CommentAdvice advice = server.parseComment(analysis.getAdvice(), AnalysisServer.Comment_night);
		assertTrue(advice.commentStr, advice.commentStr.matches("(Your night of sleep was|Sleep this night:) (poor|normal|good|wonderful).*"));
		assertTrue(advice.adviceVos.size() > 0);
		assertTrue(advice.adviceVos.get(0).getAdvice().getAdvices().get(0).startsWith("Work on this"));
		assertEquals(night.getScore(), new SummaryDao().queryData(night.getMemberId(), night.getStartTime()).getScore());
	}

	@Test
	public void noDownloadUnlessTheServerVersionIsNewer() throws Exception {
		AdviceCommentDao dao = new AdviceCommentDao();
		String seeded = dao.getComment();
		server.DownCommentDataFromServer(1);
		Stubs.idle(1000, null);
		assertEquals(1, dao.getVersion());
		assertEquals(seeded, dao.getComment());
	}

	@Test
	public void unreadableNightsGiveNoCommentAndPeriodsAverageTheirNights() {
		AnalysisServer.CommentAdvice none = server.parseComment("not json", AnalysisServer.Comment_night);
		assertEquals("", none.commentStr);
		assertEquals(0, none.adviceVos.size());

		AdviceComment texts = new AdviceComment().parseJson(new AdviceCommentDao().getComment());
		List<Analysis> week = new ArrayList<Analysis>(), before = new ArrayList<Analysis>();
		for (int score : new int[] {90, 70, 80}) {
			week.add(night(score, "{\"level\":\"good\",\"index\":0,\"keys\":[{\"name\":\"wakeTimes\",\"deductMark\":\"6\"},"
					+ "{\"name\":\"bedTime\",\"deductMark\":\"3\"}]}"));
		}
		before.add(night(60, null));
		Report_Advice report = server.getWeekComment(week, before, texts);
		assertEquals(80, report.getScore());
		assertEquals(60, report.getLastScore());
		assertTrue(report.getComment().length() > 0);
		assertEquals(Arrays.asList("wakeTimes", "bedTime"), Arrays.asList(report.getAdvices().get(0).getName(), report.getAdvices().get(1).getName()));
		assertEquals(6, report.getAdvices().get(0).getPoint());

		Report_Advice empty = server.getMonthComment(new ArrayList<Analysis>(), null, texts, new ArrayList<Summary>());
		assertEquals("", empty.getComment());
		assertEquals(-1, empty.getLastScore());
	}

	private static Analysis night(int score, String advice) {
		Analysis a = new Analysis();
		a.setScale((short) score);
		a.setAdvice(advice);
		return a;
	}
}
