package com.pelrerex.pro.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.zendario.pelrerex.R;

/** A spinner with one line of text, shown while a task runs. */
public class LoadingDialog extends Dialog {

	private TextView tvMsg;

	public LoadingDialog(Context context) {
		super(context, R.style.myDialog);
		setContentView(R.layout.dialog_loading);
		tvMsg = (TextView) findViewById(R.id.tv_loading_msg);
	}

	public void setMessage(int resId) {
		tvMsg.setText(resId);
	}
}
