package com.pelrerex.pro.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zendario.pelrerex.R;

public class RealtimeGuide extends Dialog {
	private Button btnIKnow;
	private SharedPreferences mSetting;

	private RealtimeGuide(Context context, int theme) {
		super(context, theme);
	}

	public RealtimeGuide(Context context) {
		// Only this constructor sets mSetting, and the click handler needs it.
		this(context, R.style.Dialog_FullScreen);
		mSetting=context.getSharedPreferences("app", Context.MODE_PRIVATE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide_realtime);
		setCancelable(false);
		
		btnIKnow=(Button)findViewById(R.id.btn_iknow);
		btnIKnow.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first. Then false is written synchronously under
				// "realTimeGuide" in the "app" preferences.
				dismiss();
				mSetting.edit().putBoolean("realTimeGuide", false).commit();
			}
		});
	}
}
