/*
 * Compares the stored phone time zone with the current one; when they differ, it stores the new
 * zone and then posts to the upload URL on a new thread.
 */
package com.pelrerex.pro.utils;

import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.SleepDataRemarkDao;

import java.io.IOException;
import java.net.MalformedURLException;

public class UpLoadTimeZone {

	public void uploadTimeZone(){
		SleepDataRemarkDao sleepDataRemarkDao=new SleepDataRemarkDao();
		float timeZone = sleepDataRemarkDao.getPhoneTimeZone();
		if(timeZone!=TimeUtill.GetTimeZone()){//如果和原来的值不一样，进行上传
			// The new zone is stored before the request, so a failed upload is not retried until
			// the zone changes again.
			sleepDataRemarkDao.setPhoneTimeZone(TimeUtill.GetTimeZone());
			new Thread(){

				@Override
				public void run(){
					super.run();
					try {
						String res=HttpUtil.sendPost(WebUrlConfig.UploadTimeZONE,null);
						LogUtil.showMsg("UploadTimeZONE res:"+res);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
	}
}
