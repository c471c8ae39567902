package com.pelrerex.pro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.pelrerex.pro.ReportSteps;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.ui.MainActivity;

/** Share a screenshot of the report, from the share control of the day report's header. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareDialogTest {
	private ViewGroup items(ShareDialog d) {
		ViewPager pager = (ViewPager) d.findViewById(com.zendario.pelrerex.R.id.viewpager);
		return (ViewGroup) pager.getChildAt(0);
	}

	@Test
	public void theReportIsSavedAsAPictureAndPosted() throws Exception {
		ReportSteps.login("share");
		ReportSteps.guidesSeen();
		ReportSteps.store(ReportSteps.at(1, 23, 0), 420, 2);
		MainActivity a = ReportSteps.reports();
		a.findViewById(com.zendario.pelrerex.R.id.iv_share).performClick();
		Stubs.idle(300, null);
		ShareDialog d = (ShareDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, items(d).getChildCount());
		// English: Facebook, Twitter, WeChat Moments; the last needs no app check
		items(d).getChildAt(2).performClick();
		assertFalse(d.isShowing());
		File shot = new File(Environment.getExternalStorageDirectory(), "northwind/images/shareImg.jpg");
		assertTrue(shot.length() > 0);
		// the Umeng stand-in reaches no platform: the app reports its "no authorisation" answer
		assertEquals(a.getString(com.zendario.pelrerex.R.string.share_fail) + "[-101] "
				+ a.getString(com.zendario.pelrerex.R.string.no_auth), ShadowToast.getTextOfLatestToast());

		a.findViewById(com.zendario.pelrerex.R.id.iv_share).performClick();
		Stubs.idle(300, null);
		d = (ShareDialog) ShadowDialog.getLatestDialog();
		items(d).getChildAt(0).performClick();
		assertEquals(a.getString(com.zendario.pelrerex.R.string.not_install_fb), ShadowToast.getTextOfLatestToast());
	}
}
