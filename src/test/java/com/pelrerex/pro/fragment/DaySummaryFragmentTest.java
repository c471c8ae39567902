package com.pelrerex.pro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelrerex.pro.ReportSteps;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.WebViewUI;
import com.pelrerex.pro.utils.Constants;
import com.pelrerex.pro.utils.SleepUtil;
import com.zendario.pelrerex.R;

/** Job 49: a night whose data looks wrong links to the help page. */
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
}
