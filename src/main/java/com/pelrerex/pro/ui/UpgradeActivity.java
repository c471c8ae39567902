/*
 * Shows a pending app or device firmware upgrade and carries it out. initUI picks the version
 * entry from GlobalInfo, using the device type taken from the intent. A button then starts
 * UpgradeTask, which downloads the package off the UI thread and posts progress back to
 * onProgressUpdate. An app package is installed after a signature check; device firmware is
 * streamed over BLE and confirmed by a reconnect. Later branches tell the two cases apart by
 * whether versionInfo is the same object as GlobalInfo.appVerInfo. GlobalInfo.RESTON_UPGRADING is
 * raised for the length of a device upgrade.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bean.VersionInfo;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.bluetooth.BleServer;
import com.pelrerex.pro.bluetooth.DataPacket;
import com.pelrerex.pro.bluetooth.milky.MilkyBleHelper;
import com.pelrerex.pro.bluetooth.milky.MilkyPacket;
import com.pelrerex.pro.bluetooth.reston.RestonHelper;
import com.pelrerex.pro.bluetooth.reston.RestonPacket;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.help.UploadDeviceVersionTask;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.ExternalStorageUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.NetWorkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class UpgradeActivity extends BaseActivity {
	// Screen that opened this activity; decides where goBack() leads
	private String from;
	/**
	 * Set to 0 when the intent carries no device, which selects the app upgrade path. Otherwise it
	 * is copied from the device and used to look up the firmware version and choose the BLE
	 * helper.
	 */
	private short deviceType;
	/**
	 * Product label used in the device progress text; it is only assigned on the device path, so
	 * it stays null for app upgrades.
	 */
	String deviceName;
	private Button btnStartUpgrade, btnIgnore, btnRetry, btnFeedback;
	/**
	 * Holds the most recently started task, and goBack checks its status to block leaving
	 * mid-upgrade. Start and retry each create a new instance, because an AsyncTask can execute
	 * only once.
	 */
	private UpgradeTask upgradeTask;
	private TextView tvUpdateInfo, tvMsg;
	private View updateInfoLayout, updateProgressLayout;
	private ProgressBar proBar;
	private VersionInfo versionInfo;
	/**
	 * Device passed in by the caller. Its address and id are used to log in again after flashing,
	 * and for types other than 10 the first two characters of its name supply the current version
	 * bytes.
	 */
	private BleDevice bleDevice;

	/**
	 * Sends the summary and detail packets; it stays null on the app path, which never reaches the
	 * send code.
	 */
	private BleServer bleServer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		updateInfoLayout = findViewById(R.id.layout_updateinfo);
		updateProgressLayout = findViewById(R.id.layout_updateprogress);
		tvUpdateInfo = (TextView) findViewById(R.id.tv_updateinfo);
		tvMsg = (TextView) findViewById(R.id.tv_msg);
		proBar = (ProgressBar) findViewById(R.id.progress);
		btnStartUpgrade = (Button) findViewById(R.id.btn_upgrede);
		btnIgnore = (Button) findViewById(R.id.btn_ignore);
		btnRetry = (Button) findViewById(R.id.btn_retry);
		btnFeedback = (Button) findViewById(R.id.btn_feedback);
		// Lets long release notes scroll inside the text view.
		tvUpdateInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnStartUpgrade.setOnClickListener(this);
		btnIgnore.setOnClickListener(this);
		btnRetry.setOnClickListener(this);
		btnFeedback.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		String title = null;
		from = getIntent().getStringExtra("from");
		bleDevice = (BleDevice) getIntent().getSerializableExtra("device");
		if(bleDevice!=null){
			deviceType = bleDevice.deviceType;
		}else{
			deviceType = 0;
		}

		// Type 10 uses the Milky helper and every other nonzero type uses the Reston helper; type
		// 0 reads the global app version instead.
		if (deviceType == 0) {
			versionInfo = GlobalInfo.appVerInfo;
			title = getString(R.string.upgrade_app_title, versionInfo.newVerName);
		} else {
			versionInfo = GlobalInfo.getBleVersion(deviceType);
			title = getString(R.string.upgrade_dev_title,versionInfo.newVerName);
			if(deviceType==10){
				deviceName = getString(R.string.product_name_buckle);
				bleServer = MilkyBleHelper.getInstance(UpgradeActivity.this);
			}else{
				deviceName = getString(R.string.product_name_reston);
				bleServer = RestonHelper.getInstance(UpgradeActivity.this);
			}
		}
		LogUtil.showMsg(TAG + " initUI from:" + from + ",type:" + deviceType + ",ver:" + versionInfo);

		String msg = versionInfo.updateInfo;
		tvTitle.setText(title);
		// Release notes may arrive as a JSON array of strings, such as ["Fix A","Fix B"], which is
		// shown one entry per line with a trailing newline. If parsing fails, the raw text is
		// shown unchanged.
		if (!TextUtils.isEmpty(msg) && msg.indexOf("[") != -1 && msg.indexOf("]") != -1) {
			try {
				JSONArray jaMsg = new JSONArray(msg);
				String tmp = "";
				int size = jaMsg.length();
				for (int i = 0; i < size; i++) {
					tmp += jaMsg.optString(i) + "\n";
				}
				msg = tmp;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		tvUpdateInfo.setText(msg);
		LogUtil.showMsg(TAG + " versionInfo:" + versionInfo);
		// A forced upgrade (updateType 2) hides both ways out, so the user can only start the
		// upgrade.
		if (versionInfo.updateType == 2) {
			ivLeft.setVisibility(View.GONE);
			btnIgnore.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			goBack();
		} else if (v == btnStartUpgrade) {
			// Both start and retry require external storage with at least 20 * 1024 * 1024 =
			// 20,971,520 bytes free before launching a task.
			if (!ExternalStorageUtil.isSDCardAvailable()) {
				Toast.makeText(mContext, R.string.cant_download_upgrade_package, Toast.LENGTH_SHORT).show();
			} else if (ExternalStorageUtil.getSDCardFreeSize() < 20 * 1024 * 1024) {
				Toast.makeText(mContext, R.string.sdcard_free_space_not_enough, Toast.LENGTH_SHORT).show();
			} else {
				upgradeTask = new UpgradeTask();
				upgradeTask.execute();
			}
		} else if (v == btnIgnore) {
			// Records the choice in a global flag before leaving.
			GlobalInfo.ignoreUpgrade = true;
			goBack();
		} else if (v == btnRetry) {
			// onProgressUpdate relabels this button OK after a device upgrade completes, so its
			// current text decides between relaunching the task and leaving.
			String s = btnRetry.getText().toString();
			if (s.equals(getString(R.string.retry))) {
				if (!ExternalStorageUtil.isSDCardAvailable()) {
					Toast.makeText(mContext, R.string.cant_download_upgrade_package, Toast.LENGTH_SHORT).show();
				} else if (ExternalStorageUtil.getSDCardFreeSize() < 20 * 1024 * 1024) {
					Toast.makeText(mContext, R.string.sdcard_free_space_not_enough, Toast.LENGTH_SHORT).show();
				} else {
					String title = null;
					if (versionInfo == GlobalInfo.appVerInfo) {
						title = getString(R.string.upgrade_app_title, versionInfo.newVerName);
					} else {
						title = getString(R.string.upgrade_dev_title,versionInfo.newVerName);
					}
					tvTitle.setText(title);
					// Resets the text and bar to 0 percent before the new task starts.
					setProgressText(UpgradeTask.PROGRESS_UPGRADE, 0);
					upgradeTask = new UpgradeTask();
					upgradeTask.execute();
				}
			} else {
				goBack();
			}
		} else if (v == btnFeedback) {
			goBack();
		}
	}

	private void goBack() {
		LogUtil.showMsg(TAG + " goBack from:" + from);
		// While the task is pending or running, a tip is shown and the screen stays; once it
		// reports FINISHED, navigation proceeds.
		if (upgradeTask != null && upgradeTask.getStatus() != AsyncTask.Status.FINISHED) {
			DialogUtil.showTips(mContext, R.string.upgrading_not_exit);
			return;
		}

		if ("login1".equals(from)) {
			Intent intent = new Intent(mContext, Login1Activity.class);
			intent.putExtra("from", "upgrade");
			startActivity4I(intent);
			exit();
		}else if("login2".equals(from)){
			if (versionInfo.updateType == 2) {
				// 强制升级不能忽略
			} else {
				startActivity(MainActivity.class);
				exit();
			}
		}else if("createAccount".equals(from)){
			if (versionInfo.updateType == 2) {
				// 强制升级不能忽略
			} else {
				setResult(RESULT_OK);
				exit();
			}
		}else if("setMainAccount".equals(from)){
			if(NetWorkUtil.isNetworkConnected(this)){
				startActivity(DownHistoryActivity.class);
			} else {
				startActivity(MainActivity.class);
			}
			// Removes this activity through the application's activity stack instead of calling
			// exit().
			SleepApplication.getInstance().popActivity(this);
		}else if("addDevice".equals(from)){
			setResult(RESULT_OK);
			exit();
		}else if("deviceDetail".equals(from)){
			exit();
		}else{
			exit();
		}
	}

	/**
	 * Returns true only when the file parses as a package, declares this app's package name,
	 * carries at least one signature, and its signature array equals the installed app's element
	 * by element. Any exception yields false.
	 */
	private boolean isSignedAsThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null
					|| archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A pair of '*' characters in the string resource marks a highlighted range: both become
	 * spaces and the text between them is coloured. For "Downloading *42%*", sIdx is 12 and eIdx
	 * is 16, so the span covers indexes 13 to 16, the "42%" part.
	 */
	private void setProgressText(int type, int progress) {
		String pro = null;
		int sIdx = 0, eIdx = 0;
		if (versionInfo == GlobalInfo.appVerInfo) {
			if (type == UpgradeTask.PROGRESS_UPGRADE) {
				pro = getString(R.string.download_upgrade_package, progress);
			}
		} else {
			if (versionInfo != GlobalInfo.appVerInfo && type == UpgradeTask.PROGRESS_UPGRADE) {
				pro = getString(R.string.upgrade_dev_tips, progress, deviceName);
			}
		}
		if (pro != null) {
			sIdx = pro.indexOf("*");
			eIdx = pro.lastIndexOf("*");
			pro = pro.replace("*", " ");
		}
		if (sIdx != 0) {
			SpannableString span = new SpannableString(pro);
			span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.userinfo_field)), sIdx + 1, eIdx,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvMsg.setText(span);
		} else {
			tvMsg.setText(pro);
		}

		// The bar moves even when no text was produced for this type.
		proBar.setProgress(progress);
	}

	/**
	 * Progress is posted as a pair of (PROGRESS_UPGRADE, percent), and failure as UPGRADE_FAIL
	 * alone. A percent of 100 is the completion signal that onProgressUpdate acts on.
	 */
	private final class UpgradeTask extends AsyncTask<Void, Integer, Void> {
		static final int PROGRESS_UPGRADE = 1;
		static final int UPGRADE_FAIL = -1;
		/**
		 * Monitor that blocks the BLE listener's thread until the login callback fires or 23
		 * seconds pass.
		 */
		private final Object lock = new Object();
		/**
		 * Downloaded package; it is read on the background thread for BLE transfer and on the UI
		 * thread for install.
		 */
		private File tmpFile;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			updateInfoLayout.setVisibility(View.GONE);
			updateProgressLayout.setVisibility(View.VISIBLE);
			proBar.setVisibility(View.VISIBLE);
			proBar.setProgress(0);
			btnRetry.setVisibility(View.GONE);
			btnFeedback.setVisibility(View.GONE);
			btnRetry.setText(R.string.retry);

			// Raised for device upgrades only; onProgressUpdate clears it on failure or at 100.
			if (versionInfo != GlobalInfo.appVerInfo) {
				GlobalInfo.RESTON_UPGRADING = true;
			}
			String title = null;
			// Re-reads versionInfo from the globals, so a retry picks up the current entry.
			if (deviceType == 0) {
				versionInfo = GlobalInfo.appVerInfo;
				title = getString(R.string.upgrade_app_title, versionInfo.newVerName);
			} else {
				versionInfo = GlobalInfo.getBleVersion(deviceType);
				title = getString(R.string.SocketUpdate_title);
			}
			tvTitle.setText(title);
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			InputStream in = null;
			try {
				publishProgress(PROGRESS_UPGRADE, 0);
				conn = HttpUtil.getConnection(versionInfo.fileUrl);
				conn.setConnectTimeout(3000);
				conn.setReadTimeout(8000);
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					int fileSize = conn.getContentLength();
					LogUtil.showMsg(TAG + " download file size:" + fileSize);
					File dir = new File(Environment.getExternalStorageDirectory() + "/reston/");
					if (!dir.exists()) {
						dir.mkdirs();
					}
					String filename = "tmp.dat";
					// The local file is named after the last segment of the URL, or tmp.dat when
					// the URL has no slash. Any existing file with that name is deleted first.
					int idx = versionInfo.fileUrl.lastIndexOf("/");
					if (idx != -1) {
						filename = versionInfo.fileUrl.substring(idx + 1);
					}
					tmpFile = new File(dir, filename);
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
					fos = new FileOutputStream(tmpFile);

					// The buffer is about a fiftieth of the declared size, capped at 102,400
					// bytes. For example, 2,000,000 bytes gives 40,000, and 10,000,000 gives
					// 200,000, which is capped. An unknown length (-1) or a size under 50 gives 0
					// or less and falls back to the cap.
					int bufSize = fileSize / 50;
					if (bufSize > 1024 * 100 || bufSize <= 0) {
						bufSize = 1024 * 100;
					}

					int len = -1, total = 0;

					byte[] buffer = new byte[bufSize];
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
						total += len;
						// Only app downloads report progress while downloading; for example,
						// 51,200 of 102,400 bytes gives 50. They also sleep 30 ms per chunk when
						// more than 50 buffers fit the file, and 40 ms otherwise.
						if (versionInfo == GlobalInfo.appVerInfo) {
							publishProgress(PROGRESS_UPGRADE, (int) ((total / (float) (fileSize)) * 100));
							if (fileSize / bufSize > 50) {
								SystemClock.sleep(30);
							} else {
								SystemClock.sleep(40);
							}
						}
					}
					fos.flush();
					fos.close();
					is.close();

					// Receiving fewer bytes than Content-Length counts as failure; with an unknown
					// length of -1 this check never trips.
					if (total < fileSize) {
						publishProgress(UPGRADE_FAIL);
						return null;
					}

					// For app upgrades, the last download chunk has already posted 100, which
					// triggers the signature check and install on the UI thread. Only device
					// upgrades continue here.
					if (versionInfo != GlobalInfo.appVerInfo) {
						DataPacket.UpdateSummary summary = null;
						if(deviceType==10){
							// The Milky version is newVerCode times 100 narrowed to a short, so
							// 2.5 gives 250. Both CRCs are cut to their low 32 bits.
							short sver = (short)(versionInfo.newVerCode*100);
							summary = new MilkyPacket.MilkyUpdateSummary(sver, fileSize, (int) (versionInfo.crcDes & 0xffffffffL), (int) (versionInfo.crcBin & 0xffffffffL));
						}else{
							// The Reston target version comes from the decimal text of newVerCode
							// split at the dot, so 3.12 gives major 3 and minor 12. Text that is
							// not exactly two parts fails the upgrade.
							String strVer = String.valueOf(versionInfo.newVerCode);
							String[] devVerAry = strVer.trim().split("\\.");
							if (devVerAry == null || devVerAry.length != 2) {
								publishProgress(UPGRADE_FAIL);
								return null;
							}
							int major = Integer.valueOf(devVerAry[0]);
							int minor = Integer.valueOf(devVerAry[1]);
							String deviceName = bleDevice.deviceName;
							LogUtil.showMsg(TAG + " strVer:" + strVer + ",deviceName:" + deviceName);
							RestonPacket.Version curVersion = new RestonPacket.Version((byte) deviceName.charAt(0), (byte) (deviceName.charAt(1)));
							RestonPacket.Version targetVersion = new RestonPacket.Version((byte) (major & 0xff), (byte) (minor & 0xff));
							summary = new RestonPacket.RestonUpdateSummary(curVersion, targetVersion, fileSize, (int) (versionInfo.crcDes & 0xffffffffL), (int) (versionInfo.crcBin & 0xffffffffL));
						}
						LogUtil.showMsg(TAG + " sendUpdateSummary fileSize:" + fileSize);
						boolean sendRes = bleServer.sendUpdateSummary(summary, 1000, 5);
						if (sendRes) {
							int startIndex = 0, length = (int) tmpFile.length(), remain = length;
							LogUtil.showMsg(TAG + " sendUpdateSummary length:" + length);
							in = new FileInputStream(tmpFile);
							// The file is sent in 512-byte chunks, each tagged with its byte
							// offset. For example, 1300 bytes go as 512 at offset 0, 512 at 512
							// and 276 at 1024. The last chunk passes 6000 instead of 1000, and
							// progress stays below 100 here.
							while (remain > 0) {
								int detailSize = remain > 512 ? 512 : remain;
								byte[] buff = new byte[detailSize];
								in.read(buff);
								DataPacket.UpdateDetail detail = new DataPacket.UpdateDetail(startIndex, (short) (buff.length & 0xffff), buff);

								if (remain <= 512) {
									sendRes = bleServer.sendUpdateDetail(detail, 6000, 5);
								} else {
									sendRes = bleServer.sendUpdateDetail(detail, 1000, 5);
								}

								if (!sendRes) {
									break;
								} else {
									startIndex += buff.length;
									remain -= buff.length;
									int progress = (int) (((float) (length - remain) / (float) length) * 100);
									if (progress < 100) {
										publishProgress(PROGRESS_UPGRADE, progress);
									}
								}
							}
							LogUtil.showMsg(TAG + " sendUpdateDetail remain:" + remain);
							in.close();
							// A chunk that fails breaks the loop with remain still positive, which
							// reports failure.
							if (remain > 0) {
								publishProgress(UPGRADE_FAIL);
								return null;
							}
							// 升级成功
							BleHelper.BleStateChangedListener bleStateChangedListener = new BleHelper.BleStateChangedListener() {
								@Override
								public void onStateChanged(int state) {
									LogUtil.showMsg(TAG + " onStateChanged state:" + state);
									// The listener removes itself on its first callback, so any
									// state other than 0 ends the wait without posting 100.
									BleHelper.getInstance(UpgradeActivity.this).removeBleStateChangedListener(this);
									if (state == 0) {
										// On state 0 it waits 10 seconds, then logs in again only
										// if the active server is OnlyRODeviceServerImpi, and
										// finally posts 100.
										SystemClock.sleep(10 * 1000);
										DeviceServer deviceServer = SleepApplication.getInstance().getDeviceServer();
										if (deviceServer != null && deviceServer instanceof OnlyRODeviceServerImpi) {
											deviceServer.ConnAndLogin(bleDevice.address, 0, bleDevice.deviceId,
													new SleepCallBack() {
														@Override
														public void sleepCallBack(int result, Object obj) {
															LogUtil.showMsg(TAG + " ConnAndLogin res:" + result + ",obj:" + obj);
															synchronized (lock) {
																lock.notify();
															}
														}
													});
											synchronized (lock) {
												try {
													// Blocks this callback's thread until the login
													// callback calls notify or 23 seconds elapse.
													lock.wait(23 * 1000);
												} catch (InterruptedException e) {
												}
											}
										}
										publishProgress(PROGRESS_UPGRADE, 100);
									}
								}
							};
							// doInBackground returns right after registering this listener, so the
							// task already reports FINISHED (and goBack lets the user leave)
							// before 100 arrives.
							BleHelper.getInstance(UpgradeActivity.this).addBleStateChangedListener(bleStateChangedListener);
						} else {
							publishProgress(UPGRADE_FAIL);
						}
					}
				} else {
					publishProgress(UPGRADE_FAIL);
				}
			} catch (Exception e) {
				publishProgress(UPGRADE_FAIL);
			} finally {
				// Closes whatever an exception or early return left open, ignoring any close
				// errors.
				try { if (in != null) in.close(); } catch (Exception e) { }
				try { if (fos != null) fos.close(); } catch (Exception e) { }
				try { if (is != null) is.close(); } catch (Exception e) { }
				if (conn != null) {
					conn.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Drops updates once the activity is no longer alive.
			if (ActivityUtil.isActivityAlive(UpgradeActivity.this)) {
				int type = values[0];
				if (type == UPGRADE_FAIL) {
					// A device failure offers retry plus a cancel button, reusing the feedback
					// button; an app failure offers retry only.
					if (versionInfo != GlobalInfo.appVerInfo) {
						GlobalInfo.RESTON_UPGRADING = false;
						tvTitle.setText(R.string.dev_upgrade_fail);
						tvMsg.setText(R.string.dev_upgrade_fail1);
						proBar.setVisibility(View.GONE);
						btnRetry.setVisibility(View.VISIBLE);
						btnFeedback.setVisibility(View.VISIBLE);
						btnFeedback.setText(R.string.cancel);
					} else {
						tvTitle.setText(R.string.app_upgrade_fail);
						tvMsg.setText(R.string.package_download_fail);
						proBar.setVisibility(View.GONE);
						btnRetry.setVisibility(View.VISIBLE);
						btnFeedback.setVisibility(View.GONE);
					}
				} else if (type == PROGRESS_UPGRADE) {
					setProgressText(type, values[1]);
					// At 99, a device upgrade replaces the progress text with a restart notice
					// naming the product for types 10, 1 and 9; other types keep the progress
					// text.
					if (values[1] == 99) {

						if (versionInfo != GlobalInfo.appVerInfo) {
							if(deviceType==10){
								tvMsg.setText(getString(R.string.upgrade_success_wait_for_restart,getString(R.string.milky)));
							}else if(deviceType==1||deviceType==9){
								tvMsg.setText(getString(R.string.upgrade_success_wait_for_restart,getString(R.string.product_name_reston)));
							}
						}
					} else if (values[1] == 100) {
						// Clearing updateType lifts the forced-upgrade checks in goBack.
						versionInfo.updateType = 0;
						if (versionInfo != GlobalInfo.appVerInfo) {
							GlobalInfo.RESTON_UPGRADING = false;
							tvMsg.setText(R.string.upgrade_complete);
							btnRetry.setVisibility(View.VISIBLE);
							btnRetry.setText(R.string.ok);
							btnFeedback.setVisibility(View.GONE);
							// Copies the new version into the global device entry and, when the
							// user has a bound device, reports that version through
							// UploadDeviceVersionTask.
							VersionInfo bleVer = GlobalInfo.getBleVersion(deviceType);
							bleVer.curVerCode = versionInfo.newVerCode;
							bleVer.curVerName = versionInfo.newVerName;
							if (GlobalInfo.userInfo.bleDevice != null) {
								HashMap<String, String> args = new HashMap<String, String>();
								args.put("deviceType", String.valueOf(deviceType));
								args.put("deviceId", GlobalInfo.userInfo.bleDevice.deviceId);
								args.put("deviceVersion", String.valueOf(bleVer.curVerName));
								new UploadDeviceVersionTask(args).execute();
							}
						} else if (!isSignedAsThisApp(tmpFile)) {
							tmpFile.delete();
							tvTitle.setText(R.string.app_upgrade_fail);
							tvMsg.setText(R.string.package_download_fail);
							proBar.setVisibility(View.GONE);
							btnRetry.setVisibility(View.VISIBLE);
							btnFeedback.setVisibility(View.GONE);
						} else {
							// Opens the package installer on the downloaded file in a new task,
							// then clears this app's activity stack.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setDataAndType(Uri.fromFile(tmpFile), "application/vnd.android.package-archive");
							startActivity(intent);
							SleepApplication.getInstance().popAllActivity();
						}
					}
				}
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key always goes through goBack and is consumed, so it can never bypass the
		// running-task and forced-upgrade checks.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
