/*
 * Serializable holder for four graded lists of comment strings, a risk list and a name.
 * getSleepComment picks one string from the list that matches a grade key, and the risk list can
 * only be read through its getter.
 */
package com.pelrerex.pro.server.impl;

import java.io.Serializable;
import java.util.List;

public class SleepCommentVo implements Serializable{

	/**
	 * The fixed ID keeps previously serialized instances readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;


	private List<String> wonderful;
	private List<String> good;
	private List<String> normal;
	private List<String> poor;
	//明显健康风险
	private List<String> risks;//明显的健康风险提示
	private String name;
	
	@Override
	public String toString() {
		// Prints list sizes rather than contents, with -1 for a null list, so a null list and an
		// empty one can be told apart.
		StringBuilder buf = new StringBuilder();
		buf.append("[");
		buf.append("name:").append(name);
		buf.append(",wonderful:").append(wonderful==null?-1:wonderful.size());
		buf.append(",good:").append(good==null?-1:good.size());
		buf.append(",normal:").append(normal==null?-1:normal.size());
		buf.append(",poor:").append(poor==null?-1:poor.size());
		buf.append(",risks:").append(risks==null?-1:risks.size());
		buf.append("]");
		return buf.toString();
	}
	
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}


	public List<String> getWonderful() {
		return wonderful;
	}
	public void setWonderful(List<String> wonderful) {
		this.wonderful = wonderful;
	}
	public List<String> getGood() {
		return good;
	}
	public void setGood(List<String> good) {
		this.good = good;
	}
	public List<String> getNormal() {
		return normal;
	}
	public void setNormal(List<String> normal) {
		this.normal = normal;
	}
	public List<String> getPoor() {
		return poor;
	}
	public void setPoor(List<String> poor) {
		this.poor = poor;
	}
	public List<String> getRisks() {
		return risks;
	}
	public void setRisks(List<String> risks) {
		this.risks = risks;
	}
	
	
	/**
	 * The key must exactly match "poor", "normal", "good" or "wonderful" (case-sensitive); any
	 * other key returns "". An index at or past the list size falls back to 0: random 7 on a
	 * 5-item list returns item 0. The chosen list must be non-null and non-empty, and random must
	 * not be negative.
	 */
	public String getSleepComment(String key,int random){
		String str = "";
		if(key.equals("poor")){
			if (random >= poor.size()) {
				random = 0;
			}
			str = poor.get(random);
		} else if(key.equals("normal")){
			if (random >= normal.size()) {
				random = 0;
			}
			str = normal.get(random);
		} else if(key.equals("good")){
			if (random >= good.size()) {
				random = 0;
			}
			str = good.get(random);
		} else if(key.equals("wonderful")){
			if (random >= wonderful.size()) {
				random = 0;
			}
			str = wonderful.get(random);
		}
		return str;
	}
	
}
