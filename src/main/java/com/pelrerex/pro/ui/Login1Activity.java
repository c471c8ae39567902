package com.pelrerex.pro.ui;

import android.os.Bundle;
import android.view.View;

import com.zendario.pelrerex.R;

/**
 * Logged-out landing screen: log in (Login2Activity) or create an account
 * (CreateAccountActivity). Extra "from": splash, upgrade, setting (logout) or alarm.
 */
public class Login1Activity extends BaseActivity {
	private View btnLogin, btnCreateAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login1);
		// After a logout the hub may still sit below this screen; back must not return to it.
		if ("setting".equals(getIntent().getStringExtra("from"))) {
			SleepApplication.getInstance().popOneActivity(MainActivity.class);
		}
		findView();
		initListener();
	}

	@Override
	protected void findView() {
		btnLogin = findViewById(R.id.btn_login);
		btnCreateAccount = findViewById(R.id.btn_create_account);
	}

	@Override
	protected void initListener() {
		btnLogin.setOnClickListener(this);
		btnCreateAccount.setOnClickListener(this);
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == btnLogin) {
			startActivity(Login2Activity.class);
		} else if (v == btnCreateAccount) {
			startActivity(CreateAccountActivity.class);
		}
	}
}
