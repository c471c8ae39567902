/*
 * Runs on its own thread to compare the time-format setting with the stored value; when they
 * differ, it stores the new value locally and then posts it to the server.
 */
package com.pelrerex.pro.utils;

import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.SleepDataRemarkDao;

import java.util.HashMap;

public class TimeFormatTask extends Thread{
	private String TAG=TimeFormatTask.class.getSimpleName();
	private int timeFormat;
	
	public TimeFormatTask(int timeFormat) {
		super();
		this.timeFormat = timeFormat;
	}

	@Override
	public void run() {
		super.run();
		SleepDataRemarkDao sleepDataRemarkDao=new SleepDataRemarkDao();
		// The local value is saved before the post, so a failed post is not retried by a later run
		// that passes the same value.
		if(sleepDataRemarkDao.getTimeFormt()!=timeFormat){//如果和原来的值不一样，进行上传
			sleepDataRemarkDao.setTimeFormat(timeFormat);
			try {
				HashMap<String, String> hashMap=new HashMap<>();
				hashMap.put("timeType", String.valueOf(timeFormat));
				String res=HttpUtil.sendPost(WebUrlConfig.URL_EDIT_USER_EXT_INFO,hashMap);
				LogUtil.showMsg(TAG +" timeFormat task res:"+res);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
	}
}
