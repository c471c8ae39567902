/*
 * Shows a friend's header plus entries for that friend's day, week and month reports, each opening
 * MainActivity with a FriendReport byte of 1, 2 or 3. initUI looks the friend up in GlobalInfo by
 * the "userId" extra, makes that id the app's current member id and asks HistoryDataServer for the
 * server record count. The handler then opens DownHistoryActivity when records exist, or refreshes
 * the red "new" markers. exit sets the current member id back to the logged-in user, so the switch
 * made in initUI lasts only while this screen is open.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.dao.ReportNewUtils;
import com.pelrerex.pro.server.HistoryDataServer;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.view.LoadingDialog;

public class FriendReportActivity extends BaseActivity {
	private ImageView ivPhoto;
	private View vDayReport, vWeekReport, vMonthReport;
	private TextView tvAbout;
	/** 日周月的右上角的小红点 */
	private View dayReportIcon, weekReportIcon, monthReportIcon;
	/** 加载弹出框 */
	private LoadingDialog loadingDialog;
	/** 下载记录的service */
	private HistoryDataServer historyDataService;

	private int userId;
	/** 跳转到AboutFriendActivity的请求码 */
	private static final int REQCODE_ABOUT = 0;

	/** 下载好友报告请求码 */
	public static final int REQUSTCODE_DOWNHISTORY = 201;
			
	/**
	 * 点击的view事件
	 */
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == vDayReport) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("FriendReport", (byte)1);
			startActivity(intent);
			// Opening a report hides its marker at once; judgeNewIcon recomputes all three only on
			// handler message 0 or a zero record count.
			dayReportIcon.setVisibility(View.GONE);
		} else if (v == vWeekReport) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("FriendReport", (byte)2);
			startActivity(intent);
			weekReportIcon.setVisibility(View.GONE);
		} else if (v == vMonthReport) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("FriendReport", (byte)3);
			startActivity(intent);
			monthReportIcon.setVisibility(View.GONE);
		} else if (v == tvAbout) {
			Intent intent = new Intent(mContext, AboutFriendActivity.class);
			// All incoming extras, including "userId", are forwarded so AboutFriendActivity opens
			// for the same friend; its result codes are handled in onActivityResult.
			intent.putExtras(getIntent().getExtras());// 传递用户id
			startActivity4Result(intent, REQCODE_ABOUT);
		}
	}
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendreport);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivPhoto = (ImageView) findViewById(R.id.iv_photo);
		vDayReport = findViewById(R.id.day_report);
		dayReportIcon = findViewById(R.id.iv_day_new);
		vWeekReport = findViewById(R.id.week_report);
		weekReportIcon = findViewById(R.id.iv_week_new);
		vMonthReport = findViewById(R.id.month_report);
		monthReportIcon = findViewById(R.id.iv_month_new);
		tvAbout = (TextView) findViewById(R.id.tv_about);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		vDayReport.setOnClickListener(this);
		vWeekReport.setOnClickListener(this);
		vMonthReport.setOnClickListener(this);
		tvAbout.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		// Defaults to 0 when the extra is missing; if GlobalInfo.getFriend finds no match, the
		// header, member-id switch, loading dialog and record count request are all skipped.
		userId = getIntent().getIntExtra("userId", 0);
		// 获取用户信息
		UserInfo user = GlobalInfo.getFriend(userId);
		if (user != null) {
			ivLeft.setVisibility(View.VISIBLE);
			ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
			tvTitle.setText(user.getDisplayName());
			if (!TextUtils.isEmpty(user.picUrl)) {
				ImageLoader.getInstance().displayImage(user.picUrl, ivPhoto, SleepApplication.getInstance().getImageOption());// 好友的展示图片
			}

			String abount = getString(R.string.abount_friend, user.getDisplayName());
			tvAbout.setText(abount);

			// 设置当前查看的userId 与下载数据有关
			SleepApplication.getInstance().setCurrentUserMemberID(user.userId);

			// The dialog cannot be cancelled by the user; the handler's case 1 branch is the one
			// that dismisses it and reads a record count from arg1.
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();

			// 获取服务器上的记录数量
			historyDataService = new HistoryDataServer();
			historyDataService.getHistroySizeByThread(handler, 1);

		}

	}

	/**
	 * 判断日周月右上角是否是现实新标签
	 */
	private void judgeNewIcon() {
		// Each flag is looked up for this userId, and every marker is set both ways, so a call
		// also hides markers that are no longer new.
		ReportNewUtils newUtils = new ReportNewUtils(mContext);
		boolean weekReportNew = newUtils.judgeWeekNew(userId);
		boolean monthReportNew = newUtils.judgeMonthNew(userId);
		if (newUtils.judgeDayNew(userId)) {
			dayReportIcon.setVisibility(View.VISIBLE);
		} else {
			dayReportIcon.setVisibility(View.GONE);
		}
		if (weekReportNew) {
			weekReportIcon.setVisibility(View.VISIBLE);
		} else {
			weekReportIcon.setVisibility(View.GONE);
		}
		if (monthReportNew) {
			monthReportIcon.setVisibility(View.VISIBLE);
		} else {
			monthReportIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示好友数据的消息
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 0 is sent by onActivityResult when the download screen returns; message 1
			// carries the record count. Other codes are ignored.
			switch (msg.what) {
			// 刷新日周月是否有最新的数据
			case 0:
				judgeNewIcon();
				break;
			// 获取记录数量完成，有记录则进入下载页面
			case 1:
				loadingDialog.dismiss();
				// For example, an arg1 of 3 opens DownHistoryActivity in friend mode and leaves
				// the marker refresh until it returns, while an arg1 of 0 refreshes the markers
				// right away.
				if (msg.arg1 > 0) {
					Intent in = new Intent(FriendReportActivity.this, DownHistoryActivity.class);
					in.putExtra(DownHistoryActivity.LabelGoWhere, DownHistoryActivity.isFriend);
					startActivity4Result(in, REQUSTCODE_DOWNHISTORY);
				} else {

					judgeNewIcon();
				}
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQCODE_ABOUT) {
			// 1001 only sets RESULT_OK and keeps this screen open; 1002 also exits. Any other
			// result code changes nothing.
			switch (resultCode) {
			case 1001:
				setResult(Activity.RESULT_OK);
				break;
			case 1002:
				setResult(Activity.RESULT_OK);
				exit();
				break;
			}
		} else if (requestCode == REQUSTCODE_DOWNHISTORY) {
			// 重新获取报告判断是否有最新的
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void exit() {
		// Runs on every exit path, including result 1002 and the case where no friend was found,
		// so the member id always ends on the logged-in user before MainActivity starts.
		SleepApplication.getInstance().setCurrentUserMemberID(GlobalInfo.userInfo.userId);
		startActivity(new Intent(this, MainActivity.class));

		super.exit();
	}
}
