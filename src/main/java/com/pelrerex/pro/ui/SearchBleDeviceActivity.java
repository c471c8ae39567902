/*
 * Scans for Bluetooth LE devices of the type given in the launching intent and binds the one the
 * user taps to the account on the server. initUI reads the extras, sets up two placeholder rows
 * and starts a scan. The scan listener fills BleAdapter on the UI thread. A tap stops the scan and
 * runs BindTask, which connects and logs in through serverImpi and waits on a lock for the
 * callback. It may then open the upgrade screen and end, reads the device id, posts the bind and
 * refreshes the stored device list. After an upgrade returns, onActivityResult runs a new BindTask
 * that skips the version check; on success the result dialog exits the screen when dismissed.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bean.VersionInfo;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.help.BindResultDialog;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.TipsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchBleDeviceActivity extends BaseActivity {
	/**
	 * Request code for UpgradeActivity; any result for it starts a fresh BindTask with checkUpdate
	 * off, so the upgrade screen is not launched again.
	 */
	private final static int REQCODE_UPGRADE = 100;
	private ImageView iv_pic;
	private ImageView ivRefresh;
	private TextView tvIdTips;
	private TextView tvSelectTips;
	private ListView listView;
	private BleAdapter bleAdapter;
	private LayoutInflater inflater;
	private OnlyRODeviceServerImpi serverImpi;
	private SharedPreferences loginPref;
	/**
	 * Set from the tapped row in onItemClick; BindTask and goBack read it, and BindTask may
	 * overwrite its deviceId.
	 */
	private BleDevice bleDevice;
	private LoadingDialog loadingDialog;
	/**
	 * -1 when the extra is absent; 10 selects the milky texts and picture here and the special
	 * connect-failure dialog in BindTask.
	 */
	private short deviceType;
	private String from;
	/**
	 * True once the current scan has reported a real device; reset at scan start. It decides
	 * whether a tap binds or rescans and whether the fail row is shown.
	 */
	private boolean scaned=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_ble);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvIdTips = (TextView) findViewById(R.id.tv_tips_id);
		tvSelectTips = (TextView) findViewById(R.id.tips_select);
		ivRefresh = (ImageView) findViewById(R.id.iv_refresh);
		iv_pic = (ImageView)findViewById(R.id.iv_pic);
		listView = (ListView) findViewById(R.id.list);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		ivRefresh.setOnClickListener(this);
		listView.setOnItemClickListener(onItemClickListener);
	}

	@Override
	public void initUI() {
		from = getIntent().getStringExtra("from");
		deviceType = getIntent().getShortExtra("deviceType", (short) -1);
		loginPref=getSharedPreferences("user", MODE_PRIVATE);
		inflater = getLayoutInflater();
		// The scan target type is fixed here, but BindTask later switches serverImpi to the tapped
		// device's own type.
		serverImpi = new OnlyRODeviceServerImpi(this,deviceType); 
		
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
        if (deviceType==10) {
            tvTitle.setText(getString(R.string.add_device_, getString(R.string.milky)));
            tvIdTips.setText(R.string.tips_find_milk_id);
            tvSelectTips.setText(getString(R.string.tips_select_device_id_, getString(R.string.milky)));
            iv_pic.setImageResource(R.drawable.pic_search_buckle);
        } else {
            tvTitle.setText(getString(R.string.add_device_reston));
            tvSelectTips.setText(getString(R.string.tips_select_device_id_,
                    StringUtil.stringNameReplace(R.string.reston, 100)));
        }
		
		// Placeholders are BleDevice rows with fake addresses, so addBleDevice's address check and
		// removeTips' removal by object both work on them.
		searchingTips = new BleDevice();
		searchingTips.modelName = getString(R.string.searching);
		searchingTips.address = "searching";
		
		searchFailTips = new BleDevice();
		searchFailTips.modelName = getString(R.string.scan_fail);
		searchFailTips.address = "search_fail";
		
		bleAdapter = new BleAdapter();
		listView.setAdapter(bleAdapter);

		scanBleDevice();
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == ivRefresh) {
			scanBleDevice();
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LogUtil.showMsg(TAG + " onItemClick pos:" + position + ",scaned:" + scaned);
			bleDevice = bleAdapter.getItem(position);
			// Taps on the searching row are ignored; a tap while nothing has been found (the fail
			// row) starts a new scan instead of binding.
			if (!"searching".equals(bleDevice.address)) {
				if (scaned) {
					// Scanning is stopped before connecting to the chosen device.
					BleHelper.getInstance(mContext).stopScan();

					new BindTask(mContext).execute();
				} else {
					scanBleDevice();
				}
			}
		}
	};

	private BleHelper.BleScanListener bleScanListener = new BleHelper.BleScanListener() {

		@Override
		public void onScanStart() {
			// Every listener callback changes the adapter only inside runOnUiThread, so the list
			// is touched on the UI thread alone.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					scaned=false;
					bleAdapter.clearData();
					bleAdapter.addBleDevice(searchingTips);
					bleAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onBleScanFinish() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The fail row is added only when the whole scan found nothing, so a finished
					// scan with results shows just devices.
					bleAdapter.removeTips(searchingTips);
					if(!scaned){
						bleAdapter.addBleDevice(searchFailTips);
					}
					bleAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onBleScan(BleDevice device) {
			final BleDevice bleDevice = device;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					scaned=true;
					// The first reported device replaces the searching row; repeat reports of an
					// address are dropped by addBleDevice.
					bleAdapter.removeTips(searchingTips);
					bleAdapter.addBleDevice(bleDevice);
					bleAdapter.notifyDataSetChanged();
				}
			});
		}
	};
	
	private void scanBleDevice() {
		// When Bluetooth is off, the system enable prompt is shown instead and the scan waits for
		// its result.
		if (BleHelper.getInstance(this).isBluetoothOpen()) {
			BleHelper.getInstance(this).scanBleDevice(deviceType, bleScanListener);
		} else {
			Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// REQCODE_OPEN_BT is matched in onActivityResult to rescan after the enable prompt.
			startActivityForResult(enabler, BleHelper.REQCODE_OPEN_BT);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==BleHelper.REQCODE_OPEN_BT) {
			// For the Samsung Note 3 check a cancelled prompt still rescans; otherwise only
			// RESULT_OK rescans and a cancel leaves the list as is.
			if(SleepUtil.isSamsungNote3() && resultCode==Activity.RESULT_CANCELED){
				scanBleDevice();
			}else if(resultCode==Activity.RESULT_OK){
				scanBleDevice();
			}
        } else if (requestCode == REQCODE_UPGRADE) {
            BindTask bindTask = new BindTask(this);
            bindTask.checkUpdate = false;
            bindTask.execute();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private BleDevice searchingTips;
	private BleDevice searchFailTips;
	
	/**
	 * Holds found devices plus at most the placeholder rows; scaned and the tips decide which rows
	 * are present.
	 */
	class BleAdapter extends BaseAdapter {
		private List<BleDevice> list = new ArrayList<BleDevice>();

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public BleDevice getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are not used; every row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_reston_item, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tvDeviceId = (TextView) convertView.findViewById(R.id.tv_deviceid);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			BleDevice item = getItem(position);
			holder.tvName.setText(item.modelName);
			holder.tvDeviceId.setText(item.deviceId);
			return convertView;
		}

		/**
		 * Keeps the first entry for each address, checked by a linear pass; every added item needs
		 * a non-null address, since equals is called on each listed address.
		 */
		public void addBleDevice(BleDevice bleDevice) {
			boolean isExits = false;
			for (BleDevice item : list) {
				if (item.address.equals(bleDevice.address)) {
					isExits = true;
					break;
				}
			}
			if (!isExits) {
				list.add(bleDevice);
			}
		}

		/**
		 * Removes by equals; a no-op when the placeholder is not in the list.
		 */
		public void removeTips(BleDevice tips) {
			list.remove(tips);
		}

		public List<BleDevice> getData() {
			return list;
		}

		public void clearData() {
			list.clear();
		}

		class ViewHolder {
			TextView tvName;
			TextView tvDeviceId;
		}
	}

	/**
	 * Shows the bind result for the bound device's type and the caller's from value; dismissing it
	 * closes this screen.
	 */
	private void goBack() {
		LogUtil.showMsg(TAG + " goBack from:" + from);
		BindResultDialog dialog=new BindResultDialog(mContext, bleDevice.deviceType, from);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				exit();
			}
		});
		dialog.show();
	}

	/**
	 * Result true means bound; false ends with an error dialog unless showErrMsg was cleared.
	 */
	class BindTask extends BaseTask<Void, Integer, Boolean> {
		private String errMsg;
		private boolean loginComplete = false;
		/**
		 * Cleared only for the task started after the upgrade screen returns.
		 */
		private boolean checkUpdate = true;
		/**
		 * Set in the login callback when UpgradeActivity is launched, so the task ends quietly and
		 * waits for onActivityResult.
		 */
		private boolean needUpdate = false;
		private boolean showErrMsg = true;

		/**
		 * Autoboxed Integer used only as the monitor between the login callback and the waiting
		 * background thread.
		 */
		private final Object loginLock = 0;
		/**
		 * Starts nonzero, so if the callback never arrives before the wait times out the task
		 * counts as a failed connection.
		 */
		private int connRes = 256;

		BindTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			try {
				String mdid = null;
				// The connection uses the tapped device's type, which may differ from the type
				// scanned for.
				serverImpi.setDeviceType(bleDevice.deviceType);
				serverImpi.ConnAndLogin(bleDevice.address, 1, bleDevice.deviceId, new SleepCallBack() {

                    @Override
                    public void sleepCallBack(int code, Object result) {
                        // loginComplete lets the waiter skip wait() when the callback has already
                        // run.
                        connRes = code;
                        loginComplete = true;
                        LogUtil.showMsg(TAG + " ConnAndLogin res:" + code + ",obj:" + result + ",checkUpdate:"
                                + checkUpdate);
                        if (connRes == 0) {
                            if (checkUpdate) {
                                VersionInfo ver = GlobalInfo.getBleVersion(bleDevice.deviceType);
                                LogUtil.showMsg(
                                        TAG + " getDeviceVersion dType:" + bleDevice.deviceType + ",ver:" + ver);
                                // An upgrade is offered when a newer version exists and the device
                                // is type 10 or its collect state is not 1.
                                if (ver.hasNewVersion() && (bleDevice.deviceType == 10
                                        || serverImpi.getCollectState() != 1)) {
                                    needUpdate = true;

                                    Intent it = new Intent(mContext, UpgradeActivity.class);
                                    // Forwards this screen's own extras (from, deviceType) plus
                                    // the chosen device to the upgrade screen.
                                    Bundle bd = getIntent().getExtras();
                                    bd.putSerializable("device", bleDevice);
                                    it.putExtras(bd);
                                    startActivity4Result(it, REQCODE_UPGRADE);
                                }
                            }
                        }
                        synchronized (loginLock) {
                            loginLock.notify();
                        }
                    }
                });

				// wait for the connect-and-login callback, at most 23 seconds
				synchronized (loginLock) {
					// Waits at most 23000 ms; on timeout connRes is still 256 and the bind fails.
					if (!loginComplete) {
						loginLock.wait(23000);
					}
				}
				if (connRes != 0) {
					// Uses the activity's scan type: for 10 a dedicated tips dialog is shown
					// through publishProgress(-1) instead of the generic error.
					if (deviceType == 10) {
						showErrMsg = false;
						publishProgress(-1);
					}
					return false;
				}

				if (needUpdate) {
					showErrMsg = false;
					return false;
				}
                // Types other than 1 poll the MDID up to 5 times with 500 ms sleeps; if all five
                // are empty, 2500 ms are spent, tryTime ends at 5 and GetMDIDFaill is shown. A
                // found MDID replaces deviceId before the bind.
                if (bleDevice.deviceType != 1) {
                    int tryTime = 0;
                    for (; tryTime < 5; tryTime++) {
                        mdid = serverImpi.getDeviceMDIDSync();
                        if (!TextUtils.isEmpty(mdid)) {
                            break;
                        }
                        SystemClock.sleep(500);
                    }

                    LogUtil.showMsg(TAG + " get ble mdid:" + mdid + ",tryTime:" + tryTime);
                    if (TextUtils.isEmpty(mdid)) {
                        errMsg = getString(R.string.GetMDIDFaill);
                        return false;
                    }
                    bleDevice.deviceId = mdid;
                    serverImpi.login(mdid);
                }

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("deviceType", String.valueOf(bleDevice.deviceType));
				params.put("deviceId", bleDevice.deviceId);
				params.put("deviceName", bleDevice.deviceName);
				String res = HttpUtil.sendPost(WebUrlConfig.URL_BIND_DEVICE, params);
				LogUtil.showMsg(TAG + " bind args:" + params + ",res:" + res);
				// A null response falls through to false with errMsg unset, which shows the
				// generic bind_fail text.
				if (res != null) {
					JSONObject json = new JSONObject(res);
					// Status 0 means bound; otherwise the server's msg becomes the error text.
					if (json.optInt("status") == 0) {
						VersionInfo ver = GlobalInfo.getBleVersion(bleDevice.deviceType);
						// The version is uploaded only when a current version code is known;
						// params is reused with deviceVersion added and the reply is only logged.
						if (ver.curVerCode > 0) {
							params.put("deviceVersion", ver.curVerName);
							String uploadRes = HttpUtil.sendPost(WebUrlConfig.URL_UPLOAD_VERSION, params);
							LogUtil.showMsg(TAG + " upload args:" + params + ",res:" + uploadRes);
						}

						// Refreshes the device list: the data array's JSON text, or "" when
						// absent, is saved under deviceInfo in the user prefs and parsed; failures
						// here still leave the bind successful.
						String deviceRes = HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST, null);
						LogUtil.showMsg(TAG + " deviceRes:" + deviceRes);
						if (deviceRes != null) {
							json = new JSONObject(deviceRes);
							if (json.optInt("status") == 0) {
								JSONArray jsonArr = json.optJSONArray("data");
								String deviceInfo = "";
								if (jsonArr != null) {
									deviceInfo = jsonArr.toString();
								}
								loginPref.edit().putString("deviceInfo", deviceInfo).commit();
								JsonParser.parseDeviceInfo(deviceInfo);
							}
						}
						LogUtil.showMsg(TAG + " bind ok from:" + from + ",ble:" 
								+ (GlobalInfo.userInfo.bleDevice==null));
					
						return true;
					} else {
						errMsg = json.optString("msg");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (values[0] == -1) {
				loadingDialog.dismiss();

				TipsDialog tipsDialog = new TipsDialog(mContext);
				tipsDialog.setInfo(R.string.con_fail, R.string.tips_bind_milky_err);
				tipsDialog.show();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Skips all UI work if the activity has gone away while the task ran.
			if (ActivityUtil.isActivityAlive(SearchBleDeviceActivity.this)) {
				loadingDialog.dismiss();
				if (result) {
					// The connected and logged-in serverImpi becomes the application's device
					// server before the result dialog is shown.
					SleepApplication.getInstance().setDeviceServer(serverImpi);
					goBack();
				} else if (showErrMsg) {
					if (TextUtils.isEmpty(errMsg)) {
						errMsg = getString(R.string.bind_fail);
					}
					DialogUtil.showTips(mContext, errMsg);
				}
			}
		}
	}

}
