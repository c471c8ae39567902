package com.pelrerex.pro.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zendario.pelrerex.R;

/** Short tips that close by themselves, and explanation dialogs with an OK button. */
public class DialogUtil {

	public static void showTips(Context context, int msgRes) {
		showTips(context, context.getString(msgRes), BaseTask.DIALOG_SHOW_TIME, null);
	}

	public static void showTips(Context context, String msg) {
		showTips(context, msg, BaseTask.DIALOG_SHOW_TIME, null);
	}

	public static void showTips(Context context, int msgRes, int showTime, DialogInterface.OnDismissListener listener) {
		showTips(context, context.getString(msgRes), showTime, listener);
	}

	/**
	 * Shows msg for showTime ms, then calls listener. Without a live activity to hold a dialog the
	 * text goes to a toast and listener is still called after showTime.
	 */
	public static void showTips(Context context, String msg, int showTime, final DialogInterface.OnDismissListener listener) {
		Handler handler = new Handler(Looper.getMainLooper());
		if (!(context instanceof Activity) || !ActivityUtil.isActivityAlive((Activity) context)) {
			Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			if (listener != null) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						listener.onDismiss(null);
					}
				}, showTime);
			}
			return;
		}
		final Dialog dialog = create((Activity) context, null, msg, false);
		dialog.setOnDismissListener(listener);
		dialog.show();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}, showTime);
	}

	public static void showException(Activity activity, int titleRes, int msgRes, View anchor) {
		showException(activity, activity.getString(titleRes), activity.getString(msgRes), anchor);
	}

	/** An exception's title and what to do about it, placed below anchor when given. */
	public static void showException(Activity activity, String title, String msg, View anchor) {
		showWithOk(activity, title, msg, anchor);
	}

	public static void showExplinDialog(int introRes, int titleRes, Activity activity, View anchor) {
		showExplinDialog(activity.getString(introRes), activity.getString(titleRes), activity, anchor);
	}

	/** Explains a value shown on screen (its title and intro text), placed below anchor when given. */
	public static void showExplinDialog(String intro, String title, Activity activity, View anchor) {
		showWithOk(activity, title, intro, anchor);
	}

	private static void showWithOk(Activity activity, String title, String msg, View anchor) {
		if (!ActivityUtil.isActivityAlive(activity)) {
			return;
		}
		Dialog dialog = create(activity, title, msg, true);
		dialog.setCanceledOnTouchOutside(true);
		if (anchor != null && anchor.getWindowToken() != null) {
			int[] loc = new int[2];
			anchor.getLocationOnScreen(loc);
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			lp.y = loc[1] + anchor.getHeight();
			dialog.getWindow().setAttributes(lp);
		}
		dialog.show();
	}

	/** A dialog on R.layout.dialog_common: title (hidden when empty), message, an OK button if withOk. */
	static Dialog create(Activity activity, String title, String msg, boolean withOk) {
		final Dialog dialog = new Dialog(activity, R.style.myDialog);
		dialog.setContentView(R.layout.dialog_common);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
		if (title == null || title.length() == 0) {
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(title);
		}
		((TextView) dialog.findViewById(R.id.tv_msg)).setText(msg);
		dialog.findViewById(R.id.tv_cancel).setVisibility(View.GONE);
		View ok = dialog.findViewById(R.id.tv_ok);
		if (withOk) {
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		} else {
			ok.setVisibility(View.GONE);
		}
		return dialog;
	}
}
