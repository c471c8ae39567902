/*
 * Sends the caller's argument map as a POST to the version upload URL off the main thread. It
 * returns true only when the response parses as JSON whose status is 0; optInt also gives 0 when
 * status is missing. Network and parse errors are printed and yield false.
 */
package com.pelrerex.pro.ui.help;

import android.os.AsyncTask;

import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.LogUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadDeviceVersionTask extends AsyncTask<Void, Void, Boolean>{
	private String TAG=UploadDeviceVersionTask.class.getSimpleName();
	/**
	 * Used as passed, both as the POST parameters and in the log line.
	 */
	private HashMap<String, String> args;
	
	public UploadDeviceVersionTask(HashMap<String, String> args){
		this.args=args;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			String res=HttpUtil.sendPost(WebUrlConfig.URL_UPLOAD_VERSION, args);
			LogUtil.showMsg(TAG+" args:"+args+",res:"+res);
			if(res!=null){
				JSONObject json=new JSONObject(res);
				int status=json.optInt("status");
				if(status==0){
					return true;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
}
