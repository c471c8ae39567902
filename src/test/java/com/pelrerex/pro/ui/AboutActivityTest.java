package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.widget.TextView;

import com.zendario.pelrerex.R;

/** About (version and the licence) and the usage tips. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void aboutShowsTheVersionAndTheLicenceAndTipsShowEveryTip() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		about.findViewById(R.id.tv_license).performClick();
		assertEquals(UserLicenseAgreementActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

		UseSkillActivity tips = Robolectric.buildActivity(UseSkillActivity.class).setup().get();
		String text = ((TextView) tips.findViewById(R.id.tv_content)).getText().toString();
		for (String tip : tips.getResources().getStringArray(R.array.use_skill_tips)) {
			assertTrue(text.contains(tip));
		}
		tips.findViewById(R.id.iv_left).performClick();
		assertTrue(tips.isFinishing());
	}
}
