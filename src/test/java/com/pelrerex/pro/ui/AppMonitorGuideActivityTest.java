package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrerex.pro.PhoneSteps;
import com.pelrerex.pro.PhoneUser;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.fragment.SleepFragment;
import com.zendario.pelrerex.R;

/** Where to put the phone, tested with its accelerometer, and how it works. */
@RunWith(RobolectricTestRunner.class)
public class AppMonitorGuideActivityTest {

	@After
	public void tearDown() {
		PhoneUser.logout();
	}

	private static boolean bright(ImageView lead) {
		return shadowOf(lead.getDrawable()).getCreatedFromResId() == R.drawable.leading_bright;
	}

	@Test
	public void theTestSoundsWhileThePhoneMovesAndItsStopHandsOverToTheMonitor() throws Exception {
		PhoneUser.login("place");
		Context app = SleepApplication.getInstance();
		final List<Intent> handedOver = new ArrayList<Intent>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handedOver.add(intent);
			}
		}, new IntentFilter(SleepFragment.Action_PhoneLocationFragment));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		Intent in = new Intent(app, AppMonitorGuideActivity.class).putExtra("isLaunch", false);
		AppMonitorGuideActivity guide = Robolectric.buildActivity(AppMonitorGuideActivity.class, in).setup().visible().get();
		final ImageView[] leads = {guide.findViewById(R.id.lead1), guide.findViewById(R.id.lead2), guide.findViewById(R.id.lead3)};
		TextView test = guide.findViewById(R.id.bt_test_start);

		test.performClick();
		assertEquals(guide.getString(R.string.bt_test_stop), test.getText().toString());
		PhoneSteps.feed(0.1, "shake");
		assertTrue(Stubs.idle(2000, () -> bright(leads[0]) || bright(leads[1]) || bright(leads[2])));
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		PhoneSteps.feed(0.05, "still");
		assertTrue(Stubs.idle(2000, () -> !bright(leads[0]) && !bright(leads[1]) && !bright(leads[2])));

		test.performClick();
		Stubs.idle(300, null);
		assertTrue(guide.isFinishing());
		assertEquals(1, handedOver.size());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}

	@Test
	public void atLaunchTheGuideAlsoExplainsHowItWorks() throws Exception {
		PhoneUser.login("launch");
		AppMonitorGuideActivity guide = Robolectric.buildActivity(AppMonitorGuideActivity.class).setup().visible().get();
		ViewPager pages = guide.findViewById(R.id.viewpager);
		assertEquals(2, pages.getAdapter().getCount());
		TextView title = guide.findViewById(R.id.tv_phone__title);
		assertEquals(guide.getString(R.string.tv_phone_location_title), title.getText().toString());
		pages.setCurrentItem(1);
		Stubs.idle(300, null);
		assertEquals(guide.getString(R.string.working_principle), title.getText().toString());
		assertFalse(guide.isFinishing());
	}
}
