/*
 * Stores system messages through an ORMLite DAO keyed by id, reading one by id or a page at a
 * time. create looks the id up first and updates the existing row or inserts a new one. The id
 * lookup retries up to three times with 200 ms pauses.
 */
package com.pelrerex.pro.dao;

import com.j256.ormlite.dao.Dao;
import com.pelrerex.pro.bean.Message;
import com.pelrerex.pro.ui.SleepApplication;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 简述：数据库操作，存储系统消息
 * 实现功能：
 * 1.create 创建数据或修改数据（去重）
 * 2.queryData 根据id查询数据
 * 3.queryData 根据偏移量查询数据
 * 重要调用关系描述：服务类使用
 */
public class MessageDao {

	private Dao<Message, String> dao;

	/** 数据库帮助器 */
	public MessageDao() {
		try {
			dao = SleepApplication.getInstance().getDBHelper().getDao(Message.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void setAutoCommit(boolean commit){
		try {
			dao.setAutoCommit(dao.getConnectionSource().getReadWriteConnection(), commit);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 创建新的消息
	 * @param message
	 * @throws SQLException
	 */
	public void create(Message message) throws SQLException {
		// A message not yet stored costs three failed lookups and about 600 ms before the insert.
		Message de = queryData(message.getId());
		if (de == null) {
			dao.create(message);
		} else {
			message.setId(de.getId());
			dao.update(message);
		}
	}
	
	/**
	 * 根据消息ID查询
	 * @param messageId
	 * @return
	 */
	public Message queryData(int messageId){
		List<Message> list;
		Message message = null;
		for (int i = 0; i < 3; i++) {
			try {
				list = dao.queryBuilder().where().eq("id", messageId)
						.query();
				if(list!=null && list.size()>0){
					message = list.get(0);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (message != null) {
				break;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return message;
	}
	
	/**
	 * 根据偏移量查询消息
	 * @param start  偏移量
	 * @param count  消息数量  
	 * @return
	 */
	public List<Message> queryData(long start,long count){
		List<Message> messages = new ArrayList<Message>();
		for (int i = 0; i < 3; i++) {
			try {
				// offset skips start rows and limit caps the page at count; for example, start 20
				// and count 10 return rows 21 to 30 in the database's order.
				messages = dao.queryBuilder().offset(start).limit(count).query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (messages != null) {
				break;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return messages;
	}
}
