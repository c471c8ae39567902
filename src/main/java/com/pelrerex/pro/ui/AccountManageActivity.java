package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.LoadingDialog;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the account, changes its password and opens the message reminders. The new password
 * replaces the saved one, which the automatic re-login uses.
 */
public class AccountManageActivity extends BaseActivity {
	private TextView tvAccount, tvMessageRemind;
	private EditText etOldPwd, etNewPwd, etConfirmPwd;
	private Button btnOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_manage);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvAccount = (TextView) findViewById(R.id.tv_account);
		etOldPwd = (EditText) findViewById(R.id.et_old_pwd);
		etNewPwd = (EditText) findViewById(R.id.et_new_pwd);
		etConfirmPwd = (EditText) findViewById(R.id.et_confirm_pwd);
		btnOk = (Button) findViewById(R.id.btn_ok);
		tvMessageRemind = (TextView) findViewById(R.id.tv_message_remind);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		tvMessageRemind.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.account_manage);
		tvAccount.setText(GlobalInfo.userInfo.email);
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == tvMessageRemind) {
			startActivity(MessageRemindActivity.class);
		} else if (v == btnOk) {
			String oldPwd = etOldPwd.getText().toString().trim();
			String pwd = etNewPwd.getText().toString().trim();
			String confirmPwd = etConfirmPwd.getText().toString().trim();
			if (TextUtils.isEmpty(oldPwd)) {
				DialogUtil.showTips(mContext, R.string.old_pwd_empty);
			} else if (TextUtils.isEmpty(pwd)) {
				DialogUtil.showTips(mContext, R.string.pwd_empty);
			} else if (pwd.length() < 6) {
				DialogUtil.showTips(mContext, R.string.pwd_less_6);
			} else if (!StringUtil.checkPwd(pwd)) {
				DialogUtil.showTips(mContext, R.string.pwd_err);
			} else if (TextUtils.isEmpty(confirmPwd)) {
				DialogUtil.showTips(mContext, R.string.confirm_pwd_empty);
			} else if (!pwd.equals(confirmPwd)) {
				DialogUtil.showTips(mContext, R.string.two_pwd_diff);
			} else {
				new ResetPwdTask(mContext, oldPwd, pwd).execute();
			}
		}
	}

	/** Posts oldPassword, password and password2. */
	class ResetPwdTask extends BaseTask<Void, Void, Boolean> {
		String oldPwd, pwd;
		String errMsg;
		LoadingDialog loadingDialog;

		ResetPwdTask(Context context, String oldPwd, String pwd) {
			super(context);
			this.oldPwd = oldPwd;
			this.pwd = pwd;
		}

		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("oldPassword", oldPwd);
				args.put("password", pwd);
				args.put("password2", pwd);
				String res = HttpUtil.sendPost(WebUrlConfig.URL_RESET_PWD, args);
				LogUtil.showMsg(TAG + " reset pwd res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
						GlobalInfo.userInfo.password = pwd;
						getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("password", pwd).commit();
						return true;
					}
					errMsg = json.optString("msg");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			SleepUtil.dismissDialog(loadingDialog);
			if (result) {
				DialogUtil.showTips(mContext, R.string.change_pwd_success, 1500, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						exit();
					}
				});
			} else {
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.change_pwd_fail);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}
}
