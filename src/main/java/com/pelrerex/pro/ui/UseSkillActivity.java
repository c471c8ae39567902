package com.pelrerex.pro.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;

/**
 * Usage tips: the entries of R.array.use_skill_tips, one paragraph each.
 */
public class UseSkillActivity extends BaseActivity {
	private TextView tvContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_use_skill);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvContent = (TextView) findViewById(R.id.tv_content);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.use_skill);
		tvContent.setText(TextUtils.join("\n\n", getResources().getStringArray(R.array.use_skill_tips)));
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		}
	}
}
