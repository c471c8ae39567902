/*
 * Lets the user look up another account by email address and open that account's detail screen.
 * Typing enables the search icon, and either the icon or the keyboard's search action passes the
 * trimmed text to search. search turns away empty, malformed or own addresses with a tip before it
 * starts SearchTask. SearchTask posts the address off the UI thread, builds a UserInfo with its
 * relationship and devices, and hands it to FriendDetailActivity for a result. A RESULT_OK that
 * comes back under REQCODE_ATTENTION is passed on to this screen's caller and closes this screen.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.bean.Nox;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.LoadingDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查找好友
 */
public class SearchFriendActivity extends BaseActivity {

	private ImageView ivSearch;
	private EditText etAccount;

	/**
	 * Request code used when FriendDetailActivity is started, and checked again in
	 * onActivityResult.
	 */
	private final int REQCODE_ATTENTION = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attentionfriend);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		etAccount = (EditText) findViewById(R.id.et_account);
		ivSearch = (ImageView) findViewById(R.id.iv_search);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		etAccount.addTextChangedListener(textWatcher);
		etAccount.setOnEditorActionListener(editorActionListener);
		ivSearch.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		int paddingLeft = getResources().getDimensionPixelSize(R.dimen.dp8);
		ivLeft.setPadding(paddingLeft, 0, 0, 0);
		tvTitle.setText(R.string.search_friends_title);
		ivSearch.setEnabled(false);
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == ivSearch) {
			String account = etAccount.getText().toString().trim();
			search(account);
		}
	}

	/**
	 * Handles only the keyboard's search action; returning false for any other action leaves it to
	 * the default handling.
	 */
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean done = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				done = true;
				String account = etAccount.getText().toString().trim();
				search(account);
			}
			return done;
		}
	};

	/**
	 * Only afterTextChanged acts: the icon is enabled while the field holds at least one
	 * character, even if that is only spaces, which search later trims and rejects as empty.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String str = s.toString();
			if (str.length() > 0) {
				ivSearch.setEnabled(true);
			} else {
				ivSearch.setEnabled(false);
			}
		}
	};

	private void search(String account) {
		if (TextUtils.isEmpty(account)) {
			DialogUtil.showTips(mContext, R.string.email_empty);
		} else if (!StringUtil.validateEmail(account)) {
			DialogUtil.showTips(mContext, R.string.email_address_error);
		} else if (account.equals(GlobalInfo.userInfo.email)) {
			DialogUtil.showTips(mContext, R.string.search_friend_err);
		} else {
			new SearchTask(mContext, account).execute();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both conditions must hold; a detail screen closed without RESULT_OK leaves the user here
		// to search again.
		if (resultCode == Activity.RESULT_OK && requestCode == REQCODE_ATTENTION) {
			setResult(Activity.RESULT_OK);
			exit();
		}
	}

	/**
	 * The result is the found user, or null on any failure; errMsg carries the server's "msg" into
	 * onPostExecute when the status is not 0.
	 */
	class SearchTask extends BaseTask<Void, Void, UserInfo> {
		String errMsg;
		String account;
		LoadingDialog loadingDialog;

		SearchTask(Context context, String account) {
			super(context);
			this.account = account;
		}

		@Override
		protected void onPreExe() {
			// The dialog is created here so onPostExecute can dismiss it, which relies on onPreExe
			// having run first.
			loadingDialog = new LoadingDialog(SearchFriendActivity.this.mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.show();
		}

		@Override
		protected UserInfo doInBackground(Void... params) {
			UserInfo user = null;
			try {
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("username", account);
				String res = HttpUtil.sendPost(WebUrlConfig.URL_SEARCH_USER, args);
				LogUtil.showMsg(SearchFriendActivity.this.TAG + " search res:" + res);
				// A null response, a non-zero status or any network or JSON exception leaves user
				// null.
				if (res != null) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
						json = json.optJSONObject("data");
						int relationShip = json.optInt("relationship");
						JSONObject ju = json.optJSONObject("userInfo");
						user = JsonParser.parseUserInfo(ju);
						// The searched address is stored as the user's email, together with the
						// relationship value taken from "data".
						user.email = account;
						user.relationShip = relationShip;
						JSONArray jad = json.optJSONArray("devices");
						// A missing "devices" array counts as zero devices. Each entry overwrites
						// its slot, so with two non-2 entries only the last one ends up in
						// user.bleDevice.
						int len = jad == null ? 0 : jad.length();
						for (int i = 0; i < len; i++) {
							JSONObject obj = jad.optJSONObject(i);
							int deviceType = obj.optInt("deviceType");
							if (deviceType == 2) {// Luna
								Nox luna = new Nox();
								luna.deviceId = obj.optString("deviceId");
								luna.versionCode = (float) obj.optDouble("deviceVersion");
								user.nox = luna;
							} else {// reston
								BleDevice reston = new BleDevice();
								reston.deviceId = obj.optString("deviceId");
								reston.versionCode = (float) obj.optDouble("deviceVersion");
								// Only the BLE device keeps its type, narrowed to short; the Nox
								// object gets no type.
								reston.deviceType = (short) deviceType;
								user.bleDevice = reston;
							}
						}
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
			return user;
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			super.onPostExecute(result);
			loadingDialog.dismiss();
			// A found user is passed as the "user" extra; otherwise the server's message is shown,
			// or search_fail when there was none.
			if (result != null) {
				Intent intent = new Intent(SearchFriendActivity.this.mContext, FriendDetailActivity.class);
				intent.putExtra("user", result);
				startActivity4Result(intent, REQCODE_ATTENTION);
			} else {
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.search_fail);
				}
				DialogUtil.showTips(SearchFriendActivity.this.mContext, errMsg);
			}
		}
	}
}
