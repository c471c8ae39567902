package com.pelrerex.pro.httpUtils;

import com.pelrerex.pro.bean.RemarkBean;

import java.util.List;

/**
 * Remark upload body, and (Remarks) one page of the remark download reply.
 */
public class Gson_UpRemarks {

	private List<RemarkBean> remarkList;

	public void setRemarkList(List<RemarkBean> remarkList) {
		this.remarkList = remarkList;
	}

	public static class Remarks {
		private List<RemarkBean> recordList;
		private int targetPage;
		private int totalPages;

		public List<RemarkBean> getRecordList() {
			return recordList;
		}

		public int getTargetPage() {
			return targetPage;
		}

		public int getTotalPages() {
			return totalPages;
		}
	}
}
