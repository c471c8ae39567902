/*
 * Groups the three parts of one downloaded history result, a Detail, an Analysis and a Summary, so
 * they can be passed or deserialized together; each stays null until set.
 */
package com.pelrerex.pro.bean;

public class HistoryDwon_Data_bean {
private Detail detail;
private Analysis analysis;
private Summary summary;

public Detail getDetail() {
	return detail;
}
public void setDetail(Detail detail) {
	this.detail = detail;
}
public Analysis getAnalysis() {
	return analysis;
}
public void setAnalysis(Analysis analysis) {
	this.analysis = analysis;
}
public Summary getSummary() {
	return summary;
}
public void setSummary(Summary summary) {
	this.summary = summary;
}

}
