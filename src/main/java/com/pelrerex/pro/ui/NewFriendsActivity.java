package com.pelrerex.pro.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the requests of users who want to follow this account. Each open request can be agreed
 * to or ignored.
 */
public class NewFriendsActivity extends BaseActivity {
	private ListView listView;
	private TextView tvEmpty;
	private RequestAdapter adapter;
	private final ArrayList<UserInfo> requests = new ArrayList<UserInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friends);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		listView = (ListView) findViewById(R.id.list);
		tvEmpty = (TextView) findViewById(R.id.tv_empty);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.new_friends);
		adapter = new RequestAdapter();
		listView.setAdapter(adapter);
		listView.setEmptyView(tvEmpty);
		GlobalInfo.mHaveNewFriendRequest = false;
		new GetRequestTask(mContext).execute();
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		}
	}

	/** Reads data as an array of users, each with a "relationship" code. */
	class GetRequestTask extends BaseTask<Void, Void, ArrayList<UserInfo>> {
		LoadingDialog loadingDialog;
		String errMsg;

		GetRequestTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExe() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.show();
		}

		@Override
		protected ArrayList<UserInfo> doInBackground(Void... params) {
			try {
				String res = HttpUtil.sendPost(WebUrlConfig.URL_FRIEND_REQUEST, null);
				LogUtil.showMsg(TAG + " friend requests res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
						ArrayList<UserInfo> list = new ArrayList<UserInfo>();
						JSONArray arr = json.optJSONArray("data");
						int count = arr == null ? 0 : arr.length();
						for (int i = 0; i < count; i++) {
							JSONObject obj = arr.getJSONObject(i);
							UserInfo user = JsonParser.parseUserInfo(obj);
							user.relationShip = obj.optInt("relationship");
							list.add(user);
						}
						return list;
					}
					errMsg = json.optString("msg");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<UserInfo> result) {
			super.onPostExecute(result);
			SleepUtil.dismissDialog(loadingDialog);
			if (result != null) {
				requests.clear();
				requests.addAll(result);
				adapter.notifyDataSetChanged();
			} else {
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.not_connect_internet);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}

	/** Posts friendUserId to the agree or ignore URL; success sets the row to friend or ignored. */
	class AnswerTask extends BaseTask<Void, Void, Boolean> {
		UserInfo user;
		boolean agree;
		LoadingDialog loadingDialog;
		String errMsg;

		AnswerTask(Context context, UserInfo user, boolean agree) {
			super(context);
			this.user = user;
			this.agree = agree;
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
				String res = HttpUtil.sendPost(agree ? WebUrlConfig.URL_AGREE_REQUEST : WebUrlConfig.URL_IGNORE_REQUEST, args);
				LogUtil.showMsg(TAG + " answer agree:" + agree + ",res:" + res);
				if (res != null) {
					JSONObject json = new JSONObject(res);
					if (json.optInt("status") == 0) {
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
				user.relationShip = agree ? SleepConfig.RELATIONSHIP_FRIEND : SleepConfig.RELATIONSHIP_IGNORE;
				adapter.notifyDataSetChanged();
			} else {
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = getString(R.string.not_connect_internet);
				}
				DialogUtil.showTips(mContext, errMsg);
			}
		}
	}

	private class RequestAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return requests.size();
		}

		@Override
		public UserInfo getItem(int position) {
			return requests.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_friend_request_item, parent, false);
			}
			final UserInfo user = getItem(position);
			ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo);
			TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
			TextView tvEmail = (TextView) convertView.findViewById(R.id.tv_email);
			TextView tvState = (TextView) convertView.findViewById(R.id.tv_state);
			Button btnAgree = (Button) convertView.findViewById(R.id.btn_agree);
			Button btnIgnore = (Button) convertView.findViewById(R.id.btn_ignore);

			ImageLoader.getInstance().displayImage(user.picUrl, ivPhoto, SleepApplication.getInstance().getImageOption());
			tvName.setText(user.nickname);
			tvEmail.setText(user.email);
			boolean answered = user.relationShip == SleepConfig.RELATIONSHIP_FRIEND
					|| user.relationShip == SleepConfig.RELATIONSHIP_IGNORE;
			btnAgree.setVisibility(answered ? View.GONE : View.VISIBLE);
			btnIgnore.setVisibility(answered ? View.GONE : View.VISIBLE);
			tvState.setVisibility(answered ? View.VISIBLE : View.GONE);
			tvState.setText(user.relationShip == SleepConfig.RELATIONSHIP_FRIEND ? R.string.request_agreed : R.string.request_ignored);
			btnAgree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AnswerTask(mContext, user, true).execute();
				}
			});
			btnIgnore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AnswerTask(mContext, user, false).execute();
				}
			});
			return convertView;
		}
	}
}
