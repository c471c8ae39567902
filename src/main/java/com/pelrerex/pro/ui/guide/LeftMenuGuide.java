/*
 * Full-screen, non-cancelable guide dialog whose button dismisses it and stores false under
 * "leftMenuGuide" in the private "app" preferences. Two hint images are shown or hidden depending
 * on the member count passed to the constructor.
 */
package com.pelrerex.pro.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zendario.pelrerex.R;

public class LeftMenuGuide extends Dialog {
	private Button btnIKnow;
	private SharedPreferences mSetting;
	private ImageView ivMember;
	private ImageView ivSliding;
	private int memberCount;

	private LeftMenuGuide(Context context, int theme) {
		super(context, theme);
	}

	public LeftMenuGuide(Context context, int memberCount, String curId) {
		this(context, R.style.Dialog_FullScreen);
		mSetting=context.getSharedPreferences("app", Context.MODE_PRIVATE);
		this.memberCount=memberCount;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide_leftmenu);
		setCancelable(false);
		
		ivMember=(ImageView)findViewById(R.id.iv_member);
		ivSliding=(ImageView)findViewById(R.id.iv_sliding);
		// With 1 or fewer members both hints are hidden. With 2 to 4, ivMember shows and ivSliding
		// stays as the layout defines it. With 5 or more, both show.
		if(memberCount>1){
			ivMember.setVisibility(View.VISIBLE);
			if(memberCount>4){
				ivSliding.setVisibility(View.VISIBLE);
			}
		}else{
			ivMember.setVisibility(View.GONE);
			ivSliding.setVisibility(View.GONE);
		}
		
		btnIKnow=(Button)findViewById(R.id.btn_iknow);
		btnIKnow.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				mSetting.edit().putBoolean("leftMenuGuide", false).commit();
			}
		});
	}
}
