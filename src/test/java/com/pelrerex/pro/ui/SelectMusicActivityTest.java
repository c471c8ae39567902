package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrerex.pro.PhoneUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.utils.StringUtil;
import com.zendario.pelrerex.R;

/** Pick helper music, downloading it first, with a preview. */
@RunWith(RobolectricTestRunner.class)
public class SelectMusicActivityTest {
	private SelectMusicActivity picker;
	private ListView rows;

	@Before
	public void setUp() throws Exception {
		PhoneUser.login("music");
		SleepHelperModelActivity model = Robolectric.buildActivity(SleepHelperModelActivity.class).setup().get();
		Stubs.idle(5000, () -> !ShadowDialog.getLatestDialog().isShowing());
		model.findViewById(R.id.rl_select_music).performClick();
		picker = Robolectric.buildActivity(SelectMusicActivity.class, shadowOf(model).getNextStartedActivity()).setup().get();
		rows = (ListView) picker.findViewById(R.id.list);
		Stubs.idle(200, null);
	}

	@After
	public void tearDown() {
		PhoneUser.logout();
	}

	@Test
	public void trackIsDownloadedPreviewedAndChosen() throws Exception {
		assertTrue(PhoneUser.service().isPlaying());
		SleepMusic rain = row("Rain");
		assertFalse(rain.isLoad);
		button(rain).performClick();
		Dialog mobile = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) mobile.findViewById(R.id.tv_msg)).getText().toString().contains("mobile data"));
		mobile.findViewById(R.id.btn_ok).performClick();
		assertTrue(Stubs.idle(10000, () -> rain.isLoad));
		File file = new File(SelectMusicActivity.SLEEP_MUSIC_DIR, StringUtil.getFileNameFromUrl(rain.fileUrl));
		assertEquals(rain.size, file.length());

		int at = position(rain);
		rows.performItemClick(rows.getAdapter().getView(at, null, rows), at, 0);
		picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(rain.id, shadowOf(picker).getResultIntent().getShortExtra("musicId", (short) 0));
	}

	@Test
	public void noDownloadWithoutANetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) picker.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		SleepMusic wind = row("Night wind");
		button(wind).performClick();
		assertEquals("No Internet connection", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString());
		Stubs.idle(1000, null);
		assertFalse(wind.isLoad);
	}

	private SleepMusic row(String name) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			SleepMusic m = (SleepMusic) rows.getAdapter().getItem(i);
			if (name.equals(m.name)) {
				return m;
			}
		}
		throw new AssertionError(name);
	}

	private int position(SleepMusic m) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (rows.getAdapter().getItem(i) == m) {
				return i;
			}
		}
		return -1;
	}

	private View button(SleepMusic m) {
		return rows.getAdapter().getView(position(m), null, rows).findViewById(R.id.btn);
	}
}
