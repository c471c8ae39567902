/*
 * Persists detailed sleep records through an ORMLite DAO, keeping one row per member and start
 * time. Stored rows carry their payload in saveInfo, and reads rebuild a Detail from it with
 * parseJson. The rebuilt object gets the row id back, and week queries also restore the key and
 * calendar fields. create depends on queryData to find the row to overwrite.
 */
package com.pelrerex.pro.dao;

import com.j256.ormlite.dao.Dao;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.TimeUtill;

import java.sql.SQLException;
import java.util.List;

/**
 * 简述：数据库操作，存储详细的 分析结果
 * 实现功能：
 * 1.create 创建数据或修改数据（去重）
 * 2.queryData 查询指定时间数据
 * 3.queryWeekData 查询周的数据
 * 重要调用关系描述：服务类使用
 */
public class DetailDao {

	private Dao<Detail, String> dao;
	/** 数据库帮助器 */
	public DetailDao() {
		try {
			dao = SleepApplication.getInstance().getDBHelper().getDao(Detail.class);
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
	 * create  存储详细数据
	 * @param detail
	 * @param timezone
	 * @throws SQLException
	 */
	public void create(Detail detail, float timezone) throws SQLException {
		// Calendar fields are stamped before the lookup, so both the insert and the update path
		// store them.
		short[] info = TimeUtill.getSleepTimeInfo(detail.getStartTime(),
				timezone);
		detail.setYear(info[0]);
		detail.setMonth((byte) info[1]);
		detail.setWeek((byte) info[2]);
		detail.setWeekYear(info[4]);
		// For a record not yet stored, queryData runs all three attempts, so the insert waits
		// about 600 ms first.
		Detail de = queryData(detail.getMemberId(), detail.getStartTime());
		if (de == null) {
			dao.create(detail);
		} else {
			detail.setId(de.getId());
			dao.update(detail);
		}
	}
	
	/**
	 * queryData  查询指定时间数据
	 * @param memberId
	 * @param startTime
	 * @return
	 */
	public Detail queryData(int memberId, int startTime){
		if (startTime==1446811479) {
			System.out.println("1446811479");
		}
		List<Detail> list;
		Detail detail = null;
		// Up to three attempts, sleeping 200 ms after every miss including the last. No row, a
		// null parse or an SQLException therefore returns null after about 600 ms.
		for (int i = 0; i < 3; i++) {
			try {
				list = dao.queryBuilder().where().eq("memberId", memberId)
						.and().eq("startTime", startTime).query();
				if(list!=null && list.size()>0){
					Detail raw = list.get(0);
					// The returned object is the one rebuilt from saveInfo, carrying the row id.
					detail = raw.parseJson(raw.getSaveInfo());
					if (detail != null) {
						detail.setId(raw.getId());
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (detail != null) {
				break;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return detail;
	}
	
	/**
	 * Detail2Detail  解析数据
	 * @param stored
	 * @return
	 */
	public Detail Detail2Detail(Detail stored){
		// parseJson works from saveInfo only, so the id, member, calendar and start time fields
		// are copied over from the stored row.
		Detail detail = stored.parseJson(stored.getSaveInfo());
		detail.setId(stored.getId());
		detail.setMemberId(stored.getMemberId());
		detail.setMonth(stored.getMonth());
		detail.setWeek(stored.getWeek());
		detail.setStartTime(stored.getStartTime());
		detail.setYear(stored.getYear());
		detail.setWeekYear(stored.getWeekYear());
		return detail;
	}
	/**
	 * queryWeekData  查询周数据
	 * @param year
	 * @param week
	 * @param memberId
	 * @return
	 */
	public List<Detail> queryWeekData(int year, int week, int memberId) {
		List<Detail> list = null;
		try {
			list = dao.queryBuilder().where().eq("weekYear", year)
					.and().eq("week", week).and().eq("memberId", memberId).query();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					// Elements are replaced in place, so the returned list holds rebuilt objects
					// rather than raw rows; an SQLException yields null.
					list.set(i, Detail2Detail(list.get(i)));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return list;
	}

}
