/*
 * Left slide-out menu for MainActivity. onCreateView finds the menu views and routes every click
 * through one shared listener, which either switches a MainActivity tab by number or starts
 * another screen. It also fills a horizontal strip with members, then friends, read from
 * GlobalInfo, behind a fixed "add" entry. Badge views show a newer app version, a firmware update,
 * unread messages and a new report. The report check runs on a background thread, and the handler
 * applies its result on the handler's thread. onResume refreshes the strip, the light entry and
 * the notice icon and registers the message receiver, which onPause unregisters, so the receiver
 * is live only while resumed.
 */
package com.pelrerex.pro.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.bean.VersionInfo;
import com.pelrerex.pro.dao.ReportNewUtils;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.FriendReportActivity;
import com.pelrerex.pro.ui.LightSelectModelActivity;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.RegistMemberActivity;
import com.pelrerex.pro.ui.SearchFriendActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.UserInfoActivity;
import com.pelrerex.pro.ui.WebViewUI;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.DialogCreatUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.view.HorizontalListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class SlidingLeftFragment extends Fragment {
	private static final String TAG = SlidingLeftFragment.class.getSimpleName();
	private MainActivity mainActivity;
	private View vSleepRealtime;
	private View vSleepReport;
	private View vSleepHelper;
	private View vMyDevice;
	private View vSetting;
	private TextView rankFriends ; //好友排名
	private TextView lightSet;//光照设置
	private View spaceLightSet;
	private ImageView ivAvatar,reportNew,appNew,firmwareNew;//头像
	private TextView tvName;//昵称
	private Button mFriendsRequestNotification;
	private HorizontalListView listView;//关注的好友
	private AttentionFriendAdapter adapter;
	public UserInfo currentUser;//当前选择的user
	
	private static final int REQCODE_EDIT_USER = 0;
	public static final int REQCODE_MEMBER = 1;
	
	/**
	 * Only ever switches the notice icon on. It is switched off by tapping the notice button or by
	 * refressImMsgNotifi on the next resume.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("BROCAST_GET_NEW_MESSAGE")) {
				mFriendsRequestNotification.setBackgroundResource(R.drawable.selector_icon_notice);
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogCustom.w(TAG,"--onCreateView--");
		View root = inflater.inflate(R.layout.fragment_left, container, false);
		// The cast throws ClassCastException if the fragment is hosted by any other activity, and
		// every later mainActivity call relies on it.
		mainActivity=(MainActivity)getActivity();
		ivAvatar = (ImageView)root.findViewById(R.id.iv_userPic_sldingFragment);
		tvName = (TextView) root.findViewById(R.id.tv_name);
		listView = (HorizontalListView) root.findViewById(R.id.rv_attentionFriend);
		vSleepRealtime = root.findViewById(R.id.sleep_realtime);
		vSleepReport = root.findViewById(R.id.sleep_report);
		vSleepHelper = root.findViewById(R.id.sleep_helper);
		vMyDevice = root.findViewById(R.id.mydevice);
		lightSet=(TextView)root.findViewById(R.id.tv_light_set);
		spaceLightSet=root.findViewById(R.id.space_light_set);
		vSetting = root.findViewById(R.id.setting);
		mFriendsRequestNotification = (Button) root.findViewById(R.id.btn_notice);//消息提示
		mFriendsRequestNotification.setOnClickListener(clickListener);
		reportNew=(ImageView)root.findViewById(R.id.iv_report_new);
		firmwareNew=(ImageView)root.findViewById(R.id.iv_firmware_new);
		appNew=(ImageView)root.findViewById(R.id.iv_app_new);
		rankFriends=(TextView)root.findViewById(R.id.tv_rank_friends);//好友排名
		rankFriends.setOnClickListener(clickListener);
		
		
		ivAvatar.setOnClickListener(clickListener);
		vSleepRealtime.setOnClickListener(clickListener);
		vSleepReport.setOnClickListener(clickListener);
		vSleepHelper.setOnClickListener(clickListener);
		vMyDevice.setOnClickListener(clickListener);
		vSetting.setOnClickListener(clickListener);
		lightSet.setOnClickListener(clickListener);
		// Members come before friends, and adapter position p maps to list index p-1. With 2
		// members and 3 friends the count is 6, and position 3 gives list index 2, the first
		// friend.
		ArrayList<UserInfo> list = new ArrayList<UserInfo>();
		list.addAll(GlobalInfo.members);
		list.addAll(GlobalInfo.friends);
		adapter = new AttentionFriendAdapter(list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		
		tvName.setText(GlobalInfo.userInfo.nickname);
		// The badge shows only for a strictly newer code; equal codes hide it.
		if(GlobalInfo.appVerInfo.newVerCode>GlobalInfo.appVerInfo.curVerCode){
			appNew.setVisibility(View.VISIBLE);
		}else{
			appNew.setVisibility(View.GONE);
		}
		
		// Returns at once, and the report badge is updated later through the handler.
		judgeReportNew();
		return root;
	}
	/**
	 * Each child gets a green block 50 pixels wide just past its right edge, spanning the parent's
	 * padded height.
	 */
	private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration(){
		Paint paint = new Paint();
		@Override
		public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
			 Drawable mDivider = new ColorDrawable(Color.GREEN);
			//规划分割线的位置，和列表的 paddingTop 及 paddingBottom 一致
			int top = parent.getPaddingTop();
			int bottom = parent.getHeight() - parent.getPaddingBottom();
			final int childCount = parent.getChildCount();
			//循环所有的子 View，每绘制一个就添加一个分割线
			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);
				RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
				//分隔线距离左边的距离是 Item 的右边 + Item 的外边距
				final int left = child.getRight() + lp.rightMargin;
				//分隔线宽度为 50
				final int right = left + 50;
				mDivider.setBounds(left, top, right, bottom);
				mDivider.draw(c);
			}
		}
		
		@Override
		public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
			super.onDrawOver(c, parent, state);
		}
		
		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			// Reserves the same 50 pixels to the right of every item that onDraw fills, so the
			// block sits in its own gap rather than over the next item.
			outRect.set(0,0,50,0);
		}
	};
	/**
	 * The notice icon is lit if a friend request is pending or the unread count is positive; both
	 * come from GlobalInfo.
	 */
	private void refressImMsgNotifi(){
		if (GlobalInfo.mHaveNewFriendRequest || GlobalInfo.mUnReadMessage > 0) {
			mFriendsRequestNotification.setBackgroundResource(R.drawable.selector_icon_notice);
		} else {
			mFriendsRequestNotification.setBackgroundResource(R.drawable.selector_icon_no_notice);
		}
	}
	//更新会员头像
	public void notifyMemberIcon() {
		// ivAvatar and adapter are both set in onCreateView, so before the view exists this call
		// does nothing instead of failing.
		if (ivAvatar!=null) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(GlobalInfo.userInfo.picUrl, ivAvatar, SleepApplication.getInstance().getImageOption());
			adapter.notifyDataSetChanged();
		}
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 is the adapter's fixed add entry and opens the friend search without
			// closing the menu.
			if(position==0){
				Intent intent = new Intent(getActivity(), SearchFriendActivity.class);
				startActivityForResult(intent, REQCODE_MEMBER);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			}else{
			MainActivity main = (MainActivity) getActivity();
			main.closeLeftMenu();//关闭左侧菜单
			// getItem shifts by one, so this is list entry position-1. A group value other than 1
			// or 2 closes the menu and opens nothing.
			currentUser = adapter.getItem(position);
			if (currentUser.userGroup == 2) {//自己注册的成员
				LogUtil.showMsg(TAG +" regist mem msize:" + GlobalInfo.members.size() + ",fsize:" + GlobalInfo.friends.size());
				Intent intent = new Intent(getActivity(), RegistMemberActivity.class);
				// Group 2 gets the whole UserInfo in the intent, while group 1 below gets only its
				// userId. All three screens use REQCODE_MEMBER, so a RESULT_OK rebuilds the strip
				// in onActivityResult.
				intent.putExtra("user", currentUser);
				startActivityForResult(intent, REQCODE_MEMBER);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			} else if (currentUser.userGroup == 1) {
				Intent intent = new Intent(getActivity(), FriendReportActivity.class);
				intent.putExtra("userId", currentUser.userId);
				startActivityForResult(intent, REQCODE_MEMBER);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			}
			}
		}
	};

	private class AttentionFriendAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<UserInfo> list;
		
		@Override
		public UserInfo getItem(int position) {
			// Returns null when only the add entry exists, that is a null or empty list. Otherwise
			// position p returns list.get(p-1), so callers pass positions of 1 or more.
			return getCount() > 1?list.get(position-1):null;//位置0是添加关注好友的项
		}

		@Override
		public int getCount() {
			// The extra 1 is the add entry, so even a null list yields one row.
			return list == null ? 1 : list.size() + 1;//另外添加一个添加关注的好友
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Holder pattern: a new row is inflated and its child views cached in the tag, and a
			// recycled row reuses them.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_atten_friends, null);
				holder = new ViewHolder();
				holder.ivPhoto = (ImageView) convertView.findViewById(R.id.iv_atten_friend_pic);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_atten_friend_name);
				holder.ivTag = (ImageView) convertView.findViewById(R.id.iv_atten_friend_tag);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Both branches set photo, name and tag visibility, so a recycled row never keeps the
			// previous row's state.
			if (position == 0) {
				holder.ivPhoto.setImageResource(R.drawable.iv_add_friend);
				holder.tvName.setText(R.string.attention_friends);
				holder.ivTag.setVisibility(View.INVISIBLE);
			} else {
				UserInfo user = getItem(position);
				if (!TextUtils.isEmpty(user.picUrl)) {
					mainActivity.imageLoader.displayImage(user.picUrl, holder.ivPhoto, SleepApplication.getInstance().getImageOption());
				} else {
					holder.ivPhoto.setImageResource(R.drawable.default_icon);
				}
				// The tag marks group 2 users only.
				if (user.userGroup == 2) {
					holder.ivTag.setVisibility(View.VISIBLE);
				} else {
					holder.ivTag.setVisibility(View.INVISIBLE);
				}
				holder.tvName.setText(user.getDisplayName());
			}
			return convertView;
		}

		AttentionFriendAdapter(ArrayList<UserInfo> list) {
			// Needs the fragment to be attached, which holds when it is built in onCreateView.
			this.inflater = LayoutInflater.from(getActivity());
			this.list = list;
		}

		/**
		 * Only swaps the reference; callers must call notifyDataSetChanged afterwards for the rows
		 * to change.
		 */
		private void setData(ArrayList<UserInfo> list){
			this.list = list;
		}
		class ViewHolder {
			private ImageView ivPhoto, ivTag;
			private TextView tvName;
		}
	}

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Dispatch is by view identity against the fields set in onCreateView, and only the
			// first match runs.
			if (v == vSleepRealtime) {
				mainActivity.showTab(4);
			} else if (v == ivAvatar) {
				Intent intent = new Intent(getActivity(), UserInfoActivity.class);
				intent.putExtra("from", "userInfo");
				startActivityForResult(intent,REQCODE_EDIT_USER);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			} else if (v == vSleepReport) {
				//进入查看报告界面意味着报告已读
				ReportNewUtils report=new ReportNewUtils(mainActivity);
				// Clears the stored new-report state for the current member and hides the badge at
				// once, without waiting for judgeReportNew.
				report.lookOver(SleepApplication.getInstance().getCurrentUserMemberID());
				showReportNew(false);
				mainActivity.showTab(0);
			} else if (v == vSleepHelper) {
				mainActivity.showTab(1);
			} else if (v == vMyDevice) {
				mainActivity.showTab(2);
			}else if(v==lightSet){
				DeviceServer server = SleepApplication.getInstance().getDeviceServer();
				// Device type 10 is blocked while SleepHelperService says the helper is not over;
				// any other type is blocked while collect state is 1. A blocked tap shows a
				// one-button dialog instead of opening the light screen.
				if((server.getDeviceType()==10 && !SleepHelperService.isSleepHelperOver())
						|| (server.getDeviceType()!=10 
						&& server.getCollectState()==1)){
					DialogCreatUtil util=new DialogCreatUtil();
					util.showSingleBtnDialog(null,getString(R.string.NoxIsCollecting), mainActivity);
				}else{
					Intent lightSetIn=new Intent(mainActivity,LightSelectModelActivity.class);
					startActivity(lightSetIn);
				}
			}else if (v == vSetting) {
				mainActivity.showTab(3);
			}else if(v==rankFriends){
				Intent in=new Intent(getActivity(),WebViewUI.class);
				in.putExtra("WebViewTitle", getString(R.string.Label_rank));
				// Shares REQCODE_MEMBER, so a RESULT_OK from this page also rebuilds the friend
				// strip.
				startActivityForResult(in, REQCODE_MEMBER);
			}else if(v==mFriendsRequestNotification){
				// Cleared before switching, so the icon stays off until the receiver or the next
				// resume lights it again.
				mFriendsRequestNotification.setBackgroundResource(R.drawable.selector_icon_no_notice);
				mainActivity.showTab(5);
			}
		}
	};
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		// Rebuilds the strip from GlobalInfo, picking up any member or friend changes made while
		// paused.
		notifyFriendsChange();
		updateLightSetVisibility();
		// Each resume registers once, matched by the unregister in onPause, so the receiver is
		// never registered twice.
		registBrocast();
		refressImMsgNotifi();
	}
	
	private void registBrocast(){
		IntentFilter filter = new IntentFilter();
        filter.addAction("BROCAST_GET_NEW_MESSAGE");
        // Registered on the activity, not the fragment, so the same activity must unregister it.
        mainActivity.registerReceiver(mReceiver, filter);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		mainActivity.unregisterReceiver(mReceiver);
	}
	//设置光照不显示
	public void updateLightSetVisibility(){
		DeviceServer server=SleepApplication.getInstance().getDeviceServer();
		// The light entry and its spacer are shown only for a LightAndRODeviceServer; a null
		// server or any other type hides both.
		if(server!=null && server instanceof LightAndRODeviceServer){
			lightSet.setVisibility(View.VISIBLE);
			spaceLightSet.setVisibility(View.VISIBLE);
		}else{
			lightSet.setVisibility(View.GONE);
			spaceLightSet.setVisibility(View.GONE);
		}
	}

	private void notifyFriendsChange(){
		// Builds a new list rather than changing the adapter's current one, with the same
		// member-then-friend order as onCreateView.
		ArrayList<UserInfo> list = new ArrayList<UserInfo>();
		list.addAll(GlobalInfo.members);
		list.addAll(GlobalInfo.friends);
		adapter.setData(list);
		adapter.notifyDataSetChanged();
	}
	
	//初始化固件升级的图标状态
	public void initFirmwareUpdateIconStatus(){
		// firmwareNew exists only after onCreateView, so the badge can be set only once the view
		// is built.
		DeviceServer deviceServer = SleepApplication.getInstance().getDeviceServer();
			VersionInfo ver = GlobalInfo.getBleVersion(deviceServer.getDeviceType());
			// The badge needs all three: an OnlyRODeviceServerImpi, connection state ConnState_Success,
			// and a newer BLE version. The version is looked up even for other server types.
			if(deviceServer instanceof OnlyRODeviceServerImpi && deviceServer.getConnState() == DeviceServer.ConnState_Success && ver.hasNewVersion()){
					//显示view
				firmwareNew.setVisibility(View.VISIBLE);
			}else{
				//隐藏
				firmwareNew.setVisibility(View.GONE);
			}
	}
	
	//显示报告更新信息的图标
	public void showReportNew(boolean showNew){
		// Also called with false straight after the report is opened, ahead of the background
		// check.
		if(showNew){
			reportNew.setVisibility(View.VISIBLE);
		}else{
			reportNew.setVisibility(View.GONE);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A member result refreshes the strip only on RESULT_OK, so a cancelled screen leaves it
		// as it was.
		if(requestCode==REQCODE_MEMBER) {
			if(resultCode==Activity.RESULT_OK) {
				ArrayList<UserInfo> list = new ArrayList<UserInfo>();
				list.addAll(GlobalInfo.members);
				list.addAll(GlobalInfo.friends);
				LogUtil.showMsg(TAG+" onActivityResult msize:" + GlobalInfo.members.size() + ",fsize:" + GlobalInfo.friends.size());
				adapter.setData(list);
				adapter.notifyDataSetChanged();
			}
		}else if(requestCode==REQCODE_EDIT_USER){
			// The nickname is reloaded from GlobalInfo whatever the result. The picture reloads
			// only on RESULT_OK with a non-empty picUrl, into both this avatar and MainActivity's
			// ivLeft, so the two stay the same.
			tvName.setText(GlobalInfo.userInfo.nickname);
			if(resultCode==Activity.RESULT_OK&&!TextUtils.isEmpty(GlobalInfo.userInfo.picUrl)){
				DisplayImageOptions options=SleepApplication.getInstance().getImageOption();
				mainActivity.imageLoader.displayImage(GlobalInfo.userInfo.picUrl, ivAvatar, options);
				mainActivity.imageLoader.displayImage(GlobalInfo.userInfo.picUrl, mainActivity.ivLeft, options);
			}
		}
	}
	
	//判断是否有新报告
	public void judgeReportNew(){
		// judgeNew runs off the calling thread, and the result goes to handler as a message with
		// what 0 and a Boolean payload.
		new Thread(){
			public void run() {
				super.run();
				ReportNewUtils utils=new ReportNewUtils(getActivity());
				boolean b= utils.judgeNew(SleepApplication.getInstance().getCurrentUserMemberID());
				handler.obtainMessage(0, Boolean.valueOf(b)).sendToTarget();
			};
		}.start();
	}
	
	
		/**
		 * Built with the no-argument constructor when the fragment is created, so it binds to that
		 * thread's looper, and showReportNew runs there.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// Only what 0 is handled, and it always carries a Boolean from judgeReportNew.
					boolean b = (Boolean) msg.obj;
					showReportNew(b);
					break;
				}
			}
		};

	 class MyLayoutManager extends LinearLayoutManager {
		public MyLayoutManager(Context context) {
			super(context);
		}
		
		@Override
		public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
			// Fetches position 0, so the adapter must hold at least one item. The final size is
			// taken straight from the specs, not from the measured child.
			View view = recycler.getViewForPosition(0);
			measureChild(view, widthSpec, heightSpec);
			int measuredWidth = View.MeasureSpec.getSize(widthSpec);
			int measuredHeight = View.MeasureSpec.getSize(heightSpec);
			setMeasuredDimension(measuredWidth, measuredHeight);
		}
	}
}
