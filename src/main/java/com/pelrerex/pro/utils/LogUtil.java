/*
 * Logging helpers: short logcat shortcuts plus appenders that write timestamped lines to per-day
 * files under CrashHandler.LOG_DIR. logClock and logTemp pick a file name and pass it to saveLog,
 * which creates the directory when needed.
 */
package com.pelrerex.pro.utils;

import android.util.Log;

import com.pelrerex.pro.exception.CrashHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
	
	/**
	 * Computed once when the class loads, so a process running past midnight keeps writing to the
	 * earlier day's file.
	 */
	private static final String TIME = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
	
	public static void showMsg(String msg) {
		Log.e("PelrerexPro", msg);
	}
	
	public static void logE(Object msg) {
		Log.e("LogUtil", msg.toString());
	}

	/**
	 * 测试函数被调用的地方
	 */
	public static void whereStartMe() {
		try {
			// The printed stack trace of the thrown exception shows the call path leading here.
			Integer.parseInt("测试出处");// 强制转换成数字,他会抛异常的!
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void logByteBuffer(ByteBuffer byteBuffer){
		
		try {
			 // Reads from position 0 whatever the current position is, and leaves the buffer at 0
			 // afterwards rather than where it was. Bytes 0x0A and 0xFF print as "a ff ".
			 byteBuffer.position(0);
			 String convert="";
			 for(int i=0;i<byteBuffer.limit();i++){
		        convert+= String.format("%x ",(byteBuffer.get()&0xff));
		        
		    }
		    byteBuffer.position(0);
		    logE("ByteBuffer内容："+convert);
		} catch (Exception e) {
			e.printStackTrace();
		}
	   
	}

	public static void logClock(String log) {
		String fileName = "SmartClock_" + TIME + ".log";
		saveLog(fileName, log);
		
	}
	public static void logSleepHelper(String log) {
		
	}
	
	public static boolean logAppMonitor(String log) {
   return true;
	}
	
	public static boolean logGetup(String log) {
		return true;
	}
	
	public static boolean logTemp(String log) {
		String fileName = "Temp_" + TIME + ".log";
		return saveLog(fileName, log);
	}

	private static boolean saveLog(String fileName, String log) {
		boolean saved = false;
		try {
			File dir = new File(CrashHandler.LOG_DIR);
			if (!dir.exists()) {
				boolean res = dir.mkdirs();
				if(!res){
					return saved;
				}
			}
			File file = new File(dir, fileName);
			// Opens in append mode. Each entry gets a timestamp prefix and a CRLF, and true is
			// returned only after the write and close succeed.
			FileOutputStream fos = new FileOutputStream(file, true);
			
			try {
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				fos.write((time+"          " + log).getBytes());
				fos.write("\r\n".getBytes());
				fos.flush();
			} finally {
				fos.close();
			}
			saved = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return saved;
	}

}
