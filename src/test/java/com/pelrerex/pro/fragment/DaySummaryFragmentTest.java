package com.pelrerex.pro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrerex.pro.ReportSteps;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.ClientAnalyzeData;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.WebViewUI;
import com.pelrerex.pro.utils.Constants;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.zendario.pelrerex.R;

/** A night whose data looks wrong links to the help page; what a Milky night shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DaySummaryFragmentTest {
	@Test
	public void aNightWithLostReadingsLinksToTheHelpPage() throws Exception {
		ReportSteps.login("odd");
		ReportSteps.guidesSeen();
		ReportSteps.store(ReportSteps.at(2, 23, 0), 420, 2);
		ReportSteps.storeMilky(ReportSteps.at(1, 23, 0), 400);
		MainActivity a = ReportSteps.reports();
		View link = DayReportFragmentTest.page(a).getView().findViewById(R.id.fragment_day_tv_timeassleep);
		assertEquals(a.getString(R.string.report_invalid_data), String.valueOf(((TextView) link).getText()));
		link.performClick();
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewUI.class.getName(), help.getComponent().getClassName());
		assertEquals(String.format(WebUrlConfig.URL_DATA_EXCEPTION, SleepUtil.getDefaultLanguage(), Constants.CHANNELID),
				help.getStringExtra("LoadURL"));

		// the night before is fine: no link
		a.findViewById(R.id.include_head_report_day).findViewById(R.id.btn_header_left).performClick();
		com.pelrerex.pro.Stubs.idle(1500, null);
		View fine = DayReportFragmentTest.page(a).getView().findViewById(R.id.fragment_day_tv_timeassleep);
		assertEquals(a.getString(R.string.TimeAsleep), String.valueOf(((TextView) fine).getText()));
		fine.performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aMilkyNightShowsItsStagesAndNoLostReadingAsAValue() throws Exception {
		ReportSteps.login("lost");
		ReportSteps.guidesSeen();
		int[] heart = new int[400], breath = new int[400];
		for (int i = 0; i < 400; i++) {
			heart[i] = i % 10 == 9 ? 255 : 58 + i % 7; // one heart reading in ten lost
			breath[i] = 14 + i % 3;
		}
		Summary summ = new Summary();
		summ.setMemberId(SleepApplication.getInstance().getCurrentUserMemberID());
		summ.setStartTime(ReportSteps.at(1, 23, 0));
		summ.setTimezone(TimeUtill.GetTimeZone());
		summ.setTimeStep((short) 60);
		summ.setRecordCount(400);
		summ.setSource(10);
		new ClientAnalyzeData().milkyAnalysDataAndUpdate2Server(summ, breath, heart, new int[400]);
		MainActivity a = ReportSteps.reports();
		View day = DayReportFragmentTest.page(a).getView();
		ViewGroup rows = (ViewGroup) ((ViewGroup) day.findViewById(R.id.layout_content)).getChildAt(0);
		int staged = 0;
		String shown = "";
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			String value = String.valueOf(((TextView) row.getChildAt(1)).getText());
			shown += ((TextView) row.getChildAt(0)).getText() + " " + value + " | ";
			if (i >= 2 && i <= 5) { // deep, light, REM and awake add up to the time asleep
				staged += Integer.parseInt(value.split(" ")[0]) * 60 + Integer.parseInt(value.split(" ")[2]);
			}
		}
		String[] asleep = String.valueOf(((TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(1)).getText()).split(" ");
		assertTrue(shown, staged > 0 && Math.abs(Integer.parseInt(asleep[0]) * 60 + Integer.parseInt(asleep[2]) - staged) <= 3);
		assertTrue(shown, shown.contains("Times out of bed -- |") && shown.contains("Avg heart rate -- |") && !shown.contains("-1"));
		// the heart chart leaves out the lost readings (255)
		ListView charts = (ListView) day.findViewById(R.id.lv_day_detail);
		View chart = charts.getAdapter().getView(0, null, charts);
		assertEquals("58~64 bpm", String.valueOf(((TextView) chart.findViewById(R.id.tv_range)).getText()));
	}
}
