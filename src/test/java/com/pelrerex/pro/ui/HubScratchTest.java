package com.pelrerex.pro.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.pelrerex.pro.ReportSteps;
import com.pelrerex.pro.Stubs;
import com.zendario.pelrerex.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HubScratchTest {
	@Test
	public void dump() throws Exception {
		ReportSteps.login("scratch");
		ReportSteps.guidesSeen();
		MainActivity a = org.robolectric.Robolectric.buildActivity(MainActivity.class, new Intent()).setup().visible().get();
		Stubs.idle(2000, null);
		ViewPager p = (ViewPager) a.findViewById(R.id.loopViewPager);
		System.out.println("HUB cur=" + p.getCurrentItem() + " scrollX=" + p.getScrollX() + " w=" + p.getWidth() + " h=" + p.getHeight() + " count=" + p.getAdapter().getCount());
		for (int i = 0; i < p.getChildCount(); i++) {
			View c = p.getChildAt(i);
			System.out.println("HUB child " + i + " left=" + c.getLeft() + " w=" + c.getWidth() + " h=" + c.getHeight() + " vis=" + c.getVisibility());
			if (c instanceof ViewGroup) dump((ViewGroup) c, "  ");
		}
	}

	private void dump(ViewGroup g, String ind) {
		for (int i = 0; i < g.getChildCount() && ind.length() < 8; i++) {
			View c = g.getChildAt(i);
			System.out.println("HUB" + ind + c.getClass().getSimpleName() + " " + (c.getId() > 0 ? c.getResources().getResourceEntryName(c.getId()) : "") + " l=" + c.getLeft() + " t=" + c.getTop() + " w=" + c.getWidth() + " h=" + c.getHeight() + " vis=" + c.getVisibility());
			if (c instanceof ViewGroup) dump((ViewGroup) c, ind + "  ");
		}
	}
}
