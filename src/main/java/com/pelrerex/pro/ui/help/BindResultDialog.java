/*
 * Shows a full-screen confirmation after a device has been bound, then sends the user on to the
 * next screen. The constructor records the device type and an origin tag. onCreate sets the title,
 * then picks a tip and a picture from that type and from which device the global user info holds.
 * The single button closes the dialog and starts an activity chosen by the same type, passing the
 * origin tag along.
 */
package com.pelrerex.pro.ui.help;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.SetAutoStartActivity;
import com.pelrerex.pro.ui.SleepTimeActivity;
import com.pelrerex.pro.ui.WebViewUI;
import com.pelrerex.pro.utils.Constants;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.SleepUtil;

public class BindResultDialog extends Dialog {
	
	/**
	 * Kept so the click handler can build and start the next activity's intent after the dialog is
	 * dismissed.
	 */
	private Context context;
	private TextView tvTitle,tvTips;
	private ImageView ivPic;
	private Button btnIKnown;
	/**
	 * Read from SleepUtil in onCreate and used as the first value in the instruction URL
	 * templates.
	 */
	public String language;
	/**
	 * Selects both the content set in onCreate and the screen the button opens. Types 1, 2, 3, 9
	 * and 10 get their own tip and picture; any other value keeps the layout's own tip and
	 * picture.
	 */
	private short deviceType;
	/**
	 * Passed unchanged as the "from" extra to whichever activity the button opens.
	 */
	private String from;

	/**
	 * Private so that callers go through the public constructor, which fixes the full-screen
	 * theme.
	 */
	private BindResultDialog(Context context, int theme) {
		super(context, theme);

	}

	public BindResultDialog(Context context, short deviceType, String from) {
		this(context, R.style.Dialog_FullScreen);
		this.context = context;
		this.deviceType=deviceType;
		this.from=from;
		

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_bind_result);
		// Neither the back key nor a tap outside closes the dialog, so the user leaves it through
		// the button and its follow-up screen.
		setCancelable(false);
		setCanceledOnTouchOutside(false);


		language= SleepUtil.getDefaultLanguage();
		
		tvTitle=(TextView)findViewById(R.id.tv_title);
		tvTips=(TextView)findViewById(R.id.tv_tips);
		ivPic=(ImageView)findViewById(R.id.iv_pic);
		btnIKnown=(Button)findViewById(R.id.btn_known);
		btnIKnown.setOnClickListener(clickListener);

		tvTitle.setText(R.string.bind_success);
		// Types 1, 9, 3 and 10 move the picture from centred to top-centred with a dp20 top
		// margin. They then pick the tip and picture by whether a nox device is stored on the
		// user.
		if((deviceType==1)||(deviceType==9)){
			RelativeLayout.LayoutParams	params=(RelativeLayout.LayoutParams)ivPic.getLayoutParams();
			params.removeRule(RelativeLayout.CENTER_IN_PARENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
			params.topMargin=getContext().getResources().getDimensionPixelSize(R.dimen.dp20);
			ivPic.setLayoutParams(params);
			// A non-null nox object selects the have-nox tip and picture; null selects the
			// no-other-device ones.
			boolean bindLuna = GlobalInfo.userInfo.nox!= null;
			if(bindLuna){
				tvTips.setText(R.string.tips_bind_success_have_nox_);
				ivPic.setImageResource(R.drawable.binding_nox_success);
			}else{
				tvTips.setText(R.string.tips_bind_success_no_other_device);
				ivPic.setImageResource(R.drawable.bind_success);
			}
		}else if(deviceType==3){
			RelativeLayout.LayoutParams	params=(RelativeLayout.LayoutParams)ivPic.getLayoutParams();
			params.removeRule(RelativeLayout.CENTER_IN_PARENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
			params.topMargin=getContext().getResources().getDimensionPixelSize(R.dimen.dp20);
			ivPic.setLayoutParams(params);
			boolean bindLuna = GlobalInfo.userInfo.nox!= null;
			if(bindLuna){
				tvTips.setText(R.string.tips_bind_success_have_nox_);
				ivPic.setImageResource(R.drawable.binding_nox_success);
			}else{
				tvTips.setText(R.string.tips_bind_success_no_other_device);
				ivPic.setImageResource(R.drawable.bind_success);
			}
		}else if(deviceType==2) {
			// Type 2 keeps the layout's image placement and tests the stored BLE device instead of
			// nox.
			boolean bind = GlobalInfo.userInfo.bleDevice != null;
			if(bind){
				tvTips.setText(R.string.tips_bind_success_have_nox_);
				ivPic.setImageResource(R.drawable.binding_nox_success);
			}else{
				tvTips.setText(R.string.tips_bind_success_no_other_device);
				ivPic.setImageResource(R.drawable.bind_success);
			}
		}else if(deviceType==10){
			RelativeLayout.LayoutParams	params=(RelativeLayout.LayoutParams)ivPic.getLayoutParams();
			params.removeRule(RelativeLayout.CENTER_IN_PARENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
			params.topMargin=getContext().getResources().getDimensionPixelSize(R.dimen.dp20);
			ivPic.setLayoutParams(params);
			boolean bindLuna = GlobalInfo.userInfo.nox != null;
			if(bindLuna){
				tvTips.setText(R.string.tips_bind_success_have_nox_);
				ivPic.setImageResource(R.drawable.binding_nox_success);
			}else{
				tvTips.setText(R.string.tips_bind_success_no_other_device);
				ivPic.setImageResource(R.drawable.bind_success);
			}
		}

	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == btnIKnown) {
				// The dialog is dismissed first; the next activity is then started with the
				// context kept from the constructor.
				dismiss();
				if(deviceType==2) {//nox
					Intent intent = new Intent(context, WebViewUI.class);
					intent.putExtra("WebViewTitle", context.getString(R.string.title_nox_instruction));
					// The template is filled with the language first and the channel id second, so
					// the placeholders must keep that order.
					String url = String.format(WebUrlConfig.URL_NOX_INSTRUCTION, language, Constants.CHANNELID);
					intent.putExtra("LoadURL", url);
					intent.putExtra("from",from);
					context.startActivity(intent);
				}else if(deviceType==3){
					Intent intent = new Intent(context, WebViewUI.class);
					intent.putExtra("WebViewTitle", context.getString(R.string.title_pillow_instruction));
					String url = String.format(WebUrlConfig.URL_MILKY_INSTRUCTION, language, Constants.CHANNELID);
					intent.putExtra("LoadURL", url);
					intent.putExtra("from",from);
					context.startActivity(intent);
				}else if(deviceType==10){
					// Type 10 opens SleepTimeActivity rather than a web page.
					Intent intent = new Intent(context, SleepTimeActivity.class);
					intent.putExtra("from",from);
					context.startActivity(intent);
				}else {
					// go Auto Start Page
					Intent intent = new Intent(context, SetAutoStartActivity.class);
					// Types 1 and 9, and any value not handled above, end up here.
					intent.putExtra("from",from);
					context.startActivity(intent);
				}
			}
		}
	};
}
