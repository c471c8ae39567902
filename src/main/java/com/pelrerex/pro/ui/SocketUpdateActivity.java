/*
 * Runs the firmware upgrade screen for one or more devices, moving it between three layouts:
 * update info, progress and result. `onCreate` reads a `LongSocketUpdateInfo` from the intent and
 * `findView` registers `updatingCB` with the server. The upgrade button calls `updateFireware` for
 * the device at `updateDeviceIndex`. Progress frames arrive on `updatingCB` and reach `handler` as
 * `CodeUpdating` messages, which update the bar and either start the next device or finish with
 * success or error. Success shows `NoxRebootDialog` and refreshes the device list in the
 * background. Dismissing that dialog, or pressing OK on the result layout, leaves through
 * `goBack`.
 */
package com.pelrerex.pro.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.LongSocketUpdateInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.guide.NoxRebootDialog;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.LoadingDialog;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketUpdateActivity extends BaseActivity{
	private static final String TAG=SocketUpdateActivity.class.getSimpleName();
	/**
	 * Ranked device list to upgrade; when it is null the screen opens directly in progress mode
	 * without the info layout.
	 */
	private LongSocketUpdateInfo bean;
	
	private View updateInfo;
	private View updateing;
	private View result;
	private TextView updateInfo_content;
	private Button updateInfo_upgrede;
	private TextView updating_msg,result_msg;
	private Button result_ok;
	private ProgressBar updating_progress;
	/**
	 * These values serve both as screen states for `initUpdate` and as `what` codes for `handler`.
	 */
	public static final byte CodeReadUpdate=1,CodeUpdating=2,CodeUpdateResult_Err=3,CodeUpdateResult_Success=4;
	/**
	 * Last state applied by `initUpdate`; its guard reads it to keep the first final result.
	 */
	byte resultCode;
	/**
	 * Position in `bean`'s list of the device being upgraded; `handler` advances it by one after
	 * each device finishes.
	 */
	private byte updateDeviceIndex = 0;
	public static final String SOCKETUPDATEINFO = "LongSocketUpdateInfo";
	public static final String NoxRebootDialogExit = "NoxRebootDialogExit";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivty_socket_update);
		// The list is ranked before `findView` reads it for the info text and before
		// `updateFireware` indexes it from 0.
		bean=(LongSocketUpdateInfo) getIntent().getExtras().getSerializable(SOCKETUPDATEINFO);
		if(bean!=null) {
			bean.rankList();
		}
		findView();
		loginPref = getSharedPreferences("user", MODE_PRIVATE);
		LogUtil.showMsg(TAG+" onCreate "+bean);
	}

	@Override
	protected void findView() {
		super.findView();
		updateInfo=findViewById(R.id.layout_updateinfo);
		updateing=findViewById(R.id.layout_updateprogress);
		result=findViewById(R.id.ll_result);
		ivLeft= (ImageView) findViewById(R.id.iv_back);
		ivLeft.setVisibility(View.GONE);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.SocketUpdate_title);
		
		updateInfo_content=(TextView) findViewById(R.id.tv_updateinfo);
		// Shows the update text of the first device whose state is 2; if no device has that state,
		// the text view keeps its layout text.
		if(bean!=null){
			for (int i=0; i<bean.getList().size();i++){
				if (bean.getList().get(i).getDeviceState()==2){
					updateInfo_content.setText(bean.getList().get(i).getUpdateInfo());
					break;
				}
			}
		}
		updateInfo_upgrede=(Button) findViewById(R.id.btn_upgrede);
		updateInfo_upgrede.setOnClickListener(this);
		
		
		updating_msg=(TextView) findViewById(R.id.tv_msg);
		updating_progress=(ProgressBar) findViewById(R.id.progress);
		
		result_msg=(TextView) findViewById(R.id.tv_updateResult);
		result_ok=(Button) findViewById(R.id.btn_result_ok);
		result_ok.setOnClickListener(this);
		if(bean==null){
			initUpdate(CodeUpdating);
		}else{
			initUpdate(CodeReadUpdate);
		}
		// Progress frames from the server reach `updatingCB` only after this; `goBack` clears it
		// again.
		server.setUpdatingCB(updatingCB);
		
	}
	
	
	/**
	 * Fills the tips string with progress and label, then colours the text between the first and
	 * last '*'. Both asterisks are replaced by spaces, so the indices found before the replace
	 * stay valid.
	 */
	private void setProgressText(int progress,String label){
		String pro = getString(R.string.upgrade_dev_tips, progress,label);
		int sIdx = pro.indexOf("*");
        int eIdx = pro.lastIndexOf("*");
        pro = pro.replace("*", " ");
        LogCustom.e(TAG,"---setProgressText---sIdx: "+sIdx+"   eIdx: "+eIdx);
        SpannableString span = new SpannableString(pro);
        // For a formatted text "a *b* c", sIdx is 2 and eIdx is 4, so the span covers index 3 up
        // to 4, which is just "b".
        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.userinfo_field)), sIdx+1, eIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
        
        updating_msg.setText(span);
        
		updating_progress.setProgress(progress);
	}
	
	private void initUpdate(byte code){
		// Once one final result is shown, the opposite one is ignored, so a late error frame
		// cannot overwrite a success, or the reverse.
		if(resultCode==CodeUpdateResult_Success && code==CodeUpdateResult_Err){
			LogCustom.e(TAG,"---initUpdate-----resultCode==CodeUpdateResult_Success&&code==CodeUpdateResult_Err");
			return;
		}else if (resultCode==CodeUpdateResult_Err&&code==CodeUpdateResult_Success){
			LogCustom.e(TAG,"---initUpdate-----resultCode==CodeUpdateResult_Err&&code==CodeUpdateResult_Success");
			return;
		}
		resultCode=code;
		switch (code) {
		case CodeReadUpdate:
			updateInfo.setVisibility(View.VISIBLE);
			updateing.setVisibility(View.GONE);
			result.setVisibility(View.GONE);
			break;
		case CodeUpdating:
			if(bean==null){
				tvTitle.setText(R.string.SocketUpdate_title);
			}else{
				// With several devices the title carries a counter, e.g. index 1 of 3 devices
				// gives "(2/3)".
				int size=bean.getList().size();
				if(size>1){
					tvTitle.setText(getString(R.string.SocketUpdate_tips,"("+(updateDeviceIndex + 1)+"/"+size+")"));
				}else{
					tvTitle.setText(getString(R.string.SocketUpdate_tips,""));
				}
				
			}
			updateInfo.setVisibility(View.GONE);
			updateing.setVisibility(View.VISIBLE);
			result.setVisibility(View.GONE);
			break;
		case CodeUpdateResult_Err:
			updateInfo.setVisibility(View.GONE);
			updateing.setVisibility(View.GONE);
			result.setVisibility(View.VISIBLE);
			tvTitle.setText(getString(R.string.dev_upgrade_fail));
			result_msg.setText(R.string.SocketUpdate_ErrContent);
			break;
		// Success reuses the progress layout for its message; the delayed message below opens the
		// reboot dialog one second later.
		case CodeUpdateResult_Success:
			tvTitle.setText(R.string.SocketUpdate_title);
			updateInfo.setVisibility(View.GONE);
			updateing.setVisibility(View.VISIBLE);
			result.setVisibility(View.GONE);
			updating_msg.setText(R.string.dev_upgrade_success);
			// The handler turns the delayed CodeUpdateResult_Success message into the reboot dialog
			// after one second.
			handler.sendEmptyMessageDelayed(CodeUpdateResult_Success, 1000);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Single exit path of the screen: stops progress callbacks, then goes on to the sleep helper
	 * mode setup when opened from account creation or device adding.
	 */
	public void goBack() {
		if (!ActivityUtil.isActivityAlive(this)) { // 判断当前activity是否销毁
			return;
		}
		
		if (server != null) {
			server.setUpdatingCB(null);
		}
		
		String from = getIntent().getStringExtra("from");
		LogUtil.showMsg(TAG+" back from:"+from+"--------------");
		if ("createAccount".equals(from) || "addDevice".equals(from)) {
			Intent intent = new Intent(mContext, SetSleepHelperModelActivity.class);
			intent.putExtra("from", from);
			startActivity4I(intent);
		} 
		exit();
	}
	
	
	@Override
	protected void onSleepClick(View v) {
		super.onSleepClick(v);
		switch (v.getId()) {
		case R.id.btn_upgrede:
			updateFireware();
			break;
		case R.id.btn_result_ok:
			goBack();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Switches to progress mode and asks the server to upgrade the current device. A start failure
	 * is posted as a `CodeUpdating` message with `arg2` 2, which `handler` turns into the error
	 * result.
	 */
	private void updateFireware() {
		initUpdate(CodeUpdating);
		if(bean!=null) {
			LogCustom.e(TAG, "------updateFireware----updateDeviceIndex:  "+updateDeviceIndex);
		}
		LogCustom.e(TAG, "------updateFireware----bean.getList().get(updateDeviceIndex):  "+String.valueOf(bean.getList().get(updateDeviceIndex)));
		server.updateFireware(bean.getList().get(updateDeviceIndex), new SleepCallBack(){
			@Override
			public void sleepCallBack(int res, Object obj) {
				LogUtil.showMsg(TAG+" updateFireware res:"+res+",obj:"+obj);
				if(res!=0){//升级启动失败
					handler.obtainMessage(CodeUpdating, 0, 2, "").sendToTarget();
				}else{
					// Remembers the label of the device being upgraded; `handler` advances only on
					// a finished frame whose label equals this.
					currentLabel = getDeviceLabel(bean.getList().get(updateDeviceIndex).getDeviceState());
				}
			}
		});
	}

	private String currentLabel;
	
	private SharedPreferences loginPref;
	
	/**
	 * Maps a device code to its display label: 1 or 9 give the RestOn label, 2 Nox and 10 milky.
	 * Any other code gives null, and a null label never matches `currentLabel`.
	 */
	private String getDeviceLabel(short deviceState) {
		String label = null;
        switch (deviceState) {
        case 1:
        case 9:
        	label = StringUtil.stringNameReplace(R.string.Label_RestOn, 100);
        	break;
        case 2:
        	label = getString(R.string.Label_Nox);
        	break;
        case 10:
        	label = getString(R.string.milky);
        	break;
        }
        return label;
	}
	
	/**
	 * Created during activity construction, so messages posted from the socket and server
	 * callbacks are handled on the main thread.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CodeUpdating:
				setProgressText(msg.arg1, msg.obj == null ? "" : msg.obj.toString());
				// `arg2` carries the device state from the frame: 1 with a matching label means
				// the current device finished. The last index ends with success; otherwise the
				// next device is started.
				if (msg.arg2 == 1 && (msg.obj != null) && 
						currentLabel != null && (currentLabel.equals(msg.obj.toString()))) {
					
					if (updateDeviceIndex == (bean.getList().size() - 1)) {
						initUpdate(CodeUpdateResult_Success);
					} else {
						updateDeviceIndex++;
						updateFireware();
					}
				} else if(msg.arg2 == 2) {
					initUpdate(CodeUpdateResult_Err);
				}
				break;
				
			case CodeUpdateResult_Success:
				NoxRebootDialog noxRebootDialog = new NoxRebootDialog(SocketUpdateActivity.this);
				noxRebootDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						goBack();
					}
				});
				noxRebootDialog.show();
				// Device firmware changed, so the stored device list is fetched again while the
				// dialog is shown.
				new UpdateDeviceVersionTask().execute();
				break;
			}
		}
	};
	
	
	/**
	 * Posts to the device list URL and, on status 0, stores the "data" array as the "deviceInfo"
	 * preference and parses it. Network or JSON errors are only printed and give false.
	 */
	class UpdateDeviceVersionTask extends AsyncTask<Void,Void,Boolean> {
		
		LoadingDialog loadingDialog;
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String deviceRes = HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST, null);
	    		if(deviceRes!=null) {
	    			JSONObject json = new JSONObject(deviceRes);
		    		int status = json.optInt("status");
		    		if (status == 0) {
		    			// If the response lacks a "data" array, an empty string is stored and
		    			// parsed.
		    			String deviceInfo="";
		    			JSONArray jsonArr = json.optJSONArray("data");
						if (jsonArr != null) {
							deviceInfo = jsonArr.toString();	
						}
						SharedPreferences.Editor editor = loginPref.edit();
	    				editor.putString("deviceInfo", deviceInfo);
	    				editor.commit();
	    				JsonParser.parseDeviceInfo(deviceInfo);
	    				return true;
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
			// Runs whether or not the refresh succeeded, so the device server is set up again from
			// whatever device info is now stored.
			LoginHelper.initDeviceServer();
		}
		
	}
	
	/**
	 * Receives upgrade frames from the socket. Message type -1 is a failure; any other frame
	 * carries a progress record that is forwarded to `handler`.
	 */
	private SocketCallBack updatingCB = new SocketCallBack() {
		
		@Override
		public void callBack(FrameBean bean) {
			if (bean.getMsgType() == -1) {
				//升级失败
				handler.obtainMessage(CodeUpdating, 0, 2).sendToTarget();
				
			} else {
				// Record layout, 20 bytes: 2-byte index (skipped), 14-byte device id, 2-byte
				// device type, 1-byte state, 1-byte progress.
				byte[] data = bean.getMsgContent();
				int tmpIndex = 0;
				ByteUtils.byte2short(data, tmpIndex); // 下位机发上来的dataIndex  没有用
				tmpIndex += 2;
				String deviceId = new String(data, tmpIndex, 14);
				tmpIndex += 14;
				short deviceType = ByteUtils.byte2short(data, tmpIndex);
				tmpIndex += 2;
				byte state = data[tmpIndex++];
				byte complateProgress = data[tmpIndex++];
				
				// The label here comes from the device type, while `currentLabel` comes from the
				// device state, and the two are compared as strings in `handler`.
				String label = getDeviceLabel(deviceType);
				
				LogUtil.showMsg(TAG +" firmware upgrade deviceId:"+deviceId+",type:" +deviceType+",state:"+state+",progress:"+complateProgress);
				handler.obtainMessage(CodeUpdating, complateProgress, state, label).sendToTarget();
			}
		}
	};


	/**
	 * The back key is consumed, so the screen can only be left through `goBack`.
	 */
	@Override
	public boolean onKeyDown( int keyCode,  KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
