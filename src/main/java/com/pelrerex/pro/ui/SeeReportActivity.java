package com.pelrerex.pro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendario.pelrerex.R;

public class SeeReportActivity extends BaseActivity {

	private TextView tvTips;
	private ImageView ivPic;
	private Button btnKnown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addluna);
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
		btnKnown = (Button) findViewById(R.id.btn_next);
	}

	@Override
	public void initListener() {
		btnKnown.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		tvTitle.setText(R.string.see_report);
		tvTips.setText(R.string.tips_see_report);
		// The rules that pin the picture to the bottom-right are removed and replaced with
		// centring; setLayoutParams is needed for the change to take effect.
		RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) ivPic.getLayoutParams();
		params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		ivPic.setLayoutParams(params);
		ivPic.setImageResource(R.drawable.view_report);
		btnKnown.setText(R.string.i_known);
	}

	@Override
	public void onSleepClick(View v) {
		if (v == btnKnown) {
			goBack();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so the same extra-based routing in goBack applies to it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goBack() {
		// "createAccount" reopens MainActivity with CLEAR_TOP, and "addDevice" does the same with
		// tabIndex 2. Any other or missing value just closes this screen.
		String from = getIntent().getStringExtra("from");
		if ("createAccount".equals(from)) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if ("addDevice".equals(from)) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("tabIndex", (byte) 2);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		exit();
	}
}
