/*
 * Reads and writes Summary rows through an ORMLite DAO, one row per member and sleep start time.
 * create skips duplicates and fills the calendar fields (year, month, week, day, weekYear) only
 * for records that SleepUtil.judgeNight accepts. Most week and month queries filter or group by
 * those fields. The raw SQL queries encode periods as year*100+week or year*100+month. Each
 * SQLException is printed and swallowed, and the method then returns null, an empty list or false.
 */
package com.pelrerex.pro.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TimeUtill;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SummaryDao {
	private Dao<Summary, String> dao;

	public SummaryDao() {
		try {
			// If getDao fails, dao stays null, and every later method except getDataBean would
			// then throw NullPointerException.
			dao = SleepApplication.getInstance().getDBHelper().getDao(Summary.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void setAutoCommit(boolean autoCommit) {
		try {
			// Sets auto-commit on the read-write connection taken from the DAO's connection
			// source.
			dao.setAutoCommit(dao.getConnectionSource().getReadWriteConnection(), autoCommit);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void create(Summary data) {
		if (data != null) {
			// A row with the same memberId and startTime already exists, so nothing is inserted.
			Summary summary = queryData(data.getMemberId(), data.getStartTime());
			if (summary != null) {
				return;
			} else {
				// The record count is scaled by 60 before the judgeNight test. Only records that
				// pass get calendar fields, read from getSleepTimeInfo in the order year, month,
				// week, day, weekYear.
				if (SleepUtil.judgeNight(data.getRecordCount() * 60)) {
					short[] info = TimeUtill.getSleepTimeInfo(data.getStartTime(), data.getTimezone());
					data.setYear(info[0]);
					data.setMonth((byte) info[1]);
					data.setWeek((byte) info[2]);
					data.setDay((byte) info[3]);
					data.setWeekYear(info[4]);
				}
			}
		}
		try {
			dao.create(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public Summary queryData(int memberId, int startTime) {
		try {
			List<Summary> dataList = dao.queryBuilder().where().eq("memberId", memberId).and().eq("startTime", startTime)
					.query();
			// If several rows match, the first one is returned.
			if (dataList != null && dataList.size() > 0) {
				return dataList.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Summary queryLastDataByStartTime(int memberId, int startTime, boolean oneDay) {
		Summary summary = null;
		try {
			// When oneDay is false, this returns the nearest earlier row of any kind. Otherwise it
			// walks earlier rows from newest to oldest and returns the first that judgeNight
			// accepts, or null if none does.
			if (!oneDay) {
				summary = dao.queryBuilder().orderBy("startTime", false).where().lt("startTime", startTime).and()
						.eq("memberId", memberId).queryForFirst();
			} else {
				List<Summary> list = dao.queryBuilder().orderBy("startTime", false).where().lt("startTime", startTime).and()
						.eq("memberId", memberId).query();
				for (Summary summ : list) {
					if (SleepUtil.judgeNight(summ.getRecordCount() * 60)) {
						summary = summ;
						break;
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return summary;
	}

	public Summary queryNextDataByStartTime(int memberId, int startTime, boolean oneDay) {
		Summary summary = null;
		try {
			if (!oneDay) {
				// Mirrors queryLastDataByStartTime, but looks at later rows in ascending order.
				summary = dao.queryBuilder().orderBy("startTime", true).where().gt("startTime", startTime).and()
						.eq("memberId", memberId).queryForFirst();
			} else {
				List<Summary> list = dao.queryBuilder().orderBy("startTime", true).where().gt("startTime", startTime).and()
						.eq("memberId", memberId).query();
				for (Summary summ : list) {
					if (SleepUtil.judgeNight(summ.getRecordCount() * 60)) {
						summary = summ;
						break;
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return summary;
	}

	public Summary queryLastData(int memberId, boolean oneDay) {
		if (oneDay) {
			try {
				// year > 0 limits the result to rows whose calendar fields were filled in create.
				return dao.queryBuilder().orderBy("startTime", false).where().eq("memberId", memberId).and()
						.gt("year", 0).queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			try {
				return dao.queryBuilder().orderBy("startTime", false).where().eq("memberId", memberId).queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public List<Summary> getSummarysByYearAndWeek(int year, int week, int memberId) {
		
		try {

			QueryBuilder<Summary, String> builder = dao.queryBuilder();

			// The year argument is matched against weekYear, the year the week is counted in.
			builder.where().eq("weekYear",year).and().eq("week", week).and().eq("memberId", memberId);

			builder.orderBy("startTime", true);

			List<Summary> list = builder.query();
			// keep only the record with the most data for each day
			for (int i = 0; i < list.size(); i++) {
				Summary s_ori = list.get(i);
				if (s_ori == null)
					continue;
				for (int j = i + 1; j < list.size(); j++) {
					Summary s_cp = list.get(j);
					if (s_cp == null)
						continue;
					// When two rows share a day, the one with fewer records is nulled. On a tie
					// the earlier row (index i) is the one dropped, because the else branch nulls
					// i.
					if (s_ori.getDay() == s_cp.getDay()) {
						if (s_ori.getRecordCount() > s_cp.getRecordCount()) {
							list.set(j, null);
						} else {
							list.set(i, null);
						}
					}
				}
			}
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i) == null) {
					// Decrementing i after remove rechecks the element that shifted into this
					// slot, so two nulls in a row are both removed.
					list.remove(i);
					i--;
				}
			}
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<Integer> getWeekWithData(int year, int memberId) {
		List<Integer> list = new ArrayList<Integer>();
		try {
			GenericRawResults<String[]> rawResults = dao.queryRaw(
					"select distinct week from " + Summary.class.getSimpleName() + " where weekYear = " + year
							+ " and memberId = " + memberId);
			List<String[]> rows = rawResults.getResults();
			for (int i = 0; i < rows.size(); i++) {
				String[] array = rows.get(i);
				for (String s : array) {
					// Each distinct week is encoded as year*100+week, so week 7 becomes the year
					// followed by 07.
					list.add(year * 100 + Integer.parseInt(s));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public List<Integer> getMonthWithData(int year, int memberId) {
		List<Integer> list = new ArrayList<Integer>();
		try {
			GenericRawResults<String[]> rawResults = dao.queryRaw(
					"select distinct month from " + Summary.class.getSimpleName() + " where year = " + year + " and memberId = "
							+ memberId);
			List<String[]> rows = rawResults.getResults();
			for (int i = 0; i < rows.size(); i++) {
				String[] array = rows.get(i);
				for (String s : array) {
					// Months are encoded the same way as weeks, year*100+month.
					list.add(year * 100 + Integer.parseInt(s));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public List<Integer> getLastMonthData(int memberId) {

		List<Integer> list = new ArrayList<Integer>();
		try {
			GenericRawResults<String[]> rawResults = dao.queryRaw(
					"SELECT distinct year,month FROM summary where memberId = " + memberId
							+ " ORDER BY year DESC, month DESC ");

			List<String[]> rows = null;
			if (rawResults != null)
				rows = rawResults.getResults();

			int size = rows == null ? 0 : rows.size();

			if (size > 0) {
				// Only the newest row is read, and its year and month are returned in that order.
				// Values of 0 or less are dropped, so the list can hold fewer than two entries.
				String[] array = rows.get(0);
				for (String s : array) {
					int value = Integer.valueOf(s);
					if (value > 0) {
						list.add(value);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return list;
	}

	public List<DayServer.DataBean> getDataBean(int year, int month, int memberId) {
		List<DayServer.DataBean> lists = new ArrayList<DayServer.DataBean>();
		List<Summary> slist = null;
		// This is the only method that checks dao for null; when it is null, an empty list is
		// returned.
		if (dao != null) {
			try {
				slist = dao.queryBuilder().orderBy("startTime", true).where().eq("year", year).and().eq("month", month)
						.and().eq("memberId", memberId).query();
				if (slist != null && slist.size() > 0) {
					AnalysisDao analysisDao = new AnalysisDao();
					for (Summary data : slist) {
						if (SleepUtil.judgeNight(data.getRecordCount() * 60)) {
							DayServer.DataBean cellData = new DayServer.DataBean();
							// Writes the day number into the in-memory object's id; nothing is
							// written back to the table here.
							data.setId(data.getDay());
							cellData.setSumm(data);
							// The analysis is matched by member and start time and may be null.
							Analysis analy = analysisDao.queryData(memberId, data.getStartTime());
							cellData.setAnaly(analy);
							lists.add(cellData);
						}
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return lists;
	}

	public List<Summary> getAllSummary(int memberId) {
		List<Summary> list = null;
		try {
			// Returns null if the query fails.
			list = dao.queryBuilder().orderBy("startTime", true).where().eq("memberId", memberId).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public boolean queryWeekBetweenArgs(int lowerWeek, int upperWeek, int memberId) {

		// Both bounds are exclusive, so lower = Y*100+5 and upper = Y*100+8 count only weeks 6 and
		// 7 of year Y. The method returns true when at least one row falls in the range.
		String prepareStatement = "select count(*) from Summary as a where a.[weekYear]*100+a.[week] > " + lowerWeek
				+ " and a.[weekYear]*100+a.[week]< " + upperWeek + " and memberId=" + memberId;
		try {
			GenericRawResults<String[]> datas = dao.queryRaw(prepareStatement);
			List<String[]> list = null;
			if (datas != null)
				list = datas.getResults();

			int size = list == null ? 0 : list.size();
			if (size > 0) {
				int result = Integer.parseInt(list.get(0)[0]);
				if (result > 0)
					return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean queryMonthBetweenArgs(int lowerMonth, int upperMonth, int memberId) {
		// Same exclusive-range test as queryWeekBetweenArgs, applied to year*100+month.
		String prepareStatement = "select count(*) from Summary as a where a.[year]*100+a.[month] > " + lowerMonth
				+ " and a.[year]*100+a.[month]< " + upperMonth + " and a.memberId=" + memberId;
		try {
			GenericRawResults<String[]> datas = dao.queryRaw(prepareStatement);
			List<String[]> list = null;
			if (datas != null)
				list = datas.getResults();

			int size = list == null ? 0 : list.size();
			if (size > 0) {
				int result = Integer.parseInt(list.get(0)[0]);
				if (result > 0)
					return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public List<Integer> queryExitDataOfDate(int memberId, boolean queryWeekData) {
		String prepareStatement = null;
		if (queryWeekData) {
			// Returns the distinct encoded periods in ascending order; values of 0 or less are
			// skipped below.
			prepareStatement = "select distinct  weekYear*100+week from Summary where memberId = " + memberId
					+ " order by weekYear*100+ week";
		} else {
			prepareStatement = "select distinct  year*100+month from Summary where memberId = " + memberId
					+ " order by year*100+ month";
		}
		List<Integer> all = new ArrayList<Integer>();
		try {
			GenericRawResults<String[]> weekData = dao.queryRaw(prepareStatement);
			List<String[]> list = null;
			if (weekData != null)
				list = weekData.getResults();

			int size = list == null ? 0 : list.size();

			if (size > 0) {
				for (int i = 0; i < size; i++) {
					String[] data = list.get(i);
					int week = Integer.valueOf(data[0]);
					if (week > 0)
						all.add(week);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return all;
	}
}
