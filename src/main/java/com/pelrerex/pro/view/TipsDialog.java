/*
 * A modal message dialog with an optional title, a message and a single OK button. onCreate reads
 * the title, message and listener fields once, so setInfo and setOKListener must be called before
 * the dialog is first shown.
 */
package com.pelrerex.pro.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zendario.pelrerex.R;

public class TipsDialog extends Dialog {
	
	/**
	 * A titleRes of 0 hides the title. A non-zero msgRes takes precedence over msg.
	 */
	private String msg;
	private int titleRes;
	private int msgRes;
	private TextView tvTitle;
	private TextView tvMsg;
	private View.OnClickListener okListener;

	public TipsDialog(Context context) {
		super(context, R.style.myDialog);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_tips);
		// Touches outside the dialog do not close it, so it closes only through OK or the back
		// key.
		setCanceledOnTouchOutside(false);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.4f;
		getWindow().setAttributes(lp);
		
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvMsg = (TextView) findViewById(R.id.tv_msg);
		
		if(titleRes == 0){
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(titleRes);
		}
		
		String message;
		if(msgRes == 0){
			message = msg;
		} else {
			message = getContext().getString(msgRes);
		}
		tvMsg.setText(message);
		
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismisses first, then passes the OK button view to the caller's listener, if one
				// was set.
				TipsDialog.this.dismiss();
				if(okListener != null){
					okListener.onClick(v);
				}
			}
		});
		
	}

	public void setInfo(int titleRes, int msgRes){
		this.titleRes = titleRes;
		this.msgRes = msgRes;
	}
	
	/**
	 * Leaves msgRes unchanged, so a non-zero msgRes set earlier through the other overload still
	 * wins over this text.
	 */
	public void setInfo(int titleRes, String msg){
		this.titleRes = titleRes;
		this.msg = msg;
	}
	
	public void setOKListener(View.OnClickListener listener){
		this.okListener = listener;
	}
}
