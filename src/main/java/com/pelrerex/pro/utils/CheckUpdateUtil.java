/*
 * Asks the update server in the background for the newest app and device firmware versions, then
 * stores them in GlobalInfo's version records. The callback gets 0 on success. It gets 0x100 when
 * there is no network, a null response, a non-zero status, or any exception. checkUpdate only
 * starts the task; the results land in GlobalInfo before onPostExecute reports.
 */
package com.pelrerex.pro.utils;

import android.os.AsyncTask;

import com.pelrerex.pro.bean.VersionInfo;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckUpdateUtil {

	private static final String TAG = CheckUpdateUtil.class.getSimpleName();
	
	public static void checkUpdate(SleepCallBack cb) {
		new CheckUpdateTask(cb).execute();
	}
	
	
	private static final class CheckUpdateTask extends AsyncTask<Void, Void, Boolean> {
		private SleepCallBack cb;
		
		CheckUpdateTask(SleepCallBack cb)  {
			this.cb = cb;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Without a network the request is skipped and failure is reported.
			if(!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance())) {
				return false;
			}
			
			HashMap<String, String> map = new HashMap<String, String>();

			map.put("lang", SleepUtil.getDefaultLanguage());
			map.put("platform", "1");
			// The current version code is sent as an integer string.
			map.put("appVer", String.valueOf((int) GlobalInfo.appVerInfo.curVerCode));
			map.put("status", String.valueOf(3));

			try {
				String result = HttpUtil.sendPost(WebUrlConfig.URL_CHECK_UPDATE, map);
				if (result != null) {
					JSONObject jsonObj = new JSONObject(result);
					int status = jsonObj.optInt("status");
					if (status == 0) {
						// A missing data object makes the next line throw; the catch below turns
						// that into failure.
						JSONObject jsonData = jsonObj.optJSONObject("data");

						JSONObject jsonVer = jsonData.optJSONObject("newestApp");
						if (jsonVer != null) {// app新版本
							GlobalInfo.appVerInfo.newVerCode = jsonVer.optInt("appVerCode");
							GlobalInfo.appVerInfo.newVerName = jsonVer.optString("appVerName");
							GlobalInfo.appVerInfo.updateInfo = jsonVer.optString("descr");
							GlobalInfo.appVerInfo.fileUrl = jsonVer.optString("url");
							// Only the forced value is ever written here; a non-forced reply
							// leaves updateType as it was.
							if (jsonVer.optInt("force") == 1) {
								GlobalInfo.appVerInfo.updateType = SleepConfig.UPDATE_TYPE_FORCE;
							}
						}

						JSONArray jsonarry = jsonData.optJSONArray("deviceVersions");
						// A missing array yields size 0, so the loop is skipped.
						int size = jsonarry != null ? jsonarry.length() : 0;
						for (int i = 0; i < size; i++) {
							JSONObject jsonVerTmp = jsonarry.optJSONObject(i);
							if (jsonVerTmp != null) {

								// devType 2 fills noxVerInfo; every other type fills the record
								// returned by GlobalInfo.getBleVersion.
								short type = (short) jsonVerTmp.optInt("devType");
								if (type == 2) {
									GlobalInfo.noxVerInfo.crcBin = jsonVerTmp.optLong("crcBin");
									GlobalInfo.noxVerInfo.crcDes = jsonVerTmp.optLong("crcDes");
									GlobalInfo.noxVerInfo.newVerCode = (float) jsonVerTmp.optDouble("devVer");
									GlobalInfo.noxVerInfo.newVerName = jsonVerTmp.optString("devVer");
									GlobalInfo.noxVerInfo.updateInfo = jsonVerTmp.optString("descr");
									GlobalInfo.noxVerInfo.fileUrl = jsonVerTmp.optString("url");
									float forcedVer = (float) jsonVerTmp.optDouble("forcedVer");
									// optDouble returns NaN when forcedVer is absent, and NaN
									// equals nothing, so the update is not forced.
									if (forcedVer == GlobalInfo.noxVerInfo.newVerCode) {
										GlobalInfo.noxVerInfo.updateType = SleepConfig.UPDATE_TYPE_FORCE;
									}
								} else {
									VersionInfo bleVerInfo = GlobalInfo.getBleVersion(type);
									bleVerInfo.crcBin = jsonVerTmp.optLong("crcBin");
									bleVerInfo.crcDes = jsonVerTmp.optLong("crcDes");
									bleVerInfo.newVerCode = (float) jsonVerTmp.optDouble("devVer");
									bleVerInfo.newVerName = jsonVerTmp.optString("devVer");
									bleVerInfo.updateInfo = jsonVerTmp.optString("descr");
									bleVerInfo.fileUrl = jsonVerTmp.optString("url");

									float forcedVer = (float) jsonVerTmp.optDouble("forcedVer");
									if (forcedVer == bleVerInfo.newVerCode) {
										bleVerInfo.updateType = SleepConfig.UPDATE_TYPE_FORCE;
									}
									LogUtil.showMsg(TAG + " type:" + type +",bleVer:" + bleVerInfo);
								}

							}
						}
						// Success is reported even if the reply had no app or device entries.
						return true;
					}
				}

			} catch (Exception e) {

			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(cb != null) {
				// This runs on the UI thread, with an empty message in every case.
				cb.sleepCallBack(result ? 0 : 0x100, "");
			}
		}
	}
}
