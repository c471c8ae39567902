/*
 * Collects an email address and a message, validates them, and posts them to the feedback URL from
 * a background task. onCreate runs findView, initListener and initUI in that order, because the
 * listeners and UI setup use the views that findView finds. The send button checks the input,
 * URL-encodes the message and starts FeedbackTask. That task shows a loading dialog, posts lang,
 * email and message, and closes the screen after a success tip. Leaving with unsent text asks
 * whether to send first.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.pelrerex.pro.view.YesNoDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity {
	private View parent;
	private EditText etEmail;
	private EditText etMessage;
	private Button btnSend;

	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		parent = findViewById(R.id.parent);
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);

		etEmail = (EditText) findViewById(R.id.email);
		etMessage = (EditText) findViewById(R.id.message);
		btnSend = (Button) findViewById(R.id.send);

	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		parent.setOnClickListener(this);
		etMessage.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		// The hint is the please_input string with 100 substituted into it.
		etMessage.setHint(StringUtil.stringNameReplace(R.string.please_input,
				100));
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.feedback);
		// When the user's email is known, it is prefilled and focus moves straight to the message
		// box.
		if (!TextUtils.isEmpty(GlobalInfo.userInfo.email)) {
			etEmail.setText(GlobalInfo.userInfo.email);
			etMessage.requestFocus();
		}
	}

	@Override
	public void onSleepClick(View v) {
		// Tapping the background hides the soft keyboard. Clicks on the message box are registered
		// but do nothing.
		if (v == parent) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		} else if (v == etMessage) {

		} else if (v == ivLeft) {
			checkBeforeExit();
		} else if (v == btnSend) {
			// The checks run in order: empty email, invalid email, then empty message, and only
			// the first failure is shown.
			String email = etEmail.getText().toString().trim();
			String msg = etMessage.getText().toString().trim();
			if (TextUtils.isEmpty(email)) {
				Toast.makeText(this, R.string.email_empty, Toast.LENGTH_SHORT).show();
			} else if (!StringUtil.validateEmail(email)) {
				Toast.makeText(this, R.string.email_address_error, Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(msg)) {
				Toast.makeText(this, R.string.feedback_msg_empty,
						Toast.LENGTH_SHORT).show();
			} else {
				// Only the message is URL-encoded; the email is sent unchanged.
				String msg_encode = FeedBackActivity.toURLEncoded(msg);
				new FeedbackTask(mContext, email, msg_encode).execute();
			}
		}
	}

	/**
	 * The dialog appears only when the trimmed message is non-empty. Yes dismisses it and clicks
	 * send, so validation runs again; No exits without sending.
	 */
	private void checkBeforeExit() {
		String msg = etMessage.getText().toString().trim();
		if (!TextUtils.isEmpty(msg)) {
			final YesNoDialog dialog = new YesNoDialog(mContext);
			dialog.setInfo(0, R.string.tips_feedback);
			dialog.setBtnLabel(R.string.ok, R.string.cancel);
			dialog.setOnYesBtnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					btnSend.performClick();
				}
			});
			dialog.setOnNoBtnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					exit();
				}
			});
			dialog.show();
		} else {
			exit();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key goes through the same unsent-text check and consumes the event.
			checkBeforeExit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Returns "" for null or empty input and when encoding throws. getBytes uses the platform
	 * default charset before the bytes are read back as UTF-8. URLEncoder turns spaces into "+",
	 * so "a b" becomes "a+b".
	 */
	public static String toURLEncoded(String paramString) {
		if (paramString == null || paramString.equals("")) {
			return "";
		}

		try {
			String str = new String(paramString.getBytes(), "UTF-8");
			str = URLEncoder.encode(str, "UTF-8");
			return str;
		} catch (Exception localException) {
		}

		return "";
	}

	/**
	 * Runs onPreExe to show the dialog, doInBackground to post, then onPostExecute to report the
	 * result. errMsg carries the server's message from the worker thread to the result step.
	 */
	class FeedbackTask extends BaseTask<Void, Void, Boolean> {
		String email;
		String feedbackMsg;
		LoadingDialog loadingDialog;
		String errMsg;

		public FeedbackTask(Context context, String email, String message) {
			super(context);
			this.email = email;
			this.feedbackMsg = message;
		}

		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(FeedBackActivity.this.mContext);
			loadingDialog.setMessage(R.string.sending);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("lang", GlobalInfo.languageAssign);
			args.put("email", email);
			args.put("message", feedbackMsg);
			String res;
			try {
				res = HttpUtil.sendPost(WebUrlConfig.URL_FEEDBACK, args);
				LogUtil.showMsg(FeedBackActivity.this.TAG + " feedback res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					// A JSON status of 0 means success. Any other status stores the server's msg
					// for display. A null response or a caught exception returns false with errMsg
					// left unset.
					if (json.optInt("status") == 0) {
						return true;
					} else {
						errMsg = json.optString("msg");
					}
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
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
			// On success a tip shows for 1500 ms, and the screen exits when it is dismissed. On
			// failure the server's message is shown, falling back to the generic failure string.
			if (result) {
				DialogUtil.showTips(FeedBackActivity.this.mContext, R.string.feedback_success, 1500,
						new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								exit();
							}
						});
			} else {
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.feedback_fail);
				}
				DialogUtil.showTips(FeedBackActivity.this.mContext, errMsg);
			}

		}
	}
}
