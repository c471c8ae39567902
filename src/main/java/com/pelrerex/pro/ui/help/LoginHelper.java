package com.pelrerex.pro.ui.help;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.AutoStart;
import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that choose the device server for the current user's devices, connect and log in
 * through it, and rebuild a session from stored preferences.
 */
public class LoginHelper {
	private static final String TAG=LoginHelper.class.getSimpleName();
	private static final int MSG_START_CONNECT = 0x200;
	
	public static final int ERR_BLUETOOTH_NOT_OPEN = 0x300;

	/**
	 * Picks the server from the user's bound devices. Nox with bleDevice gives
	 * LightAndRODeviceServer, nox alone gives OnlyNoxServer, bleDevice alone gives
	 * OnlyRODeviceServerImpi, and neither gives AppDeviceServerImpi. A current server of the right
	 * class is kept; any other is released first. GlobalInfo.userInfo must be non-null.
	 */
	public static void initDeviceServer(){
		SleepApplication application=SleepApplication.getInstance();
		DeviceServer server=application.getDeviceServer();
		if(GlobalInfo.userInfo.nox!=null){
			if(GlobalInfo.userInfo.bleDevice!=null){
				if(server==null || !(server instanceof LightAndRODeviceServer)){
					releaseResource(server);
					server=new LightAndRODeviceServer();
				}
			}else{
				if(server==null || !(server instanceof OnlyNoxServer)){
					releaseResource(server);
					server=new OnlyNoxServer();
				}
			}
			
		}else{
			if(GlobalInfo.userInfo.bleDevice!=null){
			if(server==null || !(server instanceof OnlyRODeviceServerImpi)){
				releaseResource(server);
				
					server=new OnlyRODeviceServerImpi(application,GlobalInfo.userInfo.bleDevice.deviceType);
				
				
			}else{
				((OnlyRODeviceServerImpi)server).setDeviceType(GlobalInfo.userInfo.bleDevice.deviceType);
			}
			}else{
				if(server==null || !(server instanceof AppDeviceServerImpi)){
					releaseResource(server);
					server=AppDeviceServerImpi.getInstance(application);
				}
			}
		}
		
		LogUtil.showMsg(TAG+" initDeviceServer server:"+server);
		application.setDeviceServer(server);
	}
	
	/**
	 * The sleep-helper call is made before closeServer, while the server is still open. A null
	 * server is skipped.
	 */
	private static void releaseResource(DeviceServer server){
		if(server!=null){
			server.actionSleepHelper((byte)2, (byte)0, (byte)0, null);
			server.closeServer();
		}
	}

	/**
	 * Port 0 is only a default. The LightAndRODeviceServer branch replaces it with the configured
	 * port.
	 */
	public static void connAndLogin(final SocketHandler socketHandler){
		connAndLogin(socketHandler, 0);
	}
	
	public static void connAndLogin(final SocketHandler socketHandler,int port){
		final DeviceServer server=SleepApplication.getInstance().getDeviceServer();
		// Posted before connecting, so the handler can show its dialog before any result arrives.
		socketHandler.sendEmptyMessage(MSG_START_CONNECT);
		// deviceId stays empty and address stays null unless a branch below fills them.
		String deviceId="";
		String address=null;
		if(server instanceof OnlyRODeviceServerImpi){
			if(GlobalInfo.userInfo.bleDevice!=null){
				SharedPreferences sp=SleepApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
				deviceId=GlobalInfo.userInfo.bleDevice.deviceId;
				// Stored per device name as "<deviceName>_address". It is null if it was never
				// saved.
				address=sp.getString(GlobalInfo.userInfo.bleDevice.deviceName+"_address", null);
			}
		}else if(server instanceof LightAndRODeviceServer){
			address=SleepConfig.SOCKETADRESS;
			port=SleepConfig.SOCKETPORT;
			if(GlobalInfo.userInfo.nox!=null){
				deviceId=GlobalInfo.userInfo.nox.deviceId;
			}
		}
		
		// Callback type 0 is success and 256 is failure. Any other type sends no message, so a
		// shown dialog stays open.
		server.ConnAndLogin(address, port, deviceId, new SleepCallBack() {
			@Override
			public void sleepCallBack(int type, Object response) {
				switch(type){
				case 0:
					SharedPreferences preferences=SleepApplication.getInstance().getSharedPreferences("socket_fail", Context.MODE_PRIVATE);
					// A success resets the stored failure counter.
					preferences.edit().putInt("fail_times", 0).commit();
					
					socketHandler.sendEmptyMessage(0);
					break;
				case 256:
					LogUtil.showMsg(TAG+" sockethandler fail obj:"+response);
					 SleepFragment.setAutoStopSleep(false);					
					 // The Bluetooth-off code goes out as its own message so the handler can ask
					 // to enable Bluetooth. Every other failure is sent as what=256 with the
					 // response in obj.
					 if(response!=null && response instanceof Integer){
						int code=(Integer)response;
						if(code==ERR_BLUETOOTH_NOT_OPEN){
							socketHandler.sendEmptyMessage(code);
							LogUtil.showMsg(TAG+" sockethandler bt not open-------");
							break;
						}
					}
					socketHandler.obtainMessage(256, 0, 0, response).sendToTarget();
					
				}
			}
		});
	}
	
