package com.pelrerex.pro.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.utils.GlobalInfo;

/**
 * Shows the app name and version, with a link to the user licence.
 */
public class AboutActivity extends BaseActivity {
	private TextView tvVersion, tvLicense;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvVersion = (TextView) findViewById(R.id.tv_version);
		tvLicense = (TextView) findViewById(R.id.tv_license);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		tvLicense.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.about);
		tvVersion.setText(getString(R.string.version_, GlobalInfo.appVerInfo.curVerName));
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == tvLicense) {
			startActivity(UserLicenseAgreementActivity.class);
		}
	}
}
