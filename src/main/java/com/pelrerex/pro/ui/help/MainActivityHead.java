package com.pelrerex.pro.ui.help;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogCustom;

/**
 * Drives the report header. initHead makes one of four included header views visible and binds the
 * title and arrow buttons to it.
 */
public class MainActivityHead {

	private static final String TAG =MainActivityHead.class.getSimpleName();

	private byte typeIndex;

	public final byte UserDayReport = 1;
	public final byte UserWeekReport = 2;
	public final byte FriendDayReport = 3;
	/**
	 * No case in initHead handles this code.
	 */
	public final byte UserAloneDayReport = 17;
	public final byte FriendWeekReport = 4;
	public final byte FriendMonthReport = 5;
	public final byte AloneFriendDayReport = 6;

	private MainActivity activity;

	private ImageView btnLeft;
	private ImageView btnRight;
	private TextView title;

	private View dayReport;
	private View weekReport;

	private TextView week;
	private TextView month;

	private View dayReport_friend;
	private View weekReport_friend;

	private TextView friendName;
	
	private View.OnClickListener onClick;
	
	public MainActivityHead(MainActivity activity,View.OnClickListener l) {
		super();
		this.activity = activity;
		onClick=l;
		initView();
	}

	private void initView() {
		dayReport = activity.findViewById(R.id.include_head_report_day);
		weekReport = activity.findViewById(R.id.include_head_report_week);
		dayReport_friend = activity
				.findViewById(R.id.include_head_report_day_friend);
		weekReport_friend = activity
				.findViewById(R.id.include_head_report_week_friend);
	}

	/**
	 * index must be one of the handled codes. Any other value, 17 included, leaves v null, and the
	 * lookups below throw NullPointerException.
	 */
	public void initHead(byte index) {

		View v = null;
		LogCustom.w(TAG, "initHead   index: "+index);
		typeIndex=index;
		switch (index) {
		case UserDayReport:
			v = dayReport;
			weekReport.setVisibility(View.GONE);
			dayReport_friend.setVisibility(View.GONE);
			dayReport.setVisibility(View.VISIBLE);
			weekReport_friend.setVisibility(View.GONE);
			break;
		case UserWeekReport:
			v = weekReport;
			weekReport.setVisibility(View.VISIBLE);
			dayReport_friend.setVisibility(View.GONE);
			weekReport_friend.setVisibility(View.GONE);
			dayReport.setVisibility(View.GONE);
			initWeekTitle(v);
			break;
		case FriendDayReport:
			v = dayReport_friend;
			weekReport.setVisibility(View.GONE);
			weekReport_friend.setVisibility(View.GONE);
			dayReport_friend.setVisibility(View.VISIBLE);
			dayReport.setVisibility(View.GONE);
			friendName = (TextView) v.findViewById(R.id.tv_friend_name);
			friendName.setText(getFriendName());
			break;
		case FriendWeekReport:
		case FriendMonthReport:
			String label;
			if (index == FriendWeekReport) {
				label = activity.getResources().getString(
						R.string.ReportWeekTitle);
			} else {
				label = activity.getResources().getString(
						R.string.ReportMonthTitle);
			}
			
			v = weekReport_friend;
			weekReport.setVisibility(View.GONE);
			weekReport_friend.setVisibility(View.VISIBLE);
			dayReport_friend.setVisibility(View.GONE);
			dayReport.setVisibility(View.GONE);
			friendName = (TextView) v.findViewById(R.id.tv_friend_name);
			friendName.setText(getFriendName());
			TextView textView = (TextView) v.findViewById(R.id.tv_label);
			textView.setText(label);
			break;
		case AloneFriendDayReport:
			v = dayReport_friend;
			weekReport.setVisibility(View.GONE);
			weekReport_friend.setVisibility(View.GONE);
			dayReport_friend.setVisibility(View.VISIBLE);
			dayReport.setVisibility(View.GONE);
			friendName = (TextView) v.findViewById(R.id.tv_friend_name);
			friendName.setText(getFriendName());
			break;

		}
		// These are rebound on every call, so later setters act on the header that is currently
		// visible.
		title = (TextView) v.findViewById(R.id.tv_title);
		btnLeft = (ImageView) v.findViewById(R.id.btn_header_left);
		btnRight = (ImageView) v.findViewById(R.id.btn_header_right);
		// Arrows start hidden for these types until changeFlipPager shows them.
		if(index==AloneFriendDayReport||index==UserWeekReport){
			changeFlipPager(false, false);
		}
		
	}
	
	private void initWeekTitle(View v) {
		week = (TextView) v.findViewById(R.id.tv_reportWeek);
		week.setOnClickListener(onClick);
		month = (TextView) v.findViewById(R.id.tv_reportMonth);
		month.setOnClickListener(onClick);
	}

	/**
	 * Finds the name for the current member ID. A friend's remark name wins over their nickname.
	 * If the ID is the user's own, the user's nickname is used; otherwise the result is empty.
	 */
	private String getFriendName() {
		String name = "";
		for (int i = 0; i < GlobalInfo.friends.size(); i++) {
			UserInfo info = GlobalInfo.friends.get(i);
			if (info.userId == SleepApplication.getInstance()
					.getCurrentUserMemberID()) {
				if (!TextUtils.isEmpty(info.remarkname))
					name = info.remarkname;
				else
					name = info.nickname;

				return name;
			}
		}
		if (GlobalInfo.userInfo.userId == SleepApplication.getInstance()
				.getCurrentUserMemberID()) {
			name = GlobalInfo.userInfo.nickname;
		}
		return name;
	}

	/**
	 * INVISIBLE rather than GONE keeps the buttons' space, so the title does not shift. Requires
	 * initHead to have run.
	 */
	public void changeFlipPager(boolean leftVisiable, boolean rightVisiable) {
		if (leftVisiable) {
			btnLeft.setVisibility(View.VISIBLE);
		} else {
			btnLeft.setVisibility(View.INVISIBLE);
		}

		if (rightVisiable) {
			btnRight.setVisibility(View.VISIBLE);
		} else {
			btnRight.setVisibility(View.INVISIBLE);
		}
	}

	public void setTitleVisiable(boolean visiable) {
		if (visiable) {
			title.setVisibility(View.VISIBLE);
		} else {
			title.setVisibility(View.INVISIBLE);
		}
	}

	public void setTitileTxt(String str) {
		title.setText(str);
		// An empty week title also hides the arrows.
		if(typeIndex==UserWeekReport && TextUtils.isEmpty(str)){
			changeFlipPager(false, false);
		}
	}

	/**
	 * The selected tab is white and the other is white_50. week and month are set only after
	 * initHead(UserWeekReport).
	 */
	public void weekClicked(boolean weekClick) {
		if (weekClick) {
			week.setTextColor(activity.getResources().getColor(R.color.white));
			month.setTextColor(activity.getResources().getColor(
					R.color.white_50));
		}else{
			week.setTextColor(activity.getResources().getColor(
					R.color.white_50));
			month.setTextColor(activity.getResources().getColor(R.color.white));
		}
	}

}
