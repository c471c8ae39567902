/*
 * Registers an account by email and password, and also requests a check code for a phone number
 * with a 30-second resend countdown. Clicks are validated on the UI thread, and then a BaseTask
 * posts form fields over HTTP and reports back in onPostExecute. The countdown thread sends one
 * message per second to a static Handler, which holds the activity only weakly and updates the
 * button text. On success, the server's user data fills GlobalInfo.userInfo, the time zone and
 * clock format are sent, and the user moves on to the profile screen.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TestModelUtils;
import com.pelrerex.pro.utils.TimeFormatTask;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.utils.UpLoadTimeZone;
import com.pelrerex.pro.view.LoadingDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建帐号
 * 
 */
public class CreateAccountActivity extends BaseActivity {

	/**
	 * Countdown start in seconds; TimeTask sends the values 30 down to 0, which is 31 messages
	 * about one second apart.
	 */
	private static final int TIME = 30;
	private static final int MSG_TIME = 0;
	private EditText etAccount, etPwd, etConfirmPwd;
	private Button btnCheckCode, btnCreate;
	private CheckBox cbAgree;
	private TextView tvAgree;
	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new TestModelUtils(this);
		setContentView(R.layout.activity_createaccount);
		findView();
		initListener();
		initUI();
		// The time zone value is passed to changeURLArgs on a second TestModelUtils built with a
		// null argument.
		float timezone = TimeUtill.GetTimeZone();
		TestModelUtils TestModel = new TestModelUtils(null);
		TestModel.changeURLArgs(timezone);
	}
	
	   /**
	    * Uses the raw offset only, so daylight saving time is not included, and there is no GMT
	    * prefix.
	    */
	   public static String getCurrentTimeZone() {
	            TimeZone tz = TimeZone.getDefault();
	            return createGmtOffsetString(false, false, tz.getRawOffset());
	    }
	   
	  /**
	     * Creates a GMT-offset String from the timeOffset time.
	     */
	    public static String createGmtOffsetString(boolean includeGmt,
	                                               boolean includeMinuteSeparator, int offsetMillis) {
	        // Milliseconds become whole minutes and then whole hours; only the hours are written.
	        // Example: 28800000 ms is 480 minutes, which gives "08", and -18000000 ms is -300
	        // minutes, which gives "-05".
	        int offsetMinutes = offsetMillis / 60000;
	        char sign = '+';
	        if (offsetMinutes < 0) {
	            sign = '-';
	            offsetMinutes = -offsetMinutes;
	        }
	        StringBuilder builder = new StringBuilder(9);
	        if (includeGmt) {
	            builder.append("GMT");
	        }
	        // 正时区不带符号
	        if (sign != '+') {
	            builder.append(sign);
	        }
	        appendNumber(builder, 2, offsetMinutes / 60);
	        if (includeMinuteSeparator) {
	            builder.append(':');
	        }
	        return builder.toString();
	    }
	    
	    /**
	     * Left-pads value with zeros to count digits; longer values are written in full. Examples
	     * with count 2: 5 gives "05", 12 gives "12".
	     */
	    private static void appendNumber(StringBuilder builder, int count, int value) {
	        String string = Integer.toString(value);
	        for (int i = 0; i < count - string.length(); i++) {
	            builder.append('0');
	        }
	        builder.append(string);
	    }

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		etAccount = (EditText) findViewById(R.id.et_account);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		etConfirmPwd = (EditText) findViewById(R.id.et_confirmpwd);
		btnCheckCode = (Button) findViewById(R.id.btn_checkcode);
		cbAgree = (CheckBox) findViewById(R.id.cb_agree);
		tvAgree = (TextView) findViewById(R.id.tv_agree);
		btnCreate = (Button) findViewById(R.id.btn_create);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnCheckCode.setOnClickListener(this);
		btnCreate.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.create_account);
		// The agreement label is underlined through HTML so it reads as a link; its click opens
		// the licence screen.
		tvAgree.setText(Html.fromHtml("<u>" + getString(R.string.agree_clause_tag) + "</u>"));
		tvAgree.setOnClickListener(this);
		// Created before any countdown can start, because TimeTask posts through this field.
		handler = new MyHandler(this);
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnCheckCode) // 获取验证码
		{
			// A check code needs a valid phone number, but account creation below needs an email,
			// so the same field is checked two different ways.
			String account = etAccount.getText().toString().trim();
			if (StringUtil.validatePhoneNumber(account)) {
				new GetCheckCodeTask(mContext).execute(account);
			} else {
				DialogUtil.showTips(mContext, R.string.phone_number_error);
			}

		} else if (v == btnCreate) { // 创建帐号
			String account = etAccount.getText().toString().trim();
			String pwd = etPwd.getText().toString().trim();
			String confirmPwd = etConfirmPwd.getText().toString().trim();
			HashMap<String, String> args = new HashMap<String, String>();
			// Checks run in a fixed order and only the first failure is shown: empty account,
			// email format, empty password, fewer than 6 characters, checkPwd, empty confirmation,
			// mismatch, agreement unchecked.
			if (TextUtils.isEmpty(account)) {
				DialogUtil.showTips(mContext, R.string.email_empty);
			} else if (StringUtil.validateEmail(account)) {
				if (TextUtils.isEmpty(pwd)) {
					DialogUtil.showTips(mContext, R.string.pwd_empty);
				} else if (pwd.length() < 6) {
					DialogUtil.showTips(mContext, R.string.pwd_less_6);
				} else if (!StringUtil.checkPwd(pwd)) {
					DialogUtil.showTips(mContext, R.string.pwd_err);
				} else if (TextUtils.isEmpty(confirmPwd)) {
					DialogUtil.showTips(mContext, R.string.confirm_pwd_empty);
				} else if (!pwd.equals(confirmPwd)) {
					DialogUtil.showTips(mContext, R.string.two_pwd_diff);
				} else if (!cbAgree.isChecked()) {
					DialogUtil.showTips(mContext, R.string.not_agree_license);
				} else {
					args.put("username", account);
					// Type "1" marks registration; GetCheckCodeTask sends type "2" to a different
					// URL.
					args.put("type", "1");
					args.put("password", pwd);
					args.put("password2", confirmPwd);
					new CreateAccountTask(mContext, args).execute();
				}

			} else {
				DialogUtil.showTips(mContext, R.string.email_address_error);
			}

		} else if (v == tvAgree) { // 查看协议
			startActivity(UserLicenseAgreementActivity.class);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 获取校验码
	 */
	class GetCheckCodeTask extends BaseTask<String, Integer, Boolean> {

		public GetCheckCodeTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExe() {
		}

		/**
		 * Succeeds only when the response parses and has status 0. A null response or a network or
		 * JSON error returns false.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("username", params[0]);
			args.put("type", "2");
			try {
				String res = HttpUtil.sendPost(WebUrlConfig.URL_ACTIVATE, args);
				LogUtil.showMsg(CreateAccountActivity.this.TAG + " activate res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
						return true;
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
			// The button stays disabled until MyHandler receives the final 0 tick, which stops
			// repeat requests during the countdown.
			if (result) {
				// 可以获取验证码
				btnCheckCode.setEnabled(false);
				new TimeTask().start();
			} else {
				DialogUtil.showTips(mContext, R.string.get_checkcode_fail);
			}
		}
	}

	/**
	 * Runs on its own thread and sleeps between sends. It keeps running if the activity closes,
	 * but MyHandler ignores ticks once the weak reference is cleared.
	 */
	class TimeTask extends Thread {
		int time = TIME;

		@Override
		public void run() {
			while (time >= 0) {
				Message msg = handler.obtainMessage(MSG_TIME, time, 0);
				handler.sendMessage(msg);
				SystemClock.sleep(1000);
				time--;
			}

		}

	}

	/**
	 * Static with a WeakReference, so queued countdown messages do not keep a destroyed activity
	 * in memory.
	 */
	private static class MyHandler extends Handler {
		WeakReference<CreateAccountActivity> mActivityReference;

		MyHandler(CreateAccountActivity activity) {
			mActivityReference = new WeakReference<CreateAccountActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final CreateAccountActivity activity = mActivityReference.get();
			if (activity != null) {
				switch (msg.what) {
				case MSG_TIME:
					int time = msg.arg1;
					// The 0 tick restores the fetch label and enables the button; every other tick
					// shows the remaining seconds, such as "-30s".
					if (time == 0) {
						activity.btnCheckCode.setEnabled(true);
						activity.btnCheckCode.setText(R.string.fetch);
					} else {
						activity.btnCheckCode.setText("-" + time + "s");
					}
					break;
				}
			}
		}
	}

	class CreateAccountTask extends BaseTask<Void, Void, Boolean> {

		LoadingDialog loadingDialog;
		HashMap<String, String> args;
		String errMsg;

		CreateAccountTask(Context context, HashMap<String, String> args) {
			super(context);
			this.args = args;
		}

		@Override
		protected void onPreExe() {
			// The dialog is created here and dismissed in onPostExecute, so it is shown for the
			// whole request.
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Cookies are cleared before registering, so the new session does not mix with an
				// earlier login.
				HttpUtil.clearCookie();
				Log.e(CreateAccountActivity.this.TAG, "createCount============= url_regist = "+WebUrlConfig.URL_REGIST);
				String res = HttpUtil.sendPost(WebUrlConfig.URL_REGIST, args);
				LogUtil.showMsg(CreateAccountActivity.this.TAG + " regist res:" + res);

				if (res != null) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
						// Copies the server's "data" object into the shared GlobalInfo.userInfo,
						// which later screens read.
						json = json.optJSONObject("data");
						GlobalInfo.userInfo.userId = json.optInt("userId");
						GlobalInfo.userInfo.email = json.optString("email");
						GlobalInfo.userInfo.nickname = json.optString("nickname");
						GlobalInfo.userInfo.gender = json.optInt("gender");
						GlobalInfo.userInfo.height = json.optInt("height");
						GlobalInfo.userInfo.weight = json.optInt("weight");
						GlobalInfo.userInfo.birthday = json.optString("birthday");
						GlobalInfo.userInfo.mobile = json.optString("mobile");
						GlobalInfo.userInfo.picUrl = json.optString("avatar");
						// password2 equals password here, because onSleepClick only starts this
						// task when they match.
						GlobalInfo.userInfo.password = args.get("password2");

						return true;
					}else{
						// Keeps the server message for display; when it is empty, onPostExecute
						// falls back to the generic failure text.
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
			loadingDialog.dismiss();
			if (result) {
				// On success the time zone is uploaded and the current 12- or 24-hour setting is
				// sent before the success tip appears.
				UpLoadTimeZone upTimeZone = new UpLoadTimeZone();
				upTimeZone.uploadTimeZone();
			    boolean is24Hour = TimeUtill.HourIs24();
			    int timeFormat = (is24Hour)?24:12;
			    new TimeFormatTask(timeFormat).start();
				// Navigation waits for the tip to be dismissed; the activity then opens
				// UserInfoActivity marked as coming from createAccount and closes itself.
				DialogUtil.showTips(mContext, R.string.create_account_success, 1500, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Intent intent = new Intent(mContext, UserInfoActivity.class);
						intent.putExtra("from", "createAccount");
						startActivity4I(intent);
						exit();
					}
				});

			} else {
				if(TextUtils.isEmpty(errMsg)){
					errMsg = getString(R.string.create_account_fail);
				}
				DialogUtil.showTips(mContext,errMsg);
			}
		}
	}
}
