package com.pelrerex.pro.ui;

import android.app.Activity;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.YesNoDialog;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A family member (extra "user") of the account: registers it as an account of its own with an
 * e-mail and password, or deletes it. Either way the member leaves the members list and the
 * result is RESULT_OK.
 */
public class RegistMemberActivity extends BaseActivity {
	private ImageView ivPhoto;
	private TextView tvName;
	private EditText etAccount, etPwd, etConfirmPwd;
	private Button btnRegist, btnDelete;
	private UserInfo user;
	private YesNoDialog warnDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_member);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivPhoto = (ImageView) findViewById(R.id.iv_photo);
		tvName = (TextView) findViewById(R.id.tv_name);
		etAccount = (EditText) findViewById(R.id.et_account);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		etConfirmPwd = (EditText) findViewById(R.id.et_confirm_pwd);
		btnRegist = (Button) findViewById(R.id.btn_regist);
		btnDelete = (Button) findViewById(R.id.btn_delete);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnRegist.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		user = (UserInfo) getIntent().getSerializableExtra("user");
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.regist_member);
		ImageLoader.getInstance().displayImage(user.picUrl, ivPhoto, SleepApplication.getInstance().getImageOption());
		tvName.setText(user.nickname);
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnRegist) {
			String account = etAccount.getText().toString().trim();
			String pwd = etPwd.getText().toString().trim();
			String confirmPwd = etConfirmPwd.getText().toString().trim();
			if (TextUtils.isEmpty(account)) {
				DialogUtil.showTips(mContext, R.string.email_empty);
			} else if (!StringUtil.validateEmail(account)) {
				DialogUtil.showTips(mContext, R.string.email_address_error);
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
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("memberId", String.valueOf(user.userId));
				args.put("username", account);
				args.put("password", pwd);
				args.put("password2", confirmPwd);
				new MemberTask(mContext, WebUrlConfig.URL_CREATE_MEMBER, args, R.string.regist_member_success).execute();
			}
		} else if (v == btnDelete) {
			warnDialog = new YesNoDialog(mContext);
			warnDialog.setInfo(R.string.warn, getString(R.string.delete_member_tips, user.nickname));
			warnDialog.setBtnLabel(R.string.ok, R.string.cancel);
			warnDialog.setOnYesBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					warnDialog.dismiss();
					HashMap<String, String> args = new HashMap<String, String>();
					args.put("memberId", String.valueOf(user.userId));
					new MemberTask(mContext, WebUrlConfig.URL_DELETE_MEMBER, args, R.string.delete_member_success).execute();
				}
			});
			warnDialog.show();
		}
	}

	/** Posts args to url; on status 0 the member is dropped from the list and its preference. */
	class MemberTask extends BaseTask<Void, Void, Boolean> {
		String url;
		HashMap<String, String> args;
		int successRes;
		String errMsg;
		LoadingDialog loadingDialog;

		MemberTask(Context context, String url, HashMap<String, String> args, int successRes) {
			super(context);
			this.url = url;
			this.args = args;
			this.successRes = successRes;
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
				String res = HttpUtil.sendPost(url, args);
				LogUtil.showMsg(TAG + " member res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
						SleepUtil.delMember(user.userId);
						getSharedPreferences("user", Context.MODE_PRIVATE).edit()
								.putString("members", SleepUtil.getUsersJsonArrayString(GlobalInfo.members)).commit();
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
				ivLeft.setClickable(false);
				DialogUtil.showTips(mContext, successRes, 1500, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						setResult(Activity.RESULT_OK);
						exit();
					}
				});
			} else {
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.not_connect_internet);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}
}
