/*
 * Drives a device's Wi-Fi setup and account binding, in one of two modes chosen by the intent's
 * "type" extra. In "oneKey" mode, ConfigureTask broadcasts the Wi-Fi password through the
 * smart-config library while UdpDataReceiver listens for a reply; if none arrives, testServer
 * scans the subnet, and configNox then talks to the device over TCP. In manual mode, ConfigureTask
 * connects to the gateway of the current Wi-Fi on PORT and sends the SSID, password and IP
 * settings in one frame. Every background step reports to the main-thread handler by message code,
 * and that handler picks the next step or the failure screen. After configuration, the device must
 * log in online, then BindTask registers it and the activity moves on.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.LongSocketUpdateInfo;
import com.pelrerex.pro.bean.Nox;
import com.pelrerex.pro.bluetooth.CRC;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.CircleProgressBar;
import com.pelrerex.pro.view.TipsDialog;
import com.winnermicro.smartconfig.ConfigType;
import com.winnermicro.smartconfig.ISmartConfig;
import com.winnermicro.smartconfig.OneShotException;
import com.winnermicro.smartconfig.SmartConfigFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares luna, dServer and the run flags between the main thread and several worker threads. Only
 * the handler touches views, apart from progressTask, which is always posted to the handler.
 */
public class ConfigureLuna2Activity extends BaseActivity {

	/**
	 * Message codes for handler. MSG_CONFIGURE_SUCCESS, MSG_TIMEOUT and the two negative codes are
	 * declared further down. Background threads only send these codes and never update the UI
	 * directly.
	 */
	private static final int MSG_CONNECT_SERVER_FAIL = 2 ;
	private static final int MSG_DEVICE_BINDED = 3 ;
	private static final int MSG_ADD_NOTIFY_LISTENER_FAIL = 4 ;
	private static final int MSG_WAITING_ONLINE_TIMEOUT = 5 ;
	private static final int MSG_DEVICE_ONLINE = 6 ;
	private static final int MSG_SCAN_SERVER_IP_SUCCESS = 7 ;
	private static final int MSG_SCAN_SERVER_IP_FAIL = 8 ;
	private CircleProgressBar circleProgressBar;
	private ImageView ivProgressIcon;
	private TextView tvProgressTitle ;
	private TextView tvProgressMsg ;
	private TextView tvHandSetting ;

	private Button btnRetry ;

	/**
	 * Filled from the intent in initUI. ssid may contain quote characters, which are stripped
	 * before it is sent to the device or uploaded.
	 */
	private String ssid , wifiPwd ;
	/**
	 * Sent as a single byte at offset 33 of the manual configuration payload. Defaults to 1 when
	 * the extra is missing.
	 */
	private int safeWay ;

	private Nox luna ;

	private SharedPreferences loginPref ;

	private ConfigureTask configureTask ;

	private WifiManager wifiManager ;
	/**
	 * Loop condition for the oneKey password broadcast in ConfigureTask. It is cleared by the 20 s
	 * timer or by UdpDataReceiver once a device address arrives.
	 */
	private boolean sendWiFiPwdTaskRun = false ;

	/**
	 * Keeps UdpDataReceiver's receive loop running. ConfigureTask clears it in its finally block,
	 * so listening stops once broadcasting ends.
	 */
	private boolean udpDataReceiverTaskRun = false ;

	private String from , type ;
	private ISmartConfig smartConfig;
	private WifiManager.MulticastLock wifiLock;
	private SmartConfigFactory configFactory ;

	/**
	 * Manual-mode IP settings, each packed into 4 bytes of the configuration payload. They are
	 * only read from the intent when the mode is not oneKey.
	 */
	private int ipType ;
	private String staticIp , subNetMask , gateWay , firstDNS ;

	private String language ;

	private static final int MSG_CONFIGURE_SUCCESS = 0;
	private static final int MSG_TIMEOUT = 1 ;
	private static final int MSG_NETWORK_NOT_SUPPORT = -1 ; 
	private static final int MSG_CONFIGURE_FAIL = -2 ; 
	private static final int MSG_CHANGE_WIFI_FAIL = 9 ; 

	/**
	 * TCP port that both configNox and the manual-mode gateway connection dial. testServer probes
	 * this port on every host of the subnet.
	 */
	public static final int PORT = 65533 ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogCustom.w(TAG, "ConfigureLuna2Activity   onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configureluna2);
		language=SleepUtil.getDefaultLanguage();
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		tvTitle=(TextView) findViewById(R.id.tv_title);
		ivRight=(ImageView)findViewById(R.id.iv_right);
		ivRight.setVisibility(View.INVISIBLE);
		ivProgressIcon = (ImageView) findViewById(R.id.iv_progress_icon);
		circleProgressBar = (CircleProgressBar) findViewById(R.id.circle_progressbar);
		tvProgressTitle = (TextView) findViewById(R.id.tv_progress_title);
		tvProgressMsg = (TextView) findViewById(R.id.tv_progress_msg);
		tvHandSetting = (TextView) findViewById(R.id.tv_hand_setting);
		btnRetry = (Button) findViewById(R.id.btn_retry);
	}

	@Override
	public void initListener() {
		ivRight.setOnClickListener(this);
		btnRetry.setOnClickListener(this);
		tvHandSetting.setOnClickListener(this);
	}
	/**
	 * Reads the intent extras, prepares whichever transport the mode needs, then starts
	 * ConfigureTask at once. In oneKey mode, the multicast lock and smartConfig must exist before
	 * ConfigureTask runs, because UdpDataReceiver and doInBackground use them without null checks.
	 */
	@Override
	public void initUI() {

		Intent intent = getIntent();
		
		from = intent.getStringExtra("from");
		type = intent.getStringExtra("type") ;

		ssid = intent.getStringExtra("ssid") ;
		
		wifiPwd = intent.getStringExtra("wifiPwd") ;
		LogCustom.w(TAG, "ConfigureLuna2Activity   initUI:   ssid: " + ssid);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		loginPref = this.getSharedPreferences("user", Context.MODE_PRIVATE);

		tvTitle.setText(R.string.configure_wifi);

		ivRight.setVisibility(View.INVISIBLE) ;
		ivRight.setBackgroundResource(R.drawable.image_problem_bg);

		if(isOneKeySetting()){
			wifiLock = wifiManager.createMulticastLock("UDPwifi"); 
			configFactory = new SmartConfigFactory();
			smartConfig = configFactory.createSmartConfig(ConfigType.UDP, mContext);    
		}else{
			safeWay = intent.getIntExtra("safeWay", 1) ;
			
			ipType = intent.getIntExtra("ipType", 0) ;
			staticIp = intent.getStringExtra("ip") ;
			subNetMask = intent.getStringExtra("subNetMask") ;
			gateWay = intent.getStringExtra("gateWay") ;
			firstDNS = intent.getStringExtra("firstDNS") ;
		}
			
		
		LogUtil.showMsg(TAG + " initUI oneKey:" + isOneKeySetting() + ",ipType:" + ipType); 
		// The "wifi" tag makes the retry button return to ConfigureLuna1Activity, whatever the
		// mode.
		if(isFromDeviceDetail()){
			btnRetry.setTag("wifi") ;
		}
		configureTask = new ConfigureTask() ;
		configureTask.execute();
	}


