package com.pelrerex.pro.bean;

import com.google.gson.Gson;

import java.util.List;

/**
 * Gson form of the URL_DOWN_HISTORY reply.
 */
public class HistoryDwon {

	private Data data;

	/**
	 * Never null: a reply that cannot be read gives an instance without data.
	 */
	public static HistoryDwon parse(String json) {
		HistoryDwon his = null;
		try {
			his = new Gson().fromJson(json, HistoryDwon.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return his == null ? new HistoryDwon() : his;
	}

	public Data getData() {
		return data;
	}

	public static class Data {
		private int recordCount;
		private int totalPages;
		private List<HistoryDwon_Data_bean> recordList;

		public int getRecordCount() {
			return recordCount;
		}

		public int getTotalPages() {
			return totalPages;
		}

		public List<HistoryDwon_Data_bean> getRecordList() {
			return recordList;
		}
	}
}
