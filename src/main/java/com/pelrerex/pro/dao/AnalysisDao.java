/*
 * Stores sleep analysis rows through an ORMLite DAO and reads them per member by start time, week
 * or month. create stamps calendar fields derived from the start time and a timezone. It then
 * inserts the record or overwrites the row held for the same member and start time. The query
 * methods print any SQLException and return null.
 */
package com.pelrerex.pro.dao;

import com.j256.ormlite.dao.Dao;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.TimeUtill;

import java.sql.SQLException;
import java.util.List;

/**
 * 简述：数据库操作，存储解析的数据
 * 实现功能：
 * 1.create 创建数据或修改数据（去重）
 * 2.queryData 查询指定时间数据
 * 3.queryWeekData 查询周的数据
 * 4.queryMonthData 查询月的数据
 * 重要调用关系描述：服务类使用
 */
public class AnalysisDao {
	private Dao<Analysis, String> dao;
	/** 数据库帮助器 */
	public AnalysisDao() {
		try {
			// If getDao throws, dao stays null and later calls fail with NullPointerException.
			dao = SleepApplication.getInstance().getDBHelper().getDao(Analysis.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void setAutoCommit(boolean commit){
		try {
			dao.setAutoCommit(dao.getConnectionSource().getReadWriteConnection(), commit);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * create  创建数据或更新数据 去重
	 * @param analysis
	 * @param timezone
	 * @throws SQLException
	 */
	public void create(Analysis analysis,float timezone) throws SQLException {

		Analysis analy = queryData(analysis.getMemberId(), analysis.getStartTime());
		// Elements 0, 1, 2 and 4 of the array feed year, month, week and weekYear; month and week
		// are narrowed to byte.
		short[] info = TimeUtill.getSleepTimeInfo(analysis.getStartTime(), timezone);
		analysis.setYear(info[0]);
		analysis.setMonth((byte) info[1]);
		analysis.setWeek((byte) info[2]);
		analysis.setWeekYear(info[4]);
		if (analy == null) {
			dao.create(analysis);
		} else {
			// Copying the existing id makes update overwrite that row instead of adding a
			// duplicate for the same member and start time.
			analysis.setId(analy.getId());
			dao.update(analysis);
		}
	}

	/**
	 * queryData  查询指定时间数据
	 * @param memberId
	 * @param startTime
	 * @return
	 */
	public Analysis queryData(int memberId, int startTime) {
		try {
			List<Analysis> list = dao.queryBuilder().where().eq("memberId", memberId)
					.and().eq("startTime", startTime).query();
			int size = list != null ? list.size() : 0;
			if (size > 0) {
				return list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<Analysis> queryWeekData(int year, int week, int memberId) {
		List<Analysis> list = null;
		try {
			// Weeks are matched on weekYear, not on year, so this query follows the value stored
			// from element 4 of the time info.
			list = dao.queryBuilder().where().eq("memberId", memberId)
					.and().eq("weekYear", year).and().eq("week", week).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * queryMonthData  查询月的数据
	 * @param year
	 * @param month
	 * @param memberId
	 * @return
	 */
	public List<Analysis> queryMonthData(int year, int month, int memberId) {
		List<Analysis> list = null;
		try {
			list = dao.queryBuilder().where().eq("memberId", memberId)
					.and().eq("year", year).and().eq("month", month).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

}
