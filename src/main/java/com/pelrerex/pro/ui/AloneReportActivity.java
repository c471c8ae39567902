/*
 * MainActivity variant whose friend-report index is always set to 17.
 */
package com.pelrerex.pro.ui;

/**
 * 报告进入
 */
public class AloneReportActivity extends MainActivity {
	@Override
	public int getFriendReportIndex() {
		 friendReportIndex = 17;
		return friendReportIndex;
	}
	
	
}
