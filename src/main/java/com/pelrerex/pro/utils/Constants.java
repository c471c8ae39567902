/*
 * Shared constants: message jump targets, a broadcast action, push extra keys and values, login
 * parameter names, SharedPreferences keys, and a few minute thresholds. All are final except the
 * BLE sync-tip key and CHANNELID.
 */
package com.pelrerex.pro.utils;

public class Constants {
	
	/**
	 * Jump targets are strings, compared as text rather than as numbers.
	 */
	public final static String MESSAGE_JUMP_MONITOR = "1";
	public final static String MESSAGE_JUMP_MESSAGE_CENTER = "2";
	
	public final static String BROCAST_GET_NEW_MESSAGE = "BROCAST_GET_NEW_MESSAGE";
	
	public final static String PUSH_EXTRA_TYPE = "extra_type";
	public final static String PUSH_TYPE_TO_APP = "0";
	public final static String PUSH_EXTRA_PAGE = "extra_page";
	public final static String PUSH_PAGE_TO_MESSAGECENTER = "2";
	
	public static final String KEY_LOGIN_PARAM_UN_READ_MESSAGE = "unReadMessage";
	public static final String KEY_LOGIN_PARAM_UN_READ_FRIEND_REQUEST = "unReadFriendRequest";
	public static final String KEY_LOGIN_PARAM_CHUN_YU = "chunyu";
	public static final String KEY_LOGIN_PARAM_SLEEP_SYSTEM = "sleepSystem";
	public static final String KEY_LOGIN_PARAM_WENJUAN = "wenjuan";
	
	public static final String SP_KEY_NEWEST_MSG_ID = "sp_key_newest_msg_id"; 
	public static final String SP_KEY_CLICK_STARTSLEEP_TIMESTEP = "CLICK_STARTSLEEP_TIMESTEP";
	public static final String SP_KEY_CLOCK_RING_TIMESTEP = "CLOCK_RING_TIMESTEP";
	
	/**
	 * milky部分
	 */
	public static String SP_KEY_BLE_SYNC_TIP_CAN_REMIND = "sp_key_ble_sync_tip_can_remind";
	public static final String SP_KEY_MILKY_NOW_COLLECT_STARTTIME = "sp_key_milky_now_collect_starttime";
	public static final String SP_KEY_MILKY_NOW_COLLECT_COUNTTIME = "sp_key_milky_now_collect_counttime";
	
	/**
	 * 3*60 = 180 minutes, so sessions shorter than three hours produce no report.
	 */
	public static final int LESS_REPORT_MIN = 3*60;//少于多少分钟提示 不生成报告
	public static final int MILKY_LOW_POWER_MIN = 10;//十分钟低电弹框
	
	
	/**
	 * Not final, so other code can change it at run time.
	 */
	public static String CHANNELID = "10000";// 渠道
}
