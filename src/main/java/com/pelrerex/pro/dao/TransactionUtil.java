/*
 * Saves one summary, its detail and its analysis through their own DAOs, one after another,
 * passing the summary's time zone to the last two.
 */
package com.pelrerex.pro.dao;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.ui.SleepApplication;

import java.sql.SQLException;

public class TransactionUtil {

	public void transactionSave(Summary summ, Detail detail, Analysis analy) {
		SummaryDao summDao = new SummaryDao();
		DetailDao detailDao = new DetailDao();
		AnalysisDao analyDao = new AnalysisDao();
		new AndroidDatabaseConnection(SleepApplication.getInstance().getDBHelper().getWritableDatabase(), true);
		
		try {
			summDao.create(summ);
			// The detail and analysis both take summ's time zone, so summ must not be null. If
			// detail creation throws, the analysis is skipped, while the summary row is already
			// stored.
			detailDao.create(detail,summ.getTimezone());
			analyDao.create(analy,summ.getTimezone());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
