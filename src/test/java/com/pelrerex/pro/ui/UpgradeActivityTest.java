package com.pelrerex.pro.ui;

import static com.pelrerex.pro.Accounts.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.utils.CheckUpdateUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.zendario.pelrerex.R;

/** The app update the web stub offers: download and signature check, a forced update, ignore. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

	/** Checks for an update while the stub offers version code 2, forced or not, and opens the upgrade screen. */
	private UpgradeActivity offer(boolean force) throws Exception {
		Stubs.start();
		register("secret1");
		System.setProperty("stub.appVerCode", "2");
		System.setProperty("stub.appForce", force ? "1" : "0");
		final int[] res = { -1 };
		try {
			CheckUpdateUtil.checkUpdate((r, o) -> res[0] = r);
			assertTrue(Stubs.idle(5000, () -> res[0] == 0));
		} finally {
			System.clearProperty("stub.appVerCode");
			System.clearProperty("stub.appForce");
		}
		Intent in = new Intent(RuntimeEnvironment.getApplication(), UpgradeActivity.class).putExtra("from", "login2");
		return Robolectric.buildActivity(UpgradeActivity.class, in).setup().visible().get();
	}

	@After
	public void tearDown() {
		GlobalInfo.appVerInfo.newVerCode = 0;
		GlobalInfo.appVerInfo.updateType = 0;
		GlobalInfo.ignoreUpgrade = false;
	}

	private static String text(UpgradeActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void theDownloadIsRefusedWhenItIsNotSignedAsThisApp() throws Exception {
		UpgradeActivity a = offer(false);
		assertEquals("New version 1.1", text(a, R.id.tv_title));
		assertEquals("Version 1.1", text(a, R.id.tv_updateinfo));
		a.findViewById(R.id.btn_upgrede).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_updateprogress).getVisibility());
		assertTrue(Stubs.idle(20000, () -> a.findViewById(R.id.btn_retry).getVisibility() == View.VISIBLE));
		assertEquals(100, ((ProgressBar) a.findViewById(R.id.progress)).getProgress());
		assertEquals("Update failed", text(a, R.id.tv_title));
		assertEquals("The update could not be downloaded or is not a valid package", text(a, R.id.tv_msg));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "reston/app-2.apk").exists());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aForcedUpdateCannotBeLeft() throws Exception {
		UpgradeActivity a = offer(true);
		assertEquals(View.GONE, a.findViewById(R.id.iv_back).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_ignore).getVisibility());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(a.isFinishing());
	}

	@Test
	public void ignoringGoesOnToTheAppForThisSession() throws Exception {
		UpgradeActivity a = offer(false);
		a.findViewById(R.id.btn_ignore).performClick();
		assertTrue(GlobalInfo.ignoreUpgrade);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
