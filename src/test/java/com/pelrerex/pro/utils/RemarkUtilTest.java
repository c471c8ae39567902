package com.pelrerex.pro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.pelrerex.pro.Cloud;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.bean.RemarkBean;
import com.pelrerex.pro.dao.RemarkBeanDao;
import com.pelrerex.pro.dao.RemarkTimePreference;
import com.pelrerex.pro.ui.DownHistoryActivity;

@RunWith(RobolectricTestRunner.class)
public class RemarkUtilTest {

	@Test
	public void historyScreenPagesTheRemarksDown() throws Exception {
		Stubs.start();
		final int me = Cloud.account("remarks" + System.nanoTime() + "@example.com");
		List<RemarkBean> list = new ArrayList<RemarkBean>();
		for (int i = 1; i <= 12; i++) {
			RemarkBean b = new RemarkBean();
			b.setStartTime(1700000000 + i * 86400);
			b.setLevel(5 * i);
			b.setRemark("night+" + i);
			b.setSystemRemark("[\"drinkTea\"]");
			list.add(b);
		}
		assertTrue(new RemarkUtil().uploadRemark(list, me));
		Cloud.newPhone();

		Robolectric.buildActivity(DownHistoryActivity.class).setup();
		final RemarkTimePreference marker = new RemarkTimePreference(RuntimeEnvironment.getApplication());
		assertTrue(Stubs.idle(20000, () -> marker.getInt("RemarkTime", me) == 1700000000 + 12 * 86400));
		RemarkBean got = new RemarkBeanDao().queryByStartTime(1700000000 + 7 * 86400);
		assertEquals("night+7", got.getRemark());
		assertEquals(35, got.getLevel());
		assertEquals(12, new RemarkBeanDao().queryByState((byte) 0).size());
	}
}
