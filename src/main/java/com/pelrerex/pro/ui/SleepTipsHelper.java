/*
 * Builds short tip strings from string resources reached through the application instance. One
 * method picks a random sleep tip from a resource array. The other picks a rest reminder based on
 * the first clock in the shared GlobalInfo.clocks list. Both methods are static and keep no state.
 */
package com.pelrerex.pro.ui;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.StringUtil;

public class SleepTipsHelper {

	/**
	 * 随机获取一条贴士
	 */
	public static String getRandomSleepTip() {
		String tip = "";
		// The cast gives 0..99, and r % 4 selects the array: for example, r = 57 leaves remainder
		// 1, which picks the environment tips.
		int r = (int) (Math.random() * 100);
		String[] tips = null;
		switch (r % 4) {
		case 0:
			tips = SleepApplication.getInstance().getResources().getStringArray(R.array.tip_sleep_eat);
			break;
		case 1:
			tips = SleepApplication.getInstance().getResources().getStringArray(R.array.tip_sleep_environment);
			break;
		case 2:
			tips = SleepApplication.getInstance().getResources().getStringArray(R.array.tip_sleep_heart);
			break;
		default:
			tips = SleepApplication.getInstance().getResources()
					.getStringArray(R.array.tip_sleep_heart);
			break;
		}
		// A second draw picks the index, and r % tips.length keeps it in range: 57 with 10 tips
		// gives index 7, while an empty array would throw ArithmeticException.
		r = (int) (Math.random() * 100);
		r = r % tips.length;
		tip = tips[r];

		return tip;
	}

	/**
	 * 获取休息提醒
	 */
	public static String getRestOnSleepTip() {
		String tips = "";
		SmartClock clock=null;
		// Only the first stored clock is checked; with an empty list, clock stays null and is
		// passed to isValidClock as it is.
		if (GlobalInfo.clocks.size() > 0) {
			clock=GlobalInfo.clocks.get(0);
		}
		if (ClockHelper.isValidClock(clock)) {
			// 先判断闹钟是否可用
			tips = SleepApplication.getInstance().getResources()
					.getString(R.string.appCanExit2);
		} else {
			tips = StringUtil.stringNameReplace(R.string.appCanExit1, 100);
		}
		return tips;
	}

}
