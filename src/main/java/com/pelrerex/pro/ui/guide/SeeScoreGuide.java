package com.pelrerex.pro.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zendario.pelrerex.R;

public class SeeScoreGuide extends Dialog {
	private Button btnIKnow;
	private SharedPreferences mSetting;

	private SeeScoreGuide(Context context, int theme) {
		super(context, theme);
	}

	public SeeScoreGuide(Context context) {
		this(context, R.style.Dialog_FullScreen);
		mSetting = context.getSharedPreferences("app", Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide_seescore);
		// With cancel disabled, the false flag is written only after the button tap and never
		// through a back-press dismissal.
		setCancelable(false);
		btnIKnow = (Button) findViewById(R.id.btn_iknow);
		btnIKnow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				mSetting.edit().putBoolean("seeScoreGuide", false).commit();
			}
		});
	}
}
