package com.pelrerex.pro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.SleepUtil;

/**
 * Install tips for the Nox, the first step of adding it or changing its Wi-Fi. The extras received
 * (the "from" value) go on unchanged to ConfigureLuna1Activity.
 */
public class AddNoxActivity extends BaseActivity {
	private TextView tvTips;
	private ImageView ivPic;
	private Button btnNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addluna);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		ivRight = (ImageView) findViewById(R.id.iv_right);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTips = (TextView) findViewById(R.id.tv_tips);
		ivPic = (ImageView) findViewById(R.id.iv_pic);
		btnNext = (Button) findViewById(R.id.btn_next);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		btnNext.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		ivRight.setVisibility(View.VISIBLE);
		ivRight.setBackgroundResource(R.drawable.image_problem_bg);
		btnNext.setText(R.string.next_step);
		tvTitle.setText(getString(R.string.install_device_, getString(R.string.nox)));
		tvTips.setText(R.string.tips_install_nox);
		ivPic.setImageResource(R.drawable.pic_add_nox);
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == ivRight) {
			Intent intent = new Intent(mContext, WebViewUI.class);
			intent.putExtra("WebViewTitle", getString(R.string.common_problem));
			intent.putExtra("TitleShow", false);
			intent.putExtra("tab", "addNox");
			intent.putExtra("LoadURL", String.format(WebUrlConfig.URL_BIND_NOX_FAIL, SleepUtil.getDefaultLanguage(), "noxfail"));
			startActivity4I(intent);
		} else if (v == btnNext) {
			Intent intent = new Intent(mContext, ConfigureLuna1Activity.class);
			intent.putExtras(getIntent());
			startActivity4I(intent);
		}
	}
}
