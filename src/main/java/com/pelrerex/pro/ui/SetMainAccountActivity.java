/*
 * Lets the user pick one member from the list passed in the "members" extra and makes that member
 * the main account. A row tap or a checkbox change updates the shared selectPos, and getView reads
 * it to tick at most one box. The OK button runs SetMainAccountTask, which posts the logged-in
 * account with the member's userId and stores the returned user, friends and members in
 * SharedPreferences and GlobalInfo. On success the task starts the device login through
 * socketHandler. When that handler reports message 0 or 256, or the REQCODE_OPEN_BT request
 * returns without OK, goWhere picks the next screen.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.help.LoginHelper;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.view.LoadingDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置主账号页面
 *
 */
public class SetMainAccountActivity extends BaseActivity {
	/**
	 * Index of the chosen member in the adapter, or -1 for none; it starts at 0 so the first
	 * member is chosen when the screen opens, and doInBackground reads it to pick the member sent
	 * to the server.
	 */
	private int selectPos = 0;
	private ListView listView;
	private MemberAdapter adapter;
	private Button btnOK;
	private SetMainAccountTask accountTask;
	/**
	 * The "user" preferences file: its "account" string is the username sent with the request, and
	 * the task writes the returned userInfo, friends and members JSON into it.
	 */
	private SharedPreferences loginPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setmainaccount);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		listView = (ListView) findViewById(R.id.list);
		btnOK = (Button) findViewById(R.id.btn_ok);
	}

	@Override
	public void initListener() {
		listView.setOnItemClickListener(itemClickListener);
		btnOK.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		loginPref = getSharedPreferences("user",
				MODE_PRIVATE);
		tvTitle.setText(R.string.setmainaccount);
		// The list arrives as a serialized extra; if it is absent the adapter holds null and
		// reports zero rows.
		@SuppressWarnings("unchecked")
		ArrayList<UserInfo> members = (ArrayList<UserInfo>) getIntent()
				.getSerializableExtra("members");
		adapter = new MemberAdapter(members);
		listView.setAdapter(adapter);

	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Tapping the chosen row again clears the choice (selectPos -1), and any other row
			// takes the choice; the refresh makes getView re-tick the boxes so only the chosen one
			// stays checked.
			if (selectPos == position) {
				selectPos = -1;
			} else {
				selectPos = position;
			}
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onSleepClick(View v) {
		if (v == btnOK) {
			// nothing to submit without a selected member
			if (selectPos < 0 || selectPos >= adapter.getCount()) {
				return;
			}
			accountTask = new SetMainAccountTask(mContext);
			accountTask.execute();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private void goWhere() {
		// A profile missing nickname or birthday, or with gender, height or weight at 0, sends the
		// user to UserInfoActivity tagged with from=setMainAccount and this screen finishes;
		// otherwise DownHistoryActivity opens when the network is connected, MainActivity when it
		// is not.
		if (TextUtils.isEmpty(GlobalInfo.userInfo.nickname)
				|| GlobalInfo.userInfo.gender == 0
				|| TextUtils.isEmpty(GlobalInfo.userInfo.birthday)
				|| GlobalInfo.userInfo.height == 0
				|| GlobalInfo.userInfo.weight == 0) {
			Intent intent = new Intent(mContext, UserInfoActivity.class);
			intent.putExtra("from", "setMainAccount");
			startActivity4I(intent);
			finish();
		} else {
			if (NetWorkUtil.isNetworkConnected(this)) {
				startActivity(DownHistoryActivity.class);
			} else {
				startActivity(MainActivity.class);
			}
			SleepApplication.getInstance().popActivity(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request REQCODE_OPEN_BT, RESULT_OK connects and logs in, and any other result goes on
		// through goWhere. On the Samsung Note 3, RESULT_CANCELED (0) is also treated as OK.
		if (requestCode == BleHelper.REQCODE_OPEN_BT) {
			if (SleepUtil.isSamsungNote3() && resultCode == RESULT_CANCELED) {
				// 三星机型返回值一直为0
				LoginHelper.connAndLogin(socketHandler);
			} else {
				if (resultCode == RESULT_OK) {
					LoginHelper.connAndLogin(socketHandler);
				} else {
					goWhere();
				}
			}

		}
	}

	/**
	 * Login callback handed to LoginHelper.connAndLogin; message codes 0 and 256 both end the flow
	 * in goWhere, and other codes are left to the base handler's handleMessage.
	 */
	private LoginHelper.SocketHandler socketHandler = new LoginHelper.SocketHandler(true) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
			case 256:
				goWhere();
				break;
			}
		}

		@Override
		public Activity getActivity() {
			return SetMainAccountActivity.this;
		}

	};

	class SetMainAccountTask extends BaseTask<Void, Void, Boolean> {

		private String errMsg;
		private LoadingDialog loadingDialog;

		SetMainAccountTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExe() {
			// The dialog can't be closed by back or by an outside touch, so it stays until
			// onPostExecute dismisses it.
			loadingDialog = new LoadingDialog(SetMainAccountActivity.this.mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// onSleepClick has already checked that selectPos is inside the list before
				// starting this task.
				UserInfo mem = adapter.getItem(selectPos);
				String account = loginPref
						.getString("account", "");
				HashMap<String, String> args = new HashMap<String, String>();
				args.put("username", account);
				args.put("memberId", String.valueOf(mem.userId));
				// Posts username=account and memberId=the chosen member's userId; a null reply
				// falls through to return false with errMsg unset, so the generic failure text is
				// shown.
				String res = HttpUtil.sendPost(
						WebUrlConfig.URL_SET_MAINACCOUNT, args);
				LogUtil.showMsg(SetMainAccountActivity.this.TAG + " setmainaccount res:" + res
						+ ",mem.reston:" + mem.bleDevice);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					int code = json.optInt("status");
					// Status 0 means success; the reply's data object holds user and, optionally,
					// friends and members arrays.
					if (code == 0) {
						json = json.optJSONObject("data");
						JSONObject data = json.optJSONObject("user");
						SharedPreferences.Editor edit = loginPref.edit();
						// The raw user JSON is stored under "userInfo"; commit writes it
						// synchronously on this background thread.
						edit.putString("userInfo", data.toString());
						edit.commit();
						UserInfo user = JsonParser.parseUserInfo(data);
						// The parsed user's bleDevice is overwritten with the selected member's,
						// whatever the reply held, before it becomes the current user.
						user.bleDevice = mem.bleDevice;
						GlobalInfo.setCurrentUserInfo(user);
						JSONArray jfriends = json.optJSONArray("friends");
						int fcount = jfriends == null ? 0 : jfriends.length();
						// Friends are appended to GlobalInfo.friends with userGroup 1; the list
						// isn't cleared first, so entries already there remain.
						for (int i = 0; i < fcount; i++) {
							JSONObject jf = jfriends.getJSONObject(i);
							UserInfo f = JsonParser.parseUserInfo(jf);
							f.userGroup = 1;
							GlobalInfo.friends.add(f);
						}
						// The friends array is stored only when non-empty, so an empty reply
						// leaves any earlier stored "friends" value in place.
						if (fcount > 0) {
							edit.putString("friends", jfriends.toString())
									.commit();
						}

						// Members follow the same pattern with userGroup 2 and the "members" key.
						JSONArray jmembers = json.optJSONArray("members");
						int mcount = jmembers == null ? 0 : jmembers.length();
						for (int i = 0; i < mcount; i++) {
							JSONObject jm = jmembers.getJSONObject(i);
							UserInfo m = JsonParser.parseUserInfo(jm);
							m.userGroup = 2;
							GlobalInfo.members.add(m);
						}
						if (mcount > 0) {
							edit.putString("members", jmembers.toString())
									.commit();
						}
						return true;
					} else {
						// A non-zero status keeps the server's msg for the failure dialog; an
						// empty msg is replaced by the default text in onPostExecute.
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
			// Reached on any caught exception, on a null reply or on a non-zero status.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// If the activity is finishing, the dialog is left alone and nothing is shown or
			// started.
			boolean isFinish = SetMainAccountActivity.this.isFinishing();
			if (!isFinish) {
				loadingDialog.dismiss();
				if (result) {
					// Success starts the device service and then connects and logs in;
					// socketHandler moves on through goWhere when the login reports back.
					LoginHelper.initDeviceServer();
					LoginHelper.connAndLogin(socketHandler);
				} else {
					if (TextUtils.isEmpty(errMsg)) {
						errMsg = SetMainAccountActivity.this.getString(R.string.set_mainaccount_fail);
					}
					DialogUtil.showTips(SetMainAccountActivity.this.mContext, errMsg);
				}
			}
		}

	}

	/**
	 * Shows each member's name, photo and binding status, with a checkbox that mirrors selectPos.
	 */
	class MemberAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<UserInfo> list;
		private ImageLoader imageLoader;

		MemberAdapter(List<UserInfo> list) {
			inflater = getLayoutInflater();
			imageLoader = ImageLoader.getInstance();
			this.list = list;
		}

		/**
		 * Replaces the list without notifying the view, so the caller has to call
		 * notifyDataSetChanged.
		 */
		public void setData(List<UserInfo> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public UserInfo getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids aren't used; every row reports 0.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_member_item, null);
				holder = new ViewHolder();
				holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.ivPhoto = (ImageView) convertView
						.findViewById(R.id.iv_photo);
				holder.tvStatus = (TextView) convertView
						.findViewById(R.id.tv_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			UserInfo item = getItem(position);
			holder.tvName.setText(item.nickname);
			// Rows without a picUrl request no image.
			if (!TextUtils.isEmpty(item.picUrl)) {
				imageLoader.displayImage(item.picUrl, holder.ivPhoto,
						SleepApplication.getInstance().getImageOption());
			}
			// Members with a bleDevice show the already-bound text, and the others show the
			// not-bound text.
			String status = getString(R.string.not_bind_device);
			if (item.bleDevice != null) {
				status = StringUtil.stringNameReplace(
						R.string.already_bind_reston,
						100);
			}
			holder.tvStatus.setText(status);

			// The listener is replaced before setChecked below, so a recycled view reports this
			// row's position; because the state set below matches selectPos, that call leaves
			// selectPos unchanged.
			holder.cb
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Unticking the chosen row clears the choice; ticking another row
							// moves the choice to it, and the refresh unticks the old row.
							if (selectPos == position) {
								if (!isChecked) {
									selectPos = -1;
								}
							} else {
								if (isChecked) {
									selectPos = position;
								}
							}
							MemberAdapter.this.notifyDataSetChanged();
						}
					});
			if (selectPos == position) {
				holder.cb.setChecked(true);
			} else {
				holder.cb.setChecked(false);
			}
			return convertView;
		}

		class ViewHolder {
			CheckBox cb;
			TextView tvName;
			ImageView ivPhoto;
			TextView tvStatus;
		}
	}

}
