package com.pelrerex.pro.fragment;

import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.server.WeekServer;
import com.zendario.pelrerex.R;

import java.util.List;

/**
 * Week report: a chart per week-order item over the seven nights of the week.
 */
public class WeekCommFragment extends CommGraphsFragment {

	@Override
	protected boolean isWeek() {
		return true;
	}

	@Override
	protected List<DayServer.DataBean> queryData(int year, int week, int memberId, byte sex) {
		return new WeekServer().queryWeekData(year, week, memberId, sex);
	}

	/** queryWeekData keeps the weekday index 0..6 in the summary id. */
	@Override
	protected int getX(Summary summ) {
		return summ.getId() + 1;
	}

	@Override
	protected String getTitle(int year, int week) {
		return getString(R.string.report_week_title, year, week);
	}

	@Override
	public byte FragmentIndex() {
		return 18;
	}
}
