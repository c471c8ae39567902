package com.pelrerex.pro.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The user's own remark on a night: a feeling level, free text (URL-encoded) and the chosen
 * system remark keys. State 1 means not yet uploaded.
 */
@DatabaseTable(tableName = "remark")
public class RemarkBean {

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private int memberId;
	@DatabaseField
	private int startTime;
	@DatabaseField
	private String remark;
	@DatabaseField
	private int level;
	@DatabaseField
	private int state;
	/** sysRemarks as a JSON array */
	@DatabaseField
	private String systemRemark;
	private String[] sysRemarks;

	public RemarkBean() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getSystemRemark() {
		return systemRemark;
	}

	public void setSystemRemark(String systemRemark) {
		this.systemRemark = systemRemark;
	}

	public String[] getSysRemarks() {
		return sysRemarks;
	}

	public void setSysRemarks(String[] sysRemarks) {
		this.sysRemarks = sysRemarks;
	}
}
