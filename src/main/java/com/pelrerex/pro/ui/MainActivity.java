package com.pelrerex.pro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendario.pelrerex.R;
import com.pelrerex.pro.bluetooth.BleHelper;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.fragment.DayReportFragment;
import com.pelrerex.pro.fragment.DaySummaryFragment;
import com.pelrerex.pro.fragment.MessageCenterFragment;
import com.pelrerex.pro.fragment.MonthCommFragment;
import com.pelrerex.pro.fragment.MyDeviceFragment;
import com.pelrerex.pro.fragment.RealSleepAndDayReportFragment;
import com.pelrerex.pro.fragment.SettingFragment;
import com.pelrerex.pro.fragment.SleepFragment;
import com.pelrerex.pro.fragment.SleepHelperFragment;
import com.pelrerex.pro.fragment.SlidingLeftFragment;
import com.pelrerex.pro.fragment.WeekCommFragment;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.ui.help.ExceptList;
import com.pelrerex.pro.ui.guide.LeftMenuGuide;
import com.pelrerex.pro.ui.help.MainActivityHead;
import com.pelrerex.pro.utils.Constants;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.FragCallBack;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.view.ShareDialog;
import com.umeng.socialize.controller.UMSocialService;

/**
 * The hub. Tabs: 0 reports (day pages, and from there the week and month reports), 1 sleep
 * helper, 2 my devices, 3 settings, 4 today (the live page after the day reports), 5 messages;
 * the left drawer reaches them all. With the FriendReport extra (1 day, 2 week, 3 month, 17 one
 * night) it shows the current member's reports only, and back closes it.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	/** Set when back sends the app to the background from the hub, cleared when it shows again. */
	public static boolean app2Background;
	/** initMainHead index standing for "the day report header of the member viewed". */
	private static final byte HEAD_DAY_REPORT = 7;
	/** LoginHelper.SocketHandler asks to turn Bluetooth on with this request code. */
	private static final int REQCODE_OPEN_BT = 0x999;

	private static final byte RIGHT_NONE = 0;
	private static final byte RIGHT_ADD_DEVICE = 1;
	private static final byte RIGHT_MONITOR_GUIDE = 2;
	private static final byte RIGHT_SYNC_DATA = 3;
	private static final byte RIGHT_WEEK_REPORT = 4;

	public ImageLoader imageLoader = ImageLoader.getInstance();
	/** Avatar that opens the drawer, or the back arrow of a friend's report. */
	public ImageView ivLeft;
	/** Page dots of a two-page report (ReportPagerLis); this hub has none. */
	public ImageView ivIndicator;
	/** Cleared once the BLE sync tip has shown in this activity. */
	public boolean mIsFirstIn = true;
	/** -1 for the user's own reports, else the FriendReport extra. */
	protected int friendReportIndex = -1;

	private DrawerLayout drawer;
	private SlidingLeftFragment leftFragment;
	private ImageView ivRight;
	private TextView tvTitle;
	private View reportHead;
	private MainActivityHead head;
	private GridView gvException;
	private ExceptList exceptList;

	private RealSleepAndDayReportFragment reportFragment;
	/** Fragment shown instead of the day report pager: another tab, week, month or one night. */
	private Fragment tabFragment;
	private boolean dayShown;
	private byte reportMark = 1;
	private byte report_Fragment_Mark = DaySummaryFragment.FragmentIndex;
	private int currentShowUITime;
	private boolean refuseOpenBT;
	private FragCallBack fragCallBack;
	private byte rightAction;
	/** Right button of the day report pager: depends on its page. */
	private byte reportRightAction;
	private boolean onMonitorPage, exceptionsShown;
	private boolean flipLeft, flipRight;
	/** Tab (0 or 4) still to reach once a newly built pager has picked its first page. */
	private int pendingTab = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fragments are rebuilt from the intent, not restored.
		super.onCreate(null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		friendReportIndex = getIntent().getByteExtra("FriendReport", (byte) -1);
		SleepApplication app = SleepApplication.getInstance();
		if (getFriendReportIndex() == -1) {
			// One hub at a time: a CLEAR_TOP or NEW_TASK start replaces the old one.
			app.popOneActivity(MainActivity.class);
		}
		app.pushActivity(this);
		findView();
		head = new MainActivityHead(this, this);
		exceptList = new ExceptList(this);
		exceptList.setExceptionIconClickListener(exceptionClick);
		gvException.setAdapter(exceptList);
		if (getFriendReportIndex() == -1) {
			initOwn();
		} else {
			initFriend();
		}
	}

	private void findView() {
		drawer = (DrawerLayout) findViewById(R.id.drawer_main);
		ivLeft = (ImageView) findViewById(R.id.iv_main_left);
		ivRight = (ImageView) findViewById(R.id.iv_main_right);
		tvTitle = (TextView) findViewById(R.id.tv_main_title);
		reportHead = findViewById(R.id.layout_report_head);
		gvException = (GridView) findViewById(R.id.gv_exception);
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		findViewById(R.id.iv_share).setOnClickListener(this);
		int[] heads = { R.id.include_head_report_day, R.id.include_head_report_week,
				R.id.include_head_report_day_friend, R.id.include_head_report_week_friend };
		for (int id : heads) {
			View v = findViewById(id);
			v.findViewById(R.id.btn_header_left).setOnClickListener(this);
			v.findViewById(R.id.btn_header_right).setOnClickListener(this);
		}
	}

	private void initOwn() {
		leftFragment = new SlidingLeftFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_main_left, leftFragment).commit();
		drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				leftFragment.judgeReportNew();
				if (SleepApplication.getInstance().getDeviceServer() != null) {
					leftFragment.initFirmwareUpdateIconStatus();
				}
				if (getSharedPreferences("app", MODE_PRIVATE).getBoolean(SleepConfig.GUIDE_LEFT_MENU, true)) {
					// its count is the drawer's cells: members, friends and "add"
					new LeftMenuGuide(MainActivity.this, GlobalInfo.members.size() + GlobalInfo.friends.size() + 1,
							String.valueOf(SleepApplication.getInstance().getCurrentUserMemberID())).show();
				}
			}
		});
		IntentFilter filter = new IntentFilter(LightAndRODeviceServer.SOCKET_BREAK_ACTION);
		filter.addAction(BleHelper.ACTION_LOW_POWER);
		filter.addAction(BleHelper.ACTION_FULL_POWER);
		registerReceiver(deviceReceiver, filter);
		showTab(getStartTab(getIntent()));
	}

	private void initFriend() {
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		ivLeft.setImageResource(R.drawable.iv_back_bg);
		switch (getFriendReportIndex()) {
		case 2:
		case 3:
			showReport((byte) getFriendReportIndex());
			break;
		case 17:
			DayReportFragment day = new DayReportFragment();
			day.setFindSleepTime(getIntent().getIntExtra("AloneReportDayTime", 0));
			showReportHead(true);
			head.initHead(head.AloneFriendDayReport);
			setContent(day);
			break;
		default:
			showReport((byte) 1);
			break;
		}
	}

	/** tab extra from WebViewUI, a push for the message center, else tabIndex (default today). */
	private int getStartTab(Intent in) {
		String tab = in.getStringExtra("tab");
		if ("SleepHelper".equals(tab)) {
			return 1;
		} else if ("Setting".equals(tab)) {
			return 3;
		} else if (Constants.PUSH_TYPE_TO_APP.equals(in.getStringExtra(Constants.PUSH_EXTRA_TYPE))
				&& Constants.PUSH_PAGE_TO_MESSAGECENTER.equals(in.getStringExtra(Constants.PUSH_EXTRA_PAGE))) {
			return 5;
		}
		return in.getByteExtra("tabIndex", (byte) 4);
	}

	public void showTab(int tab) {
		closeLeftMenu();
		switch (tab) {
		case 0:
		case 4:
			boolean newPager = reportFragment == null;
			showReport((byte) 1);
			if (newPager) {
				pendingTab = tab;
			} else if (tab == 4 && !onMonitorPage) {
				moveReport(RealSleepAndDayReportFragment.Action_move2Last);
			} else if (tab == 0 && onMonitorPage) {
				moveReport(RealSleepAndDayReportFragment.Move2Before);
			}
			break;
		case 1:
			showTabFragment(new SleepHelperFragment(), R.string.title_sleep_helper, RIGHT_NONE);
			break;
		case 2:
			showTabFragment(new MyDeviceFragment(), R.string.title_my_device, RIGHT_ADD_DEVICE);
			break;
		case 3:
			showTabFragment(new SettingFragment(), R.string.title_setting, RIGHT_NONE);
			break;
		case 5:
			showTabFragment(new MessageCenterFragment(), R.string.title_message_center, RIGHT_NONE);
			break;
		}
	}

	/** Shows the day (1), week (2) or month (3) report of the member viewed. */
	private void showReport(byte mark) {
		reportMark = mark;
		showReportHead(true);
		if (mark == 1) {
			report_Fragment_Mark = DaySummaryFragment.FragmentIndex;
			head.initHead(getDayHeadIndex());
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (tabFragment != null) {
				ft.remove(tabFragment);
				tabFragment = null;
			}
			if (reportFragment == null) {
				reportFragment = new RealSleepAndDayReportFragment();
				reportFragment.setNeedSleepFragment(getFriendReportIndex() == -1);
				ft.add(R.id.fl_main_content, reportFragment);
			} else {
				ft.show(reportFragment);
			}
			ft.commit();
			dayShown = true;
			setRightAction(reportRightAction);
			gvException.setVisibility(exceptionsShown ? View.VISIBLE : View.GONE);
		} else {
			Fragment frag;
			if (mark == 2) {
				frag = new WeekCommFragment();
				report_Fragment_Mark = ((WeekCommFragment) frag).FragmentIndex();
			} else {
				frag = new MonthCommFragment();
				report_Fragment_Mark = ((MonthCommFragment) frag).FragmentIndex();
			}
			if (getFriendReportIndex() == -1) {
				head.initHead(head.UserWeekReport);
				head.weekClicked(mark == 2);
			} else {
				head.initHead(mark == 2 ? head.FriendWeekReport : head.FriendMonthReport);
			}
			setContent(frag);
			setRightAction(RIGHT_NONE);
		}
	}

	private void showTabFragment(Fragment frag, int titleRes, byte right) {
		showReportHead(false);
		tvTitle.setText(titleRes);
		setContent(frag);
		setRightAction(right);
	}

	/** Puts frag in place of the day report pager (kept, hidden) and of the previous fragment. */
	private void setContent(Fragment frag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (reportFragment != null) {
			ft.hide(reportFragment);
		}
		if (tabFragment != null) {
			ft.remove(tabFragment);
		}
		tabFragment = frag;
		ft.add(R.id.fl_main_content, frag);
		ft.commit();
		dayShown = false;
		gvException.setVisibility(View.GONE);
	}

	private void showReportHead(boolean report) {
		reportHead.setVisibility(report ? View.VISIBLE : View.GONE);
		tvTitle.setVisibility(report ? View.GONE : View.VISIBLE);
	}

	private byte getDayHeadIndex() {
		switch (getFriendReportIndex()) {
		case -1:
			return head.UserDayReport;
		case 17:
			return head.AloneFriendDayReport;
		default:
			return head.FriendDayReport;
		}
	}

	/** Sends a RealSleepAndDayReportFragment SelectTime command to the day report pager. */
	private void moveReport(int selectTime) {
		Intent in = new Intent(RealSleepAndDayReportFragment.Action);
		in.putExtra(RealSleepAndDayReportFragment.SelectTime, selectTime);
		sendBroadcast(in);
	}

	private void setRightAction(byte action) {
		rightAction = action;
		switch (action) {
		case RIGHT_ADD_DEVICE:
			ivRight.setImageResource(R.drawable.btn_add);
			break;
		case RIGHT_MONITOR_GUIDE:
			ivRight.setImageResource(R.drawable.btn_monitor_guide);
			break;
		case RIGHT_SYNC_DATA:
			ivRight.setImageResource(R.drawable.btn_sync_data);
			break;
		case RIGHT_WEEK_REPORT:
			ivRight.setImageResource(R.drawable.btn_week_report);
			break;
		}
		ivRight.setVisibility(action == RIGHT_NONE ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v == ivLeft) {
			if (getFriendReportIndex() == -1) {
				drawer.openDrawer(Gravity.LEFT, false);
			} else {
				exit();
			}
		} else if (v == ivRight) {
			onRightClick();
		} else {
			switch (v.getId()) {
			case R.id.btn_header_left:
				stepReport(-1);
				break;
			case R.id.btn_header_right:
				stepReport(1);
				break;
			case R.id.tv_reportWeek:
				showReport((byte) 2);
				break;
			case R.id.tv_reportMonth:
				showReport((byte) 3);
				break;
			case R.id.iv_share:
				new ShareDialog(this, new UMSocialService()).show();
				break;
			}
		}
	}

	private void onRightClick() {
		switch (rightAction) {
		case RIGHT_ADD_DEVICE:
			Intent add = new Intent(this, SelectDeviceActivity.class);
			add.putExtra("from", "addDevice");
			startActivity(add);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			break;
		case RIGHT_MONITOR_GUIDE:
			startActivity(new Intent(this, AppMonitorGuideActivity.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			break;
		case RIGHT_SYNC_DATA:
			Intent sync = new Intent(SleepFragment.Action_SleepFragmentReceiver);
			sync.putExtra(SleepFragment.AcitonIndex, SleepFragment.Actin_AynData);
			sendBroadcast(sync);
			break;
		case RIGHT_WEEK_REPORT:
			showReport((byte) 2);
			break;
		}
	}

	/** Header arrows: the day pager pages itself; other reports get an actionReceiver step. */
	private void stepReport(int step) {
		if (dayShown) {
			moveReport(step < 0 ? RealSleepAndDayReportFragment.Move2Before : RealSleepAndDayReportFragment.Move2Next);
		} else {
			Intent in = new Intent("actionReceiver");
			in.putExtra("DataStateLabel", (byte) step);
			in.putExtra("FragmentIndexLabel", report_Fragment_Mark);
			sendBroadcast(in);
		}
	}

	private ExceptList.ExceptionIconClickListener exceptionClick = new ExceptList.ExceptionIconClickListener() {
		@Override
		public void onExceptionIconClick(View v, int iconRes) {
			if (iconRes == R.drawable.bg_luna_nolink) {
				DialogUtil.showException(MainActivity.this, R.string.Except_NoxNoConn, R.string.Except_NoxNoConnContent, v);
			} else if (iconRes == R.drawable.bg_reston_no_link || iconRes == R.drawable.btn_pillow_nolink) {
				DialogUtil.showException(MainActivity.this, R.string.exception_ble_no_link_title,
						R.string.exception_ble_no_link_content, v);
			} else {
				DialogUtil.showException(MainActivity.this, R.string.exception_low_power_title,
						R.string.exception_low_power_content, v);
			}
		}
	};

	private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (LightAndRODeviceServer.SOCKET_BREAK_ACTION.equals(action)) {
				addException(R.drawable.bg_luna_nolink);
			} else if (BleHelper.ACTION_LOW_POWER.equals(action)) {
				addBleBatteryException();
			} else if (BleHelper.ACTION_FULL_POWER.equals(action)) {
				exceptList.removeException(R.drawable.bg_low_power);
				exceptList.removeException(R.drawable.btn_lowpillow);
				exceptList.removeException(R.drawable.milky_low_power);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		app2Background = false;
		if (getFriendReportIndex() == -1) {
			leftFragment.notifyMemberIcon();
			if (TextUtils.isEmpty(GlobalInfo.userInfo.picUrl)) {
				ivLeft.setImageResource(R.drawable.default_icon);
			} else {
				imageLoader.displayImage(GlobalInfo.userInfo.picUrl, ivLeft, SleepApplication.getInstance().getImageOption());
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		if (drawer.isDrawerOpen(Gravity.LEFT)) {
			closeLeftMenu();
		} else if (fragCallBack != null && fragCallBack.canGoBack()) {
			fragCallBack.goBack();
		} else if (getFriendReportIndex() != -1) {
			exit();
		} else if (tabFragment instanceof WeekCommFragment || tabFragment instanceof MonthCommFragment) {
			showTab(0);
		} else {
			app2Background = true;
			moveTaskToBack(true);
		}
		return true;
	}

	private void exit() {
		SleepApplication.getInstance().popActivity(this);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQCODE_OPEN_BT) {
			refuseOpenBT = resultCode != RESULT_OK;
		}
	}

	@Override
	protected void onDestroy() {
		if (getFriendReportIndex() == -1) {
			unregisterReceiver(deviceReceiver);
		}
		// Leaves the application's activity stack (finish is a no-op by now).
		SleepApplication.getInstance().popActivity(this);
		super.onDestroy();
	}

	/** The drawer opens and closes without sliding, so it never stays half way. */
	public void closeLeftMenu() {
		drawer.closeDrawer(Gravity.LEFT, false);
	}

	public void setRightBtnVisible(boolean visible) {
		ivRight.setVisibility(visible && rightAction != RIGHT_NONE ? View.VISIBLE : View.GONE);
	}

	/** The day pager shows its live page: the right button is the monitor guide or a data sync. */
	public void setRightAppMonitor() {
		onMonitorPage = true;
		DeviceServer server = SleepApplication.getInstance().getDeviceServer();
		reportRightAction = server instanceof AppDeviceServerImpi || server instanceof OnlyNoxServer
				? RIGHT_MONITOR_GUIDE : RIGHT_SYNC_DATA;
		if (dayShown) {
			setRightAction(reportRightAction);
		}
		if (pendingTab == 0) {
			moveReport(RealSleepAndDayReportFragment.Move2Before);
		}
		pendingTab = -1;
	}

	public boolean isRightBtnSyncData() {
		return reportRightAction == RIGHT_SYNC_DATA;
	}

	/**
	 * reportHead true: the day pager shows a report page, index is a MainActivityHead type or 7
	 * for the day header of the member viewed. false: the plain title.
	 */
	public void initMainHead(boolean reportHead, byte index) {
		if (!reportHead) {
			showReportHead(false);
			return;
		}
		onMonitorPage = false;
		reportRightAction = getFriendReportIndex() == -1 ? RIGHT_WEEK_REPORT : RIGHT_NONE;
		if (dayShown) {
			head.initHead(index == HEAD_DAY_REPORT ? getDayHeadIndex() : index);
			setRightAction(reportRightAction);
		}
		if (pendingTab == 4) {
			moveReport(RealSleepAndDayReportFragment.Action_move2Last);
		}
		pendingTab = -1;
	}

	public void changeMainHeadText(String text) {
		head.setTitileTxt(text);
	}

	public void changeFlipPager(boolean left, boolean right) {
		flipLeft = left;
		flipRight = right;
		head.changeFlipPager(left, right);
	}

	/** The arrows fade out while a report shows its score analysis and come back after it. */
	public void changeHeaderAnim(boolean show) {
		head.changeFlipPager(show && flipLeft, show && flipRight);
		AlphaAnimation anim = new AlphaAnimation(0f, 1f);
		anim.setDuration(300);
		reportHead.startAnimation(anim);
	}

	/** Exceptions show only on the live page. */
	public void showExceptions(boolean show) {
		exceptionsShown = show;
		if (dayShown) {
			gvException.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public int getExcepCount() {
		return exceptList.getCount();
	}

	public void addException(int iconRes) {
		exceptList.addException(iconRes);
	}

	public void removeException(int iconRes) {
		exceptList.removeException(iconRes);
	}

	public void clearException() {
		exceptList.clearException();
	}

	public void addBleConnectException() {
		exceptList.addException(getBleType() == 3 ? R.drawable.btn_pillow_nolink : R.drawable.bg_reston_no_link);
	}

	public void removeBleConnectException() {
		exceptList.removeException(R.drawable.bg_reston_no_link);
		exceptList.removeException(R.drawable.btn_pillow_nolink);
	}

	public void addBleBatteryException() {
		short type = getBleType();
		if (type == 3) {
			exceptList.addException(R.drawable.btn_lowpillow);
		} else if (type == 10) {
			exceptList.addException(R.drawable.milky_low_power);
		} else {
			exceptList.addException(R.drawable.bg_low_power);
		}
	}

	private short getBleType() {
		DeviceServer server = SleepApplication.getInstance().getDeviceServer();
		return server == null ? 0 : server.getDeviceType();
	}

	public void setRefuseOpenBT(boolean refuseOpenBT) {
		this.refuseOpenBT = refuseOpenBT;
	}

	/** true after the user turned down the request to switch Bluetooth on. */
	public boolean isRefuseOpenBT() {
		return refuseOpenBT;
	}

	public int getFriendReportIndex() {
		return friendReportIndex;
	}

	public byte getReport_Fragment_Mark() {
		return report_Fragment_Mark;
	}

	public void setReport_Fragment_Mark(byte mark) {
		report_Fragment_Mark = mark;
	}

	/** 1 day, 2 week, 3 month. */
	public byte getReportMark() {
		return reportMark;
	}

	public int getCurrentShowUITime() {
		return currentShowUITime;
	}

	public void setCurrentShowUITime(int startTime) {
		currentShowUITime = startTime;
	}

	/** The report fragment that takes the back key while it can step back itself. */
	public void setFragCallBack(FragCallBack fragCallBack) {
		this.fragCallBack = fragCallBack;
	}
}
