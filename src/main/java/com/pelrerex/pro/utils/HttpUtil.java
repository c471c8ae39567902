/*
 * Sends the app's HTTP requests through HttpURLConnection: form-encoded POSTs, multipart file
 * uploads, and file downloads with progress callbacks. Every POST and upload gets common headers
 * from setConnectionParam, built from GlobalInfo (language, user id, app and device versions) and
 * from device and network state. SESSION_ID keeps the session cookies taken from a successful POST
 * response and sends them back as Cookie on later requests. When there is no session, sendPost
 * first logs in with the stored account, except for update-check, login and register URLs. Bodies
 * are read only on HTTP 200; otherwise the result is null.
 */
package com.pelrerex.pro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.pelrerex.pro.bean.VersionInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.SleepApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;

public class HttpUtil {

	private static final String TAG = HttpUtil.class.getSimpleName();

	/**
	 * Holds the "sid...;remember..." cookie pairs; empty means no session, which clearCookie
	 * restores.
	 */
	public static String SESSION_ID = "";
	/**
	 * Both timeouts are in milliseconds.
	 */
	public final static int CONNECT_TIMEOUT = 3000;
	public final static int READ_TIMEOUT = 8000;

	// 设置连接参数
	private static void setConnectionParam(HttpURLConnection conn) {
		// The language header passes the listed codes through unchanged, maps "zh" to "zh-cn", and
		// sends "en-us" for everything else, including "en" and an empty value; for example, "pt"
		// becomes "en-us".
		if (conn != null) {
			if (!TextUtils.isEmpty(SESSION_ID)) {
				conn.setRequestProperty("Cookie", SESSION_ID);
			}
			String language = GlobalInfo.languageAssign;
			LogCustom.e(TAG,"-----setConnectionParam----language:"+language);
			if("nl".equals(language) || "fr".equals(language)
					|| "de".equals(language) || "it".equals(language)
					|| "ru".equals(language)|| "es".equals(language)
					||"zh-tw".equals(language) || "zh-cn".equals(language)){
				//不变
			}else if("zh".equals(language)){
				language = "zh-cn";
			}else if("en".equals(language)){
				language = "en-us";
			}else{
				language = "en-us";
			}
			LogCustom.e(TAG,"-----setConnectionParam----lang:"+language);
			conn.setRequestProperty("Accept-Language", language);
			// A zero user id or version code counts as not set, and the header is left out.
			if(GlobalInfo.userInfo.userId != 0) {
				conn.setRequestProperty("S-userId", String.valueOf(GlobalInfo.userInfo.userId));
			}
			if(GlobalInfo.appVerInfo.curVerCode != 0) {
				conn.setRequestProperty("S-appVer", String.valueOf((int)GlobalInfo.appVerInfo.curVerCode));
			}
			if(GlobalInfo.userInfo.bleDevice != null) {
				// getBleVersion creates an empty record for an unseen type, so the device version
				// header is sent only once a positive version has been stored.
				VersionInfo info = GlobalInfo.getBleVersion(GlobalInfo.userInfo.bleDevice.deviceType);
				if(info.curVerCode > 0) {
					conn.setRequestProperty("S-deviceVer",String.valueOf((int)info.curVerCode));
				}
			}
			conn.setRequestProperty("S-plat","android");
			conn.setRequestProperty("S-osVer", android.os.Build.VERSION.RELEASE);
			// The time zone value is multiplied by 3600 and truncated to int; for example, 5.5
			// gives 19800.
			conn.setRequestProperty("S-timezone", String.valueOf((int) (TimeUtill.GetTimeZone() * 3600)));
			conn.setRequestProperty("S-model",Build.MODEL);
			// Every connection other than Wi-Fi is reported as "g".
			String netType = "g";
			if(NetWorkUtil.isWifiConnected(SleepApplication.getInstance())) {
				netType = "wifi";
			}
			conn.setRequestProperty("S-netWork",netType);
		}
	}

	public static void clearCookie() {
		SESSION_ID = "";
	}

