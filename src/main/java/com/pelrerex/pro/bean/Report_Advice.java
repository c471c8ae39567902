package com.pelrerex.pro.bean;

import java.util.List;

/**
 * The comment and advice of a week or month report, with its average score and the previous
 * period's (-1 when that has no data).
 */
public class Report_Advice {

	private String comment;
	private List<PointsBean> advices;
	private int score;
	private int lastScore;

	public Report_Advice(String comment, List<PointsBean> advices, int score, int lastScore) {
		this.comment = comment;
		this.advices = advices;
		this.score = score;
		this.lastScore = lastScore;
	}

	public String getComment() {
		return comment;
	}

	public List<PointsBean> getAdvices() {
		return advices;
	}

	public int getScore() {
		return score;
	}

	public int getLastScore() {
		return lastScore;
	}
}
