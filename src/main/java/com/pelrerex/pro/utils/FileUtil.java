package com.pelrerex.pro.utils;

import com.pelrerex.pro.exception.CrashHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil {

	/** The file dir/fileName, creating the directory and an empty file when missing. */
	public static File createFile(String dir, String fileName) {
		File d = new File(dir);
		if (!d.exists()) {
			d.mkdirs();
		}
		File file = new File(d, fileName);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/** Appends a time-stamped line to the day's Write_yyyy_MM_dd.log under CrashHandler.LOG_DIR, off the calling thread. */
	public static void writeSDFileThread(final String content) {
		new Thread() {
			@Override
			public void run() {
				String day = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
				File file = createFile(CrashHandler.LOG_DIR, "Write_" + day + ".log");
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file, true);
					fos.write((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "          " + content + "\r\n").getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}
}
