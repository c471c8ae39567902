package com.pelrerex.pro.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.Constants;

/** Tells the user that the BLE device keeps the night and syncs it later; can be turned off for good. */
public class DialogBleSyncDataTip extends Dialog {

	public DialogBleSyncDataTip(Context context) {
		super(context, R.style.Dialog_NotFullScreen);
		setContentView(R.layout.dialog_ble_sync_tip);
		final CheckBox cbNoRemind = (CheckBox) findViewById(R.id.cb_no_remind);
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cbNoRemind.isChecked()) {
					SleepApplication.getInstance().mSp.edit()
							.putBoolean(Constants.SP_KEY_BLE_SYNC_TIP_CAN_REMIND, false).commit();
				}
				dismiss();
			}
		});
	}
}