	/**
	 * The automatic login calls sendPost again with URL_LOGIN, which is excluded from the check,
	 * so it recurses at most one level. The cookies from that response fill SESSION_ID before the
	 * real request is built. If the login does not produce a session, the request still goes out
	 * without a cookie. Returns null for an empty url or a non-200 response.
	 */
	public static String sendPost(String url, Map<String, String> args) throws MalformedURLException, IOException {
		// 没有会话时先用保存的账号自动登录
		if(!url.startsWith(WebUrlConfig.URL_CHECK_UPDATE)
				&& !url.startsWith(WebUrlConfig.URL_LOGIN)
				&& !url.startsWith(WebUrlConfig.URL_REGIST)){
			if(TextUtils.isEmpty(SESSION_ID)){
				Context context = SleepApplication.getInstance();
				SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
				String account = sp.getString("account", "");
				String password = sp.getString("password", "");
				if(!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)){
					Map<String, String> param = new HashMap<String,String>();
					param.put("username", account);
					param.put("password", password);
					sendPost(WebUrlConfig.URL_LOGIN, param);
				}
			}
		}
		LogCustom.e(TAG, "-------sendPost-----:    url:  " + url);
		// 含密码时只记录参数名
		LogCustom.e(TAG, "-------sendPost-----:    args:  " + (args != null && args.containsKey("password") ? args.keySet() : args));
		String result = null;
		// getConnection returns null for an empty url, which skips the request.
		HttpURLConnection conn = getConnection(url);
		if (conn != null) {
			String params = getParams(args);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Content-Length is taken from the same default-charset bytes that are written below,
			// so the two agree.
			conn.setRequestProperty("Content-Length", String.valueOf(params.getBytes().length));
			setConnectionParam(conn);
			try {
			OutputStream os = conn.getOutputStream();
			os.write(params.getBytes());
			os.flush();
			os.close();
			int respCode = conn.getResponseCode();
			if (respCode == HttpURLConnection.HTTP_OK) {
				// Cookies are captured only while no session is held. The loop walks the header
				// indices until a null key past index 0 (index 0 can be the status line with no
				// key) and keeps the result only if both sid and remember were seen; otherwise it
				// clears it. Each Set-Cookie is split on ";" and a sid segment replaces what was
				// collected so far. Example: "sid=abc; Path=/" then "remember=xyz; Path=/" yields
				// "sid=abc;remember=xyz".
				if (TextUtils.isEmpty(SESSION_ID)) {
					int i = 0;
					while (true) {
						String key = conn.getHeaderFieldKey(i);
						if (key == null && i > 0) {// index 0 is the status line on some hosts
							// 判断是否同时获得sid和remember
							if (SESSION_ID.indexOf("remember")!=-1 && SESSION_ID.indexOf("sid")!=-1) {
								break;
							} else {
								SESSION_ID = "";
								break;
							}
						} else if ("Set-Cookie".equalsIgnoreCase(key)) {
							String cookie = conn.getHeaderField(i);
							String[] sessionValues = cookie.split(";");
							for (String session : sessionValues) {
								if (session.startsWith("sid")) {
									SESSION_ID = session + ";";
								}
								if (session.startsWith("remember")) {
									SESSION_ID += session;
								}
							}
						}
						i++;
					}
				}
				// Reads the whole body into one string.
				result = readStream(conn.getInputStream());
			}
			} finally {
				conn.disconnect();
			}
		}
		return result;
	}

	/**
	 * Builds a multipart body with a random UUID as the boundary: one text part per map entry,
	 * then a single part named "file" holding the file bytes, then the closing boundary.
	 * Content-Length is summed from these pieces before anything is written. Returns null for an
	 * empty url or a non-200 response.
	 */
	public static String uploadFile(String url, File file, Map<String, String> param) throws ClientProtocolException, IOException {
		String result = null;
		String uuid = UUID.randomUUID().toString();
		String prefix = "--";
		String end = "\r\n";
		String contentType = "multipart/form-data";

		HttpURLConnection conn = getConnection(url);
		if (conn != null) {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Content-Type", contentType + ";boundary=" + uuid);
			setConnectionParam(conn);

			// 拼接参数键值对
			StringBuilder paramSb = new StringBuilder();
			if (param != null && !param.isEmpty()) {
				Map.Entry<String, String> entry = null;
				Iterator<Map.Entry<String, String>> iterator = param.entrySet().iterator();
				while (iterator.hasNext()) {
					entry = iterator.next();
					paramSb.append(prefix);
					paramSb.append(uuid);
					paramSb.append(end);
					paramSb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + end);
					paramSb.append("Content-Type: text/plain; charset=UTF-8" + end + end);
					paramSb.append(entry.getValue());
					paramSb.append(end);
				}
			}

			// 拼接文件参数
			String type = "image/jpg";
			// Only names ending in "png", in any case, are labelled image/png; every other file is
			// sent as image/jpg.
			if (file.getName().toLowerCase().endsWith("png")) {
				type = "image/png";
			}
			StringBuffer fileSb = new StringBuffer();
			fileSb.append(prefix);
			fileSb.append(uuid);
			fileSb.append(end);
			fileSb.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + end);
			fileSb.append("Content-Type: " + type + "; charset=UTF-8" + end);
			fileSb.append(end);

			// The closing marker is "--" + uuid + "--" + CRLF. The CRLF written just after the
			// file bytes is counted separately as end.length() in the length.
			byte[] endByte = (prefix + uuid + prefix + end).getBytes();
			InputStream is = new FileInputStream(file);
			try {
			long fileSize = file.length(); // 获得文件大小
			// end.length() counts characters, which equals bytes for CRLF. Example: a 30-byte
			// parameter section, a 120-byte file header, a 1000-byte file, a 42-byte closing
			// marker and 2 gives 1194.
			String length = String.valueOf(paramSb.toString().getBytes().length + fileSb.toString().getBytes().length + fileSize + endByte.length + end.length());
			conn.setRequestProperty("Content-Length", length);

			// 将参数写入，首先写主体部分，然后写文件部分
			DataOutputStream os = new DataOutputStream(conn.getOutputStream());
			os.write(paramSb.toString().getBytes()); // 写参数
			os.write(fileSb.toString().getBytes()); // 写文件头
			int len = -1;
			byte[] data = new byte[10 * 1024];
			while ((len = is.read(data)) != -1) {// 写文件
				os.write(data, 0, len);
			}
			is.close();
			os.write(end.getBytes());
			os.write(endByte);
			os.flush();
			os.close();

			int respCode = conn.getResponseCode();
			if (respCode == HttpURLConnection.HTTP_OK) {
				result = readStream(conn.getInputStream());
			}
			} finally {
				is.close();
				conn.disconnect();
			}
		}
		return result;
	}

	/**
	 * On HTTP 200, saves the body as fileName in dir (taking the name from the url when fileName
	 * is null) and reports progress; any other status reports -1.
	 */
	public static void downloadFile(String url, String fileName, String dir, IProgress listener) throws MalformedURLException, IOException {
		HttpURLConnection conn = getConnection(url);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			if (fileName == null) {
				fileName = StringUtil.getFileNameFromUrl(url);
			}
			File saveFile = FileUtil.createFile(dir, fileName);
			FileOutputStream fos = new FileOutputStream(saveFile);
			InputStream is = null;
			try {
			is = conn.getInputStream();
			// Progress is sent only when the whole-number percentage rises. With 50000 bytes, the
			// first 10240-byte read reports 20. When the server sends no length, getContentLength
			// is -1, the percentage goes negative, and no progress is reported.
			int filesize = conn.getContentLength();
			byte[] buf = new byte[10 * 1024];
			int readed = 0, len = 0, tmpPro = -1, pro = -1;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
				readed += len;
				tmpPro = (int) (((float) readed / filesize) * 100);
				if (tmpPro > pro) {
					pro = tmpPro;
					listener.onProgress(tmpPro);
				}
			}
			fos.flush();
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} finally {
					fos.close();
				}
			}
		} else {
			listener.onProgress(-1);
		}
		conn.disconnect();
	}

	/**
	 * Returns null for a null or empty url; openConnection only creates the connection object and
	 * does not contact the server.
	 */
	public static HttpURLConnection getConnection(String url) throws MalformedURLException, IOException {
		HttpURLConnection conn = null;
		if (!TextUtils.isEmpty(url)) {
			conn = (HttpURLConnection) new URL(url).openConnection();
		}
		return conn;
	}

	/**
	 * Joins the entries as key=value pairs separated by "&", with no URL encoding here, in the
	 * map's iteration order; {a=1, b=2} gives "a=1&b=2". A null or empty map gives "".
	 */
	private static String getParams(Map<String, String> args) {
		String arg = "";
		if (args != null && args.size() > 0) {
			Iterator<Map.Entry<String, String>> iter = args.entrySet().iterator();
			Map.Entry<String, String> entry = null;
			StringBuilder sb = new StringBuilder();
			while (iter.hasNext()) {
				entry = iter.next();
				sb.append(entry.getKey());
				sb.append("=").append(entry.getValue());
				sb.append("&");
			}
			int lastExrtIndex = sb.lastIndexOf("&");
			sb.deleteCharAt(lastExrtIndex);
			arg = sb.toString();
		}
		return arg;
	}

	/**
	 * Decodes with the platform default charset through ByteArrayOutputStream.toString() and
	 * closes the stream; a null stream gives "".
	 */
	private static String readStream(InputStream is) throws IOException {
		int len = -1;
		byte[] buf = new byte[10 * 1024];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (is != null) {
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			is.close();
		}
		return out.toString();
	}

	/**
	 * Receives a percentage from downloadFile, or -1 when the server did not answer with 200.
	 */
	public interface IProgress {
		public void onProgress(int percent);
	}

}
