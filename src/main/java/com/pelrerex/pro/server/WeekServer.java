/*
 * Builds a week of sleep records for the charts. queryWeekData loads a user's summaries for a year
 * and week and keeps one per weekday, the one with the most records. It then attaches detail and
 * analysis rows with the same start time, and computes the analysis through DayServer when none is
 * stored. SleepInfo2GraphData turns such a list into seven per-weekday arrays of graph points. The
 * day index comes from TimeUtill.getCurrentWeek minus 1, so both methods assume it returns 1 to 7.
 */
package com.pelrerex.pro.server;

import com.jjoe64.graphview.GraphView;
import com.renledex.jni.SleepAnalysis_Out;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.SleepInfo;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.dao.AnalysisDao;
import com.pelrerex.pro.dao.DetailDao;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.utils.TimeUtill;

import java.util.ArrayList;
import java.util.List;

public class WeekServer {
	private SummaryDao summDao;
	private DetailDao detailDao;
	private AnalysisDao analyDao;

	/**
	 * Each instance creates its own DAOs.
	 */
	public WeekServer() {
		summDao = new SummaryDao();
		detailDao = new DetailDao();
		analyDao = new AnalysisDao();
	}

	/**
	 * The result has exactly seven slots, one per weekday, with null where a day has no points. If
	 * every slot is null it is cleared, so callers see seven entries or none.
	 */
	public List<GraphView.GraphViewData[]> SleepInfo2GraphData(List<DayServer.DataBean> list) {
		List<GraphView.GraphViewData[]> listData = new ArrayList<GraphView.GraphViewData[]>();
		for (int i = 0; i < 7; i++) {
			listData.add(null);
		}
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Summary summ = list.get(i).getSumm();
				Detail detail = list.get(i).getDetail();
				// Start times are in seconds; multiplying by 1000 gives the milliseconds that
				// TimeUtill expects.
				int position = TimeUtill.getCurrentWeek(summ.getStartTime() * 1000l, summ.getTimezone(), summ.getTimeStep()) - 1;
				// The first record that lands on a day fills its slot, and later ones for that day
				// are skipped.
				if (listData.get(position) == null) {
					List<SleepInfo> sleepInfos = SleepInfo.his2SleepInfos(detail, summ.getTimeStep(), summ.getStartTime());
					// A null list gives -1 and an empty one gives 0; in both cases no branch
					// builds points and the slot stays null.
					int sleepInfoCount = sleepInfos == null ? -1 : sleepInfos.size();
					GraphView.GraphViewData[] datas = null;
					// A single segment gets two points, at its begin and end times, with the same
					// level.
					if (sleepInfoCount == 1) {
						datas = new GraphView.GraphViewData[2];
						SleepInfo info = sleepInfos.get(0);
						long beginTime = info.getBeginTime() * 1000l;
						datas[0] = new GraphView.GraphViewData(position + 1, TimeUtill.getHoursByTime(beginTime, position + 1,
								summ.getTimezone(), summ.getTimeStep()), info.getLevel());
						long endTime = info.getEndTime() * 1000l;
						datas[1] = new GraphView.GraphViewData(position + 1, TimeUtill.getHoursByTime(endTime, position + 1,
								summ.getTimezone(), summ.getTimeStep()), info.getLevel());
					} else if (sleepInfoCount > 1) {
						// There is one point per segment at its begin time, but the last point is
						// replaced by the last segment's end time. For 3 segments the points are
						// begin0, begin1 and end2.
						datas = new GraphView.GraphViewData[sleepInfoCount];
						for (int j = 0; j < sleepInfoCount; j++) {
							SleepInfo info = sleepInfos.get(j);
							long beginTime = info.getBeginTime() * 1000l;
							datas[j] = new GraphView.GraphViewData(position + 1, TimeUtill.getHoursByTime(beginTime, position + 1,
									summ.getTimezone(), summ.getTimeStep()), info.getLevel());
							if (datas.length - 1 == j) {
								long endTime = info.getEndTime() * 1000l;
								datas[j] = new GraphView.GraphViewData(position + 1, TimeUtill.getHoursByTime(endTime, position + 1,
										summ.getTimezone(), summ.getTimeStep()), info.getLevel());
							}
						}
					}
					if (datas != null) {
						listData.set(position, datas);
					}
				}
			}
		}
		boolean isHaveData = false;
		for (GraphView.GraphViewData[] data : listData) {
			if (data != null) {
				isHaveData = true;
				break;
			}
		}
		if (!isHaveData) {
			listData.clear();
		}
		return listData;
	}

	public List<DayServer.DataBean> queryWeekData(int year, int week, int userId, byte sex) {
		List<Summary> listSumm = summDao.getSummarysByYearAndWeek(year, week, userId);
		// Only week 1 returns null for no summaries; for other weeks the list is used as returned.
		if (week == 1) {
			if (listSumm == null || listSumm.size() == 0) {
				return null;
			}
		}
		int count = listSumm.size();
		for (int i = 0; i < count; i++) {
			Summary summ = listSumm.get(i);
			// The summary id is overwritten with the weekday position 0 to 6 so that same-day
			// records can be compared.
			int position = TimeUtill.getCurrentWeek(summ.getStartTime() * 1000l, summ.getTimezone(), summ.getTimeStep()) - 1;
			summ.setId(position);
		}
		// Pairwise pass: for two summaries on the same day the one with more records survives, and
		// a tie keeps the earlier one. For example, 100 records at i against 120 at j nulls i.
		for (int i = 0; i < listSumm.size(); i++) {
			Summary summ = listSumm.get(i);
			if (summ != null) {
				for (int j = i + 1; j < listSumm.size(); j++) {
					Summary summ2 = listSumm.get(j);
					if (summ2 != null) {
						if (summ2.getId() == summ.getId()) {
							if (summ2.getRecordCount() > summ.getRecordCount()) {
								listSumm.set(i, null);
							} else {
								listSumm.set(j, null);
							}
						}
					}
				}
			}
		}
		List<DayServer.DataBean> listData = new ArrayList<DayServer.DataBean>();
		for (int i = 0; i < listSumm.size(); i++) {
			Summary summ = listSumm.get(i);
			if (summ == null) {
				// Stepping i back after an in-place removal keeps the next element from being
				// skipped; listData keeps the survivors in order.
				listSumm.remove(i);
				i--;
				continue;
			}
			DayServer.DataBean data = new DayServer.DataBean();
			data.setSumm(listSumm.get(i));
			listData.add(data);
		}
		// Details are matched by exact start time, and the first match wins.
		List<Detail> listDetail = detailDao.queryWeekData(year, week, userId);
		if (listDetail != null) {
			for (int i = 0; i < listData.size(); i++) {
				int currentTime = listData.get(i).getSumm().getStartTime();
				for (int j = 0; j < listDetail.size(); j++) {
					if (currentTime == listDetail.get(j).getStartTime()) {
						listData.get(i).setDetail(listDetail.get(j));
						break;
					}
				}
			}
		}
		List<Analysis> listAnaly = analyDao.queryWeekData(year, week, userId);
		if (listAnaly != null && listAnaly.size() > 0) {
			for (int i = 0; i < listData.size(); i++) {
				int currentTime = listData.get(i).getSumm().getStartTime();
				for (int j = 0; j < listAnaly.size(); j++) {
					if (currentTime == listAnaly.get(j).getStartTime()) {
						listData.get(i).setAnaly(listAnaly.get(j));
						break;
					}
				}
			}
		}
		// A computed analysis writes its sleep stages into the bean's detail and is attached to
		// the bean here.
		for (int i = 0; i < listData.size(); i++) {
			DayServer.DataBean data = listData.get(i);
			if (data.getAnaly() == null) {
				SleepAnalysis_Out sleepAnaly = DayServer.anysisList(data.getSumm(), data.getDetail(), sex, data);
				if (sleepAnaly != null) {
					data.getDetail().setSleepState(sleepAnaly.SleepStages);
					data.setAnaly(DayServer.SleepAnaly2Analysis(sleepAnaly, userId, data.getSumm().getStartTime()));
				}
			}
		}
		return listData;
	}
	/**
	 * Delegates to the summary DAO, passing the isWeek flag through.
	 */
	public List<Integer> queryExitDataOfDate(int userId, boolean isWeek) {
		return summDao.queryExitDataOfDate(userId, isWeek);
	}
}
