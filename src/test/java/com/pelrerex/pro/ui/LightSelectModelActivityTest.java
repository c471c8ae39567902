package com.pelrerex.pro.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.pelrerex.pro.NoxUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.dao.LightSetArgsDao;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.renledex.socket.bean.FrameBean;
import com.zendario.pelrerex.R;

/** The Nox night-light modes and the colour picker. */
@RunWith(RobolectricTestRunner.class)
public class LightSelectModelActivityTest {

	@After
	public void tearDown() {
		NoxUser.release();
	}

	/** The Nox's work model as it reports it: {light on, brightness}. */
	private static byte[] light(LightAndRODeviceServer server) throws InterruptedException {
		final FrameBean[] got = {null};
		server.queryDeviceWorkModel((r, o) -> got[0] = r == 0 ? (FrameBean) o : null);
		assertTrue(Stubs.idle(5000, () -> got[0] != null));
		return new byte[] {got[0].getMsgContent()[5], got[0].getMsgContent()[6]};
	}

	private static boolean lightBecomes(LightAndRODeviceServer server, int field, int value) throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			if (light(server)[field] == value) {
				return true;
			}
			Stubs.idle(250, null);
		}
		return false;
	}

	private static void seek(SeekBar bar, int progress) {
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		bar.setProgress(progress);
		l.onProgressChanged(bar, progress, true);
		l.onStopTrackingTouch(bar);
	}

	@Test
	public void theColourModeAndItsColourAndBrightnessLightTheNox() throws Exception {
		LightAndRODeviceServer server = NoxUser.bound("light");
		LightSelectModelActivity a = Robolectric.buildActivity(LightSelectModelActivity.class).setup().get();
		((ToggleButton) a.findViewById(R.id.tb_rgb_light)).setChecked(true);
		assertTrue(lightBecomes(server, 0, 1));
		LightSelectModelActivity again = Robolectric.buildActivity(LightSelectModelActivity.class).setup().get();
		ToggleButton colour = (ToggleButton) again.findViewById(R.id.tb_rgb_light);
		assertTrue(Stubs.idle(5000, colour::isChecked));
		assertFalse(((ToggleButton) again.findViewById(R.id.tb_white_light)).isChecked());

		again.findViewById(R.id.tv_rgb_light).performClick();
		Intent pick = shadowOf(again).getNextStartedActivity();
		assertEquals(LightSetArgsDao.ColorModel, pick.getByteExtra("LightColorModel", (byte) -1));
		LightColorSetActivity c = Robolectric.buildActivity(LightColorSetActivity.class, pick).setup().get();
		seek((SeekBar) c.findViewById(R.id.sb_color), 0);
		seek((SeekBar) c.findViewById(R.id.sb_light), 30);
		assertArrayEquals(new byte[] {30, 1, -1, -1, 0, 0, 0}, new LightSetArgsDao().getDaySummSet(LightSetArgsDao.ColorModel));
		assertTrue(lightBecomes(server, 1, 30));
	}

	@Test
	public void unpickingTurnsTheLightOffAndAnOfflineNoxUndoesAPick() throws Exception {
		LightAndRODeviceServer server = NoxUser.bound("lightoff");
		LightSelectModelActivity a = Robolectric.buildActivity(LightSelectModelActivity.class).setup().get();
		ToggleButton white = (ToggleButton) a.findViewById(R.id.tb_white_light);
		white.setChecked(true);
		assertTrue(lightBecomes(server, 0, 1));
		white.setChecked(false);
		assertTrue(lightBecomes(server, 0, 0));

		Stubs.lan.unbox();
		white.setChecked(true);
		assertTrue(Stubs.idle(5000, () -> !white.isChecked()));
		assertEquals(a.getString(R.string.Ack_notice_LightNoLine), ShadowToast.getTextOfLatestToast());
	}
}
