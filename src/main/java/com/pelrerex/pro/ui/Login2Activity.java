/*
 * Runs the sign-in screen. It reads saved credentials from the "user" preferences and either logs
 * in at once or waits for the form. LoginTask posts the login on a background task and fills
 * GlobalInfo with the user, friends, members, devices, music, clocks and sleep settings. The
 * outcome is timed to line up with a 3D flip of mContainer, and goWhere then picks the next screen
 * from go2Where and historyCount. A separate forgot-password flow moves through forgetPwdStep 1 to
 * 3 using scale animations, GetCheckCodeTask and ResetPwdTask. MyHandler carries the tap-count
 * reset and the history-size result back into fields.
 */
package com.pelrerex.pro.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendario.pelrerex.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.AutoStart;
import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.AnalysisServer;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.HistoryDataServer;
import com.pelrerex.pro.server.impl.AnalysisServerImpi;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.help.AutoStartHelper;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.ui.help.SleepRemindHelper;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.MusicComparator;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TestModelUtils;
import com.pelrerex.pro.view.Rotate3dAnimation;
import com.pelrerex.pro.view.TipsDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * loginView, forgetPwdView and loadingView all live inside mContainer, and the code makes one of
 * them visible at a time by setting the others GONE.
 */
public class Login2Activity extends BaseActivity {

	/**
	 * Target of the 3D flip in applyRotation and SwapViews; its current width and height give the
	 * rotation pivot.
	 */
	private View mContainer;
	private EditText etEmail;
	private EditText etPassword;
	/**
	 * Shared by all three forgot-password steps; its meaning changes with the hint (email, check
	 * code, new password), so it is cleared on every step change.
	 */
	private EditText etInput;
	private View loginView;
	private View forgetPwdView;

	private View loadingView;
	private ImageView loadingPhoto;
	private TextView tv_tips;
	private Button btnLogin;
	private Button btnOK;
	private ImageView ivLoginBack;
	private ImageView ivForgetPwdBack;
	private TextView tvForgetPwd;
	private TextView tvForgetPwdTitle;
	private View ivLoading;
	/**
	 * Shown in place of ivLoading once goWhere starts routing.
	 */
	private View loadSuccess;;
	private TextView title_login;

	private ImageLoader imageLoader;

	/**
	 * Read from preferences with a default of true, so saved credentials trigger auto-login unless
	 * the flag was stored as false.
	 */
	private boolean autoLogin;

	/**
	 * 0 means the login form is shown, 1 means entering the email, 2 the check code and 3 the new
	 * password. It changes only in animation-end callbacks, so during a transition it still holds
	 * the previous step.
	 */
	private int forgetPwdStep = 0;

	/**
	 * These are the values LoginTask sends. initUI fills them from preferences and doLogin
	 * overwrites them from the fields.
	 */
	private String account;
	private String password;
	/**
	 * forgetAccount is captured at step 1 and checkCode at step 2; ResetPwdTask sends both
	 * together with the step-3 input.
	 */
	private String forgetAccount, checkCode;

	private SharedPreferences loginPref;
	/**
	 * Base time in milliseconds for every scale and flip animation and for the delays derived from
	 * them in onPostExecute, loginOffLine and goWhere.
	 */
	private int anim_duration = 500;

	/**
	 * Counts taps on the title; message 6001, posted two seconds after each tap, resets it to 0.
	 */
	private int clickNum = 0;
	/**
	 * Stays -1 until message 6002 delivers the history size; goWhere treats any value other than
	 * 0, including -1, as history to download.
	 */
	private int historyCount = -1;

