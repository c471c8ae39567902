/*
 * Records user and device actions as comma-separated lines in log files on external storage, then
 * uploads and deletes those files. LogAction appends one line: member ID, device ID, app version
 * code, device version, action, state and timestamp. ThreadRemarkAction runs that write on a new
 * thread. UpTranceLog starts a background pass that sends each ".log" file in chunks with
 * upAction2Server, each request carrying the Cookie header built by setCookie. The log directory
 * is the only state the writer and the uploader share.
 */
package com.pelrerex.pro.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.SleepApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

public class TraceLog {
	/**
	 * Several groups reuse the same numbers, for example Success and SCAN_BLE_SUCCESS are both 1.
	 * A logged number therefore only has meaning next to the action it was written with.
	 */
	public static final short Err=0;
	public static final short Success=1;
	public static final short NoConn=2;
	public static final short SCAN_BLE_SUCCESS = 1;
	public static final short SCAN_BLE_TIMEOUT_ADDRESS = 2;
	public static final short SCAN_BLE_TIMEOUT_NOADDRESS = 3;
	public static final short CONNECT_BLE_SUCCESS = 4;
	public static final short CONNECT_BLE_FAIL = 5;
	public static final short LOGIN_BLE_SUCCESS = 6;
	public static final short LOGIN_BLE_FAIL = 7;
	public static final short BLE_DISCONNECT = 8;
	/** 搜索 蓝牙*/
	public static final short START_SCAN_BLE = 0;
	/** 连接 蓝牙 成功*/
	public static final short ConnBleSuccess = 1000;
	public static final short OpenApp = 1001;
	public static final short NetIsOpen = 1002;
	/** 搜索 蓝牙*/
	public static final short FindBLE = 1003;
	/** 转到 实时症状数据*/
	public static final short Turn2RealTime = 1004;

	public static final short RLState = 1005;
	public static final short AutoBleConn = 1006;
	public static final short StartSleep = 1007;
	public static final short ConnBle = 1008;
	/** 掉线 重连蓝牙*/
	public static final short ReConnBle = 1009;
	public static final short LoginDevice = 1011;
	
	public static final short GetRLState = 1012;
	public static final short BeginRealTime = 1014;
	
	public static final short Go2Back = 1016;
	public static final short BackBreakBle = 1017;
	
	public static final short AynState = 1031;
	public static final short SummQuery = 1028;
	public static final short HistorySize = 1030;
	
	public static final short Save2Sqlite = 1034;
	public static final short upData2Web = 1036;
	public static final short AynByAynBtn = 1037;
	
	public static final short UpdateApp = 1042;
	public static final short UpdataDev = 1043;
	public static final short RetryAyn = 1044;
	public static final short DetailDown = 1045;
	
	public static final short FindNum = 1027;
	public static final short RangState = 1026;
	public static final short StartTime = 1029;
	public static final short AnalyData = 1032;
	
	public static final short StopSleep = 1024;
	/** 设备 确认停止 睡眠数据采集*/
	public static final short StopSleepSuccess = 1025;
	
	/**  开始小睡助手*/
	public static final short BeginSleepHelper = 2001;
	/**  结束小睡助手*/
	public static final short EndSleepHelper = 2002;
	/**开始 闹铃 响铃*/
	public static final short AlarmBeginRing = 2003;
	public static final short SomeMemeryDistory = 2004;
	public static final short MainActivityDistory = 2005;
	/**小睡 分段*/
	public static final short DaySmallSleepFragmetBreak = 2006;
	public static final short GetUpSuccess = 2007;
	/**开始下载历史数据*/
	public static final short DownHistoryBegin = 2008;
	/**结束下载历史数据*/
	public static final short DownHistoryEnd = 2009;
	
	public static final short  ExitApp  =999;
	
	/** 使用普通的震动提醒模式 */
	public static final int  CLOCK_NORMAL_RANG  =0;
	/** 使用智能震动报警*/
	public static final int  CLOCK_SMART_RANG  =1;
	/** 使用了正常的停止方式 */
	public static final int  SLEEPHELPER_NORMAL_STOP  =0;
	/** 使用了智能停止方式 */
	public static final int  SLEEPHELPER_SMART_STOP  =1;

