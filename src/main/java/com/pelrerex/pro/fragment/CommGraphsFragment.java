package com.pelrerex.pro.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.PointsBean;
import com.pelrerex.pro.bean.Report_Advice;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.dao.AdviceCommentDao;
import com.pelrerex.pro.dao.ReportNewUtils;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.server.WeekServer;
import com.pelrerex.pro.server.impl.AdviceComment;
import com.pelrerex.pro.server.impl.AnalysisServerImpi;
import com.pelrerex.pro.server.impl.WeekGraphOrderServerImpi;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.GraphsListAdapter;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TimeUtill;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Week or month report: the period's comment and advice, then its charts in the week chart order,
 * one period at a time (the newest first); the header arrows step through the periods that have data.
 */
abstract class CommGraphsFragment extends BaseFragment {
	private ListView listView;
	private TextView tvNoData;
	/** list header: the period's score, comment and advice */
	private LinearLayout commentView;
	private GraphsListAdapter graphsAdapter;
	/** year*100+week (or month) shown, 0 before the first load */
	private int shown;

	protected abstract boolean isWeek();

	/** Nights of the period, one a day, with summary and analysis. */
	protected abstract List<DayServer.DataBean> queryData(int year, int period, int memberId, byte sex);

	/** Chart x of a night: weekday 1..7 or day of month. */
	protected abstract int getX(Summary summ);

