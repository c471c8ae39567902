package com.pelrerex.pro.exception;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an uncaught exception to crash_&lt;millis&gt;.log under LOG_DIR, then lets the default
 * handler end the process. checkAndSendErrLog posts those files (field "log") to
 * WebUrlConfig.Upload_Err_log and deletes each one the server took.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	public static final String LOG_DIR = Environment.getExternalStorageDirectory() + "/medica/log/";
	private static final String PREFIX = "crash_";

	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;
	private boolean enable = true;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/** While disabled, crashes go straight to the default handler and are not saved. */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (enable) {
			saveCrash(thread, ex);
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrash(Thread thread, Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("time: " + StringUtil.DATE_FORMAT.format(new Date()));
		pw.println("app: " + GlobalInfo.appVerInfo.curVerName + " (" + GlobalInfo.appVerInfo.curVerCode + ")");
		pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
		pw.println("thread: " + thread.getName());
		ex.printStackTrace(pw);
		pw.flush();
		try {
			File dir = new File(LOG_DIR);
			if (!dir.exists() && !dir.mkdirs()) {
				return;
			}
			FileOutputStream fos = new FileOutputStream(new File(dir, PREFIX + System.currentTimeMillis() + ".log"));
			fos.write(sw.toString().getBytes("UTF-8"));
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void checkAndSendErrLog(Context context) {
		if (!NetWorkUtil.isNetworkConnected(context)) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				File[] files = new File(LOG_DIR).listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.startsWith(PREFIX);
					}
				});
				if (files == null) {
					return;
				}
				for (File file : files) {
					try {
						Map<String, String> args = new HashMap<String, String>();
						args.put("log", readFile(file));
						if (HttpUtil.sendPost(WebUrlConfig.Upload_Err_log, args) != null) {
							file.delete();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	private static String readFile(File file) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} finally {
			br.close();
		}
		return sb.toString();
	}
}