	private boolean isFromDeviceDetail(){
		return "deviceDetail".equals(from) ;
	}

	private boolean isOneKeySetting(){
		return "oneKey".equals(type) ;
	}

	/**
	 * Fallback when UdpDataReceiver got no address. It starts one thread per host of the phone's
	 * /24 network and tries a TCP connect to PORT on each. The first host that accepts is reported
	 * with MSG_SCAN_SERVER_IP_SUCCESS. If every host fails, or 30 s pass, the result is
	 * MSG_SCAN_SERVER_IP_FAIL or MSG_CONFIGURE_FAIL.
	 */
	private void testServer() {
		long t1 = System.currentTimeMillis() ;
		handler.postDelayed(testServerTimeoutTask , 30000) ;
		WifiInfo wifiinfo = wifiManager.getConnectionInfo();
		String ip = StringUtil.int2IP(wifiinfo.getIpAddress()) ;
		LogUtil.showMsg(TAG + " testServer ip:" + ip) ;
		int idx = ip.lastIndexOf(".") ;
		final String prefix = ip.substring(0 , idx + 1) ;
		final int ownHost = Integer.valueOf(ip.substring(idx + 1)) ; //保存的是本机的ip的最后一位
		// Shared between the scan threads. It starts at 1, and each failed connect increments it.
		// When the own host lies in 2..255, 253 hosts are probed, so the 253rd failure reads 253
		// and reports the failure. A success sets it to -100, so later failures can never reach
		// 253.
		final AtomicInteger count = new AtomicInteger(1) ; 
		// Turned back on by the handler when the scan succeeds or fails.
		SleepApplication.getInstance().setCrashHandlerEnable(false) ;
		for(int i = 2 ; i < 256 ; i++){
			if(i == ownHost){
				continue ;
			}

			final int j = i ;
			new Thread(new Runnable(){
				@Override
				public void run() {
					String serverIP = null ;
					try {
						serverIP = prefix + j  ;
						Socket socket = new Socket();
						socket.connect(new InetSocketAddress(serverIP, PORT), 10000) ;
						// getAndSet marks the scan as won. Any other thread that also connects
						// still sends its own success message.
						int c = count.getAndSet(-100) ;
						long t2 = System.currentTimeMillis() ;
						LogUtil.showMsg(TAG + " testServer ok c:" + c + ",serverIP:" + serverIP + ",cost:" + (t2 - t1)) ;
						handler.removeCallbacks(testServerTimeoutTask) ;
						handler.sendMessage(handler.obtainMessage(MSG_SCAN_SERVER_IP_SUCCESS , serverIP)) ;
						socket.close() ;
					}catch (IOException e) {
						int c = count.getAndIncrement() ;
						if(c >= 253){
							handler.removeCallbacks(testServerTimeoutTask) ;
							long t2 = System.currentTimeMillis() ;
							LogUtil.showMsg(TAG + " testServer over:" + c + ",cost:" + (t2 - t1)) ;
							handler.removeCallbacks(progressTask) ;
							handler.sendMessage(handler.obtainMessage(MSG_SCAN_SERVER_IP_FAIL , serverIP)) ;
						}
					}
				}
			}).start() ;
		}
	}

	/**
	 * Matches WifiConfiguration.SSID exactly against the given string, so its quoting has to match
	 * the stored form. Returns null when nothing matches or the list is unavailable.
	 */
	private WifiConfiguration getWifiConfiguration(String ssid){
		List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
		if(existingConfigs != null){
			for(WifiConfiguration existingConfig : existingConfigs){
				if(existingConfig.SSID.equals(ssid)){
					return existingConfig ;
				}
			}
		}
		return null ;
	}

	/**
	 * Runs on the main thread and turns worker results into UI changes or next steps. Several
	 * cases resend a more general code, for example MSG_ADD_NOTIFY_LISTENER_FAIL becomes
	 * MSG_CONNECT_SERVER_FAIL, so each failure screen is built in one place.
	 */
	private Handler handler = new Handler(){	
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {	
			case MSG_CHANGE_WIFI_FAIL:
				LogUtil.showMsg(TAG + " handler change wifi fail------------");
				sendEmptyMessage(MSG_CONFIGURE_FAIL) ;
				break ;
			case MSG_NETWORK_NOT_SUPPORT:
				initFailView(R.string.wifi_configure_fail_title, R.string.not_support_this_network, false);
				break ;
			case MSG_TIMEOUT:
				String ip = (String)msg.obj ;
				TipsDialog tipsDialog = new TipsDialog(mContext);
				String strIp = "SocketTimeout" + ",IP:" +  ip ;
				tipsDialog.setInfo(0, strIp);
				tipsDialog.show();
				break ;
			case MSG_CONFIGURE_FAIL:
				LogUtil.showMsg(TAG + " handler config fail------------");
				initFailView(R.string.wifi_configure_fail_title, R.string.wifi_configure_fail_msg, false);
				break ;
			case MSG_CONNECT_SERVER_FAIL:
				initFailView(R.string.bind_fail , R.string.tips_checkbind_err, false);
				break;
			case MSG_ADD_NOTIFY_LISTENER_FAIL:
				sendEmptyMessage(MSG_CONNECT_SERVER_FAIL) ;
				break;
			case MSG_WAITING_ONLINE_TIMEOUT:
				handler.removeCallbacks(progressTask) ;
				sendEmptyMessage(MSG_CONFIGURE_FAIL) ;
				break;
			case MSG_DEVICE_BINDED://设备绑定
				
				initFailView(R.string.bind_fail , R.string.tips_device_binded, true);
				break;
			case MSG_DEVICE_ONLINE:
				LogUtil.showMsg(TAG + " handler device online------------");
				if(isFromDeviceDetail()){
					circleProgressBar.setProgress(circleProgressBar.getMax());
					tvProgressTitle.setText(R.string.wifi_configure_success) ;
					tvProgressMsg.setText(null) ;
					SleepApplication.getInstance().uploadWifiName(ssid.replace("\"", ""));
					DialogUtil.showTips(mContext, R.string.change_wifi_success, 1500, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							goBack();
						}
					});
					break ;
				}
				BindTask addTask = new BindTask(mContext);
				addTask.execute();
				break;