	protected abstract String getTitle(int year, int period);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_comm_graphs, null);
		listView = (ListView) v.findViewById(R.id.lv_graphs);
		tvNoData = (TextView) v.findViewById(R.id.tv_graphs_nodata);
		commentView = (LinearLayout) inflater.inflate(R.layout.view_report_comment, listView, false);
		listView.addHeaderView(commentView, null, false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				graphsAdapter.setSelectIndex((byte) (position - listView.getHeaderViewsCount()));
				graphsAdapter.notifyDataSetChanged();
			}
		});
		findData(0);
		return v;
	}

	@Override
	public String getAction() {
		return "actionReceiver";
	}

	@Override
	protected void clickLeftBtn() {
		findData(-1);
	}

	@Override
	protected void clickRightBtn() {
		findData(1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from the chart editor: the order may have changed.
		findData(0);
	}

	@Override
	protected void destroyData() {
	}

	/**
	 * Loads the period step places from the one shown (the newest on the first load) and hands
	 * the charts to updateUI; null when there is no such period.
	 */
	private void findData(final int step) {
		final Context context = getActivity().getApplicationContext();
		final int from = shown;
		new Thread() {
			@Override
			public void run() {
				SleepApplication app = SleepApplication.getInstance();
				int memberId = app.getCurrentUserMemberID();
				List<Integer> dates = new WeekServer().queryExitDataOfDate(memberId, isWeek());
				int pos = from == 0 ? dates.size() - 1 : dates.indexOf(from) + step;
				if (pos < 0 || pos >= dates.size()) {
					if (from == 0) {
						handler.obtainMessage(1, null).sendToTarget();
					}
					return;
				}
				final int date = dates.get(pos);
				final boolean hasBefore = pos > 0, hasAfter = pos < dates.size() - 1;
				List<DayServer.DataBean> list = queryData(date / 100, date % 100, memberId, app.getCurrentUserSex());
				final List<GraphsListAdapter.GraphBean> beans = createBeans(context, list);
				// the period just before, also across a new year
				int before = hasBefore ? dates.get(pos - 1) : 0;
				List<DayServer.DataBean> last = date - before == 1 || date % 100 == 1 && before / 100 == date / 100 - 1
						? queryData(before / 100, before % 100, memberId, app.getCurrentUserSex()) : null;
				final Report_Advice report = createReport(list, last);
				new ReportNewUtils(context).lookOver(memberId, date, isWeek());
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isAdded()) {
							return;
						}
						shown = date;
						MainActivity main = (MainActivity) getActivity();
						main.changeMainHeadText(getTitle(date / 100, date % 100));
						main.changeFlipPager(hasBefore, hasAfter);
						showReport(report);
						updateUI(beans);
					}
				});
			}
		}.start();
	}

	@Override
	protected void updateUI(Object obj) {
		List<GraphsListAdapter.GraphBean> beans = (List<GraphsListAdapter.GraphBean>) obj;
		if (beans == null || beans.isEmpty()) {
			listView.setVisibility(View.GONE);
			tvNoData.setVisibility(View.VISIBLE);
		} else {
			tvNoData.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			graphsAdapter = new GraphsListAdapter(beans, getActivity(), this, isWeek());
			listView.setAdapter(graphsAdapter);
		}
	}

	/** The comment of the period's nights against the period before (null when it has none). */
	private Report_Advice createReport(List<DayServer.DataBean> list, List<DayServer.DataBean> last) {
		List<Analysis> now = analyses(list);
		if (now.isEmpty()) {
			return null;
		}
		AdviceComment advice = new AdviceComment().parseJson(new AdviceCommentDao().getComment());
		AnalysisServerImpi server = new AnalysisServerImpi();
		if (isWeek()) {
			return server.getWeekComment(now, analyses(last), advice);
		}
		List<Summary> summs = new ArrayList<Summary>();
		for (DayServer.DataBean bean : list) {
			summs.add(bean.getSumm());
		}
		return server.getMonthComment(now, analyses(last), advice, summs);
	}

	private static List<Analysis> analyses(List<DayServer.DataBean> list) {
		List<Analysis> result = new ArrayList<Analysis>();
		for (int i = 0; list != null && i < list.size(); i++) {
			if (list.get(i).getAnaly() != null) {
				result.add(list.get(i).getAnaly());
			}
		}
		return result;
	}

	private void showReport(Report_Advice report) {
		commentView.setVisibility(report == null ? View.GONE : View.VISIBLE);
		if (report == null) {
			return;
		}
		String score = getString(R.string.report_avg_score, report.getScore());
		if (report.getLastScore() >= 0) {
			score += "  " + getString(isWeek() ? R.string.report_last_week : R.string.report_last_month, report.getLastScore());
		}
		((TextView) commentView.findViewById(R.id.tv_report_score)).setText(score);
		((TextView) commentView.findViewById(R.id.tv_report_comment)).setText(report.getComment());
		StringBuilder advices = new StringBuilder();
		for (PointsBean p : report.getAdvices()) {
			if (p.getAdvice() == null) {
				continue;
			}
			advices.append(advices.length() == 0 ? "" : "\n").append(p.getAdvice().getTitle());
			if (p.getAdvice().getAdvices() != null && !p.getAdvice().getAdvices().isEmpty()) {
				advices.append(": ").append(p.getAdvice().getAdvices().get(0));
			}
		}
		TextView tvAdvice = (TextView) commentView.findViewById(R.id.tv_report_advice);
		tvAdvice.setText(advices);
		tvAdvice.setVisibility(advices.length() == 0 ? View.GONE : View.VISIBLE);
	}

	private List<GraphsListAdapter.GraphBean> createBeans(Context context, List<DayServer.DataBean> list) {
		List<DayServer.DataBean> nights = new ArrayList<DayServer.DataBean>();
		for (int i = 0; list != null && i < list.size(); i++) {
			if (list.get(i).getAnaly() != null) {
				nights.add(list.get(i));
			}
		}
		List<GraphsListAdapter.GraphBean> beans = new ArrayList<GraphsListAdapter.GraphBean>();
		if (nights.isEmpty()) {
			return beans;
		}
		Collections.sort(nights, new Comparator<DayServer.DataBean>() {
			@Override
			public int compare(DayServer.DataBean a, DayServer.DataBean b) {
				return a.getSumm().getStartTime() - b.getSumm().getStartTime();
			}
		});
		byte[] order = new WeekGraphOrderServerImpi(context).getOrderData();
		for (int i = 0; order != null && i < order.length; i++) {
			GraphsListAdapter.GraphBean bean = createBean(order[i], nights);
			if (bean != null) {
				beans.add(bean);
			}
		}
		return beans;
	}

	/** Chart of one week-order id (1..8, as in EditorGraphViews); null for an unknown id. */
	private GraphsListAdapter.GraphBean createBean(byte id, List<DayServer.DataBean> nights) {
		GraphsListAdapter.GraphBean bean = new GraphsListAdapter.GraphBean();
		bean.graphState = id;
		switch (id) {
		case 1:
			bean.iconRes = R.drawable.icon_chart_sleeptime;
			bean.nameLabelRes = R.string.Label_Avg_SleepTime;
			bean.secondeBean = new GraphsListAdapter.GraphBean();
			bean.secondeBean.nameLabelRes = R.string.AvgDeepSleepTime;
			break;
		case 2:
			bean.iconRes = R.drawable.icon_chart_bedtime;
			bean.nameLabelRes = R.string.GoBedTime;
			break;
		case 3:
			bean.iconRes = R.drawable.icon_chart_fallsleep;
			bean.nameLabelRes = R.string.AvgASleepTime;
			bean.unitNameRes = R.string.unit_min;
			break;
		case 4:
			bean.iconRes = R.drawable.icon_chart_getup;
			bean.nameLabelRes = R.string.label_wakeUpTime;
			break;
		case 5:
			bean.iconRes = R.drawable.heart_w2x;
			bean.nameLabelRes = R.string.avg_heart;
			bean.unitNameRes = R.string.unit_bpm;
			break;
		case 6:
			bean.iconRes = R.drawable.huxi_whitebg;
			bean.nameLabelRes = R.string.avg_breath;
			bean.unitNameRes = R.string.unit_rpm;
			break;
		case 7:
			bean.iconRes = R.drawable.icon_chart_wake;
			bean.nameLabelRes = R.string.AvgWakeUpTimes;
			bean.unitNameRes = R.string.unit_times;
			break;
		case 8:
			bean.iconRes = R.drawable.icon_chart_leave;
			bean.nameLabelRes = SleepUtil.getLeaveDeviceCountLabelRes();
			bean.unitNameRes = R.string.unit_times;
			break;
		default:
			return null;
		}
		int size = nights.size();
		bean.datas = new GraphView.GraphViewData[size];
		double sum = 0;
		bean.min = Integer.MAX_VALUE;
		bean.max = Integer.MIN_VALUE;
		if (bean.secondeBean != null) {
			bean.secondeBean.datas = new GraphView.GraphViewData[size];
		}
		int secondSum = 0;
		for (int i = 0; i < size; i++) {
			Summary summ = nights.get(i).getSumm();
			Analysis analy = nights.get(i).getAnaly();
			double y = getValue(id, summ, analy);
			bean.datas[i] = new GraphView.GraphViewData(getX(summ), id == 1 ? y / 60 : y, 0);
			sum += y;
			bean.min = Math.min(bean.min, (int) Math.floor(y));
			bean.max = Math.max(bean.max, (int) Math.ceil(y));
			if (bean.secondeBean != null) {
				int deep = analy.getDeepSleepDuration();
				bean.secondeBean.datas[i] = new GraphView.GraphViewData(getX(summ), deep / 60d, 0);
				secondSum += deep;
			}
		}
		double avg = sum / size;
		switch (id) {
		case 1:
			bean.rangeStr = formatTime((int) Math.round(avg));
			bean.secondeBean.rangeStr = formatTime(secondSum / size);
			break;
		case 2:
		case 4:
			bean.rangeStr = formatTime((int) Math.round(avg * 60) % (24 * 60));
			break;
		default:
			bean.rangeStr = String.valueOf(Math.round(avg));
			break;
		}
		return bean;
	}

	/**
	 * Value of a night for a chart: minutes for sleep and fall-asleep time, clock hours for
	 * bedtime (after midnight counted from 24) and get-up time, else the analysis figure.
	 */
	private double getValue(byte id, Summary summ, Analysis analy) {
		switch (id) {
		case 1:
			return analy.getDuration();
		case 2: {
			double hours = getClockHours(summ.getStartTime(), summ.getTimezone());
			return hours < 12 ? hours + 24 : hours;
		}
		case 3:
			return analy.getAsleepTime();
		case 4: {
			int minutes = analy.getAsleepTime() + analy.getDuration();
			return getClockHours(summ.getStartTime() + minutes * 60, summ.getTimezone());
		}
		case 5:
			return analy.getAvgHeartRate();
		case 6:
			return analy.getAvgBreathRate();
		case 7:
			return analy.getWakeTimes();
		default:
			return analy.getOutOfBedCount();
		}
	}

	private static double getClockHours(int second, float timezone) {
		Calendar c = TimeUtill.getCalendar(timezone);
		c.setTimeInMillis(second * 1000L);
		return c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60d;
	}

	/** Minutes as "H:MM", e.g. 452 gives "7:32". */
	private static String formatTime(int minutes) {
		return minutes / 60 + ":" + (minutes % 60 < 10 ? "0" : "") + minutes % 60;
	}
}
