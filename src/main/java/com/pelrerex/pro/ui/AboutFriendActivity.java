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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.YesNoDialog;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * About a followed friend (extra "userId"): set a remark name, or stop following. Results for
 * FriendReportActivity: RESULT_REMARK after a remark change, RESULT_UNFOLLOW after unfollowing.
 */
public class AboutFriendActivity extends BaseActivity {
	private static final int RESULT_REMARK = 1001;
	private static final int RESULT_UNFOLLOW = 1002;

	private ImageView ivPhoto;
	private TextView tvName, tvEmail;
	private EditText etRemark;
	private Button btnSave, btnCancelAttention;
	private UserInfo user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_friend);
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
		tvEmail = (TextView) findViewById(R.id.tv_email);
		etRemark = (EditText) findViewById(R.id.et_remark);
		btnSave = (Button) findViewById(R.id.btn_save);
		btnCancelAttention = (Button) findViewById(R.id.btn_cancel_attention);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnCancelAttention.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		user = GlobalInfo.getFriend(getIntent().getIntExtra("userId", 0));
		if (user == null) {
			exit();
			return;
		}
		tvTitle.setText(getString(R.string.abount_friend, user.getDisplayName()));
		ImageLoader.getInstance().displayImage(user.picUrl, ivPhoto, SleepApplication.getInstance().getImageOption());
		tvName.setText(user.nickname);
		tvEmail.setText(user.email);
		etRemark.setText(user.remarkname);
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnSave) {
			new RemarkTask(mContext, etRemark.getText().toString().trim()).execute();
		} else if (v == btnCancelAttention) {
			final YesNoDialog dialog = new YesNoDialog(mContext);
			dialog.setInfo(R.string.tips, getString(R.string.cancel_attention_tips, user.getDisplayName()));
			dialog.setBtnLabel(R.string.ok, R.string.cancel);
			dialog.setOnYesBtnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					new CancelAttentionTask(mContext).execute();
				}
			});
			dialog.show();
		}
	}

	/** Writes the friends list back to the "user" preferences, as FriendDetailActivity does. */
	private void saveFriends() {
		getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putString("friends", SleepUtil.getUsersJsonArrayString(GlobalInfo.friends)).commit();
	}

	/** Posts friendUserId and remarkName (URL-encoded). */
	class RemarkTask extends BaseTask<Void, Void, Boolean> {
		String remark;
		String errMsg;
		LoadingDialog loadingDialog;

		RemarkTask(Context context, String remark) {
			super(context);
			this.remark = remark;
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
				args.put("friendUserId", String.valueOf(user.userId));
				args.put("remarkName", URLEncoder.encode(remark, "UTF-8"));
				String res = HttpUtil.sendPost(WebUrlConfig.URL_EDIT_REMARKNAME, args);
				LogUtil.showMsg(TAG + " remark res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
						user.remarkname = remark;
						saveFriends();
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
				setResult(RESULT_REMARK);
				tvTitle.setText(getString(R.string.abount_friend, user.getDisplayName()));
				DialogUtil.showTips(mContext, R.string.save_success);
			} else {
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.save_fail);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}

	/** Posts friendUserId, as FriendDetailActivity does. */
	class CancelAttentionTask extends BaseTask<Void, Void, Boolean> {
		String errMsg;
		LoadingDialog loadingDialog;

		CancelAttentionTask(Context context) {
			super(context);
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
				args.put("friendUserId", String.valueOf(user.userId));
				String res = HttpUtil.sendPost(WebUrlConfig.URL_CANCEL_ATTENTION, args);
				LogUtil.showMsg(TAG + " cancel attention res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
						SleepUtil.delFriend(user.userId);
						saveFriends();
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
				DialogUtil.showTips(mContext, R.string.cancel_attention_success, 1000, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						setResult(RESULT_UNFOLLOW);
						exit();
					}
				});
			} else {
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.cancel_attention_fail);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}
}
