/*
 * Collects a network name and a security option and hands them back to the caller as an activity
 * result. The option labels come from the safe_way string array, and safeWayIdx, an index into
 * that array, is the only selection state: it starts at 0, changes through a PopupOptionDialog and
 * is shown in tvSafeWay. OK with an empty name shows a tip and keeps the screen open; otherwise
 * RESULT_OK is set with "ssid" and "safeWayIdx" extras before exit().
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.view.PopupOptionDialog;

public class AddNetworkActivity extends BaseActivity {

	private EditText etName;
	private View safeItem;
	private TextView tvSafeWay;
	private Button btnOK;

	private String[] safeWay;
	/**
	 * Defaults to the first array entry, so the array must hold at least one item when initUI
	 * reads it.
	 */
	private int safeWayIdx = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_network);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		etName = (EditText) findViewById(R.id.et_name);
		safeItem = findViewById(R.id.v_safe_way);
		tvSafeWay = (TextView) findViewById(R.id.tv_safe_way);
		btnOK = (Button) findViewById(R.id.btn_ok);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnOK.setOnClickListener(this);
		safeItem.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.add_network);

		safeWay = getResources().getStringArray(R.array.safe_way);
		tvSafeWay.setText(safeWay[safeWayIdx]);
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnOK) {
			// The name is taken as typed, without trimming, so a name of only spaces passes the
			// empty check.
			String ssid = etName.getText().toString();
			if (TextUtils.isEmpty(ssid)) {
				DialogUtil.showTips(mContext, R.string.tips_ssid_empty);
			} else {
				Intent intent = new Intent();
				intent.putExtra("ssid", ssid);
				intent.putExtra("safeWayIdx", safeWayIdx);
				// The result is set before exit() so it is in place when this screen closes.
				setResult(Activity.RESULT_OK, intent);
				exit();
			}
		} else if (v == safeItem) {
			PopupOptionDialog optionDialog = new PopupOptionDialog(mContext);
			optionDialog.setMenuItems(safeWay);
			optionDialog.setOnItemClickListener(new PopupOptionDialog.OnItemClickListener() {
				
				@Override
				public void onItemClick(PopupOptionDialog dialog, int position) {
					// Picking the row already selected changes nothing; any other position updates
					// both the index returned on OK and the label shown.
					if (safeWayIdx != position) {
						safeWayIdx = position;
						tvSafeWay.setText(safeWay[safeWayIdx]);
					}
				}
			});
			optionDialog.show();
		}
	}

}
