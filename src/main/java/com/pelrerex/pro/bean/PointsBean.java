package com.pelrerex.pro.bean;

import com.pelrerex.pro.server.impl.SleepAdviceVo;

/**
 * One factor that cost sleep score, with the points lost and its advice text.
 */
public class PointsBean {

	private String name;
	private int point;
	private SleepAdviceVo advice;

	public PointsBean(String name, int point, SleepAdviceVo advice) {
		this.name = name;
		this.point = point;
		this.advice = advice;
	}

	public String getName() {
		return name;
	}

	public int getPoint() {
		return point;
	}

	public SleepAdviceVo getAdvice() {
		return advice;
	}
}
