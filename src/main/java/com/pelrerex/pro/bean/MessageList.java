package com.pelrerex.pro.bean;

import java.util.List;

/**
 * Gson form of the URL_GET_MESSAGE_LIST reply.
 */
public class MessageList {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		/** offset of the next page */
		private int offset;
		private List<Message> list;

		public int getOffset() {
			return offset;
		}

		public List<Message> getList() {
			return list;
		}
	}
}
