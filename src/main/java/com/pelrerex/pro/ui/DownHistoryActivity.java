/*
 * Shows the progress of a history data download and routes to the next screen when it completes.
 * beginDownHistory starts the HistoryDataServer download, which reports through progressHandler,
 * and also downloads remark files for the current user. DownImg messages carry done and total
 * counts that become a percentage; DownErr switches the screen to its error layout. fromWhere,
 * read from the launching intent, decides where downOver goes before it finishes the activity.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.server.HistoryDataServer;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.RemarkUtil;

/**
 * 下载历史数据中..
 */
public class DownHistoryActivity extends Activity implements View.OnClickListener {
	private static final String TAG = DownHistoryActivity.class.getSimpleName();

	/** 内容 */
	private LinearLayout ll_layout;
	/** 标题 */
	private TextView tv_title;
	/** 错误提示 */
	private TextView tv_downErr;
	/** 下载比例 */
	private ProgressBar progress;
	/** 显示下载大小 */
	private TextView tv_downSize;
	/** 重试 */
	private Button btn_retry;
	/** 下一次再讲 */
	private Button btn_nextRetry;
	/**
	 * Intent extra key whose byte value is one of NoFriend, isFriend or isFriendDay.
	 */
	public static String LabelGoWhere = "LabelGoWhere";
	/* 0个人中心图表 1好友总图界面 2好友某一天天图界面 */
	private byte fromWhere = 0;

	public static final byte NoFriend = 0;
	public static final byte isFriend = 1;
	public static final byte isFriendDay = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_down_history);

		tv_title = (TextView) findViewById(R.id.tv_downHistory_title);
		// 错误时的提示
		tv_downErr = (TextView) findViewById(R.id.tv_downErr_tip);
		// 内容， 错误时要设置隐藏
		ll_layout = (LinearLayout) findViewById(R.id.ll_down_content);
		// 重试
		btn_retry = (Button) findViewById(R.id.btn_retry);
		btn_retry.setOnClickListener(this);
		// 下一次再试
		btn_nextRetry = (Button) findViewById(R.id.btn_next_retry);
		btn_nextRetry.setOnClickListener(this);
		// 进度条
		progress = (ProgressBar) findViewById(R.id.progress);
		// 进度大小
		tv_downSize = (TextView) findViewById(R.id.tv_down_progress_num);
		
		//判断是谁跳过来的
		fromWhere = getIntent().getByteExtra(LabelGoWhere, (byte) 0);
		
		//初始化UI
		updateUI(false);
		
		//开始下载
		beginDownHistory();
		

	}
	
	/**
	 * 更新UI
	 * @param isErr 是否是错误
	 */
	private void updateUI(boolean isErr){
		// The two states are mutually exclusive: an error shows the retry buttons and message and
		// hides the progress, and downloading does the reverse and resets the progress to 0%.
		if(isErr){
			//错误时的标题
			tv_title.setText(R.string.label_down_err);
			btn_retry.setVisibility(View.VISIBLE);
			btn_nextRetry.setVisibility(View.VISIBLE);
			tv_downErr.setVisibility(View.VISIBLE);
			progress.setVisibility(View.INVISIBLE);
			ll_layout.setVisibility(View.INVISIBLE);
		}else{
			//下载时标题
			tv_title.setText(R.string.label_down_history);
			btn_retry.setVisibility(View.INVISIBLE);
			btn_nextRetry.setVisibility(View.INVISIBLE);
			tv_downErr.setVisibility(View.INVISIBLE);
			ll_layout.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
			tv_downSize.setText("0%");
			progress.setProgress(0);
		}
	}
	/**
	 * 更新数据的进度
	 * @param pross 百分比
	 */
	private void updateProgress(int pross){
		// Values above 100 are capped so the label never reads past 100%.
		if(pross > 100){
			pross = 100;
		}
		tv_downSize.setText(pross + "%");
		progress.setProgress(pross);
	}
	

	/**
	 * 开始下载数据
	 */
	private void beginDownHistory(){
		HistoryDataServer hds = new HistoryDataServer();
		hds.downHistoryWithThread(progressHandler);
		//下载备注文件
		RemarkUtil remarkUtil = new RemarkUtil();
		// Remark files are fetched for the current user alongside the history download.
		int userId = SleepApplication.getInstance().getCurrentUserMemberID();
		remarkUtil.down(userId);
	}

	/**
	 * 更新百分比
	 */
	private Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LogCustom.i(TAG, "------handleMessage-----msg: " + msg);
			switch (msg.what) {
			case HistoryDataServer.DownImg:
				int percent = 100;
				// arg1 is done and arg2 is total; multiplying before dividing keeps integer
				// precision. Example: 50 of 200 gives 25; 3 of 100 gives 3, raised to 5 so the bar
				// is visible; a total of 0 counts as 100 and completes.
				if (msg.arg2 != 0) {
					percent = (msg.arg1 * 100) / msg.arg2;
					if (percent < 5) {
						percent = 5;
					}
				}

				updateProgress(percent);
				// Completion is triggered by equal counts or by reaching 100%, whichever the
				// message shows first.
				if (msg.arg1 == msg.arg2 || percent == 100) {
					downOver();
				}
				break;
			case HistoryDataServer.DownErr:
				
				updateUI(true);
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_retry:
			// The UI reset queued here is drawn before any progress message is handled, because
			// both run on the main thread after this click returns.
			beginDownHistory();
			updateUI(false);
			break;
		case R.id.btn_next_retry:
			//好友某天天图时直接finish
			if(fromWhere == isFriendDay){
				finish();
				return ;
			}
			
			downOver();
			break;

		default:
			break;
		}
	}
	
	private void downOver(){
		// NoFriend opens MainActivity, isFriendDay opens a friend's day report with the forwarded
		// day time (default 0), and isFriend or any other value opens nothing. The activity
		// finishes in every case.
		switch (fromWhere) {
		//个人中心的图表
		case NoFriend:
			Intent intent1 = new Intent(DownHistoryActivity.this, MainActivity.class);
			startActivity(intent1);
			break;
		case isFriendDay:
		//下载完成后，跳到好友某天天图
			Intent intent3 = new Intent(DownHistoryActivity.this, AloneReportActivity.class);
			intent3.putExtra("FriendReport", (byte) 17);
			intent3.putExtra("AloneReportDayTime", getIntent().getIntExtra("AloneReportDayTime", 0));
			startActivity(intent3);
			break;
		case isFriend:
			
			break;
		}
		
		finish();
	}

	@Override

	protected void onResume() {
		super.onResume();
	}

}
