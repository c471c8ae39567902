package com.pelrerex.pro.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

/** Builds one-button and two-button dialogs and keeps hold of the one it shows. */
public class DialogCreatUtil {

	private Dialog dialog;

	public boolean haveSomeDialogShow() {
		return dialog != null && dialog.isShowing();
	}

	public void showSingleBtnDialog(String title, String msg, Activity activity) {
		if (!ActivityUtil.isActivityAlive(activity)) {
			return;
		}
		dialog = DialogUtil.create(activity, title, msg, true);
		dialog.show();
	}

	/**
	 * Both buttons call listener with their view (R.id.tv_ok or R.id.tv_cancel); the listener
	 * closes the dialog with cancel2BtnDialog. msg is shown when msgRes is 0, no title for 0.
	 */
	public void showDialogWith2Btn(int titleRes, int msgRes, int okRes, int cancelRes, String msg,
			View.OnClickListener listener, Activity activity) {
		if (!ActivityUtil.isActivityAlive(activity)) {
			return;
		}
		String title = titleRes == 0 ? null : activity.getString(titleRes);
		String text = msgRes == 0 ? msg : activity.getString(msgRes);
		dialog = DialogUtil.create(activity, title, text, true);
		dialog.setCancelable(false);
		TextView ok = (TextView) dialog.findViewById(com.zendario.pelrerex.R.id.tv_ok);
		TextView cancel = (TextView) dialog.findViewById(com.zendario.pelrerex.R.id.tv_cancel);
		ok.setText(okRes);
		cancel.setText(cancelRes);
		cancel.setVisibility(View.VISIBLE);
		ok.setOnClickListener(listener);
		cancel.setOnClickListener(listener);
		dialog.show();
	}

	public void cancel2BtnDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
