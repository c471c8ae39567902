package com.pelrerex.pro.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A message from the server's message list, cached by its server id.
 */
@DatabaseTable(tableName = "message")
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private int id;
	/** 100 system, else knowledge */
	@DatabaseField
	private int type;
	/** 1 none, 2 text, 3/4 web page (content is the URL), 5 in-app ("1" opens tab 4) */
	@DatabaseField
	private int contentStatus;
	@DatabaseField
	private String content;
	@DatabaseField
	private String description;
	@DatabaseField
	private String pic;
	/** yyyy-MM-dd HH:mm:ss */
	@DatabaseField
	private String createTime;

	public Message() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public int getContentStatus() {
		return contentStatus;
	}

	public String getContent() {
		return content;
	}

	public String getDescription() {
		return description;
	}

	public String getPic() {
		return pic;
	}

	public String getCreateTime() {
		return createTime;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Message && ((Message) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
