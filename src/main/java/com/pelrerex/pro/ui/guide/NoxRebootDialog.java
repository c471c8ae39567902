/*
 * Modal dialog that plays a reboot animation until the device reports back or 40 seconds pass,
 * then reveals its button. onCreate starts the animation, schedules timeoutTask and registers
 * onLineCB with the application's LightAndRODeviceServer. A matching frame makes the callback send
 * message 100 to handler. That cancels the timeout, hides the picture, shows the rebooted text and
 * reveals the button. If the timeout fires first, only the button appears.
 */
package com.pelrerex.pro.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.zendario.pelrerex.R;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.ui.SleepApplication;

public class NoxRebootDialog extends Dialog {
	
	private NoxRebootDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public NoxRebootDialog(Context context){
		this(context, R.style.Dialog_NotFullScreen);
	}
	
	private View layoutPic;
	private ImageView iv_pic;
	private TextView tvTips;
	private Button btn_known;
	private AnimationDrawable animationDrawable;
	
	/**
	 * 40*1000 = 40000 ms before the button appears regardless.
	 */
	private int waitTime=40*1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_nox_reboot);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		layoutPic=findViewById(R.id.layout_pic);
		iv_pic=(ImageView) findViewById(R.id.iv_pic);
		tvTips=(TextView)findViewById(R.id.tv_tips);
		btn_known=(Button)findViewById(R.id.btn_known);
		
		iv_pic.setVisibility(View.VISIBLE);
		iv_pic.setImageResource(R.drawable.anim_reboot);
		// start is called here and stop in the click handler, so the animation runs until
		// dismissal.
		animationDrawable=(AnimationDrawable) iv_pic.getDrawable();
		animationDrawable.start();
		
		btn_known.setOnClickListener(clickListener);
		
		handler.postDelayed(timeoutTask, waitTime);
		LightAndRODeviceServer deviceServer=(LightAndRODeviceServer) SleepApplication.getInstance().getDeviceServer();
		deviceServer.addDeviceOnLine(onLineCB);
	}
	
	private Runnable timeoutTask=new Runnable() {

		@Override
		public void run() {
			btn_known.setVisibility(View.VISIBLE);
		}
	};
	
	private SocketCallBack onLineCB=new SocketCallBack() {

		@Override
		public void callBack(FrameBean bean) {
			if(bean!=null){
				// Reads a short from content bytes 14 and 15, then checks byte 16. The message is
				// sent only when that byte is 1 and the short is 2.
				int index=14;
				short deviceState=ByteUtils.byte2short(bean.getMsgContent(), index);
				index+=2;
				
				if(bean.getMsgContent()[index]==1 && deviceState==2){
					// Hands off through handler so the view changes run on the thread that built
					// this dialog.
					handler.sendEmptyMessage(100);
				}
			}
		}
	};
	
	/**
	 * Bound to the looper of the thread that constructs the dialog; 100 is the only message it
	 * acts on.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==100){
				handler.removeCallbacks(timeoutTask);
				layoutPic.setVisibility(View.GONE);
				tvTips.setText(R.string.device_has_been_reboot);
				btn_known.setVisibility(View.VISIBLE);
			}
		};
	};
	
	
	private View.OnClickListener clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.btn_known:
					// Stops the animation before dismissing.
					animationDrawable.stop();
					dismiss();
					break;
			}
		}
	};

	
}
