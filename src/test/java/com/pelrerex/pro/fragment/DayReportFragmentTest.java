package com.pelrerex.pro.fragment;

import static com.pelrerex.pro.ReportSteps.at;
import static com.pelrerex.pro.ReportSteps.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrerex.pro.ReportSteps;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.dao.AnalysisDao;
import com.pelrerex.pro.ui.EditorGraphViews;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.guide.ChartGuide;
import com.pelrerex.pro.ui.guide.DayReportGuide;
import com.pelrerex.pro.ui.guide.LeftMenuGuide;
import com.pelrerex.pro.ui.guide.ScoreDetailGuide;
import com.pelrerex.pro.ui.guide.SeeScoreGuide;
import com.pelrerex.pro.utils.TimeUtill;
import com.zendario.pelrerex.R;

/** The day report, with its comment and advice; its and the drawer's first-use coach marks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DayReportFragmentTest {
	@Before
	public void setUp() throws Exception {
		ReportSteps.login("day");
	}

	/** The page the report pager shows. */
	static Fragment page(MainActivity a) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof RealSleepAndDayReportFragment) {
				for (Fragment p : f.getChildFragmentManager().getFragments()) {
					if (p != null && p.getUserVisibleHint()) {
						return p;
					}
				}
			}
		}
		return null;
	}

	static String text(View v, int id) {
		return String.valueOf(((TextView) v.findViewById(id)).getText());
	}

	static String title(MainActivity a) {
		return text(a.findViewById(R.id.include_head_report_day), R.id.tv_title);
	}

	@Test
	public void theNewestNightShowsAndTheArrowsStepThroughTheNights() throws Exception {
		ReportSteps.guidesSeen();
		Summary first = store(at(2, 23, 10), 430, 1);
		Summary last = store(at(1, 22, 40), 470, 2);
		MainActivity a = ReportSteps.reports();
		View day = page(a).getView();
		Analysis analysis = new AnalysisDao().queryData(last.getMemberId(), last.getStartTime());
		assertEquals(String.valueOf(last.getScore()), text(day, R.id.tv_score));
		assertEquals(String.valueOf(analysis.getDuration() / 60), text(day, R.id.tv_sleepTime_H));
		assertEquals(TimeUtill.getDayInfoBySecond(last.getStartTime() - 6 * 3600, last.getTimezone()), title(a));
		// the charts below: heart, breath, turn overs and the four room sensors
		ListView charts = (ListView) day.findViewById(R.id.lv_day_detail);
		assertEquals(7, charts.getAdapter().getCount() - charts.getFooterViewsCount());
		// and their editor, for the day charts
		charts.getAdapter().getView(charts.getAdapter().getCount() - 1, null, charts).findViewById(R.id.item_graph_editor).performClick();
		Intent editor = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(EditorGraphViews.class.getName(), editor.getComponent().getClassName());
		assertEquals(2, editor.getByteExtra(EditorGraphViews.FromLabel, (byte) 0));

		a.findViewById(R.id.include_head_report_day).findViewById(R.id.btn_header_left).performClick();
		Stubs.idle(1500, null);
		assertEquals(TimeUtill.getDayInfoBySecond(first.getStartTime() - 6 * 3600, first.getTimezone()), title(a));
		assertEquals(String.valueOf(first.getScore()), text(page(a).getView(), R.id.tv_score));

		// the ring opens the night's comment and what cost points, with advice
		page(a).getView().findViewById(R.id.ringView).performClick();
		Stubs.idle(4000, null);
		View points = page(a).getView().findViewById(R.id.layout_score_anysis_info);
		assertEquals(View.VISIBLE, points.getVisibility());
		String shown = "";
		for (int i = 0; i < ((ViewGroup) points).getChildCount(); i++) {
			shown += ((TextView) ((ViewGroup) points).getChildAt(i)).getText() + "\n";
		}
		assertTrue(shown, shown.contains(" night"));
	}

	@Test
	public void theCoachMarkShowsOnceAndSwipingItAwayGoesToToday() throws Exception {
		store(at(1, 23, 0), 420, 2);
		MainActivity a = ReportSteps.reports();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DayReportGuide);
		ReportSteps.swipe(ShadowDialog.getLatestDialog(), -1);
		Stubs.idle(1500, null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.getSharedPreferences("app", 0).getBoolean("dayReportGuide", true));
		assertTrue(page(a) instanceof SleepFragment);

		// next time the report shows the score coach mark, then the charts' one when the charts are opened
		ShadowDialog.reset();
		a = ReportSteps.reports();
		assertTrue(ShadowDialog.getLatestDialog() instanceof SeeScoreGuide);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_iknow).performClick();
		page(a).getView().findViewById(R.id.img).performClick();
		Stubs.idle(1500, null);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ChartGuide);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aFriendsReportReloadedStaysOnItsOnlyNight() throws Exception {
		ReportSteps.guidesSeen();
		store(at(3, 23, 0), 420, 1);
		Intent in = new Intent(SleepApplication.getInstance(), MainActivity.class).putExtra("FriendReport", (byte) 1);
		MainActivity a = Robolectric.buildActivity(MainActivity.class, in).setup().visible().get();
		Stubs.idle(2000, null);
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof RealSleepAndDayReportFragment) {
				((RealSleepAndDayReportFragment) f).reportCB.nitifyAdapter();
			}
		}
		Stubs.idle(1500, null);
		assertTrue(page(a) instanceof DayReportFragment);
	}

	@Test
	public void leavingWithinHalfASecondOfTodayOpensNoMonitorCoachMark() throws Exception {
		SleepApplication.getInstance().getSharedPreferences("app", 0).edit().putBoolean("monitorGuide", true).commit();
		Intent in = new Intent(SleepApplication.getInstance(), MainActivity.class).putExtra("tabIndex", (byte) 0);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, in).setup().visible();
		ViewPager pager = (ViewPager) c.get().findViewById(R.id.loopViewPager);
		assertTrue(Stubs.idle(2000, () -> pager.getAdapter() != null));
		c.pause().stop().destroy();
		Stubs.idle(1000, null);
		assertNull(RealSleepAndDayReportFragment.monitorGuide);
	}

	@Test
	public void theScoreDetailsAndTheDrawerShowTheirCoachMarksTheDrawersOnce() throws Exception {
		ReportSteps.guidesSeen();
		store(at(1, 23, 0), 420, 2);
		MainActivity a = ReportSteps.reports();
		page(a).getView().findViewById(R.id.ringView).performClick();
		Stubs.idle(4000, null);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ScoreDetailGuide);
		a.findViewById(R.id.iv_main_left).performClick();
		Dialog guide = ShadowDialog.getLatestDialog();
		assertTrue(guide instanceof LeftMenuGuide);
		guide.findViewById(R.id.btn_iknow).performClick();
		a.closeLeftMenu();
		a.findViewById(R.id.iv_main_left).performClick();
		assertSame(guide, ShadowDialog.getLatestDialog());
	}
}
