/*
 * Stores per-session remark rows through an ORMLite DAO and looks them up by state, or by start
 * time for the current user. insert sets the member, then updates the matching row or creates a
 * new one.
 */
package com.pelrerex.pro.dao;

import com.j256.ormlite.dao.Dao;
import com.pelrerex.pro.bean.RemarkBean;
import com.pelrerex.pro.ui.SleepApplication;

import java.sql.SQLException;
import java.util.List;

/**
 * 简述：存储备注是否查看数据
 * 实现功能：
 * 1.insert 存储数据或更新数据
 * 2.queryByState 根据条件查询
 * 3.queryByStartTime 根据时间查询
 */
public class RemarkBeanDao {
	
	private Dao<RemarkBean, String> dao;
	public RemarkBeanDao() {
		try {
			dao = SleepApplication.getInstance().getDBHelper().getDao(RemarkBean.class);
		} catch (SQLException e) {
			dao = null;
		}
	}
	
	public void insert(RemarkBean bean,int memberNo){
		bean.setMemberId(memberNo);
		try {
			RemarkBean re = queryByStartTime(bean.getStartTime());

			// queryByStartTime never returns null. A bean it builds for a missing row or a failed
			// query carries only startTime, and a null remark here leads to create.
			if (re.getRemark() == null) {
				dao.create(bean);
			} else {
				bean.setId(re.getId());
				dao.update(bean);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public List<RemarkBean> queryByState(byte state){
		List<RemarkBean> list = null;
		try {
			// Returns null if the query throws.
			list = dao.queryBuilder().where().eq("state", state).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public RemarkBean queryByStartTime(int startTime){
		List<RemarkBean> rb;
		RemarkBean b;
		try {
			rb = dao.queryBuilder().where().eq("startTime", startTime).and().
					eq("memberId", SleepApplication.getInstance().getCurrentUserMemberID()).query();
			if (rb!=null&&rb.size()>0) {
				b = rb.get(0);
			} else {
				b = new RemarkBean();
				b.setStartTime(startTime);
			}
		} catch (SQLException e) {
			b = new RemarkBean();
			b.setStartTime(startTime);
		}
		return b;
	}
}
