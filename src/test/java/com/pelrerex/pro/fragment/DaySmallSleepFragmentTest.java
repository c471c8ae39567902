package com.pelrerex.pro.fragment;

import static com.pelrerex.pro.ReportSteps.at;
import static com.pelrerex.pro.ReportSteps.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrerex.pro.ReportSteps;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.help.DayReportGraphs;
import com.zendario.pelrerex.R;

/** The pages of naps (under three hours) and of no data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DaySmallSleepFragmentTest {
	@Before
	public void setUp() throws Exception {
		ReportSteps.login("nap");
		ReportSteps.guidesSeen();
	}

	@Test
	public void aNapShowsItsTimesLengthAndCharts() throws Exception {
		store(at(2, 23, 0), 420, 1);
		store(at(1, 14, 10), 100, 1);
		MainActivity a = ReportSteps.reports();
		DaySmallSleepFragment nap = (DaySmallSleepFragment) DayReportFragmentTest.page(a);
		View v = nap.getView();
		assertEquals(View.VISIBLE, v.findViewById(R.id.ll_hasData).getVisibility());
		String shown = String.valueOf(((android.widget.TextView) ((android.view.ViewGroup) v.findViewById(R.id.view_afternoon)).getChildAt(1)).getText());
		assertEquals(a.getString(R.string.nap_duration, 1, 40), shown);
		ListView charts = (ListView) v.findViewById(R.id.listview);
		assertTrue(charts.getAdapter().getCount() >= 3);
		// the night before is a full report
		a.findViewById(R.id.include_head_report_day).findViewById(R.id.btn_header_left).performClick();
		com.pelrerex.pro.Stubs.idle(1500, null);
		assertTrue(DayReportFragmentTest.page(a) instanceof DayReportFragment);
	}

	@Test
	public void aRefreshTappedTwiceAfterAFailedLoadListsEachChartOnce() throws Exception {
		MainActivity a = ReportSteps.reports();
		int start = at(1, 14, 10);
		DaySmallSleepFragment nap = new DaySmallSleepFragment();
		nap.setFindSummTime(start);
		a.getSupportFragmentManager().beginTransaction().add(R.id.fl_main_content, nap).commitNow();
		TextView refresh = (TextView) nap.getView().findViewById(R.id.tv_nodata);
		assertTrue(Stubs.idle(2000, () -> a.getString(R.string.refresh_data).equals(refresh.getText().toString())));
		store(start, 100, 1);
		refresh.performClick();
		refresh.performClick();
		ListView charts = (ListView) nap.getView().findViewById(R.id.listview);
		assertTrue(Stubs.idle(2000, () -> charts.getAdapter().getCount() > 0));
		Stubs.idle(500, null);
		Set<Byte> ids = new HashSet<Byte>();
		for (int i = 0; i < charts.getAdapter().getCount(); i++) {
			ids.add(((DayReportGraphs.GraphItemBean) charts.getAdapter().getItem(i)).id);
		}
		assertEquals(charts.getAdapter().getCount(), ids.size());
	}

	@Test
	public void withoutNightsAPlaceholderComesBeforeToday() throws Exception {
		MainActivity a = ReportSteps.reports();
		View v = DayReportFragmentTest.page(a).getView();
		assertEquals(View.VISIBLE, v.findViewById(R.id.ll_noData).getVisibility());
		assertEquals(a.getString(R.string.label_no_data), DayReportFragmentTest.text(v, R.id.tv_nodata));
		a.findViewById(R.id.include_head_report_day).findViewById(R.id.btn_header_right).performClick();
		com.pelrerex.pro.Stubs.idle(1500, null);
		assertTrue(DayReportFragmentTest.page(a) instanceof SleepFragment);
	}
}
