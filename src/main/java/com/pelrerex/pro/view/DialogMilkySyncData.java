package com.pelrerex.pro.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.zendario.pelrerex.R;

/** Asks the user to bring the Milky band close so its data can be synced; OK starts the sync. */
public class DialogMilkySyncData extends Dialog {

	public interface OnOkClickListener {
		void onOkClick();
	}

	public DialogMilkySyncData(Context context, final OnOkClickListener listener) {
		super(context, R.style.Dialog_NotFullScreen);
		setContentView(R.layout.dialog_milky_sync_data);
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onOkClick();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