	/**
	 * Created in initUI rather than findView, so the title tap listener can only use it because
	 * onCreate runs initUI right after findView.
	 */
	private MyHandler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login2);
		LogCustom.e(TAG, "----onCreate----");
		// Order matters: initListener and initUI use the views found here, and initUI creates
		// mHandler and may start LoginTask.
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		imageLoader = ImageLoader.getInstance();
		mContainer = findViewById(R.id.parent);
		etEmail = (EditText) findViewById(R.id.et_login_email);
		etPassword = (EditText) findViewById(R.id.et_login_pwd);
		etInput = (EditText) findViewById(R.id.et_input);
		loginView = findViewById(R.id.layout_login);
		forgetPwdView = findViewById(R.id.layout_forgetpwd);

		loadingView = findViewById(R.id.layout_loading);
		loadingPhoto = (ImageView) findViewById(R.id.iv_avatar);
		tv_tips = (TextView) findViewById(R.id.tv_tips);

		btnLogin = (Button) findViewById(R.id.btn_login);
		btnOK = (Button) findViewById(R.id.btn_ok);
		ivLoginBack = (ImageView) findViewById(R.id.iv_login_back);
		ivForgetPwdBack = (ImageView) findViewById(R.id.iv_forgetpwd_back);
		tvForgetPwd = (TextView) findViewById(R.id.tv_forget_pwd);
		tvForgetPwdTitle = (TextView) findViewById(R.id.tv_forgetpwd_title);

		ivLoading = findViewById(R.id.iv_anim);
		loadSuccess = findViewById(R.id.iv_loadSuccess);

		title_login = (TextView) findViewById(R.id.tv_login_title);
		title_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removing the pending reset and posting a new one restarts a two-second window on
				// each tap. Example: ten taps each under two seconds apart reach 10 and open the
				// test dialog; a two-second pause sets the count back to 0.
				mHandler.removeMessages(6001);
				clickNum++;
				if (clickNum == 10) {// 打开测试模式
					TestModelUtils testUtils = new TestModelUtils(Login2Activity.this);
					testUtils.createDialog(Login2Activity.this);

				}
				mHandler.sendEmptyMessageDelayed(6001, 2000);
			}
		});

	}

	@Override
	public void initListener() {
		tvForgetPwd.setOnClickListener(this);
		ivLoginBack.setOnClickListener(this);
		ivForgetPwdBack.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		btnOK.setOnClickListener(this);
		etPassword.setOnEditorActionListener(onEditorActionListener);
	}

	@Override
	public void initUI() {
		// Drops any user from a previous session before deciding whether to auto-login.
		GlobalInfo.userInfo.clear();
		loginPref = getSharedPreferences("user", Context.MODE_PRIVATE);

		tvForgetPwd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		autoLogin = loginPref.getBoolean("autoLogin", true);
		account = loginPref.getString("account", "");
		password = loginPref.getString("password", "");
		etEmail.setText(account);
		etPassword.setText(password);

		mHandler = new MyHandler(this);

		String log = TAG + " initUI auto:" + autoLogin + ",account:" + account;
		LogUtil.showMsg(log);
		LogUtil.logTemp(log);
		// Auto-login needs a stored account, a stored password and the flag. It shows loadingView
		// directly, and LoginTask with autoLogin true skips the forward flip.
		if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password) && autoLogin) {
			loginView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			etPassword.requestFocus();
			etPassword.setSelection(etPassword.length());
			new LoginTask(mContext, true).execute();
		} else {
			// Without a saved account the cursor goes to the email field; otherwise it goes to the
			// end of the password field.
			if (TextUtils.isEmpty(account)) {
				etEmail.requestFocus();
				etEmail.setSelection(etEmail.length());
			} else {
				etPassword.requestFocus();
				etPassword.setSelection(etPassword.length());
			}
		}
		// Push extras are kept so goWhere can forward them to MainActivity once login finishes.
		Intent intent = getIntent();
		mPushType = intent.getStringExtra("extra_type");
		mPushPage = intent.getStringExtra("extra_page");
	}

	@Override
	protected void onDestroy() {
		// Stops any running scale animation on both panels before the activity is torn down.
		loginView.clearAnimation();
		forgetPwdView.clearAnimation();
		super.onDestroy();
	}

	@Override
	public void onSleepClick(View v) {
		// Picks the action by comparing the clicked view against the fields registered in
		// initListener.
		if (v == ivLoginBack) {
			exit();
		} else if (v == ivForgetPwdBack) {// 忘记密码，返回
			// Back walks the forgot-password flow one step. Step 1 shrinks this panel and grows
			// the login form; steps 2 and 3 shrink and regrow the same panel with the previous
			// step's hint.
			if (forgetPwdStep == 1) {
				setForgetPwdViewVisible(false, new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						forgetPwdView.setVisibility(View.GONE);
						setLoginViewVisible(true, new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								loginView.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// The step drops from 1 to 0 only once the login form has fully
								// grown back.
								forgetPwdStep--;
							}
						});
					}
				});
			} else if (forgetPwdStep == 2) {
				setForgetPwdViewVisible(false, new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Step 2 back to 1: the input is cleared and the email hint restored, so
						// the user re-enters the address.
						setForgetPwdViewVisible(true, new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								tvForgetPwdTitle.setText(R.string.forget_password);
								etInput.setText(null);
								etInput.setHint(R.string.email_address_hint);
								forgetPwdView.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								forgetPwdStep--;
							}
						});
					}
				});
			} else if (forgetPwdStep == 3) {
				setForgetPwdViewVisible(false, new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Step 3 back to 2: the check-code hint returns. The old checkCode value
						// is kept until the user confirms step 2 again.
						setForgetPwdViewVisible(true, new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								tvForgetPwdTitle.setText(R.string.forget_password);
								etInput.setText(null);
								etInput.setHint(R.string.checkcode_hint);
								forgetPwdView.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								forgetPwdStep--;
							}
						});
					}
				});
			}
		} else if (v == btnLogin) {// 登录
			doLogin();
		} else if (v == tvForgetPwd) {
			// Collapses the login form, then grows the forgot panel with the email hint; the step
			// becomes 1 only when that animation ends.
			setLoginViewVisible(false, new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					loginView.setVisibility(View.GONE);
					setForgetPwdViewVisible(true, new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							tvForgetPwdTitle.setText(R.string.forget_password);
							etInput.setText(null);
							etInput.setHint(R.string.email_address_hint);
							forgetPwdView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							forgetPwdStep = 1;
						}
					});
				}
			});
		} else if (v == btnOK) {
			// The OK button's meaning depends on forgetPwdStep; at step 0 it does nothing.
			if (forgetPwdStep == 1) {
				// This local shadows the account field, so the login account is left untouched.
				String account = etInput.getText().toString().trim();
				if (TextUtils.isEmpty(account)) {
					DialogUtil.showTips(mContext, R.string.email_empty);
					return;
				}
				if (!StringUtil.validateEmail(account)) {
					DialogUtil.showTips(mContext, R.string.email_address_error);
					return;
				}
				// 获取验证码
				forgetAccount = account;
				new GetCheckCodeTask(mContext).execute(account);
			} else if (forgetPwdStep == 2) {
				// The code is taken as typed, even when empty, and the step moves to 3 when the
				// regrow animation ends.
				checkCode = etInput.getText().toString().trim();
				setForgetPwdViewVisible(false, new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						setForgetPwdViewVisible(true, new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								tvForgetPwdTitle.setText(R.string.forget_password);
								etInput.setText(null);
								etInput.setHint(R.string.newpwd_hint);
								forgetPwdView.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								forgetPwdStep++;
							}
						});
					}
				});

			} else if (forgetPwdStep == 3) {
				// Sends the email from step 1, the code from step 2 and the trimmed new password.
				new ResetPwdTask(mContext).execute(forgetAccount, checkCode, etInput.getText().toString().trim());
			}
		}
	}

	/**
	 * The keyboard's Done action on the password field runs the same path as the login button. It
	 * returns true only for Done, so other actions keep their default handling.
	 */
	private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean res = false;
			if (actionId == EditorInfo.IME_ACTION_DONE) {// 完成事件
				res = true;
				doLogin();
			}

			return res;
		}
	};

	/**
	 * Checks run in order: empty email, then email format, then empty password; the first failure
	 * shows a tip and stops. Both values are trimmed, so a password of only spaces counts as
	 * empty.
	 */
	private void doLogin() {
		account = etEmail.getText().toString().trim();
		password = etPassword.getText().toString().trim();

		if (TextUtils.isEmpty(account)) {
			DialogUtil.showTips(mContext, R.string.email_empty);
			return;
		}
		if (!StringUtil.validateEmail(account)) {
			DialogUtil.showTips(mContext, R.string.email_address_error);
			return;
		}
		if (TextUtils.isEmpty(password)) {
			DialogUtil.showTips(mContext, R.string.pwd_empty);
			return;
		}
		new LoginTask(mContext, false).execute();
	}

	/**
	 * This autoLogin shadows the activity's field; true means initUI started the task from stored
	 * credentials. status stays -1 until a response is parsed, and errMsg takes the server's "msg"
	 * on a non-zero status.
	 */
	class LoginTask extends BaseTask<Void, Void, Boolean> {
		long startTime, endTime;
		boolean autoLogin = false;
		int status = -1;
		String errMsg;

		public LoginTask(Context context, boolean autoLogin) {
			super(context);
			this.autoLogin = autoLogin;
		}

		@Override
		public void onCancel() {
			super.onCancel();
			// A cancelled auto-login falls back to offline data; a cancelled manual login does
			// nothing extra.
			if (autoLogin) {
				loginOffLine();
			}
		}

		@Override
		protected void onPreExe() {
			// A manual login starts the flip from 0 to 90 degrees, with position 1 also hiding the
			// keyboard. startTime lets onPostExecute wait out the rest of the animation.
			if (!autoLogin) {
				applyRotation(1, 0, 90);
			}
			startTime = System.currentTimeMillis();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean res = false;
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("username", account);
			args.put("password", password);
			// The newest message id stored in preferences is sent with the credentials, defaulting
			// to 0.
			int newestMsgId = loginPref.getInt("sp_key_newest_msg_id", 0);
			args.put("newestMsgId", newestMsgId + "");
			// 仅在服务器信息解析失败时重试
			for (int i = 0; i < 2; i++) {
				// The loop runs at most twice. Only the continue after parseServerInfo returns
				// false reaches a second pass; success breaks out, and every other path hits the
				// break at the end of the body.
				try {
					// Stored cookies are cleared before each attempt.
					HttpUtil.clearCookie();
					String result = HttpUtil.sendPost(WebUrlConfig.URL_LOGIN, args);
					LogCustom.e(Login2Activity.this.TAG, "-----doInBackground----login res:" + result);
					if (!TextUtils.isEmpty(result)) {
						JSONObject json = new JSONObject(result);
						status = json.optInt("status");
						// Status 0 is success; any other value keeps res false and stores the
						// server message.
						if (status == 0) {
							json = json.optJSONObject("data");
							int unReadMessage = json.optInt("unReadMessage");
							int unReadFriendRequest = json.optInt("unReadFriendRequest");
							JSONObject systemObj = json.optJSONObject("system");
							String sleepSystem = systemObj.optString("sleepSystem");
							String chunyu = systemObj.optString("chunyu");
							String wenjuan = systemObj.optString("wenjuan");
							boolean sleepSystemEnabled = false;
							boolean chunyuEnabled = false;
							// Each flag becomes true only for the exact string "true".
							if ("true".equals(sleepSystem)) {
								sleepSystemEnabled = true;
							}
							if ("true".equals(chunyu)) {
								chunyuEnabled = true;
							}
							if (unReadFriendRequest > 0) {
								GlobalInfo.mHaveNewFriendRequest = true;
							} else {
								GlobalInfo.mHaveNewFriendRequest = false;
							}

							GlobalInfo.mUnReadMessage = unReadMessage;
							GlobalInfo.sleepSystem = sleepSystemEnabled;
							GlobalInfo.chunyu = chunyuEnabled;

							// The "wenjuan" value goes into its own preferences file,
							// "wenjuan_url".
							getSharedPreferences("wenjuan_url", Context.MODE_PRIVATE).edit().putString("wenjuan_url", wenjuan).commit();

							// The pair is saved as soon as the server accepts it, before the rest
							// of the response is parsed.
							SharedPreferences.Editor editor = loginPref.edit();
							editor.putString("account", account);
							editor.putString("password", password);
							editor.commit();

							try {
								// If parseServerInfo throws, the exception is printed and parsing
								// continues as if it succeeded.
								boolean bServerInfo = JsonParser.parseServerInfo(json.getJSONObject("serverInfo"));
								if (!bServerInfo) {
									continue;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The key "fistLogin2" is read as spelled. When it is true the
							// response carries a member list: more than one member sends the user
							// to choose a main account, and a single member becomes the current
							// user at once.
							boolean firstLogin2 = json.optBoolean("fistLogin2");
							if (firstLogin2) {// 返回的数据是member列表
								JSONArray jsMem = json.optJSONArray("members");
								int len = jsMem.length();
								for (int j = 0; j < len; j++) {
									UserInfo mem = JsonParser.parseUserInfo(jsMem.getJSONObject(j));
									members.add(mem);
								}
								if (len > 1) {// 选择主账号
									go2Where = 4;
								} else {// 只有一个账号
									UserInfo user = members.get(0);
									GlobalInfo.setCurrentUserInfo(user);
									editor.putString("userInfo", user.getJsonString());
									editor.commit();
								}
							} else {
								// When "adviceCommentVersion" is present, it is parsed as an int
								// and comment data for that version is requested.
								JSONObject system = json.optJSONObject("system");
								if (system != null) {
									String version = system.optString("adviceCommentVersion");
									if (!TextUtils.isEmpty(version)) {
										int v = Integer.parseInt(version);
										AnalysisServer analysisServer = new AnalysisServerImpi();
										analysisServer.DownCommentDataFromServer(v);
									}
								}
								// The user JSON is saved raw for later sessions and parsed into
								// the current GlobalInfo user.
								JSONObject data = json.optJSONObject("user");
								editor.putString("userInfo", data.toString());
								editor.commit();
								GlobalInfo.setCurrentUserInfo(JsonParser.parseUserInfo(data));

								JSONObject userExt = json.optJSONObject("userExt");
								// Defaults to 1 when there is no "userExt"; otherwise
								// "temperatureType" is narrowed to a byte.
								byte tempUnit = 1;// 摄氏度
								if (userExt != null) {
									tempUnit = (byte) userExt.optInt("temperatureType");
								}
								editor.putInt("tempUnit", tempUnit).commit();

								// Friends are tagged group 1 and members group 2. Both global
								// lists are cleared first so a repeated login does not duplicate
								// entries. The raw arrays are stored only when non-empty, so an
								// empty reply leaves the earlier stored list in place.
								GlobalInfo.friends.clear();
								JSONArray jfriends = json.optJSONArray("friends");
								int fcount = (jfriends == null) ? 0 : jfriends.length();
								for (int k = 0; k < fcount; k++) {
									UserInfo f = JsonParser.parseUserInfo(jfriends.getJSONObject(k));
									f.userGroup = 1;
									GlobalInfo.friends.add(f);
								}
								if (fcount > 0) {
									editor.putString("friends", jfriends.toString()).commit();
								}

								GlobalInfo.members.clear();
								JSONArray jmembers = json.optJSONArray("members");
								int mcount = (jmembers == null) ? 0 : jmembers.length();
								for (int l = 0; l < mcount; l++) {
									UserInfo m = JsonParser.parseUserInfo(jmembers.getJSONObject(l));
									m.userGroup = 2;
									GlobalInfo.members.add(m);
								}
								if (mcount > 0) {
									editor.putString("members", jmembers.toString()).commit();
								}
								JSONArray jPlatforms = json.optJSONArray("thirdPlatform");
								int pcount = (jPlatforms == null) ? 0 : jPlatforms.length();
								for (int k = 0; k < pcount; k++) {
									UserInfo.ThirdPlatform platform = JsonParser.parsePlatform(jPlatforms.getJSONObject(k));
									GlobalInfo.userInfo.platforms.add(platform);
								}
								if (pcount > 0) {
									editor.putString("platforms", jPlatforms.toString()).commit();
								}

								// The device list is requested with no arguments. When "data" is
								// missing an empty string is still stored and parsed.
								String deviceRes = HttpUtil.sendPost(WebUrlConfig.URL_DEVICE_LIST, null);
								if (!TextUtils.isEmpty(deviceRes)) {
									JSONObject json1 = new JSONObject(deviceRes);
									if (json1.optInt("status") == 0) {
										JSONArray jsonArr = json1.optJSONArray("data");
										String deviceInfo = "";
										if (jsonArr != null) {
											deviceInfo = jsonArr.toString();
										}

										editor.putString("deviceInfo", deviceInfo).commit();

										JsonParser.parseDeviceInfo(deviceInfo);
									}
								}
								LogCustom.w(Login2Activity.this.TAG, "GlobalInfo.userInfo.nox:  " + GlobalInfo.userInfo.nox);
								// userExt may be null here when the response had no "userExt".
								JsonParser.parseNoxInfo(userExt);
								// 加载音乐信息
								String language = GlobalInfo.languageAssign;
								// The music version is kept per language under "musicVersion1_"
								// plus the language. The returned version replaces it.
								long musicVersion = loginPref.getLong("musicVersion1_" + language, 0);
								args.clear();
								args.put("musicVersion", String.valueOf(musicVersion));
								String sleepHelperConfig = HttpUtil.sendPost(WebUrlConfig.URL_SLEEP_HELPER_INFO, args);
								LogCustom.w(Login2Activity.this.TAG, " sleephelper res:" + sleepHelperConfig + ",musicVersion:" + musicVersion);
								if (!TextUtils.isEmpty(sleepHelperConfig)) {
									JSONObject json1 = new JSONObject(sleepHelperConfig);
									if (json1.optInt("status") == 0) {
										json1 = json1.optJSONObject("data");
										if (json1 != null) {
											musicVersion = json1.optLong("musicVersion");
											loginPref.edit().putLong("musicVersion1_" + language, musicVersion).commit();
											JSONArray jarr = json1.optJSONArray("allMusicSleep");
											int musicCount = jarr == null ? 0 : jarr.length();
											// A non-empty "allMusicSleep" replaces
											// GlobalInfo.sleepMusics and is cached per language;
											// an empty or missing one loads the local list for
											// that language instead.
											if (musicCount > 0) {
												GlobalInfo.sleepMusics.clear();
												loginPref.edit().putString("sleepMusic_" + language, jarr.toString()).commit();
												JsonParser.parseSleepMusic(jarr);
											} else {
												// 加载本地助眠音乐
												SleepUtil.loadLocalSleepMusic(language);
											}
											jarr = json1.optJSONArray("musicSleep");
											musicCount = jarr == null ? 0 : jarr.length();
											ArrayList<SleepMusic> musicSleepLoadList = new ArrayList<SleepMusic>();
											if (musicCount > 0) {
												musicSleepLoadList = JsonParser.parseSleepMusic2(jarr);
											}
											SleepMusic music1, music2;
											// Marks isLoad on each sleep music whose id appears in
											// "musicSleep"; the inner loop stops at the first
											// match. Example: ids [3, 7] against a global list [1,
											// 3, 5] mark only id 3.
											for (int loadIndex = 0; loadIndex < musicSleepLoadList.size(); loadIndex++) {
												music1 = musicSleepLoadList.get(loadIndex);
												for (int musicIndex = 0; musicIndex < GlobalInfo.sleepMusics.size(); musicIndex++) {
													music2 = GlobalInfo.sleepMusics.get(musicIndex);
													if (music1.id == music2.id) {
														music2.isLoad = true;
														break;
													}
												}
											}

											LogCustom.w(Login2Activity.this.TAG, "---musicSleepLoadList--： " + musicSleepLoadList);
											// 排序
											Collections.sort(GlobalInfo.sleepMusics, musicComparator);
											LogCustom.w(Login2Activity.this.TAG, "---GlobalInfo.sleepMusics--： " + GlobalInfo.sleepMusics);
											jarr = json1.optJSONArray("allMusicClock");
											musicCount = jarr == null ? 0 : jarr.length();
											// Clock music follows the same replace-or-load-local
											// rule and the same isLoad marking as sleep music.
											if (musicCount > 0) {
												GlobalInfo.clockMusics.clear();
												loginPref.edit().putString("clockMusic_" + language, jarr.toString()).commit();
												JsonParser.parseClockMusic(jarr);
											} else {
												SleepUtil.loadLocalClockMusic(language);
											}
											jarr = json1.optJSONArray("musicClock");
											musicCount = jarr == null ? 0 : jarr.length();
											ArrayList<SleepMusic> musicClockLoadList = new ArrayList<SleepMusic>();
											if (musicCount > 0) {
												musicClockLoadList = JsonParser.parseClockMusic2(jarr);
											}
											for (int loadIndex = 0; loadIndex < musicClockLoadList.size(); loadIndex++) {
												music1 = musicClockLoadList.get(loadIndex);
												for (int musicIndex = 0; musicIndex < GlobalInfo.clockMusics.size(); musicIndex++) {
													music2 = GlobalInfo.clockMusics.get(musicIndex);
													if (music1.id == music2.id) {
														music2.isLoad = true;
														break;
													}
												}
											}
											LogCustom.w(Login2Activity.this.TAG, "---musicClockLoadList--： " + musicClockLoadList);
											// 排序
											Collections.sort(GlobalInfo.clockMusics, musicComparator);
											LogCustom.w(Login2Activity.this.TAG, "---GlobalInfo.clockMusics--： " + GlobalInfo.clockMusics);

											jarr = json1.optJSONArray("alarmClock");
											int clockCount = jarr == null ? 0 : jarr.length();
											// Cleared even when the array is empty, so an empty
											// reply leaves no clocks. Each clock is saved locally.
											// An alarm is set only for a valid clock when the user
											// has no nox; otherwise cancelAlarm is called.
											GlobalInfo.clocks.clear();
											if (clockCount > 0) {
												for (int clockIndex = 0; clockIndex < clockCount; clockIndex++) {
													SmartClock clock = JsonParser.parseClock(jarr.optJSONObject(clockIndex));
													GlobalInfo.clocks.add(clock);

													ClockHelper.saveClock2Local(clock);
													if (ClockHelper.isValidClock(clock) && GlobalInfo.userInfo.nox == null) {// nox设备时钟不需本地处理，只需处理服务器返回的时钟信息即可
														ClockHelper.setAlarmClock(Login2Activity.this.mContext, clock);
													} else {
														ClockHelper.cancelAlarm(Login2Activity.this.mContext);
													}
												}
											}

											// When present, the sleep-aiding config is copied into
											// GlobalInfo.sleepConfig and saved.
											JSONObject config = json1.optJSONObject("sleepAiding");
											if (config != null) {
												SleepHelperConfig sc = JsonParser.parseSleepHelperConfig(config);
												GlobalInfo.sleepConfig.copy(sc);
												SleepHelperService.saveConfig2Local(GlobalInfo.sleepConfig);
											}
										}
									} else {
										// A non-zero status or an empty response falls back to
										// local sleep and clock music.
										SleepUtil.loadLocalSleepMusic(language);
										SleepUtil.loadLocalClockMusic(language);
									}
								} else {
									SleepUtil.loadLocalSleepMusic(language);
									SleepUtil.loadLocalClockMusic(language);
								}

								// A second request fetches the remind and auto-start settings;
								// json is reused for its result.
								String sleepConfigRes = HttpUtil.sendPost(WebUrlConfig.URL_GET_SLEEP_CONFIG, null);
								if (!TextUtils.isEmpty(sleepConfigRes)) {
									json = new JSONObject(sleepConfigRes);
									if (json.optInt("status") == 0) {
										json = json.optJSONObject("data");
										JSONObject jsonRemind = json.optJSONObject("remind");
										if (jsonRemind != null) {
											GlobalInfo.sleepConfig.sleepRemind = JsonParser.parseSleepRemind(jsonRemind);
											// A weekly-repeating remind is always scheduled. A
											// one-off remind is scheduled only if today's
											// hour:minute has not passed. Example: at 22:10 a
											// 21:30 remind is skipped and a 23:00 remind is set.
											if (GlobalInfo.sleepConfig.sleepRemind.getWeekRepeat() > 0) {
												SleepRemindHelper.setRemind(Login2Activity.this.mContext, GlobalInfo.sleepConfig.sleepRemind);
											} else {
												Calendar calendar = Calendar.getInstance();
												calendar.set(Calendar.HOUR_OF_DAY, GlobalInfo.sleepConfig.sleepRemind.hour);
												calendar.set(Calendar.MINUTE, GlobalInfo.sleepConfig.sleepRemind.minute);
												if (calendar.getTimeInMillis() >= System.currentTimeMillis()) {
													SleepRemindHelper.setRemind(Login2Activity.this.mContext, GlobalInfo.sleepConfig.sleepRemind);
												}
											}

											// Saved locally whether or not an alarm was scheduled.
											SleepRemindHelper.saveConfig2Local(GlobalInfo.sleepConfig.sleepRemind);
										}

										JSONObject jsonAutoStart = null;
										// Device type 10 reads the first entry of "timingWithEnd";
										// any other or missing device reads the "timing" object.
										if (GlobalInfo.userInfo.bleDevice != null && GlobalInfo.userInfo.bleDevice.deviceType == 10) {
											JSONArray ja = json.optJSONArray("timingWithEnd");
											if (ja != null) {
												jsonAutoStart = ja.optJSONObject(0);
											}
										} else {
											jsonAutoStart = json.optJSONObject("timing");
										}
										if (jsonAutoStart != null) {
											AutoStart autoStart = JsonParser.parseAutoStart(jsonAutoStart);
											AutoStartHelper.saveConfig2Local(autoStart);

											if (GlobalInfo.userInfo.bleDevice != null) {
												GlobalInfo.userInfo.bleDevice.autoStart = autoStart;
											}
										}
									}
								}
							}
							// Both the member-list branch and the full-profile branch count as
							// success.
							res = true;
							break;
						} else {
							errMsg = json.optString("msg");
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			return res;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			LogCustom.e(Login2Activity.this.TAG, "-----onPostExecute-----login onPostExecute res:" + result + ",autoLogin:" + autoLogin + "    errMsg: " + errMsg);
			endTime = System.currentTimeMillis();
			// Delay = 3 × anim_duration minus the time since onPreExe, floored at 0. Example with
			// 500 ms: a 400 ms request gives 1000 − 400 + 500 = 1100 ms; a 2000 ms request gives
			// −500, clamped to 0.
			long disTime = anim_duration * 2 - (endTime - startTime);
			disTime += anim_duration;// 延时动画相关
			if (disTime < 0) {
				disTime = 0;
			}
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// The activity may have finished during the delay, so the result is applied
					// only while it is alive.
					if (ActivityUtil.isActivityAlive(Login2Activity.this)) {
						if (result) {

							tv_tips.setText(R.string.login_loading_tips);
							// A userId of 0 means no current user was set, as in the multi-member
							// branch, so the password and avatar are not applied.
							if (GlobalInfo.userInfo.userId != 0) {
								GlobalInfo.userInfo.password = password;
								if (!TextUtils.isEmpty(GlobalInfo.userInfo.picUrl)) {
									imageLoader.displayImage(GlobalInfo.userInfo.picUrl, loadingPhoto, SleepApplication.getInstance().getImageOption());
								}
							}
							LoginHelper.initDeviceServer();

							updateData();
						} else {
							String tmpAccount = loginPref.getString("account", "");
							String tmpPwd = loginPref.getString("password", "");
							// A failed auto-login with stored credentials goes offline unless the
							// status is 2003. Otherwise a tip appears and, when dismissed, the
							// flip runs back from 180 to 90 degrees; SwapViews then finishes at
							// the login form.
							if (autoLogin && (!TextUtils.isEmpty(tmpAccount) && !TextUtils.isEmpty(tmpPwd)) && status != 2003) {// 自动登录
								loginOffLine();
							} else {
								if (TextUtils.isEmpty(errMsg)) {
									errMsg = getString(R.string.login_fail);
								}
								DialogUtil.showTips(Login2Activity.this.mContext, errMsg, 1500, new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										applyRotation(-1, 180, 90);
									}
								});
							}
						}
					}

				}

			}, disTime);

		}

	}

	/**
	 * Shared comparator for the music sorts in LoginTask.
	 */
	private MusicComparator musicComparator = new MusicComparator();

	private String mPushType;
	private String mPushPage;

	/**
	 * Applies offline login, shows the avatar if there is one, then waits 3 × anim_duration minus
	 * the time spent (floored at 0) before showing the offline tip and routing.
	 */
	private void loginOffLine() {
		long t1 = System.currentTimeMillis();
		LoginHelper.loginOffLine();
		if (!TextUtils.isEmpty(GlobalInfo.userInfo.picUrl)) {
			imageLoader.displayImage(GlobalInfo.userInfo.picUrl, loadingPhoto, SleepApplication.getInstance().getImageOption());
		}
		long t2 = System.currentTimeMillis();
		long disTime = anim_duration * 2 - (t2 - t1) + anim_duration;// 额外加上逆转动画时长
		if (disTime < 0) {
			disTime = 0;
		}
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				tv_tips.setText(R.string.LoginErr_intro);
				updateData();
			}
		}, disTime);

	}

	/**
	 * Scales the login form from or to its centre. There is no fillAfter, so callers hide the view
	 * in onAnimationEnd; otherwise it would snap back to full size.
	 */
	private void setLoginViewVisible(boolean show, Animation.AnimationListener listener) {
		Animation animation;
		if (show) {
			animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		} else {
			animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(anim_duration);
		animation.setAnimationListener(listener);
		loginView.startAnimation(animation);
	}

	/**
	 * Same scale animation applied to the forgot-password panel.
	 */
	private void setForgetPwdViewVisible(boolean show, Animation.AnimationListener listener) {
		Animation animation;
		if (show) {
			animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		} else {
			animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(anim_duration);
		animation.setAnimationListener(listener);
		forgetPwdView.startAnimation(animation);
	}

	/**
	 * Asks whether to send an activation code. OK dismisses the dialog and only shows a toast when
	 * there is no network.
	 */
	protected void sendAcdialog() {
		final Dialog dialog = new Dialog(this, R.style.myDialog);
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_defaultlayout, null);
		TextView tv = (TextView) v.findViewById(R.id.tv_title);// 标题
		tv.setVisibility(View.GONE);
		TextView tvContent = (TextView) v.findViewById(R.id.tv_content);// 内容
		tvContent.setText(R.string.confirm_send_activation_code);
		TextView tvClose = (TextView) v.findViewById(R.id.tv_close);// 关闭按钮
		tvClose.setText(R.string.cancel);
		tvClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvOk = (TextView) v.findViewById(R.id.tv_ok);// 确定按钮
		tvOk.setText(R.string.ok);
		tvOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (!NetWorkUtil.isNetworkConnected(Login2Activity.this)) {
					Toast.makeText(Login2Activity.this, R.string.not_connect_internet, Toast.LENGTH_SHORT).show();
				}
			}

		});
		dialog.setContentView(v);
		dialog.show();
	}

	private void updateData() {
		// When online, asks for the history size on a thread, with the reply coming to mHandler as
		// 6002, and uploads error history. goWhere is called immediately, so historyCount may
		// still be -1 when the route is chosen.
		if (NetWorkUtil.isNetworkConnected(this)) {
			HistoryDataServer dataServer = new HistoryDataServer();
			dataServer.getHistroySizeByThread(mHandler, 6002);
			dataServer.uploadErrHistory(GlobalInfo.userInfo.userId);
		}
		goWhere();
	}

	/**
	 * Read by goWhere; LoginTask sets 4 and goWhere itself sets 3.
	 */
	private int go2Where = 1;// 跳转到哪里 1：main 2：升级 3：填写个人资料 4：选择主账号

	private void goWhere() {
		ivLoading.setVisibility(View.INVISIBLE);
		loadSuccess.setVisibility(View.VISIBLE);

		DeviceServer deviceServer = SleepApplication.getInstance().getDeviceServer();
		// With an OnlyRODeviceServerImpi whose device type is 10, the sleep helper is marked over.
		if (deviceServer instanceof OnlyRODeviceServerImpi) {
			if (deviceServer.getDeviceType() == 10)
				SleepHelperService.setSleepHelperOver(true);
		}
		// A profile with no nickname, gender, birthday, height or weight is routed to the profile
		// form, except when the user must first choose a main account.
		if (go2Where != 4 && TextUtils.isEmpty(GlobalInfo.userInfo.nickname) && GlobalInfo.userInfo.gender == 0 && TextUtils.isEmpty(GlobalInfo.userInfo.birthday) && GlobalInfo.userInfo.height == 0 && GlobalInfo.userInfo.weight == 0) {// 说明是第一次登录
			go2Where = 3;
		}
		// Copied into a final local so the runnable sees the route chosen now.
		final int where = go2Where;
		// Routing waits one anim_duration so the success icon stays visible briefly.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (where == 1) {// main
					// Online with history to fetch goes to the download screen; otherwise
					// MainActivity opens, receiving the push extras only when extra_type was
					// present.
					if (NetWorkUtil.isNetworkConnected(Login2Activity.this) && historyCount != 0) {
						startActivity(DownHistoryActivity.class);
					} else {
						if (mPushType == null) {
							startActivity(MainActivity.class);
						} else {
							Intent intent = new Intent(mContext, MainActivity.class);
							intent.putExtra("extra_type", mPushType);
							intent.putExtra("extra_page", mPushPage);
							startActivity(intent);
						}
					}
					// Every route removes this activity after starting the next screen.
					SleepApplication.getInstance().popActivity(Login2Activity.this);
				} else if (where == 2) {// 升级
					Intent intent = new Intent(mContext, UpgradeActivity.class);
					intent.putExtra("from", "login2");
					intent.putExtra("device", GlobalInfo.userInfo.bleDevice);
					startActivity4I(intent);
					SleepApplication.getInstance().popActivity(Login2Activity.this);
				} else if (where == 3) {// 填写个人资料
					Intent intent = new Intent(mContext, UserInfoActivity.class);
					intent.putExtra("from", "login");
					startActivity4I(intent);
					SleepApplication.getInstance().popActivity(Login2Activity.this);
				} else if (where == 4) {// 选择主账号
					Intent intent = new Intent(mContext, SetMainAccountActivity.class);
					intent.putExtra("members", members);
					startActivity4I(intent);
					SleepApplication.getInstance().popActivity(Login2Activity.this);
				}

			}
		}, anim_duration);
	}

	private ArrayList<UserInfo> members = new ArrayList<UserInfo>();

	/**
	 * Requests a check code for the given email with type "1"; a null response or a non-zero
	 * status gives false.
	 */
	class GetCheckCodeTask extends BaseTask<String, Integer, Boolean> {

		public GetCheckCodeTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExe() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean res = false;
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("username", params[0]);
			args.put("type", "1");
			try {
				String result = HttpUtil.sendPost(WebUrlConfig.URL_FORGET_PWD, args);
				if (result != null) {
					JSONObject json = new JSONObject(result);
					if (json.optInt("status") == 0) {
						res = true;
					} else {
						res = false;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			// On success, the dialog's OK moves the panel to the check-code step. Any failure,
			// including a network error, shows account_not_exists.
			if (result) {
				TipsDialog tipsDialog = new TipsDialog(Login2Activity.this.mContext);
				tipsDialog.setInfo(R.string.reset_pwd_title, R.string.reset_pwd_msg);
				tipsDialog.setOKListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setForgetPwdViewVisible(false, new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								setForgetPwdViewVisible(true, new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
										etInput.setText(null);
										etInput.setHint(R.string.checkcode_hint);
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										forgetPwdStep = 2;// on to the check code from the e-mail
									}
								});
							}
						});
					}
				});
				tipsDialog.show();
			} else {
				DialogUtil.showTips(Login2Activity.this.mContext, R.string.account_not_exists);
			}
		}
	}

	/**
	 * Sends email, code and new password; the result is true only for a non-null response with
	 * status 0.
	 */
	class ResetPwdTask extends BaseTask<String, Void, Boolean> {

		public ResetPwdTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExe() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			HashMap<String, String> args = new HashMap<String, String>();
			args.put("username", params[0]);
			args.put("code", params[1]);
			args.put("password", params[2]);
			try {
				String result = HttpUtil.sendPost(WebUrlConfig.URL_RESET_PWD, args);
				return result != null && new JSONObject(result).optInt("status") == 0;
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			super.onPostExecute(res);
			// After the success tip closes, the forgot panel shrinks, the step resets to 0 and the
			// login form grows back. The new password is not copied into the login fields.
			if (res) {
				DialogUtil.showTips(mContext, R.string.change_pwd_success, 2000, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						setForgetPwdViewVisible(false, new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								forgetPwdStep = 0;
								forgetPwdView.setVisibility(View.GONE);
								setLoginViewVisible(true, new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										loginView.setVisibility(View.VISIBLE);
									}
								});
							}
						});
					}
				});
			} else {
				DialogUtil.showTips(mContext, R.string.change_pwd_fail);
			}
		}
	}

	/**
	 * Holds the activity weakly, so queued messages do not keep it in memory; messages arriving
	 * after it is gone are ignored.
	 */
	private static class MyHandler extends Handler {
		WeakReference<Login2Activity> mActivityReference;

		MyHandler(Login2Activity activity) {
			mActivityReference = new WeakReference<Login2Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final Login2Activity activity = mActivityReference.get();
			if (activity != null) {
				switch (msg.what) {
				// 6001 ends the tap-count window for test mode; 6002 carries the history size in
				// arg1.
				case 6001:
					activity.clickNum = 0;
					break;
				case 6002:
					activity.historyCount = msg.arg1;
					break;
				}
			}
		}
	}

	/**
	 * Runs the first half of the flip: position 1 turns 0→90 after hiding the keyboard, and −1
	 * turns 180→90. fillAfter holds the container edge-on until the listener posts SwapViews for
	 * the second half.
	 */
	private void applyRotation(int position, float start, float end) {
		if (position == 1) {
			ActivityUtil.hideSoftInput(this, etPassword);
		}
		// Find the center of the container
		final float centerX = mContainer.getWidth() / 2.0f;
		final float centerY = mContainer.getHeight() / 2.0f;
		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
		rotation.setDuration(anim_duration);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new Anima3DLis(position));
		mContainer.startAnimation(rotation);
	}

	/**
	 * Second half of the flip; it swaps panels while the container is edge-on, so the change is
	 * never seen.
	 */
	private final class SwapViews implements Runnable {
		private final int mPosition;

		public SwapViews(int position) {
			mPosition = position;
		}

		public void run() {
			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;
			Rotate3dAnimation rotation;
			// Going forward shows loadingView pre-rotated 180 degrees on Y, so it reads correctly
			// once the container ends at 180. Going back restores the login form and turns 90→0.
			if (mPosition > -1) {
				loginView.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
				loadingView.requestFocus();
				loadingView.setRotationY(180);

				rotation = new Rotate3dAnimation(90, 180, centerX, centerY, 310.0f, false);
			} else {
				loadingView.setVisibility(View.GONE);
				loginView.setVisibility(View.VISIBLE);
				etPassword.requestFocus();
				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
			}
			rotation.setDuration(anim_duration);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());

			mContainer.startAnimation(rotation);
		}
	}

	private class Anima3DLis implements Animation.AnimationListener {
		int position = 0;

		Anima3DLis(int position) {
			this.position = position;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// −2 ends the flip without a second half; every other position posts SwapViews so the
			// swap runs after this frame.
			switch (position) {
			case -2:
				break;
			default:
				mContainer.post(new SwapViews(position));
				break;
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}

	@Override
	protected void exit() {
		if (!SleepApplication.getInstance().isExitOneActivity(Login1Activity.class)) {
			Intent in = new Intent(this, Login1Activity.class);
			startActivity(in);
		}
		super.exit();
	}
}
