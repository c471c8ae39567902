/*
 * Orders SleepMusic ascending by id, with equal ids comparing as 0, for use in sorting.
 */
package com.pelrerex.pro.utils;

import com.pelrerex.pro.bean.SleepMusic;

import java.util.Comparator;

public class MusicComparator implements Comparator<SleepMusic>{
    @Override
    public int compare(SleepMusic music1, SleepMusic music2) {
		if (music1.id > music2.id) {
			return 1;
		} else if (music1.id < music2.id) {
			return -1;
		} else {
			return 0;
		}
    }
}
