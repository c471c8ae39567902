package com.pelrerex.pro.dao;

import static com.pelrerex.pro.Accounts.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pelrerex.pro.Accounts;
import com.pelrerex.pro.Cloud;
import com.pelrerex.pro.ReportSteps;
import com.pelrerex.pro.Social;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.ui.DownHistoryActivity;
import com.pelrerex.pro.ui.FriendReportActivity;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.TimeUtill;
import com.zendario.pelrerex.R;

/** The "new report" dots, in the drawer and on a friend's reports, until the report is viewed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReportNewUtilsTest {

	private static MainActivity open(Intent in) throws InterruptedException {
		MainActivity a = Robolectric.buildActivity(MainActivity.class, in).setup().visible().get();
		Stubs.idle(2000, null);
		return a;
	}

	@Test
	public void theDrawerMarksTheReportsNewUntilTheyAreOpened() throws Exception {
		ReportSteps.login("reportnew");
		ReportSteps.guidesSeen();
		ReportSteps.store(ReportSteps.at(10, 23, 0), 420, 1);
		int member = SleepApplication.getInstance().getCurrentUserMemberID();
		MainActivity a = open(new Intent(SleepApplication.getInstance(), MainActivity.class));
		final View dot = a.findViewById(R.id.iv_report_new);

		a.findViewById(R.id.iv_main_left).performClick();
		assertTrue(Stubs.idle(3000, () -> dot.getVisibility() == View.VISIBLE));
		Stubs.idle(500, null);
		a.findViewById(R.id.sleep_report).performClick();
		Stubs.idle(500, null);
		assertEquals(View.GONE, dot.getVisibility());
		ReportNewUtils marks = new ReportNewUtils(a);
		assertFalse(marks.judgeNew(member));

		a.findViewById(R.id.iv_main_left).performClick();
		Stubs.idle(1000, null);
		assertEquals(View.GONE, dot.getVisibility());
	}

	@Test
	public void aMarkOnlyMovesForwardAndNeverCoversTheWeekOrMonthUnderWay() throws Exception {
		ReportNewUtils marks = new ReportNewUtils(SleepApplication.getInstance());
		short[] now = TimeUtill.getCurrentTimeInfo();
		int week = now[0] * 100 + now[2], month = now[0] * 100 + now[1];
		marks.lookOver(7, week, true);
		marks.lookOver(7, month, false);
		assertEquals(week - 1, marks.getLookWeekReportRemark(7));
		assertEquals(month - 1, marks.getLookMonthReportRemark(7));
		marks.lookOver(7, week - 2, true);
		marks.setLookDayReportRemark(7, 2000);
		marks.setLookDayReportRemark(7, 1000);
		assertEquals(week - 1, marks.getLookWeekReportRemark(7));
		assertEquals(2000, marks.getLookDayReportRemark(7));
	}

	@Test
	public void aFriendsDayAndWeekShowDotsUntilViewed() throws Exception {
		Stubs.start();
		String me = register("secret1"), ann = register("secret1");
		Social.friends(me, ann);
		int annId = Social.as(ann).getJSONObject("user").getInt("userId");
		Cloud.upload(ann, "secret1", Cloud.nights(annId, 9));
		Social.login(me);
		Intent in = new Intent(SleepApplication.getInstance(), FriendReportActivity.class).putExtra("userId", annId);
		FriendReportActivity f = Robolectric.buildActivity(FriendReportActivity.class, in).setup().get();
		Intent down = Accounts.next(5000);
		final DownHistoryActivity d = Robolectric.buildActivity(DownHistoryActivity.class, down).setup().get();
		assertTrue(Stubs.idle(30000, d::isFinishing));
		// the download screen closes with no result set: Android still reports it to the friend's screen
		shadowOf(f).receiveResult(down, Activity.RESULT_CANCELED, null);
		Stubs.idle(300, null);
		assertEquals(View.VISIBLE, f.findViewById(R.id.iv_day_new).getVisibility());
		assertEquals(View.VISIBLE, f.findViewById(R.id.iv_week_new).getVisibility());

		f.findViewById(R.id.day_report).performClick();
		assertEquals(View.GONE, f.findViewById(R.id.iv_day_new).getVisibility());
		Intent day = shadowOf(f).getNextStartedActivity();
		assertEquals(1, day.getByteExtra("FriendReport", (byte) 0));
		open(day);
		f.findViewById(R.id.week_report).performClick();
		open(shadowOf(f).getNextStartedActivity());
		ReportNewUtils marks = new ReportNewUtils(f);
		assertFalse(marks.judgeDayNew(annId));
		assertFalse(marks.judgeWeekNew(annId));
	}
}
