/*
 * Full-screen guide that back cannot close. A tap anywhere on its root view dismisses it and
 * stores false under "syncDataGuide" in the shared "app" preferences.
 */
package com.pelrerex.pro.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.zendario.pelrerex.R;

public class SyncDataGuide extends Dialog {
	private SharedPreferences mSetting;
	
	private SyncDataGuide(Context context, int theme) {
		super(context, theme);
	}
	
	public SyncDataGuide(Context context){
		this(context, R.style.Dialog_FullScreen);
		mSetting = context.getSharedPreferences("app", Context.MODE_PRIVATE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide_syncdata);
		setCancelable(false);
		// The listener sits on the root view, so any tap that child views do not consume closes
		// the guide and writes the flag.
		findViewById(R.id.parent).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				mSetting.edit().putBoolean("syncDataGuide", false).commit();
			}
		});
	}
}
