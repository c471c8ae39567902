/*
 * Shows a paged list of messages: each page comes from a POST to the server or, when offline, from
 * the local MessageDao cache. GetMessageTask fetches a page off the UI thread and moves
 * mMessageOffset forward. onPostExecute appends the new items to mMessages, skipping duplicates,
 * and writes them to the cache on a separate thread; MessageAdapter renders mMessages. Pulling up
 * on the list, or receiving the "BROCAST_GET_NEW_MESSAGE" broadcast, requests the next page until
 * mNoMoreMessage is set. Tapping a row opens a detail screen, a web view or a MainActivity tab,
 * chosen by the message's content status.
 */
package com.pelrerex.pro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zendario.pelrerex.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.Message;
import com.pelrerex.pro.bean.MessageList;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.MessageDao;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.MessageDetailActivity;
import com.pelrerex.pro.ui.NewFriendsActivity;
import com.pelrerex.pro.ui.WebViewUI;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.pushrefresslistview.PullToRefreshListView;
import com.pelrerex.pro.view.pushrefresslistview.RefreshableListView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MessageCenterFragment extends Fragment implements View.OnClickListener {

	protected static final String TAG = MessageCenterFragment.class
			.getSimpleName();
	private PullToRefreshListView lv_message;
	private List<Message> mMessages;
	private RelativeLayout rl_nomessage;
	private SharedPreferences mSp;
	private MessageDao mMessageDao;
	/**
	 * Start index of the next page, written by doInBackground: offline it is offset plus rows
	 * read, online it is the offset the server returns.
	 */
	private int mMessageOffset = 0;
	/**
	 * Page size sent to server and DAO; a page shorter than this marks the list as exhausted.
	 */
	private int mMessageLimit = 20;
	private ImageView im_newrequest;
	private static final int TYPE_MESSAGE_SYSTEM = 100;
	/**
	 * While true, queryMessage starts no task; only the new-message broadcast clears it.
	 */
	private boolean mNoMoreMessage;
	private static final int CONTENTSTATUS_MESSAGE_NOTHING = 1;// 消息不显示
	private static final int CONTENTSTATUS_MESSAGE_TEXT = 2;// 消息文字
	private static final int CONTENTSTATUS_MESSAGE_RTF = 3;// WEB消息
	private static final int CONTENTSTATUS_MESSAGE_H5 = 4;// h5消息
	private static final int CONTENTSTATUS_MESSAGE_APP = 5;// app消息

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Clearing the flag first lets a list already marked exhausted fetch again from the
			// current offset.
			if (intent.getAction().equals("BROCAST_GET_NEW_MESSAGE")) {
				mNoMoreMessage = false;// 有新消息,重置加载更多状态
				queryMessage(mMessageOffset);
			}
		}
	};

	SimpleDateFormat mLocalDateFormat;
	SimpleDateFormat mServerDateFormat;
	private MessageAdapter mMessageAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message_center, null);
		init(view);
		return view;
	};

	private void init(View view) {
		// Opening the message center clears the shared unread counter.
		GlobalInfo.mUnReadMessage = 0;
		mLocalDateFormat = new SimpleDateFormat("yyyy.MM.dd",
				Locale.getDefault());
		// This pattern must match the server's createTime strings; a mismatch throws
		// ParseException in getView and leaves the time blank.
		mServerDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		view.findViewById(R.id.message_center_rl_tofriendrequest)
				.setOnClickListener(this);
		im_newrequest = (ImageView) view
				.findViewById(R.id.message_center_im_newrequest);
		lv_message = (PullToRefreshListView) view
				.findViewById(R.id.message_center_lv_message);
		rl_nomessage = (RelativeLayout) view
				.findViewById(R.id.message_center_ll_no_message);

		mMessages = new ArrayList<Message>();

		lv_message.setOnPullUpUpdateTask(new RefreshableListView.OnPullUpUpdateTask() {
			@Override
			public void onUpdateStart() {
				queryMessage(mMessageOffset);
			}
		});

		mSp = getActivity().getSharedPreferences("app",
				Context.MODE_PRIVATE);
		mMessageAdapter = new MessageAdapter();
		lv_message.setAdapter(mMessageAdapter);
		lv_message.setOnItemClickListener(mOnItemClickListener);
		lv_message.setBottomVisableHeight(100);
		// -1 marks the first load: no offset is sent to the server, the offline cache reads from
		// 0, and the newest message id is saved to preferences.
		queryMessage(-1);
	}

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Message message = (Message) parent.getItemAtPosition(position);
			switch (message.getContentStatus()) {

			case CONTENTSTATUS_MESSAGE_TEXT:
				toMsgDetail(message);
				break;
			case CONTENTSTATUS_MESSAGE_RTF:// webview
			case CONTENTSTATUS_MESSAGE_H5:// webview
				// RTF and H5 messages with no URL content fall back to the plain detail screen.
				if (message.getContent() != null
						&& !"".equals(message.getContent())) {
					toWebUI(message);
				} else {
					toMsgDetail(message);
				}
				break;
			case CONTENTSTATUS_MESSAGE_NOTHING:// 不消息内容显示
				break;
			case CONTENTSTATUS_MESSAGE_APP:// app内部跳转
				// Only content "1" switches to tab index 4; the cast requires the host activity to
				// be MainActivity.
				if ("1".equals(message.getContent())) {
					((MainActivity) getActivity()).showTab(4);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 刷新新申请看板
	 */
	private void refessImNewRequest() {
		if (GlobalInfo.mHaveNewFriendRequest) {
			im_newrequest.setVisibility(View.VISIBLE);
		} else {
			im_newrequest.setVisibility(View.GONE);
		}
	}

	private void toWebUI(Message message) {
		Intent intent = new Intent(getActivity(), WebViewUI.class);
		// For web messages the content field holds the URL to load.
		intent.putExtra("LoadURL", message.getContent());
		intent.putExtra("from", MessageCenterFragment.class.getSimpleName());
		intent.putExtra("WebViewTitle",
				getString(R.string.title_message_detail));
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.push_left_in,
				R.anim.push_right_out);
	}

	private void toMsgDetail(Message message) {
		Intent detailIntent = new Intent(getActivity(),
				MessageDetailActivity.class);
		detailIntent.putExtra("extra_message", message);
		startActivity(detailIntent);
		getActivity().overridePendingTransition(R.anim.push_left_in,
				R.anim.push_right_out);
	}

	private void queryMessage(int offset) {
		// When exhausted, the list is told again so it keeps showing the no-more state.
		if (!mNoMoreMessage) {
			new GetMessageTask(getActivity()).execute(offset);
		} else {
			setNomoreMessage();
		}
	}

	@Override
	public void onResume() {
		refessImNewRequest();
		// The receiver is registered here and unregistered in onPause, so broadcasts are handled
		// only while resumed; the two must stay paired because unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		registBrocast();
		super.onResume();
	}

	private void registBrocast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("BROCAST_GET_NEW_MESSAGE");
		getActivity().registerReceiver(mReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.message_center_rl_tofriendrequest:
			im_newrequest.setVisibility(View.GONE);
			Intent intent = new Intent(getActivity(), NewFriendsActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 判断是否显示无数据页面
	 */
	private void checkAndSetNoMessage() {
		// An empty list swaps the list view for the no-message placeholder.
		if (mMessages.size() == 0) {
			lv_message.setVisibility(View.GONE);
			rl_nomessage.setVisibility(View.VISIBLE);
		} else {
			lv_message.setVisibility(View.VISIBLE);
			rl_nomessage.setVisibility(View.GONE);
		}
	}

	private void setNomoreMessage() {
		mNoMoreMessage = true;
		lv_message.setNomoreMessage(true);
	}

	class GetMessageTask extends AsyncTask<Integer, Void, List<Message>> {

		/**
		 * Duration in milliseconds for the no-network tips dialog.
		 */
		public static final int DIALOG_SHOW_TIME = 2000;
		private Context mContext;
		LoadingDialog loadingDialog;

		public GetMessageTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			// The task still runs offline; doInBackground then reads from the cache instead.
			if (!NetWorkUtil.isNetworkConnected(mContext)) {
				DialogUtil.showTips(mContext, R.string.not_connect_internet,
						DIALOG_SHOW_TIME, null);
			}
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			// The dialog cannot be dismissed by the user and stays up until onPostExecute
			// dismisses it.
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}

		@Override
		protected List<Message> doInBackground(Integer... params) {
			try {

				int offset = params[0];
				if (!NetWorkUtil.isNetworkConnected(MessageCenterFragment.this
						.getActivity())) {// 无网络，读取缓存
					// Example: first load offline reads rows 0–19 with limit 20; if 20 come back,
					// mMessageOffset becomes 20 and the next pull reads from 20.
					if (offset == -1) {// 第一次进入，从头读取
						offset = 0;
					}
					List<Message> messages = getMessageDao().queryData(offset,
							mMessageLimit);
					mMessageOffset = offset + messages.size();// 更新数据起始
					return messages;
				}

				// 有网,联网刷新
				HashMap<String, String> args = new HashMap<String, String>();
				// Online, the first load omits offset so the server decides where to start; later
				// pages pass the stored offset.
				if (offset != -1) {// 拉动刷新加上offset,第一次不加上offset
					args.put("offset", "" + offset);
				}
				args.put("limit", "" + mMessageLimit);

				String res = HttpUtil.sendPost(
						WebUrlConfig.URL_GET_MESSAGE_LIST, args);
				if (!TextUtils.isEmpty(res)) {
					Gson gson = new Gson();
					MessageList messageList = gson.fromJson(res,
							MessageList.class);
					// Null from here or from the catch blocks reaches onPostExecute, which treats
					// it as no more messages.
					if (messageList == null)
						return null;
					if (messageList.getData() == null)
						return null;
					// The server's offset, not a local count, becomes the start of the next page.
					mMessageOffset = messageList.getData().getOffset();// 更新数据起始
					if (messageList.getData() != null) {

						List<Message> messages = messageList.getData()
								.getList();
						if (messages != null && messages.size() > 0) {// 有新消息
							// Only the first load records the newest id, taking the first element
							// of the returned list as the newest message.
							if (offset == -1) { // 是第一次刷新，更新sp中的最新消息的id
								Message msg = messages.get(0);
								if (msg != null) {
									SharedPreferences.Editor editor = mSp.edit();
									editor.putInt(
											"sp_key_newest_msg_id",
											msg.getId());
									editor.commit();
								}
							}
						}
						return messages;
					}

				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JsonParseException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Lazily creates the DAO shared by the offline read in doInBackground and by the caching
		 * thread in onPostExecute.
		 */
		private MessageDao getMessageDao() {
			if (mMessageDao == null) {
				mMessageDao = new MessageDao();
			}
			return mMessageDao;
		}

		@Override
		protected void onPostExecute(final List<Message> messages) {
			super.onPostExecute(messages);
			loadingDialog.dismiss();
			if (messages != null) {
				// Example: with limit 20, a page of 7 disables further pull-up; a page of exactly
				// 20 keeps it enabled.
				if (messages.size() < mMessageLimit) {// 不足一页，设置不能拉动了
					setNomoreMessage();
				}

				//防止加载重复消息
				for (int i = 0; i < messages.size(); i++) {
					Message message = messages.get(i);
					// Duplicates are judged by Message.equals, so the same message can arrive from
					// a repeated offset or the broadcast refresh without showing twice.
					if(!mMessages.contains(message)){
						mMessages.add(message);
					}
				}
				
				mMessageAdapter.notifyDataSetChanged();
				checkAndSetNoMessage();
				// With fewer than four messages the list's hint is hidden, otherwise shown.
				if(mMessages.size()<4){
					lv_message.setHintVisibility(View.GONE);
				}else{
					lv_message.setHintVisibility(View.VISIBLE);
				}
				
				// Every returned message is passed to create, including ones skipped above as
				// duplicates and ones just read from the cache; a failed insert is logged and the
				// rest continue.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						for (Message msg : messages) {
							try {
								getMessageDao().create(msg);
							} catch (SQLException e) {
								Log.e(TAG, "缓存消息出错");
								e.printStackTrace();
							}
						}
					}
				}).start();
				
			} else {
				// A null result also ends paging; checkAndSetNoMessage shows the placeholder only
				// if nothing was loaded before.
				LogUtil.showMsg(TAG + "服务器消息返回是空的");
				setNomoreMessage();
				checkAndSetNoMessage();
			}
		}
	}

	class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mMessages.size();
		}

		@Override
		public Object getItem(int position) {
			return mMessages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			Holder holder;
			// A new row is inflated only when no recycled view is available; otherwise the Holder
			// stored in the tag supplies its views.
			if (convertView == null) {
				view = View.inflate(getActivity(),
						R.layout.fragment_message_center_message_item, null);
				holder = new Holder();
				holder.im_icon = (ImageView) view
						.findViewById(R.id.message_center_item_im_icon);
				holder.tv_message = (TextView) view
						.findViewById(R.id.message_center_item_tv_message);
				holder.tv_time = (TextView) view
						.findViewById(R.id.message_center_item_tv_time);
				holder.tv_title = (TextView) view
						.findViewById(R.id.message_center_item_tv_title);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (Holder) view.getTag();
			}

			Message msg = mMessages.get(position);

			// Cleared first so a recycled row never keeps another message's time when this one has
			// none or fails to parse.
			holder.tv_time.setText("");

			if (msg.getCreateTime() != null && !msg.getCreateTime().equals("")) {
				try {
					// The server's "yyyy-MM-dd HH:mm:ss" is reduced to the local "yyyy.MM.dd",
					// dropping the time. If parsing fails, the text is left blank.
					String timeStr = mLocalDateFormat.format(mServerDateFormat
							.parse(msg.getCreateTime()));
					holder.tv_time.setText(timeStr);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// Type 100 is titled as a system message; every other type gets the knowledge title.
			if (TYPE_MESSAGE_SYSTEM == msg.getType()) {
				holder.tv_title.setText(R.string.message_type_system);
			} else {
				holder.tv_title.setText(R.string.message_type_knowledge);
			}

			holder.tv_message.setText(msg.getDescription());

			// The icon is hidden when there is no picture URL and made visible again otherwise,
			// because recycled rows may carry the opposite state.
			if (msg.getPic() == null || "".equals(msg.getPic())) {
				holder.im_icon.setVisibility(View.GONE);
			}else{
				holder.im_icon.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(msg.getPic(), holder.im_icon);
			}
			
			return view;
		}

		class Holder {
			public ImageView im_icon;
			public TextView tv_message;
			public TextView tv_title;
			public TextView tv_time;
		}

	}
}
