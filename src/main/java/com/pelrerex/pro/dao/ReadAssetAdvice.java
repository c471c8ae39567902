package com.pelrerex.pro.dao;

import android.content.Context;

import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.LogCustom;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Seeds the comment and advice data from the asset, which has the form of the
 * DOWNLOAD_ADVICECOMMENT reply ({status, data:{version, enAdvices:{...}}}). Newer data already
 * stored (downloaded) is kept.
 */
public class ReadAssetAdvice {

	private static final String ASSET = "advice_comment.json";

	public static void readAdvice() {
		Context context = SleepApplication.getInstance();
		if (context == null) {
			return;
		}
		try {
			InputStream in = context.getAssets().open(ASSET);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			String text = out.toString("UTF-8");
			int version = new JSONObject(text).getJSONObject("data").getInt("version");
			AdviceCommentDao dao = new AdviceCommentDao();
			if (version > dao.getVersion()) {
				dao.setComment(text, version);
			}
		} catch (Exception e) {
			LogCustom.e("ReadAssetAdvice", "readAdvice: " + e);
		}
	}
}
