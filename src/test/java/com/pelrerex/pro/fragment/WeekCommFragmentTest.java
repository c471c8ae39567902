package com.pelrerex.pro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrerex.pro.ReportSteps;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.server.WeekServer;
import com.pelrerex.pro.server.impl.WeekGraphOrderServerImpi;
import com.pelrerex.pro.ui.EditorGraphViews;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.zendario.pelrerex.R;

/** The week and month reports, with their comment; the week's charts follow the chart editor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WeekCommFragmentTest {
	private MainActivity a;

	@Before
	public void setUp() throws Exception {
		ReportSteps.login("week");
		ReportSteps.guidesSeen();
		for (int d = 10; d >= 1; d--) {
			ReportSteps.store(ReportSteps.at(d, 22, 50), 380 + d * 9, d);
		}
		a = ReportSteps.reports();
	}

	private String title() {
		return String.valueOf(((TextView) a.findViewById(R.id.include_head_report_week).findViewById(R.id.tv_title)).getText());
	}

	private ListView list() {
		return (ListView) a.findViewById(R.id.lv_graphs);
	}

	private String comment(int id) {
		return String.valueOf(((TextView) list().findViewById(id)).getText());
	}

	@Test
	public void theWeekShowsItsAverageCommentAndChartsAndStepsBack() throws Exception {
		a.findViewById(R.id.iv_main_right).performClick();
		Stubs.idle(2000, null);
		List<Integer> weeks = new WeekServer().queryExitDataOfDate(SleepApplication.getInstance().getCurrentUserMemberID(), true);
		int week = weeks.get(weeks.size() - 1);
		assertEquals(a.getString(R.string.report_week_title, week / 100, week % 100), title());
		int sum = 0, n = 0;
		for (DayServer.DataBean night : new WeekServer().queryWeekData(week / 100, week % 100, SleepApplication.getInstance().getCurrentUserMemberID(), (byte) 0)) {
			sum += night.getAnaly().getScale();
			n++;
		}
		assertTrue(comment(R.id.tv_report_score), comment(R.id.tv_report_score).startsWith(a.getString(R.string.report_avg_score, sum / n)));
		assertTrue(comment(R.id.tv_report_comment).contains("week"));
		// comment, sleep time, heart and breath rate, the editor row
		assertEquals(5, list().getAdapter().getCount());

		a.findViewById(R.id.include_head_report_week).findViewById(R.id.btn_header_left).performClick();
		Stubs.idle(2000, null);
		int before = weeks.get(weeks.size() - 2);
		assertEquals(a.getString(R.string.report_week_title, before / 100, before % 100), title());

		a.findViewById(R.id.tv_reportMonth).performClick();
		Stubs.idle(2000, null);
		List<Integer> months = new WeekServer().queryExitDataOfDate(SleepApplication.getInstance().getCurrentUserMemberID(), false);
		int month = months.get(months.size() - 1);
		assertEquals(a.getString(R.string.report_month_title, month / 100, month % 100), title());
		assertTrue(comment(R.id.tv_report_comment).contains("month"));
	}

	@Test
	public void theWeekChartsFollowTheEditor() throws Exception {
		a.findViewById(R.id.iv_main_right).performClick();
		Stubs.idle(2000, null);
		ListView list = list();
		// the last row, as the list makes it when scrolled to
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.item_graph_editor).performClick();
		Intent in = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(EditorGraphViews.class.getName(), in.getComponent().getClassName());
		assertEquals(18, in.getByteExtra(EditorGraphViews.FromLabel, (byte) 0));
		new WeekGraphOrderServerImpi(a).saveOrder("7,5");
		shadowOf(a).receiveResult(in, Activity.RESULT_OK, null);
		Stubs.idle(2000, null);
		assertEquals(4, list().getAdapter().getCount());
		assertEquals(a.getString(R.string.AvgWakeUpTimes), String.valueOf(((TextView) list().getChildAt(1).findViewById(R.id.item_graph_label)).getText()));
	}
}
