package com.pelrerex.pro.ui;

import static com.pelrerex.pro.Accounts.post;
import static com.pelrerex.pro.Accounts.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrerex.pro.NoxUser;
import com.pelrerex.pro.PhoneUser;
import com.pelrerex.pro.ReportSteps;
import com.pelrerex.pro.Social;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.fragment.DayReportFragment;
import com.pelrerex.pro.fragment.MessageCenterFragment;
import com.pelrerex.pro.fragment.MonthCommFragment;
import com.pelrerex.pro.fragment.MyDeviceFragment;
import com.pelrerex.pro.fragment.RealSleepAndDayReportFragment;
import com.pelrerex.pro.fragment.SettingFragment;
import com.pelrerex.pro.fragment.SleepHelperFragment;
import com.pelrerex.pro.fragment.WeekCommFragment;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.utils.CheckUpdateUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.zendario.pelrerex.R;

/** The left drawer; the header's device badges; the tabs and reports from their extras; the back key. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

	@After
	public void tearDown() {
		NoxUser.release();
		System.clearProperty("stub.appVerCode");
		GlobalInfo.appVerInfo.newVerCode = GlobalInfo.appVerInfo.curVerCode;
	}

	static MainActivity open(Intent in) throws InterruptedException {
		MainActivity a = Robolectric.buildActivity(MainActivity.class, in).setup().visible().get();
		Stubs.idle(1500, null);
		return a;
	}

	static Intent hub() {
		return new Intent(SleepApplication.getInstance(), MainActivity.class);
	}

	/** The fragment shown in the content area. */
	static Fragment shown(MainActivity a) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f.getId() == R.id.fl_main_content && f.isAdded() && !f.isHidden()) {
				return f;
			}
		}
		return null;
	}

	static String dayTitle(MainActivity a) {
		return ((TextView) a.findViewById(R.id.include_head_report_day).findViewById(R.id.tv_title)).getText().toString();
	}

	private static void tap(MainActivity a, int id) throws InterruptedException {
		a.findViewById(id).performClick();
		Stubs.idle(500, null);
	}

	private static void back(MainActivity a) throws InterruptedException {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Stubs.idle(300, null);
	}

	private static String started(MainActivity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void theDrawerReachesEveryTabTheProfileTheRankingAndThePeople() throws Exception {
		Stubs.start();
		String me = register("secret1");
		int myId = Social.as(me).getJSONObject("user").getInt("userId");
		post(WebUrlConfig.URL_CREATE_MEMBER, "nickname", "Kid", "gender", "1", "birthday", "2015-01-01", "height", "120", "weight", "25");
		post(WebUrlConfig.URL_SET_MAINACCOUNT, "username", me, "memberId", "" + myId);
		String ann = register("secret1");
		Social.friends(me, ann);
		Social.login(me);
		MainActivity a = open(hub());
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_main);

		tap(a, R.id.iv_main_left);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		assertEquals(View.GONE, a.findViewById(R.id.tv_light_set).getVisibility());
		AdapterView<?> people = (AdapterView<?>) a.findViewById(R.id.rv_attentionFriend);
		assertEquals(3, people.getAdapter().getCount());
		assertEquals("Kid", ((UserInfo) people.getItemAtPosition(1)).nickname);
		UserInfo friend = (UserInfo) people.getItemAtPosition(2);
		assertEquals(ann, friend.email);
		View bell = a.findViewById(R.id.btn_notice);
		assertEquals(R.drawable.selector_icon_notice, shadowOf(bell.getBackground()).getCreatedFromResId());

		int[] entries = { R.id.sleep_helper, R.id.mydevice, R.id.setting, R.id.btn_notice, R.id.sleep_report, R.id.sleep_realtime };
		Class<?>[] tabs = { SleepHelperFragment.class, MyDeviceFragment.class, SettingFragment.class, MessageCenterFragment.class,
				RealSleepAndDayReportFragment.class, RealSleepAndDayReportFragment.class };
		for (int i = 0; i < entries.length; i++) {
			tap(a, R.id.iv_main_left);
			tap(a, entries[i]);
			assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
			assertEquals(tabs[i], shown(a).getClass());
		}
		assertEquals(a.getString(R.string.label_today), dayTitle(a));
		assertEquals(R.drawable.selector_icon_no_notice, shadowOf(bell.getBackground()).getCreatedFromResId());
		a.sendBroadcast(new Intent("BROCAST_GET_NEW_MESSAGE"));
		Stubs.idle(200, null);
		assertEquals(R.drawable.selector_icon_notice, shadowOf(bell.getBackground()).getCreatedFromResId());

		tap(a, R.id.iv_main_left);
		tap(a, R.id.iv_userPic_sldingFragment);
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("userInfo", profile.getStringExtra("from"));
		tap(a, R.id.tv_rank_friends);
		Intent rank = shadowOf(a).getNextStartedActivity();
		assertEquals(a.getString(R.string.Label_rank), rank.getStringExtra("WebViewTitle"));
		people.performItemClick(people.getChildAt(0), 0, 0);
		assertEquals(SearchFriendActivity.class.getName(), started(a));
		people.performItemClick(people.getChildAt(1), 1, 0);
		assertEquals(RegistMemberActivity.class.getName(), started(a));
		people.performItemClick(people.getChildAt(2), 2, 0);
		Intent report = shadowOf(a).getNextStartedActivity();
		assertEquals(FriendReportActivity.class.getName(), report.getComponent().getClassName());
		assertEquals(friend.userId, report.getIntExtra("userId", 0));
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
	}

	@Test
	public void afterAFreshLoginTheDrawerShowsTheUsersPhoto() throws Exception {
		Stubs.start();
		String me = register("secret1");
		File photo = new File(SleepApplication.getInstance().getCacheDir(), "me.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		HttpUtil.uploadFile(WebUrlConfig.URL_UPLOAD_IMAGE, photo, null); // from another phone
		MainActivity a = open(Social.login(me));
		ImageView avatar = (ImageView) a.findViewById(R.id.iv_userPic_sldingFragment);
		assertTrue(Stubs.idle(5000, () -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.default_icon));
	}

	@Test
	public void theAppVersionBadgeShowsOnlyForANewerVersion() throws Exception {
		PhoneUser.login("version");
		MainActivity a = open(hub());
		assertEquals(View.GONE, a.findViewById(R.id.iv_app_new).getVisibility());

		System.setProperty("stub.appVerCode", "" + (int) (GlobalInfo.appVerInfo.curVerCode + 1));
		final boolean[] checked = { false };
		CheckUpdateUtil.checkUpdate((res, obj) -> checked[0] = true);
		assertTrue(Stubs.idle(5000, () -> checked[0]));
		a = open(hub());
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_app_new).getVisibility());
	}

	@Test
	public void lightSettingsShowForANoxAndWaitWhileItRecords() throws Exception {
		LightAndRODeviceServer server = NoxUser.bound("light");
		MainActivity a = open(hub());
		tap(a, R.id.iv_main_left);
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_light_set).getVisibility());

		server.setCollectState((byte) 1, false);
		shadowOf(a.getApplication()).clearNextStartedActivities();
		tap(a, R.id.tv_light_set);
		assertEquals(a.getString(R.string.NoxIsCollecting),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		ShadowDialog.getLatestDialog().dismiss();
		server.setCollectState((byte) 0, false);
		tap(a, R.id.tv_light_set);
		assertEquals(LightSelectModelActivity.class.getName(), started(a));
	}

	@Test
	public void eachTabOpensFromItsExtras() throws Exception {
		PhoneUser.login("extras");
		MainActivity a = open(hub());
		assertEquals(RealSleepAndDayReportFragment.class, shown(a).getClass());
		assertEquals(a.getString(R.string.label_today), dayTitle(a));
		a = open(hub().putExtra("tabIndex", (byte) 0));
		assertEquals(a.getString(R.string.ReportDayTitle), dayTitle(a));

		a = open(hub().putExtra("tabIndex", (byte) 2));
		assertEquals(MyDeviceFragment.class, shown(a).getClass());
		tap(a, R.id.iv_main_right);
		Intent add = shadowOf(a).getNextStartedActivity();
		assertEquals(SelectDeviceActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("addDevice", add.getStringExtra("from"));

		assertEquals(SleepHelperFragment.class, shown(open(hub().putExtra("tab", "SleepHelper"))).getClass());
		assertEquals(SettingFragment.class, shown(open(hub().putExtra("tab", "Setting"))).getClass());
		a = open(hub().putExtra("extra_type", "0").putExtra("extra_page", "2"));
		assertEquals(MessageCenterFragment.class, shown(a).getClass());
		assertEquals(a.getString(R.string.title_message_center), ((TextView) a.findViewById(R.id.tv_main_title)).getText().toString());
	}

	@Test
	public void backClosesTheDrawerLeavesWeekAndMonthForTheDayAndElseSendsTheAppAway() throws Exception {
		PhoneUser.login("back");
		ActivityController<MainActivity> hub = Robolectric.buildActivity(MainActivity.class, hub().putExtra("tabIndex", (byte) 0));
		MainActivity a = hub.setup().visible().get();
		Stubs.idle(1500, null);
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_main);
		tap(a, R.id.iv_main_left);
		back(a);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		assertFalse(MainActivity.app2Background);

		tap(a, R.id.iv_main_right);
		assertEquals(WeekCommFragment.class, shown(a).getClass());
		a.findViewById(R.id.tv_reportMonth).performClick();
		Stubs.idle(500, null);
		assertEquals(MonthCommFragment.class, shown(a).getClass());
		back(a);
		assertEquals(RealSleepAndDayReportFragment.class, shown(a).getClass());
		assertFalse(MainActivity.app2Background);

		back(a);
		assertTrue(MainActivity.app2Background);
		assertFalse(a.isFinishing());
		hub.pause().stop().restart().start().resume();
		assertFalse(MainActivity.app2Background);
	}

	@Test
	public void aMembersReportOpensAloneWithItsOwnHeaderAndBackClosesIt() throws Exception {
		ReportSteps.login("alone");
		ReportSteps.guidesSeen();
		Summary night = ReportSteps.store(ReportSteps.at(3, 23, 0), 420, 1);
		MainActivity alone = open(new Intent(SleepApplication.getInstance(), AloneReportActivity.class)
				.putExtra("FriendReport", (byte) 17).putExtra("AloneReportDayTime", night.getStartTime()));
		assertEquals(DayReportFragment.class, shown(alone).getClass());
		assertEquals(View.VISIBLE, alone.findViewById(R.id.include_head_report_day_friend).getVisibility());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) alone.findViewById(R.id.drawer_main)).getDrawerLockMode(Gravity.LEFT));
		tap(alone, R.id.iv_main_left);
		assertTrue(alone.isFinishing());

		MainActivity month = open(hub().putExtra("FriendReport", (byte) 3));
		assertEquals(MonthCommFragment.class, shown(month).getClass());
		assertEquals(month.getString(R.string.ReportMonthTitle), ((TextView) month.findViewById(R.id.include_head_report_week_friend)
				.findViewById(R.id.tv_label)).getText().toString());
		back(month);
		assertTrue(month.isFinishing());
	}

	@Test
	public void theLivePageBadgesAnUnreachableNoxAndSaysWhatItMeans() throws Exception {
		NoxUser.bound("badge");
		MainActivity a = open(hub());
		GridView badges = (GridView) a.findViewById(R.id.gv_exception);
		assertEquals(0, badges.getCount());

		Stubs.socket.unplug();
		assertTrue(Stubs.idle(5000, () -> badges.getCount() == 1));
		assertEquals(R.drawable.bg_luna_nolink, badges.getItemAtPosition(0));
		assertEquals(View.VISIBLE, badges.getVisibility());
		Stubs.idle(300, null);
		badges.getChildAt(0).findViewById(R.id.btn_except_item).performClick();
		assertEquals(a.getString(R.string.Except_NoxNoConn),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());

		Stubs.socket.powerOn();
		assertTrue(Stubs.idle(10000, () -> badges.getCount() == 0));
	}

	@Test
	public void deviceBroadcastsAddAndDropBadgesThatShowOnTheLivePageOnly() throws Exception {
		PhoneUser.login("broadcasts");
		MainActivity a = open(hub());
		GridView badges = (GridView) a.findViewById(R.id.gv_exception);
		a.sendBroadcast(new Intent(BleHelper.ACTION_LOW_POWER));
		Stubs.idle(200, null);
		assertEquals(R.drawable.bg_low_power, badges.getItemAtPosition(0));
		a.sendBroadcast(new Intent(BleHelper.ACTION_FULL_POWER));
		Stubs.idle(200, null);
		assertEquals(0, badges.getCount());

		// a socket break replaces the device's own badges with the Nox one, which shows once however often it breaks
		a.sendBroadcast(new Intent(BleHelper.ACTION_LOW_POWER));
		for (int i = 1; i <= 2; i++) {
			a.sendBroadcast(new Intent(LightAndRODeviceServer.SOCKET_BREAK_ACTION).putExtra(LightAndRODeviceServer.SOCKET_BREAK_ACTION_EXTRA, i));
		}
		Stubs.idle(200, null);
		assertEquals(1, badges.getCount());
		assertEquals(R.drawable.bg_luna_nolink, badges.getItemAtPosition(0));
		assertEquals(View.VISIBLE, badges.getVisibility());

		a.showTab(0);
		Stubs.idle(1000, null);
		assertEquals(View.GONE, badges.getVisibility());
		a.showTab(4);
		Stubs.idle(1000, null);
		assertEquals(View.VISIBLE, badges.getVisibility());
	}
}
