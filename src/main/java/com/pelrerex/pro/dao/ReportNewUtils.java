/*
 * Tracks per member the newest daily, weekly and monthly report already viewed, in a private
 * preferences file. It compares these markers with stored summaries to flag new reports. Week and
 * month markers are packed as infos[0]*100 plus the week or month. Setters only move a marker
 * forward, and the week and month markers stay below the current period.
 */
package com.pelrerex.pro.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.utils.TimeUtill;

public class ReportNewUtils {
	private SharedPreferences sp;
	
	public String WeekReportRemark = "WeekReportRemark";
	public String MonthReportRemark = "MonthReportRemark";
	public String DayReportRemark = "DayReportRemark";
	public ReportNewUtils(Context context) {
		sp = context.getSharedPreferences("ReportNewUtils",context.MODE_PRIVATE);
	}
	
	/**
	 * 
	 * 清除该程序创建所有的数据，但不包含Pref文件
	 *
	 */
	public void clearData(){
		Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}
	
	
	/**
	 * 
	 * 设置查看周报已为周
	 * @param memberId
	 * @param time
	 */
	public void setLookWeekReportRemark(int memberId, int time){
		int startTime = getLookWeekReportRemark(memberId);
		short[] infos = TimeUtill.getCurrentTimeInfo();
		// Example: infos[0] 12 and infos[2] 5 give 1205, and a time of 1205 or more is stored as
		// 1204, so the current week never counts as viewed.
		int currentTime = infos[0] * 100 + infos[2];
		if(time >= currentTime)
			time = currentTime - 1;
		
		// Markers only grow; an older or equal time leaves the stored value unchanged.
		if(startTime < time){
			Editor editor = sp.edit();
			editor.putInt(WeekReportRemark+memberId, time);
			editor.commit();
		}
	}
	
	/**
	 * 
	 * 设置查看月报已为月
	 * @param memberId
	 * @param time
	 */
	public void setLookMonthReportRemark(int memberId, int time){
		int startTime = getLookMonthReportRemark(memberId);
		short[] infos = TimeUtill.getCurrentTimeInfo();
		int currentTime = infos[0] * 100 + infos[1];
		if(time >= currentTime)
			time = currentTime - 1;
		
		if(startTime < time){
			Editor editor = sp.edit();
			editor.putInt(MonthReportRemark+memberId, time);
			editor.commit();
		}
	}
	
	/**
	 * 
	 * 设置查看日报已为日
	 * @param memberId
	 * @param time
	 */
	public void setLookDayReportRemark(int memberId, int time){
		// Unlike week and month, day markers are not clamped; they are compared with summary start
		// times.
		int startTime = getLookDayReportRemark(memberId);
		
		if(startTime < time){
			Editor editor = sp.edit();
			editor.putInt(DayReportRemark+memberId, time);
			editor.commit();
		}
	}
	
	public int getLookDayReportRemark(int memberId){
		return sp.getInt(DayReportRemark+memberId, 0);
	}
	
	public int getLookWeekReportRemark(int memberId){
		return sp.getInt(WeekReportRemark+memberId, 0);
	}
	
	public int getLookMonthReportRemark(int memberId){
		return sp.getInt(MonthReportRemark+memberId, 0);
	}
	
	/**
	 * 
	 * 判断是否新的日报告
	 *
	 */
	public boolean judgeDayNew(int memberId){
		SummaryDao dao = new SummaryDao();
		Summary summ = dao.queryLastData(memberId, false);
		int lookTime = getLookDayReportRemark(memberId);
		// New when a latest summary exists and started after the viewed marker; no summary gives
		// false.
		if(summ != null && lookTime < summ.getStartTime()){
			return true;
		}else
			return false;
	} 
	
	/**
	 * 
	 * 判断是否有新的报告
	 *
	 */
	public boolean judgeNew(int memberId){
		// Both checks run before combining, so the two SummaryDao queries always execute.
		boolean weekBoolean = judgeWeekNew(memberId);
		boolean monthBoolean = judgeMonthNew(memberId);
		return weekBoolean || monthBoolean;
	} 
	
	/**
	 * 
	 * 判断是否已产生新的周报告
	 *
	 */
	public boolean judgeWeekNew(int memberId){
		short[] infos = TimeUtill.getCurrentTimeInfo();
		int currentWeek = infos[0]*100 + infos[2];
		SummaryDao dao = new SummaryDao();
		return dao.queryWeekBetweenArgs(getLookWeekReportRemark(memberId), currentWeek, memberId);
	} 
	
	/**
	 * 
	 * 判断是否是新的月报告
	 *
	 */
	public boolean judgeMonthNew(int memberId){
		short[] infos = TimeUtill.getCurrentTimeInfo();
		int currentMonth = infos[0]*100 + infos[1];
		SummaryDao dao = new SummaryDao();
		return dao.queryMonthBetweenArgs(getLookMonthReportRemark(memberId), currentMonth, memberId);
	} 
	
	/**
	 * Marks the previous week and month as viewed for the member by stepping back from the current
	 * period.
	 */
	public void lookOver(int memberId){
		short[] infos = TimeUtill.getCurrentTimeInfo();
		// Week 1 wraps to week 60 of the previous infos[0] and sets infos[1] to 12; other weeks
		// just drop by one.
		if(infos[2] == 1){
			infos[2] = 60;
			infos[0] -= 1;
			infos[1] = 12;
		}else{
			infos[2] -= 1;
		}
		int currentWeek = infos[0]*100 + infos[2];
		if(infos[1] == 1){
			infos[0] -= 1;
			infos[1] = 12;
		}else{
			infos[1] -= 1;
		}
		int currentMonth = infos[0]*100 + infos[1];
		// The setters clamp and keep the larger marker, so this cannot move a marker backward.
		setLookMonthReportRemark(memberId, currentMonth);
		setLookWeekReportRemark(memberId, currentWeek);
	}
	
	public void lookOver(int memberId, int lookTime, boolean isWeek){
		if(isWeek){
			setLookWeekReportRemark(memberId, lookTime);
		}else
			setLookMonthReportRemark(memberId, lookTime);
	}
}