	/**
	 * Restores global state from the "user" preferences without the network. It does nothing if
	 * there is no application instance. Missing or malformed userInfo skips everything after it.
	 * In the later block one exception stops all remaining steps.
	 */
	public static void loginOffLine(){
		if(SleepApplication.getInstance()!=null){
        	SharedPreferences sharePreferences=SleepApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
            
            String userInfo=sharePreferences.getString("userInfo", "");
            String deviceInfo=sharePreferences.getString("deviceInfo", "");
            String friendStr=sharePreferences.getString("friends", "");
            String memberStr=sharePreferences.getString("members", "");
            String platformsStr=sharePreferences.getString("platforms", "");
            
            boolean res=true;
            try {
				if(!TextUtils.isEmpty(userInfo)){
					JSONObject juInfo=new JSONObject(userInfo);
					UserInfo info=JsonParser.parseUserInfo(juInfo);
					info.password=sharePreferences.getString("password", "");
					GlobalInfo.setCurrentUserInfo(info);
				}else{
					res=false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				res=false;
			}
            LogUtil.showMsg(TAG+" loginOffLine------------------res:"+res);
            if(res){
            	try {
            		if(!TextUtils.isEmpty(friendStr)){
            			JSONArray friendsArr=new JSONArray(friendStr);
            			JsonParser.parseFriends(friendsArr);
            		}
            		
            		if(!TextUtils.isEmpty(memberStr)){
            			JSONArray memberArr=new JSONArray(memberStr);
            			JsonParser.parseMembers(memberArr);
            		}
					
            		if(!TextUtils.isEmpty(platformsStr)){
            			JSONArray platformsArr=new JSONArray(platformsStr);
            			JsonParser.parsePlatforms(platformsArr);
            		}
            		// Must come before initDeviceServer, because the server choice depends on
            		// userInfo.nox and bleDevice.
            		JsonParser.parseDeviceInfo(deviceInfo);
            		initDeviceServer();
        			if(GlobalInfo.userInfo.nox!=null){
        				// The default is 1 when no unit was stored.
        				GlobalInfo.userInfo.nox.tempUnit=(byte)sharePreferences.getInt("tempUnit", 1);
        			}
        			
        			SleepHelperConfig config=SleepHelperService.getLocalConfig();
        			if(config!=null){
        				GlobalInfo.sleepConfig.copy(config);
        			}
        			// Cleared first, so repeated offline logins do not add duplicate clocks.
        			GlobalInfo.clocks.clear();
        			SmartClock smartClock=ClockHelper.getLocalClock();
        			if(smartClock!=null){
        				GlobalInfo.clocks.add(smartClock);
        				// The local alarm is set only for a valid clock with no nox; otherwise it
        				// is cancelled. With no stored clock the alarm is left as is.
        				if(ClockHelper.isValidClock(smartClock)&& GlobalInfo.userInfo.nox==null){
        					ClockHelper.setAlarmClock(SleepApplication.getInstance(), smartClock);
        				}else{
        					ClockHelper.cancelAlarm(SleepApplication.getInstance());
        				}
        			}
        			BaseClock base= SleepRemindHelper.getLocalConfig();
        			if(base!=null){
        				GlobalInfo.sleepConfig.sleepRemind=base;
        			}
        			
        			AutoStart autoStart=AutoStartHelper.getLocalConfig();
        			if(GlobalInfo.userInfo.bleDevice!=null && autoStart!=null){
        				GlobalInfo.userInfo.bleDevice.autoStart=autoStart;
        			}
        			String languageAssign = GlobalInfo.languageAssign;
        			SleepUtil.loadLocalSleepMusic(languageAssign);
        			SleepUtil.loadLocalClockMusic(languageAssign);
            	} catch (Exception e) {
					e.printStackTrace();
				}
            }
		}
	}
	
	/**
	 * Handles connection progress: MSG_START_CONNECT shows the dialog, 0 and 256 dismiss it, and
	 * ERR_BLUETOOTH_NOT_OPEN dismisses it and requests Bluetooth.
	 */
	public abstract static class SocketHandler extends Handler{
		private boolean showDialog;
		private LoadingDialog connectDialog;
		public abstract Activity getActivity();
		
		public SocketHandler(boolean showDialog) {
			this.showDialog=showDialog;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_START_CONNECT:
				if(showDialog){
					connectDialog = new LoadingDialog(getActivity());
					connectDialog.setCancelable(false);
				    connectDialog.setCanceledOnTouchOutside(false);
				    connectDialog.setMessage(R.string.connecting);
					connectDialog.show();
				}
				break;
			case 0:
			case 256:
				// connectDialog is null when showDialog is false or no start message came first.
				if(connectDialog != null && connectDialog.isShowing()){
					connectDialog.dismiss();
				}
				 
				break;
			case ERR_BLUETOOTH_NOT_OPEN:
				if(connectDialog != null && connectDialog.isShowing()){
					connectDialog.dismiss();
				}
				// When getActivity returns null, no enable request is made. Request code REQCODE_OPEN_BT
				// identifies the result in the activity.
				if(getActivity()!=null){
					Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            	getActivity().startActivityForResult(enabler, BleHelper.REQCODE_OPEN_BT);
				}
				
				break;
			}
		}
		
	}
}