			// Runs configNox on a new thread, because it does blocking socket I/O and the handler
			// runs on the main thread.
			case MSG_SCAN_SERVER_IP_SUCCESS:{
				SleepApplication.getInstance().setCrashHandlerEnable(true) ;
				final String serverIp = (String)msg.obj ;
				new Thread(){
					@Override
					public void run() {
						configNox(serverIp) ;
					}
				}.start() ;
				break ;
			}
			case MSG_SCAN_SERVER_IP_FAIL:
				SleepApplication.getInstance().setCrashHandlerEnable(true) ;
				sendEmptyMessage(MSG_CONFIGURE_FAIL) ;
				break ;	
			// In manual mode the phone is still joined to the device's own network. It switches
			// back to the target SSID, using the saved configuration or adding a new one, then
			// waits 10 s and runs checkBindTask. In oneKey mode the phone never left the target
			// network, so it goes straight to waiting for the device to come online.
			case MSG_CONFIGURE_SUCCESS: 
				LogUtil.showMsg(TAG + " hander success--------------from:" + from + ",oneKey:" + isOneKeySetting());
				if(!isOneKeySetting()){
					if(!isFromDeviceDetail()) {
						tvProgressMsg.setText(R.string.tips_change_wifi); 
					}
					
					WifiInfo info = wifiManager.getConnectionInfo();

					WifiConfiguration wifiConfig = getWifiConfiguration(ssid);
					// -2 stands for "no current network", so the check below skips disableNetwork.
					int curNetId = -2 ;
					if(info != null){
						curNetId = info.getNetworkId() ;
					}
					LogUtil.showMsg(TAG + " handler success config:" + (wifiConfig == null) + ",ssid:" + ssid + ",curNetId:" + curNetId); 
					if(wifiConfig != null){
						//该配置存在
						if(curNetId >= 0){
							wifiManager.disableNetwork(curNetId) ;
						}
						wifiManager.enableNetwork(wifiConfig.networkId, true);
					}else{		
						//该配置不存在，添加
						WifiConfiguration wifiCongfig = HandSettingActivity.createWifiInfo(ssid, wifiPwd, 1);
						int networkId = wifiManager.addNetwork(wifiCongfig);
						LogUtil.showMsg(TAG + " handler new wifiConfig networkId:" + networkId);
						if (networkId != -1) {
							if (curNetId >= 0) {
								wifiManager.disableNetwork(curNetId);
							}
							wifiManager.enableNetwork(networkId, true);
						}
					}
					handler.postDelayed(checkBindTask, 10 * 1000);
					break ; 
				}
				
