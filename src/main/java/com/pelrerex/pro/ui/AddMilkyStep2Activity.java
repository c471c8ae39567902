/*
 * Second setup screen, opened from AddBleDeviceActivity for deviceType 10; it reuses the same
 * layout but shows wake texts and a centred picture. Next forwards all received extras to
 * SearchBleDeviceActivity, and the back icon calls exit().
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendario.pelrerex.R;

public class AddMilkyStep2Activity extends BaseActivity {

	private TextView tvTips; 
	private ImageView ivPic;
	private Button btnNext;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addluna);
        // findView must run first, since initListener and initUI dereference the views it assigns.
        findView();
        initListener();
        initUI();
	}

	@Override
	public void findView() {
    	ivLeft = (ImageView) findViewById(R.id.iv_left);
    	tvTitle = (TextView) findViewById(R.id.tv_title); 
    	tvTips = (TextView) findViewById(R.id.tv_tips);
    	ivPic = (ImageView) findViewById(R.id.iv_pic);
    	btnNext = (Button) findViewById(R.id.btn_next);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnNext.setOnClickListener(this);
	}

	@Override
	public void initUI() {
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
        btnNext.setText(R.string.next_step);

        tvTitle.setText(R.string.wake_pillow_buckle);
		tvTips.setText(R.string.tips_wake_pillow_buckle);
		// Same repositioning as the install step: bottom and right parent alignment are removed
		// and the picture is centred, which works only while ivPic sits in a RelativeLayout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivPic.getLayoutParams();
		params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		ivPic.setLayoutParams(params);
		ivPic.setImageResource(R.drawable.wake_milky);
	}

	@Override
	public void onSleepClick(View v) {
		if(v==ivLeft) {
			exit();
		} else if (v == btnNext) {
			go2SeachBleDevice();
		}
	} 

	/**
	 * Passes the extras from AddBleDeviceActivity on unchanged, so the search screen still
	 * receives deviceType.
	 */
	private void go2SeachBleDevice() {
		Intent intent = new Intent(mContext, SearchBleDeviceActivity.class);
		intent.putExtras(getIntent().getExtras());
		startActivity4I(intent);
	}

}
