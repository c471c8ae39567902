/*
 * Writes a sleep session's float samples to a test file on external storage. The calls must come
 * in order: beginSleep names the file from the current timestamp and the user's nickname, begin
 * opens it for appending, sleeping writes the samples, and endSleep closes it. If begin never ran
 * or failed, sleeping and endSleep do nothing.
 */
package com.pelrerex.pro.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AppSleepTestFile {

	private FileOutputStream fos;
	private File file;

	public AppSleepTestFile() {
		
	}
	
	public void beginSleep() {
		SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String fileName = "And_" + sd.format(new Date()) + "_" + GlobalInfo.userInfo.nickname + ".act";
		file = FileUtil.createFile(Environment.getExternalStorageDirectory() + "/PelrerexTest/", fileName);
	}
	
	public void begin() {
		try {
			// Append mode, so opening the same file again adds to its end.
			fos = new FileOutputStream(file, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void sleeping(float... f) {
		if(fos != null) {
			try {
				for(int i=0; i<f.length; i++) {
					fos.write(float2byteArray(f[i]));
					// Each float is flushed as soon as it is written.
					fos.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void endSleep() {
		if(fos != null) {
			try {
				fos.flush();
				fos.close();
				fos= null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private byte[] float2byteArray(float f) {
		ByteBuffer buf = ByteBuffer.allocate(4); //float 4个字节
		buf.order(ByteOrder.BIG_ENDIAN); //调整字节顺序
		buf.putFloat(f);
		byte[] array = buf.array();
		// The big-endian bytes are reversed, so the file holds little-endian floats: 1.0f, which
		// is 3F 80 00 00, is stored as 00 00 80 3F.
		return dataValueRollback(array);
	}
	
	/**
	 * 字节顺序颠倒操作
	 * @param param 待颠倒操作的字节数组
	 * @return 经过颠倒操作的字节数组
	 */
	private static byte[] dataValueRollback(byte[] param) {
		int len = param.length;
		ArrayList<Byte> values = new ArrayList<>(len);
			for(int i = len - 1; i >= 0;i--) {
				values.add(param[i]);
			}
			byte[] returnValue = new byte [len];
			for(int i=0; i<len; i++) {
				returnValue[i]=values.get(i); 
			}
			return returnValue;
	}
}
