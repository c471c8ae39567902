package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.fragment.RealSleepAndDayReportFragment;
import com.pelrerex.pro.utils.GlobalInfo;
import com.umeng.analytics.MobclickAgent;

/** Cold start, the restart on a language change, and page tracking. */
@RunWith(RobolectricTestRunner.class)
public class SleepApplicationTest {

	@Test
	public void coldStartSetsUpTheMainProcess() {
		SleepApplication app = SleepApplication.getInstance();
		assertNotNull(app);
		assertNotNull(app.getDBHelper().getWritableDatabase());
		assertTrue(ImageLoader.getInstance().isInited());
		assertNotNull(app.getImageOption());
		assertEquals(1, (int) GlobalInfo.appVerInfo.curVerCode);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof com.pelrerex.pro.exception.CrashHandler);
	}

	@Test
	public void languageChangeRelaunchesTheTaskOnce() {
		SleepApplication app = SleepApplication.getInstance();
		GlobalInfo.languageAssign = "xx";
		assertTrue(BaseActivity.restartAppWhenLanguageChange(app));
		Intent relaunch = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertNull(RealSleepAndDayReportFragment.monitorGuide);
		assertFalse(BaseActivity.restartAppWhenLanguageChange(app));
	}

	@Test
	public void eachResumedScreenIsTracked() {
		MobclickAgent.pages.clear();
		Robolectric.buildActivity(Login1Activity.class).setup();
		assertEquals("Login1Activity", MobclickAgent.pages.get(MobclickAgent.pages.size() - 1));
	}
}
