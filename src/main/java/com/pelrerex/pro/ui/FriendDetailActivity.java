/*
 * Shows one user's photo, nickname and devices, and lets the viewer follow that user or, for an
 * existing friend, cancel after a yes/no confirmation. The UserInfo comes from the "user" intent
 * extra, and the button label and the click branch both test relationShip the same way. Each
 * request runs in a BaseTask that shows a non-cancelable loading dialog, posts in doInBackground
 * and reports in onPostExecute. On success RESULT_OK is set and the screen exits once the tip is
 * closed; on failure a message is shown and the screen stays open.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.TipsDialog;
import com.pelrerex.pro.view.YesNoDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 展示好友信息<br/>
 */
public class FriendDetailActivity extends BaseActivity {
	/**
	 * Read by initUI, the click handler and both tasks without null checks, so it must be set
	 * before any click.
	 */
	private UserInfo user;
	private ImageView ivPhoto;
	private TextView tvName, tvDevice;
	private Button btnAttention;
	/**
	 * Kept as a field so onBtnYesClick can dismiss the dialog that onSleepClick opened.
	 */
	private YesNoDialog warnDialog;
	private String language;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frienddetail);
		language = GlobalInfo.languageAssign;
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
		tvDevice = (TextView) findViewById(R.id.tv_device);
		btnAttention = (Button) findViewById(R.id.btn_attention);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnAttention.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		// Precondition: the starting Intent must carry a Serializable UserInfo under "user",
		// because the lines below dereference it directly.
		user = (UserInfo) getIntent().getSerializableExtra("user");

		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.friend_detail);
		if (!TextUtils.isEmpty(user.picUrl)) {
			ImageLoader.getInstance().displayImage(user.picUrl, ivPhoto, SleepApplication.getInstance().getImageOption());
		}
		tvName.setText(user.nickname);

		// With both nox and bleDevice, product_name_nox is joined by ", " to the BLE label, so nox
		// plus deviceType 10 gives product_name_nox + ", " + milky. BLE type 3 maps to
		// product_name_pillow, 10 to milky and any other type to product_name_reston; with neither
		// device no_device is shown.
		String device ="";
		if (user.nox != null && user.bleDevice != null) {
			switch (user.bleDevice.deviceType) {
			case 3:
				device = getString(R.string.product_name_nox)+", "+getString(R.string.product_name_pillow);
				break;
			case 10:
				device = getString(R.string.product_name_nox)+", "+getString(R.string.milky);
				break;
			default:
				device = getString(R.string.product_name_nox)+", "+getString(R.string.product_name_reston);
				break;
			}
		}else if(user.nox!=null){
			device = getString(R.string.product_name_nox);
		}else if(user.bleDevice != null){
			switch (user.bleDevice.deviceType) {
			case 3:
				device = getString(R.string.product_name_pillow);
				break;
			case 10:
				device = getString(R.string.milky);
				break;
			default:
				device = getString(R.string.product_name_reston);
				break;
			}
		}else {
			device = getString(R.string.no_device);
		}

		tvDevice.setText(device);

		// Only RELATIONSHIP_FRIEND shows the cancel label. onSleepClick uses the same test to choose
		// between following and confirming, so keep the two in step.
		if (user.relationShip != SleepConfig.RELATIONSHIP_FRIEND) {
			btnAttention.setText(R.string.attention);
		} else {
			btnAttention.setText(R.string.cancel_attention);
		}

	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnAttention) {

			// A non-friend is followed at once, while a friend must confirm in the yes/no dialog
			// before CancelAttentionTask runs.
			if (user.relationShip != SleepConfig.RELATIONSHIP_FRIEND) {
				new AttentionTask(mContext).execute();
			} else {
				String msg = getString(R.string.cancel_attention_tips, user.nickname);
				warnDialog = new YesNoDialog(mContext);
				warnDialog.setInfo(R.string.tips, msg);
				warnDialog.setBtnLabel(R.string.ok, R.string.cancel);
				warnDialog.setOnYesBtnClickListener(onBtnYesClick);
				warnDialog.show();
			}
		}
	}

	private View.OnClickListener onBtnYesClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			warnDialog.dismiss();

			new CancelAttentionTask(mContext).execute();
		}
	};

	class AttentionTask extends BaseTask<Void, Void, Boolean> {
		/**
		 * Stays null if the post throws or returns null, and holds the server's "msg" (empty when
		 * absent) for a non-zero status; onPostExecute replaces either empty case with a default
		 * text.
		 */
		String errMsg;
		LoadingDialog loadingDialog;

		AttentionTask(Context context) {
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
				// The follow request names the target by email under "username", whereas the
				// cancel request sends the user id.
				args.put("username", user.email);
				String res = HttpUtil.sendPost(WebUrlConfig.URL_ATTENTION_USER, args);
				LogUtil.showMsg(TAG + " attention res:" + res);

				if (res != null) {
					JSONObject json = new JSONObject(res);
					// optInt yields 0 when "status" is missing or not numeric, so such a reply
					// also counts as success; any other value keeps the "msg" text.
					if (json.optInt("status") == 0) {
						return true;
					}
					errMsg = json.optString("msg");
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
				// The back arrow and follow button stop responding while the success tip is up;
				// RESULT_OK is set only when its OK button is pressed.
				ivLeft.setClickable(false);
				btnAttention.setEnabled(false);

				String msg = getString(R.string.attention_success_tips, user.nickname);
				TipsDialog tips = new TipsDialog(mContext);
				tips.setCancelable(false);
				tips.setInfo(0, msg);
				tips.setOKListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setResult(Activity.RESULT_OK);
						exit();
					}
				});
				tips.show();
			} else {

				// Empty here means no server message was read, as after an exception or a null
				// reply, so the not_connect_internet text is shown.
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.not_connect_internet);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}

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
				// Appending "" turns the id into a string for the argument map.
				args.put("friendUserId", user.userId + "");
				String res = HttpUtil.sendPost(WebUrlConfig.URL_CANCEL_ATTENTION, args);
				LogUtil.showMsg(TAG + " cancel attention uid:" + user.userId + ",res:" + res);

				if (res != null) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
						// Local state changes only after status 0: the id goes to
						// SleepUtil.delFriend, then GlobalInfo.friends is serialized and committed
						// under "friends" in the private "user" preferences, so the saved list is
						// built after delFriend has run.
						SleepUtil.delFriend(user.userId);

						String jfriends = SleepUtil.getUsersJsonArrayString(GlobalInfo.friends);
						SharedPreferences loginPref = getSharedPreferences("user", Context.MODE_PRIVATE);
						loginPref.edit().putString("friends", jfriends).commit();

						return true;
					}
					errMsg = json.optString("msg");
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
				// Only the back arrow is disabled; the dismiss listener below sets RESULT_OK and
				// exits when the tip goes away.
				ivLeft.setClickable(false);
				DialogUtil.showTips(mContext, R.string.cancel_attention_success, 1000, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						setResult(Activity.RESULT_OK);
						exit();
					}
				});
			} else {

				// Falls back to cancel_attention_fail, not the connection text AttentionTask uses,
				// for exceptions and empty server messages alike.
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.cancel_attention_fail);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}

}