	public TraceLog() {
		super();
	}
	/**
	 * Built once when the class loads, from the external storage root.
	 */
	final public static String LOG_DIR=Environment.getExternalStorageDirectory()+"/medica/"+"TraceLog/";
	/**
	 * Declared synchronized static, so writes from the threads started by ThreadRemarkAction
	 * happen one at a time. The file name comes from formatting the current date with
	 * StringUtil.SIMPLE_DATE_FORMAT plus ".log".
	 */
	public synchronized static void LogAction(final short action,final int actionState){
		Date date = new Date();
		String fileName = StringUtil.SIMPLE_DATE_FORMAT.format(date) + ".log";
		// Returns without writing when external storage is unavailable, so that event is not
		// recorded.
		if (!ExternalStorageUtil.isSDCardAvailable()) {
			return;
		}
		
		File logDir = new File(LOG_DIR);
		if(!logDir.exists()){
			logDir.mkdirs();
		}
		
		String filePath = LOG_DIR + fileName;
		File file = new File(filePath);
		try {
			String memberId="";
			String deviceId="";
			String restonVer="";
			if(GlobalInfo.userInfo!=null){
				memberId=GlobalInfo.userInfo.userId+"";
				if(GlobalInfo.userInfo.bleDevice!=null){
					deviceId=GlobalInfo.userInfo.bleDevice.deviceId;
					restonVer=GlobalInfo.userInfo.bleDevice.versionName;
				}
			}
			// If no user is logged in, the member ID is empty, and if there is no device, the
			// device ID and device version are empty. The comma positions still stay fixed.
			StringBuffer sb = new StringBuffer(memberId);
			sb.append(",");
			sb.append(deviceId);
			sb.append(",");
			sb.append(GlobalInfo.appVerInfo.curVerCode);
			sb.append(",");
			sb.append(restonVer);
			sb.append(",");
			sb.append(action);
			sb.append(",");
			sb.append(actionState);
			sb.append(",");
			sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
			// Opened in append mode, so each call adds one line to the existing file; the finally
			// block closes the writer even if the write fails.
			FileWriter writer =new FileWriter(file, true);
			try {
				writer.append(sb.toString());
				writer.append("\n");
				writer.flush();
			} finally {
				writer.close();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts one new thread per call and returns at once; LogAction's lock orders the writes.
	 */
	public static void ThreadRemarkAction(final short action,final int actionState){
		new Thread(){
			@Override
			public void run(){
				LogAction(action,actionState);
			}
		}.start();
	}

	/**
	 * Accepts only names ending in ".log", the suffix LogAction uses.
	 */
	private FilenameFilter filter=new FilenameFilter() {
		
		@Override
		public boolean accept(File dir, String filename) {
			if (filename.endsWith(".log")) {
				return true;
			}else {
				return false;
			}
		}
	};

	public void UpTranceLog(){
		new Thread(run).start();
	}
	private Runnable run=new Runnable() {
		
		@Override
		public void run() {
			findActionLog();
		}
	};

	/**
	 * Reads every matching file line by line and uploads it in chunks; a file is deleted only
	 * after all of its chunks are accepted.
	 */
	private void findActionLog(){
		
		File f=new File(LOG_DIR);
		if (!f.isDirectory()) {
			return;
		}
		File[] files=f.listFiles(filter);
		if (files==null) {
			return;
		}
		for(int i=0;i<files.length;i++){
			File logFile=files[i];
			FileReader fileReader=null;
			try {
				 fileReader = new FileReader(logFile);
				 BufferedReader br = new BufferedReader(fileReader);
				 StringBuffer sb = new StringBuffer();
				 // Starts true so that an empty file counts as uploaded and is deleted.
				 boolean uploaded = true;
				 for (;;) {
					 String readStr = br.readLine();
					 if(readStr == null){
						 break;
					 }
					 sb.append(readStr);
					 sb.append("\n");
					 // A chunk is sent once it passes 512 characters, newlines included. For
					 // example, with 100-character lines (101 with the newline), the sixth line
					 // brings the buffer to 606, and the chunk is sent. After a failed chunk the
					 // file is kept, and a later pass reads it again from the start.
					 if (sb.length()>512) {
						uploaded = upAction2Server(sb.toString());
						sb.setLength(0);
						if (!uploaded) {
							break;
						}
					}
				 }
				 // Sends whatever remains after the loop, unless an earlier chunk failed.
				 if (uploaded && sb.length() > 0) {
					 uploaded = upAction2Server(sb.toString());
				 }
				 br.close();
				 fileReader.close();
				 if (uploaded) {
					 logFile.delete();						
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 上传日志到服务器
	 * @param str
	 * @return boolean
	 */
	public boolean upAction2Server(String str){
		String urString="http://203.0.113.3:8060/log-service/z1/log-op.do";
		// The alternate log endpoint is used when SERVER_HOST equals either host that
		// changeURLArgs can assign; any other host uses the default endpoint.
		if(WebUrlConfig.SERVER_HOST_CHINA.equals(WebUrlConfig.SERVER_HOST) || "http://webapi2.vendor.example".equals(WebUrlConfig.SERVER_HOST)){
			urString="http://logstats.vendor.example/log-service/z1/log-op.do";
		}
		HttpPost httpRequest =new HttpPost(urString);
		httpRequest.setHeader("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
		setCookie(httpRequest);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("op", str));

		HttpClient client = new DefaultHttpClient();
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			//请求超时
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
			//读取超时
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
			// Both the connect and read timeouts are 10 seconds.
			HttpResponse httpResponse=client.execute(httpRequest);
			
			// Returns true only for status 200; any exception falls through to false. The finally
			// block shuts the client down on every path.
			if(httpResponse == null||httpResponse.getStatusLine().getStatusCode()!=200){
				return false;
			}
			return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return false;
	}
	
	/**
	 * Sends the device ID, phone model, saved account and OS name in the Cookie header, each one
	 * Base64-encoded by Base64Coder.
	 */
	private void setCookie(HttpPost request){
    	String phoneType=Build.MODEL;
    	String osType="android";
    	String account=SleepApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE).getString("account", "");
    	TelephonyManager tm = (TelephonyManager) SleepApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
    	String deviceId = tm.getDeviceId();  
    	if(deviceId == null){
    		deviceId = "111111";
    	}
    	deviceId=Base64Coder.encodeString(deviceId);
    	account=Base64Coder.encodeString(account);
    	phoneType=Base64Coder.encodeString(phoneType);
    	osType=Base64Coder.encodeString(osType);
    	request.setHeader("Cookie","m_d="+deviceId+";m_v="+phoneType+";f_i="+account+";m_p="+osType);
    }

}