				// From device detail, the wait runs on a new thread. Otherwise it is posted and
				// runs on the main thread.
				if(isFromDeviceDetail()){
					new Thread(waitLightOnLineTask).start() ;
				}else{
					handler.post(waitLightOnLineTask) ;
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs 10 s after the manual-mode network switch. With connectivity, it starts
	 * waitLightOnLineTask. Without it, the progress animation stops and a failure is shown, titled
	 * by where the flow started.
	 */
	private Runnable checkBindTask = new Runnable() {
		@Override
		public void run() {
			LogUtil.showMsg(TAG + " checkBindTask------------isConnect:" + NetWorkUtil.isNetworkConnected(mContext));
			if(NetWorkUtil.isNetworkConnected(mContext)){ //wifi 连接上外网
				new Thread(waitLightOnLineTask).start() ;
			}else{
				handler.removeCallbacks(progressTask) ;
				String msg = getString(R.string.tips_phone_connect_wifi_fail, ssid);
				String title ;
				if(isFromDeviceDetail()){
					title = getString(R.string.change_wifi_fail) ;
				}else{
					title = getString(R.string.bind_fail);
				}
				initFailView(title, msg, false);
			}
		}
	};

	/**
	 * Registers the configured device with the account over HTTP, then refreshes the cached device
	 * list. It needs luna to have been filled by getDeviceId. errMsg stays null if an exception
	 * occurred before the server replied.
	 */
	class BindTask extends BaseTask<Void, Void, Boolean> {

		private String errMsg ;

		BindTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExe() {
			tvProgressMsg.setText(R.string.binding);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {


				HashMap<String, String> map = new HashMap<String, String>();
				map.put("deviceType", String.valueOf(2));
				map.put("deviceId", luna.deviceId);
				map.put("deviceName", luna.deviceName);
				// A literal "null" MAC string is sent as empty. A real null is passed through as
				// is.
				if(luna.macAddr != null && luna.macAddr.equals("null")){
					luna.macAddr = "" ;
				}
				map.put("macAddr", luna.macAddr);

				//发消息到服务器，提示添加成功
				String res = HttpUtil.sendPost(WebUrlConfig.URL_BIND_DEVICE, map);

				LogUtil.showMsg(TAG + " bind res:" + res);
				if (res != null) {//正确
					JSONObject json = new JSONObject(res);
					// Only status 0 counts as bound. A failed device-list refresh after that still
					// returns true, leaving "deviceInfo" in the preferences unchanged.
					if (json.optInt("status") == 0) {
						SleepApplication.getInstance().uploadWifiName(ssid.replace("\"", ""));
						String deviceRes = HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST , null) ;
						LogUtil.showMsg(TAG + " deviceRes:" + deviceRes);
						if(deviceRes != null){
							JSONObject json1 = new JSONObject(deviceRes) ;
							if(json1.optInt("status") == 0){
								JSONArray jsonArr = json1.optJSONArray("data") ;
								String deviceInfo = "";
								if(jsonArr != null){
									deviceInfo = jsonArr.toString() ;
								}
								loginPref.edit().putString("deviceInfo", deviceInfo).commit() ;
								JsonParser.parseDeviceInfo(deviceInfo) ;
							}
						}
						
						LogUtil.showMsg(TAG + " bind ok from:" + from + ",reston:" + (GlobalInfo.userInfo.bleDevice == null));
						return true;
					} else {
						errMsg = json.optString("msg");
						return false;
					}


				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success, the newly logged-in dServer becomes the app's device server. New setups
			// from account creation or adding a device go to firmware update when the server's
			// version code is higher. Every other case sends message 0 to socketHandler, which
			// opens SetSleepHelperModelActivity.
			if (result) {
				handler.removeCallbacks(progressTask) ;
				circleProgressBar.setProgress(circleProgressBar.getMax());
				tvProgressTitle.setText(R.string.bind_success) ;
				tvProgressMsg.setText(R.string.connecting) ;
				SleepApplication.getInstance().setDeviceServer(dServer);

				ClockHelper.cancelAlarm(mContext);

				LogUtil.showMsg(TAG + " bind ok from:" + from + ",lunaV:" + GlobalInfo.noxVerInfo);
				if("createAccount".equals(from) || "addDevice".equals(from)){
					if(GlobalInfo.noxVerInfo.newVerCode > GlobalInfo.userInfo.nox.versionCode){//服务器上有最新版本,需更新
						new UpdateNoxTask(mContext).execute();
					}else{
						socketHandler.sendEmptyMessage(0);	
					}
				}else{
					socketHandler.sendEmptyMessage(0);	
				}
			} else {
				handler.removeCallbacks(progressTask) ;
				initFailView(getString(R.string.bind_fail) , errMsg, false);
			}
		}
	}

	/**
	 * Fetches the update list and always opens SocketUpdateActivity afterwards, then closes this
	 * screen.
	 */
	class UpdateNoxTask extends BaseTask<Void,Void,LongSocketUpdateInfo>{

		public UpdateNoxTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExe() {
		}

		@Override
		protected LongSocketUpdateInfo doInBackground(Void... arg0) {
			return getUpdateInfo() ;
		}

		@Override
		protected void onPostExecute(LongSocketUpdateInfo result) {
			super.onPostExecute(result);
			LongSocketUpdateInfo updateInfo = result ;
			// When the fetch fails, it builds a single entry for device type 2 from
			// GlobalInfo.noxVerInfo.newVerCode × 100. For example, 3.12 becomes 312.
			if(updateInfo == null){
				updateInfo = new LongSocketUpdateInfo() ;
				LongSocketUpdateInfo.DeviceAndVersion deviceAndVersion = new LongSocketUpdateInfo.DeviceAndVersion((short)2 , (short)(GlobalInfo.noxVerInfo.newVerCode * 100));
				updateInfo.addDevices(deviceAndVersion);
			}
			Intent intent = new Intent(mContext, SocketUpdateActivity.class) ;
			intent.putExtra("from" , from) ;
			intent.putExtra("LongSocketUpdateInfo" , updateInfo) ;
			startActivity4I(intent);
			exit() ;
		}	
	}

	private LightAndRODeviceServer dServer ;
	
	/**
	 * Connects the app to the socket server with luna's id. On login, it registers
	 * deviceOnLineListener and subscribes to the device, then arms a 40 s
	 * MSG_WAITING_ONLINE_TIMEOUT. Failures go to MSG_CHANGE_WIFI_FAIL from device detail, or to
	 * the server-failure codes otherwise.
	 */
	private Runnable waitLightOnLineTask = new Runnable() {
		@Override
		public void run() {
			LogUtil.showMsg(TAG + " waitLightOnLineTask------------");
			DeviceServer server = SleepApplication.getInstance().getDeviceServer() ;
			// Reuses the app's server only when it is a LightAndRODeviceServer. Otherwise it
			// closes that server and creates one, choosing the type by whether a BLE device is
			// recorded.
			if(server == null || !(server instanceof LightAndRODeviceServer)){
				if(server != null){
					server.closeServer() ;
				}
				if(GlobalInfo.userInfo.bleDevice != null){//有雾灯
					server = new LightAndRODeviceServer() ; 
				}else{//只与设备连接
					server = new OnlyNoxServer() ;
				}
			}
			dServer = (LightAndRODeviceServer) server;
			LogUtil.showMsg(TAG + " waitLightOnLineTask dServer:" + dServer);
			//发送与服务器建立连接的请求
			dServer.ConnAndLogin(SleepConfig.SOCKETADRESS, SleepConfig.SOCKETPORT, luna.deviceId , new SleepCallBack() {

				@Override
				public void sleepCallBack(int res, Object obj) {
					LogUtil.showMsg(TAG + " ConnAndLogin res:" + res + ",obj:" + obj  +",from:" + from);
					if(res == 0){
						// Cleared before the listener is added, so the next online frame is
						// accepted.
						receiveDeviceStatus = false ;
						dServer.addDeviceOnLine(deviceOnLineListener);//添加设备上线监听,收到设备上线返回
						dServer.attendDeviceNetWork(luna.deviceId, (short) 2, new SleepCallBack() {
							@Override
							public void sleepCallBack(int res, Object obj) {
								LogUtil.showMsg(TAG + " attendDeviceNetWork res:" + res + " ,obj:" + obj);
								if(res != 0){
									//注册失败
									handler.removeCallbacks(progressTask) ;
									if(isFromDeviceDetail()){
										handler.sendEmptyMessage(MSG_CHANGE_WIFI_FAIL) ;
									}else{
										handler.sendEmptyMessage(MSG_ADD_NOTIFY_LISTENER_FAIL) ;
									}
								}else{
									//注册成功
									handler.sendEmptyMessageDelayed(MSG_WAITING_ONLINE_TIMEOUT, 40 * 1000);//添加元素后注册时间过长返回超时
									
								}
							}
						});

					}else{
						handler.removeCallbacks(progressTask) ;
						//自己与服务器连接不上
						if(isFromDeviceDetail()){
							handler.sendEmptyMessage(MSG_CHANGE_WIFI_FAIL) ;
						}else{
							handler.sendEmptyMessage(MSG_CONNECT_SERVER_FAIL);
						}
					}
				}
			});
		}
	};

	private boolean receiveDeviceStatus = false ;

	/**
	 * Watches device status frames. The status byte sits at offset 16 of the content, and 1 means
	 * online. The first online frame cancels the 40 s timeout and sends MSG_DEVICE_ONLINE.
	 * receiveDeviceStatus makes repeated frames a no-op.
	 */
	private SocketCallBack deviceOnLineListener = new SocketCallBack() {
		
		@Override
		public void callBack(FrameBean object) {
			int lineStatus = -1 ;
			if(object != null){
				byte[] bt = object.getMsgContent();
				// offset of the online state byte in the frame content
				int index = 14;
				index += 2;
				lineStatus = bt[index] ;
				if(lineStatus == 1 && !receiveDeviceStatus){ //设备上线了						
					receiveDeviceStatus = true ;
					dServer.removeDeviceOnLine(this);//把监听关掉
					handler.removeMessages(MSG_WAITING_ONLINE_TIMEOUT);
					handler.sendEmptyMessage(MSG_DEVICE_ONLINE) ;
				}
			}

			LogUtil.showMsg(TAG + " deviceOnLine bean:" + (object == null) + ",lineStatus:" + lineStatus); 
		}
	};

	/**
	 * Message 0 (from BindTask) and 256 both continue to SetSleepHelperModelActivity, passing on
	 * all of this activity's intent extras.
	 */
	private LoginHelper.SocketHandler socketHandler = new LoginHelper.SocketHandler(false) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
			case 256:
				Intent intent = new Intent(ConfigureLuna2Activity.this.mContext, SetSleepHelperModelActivity.class);
				Bundle bundle = ConfigureLuna2Activity.this.getIntent().getExtras();
				intent.putExtras(bundle);
				ConfigureLuna2Activity.this.startActivity4I(intent);
				ConfigureLuna2Activity.this.exit();
				break;
			default:
				break;
			}
		}

