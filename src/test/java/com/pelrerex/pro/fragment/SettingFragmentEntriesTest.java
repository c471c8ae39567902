package com.pelrerex.pro.fragment;

import static com.pelrerex.pro.Accounts.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelrerex.pro.Social;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.AboutActivity;
import com.pelrerex.pro.ui.AccountManageActivity;
import com.pelrerex.pro.ui.FeedBackActivity;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.UpgradeActivity;
import com.pelrerex.pro.ui.UseSkillActivity;
import com.pelrerex.pro.ui.WebViewUI;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.view.SlipButton;
import com.zendario.pelrerex.R;

/** The Settings tab's entries and the lock-screen switch (logout: SettingFragmentTest). */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentEntriesTest {
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		Intent in = Social.login(register("secret1"));
		GlobalInfo.appVerInfo.newVerCode = 0;
		main = Robolectric.buildActivity(MainActivity.class, in.putExtra("tabIndex", (byte) 3)).setup().visible().get();
	}

	@After
	public void tearDown() {
		GlobalInfo.appVerInfo.newVerCode = 0;
	}

	private String tap(int id) {
		main.findViewById(id).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void eachEntryOpensItsScreen() throws Exception {
		main.findViewById(R.id.tv_helpCenter).performClick();
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewUI.class.getName(), help.getComponent().getClassName());
		assertTrue(help.getStringExtra("LoadURL").startsWith(WebUrlConfig.HTML5_Web + "/faqs/index.html?lang="));
		assertEquals(AccountManageActivity.class.getName(), tap(R.id.account_manage));
		assertEquals(FeedBackActivity.class.getName(), tap(R.id.feedback));
		assertEquals(UseSkillActivity.class.getName(), tap(R.id.useskill));
		assertEquals(AboutActivity.class.getName(), tap(R.id.about));
		assertNull(tap(R.id.software_ver));

		((SlipButton) main.findViewById(R.id.sb_app_monitor_foreground)).setChecked(true);
		assertTrue(main.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("appMonitorForeground", false));
	}

	@Test
	public void softwareVersionOpensTheUpgradeOnlyWhenANewerVersionIsKnown() throws Exception {
		GlobalInfo.appVerInfo.newVerCode = 99;
		Intent in = new Intent(main.getIntent()).putExtra("tabIndex", (byte) 3);
		main = Robolectric.buildActivity(MainActivity.class, in).setup().visible().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_app_new).getVisibility());
		assertEquals(UpgradeActivity.class.getName(), tap(R.id.software_ver));
	}
}
