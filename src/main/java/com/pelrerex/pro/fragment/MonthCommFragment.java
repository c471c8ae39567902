package com.pelrerex.pro.fragment;

import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.utils.SleepUtil;
import com.zendario.pelrerex.R;

import java.util.List;

/**
 * Month report: a chart per week-order item over the nights of the month, one a day.
 */
public class MonthCommFragment extends CommGraphsFragment {

	@Override
	protected boolean isWeek() {
		return false;
	}

	@Override
	protected List<DayServer.DataBean> queryData(int year, int month, int memberId, byte sex) {
		return SleepUtil.selectMonthResults(new SummaryDao().getDataBean(year, month, memberId));
	}

	@Override
	protected int getX(Summary summ) {
		return summ.getDay();
	}

	@Override
	protected String getTitle(int year, int month) {
		return getString(R.string.report_month_title, year, month);
	}

	@Override
	public byte FragmentIndex() {
		return 33;
	}
}
