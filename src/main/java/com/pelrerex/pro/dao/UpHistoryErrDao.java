/*
 * Stores JSON history payloads per member in the UpHistorysErr table, so they can be listed by
 * member and later deleted by id.
 */
package com.pelrerex.pro.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.pelrerex.pro.bean.UpHistorysErr;
import com.pelrerex.pro.ui.SleepApplication;

import java.sql.SQLException;
import java.util.List;

public class UpHistoryErrDao {
	private Dao<UpHistorysErr, String> dao;

	public UpHistoryErrDao() {
		try {
			dao = SleepApplication.getInstance().getDBHelper().getDao(UpHistorysErr.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void create(String json, int memberId) {
		UpHistorysErr file = new UpHistorysErr();
		file.setMemberId(memberId);
		file.setHistoryJson(json);
		try {
			dao.create(file);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void delete(int fileId) {
		try {
			DeleteBuilder<UpHistorysErr, String> bulder = dao.deleteBuilder();
			// Deletes every row whose id equals fileId; if none matches, nothing changes.
			bulder.where().eq("id", fileId);
			bulder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


	public List<UpHistorysErr> queryDataByMemeberId(int memberId) {

		List<UpHistorysErr> list = null;
		try {
			// Returns null if the query fails, and an empty list when the member has no rows.
			list = dao.queryForEq("memberId", memberId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

}
