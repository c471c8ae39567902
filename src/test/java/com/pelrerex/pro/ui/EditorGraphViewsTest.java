package com.pelrerex.pro.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.pelrerex.pro.ReportSteps;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.server.impl.DayGrphOrderServerImpi;
import com.pelrerex.pro.server.impl.WeekGraphOrderServerImpi;
import com.pelrerex.pro.view.draglist.DragSortListView;
import com.zendario.pelrerex.R;

/** Choose and order the report charts. */
@RunWith(RobolectricTestRunner.class)
public class EditorGraphViewsTest {
	@Before
	public void setUp() throws Exception {
		Stubs.start();
		// the language the app records at its start; the coach marks are in English or Chinese only
		BaseActivity.restartAppWhenLanguageChange(RuntimeEnvironment.getApplication());
	}

	private ActivityController<EditorGraphViews> open(byte from) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), EditorGraphViews.class);
		in.putExtra(EditorGraphViews.FromLabel, from);
		return Robolectric.buildActivity(EditorGraphViews.class, in).setup().visible();
	}

	@Test
	public void weekChartsAreReorderedHiddenAndShownAgain() throws Exception {
		ActivityController<EditorGraphViews> c = open((byte) 18);
		EditorGraphViews a = c.get();
		Dialog guide = ShadowDialog.getLatestDialog();
		assertTrue(guide.isShowing());
		guide.findViewById(R.id.btn_iknow).performClick();
		assertFalse(a.getSharedPreferences("app", 0).getBoolean("editorGuide", true));

		DragSortListView shown = (DragSortListView) a.findViewById(R.id.dragSortListview);
		ListView hidden = (ListView) a.findViewById(R.id.noshowList);
		assertEquals(3, shown.getCount());
		assertEquals(5, hidden.getCount());
		// sleep time (1) dragged by its handle below breath rate (6), heart rate (5) swiped out
		View row0 = shown.getChildAt(0);
		ReportSteps.finger(a, row0.findViewById(R.id.drag_handle), 0, 2 * row0.getHeight());
		ReportSteps.finger(a, shown.getChildAt(0), row0.getWidth() / 2, 0);
		Stubs.idle(300, null);
		assertEquals(2, shown.getCount());
		// the first hidden chart, bedtime (2), shown again at the end
		hidden.getChildAt(0).findViewById(R.id.iv_left).performClick();
		Stubs.idle(300, null);
		a.findViewById(R.id.btn_back).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		c.pause();
		assertArrayEquals(new byte[] {6, 1, 2}, new WeekGraphOrderServerImpi(a).getOrderData());
	}

	@Test
	public void theGuideShowsOnceAndEachPauseSavesTheOrder() throws Exception {
		ActivityController<EditorGraphViews> c = open((byte) 2);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_iknow).performClick();
		DragSortListView shown = (DragSortListView) c.get().findViewById(R.id.dragSortListview);
		ReportSteps.finger(c.get(), shown.getChildAt(0), shown.getWidth() / 2, 0);
		c.pause();
		assertArrayEquals(new byte[] {2, 3, 4, 5, 6, 7}, new DayGrphOrderServerImpi(c.get(), true).getOrderData());
		ShadowDialog.reset();
		open((byte) 2);
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
