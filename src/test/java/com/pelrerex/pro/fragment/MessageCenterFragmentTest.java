package com.pelrerex.pro.fragment;

import static com.pelrerex.pro.Accounts.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrerex.pro.Cloud;
import com.pelrerex.pro.Social;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.Message;
import com.pelrerex.pro.dao.MessageDao;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.MessageDetailActivity;
import com.pelrerex.pro.ui.NewFriendsActivity;
import com.pelrerex.pro.ui.WebViewUI;
import com.zendario.pelrerex.R;

/** The message center, paged from the web stub and cached for offline use. */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterFragmentTest {
	private String me;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		me = register("secret1");
	}

	private MainActivity open(Intent main) {
		return Robolectric.buildActivity(MainActivity.class, main.putExtra("tabIndex", (byte) 5)).setup().visible().get();
	}

	private ListView list(MainActivity a) throws InterruptedException {
		final ListView lv = (ListView) a.findViewById(R.id.message_center_lv_message);
		Stubs.idle(10000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
		Stubs.idle(300, null);
		return lv;
	}

	private static void click(ListView lv, int position) {
		lv.performItemClick(lv.getChildAt(position), position, position);
	}

	@Test
	public void listsTheServersMessagesNewestFirstAndOpensEach() throws Exception {
		String ann = register("secret1");
		Social.follow(ann, me);
		Intent main = Social.login(me);
		Cloud.upload(me, "secret1", Cloud.nights(Cloud.user(me, "secret1"), 1));
		MainActivity a = open(main);
		ListView lv = list(a);

		assertEquals(3, lv.getAdapter().getCount() - lv.getFooterViewsCount());
		assertEquals("Sleep advice", text(lv.getChildAt(0), R.id.message_center_item_tv_title));
		assertEquals("New follow request", text(lv.getChildAt(1), R.id.message_center_item_tv_message));
		assertEquals("System notice", text(lv.getChildAt(2), R.id.message_center_item_tv_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.message_center_im_newrequest).getVisibility());
		Message newest = (Message) lv.getItemAtPosition(0);
		assertEquals(newest.getId(), a.getSharedPreferences("app", Context.MODE_PRIVATE).getInt("sp_key_newest_msg_id", 0));
		assertTrue(Stubs.idle(3000, () -> new MessageDao().queryData(0, 20).size() >= 3));

		click(lv, 0);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewUI.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("LoadURL").contains("/advice/night.html?startTime="));
		click(lv, 1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
		MessageDetailActivity shown = Robolectric.buildActivity(MessageDetailActivity.class, detail).setup().get();
		assertTrue(text(shown.getWindow().getDecorView(), R.id.message_detail_tv_desc).contains(ann));
		a.findViewById(R.id.message_center_rl_tofriendrequest).performClick();
		assertEquals(NewFriendsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pullingUpAtTheEndLoadsTheNextPageUntilNoneIsLeft() throws Exception {
		for (int i = 0; i < 21; i++) {
			Social.follow(register("secret1"), me);
		}
		MainActivity a = open(Social.login(me));
		ListView lv = list(a);
		assertEquals(20, lv.getAdapter().getCount() - 1);
		TextView hint = (TextView) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		assertEquals("Pull up to load more", hint.getText().toString());

		lv.setSelection(lv.getCount() - 2);
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 300, 0));
		assertTrue(Stubs.idle(10000, () -> lv.getAdapter().getCount() - 1 == 22));
		assertEquals("No more messages", hint.getText().toString());
	}

	@Test
	public void offlineShowsTheCachedMessages() throws Exception {
		Social.follow(register("secret1"), me);
		Intent main = Social.login(me);
		list(open(main));
		assertTrue(Stubs.idle(3000, () -> new MessageDao().queryData(0, 20).size() >= 2));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		ListView lv = list(open(main));
		assertEquals(2, lv.getAdapter().getCount() - 1);
		assertEquals("New follow request", ((Message) lv.getItemAtPosition(1)).getDescription());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
