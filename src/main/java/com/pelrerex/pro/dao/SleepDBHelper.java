/*
 * Opens the app's SQLite database through ORMLite, creating its six tables and then calling
 * ReadAssetAdvice.readAdvice on first creation. An upgrade drops every table and empties three
 * preference stores tied to that data. It then rebuilds everything through onCreate, so stored
 * records are lost.
 */
package com.pelrerex.pro.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.Message;
import com.pelrerex.pro.bean.RemarkBean;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.bean.UpHistorysErr;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.LogCustom;

import java.io.File;
import java.sql.SQLException;

/**
 * 简述：数据库表初始化
 */
public class SleepDBHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Raising this value makes existing installs run onUpgrade, which wipes all stored tables.
	 */
	public static final int versoncode= 23;//版本号
	private static final String TAG = SleepDBHelper.class.getSimpleName();
	
	public SleepDBHelper(Context context, String databaseName,
			SQLiteDatabase.CursorFactory factory) {
		super(context, databaseName, factory, versoncode);
	}

	public SleepDBHelper(Context context) {
		this(context, "sleep2.db", null);
	}

	public static String getDBPath() {
		// Points to a medica folder on external storage, while the constructors open the database
		// by name only.
		return Environment.getExternalStorageDirectory().getPath()
				+ File.separator + "medica" + File.separator;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			//创建对应的表
			TableUtils.createTable(connectionSource, Summary.class);
			TableUtils.createTable(connectionSource, Detail.class);
			TableUtils.createTable(connectionSource, Analysis.class);
			TableUtils.createTable(connectionSource, RemarkBean.class);
			TableUtils.createTable(connectionSource, UpHistorysErr.class);
			TableUtils.createTable(connectionSource, Message.class);
			//读取建议
			ReadAssetAdvice.readAdvice();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		LogCustom.e(TAG, "-----onUpgrade-----arg2: "+oldVersion+"  arg3: "+newVersion);
		 //清空表
		database.execSQL("DROP TABLE IF EXISTS summary");
		database.execSQL("DROP TABLE IF EXISTS detail");
		database.execSQL("DROP TABLE IF EXISTS analysis");
		database.execSQL("DROP TABLE IF EXISTS remark");
		database.execSQL("DROP TABLE IF EXISTS UpHistorysErr");
		database.execSQL("DROP TABLE IF EXISTS message");
		
		//清空该存储的数据
		RemarkTimePreference remarkPf = new RemarkTimePreference(SleepApplication.getInstance());
		remarkPf.clearData();
		
		//清空该存储的数据
		SleepDataRemarkDao remark = new SleepDataRemarkDao();
		remark.clearData();
		
		//清空该存储的数据
		ReportNewUtils newUtils = new ReportNewUtils(SleepApplication.getInstance());
		newUtils.clearData();
		
		//更新创建表
		onCreate(database, connectionSource);
	}
}