		@Override
		public Activity getActivity() {
			return ConfigureLuna2Activity.this;
		}
	};


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Resource id 0 means "no text": that line is set to null instead of calling getString.
	 */
	private void initFailView(int title ,  int msg , boolean isDeviceBindedErr){
		String titleStr = null ;
		String msgStr = null ;
		if(title != 0){
			titleStr = getString(title); 
		}
		if(msg != 0){
			msgStr = getString(msg); 
		}
		initFailView(titleStr, msgStr, isDeviceBindedErr);
	}

	/**
	 * Turns the progress area into an error state. isDeviceBindedErr labels the button "ok", and
	 * onSleepClick checks that label to leave instead of retrying. The manual-setup link is shown
	 * only for oneKey failures that are not the already-bound case.
	 */
	private void initFailView(String title , String msg , boolean isDeviceBindedErr){
		tvProgressTitle.setText(title);
		tvProgressMsg.setText(msg);
		ivProgressIcon.setImageResource(R.drawable.icon_red);
		ivRight.setVisibility(View.VISIBLE) ;
		btnRetry.setVisibility(View.VISIBLE) ;
		btnRetry.setText(isDeviceBindedErr ? R.string.ok : R.string.retry) ;
		if(isOneKeySetting() && !isDeviceBindedErr){
			tvHandSetting.setVisibility(View.VISIBLE) ;
			tvHandSetting.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			tvHandSetting.getPaint().setAntiAlias(true);
		}else{
			tvHandSetting.setVisibility(View.GONE) ;
		}
	}

	@Override
	public void onSleepClick(View v) {
		// The button's label decides the action. "ok" leaves the flow. Otherwise the retry target
		// is ConfigureLuna1Activity when the "wifi" tag is set or the mode is oneKey, and
		// HandSettingActivity otherwise. Each target gets this activity's extras.
		if(v == btnRetry){
			CharSequence text = btnRetry.getText();
			if(getString(R.string.ok).equals(text)){
				goBack();
			}else{
				Object tag = btnRetry.getTag() ;
				if(tag != null && "wifi".equals(tag)){
					Intent intent = new Intent(mContext, ConfigureLuna1Activity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle bundle = getIntent().getExtras();
					intent.putExtras(bundle);
					startActivity4I(intent);
					exit();
				}else if(isOneKeySetting()){
					Intent intent = new Intent(mContext, ConfigureLuna1Activity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle bundle = getIntent().getExtras();
					intent.putExtras(bundle);
					startActivity4I(intent);
					exit();
				}else{
					Intent intent = new Intent(mContext, HandSettingActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle bundle = getIntent().getExtras();
					intent.putExtras(bundle);
					startActivity4I(intent);
					exit();
				}
			}
		}else if(v == ivRight){
			Intent intent = new Intent(mContext, WebViewUI.class) ;
			intent.putExtra("WebViewTitle", getString(R.string.common_problem)) ;
			intent.putExtra("TitleShow", false) ;	
			intent.putExtra("tab", "config2");
			intent.putExtra("LoadURL", String.format(WebUrlConfig.URL_BIND_NOX_FAIL, language, "noxfail")) ;
			startActivity4I(intent);
			exit();
		}else if(v == tvHandSetting){
			Intent intent = new Intent(mContext, HandSettingActivity.class);
			Bundle bundle = getIntent().getExtras() ;
			bundle.putString("type", "hand") ;
			intent.putExtras(bundle);
			startActivity4I(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			goBack() ;
			return true ;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Refuses to leave while ConfigureTask is still running, because its sockets and threads would
	 * keep going. After that, it resets the device server and picks a destination from the "from"
	 * extra.
	 */
	private void goBack() {
		if(configureTask != null){
			AsyncTask.Status status = configureTask.getStatus() ;
			if(status != AsyncTask.Status.FINISHED){
				DialogUtil.showTips(mContext, R.string.config_wifi_not_exit) ;
				return ;
			}
		}
		LoginHelper.initDeviceServer();
		if(isFromDeviceDetail()){
			Intent intent = new Intent(mContext, NoxDetailActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity4I(intent);
			exit() ;
		}else if("createAccount".equals(from)){
			startActivity(MainActivity.class) ;
			exit() ;
		}else if("addDevice".equals(from)){
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("tabIndex", (byte) 2);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			exit() ;
		}else{
			exit() ;
		}
	}

	/**
	 * Listens on UDP port 65534 for the device's reply to the oneKey broadcast. The 1 s receive
	 * timeout makes the loop re-check udpDataReceiverTaskRun about once per second. Timeouts are
	 * only logged.
	 */
	class UdpDataReceiver implements Runnable{
		private String address = null ;
		@Override
		public void run() {
			DatagramSocket datagramSocket = null ;
			try {
				byte[] message = new byte[100];
				datagramSocket = new DatagramSocket(65534);
				datagramSocket.setBroadcast(true);
				datagramSocket.setSoTimeout(1000);
				DatagramPacket datagramPacket = new DatagramPacket(message,message.length);
				// The multicast lock is held only while listening. A setup failure before this
				// point reports MSG_CONFIGURE_FAIL and returns without scanning.
				wifiLock.acquire();
				while(udpDataReceiverTaskRun)
				{
					try {
						datagramSocket.receive(datagramPacket);
						address = datagramPacket.getAddress().getHostAddress();
						LogUtil.showMsg("UdpDataReceiver address:" + address);
						// Addresses ending in ".1" do not stop the loop. Any other sender ends
						// both the broadcast and the listening.
						if(!TextUtils.isEmpty(address) && !address.endsWith(".1")){
							///获取到nox的ip地址,停止发送密码（局域网）
							udpDataReceiverTaskRun = false; 
							sendWiFiPwdTaskRun=false;
						}
					} catch (IOException e) {
						LogUtil.showMsg("UdpDataReceiver exception e:" + e.getMessage());
					}				
				}
				wifiLock.release();
			} catch (IOException e) {
				LogUtil.showMsg("socet config err---------:" + e.getMessage()) ;
				e.printStackTrace();
				handler.removeCallbacks(progressTask) ;
				handler.sendEmptyMessage(MSG_CONFIGURE_FAIL) ;
				return ;
			}finally{
				if(datagramSocket != null){
					datagramSocket.close();
					datagramSocket.disconnect();
				}
			}

			LogUtil.showMsg(TAG + " socket-------------address:" + address) ;

			// address keeps the sender of the last packet received. If any packet arrived, that
			// host is configured after a 3 s pause. Otherwise the subnet scan starts.
			if(!TextUtils.isEmpty(address)){
				SystemClock.sleep(3000) ;
				configNox(address);
			}else{		
				testServer();
			}
		}	
	}

	/**
	 * Posted by testServer 30 s ahead. A successful scan or a scan where every host failed removes
	 * it first.
	 */
	private Runnable testServerTimeoutTask = new Runnable() {	
		@Override
		public void run() {
			handler.removeCallbacks(progressTask) ;
			handler.sendEmptyMessage(MSG_CONFIGURE_FAIL) ;	
		}
	};

	private int delay_time = 0 ;
	private int progressStep = 1 ;
	/**
	 * Advances the circle by progressStep every delay_time ms and stops at max - 1, so only a
	 * final success fills it. For example, with a max of 100 and 600 ms steps, 99 takes about 59
	 * s. Removing this callback freezes the bar on failure.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			int progress = circleProgressBar.getProgress() ;
			if(progress < circleProgressBar.getMax() - 1){
				progress += progressStep ;
				circleProgressBar.setProgress(progress) ;
				handler.postDelayed(this, delay_time) ;
			}
		}
	};

	/**
	 * Performs the configuration itself. Its result is always false and unused: outcomes reach the
	 * UI only through handler messages. goBack also uses its status to keep the user on this
	 * screen until it finishes.
	 */
	private class ConfigureTask extends AsyncTask<Void, Integer, Boolean> {


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			tvProgressTitle.setText(R.string.wifi_configuring_title) ;
			tvProgressMsg.setText(R.string.wifi_configuring_msg) ;
			ivProgressIcon.setImageResource(R.drawable.icon_color);
			// Resets the progress so that a restarted task begins from an empty circle.
			progressStep = 1 ;
			circleProgressBar.setProgress(0);
			delay_time = 600 ;

			if(isOneKeySetting()){
				udpDataReceiverTaskRun = true ;
				sendWiFiPwdTaskRun = true ;
				new Thread(new UdpDataReceiver()).start() ;
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if(isOneKeySetting()){
			// Caps the oneKey broadcast at 20 s by clearing the loop flag. UdpDataReceiver may
			// clear it sooner.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(sendWiFiPwdTaskRun){
						sendWiFiPwdTaskRun = false ;
					}
				}
			}, 20 * 1000) ;
			
			handler.post(progressTask) ;
			try {
				// Calls startConfig repeatedly until the flag drops or the bar is full. A false
				// return while the receiver is still listening stops both the broadcast and the
				// progress.
				primaryConn: 
				while(sendWiFiPwdTaskRun && circleProgressBar.getProgress() < circleProgressBar.getMax()){
					// 发送WiFi密码
					if (!smartConfig.startConfig(wifiPwd)) {
						if (udpDataReceiverTaskRun) {
							udpDataReceiverTaskRun = false;
							handler.removeCallbacks(progressTask) ;
							break primaryConn;
						}
					}
				}
			} catch (OneShotException e) {
				LogUtil.showMsg(TAG + " OneShotException--------e:" + e.getMessage());
				handler.removeCallbacks(progressTask) ;
				handler.sendEmptyMessage(MSG_NETWORK_NOT_SUPPORT);
			} finally {
				udpDataReceiverTaskRun = false ;
				smartConfig.stopConfig();
			}
			}else{
				handler.post(progressTask) ;
				
				Socket socket = null;

				try {
					// In manual mode, the phone is on the device's own network, so the DHCP
					// gateway address is the device.
					int ipAddress = wifiManager.getDhcpInfo().gateway; 
					String ip = StringUtil.int2IP(ipAddress); 
					socket = new Socket(ip, PORT);
					socket.setSoTimeout(10000) ;
					
					OutputStream os = socket.getOutputStream();
					
					InputStream is = socket.getInputStream();
					if(getDeviceId(os , is)){
						boolean flag = true ;
						// A version of 3.09 or above first needs the server address set. Older
						// devices skip straight to the configuration frame.
						if(luna.versionCode >= 3.09f){
							//设置服务器地址
							flag = setNoxAddress(os, is, WebUrlConfig.getSocketAddress(), WebUrlConfig.getSocketPort());
						}
						if(flag){	
							//发送配置命令
							int length = 120 + 7 ; 
							byte[] config = new byte[length];
							config[0] = -84;
							config[1] = -104;
							config[2] = 1 ;
							config[3] = 122;
							config[4] = 0;
							config[5] = 1;
							byte[] msg = new byte[120] ;
							String tmpSSID = ssid.replace("\"", "") ;
							System.arraycopy(tmpSSID.getBytes(), 0, msg, 0, tmpSSID.getBytes().length);
							msg[33] = (byte)safeWay ;
							System.arraycopy(wifiPwd.getBytes(), 0, msg, 34, wifiPwd.getBytes().length);
							msg[99] = (byte)ipType ;
							byte[] ipData = StringUtil.ip2ByteArray(staticIp) ;
							System.arraycopy(ipData, 0, msg, 100, 4);
							byte[] subNetMaskData = StringUtil.ip2ByteArray(subNetMask) ;
							System.arraycopy(subNetMaskData, 0, msg, 104, 4);
							byte[] gateWayData = StringUtil.ip2ByteArray(gateWay) ;
							System.arraycopy(gateWayData, 0, msg, 108, 4);
							byte[] fdns = StringUtil.ip2ByteArray(firstDNS) ;
							System.arraycopy(fdns, 0, msg, 112, 4);
							System.arraycopy(msg, 0, config, 6, msg.length);
							config[length - 1] = CRC.CRC8((byte)0, config, config.length - 1);
							LogUtil.showMsg(TAG + " socket-----ap------ssid:" + ssid + ",safeWay:" + safeWay + ",ipType:" + ipType + ",staticIp:" + staticIp + ",subNetMask:" + subNetMask + ",gateWay:" + gateWay + ",firstDNS:" + firstDNS);
							os.write(config) ;
							os.flush() ;
							
							byte[] receive = new byte[20];
							int len = is.read(receive) ;
							LogUtil.showMsg(TAG + " socket-----ap------len:" + len + ",receiveData:" + Arrays.toString(receive));
							// Only an exactly 7-byte reply counts as accepted. Any other length,
							// including -1 at end of stream, fails.
							if(len ==7){//正常返回，一定要判断长度
								handler.sendEmptyMessage(MSG_CONFIGURE_SUCCESS) ;
							}else{
								handler.removeCallbacks(progressTask) ;
								handler.sendEmptyMessage(MSG_CONFIGURE_FAIL) ;
							}
						}else{
							handler.removeCallbacks(progressTask) ;
							handler.sendEmptyMessage(MSG_CONFIGURE_FAIL) ;
						}
						
						// Sent whether the configuration succeeded or not, as long as the device
						// id was read.
						respServer(os);
					}else{
						handler.removeCallbacks(progressTask) ;
						handler.sendEmptyMessage(MSG_CONFIGURE_FAIL) ;
					}
					
					is.close() ;
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
					handler.removeCallbacks(progressTask) ;
					handler.sendEmptyMessage(MSG_CONFIGURE_FAIL) ;
					LogUtil.showMsg(TAG + " socket conn err-------------e:" + e.getMessage()) ;
				}
				finally{
					if(socket != null){
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			return false;
		}

		
	}
	
	/**
	 * oneKey counterpart of the manual frame exchange, run against the address found by UDP or by
	 * the scan. It reads the device identity, sets the server address on version 3.09 or above,
	 * and sends respServer. Any exception, including a connect refusal or a 10 s read timeout,
	 * reports MSG_CONFIGURE_FAIL.
	 */
	private void configNox(String serverIp)  {
		Socket socket = null;
		try {
			try {
				socket = new Socket(serverIp, PORT) ;
				socket.setSoTimeout(10000) ;
				OutputStream os = socket.getOutputStream();
				InputStream is = socket.getInputStream();
				LogUtil.showMsg(TAG + " configNox ------------0 address:" + WebUrlConfig.getSocketAddress());
				if(getDeviceId(os , is)){
					// On 3.09 or above, success depends on setNoxAddress getting a reply. Older
					// devices count as configured once their id was read.
					if(luna.versionCode >= 3.09f){
						if(setNoxAddress(os, is, WebUrlConfig.getSocketAddress(), WebUrlConfig.getSocketPort())){
							handler.sendEmptyMessage(MSG_CONFIGURE_SUCCESS) ;
						}else{
							handler.removeCallbacks(progressTask) ;
							handler.sendEmptyMessage(MSG_CONFIGURE_FAIL) ;
						}
						respServer(os);
					}else{
						respServer(os);
						handler.sendEmptyMessage(MSG_CONFIGURE_SUCCESS) ;
					}
				}else {
					handler.removeCallbacks(progressTask) ;
					handler.sendEmptyMessage(MSG_CONFIGURE_FAIL) ;
				}
				
				is.close();
				os.close();
			} catch (Exception e) {
				e.printStackTrace();
				handler.removeCallbacks(progressTask) ;
				handler.sendEmptyMessage(MSG_CONFIGURE_FAIL) ;
			}
		}finally{
					if(socket != null){
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
	}
	
	/**
	 * Builds a 41-byte frame: the address text from offset 6 (32 bytes reserved), the port in 2
	 * bytes at 38, and a CRC8 at 40. The port bytes come from the first 2 bytes of
	 * StringUtil.int2byte. Any non-empty reply counts as success, and its content is not checked.
	 */
	private boolean setNoxAddress(OutputStream os , InputStream is , String address , int port) throws IOException{
		LogUtil.showMsg(TAG + " setNoxAddress address:" + address + ",port:" + port);
		int length = 41 ; 
		byte[] noxServerInfo = new byte[length];
		noxServerInfo[0] = -84;
		noxServerInfo[1] = -104;
		noxServerInfo[2] = 1 ;
		noxServerInfo[3] = 35;
		noxServerInfo[4] = 0;
		noxServerInfo[5] = 5; 
		
		byte[] addressBuf = address.getBytes() ;
		System.arraycopy(addressBuf, 0, noxServerInfo, 6, addressBuf.length);
		byte[] portBuf = StringUtil.int2byte(port) ;
		System.arraycopy(portBuf, 0, noxServerInfo, 38, 2);
		noxServerInfo[length - 1] = CRC.CRC8((byte)0, noxServerInfo, noxServerInfo.length - 1);
		os.write(noxServerInfo) ;
		os.flush() ;
		LogUtil.showMsg(TAG + " setNoxAddress data:" + Arrays.toString(noxServerInfo));
		byte[] resp = new byte[100];
		int respLen = is.read(resp);
		LogUtil.showMsg(TAG + " setNoxAddress res-----------len:" + respLen);
		if(respLen > 0){
			return true ;
		}else{
			return false ;
		}
	}

	/**
	 * Builds a 51-byte frame with the name at offset 6, the id at 20, device type 2 at 34, and a
	 * CRC8 last. If the device replies at all, luna takes the last-used id and name from
	 * GlobalInfo, so binding uses those and not what the device reported.
	 */
	private boolean restoreSetting(OutputStream os , InputStream is , String deviceId , String deviceName) throws IOException{
		LogUtil.showMsg(TAG + " restoreSetting deviceId:" + deviceId + ",deviceName:" + deviceName);
		int length = 51 ; 
		byte[] settingInfo = new byte[length];
		settingInfo[0] = -84;
		settingInfo[1] = -104;
		settingInfo[2] = 1 ;
		settingInfo[3] = 46;
		settingInfo[4] = 0;
		settingInfo[5] = (byte)168;  
		byte[] nameBuf = deviceName.getBytes() ;
		System.arraycopy(nameBuf, 0, settingInfo, 6, nameBuf.length);
		byte[] idBuf = deviceId.getBytes() ;
		System.arraycopy(idBuf, 0, settingInfo, 20, idBuf.length);
		byte[] deviceTypeBuf = ByteUtils.short2byte((short)2);
		System.arraycopy(deviceTypeBuf, 0, settingInfo, 34, deviceTypeBuf.length);
		settingInfo[length - 1] = CRC.CRC8((byte)0, settingInfo, settingInfo.length - 1);
		os.write(settingInfo) ;
		os.flush() ;
		LogUtil.showMsg(TAG + " restoreSetting data:" + Arrays.toString(settingInfo));
		byte[] resp = new byte[100];
		int respLen = is.read(resp);
		LogUtil.showMsg(TAG + " restoreSetting res-----------len:" + respLen);
		if(respLen > 0){
			luna.deviceId = GlobalInfo.lastUseNoxId ;
			luna.deviceName = GlobalInfo.lastUseNoxName ;
			return true ;
		}else{
			return false ;
		}
	}
	
	/**
	 * Sends the fixed 7-byte identity request and accepts only a 37-byte reply. The id is read
	 * from bytes 6–19 and the name from bytes 20–33, with trailing padding trimmed. Returns true
	 * when the reported name passes checkNoxID. Otherwise it returns the result of restoreSetting
	 * when the last-used name passes. Any other case returns false.
	 */
	private boolean getDeviceId(OutputStream os , InputStream is) throws Exception{
		LogUtil.showMsg(TAG + " socket----configNox---------1");
		int length =  7 ; 
		byte[] command = new byte[length];
		command[0] = -84;
		command[1] = -104;
		command[2] = 1 ;
		command[3] = 1;
		command[4] = 0;
		command[5] = 2; 
		// The final byte is a constant here. setNoxAddress, restoreSetting and the configuration
		// frame compute theirs with CRC.CRC8.
		command[length - 1] = -93;
		os.write(command) ;
		os.flush() ;

		byte[] receive = new byte[100];


		int len = 0;
		len = is.read(receive) ;

		LogUtil.showMsg(TAG + " socket-----configNox-----2---len:" + len + ",receive:" + Arrays.toString(receive));

		if(len == 37){
			luna = new Nox();
			luna.deviceId = new String(receive , 6 , 14).trim();
			luna.deviceName = new String(receive, 20, 14).trim() ;
			// version is sent little-endian, in hundredths
			int low = receive[34] & 0xFF;
			int high = receive[35] & 0xFF;
			// Example: bytes 0x35 and 0x01 give 0x0135 = 309, so versionCode is 3.09, which meets
			// both the 2.83 and the 3.09 thresholds.
			luna.versionCode = (high << 8 | low << 0)  / 100f;

			LogUtil.showMsg(TAG + " socket----configNox---------nox:" + luna);
			
			if(SleepUtil.checkNoxID(luna.deviceName)){
				// Devices at 2.83 or above also report their MAC through getServerInfo. Its
				// outcome does not change the return value.
				if(luna.versionCode >= 2.83f){
					getServerInfo(os , is) ;
				}
				return true ;
			}else if(SleepUtil.checkNoxID(GlobalInfo.lastUseNoxName)){				
				return restoreSetting(os, is, GlobalInfo.lastUseNoxId, GlobalInfo.lastUseNoxName) ;
			}
		}
		return false;
	
	}
	
	/**
	 * Sends a 7-byte query and only acts on a 47-byte reply. Only the MAC, taken from bytes 40–45
	 * as a hex string, is stored in luna.macAddr. The IP from bytes 6–37 and the port from 38–39
	 * are only decoded locally. All exceptions are caught, so a failed read leaves macAddr as it
	 * was.
	 */
	private void getServerInfo(OutputStream os , InputStream is){
		int length =  7 ; 
		byte[] command = new byte[length];
		command[0] = -84;
		command[1] = -104;
		command[2] = 1 ;
		command[3] = 1;
		command[4] = 0;
		command[5] = 6; 
		command[length - 1] = -65;
		try {
			os.write(command);
			os.flush() ;
			
			byte[] resp = new byte[100];
			int respLen = is.read(resp);
			LogUtil.showMsg(TAG + " get nox ip port-----------len:" + respLen + ",data:" + Arrays.toString(resp));
			LogCustom.w(TAG, "getServerInfo---- ip port-----------len:" + respLen + ",data:" + Arrays.toString(resp));
			if(respLen == 47){
				String ip = new String(resp , 6 , 32).trim() ;
				byte[] portBuf = new byte[4] ;
				System.arraycopy(resp, 38, portBuf, 0, 2);
				int port = StringUtil.byteArray2int(portBuf) ;
				byte[] mac = new byte[6] ;
				System.arraycopy(resp, 40, mac, 0, 6);
				luna.macAddr = StringUtil.bytesToHexString(mac) ;

				
			}
			
						
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 8-byte frame written without reading any reply. Byte 6 stays 0, and byte 7 is a fixed value
	 * rather than a computed CRC8.
	 */
	private void respServer(OutputStream os) throws IOException{
		int length = 8 ; 
		byte[] respServer = new byte[length];
		respServer[0] = -84;
		respServer[1] = -104;
		respServer[2] = 3 ;
		respServer[3] = 2;
		respServer[4] = 0;
		respServer[5] = (byte)4; 
		respServer[7] = -20;
		os.write(respServer) ;
		os.flush() ;
	}
	
		/**
		 * Asks the update service for device versions. It returns null when offline, when there is
		 * no response, when the status is not 0, or on any exception. On success it may return an
		 * info object with no devices.
		 */
		public LongSocketUpdateInfo getUpdateInfo() {
		LongSocketUpdateInfo info = null;
		if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance())) {
			return info;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("lang", SleepUtil.getDefaultLanguage());
		params.put("platform", "1");
		params.put("appVer", String.valueOf((int) GlobalInfo.appVerInfo.curVerCode));
		params.put("status", String.valueOf(3));
		try {
			String res = HttpUtil.sendPost(WebUrlConfig.URL_CHECK_UPDATE, params);
			if (res != null) {
				JSONObject json = new JSONObject(res);
				info = new LongSocketUpdateInfo();
				if (json.optInt("status") == 0) {
					short tempDeviceType;
					short tempUpdateVerstion;
					String tempUpdateInfoString;
					float tempUpdateVersionNew;
					json = json.optJSONObject("data");
					JSONArray ja = json.optJSONArray("deviceVersions");
					int len = ja == null ? 0 : ja.length();
					for (int j = 0; j < len; j++) {
						JSONObject jVer = ja.optJSONObject(j);
						if (jVer != null) {
							tempDeviceType = (short) jVer.optInt("devType");
							// The version is stored in hundredths to match the device's format.
							// For example, 3.1 becomes 310.
							tempUpdateVerstion = (short) (jVer.optDouble("devVer") * 100);
							tempUpdateVersionNew = (float) jVer.optDouble("devVer");
							tempUpdateInfoString = jVer.optString("descr");
							boolean onlyNox = true;
							// Light updates are considered only while dServer is connected and its
							// collect state is 0.
							if (dServer != null
									&& dServer.getConnState() == DeviceServer.ConnState_Success
									&& dServer.getCollectState() == 0) {
								onlyNox = false;
							}
							// Device type 2 entries are always added. Other types are added only
							// when a BLE device exists and the offered version is higher than its
							// current one.
							if(tempDeviceType == 2 
									|| !onlyNox
									&& GlobalInfo.userInfo.bleDevice != null
									&& tempUpdateVersionNew > GlobalInfo.userInfo.bleDevice.versionCode) {
								LongSocketUpdateInfo.DeviceAndVersion deviceAndVersion = new LongSocketUpdateInfo.DeviceAndVersion(tempDeviceType, tempUpdateVerstion);
								if (tempUpdateInfoString != null && !tempUpdateInfoString.equals("")) {
									deviceAndVersion.setUpdateInfo(tempUpdateInfoString);
								}
								info.addDevices(deviceAndVersion);
							}
						}
					}
					return info;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}    
}
