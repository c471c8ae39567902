/*
 * Keeps the user's order of weekly chart items as a comma-separated string in private
 * SharedPreferences and parses it into byte item codes. The default "1,5,6" stands for
 * AvgSleepTime, AvgHeartRate and AvgBreathRate.
 */
package com.pelrerex.pro.server.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelrerex.pro.server.GraphOrderServer;

/** 本周图表顺序服务器实现 */
public class WeekGraphOrderServerImpi implements GraphOrderServer {

	/** 平均入睡时间 */
	public static final byte AvgSleepTime = 1;
	/** 平均睡觉时间 */
	public static final byte GoSleepTime = 2;
	/** 平均睡眠时长 */
	public static final byte AvgAsleepTime = 3;
	/** 平均起床时间 */
	public static final byte AvgWakeUp = 4;
	/** 平均心率 */
	public static final byte AvgHeartRate = 5;
	/** 平均呼吸率 */
	public static final byte AvgBreathRate = 6;
	/** 平均起夜次数 */
	public static final byte WakeTimes = 7;
	/** 平均离床时间 */
	public static final byte LeaveBedTimes = 8;

	private String SPNAME = "orderSP";
	private String orderName = "WeekOrderName";
	private SharedPreferences orderSP;

	public WeekGraphOrderServerImpi(Context context) {
		orderSP = context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
	}

	@Override
	public void saveOrder(String order) {
		SharedPreferences.Editor edit = orderSP.edit();
		edit.putString(orderName, order);
		// commit writes synchronously, and its boolean result is ignored.
		edit.commit();
	}

	@Override
	public byte[] getOrderData() {
		String result = orderSP.getString(orderName, "1,5,6");
		byte[] data = null;
		if (!TextUtils.isEmpty(result)) {
			String[] orderSplit = result.split(",");
			if (orderSplit != null && orderSplit.length > 0) {
				data = new byte[orderSplit.length];
				for (int i = 0; i < orderSplit.length; i++) {
					if (!TextUtils.isEmpty(orderSplit[i]))
						data[i] = Byte.parseByte(orderSplit[i]);
				}
			}
		}
		return data;
	}
}
