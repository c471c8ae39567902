/*
 * Shows one night's sleep report. A worker thread fetches the summary, detail and analysis for a
 * start time, and the main thread stores them and builds environment rows. updateViews then shows
 * the clock image growing in, which starts the ring view, whose listener counts the score and
 * sleep time up. Tapping the ring runs a back animation that shrinks the ring content and opens a
 * score-point panel. Going back through the host activity's callback restores the summary. The
 * three current* fields are the shared state, written only on the main thread and cleared by
 * destroyData.
 */
package com.pelrerex.pro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.AnalysisServer;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.server.DayServer.DataBean;
import com.pelrerex.pro.server.impl.AnalysisServerImpi;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.RemarkActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.WebViewUI;
import com.pelrerex.pro.ui.help.Report_data_Views;
import com.pelrerex.pro.ui.help.Report_data_Views.EnvironBean;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.Constants;
import com.pelrerex.pro.utils.DensityUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.FragCallBack;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.view.DayRingView;
import com.pelrerex.pro.view.DayRingView.OnAnimRingListener;
import com.pelrerex.pro.view.DayRingView.OnBackAnimListenr;
import com.pelrerex.pro.view.Pull2RefreshView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Besides the score screen, the fragment is the click listener for the time-asleep label when the
 * analysis is flagged invalid, and for several report-row ids handled in onClick.
 */
public class DaySummaryFragment extends BaseFragment implements OnClickListener {
	
	private static final String TAG = DaySummaryFragment.class.getSimpleName();
	
	/**
	 * Index returned by FragmentIndex() to identify this fragment to its base class.
	 */
	public static final byte FragmentIndex = 1;

	private TextView tvScore, sleepTimeH, sleepTimeM, tvScoreLabel, tvScoreLevel;
	private TextView fallSleepTime,fallSleepAM, wakeUpTime, wakeUpAM;
	LinearLayout line_time_sleep_start_end; 
	private DaySummaryScorePoint points;
	private ImageView img_clock, img_anysis, im_invaliddata;
	private DayRingView ring;
	private Pull2RefreshView pullView;
	private ImageButton selfComm;
	private Animation scoreLayoutAnimation, scoreLevelAnimation;
	private DayServer server;
	private View child, v, ring_Content, content, layout_score_point, ll_sleepTime;
	private TextView tv_timeAsSleep;
	private boolean simpleChinese;
	/**
	 * Score currently shown while counting up; reset to 0 in ringListener.onStart and advanced by
	 * scoreTimer.
	 */
	private int tempScore;
	/**
	 * Start time for the first load; it is read only in onCreateView, so it must be set before the
	 * view is created.
	 */
	private int findSleepTime;

	private Summary currentSumm;
	private Detail currentDetail;
	private Analysis currentAnalysis;

	/**
	 * Message code in summHandler that starts the clock image's grow-in animation.
	 */
	private final byte ImgClockAnimStart = 2;
	private Report_data_Views reportViews;
	/**
	 * Delay in milliseconds between scoreTimer steps.
	 */
	private int scoreInvaliDuration = 25;
	/**
	 * Parsed from the analysis advice in findData and handed to DaySummaryScorePoint when the
	 * score-point panel opens.
	 */
	private AnalysisServer.CommentAdvice commAdvice;
	/**
	 * Optional report callback; every use checks it for null first.
	 */
	private DayReportFragment.DayReportCB dayReportCb ;
	
	/**
	 * Has effect only if called before onCreateView, which starts the first load with this value.
	 */
	public void setFindSleepTime(int findSleepTime) {  
		this.findSleepTime = findSleepTime;	
	}
	
	public void setDayReportCb(DayReportFragment.DayReportCB dayReportCb) {  
		this.dayReportCb = dayReportCb;	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.layout_refresh_view, null);
		pullView = (Pull2RefreshView) v.findViewById(R.id.pull2refresh_view);
	    pullView.canAble(false);
		// The day layout is inflated separately and added into the pull view, so child holds the
		// report widgets and v is the returned root.
		child = inflater.inflate(R.layout.fragment_day, null);
		pullView.addChild(child);
		
		initView(child);

		server = new DayServer();
		// Looked up from the outer root rather than child.
		selfComm = (ImageButton) v.findViewById(R.id.btn_score_self_comm);
		selfComm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled until message 301 arrives one second later, which
				// stops repeated taps from opening several remark screens.
				v.setEnabled(false);
				Intent in = new Intent(getActivity(), RemarkActivity.class);
				in.putExtra("StartTime", currentSumm.getStartTime());
				startActivity(in);
			    summHandler.sendEmptyMessageDelayed(301, 1000);
			}
		});
		
		// Must be created before findData, because the posted result path ends in updateViews,
		// which uses reportViews.
		reportViews = new Report_data_Views(getActivity(), pullView, child);
		// State 0 loads the night at findSleepTime itself; the paging buttons pass -1 and 1
		// instead.
		findData((byte) 0, findSleepTime, SleepApplication.getInstance().getCurrentUserMemberID());
		return v;
	}

	/**
	 * Empty override: visibility hints are ignored and the base implementation is not called.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	}

	/**
	 * Scales the button from 1x to 10x about its centre over 1500 ms, then sends message 301 to
	 * re-enable it.
	 */
	private void selfCommOnClick() {
		ScaleAnimation anim = new ScaleAnimation(1, 10, 1, 10, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(1500);
		selfComm.startAnimation(anim);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				summHandler.sendEmptyMessage(301);
			}
		});
	}

	private void initView(View v) {
		this.simpleChinese = SleepUtil.isSimpleChinese(this.getActivity());
		
		img_clock = (ImageView) v.findViewById(R.id.img_clock);
		tvScore = (TextView) v.findViewById(R.id.tv_score);
		ll_sleepTime = v.findViewById(R.id.ll_sleepTime);
		layout_score_point = v.findViewById(R.id.layout_score_anysis_info);
		tvScoreLabel = (TextView) v.findViewById(R.id.tv_totalScore_label);
		tvScoreLevel = (TextView) v.findViewById(R.id.tv_score_level);
		tv_timeAsSleep = (TextView) v.findViewById(R.id.fragment_day_tv_timeassleep);
		im_invaliddata = (ImageView) v.findViewById(R.id.fragment_day_im_invaliddata);
		sleepTimeH = (TextView) v.findViewById(R.id.tv_sleepTime_H);
		sleepTimeM = (TextView) v.findViewById(R.id.tv_sleepTime_M);
		StringUtil.modifyTextViewLine(tvScoreLabel, 17);

		ring = (DayRingView) v.findViewById(R.id.ringView);
		// A ring tap plays the ring's back animation, and backAnim.onStart switches the screen
		// into the analysis layout.
		ring.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ring.setBackAnimListener(backAnim);
				ring.backRun();
				if (dayReportCb != null) {
					dayReportCb.change2Analysis(true);
				}
			}
		});

		content = v.findViewById(R.id.layout_content);
		// The field initialisers for animationListener have already run here, so both animations
		// get a live listener.
		createAnimation();
		ring_Content = v.findViewById(R.id.rll_contentRingView);
		img_anysis = (ImageView) v.findViewById(R.id.img_anysis);
		
		line_time_sleep_start_end = (LinearLayout)v.findViewById(R.id.line_time_sleep_start_end);
		fallSleepTime = (TextView)v.findViewById(R.id.tv_report_fallSleep_time);
		fallSleepAM = (TextView)v.findViewById(R.id.tv_report_fallSleep_am);
		wakeUpTime = (TextView)v.findViewById(R.id.tv_report_wakeUp_time);
		wakeUpAM = (TextView)v.findViewById(R.id.tv_report_wakeUp_am);
			
	}

	/**
	 * Scales ring_Content around its centre and moves it vertically by 50 dp. A target scale of 1
	 * means returning: it clears the tag and moves from -50 dp to 0. Any other target tags the
	 * view "1" and moves it up 50 dp. SleepAnimLis reads that tag when the animation ends to
	 * decide whether to open the score-point panel. For example, back2Summ uses (0.8, 1, 1000) and
	 * the ring's back animation uses (1, 0.8, 3000).
	 */
	private void createCotentAnim(float from, float to, int times) {
		ScaleAnimation anim = new ScaleAnimation(from, to, from, to, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		// go2Vis is true, so ring_Content stays visible after either direction.
		anim.setAnimationListener(new SleepAnimLis(ring_Content, true));
		int Yfrom = 0, Yto = 0;
		if (to == 1) {
			ring_Content.setTag(null);
			Yfrom = DensityUtil.dip2px(getActivity(), -50);
			Yto = 0;
		} else {
			ring_Content.setTag("1");
			Yfrom = 0;
			Yto = DensityUtil.dip2px(getActivity(), -50);
		}

		// Both parts share the set's duration and interpolator. Fill-after keeps the final scale
		// and offset in place.
		AnimationSet set = new AnimationSet(true);
		TranslateAnimation tran = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, Yfrom, Animation.ABSOLUTE, Yto);
		set.addAnimation(anim);
		set.addAnimation(tran);
		set.setDuration(times);
		set.setFillAfter(true);
		ring_Content.startAnimation(set);
	}

	@Override
	public void onDestroyView() {
		// Ring resources are released before the base view teardown.
		ring.releaseResource();
		super.onDestroyView();
	}

	/** 初始化控件 */
	private void initAnimUI() {
		// Hides the score, clock, level and sleep time and zeroes the text, so each updateViews
		// replays the entry animation from a blank state.
		img_clock.clearAnimation();
		img_clock.setVisibility(View.INVISIBLE);
		tvScore.setVisibility(View.INVISIBLE);
		tvScore.setText("0");
		ll_sleepTime.setVisibility(View.INVISIBLE);
		tvScoreLabel.clearAnimation();
		tvScoreLevel.setVisibility(View.INVISIBLE);
		sleepTimeH.setText("0");
		sleepTimeM.setText("0");
	}

	/**
	 * Does nothing until a summary is loaded. It tells the callback to leave analysis mode (code
	 * 0), restores the summary widgets and restarts the ring. It grows ring_Content from 0.8 back
	 * to 1 and shows the final score at once, without counting up.
	 */
	private void back2Summ() {

		if (currentSumm != null) {
			if (dayReportCb != null) {
				dayReportCb.change2Analysis(false);
				dayReportCb.callBack(0);
			}
			content.setVisibility(View.VISIBLE);
			layout_score_point.setVisibility(View.GONE);
			img_clock.setVisibility(View.VISIBLE);
			tvScoreLevel.setVisibility(View.VISIBLE);
			tvScoreLabel.setVisibility(View.VISIBLE);
			tvScore.setVisibility(View.VISIBLE);
			ring.beginRun();
			ring.setVisibility(View.VISIBLE);
			ring_Content.setVisibility(View.VISIBLE);
			createCotentAnim(0.8f, 1f, 1000);
			tvScore.setText(String.valueOf(currentSumm.getScore()));
			// Detaching the back listener means the next ring tap must set it again, which the
			// ring's click handler does.
			ring.setBackAnimListener(null);
			((MainActivity) getActivity()).changeHeaderAnim(true);
			ll_sleepTime.setVisibility(View.VISIBLE);
		}
	}

	private void updateFallSleeAndWakeUpTimes(){
		// Falling asleep is the analysis start, in seconds, plus the minutes-to-sleep value times
		// 60. Waking adds the duration in minutes times 60. For example, a start of 1000000 with
		// 15 and 420 gives 1000900 and 1026100, each multiplied by 1000 for milliseconds.
		int fallSleep = currentAnalysis.getStartTime() + currentAnalysis.getAsleepTime() * 60;
		String fallTimes[] =  TimeUtill.GetTimeStrByMill(fallSleep*1000L, currentSumm.getTimezone(),0);
		String wakeUp[] =  TimeUtill.GetTimeStrByMill((fallSleep + (currentAnalysis.getDuration() * 60))*1000L,  currentSumm.getTimezone(),0);
		// Index 0 of each result goes to the time view and index 1 to the matching AM view.
		fallSleepTime.setText(fallTimes[0]);
		fallSleepAM.setText(fallTimes[1]);
		wakeUpTime.setText(wakeUp[0]);
		wakeUpAM.setText(wakeUp[1]);
		LogCustom.i(TAG, "----updateFallSleeAndWakeUpTimes-----fallTimes: " + Arrays.toString(fallTimes) + "     wakeUp: " + Arrays.toString(wakeUp));
		LogCustom.i(TAG, "----updateFallSleeAndWakeUpTimes-----fallTimes[1].length(): " + fallTimes[1].length() + "     wakeUp[1].length(): " + wakeUp[1].length());
		// When both parts of the fall-asleep and wake-up strings match, for example with a zero
		// duration, the row is hidden but keeps its space.
		if(fallTimes[0] != null && fallTimes[1] != null && wakeUp[0] != null && wakeUp[1] != null && fallTimes[0].equals(wakeUp[0]) && fallTimes[1].equals(wakeUp[1])){
			line_time_sleep_start_end.setVisibility(View.INVISIBLE);
		} else {
			line_time_sleep_start_end.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateViews(List<EnvironBean> envrion) {
		// Stops when the activity is gone or any of the three report objects is missing, such as
		// after destroyData.
		if (!ActivityUtil.isActivityAlive(getActivity())
			|| currentSumm == null
			|| currentDetail == null
			|| currentAnalysis == null) {
			return;
		}
		
		ring.clearAll();
		initAnimUI();
		// A non-zero invalid flag turns the label into a link that this.onClick opens as a web
		// page. Otherwise the listener is removed so the label is not clickable.
		if(this.currentAnalysis.getFlaginvalid()!= 0){
			tv_timeAsSleep.setText(R.string.report_invalid_data);
			this.tv_timeAsSleep.setOnClickListener(this);
			this.im_invaliddata.setVisibility(View.VISIBLE);
		}else{
			this.tv_timeAsSleep.setText(R.string.TimeAsleep);
			this.tv_timeAsSleep.setOnClickListener(null);
			this.im_invaliddata.setVisibility(View.GONE);
		}
		
		reportViews.updateViewsValues(currentSumm.getSource(), currentAnalysis, envrion);
		// Fewer than 180 records hides the ring block and sleep time and starts no ring animation,
		// so the score stays hidden at "0".
		if (currentSumm.getRecordCount() < (3 * 60)) {
			ring_Content.setVisibility(View.GONE);
			ll_sleepTime.setVisibility(View.GONE);
			tvScoreLabel.setVisibility(View.INVISIBLE);
		} else {
			ring_Content.setVisibility(View.VISIBLE);
			ll_sleepTime.setVisibility(View.VISIBLE);
			tvScore.setText(String.valueOf(currentSumm.getScore()));
			tvScoreLevel.setText(SleepUtil.getStrLevel(getActivity(), currentSumm.getScore()));
			tvScoreLevel.setTextColor(SleepUtil.getColorLevel(getActivity(), currentSumm.getScore()));
			boolean isMore12 = false;
			// The recorded span in minutes is records times step divided by 60. For example, 900
			// records of 60 each give 900 minutes, which is over 720, so the 24-hour clock image
			// is chosen.
			if ((currentSumm.getRecordCount() * currentSumm.getTimeStep()) / 60 > (12 * 60)) {
				isMore12 = true;
				img_clock.setImageResource(R.drawable.clock_tran_24);
			} else {
				img_clock.setImageResource(R.drawable.clock_trans);
			}
			
			// The listener is attached before the clock animation starts. That animation's end
			// calls ring.beginRun, and the ring then reports progress through ringListener.
			ring.setOnAnimRingListener(ringListener);
			ring.setRingData(currentDetail, currentSumm.getTimeStep(), currentSumm.getStartTime(), isMore12, currentSumm.getTimezone());
			img_clock.startAnimation(scoreLayoutAnimation);
			updateFallSleeAndWakeUpTimes();
		}
	}

	private void createAnimation() {
		// Both animations grow from nothing to full size about the centre in 500 ms. The shared
		// listener tells them apart by identity.
		scoreLayoutAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scoreLayoutAnimation.setDuration(500);
		scoreLayoutAnimation.setAnimationListener(animationListener);

		scoreLevelAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scoreLevelAnimation.setDuration(500);
		scoreLevelAnimation.setAnimationListener(animationListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		reportViews.initViewsHeight();
	}
	@Override
	public String getAction() {
		return "actionReceiver";
	}
	@Override
	public boolean disposeReceive(Intent in) {
		// The fragment reloads when the base class accepts the intent and the start-time extra is
		// 0 (also its default when absent) or differs from the shown time. An equal time skips a
		// repeat query, and the method returns true either way.
		if (super.disposeReceive(in)) {

			int startTime = in.getIntExtra("FragmentStartTime", 0);
			if (startTime == 0 || startTime != getShowUITime()) {
				findData((byte) 0, startTime, SleepApplication.getInstance().getCurrentUserMemberID());
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Message 0 runs back2Summ. goBack sends it with zero delay, so the restore happens on a later
	 * pass of the main loop rather than inside goBack.
	 */
	private Handler backHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				back2Summ();
				break;

			default:
				break;
			}
		}
	};

	private void findData(final byte findState, final int startTime, final int memberId) {
		// The server query runs off the main thread; only logging and object reads happen here
		// before results are posted back.
		new Thread() {
			public void run() {
				super.run();
				Summary summ = new Summary();
				// The query always uses the current user's member id.
				summ.setMemberId(SleepApplication.getInstance().getCurrentUserMemberID());
				summ.setStartTime(startTime);
				DataBean bean = server.findDayData(summ, true, findState, SleepApplication.getInstance().getCurrentUserSex());
				if (bean == null) {
					handler.obtainMessage(1, null).sendToTarget();
				} else {
					summ = bean.getSumm();
					LogCustom.e(TAG, "------findData------bean.getDetail():  " + bean.getDetail());
					LogCustom.e(TAG, "------findData------bean.getSumm():  " + bean.getSumm());
					LogCustom.e(TAG, "------findData------startTime:  " + bean.getSumm().getStartTime());
					LogCustom.e(TAG, "------findData------bean.getSumm().getDuration():  " + bean.getSumm().getDuration());
					LogCustom.e(TAG, "------findData------detail.getBreathRate():  " + Arrays.toString(bean.getDetail().getBreathRate()));
					LogCustom.e(TAG, "------findData------detail.getHeartRate():  " + Arrays.toString(bean.getDetail().getHeartRate()));
					LogCustom.e(TAG, "------findData------detail.getStatusValue():  " + Arrays.toString(bean.getDetail().getStatusValue()));
					LogCustom.e(TAG, "------findData------detail.getStatus():  " + Arrays.toString(bean.getDetail().getStatus()));
					final Summary fetched = summ;
					final DataBean fetchedBean = bean;
					// Posting to summHandler moves the field updates onto the main thread, so the
					// current* fields are written only there.
					summHandler.post(new Runnable() {
						@Override
						public void run() {
							// The loaded objects are replaced only when nothing is loaded yet or
							// the fetched start time differs. Refetching the same night keeps the
							// existing summary, detail and analysis.
							if (currentSumm != null && fetched != null && fetched.getStartTime() != currentSumm.getStartTime()) {
								currentSumm = fetched;
								currentAnalysis = fetchedBean.getAnaly();
								currentDetail = fetchedBean.getDetail();
							} else if (currentSumm == null) {
								currentSumm = fetched;
								currentAnalysis = fetchedBean.getAnaly();
								currentDetail = fetchedBean.getDetail();
							}
							List<EnvironBean> list = new ArrayList<EnvironBean>();
							// Environment rows are built only when temperature data exists. Then
							// the codes 4 to 7 always add four beans: temperature, humidity, noise
							// and light.
							if ((currentDetail.geteTemp() != null && currentDetail.geteTemp().length > 0)) {
								list.add(getEnvrionBean(4));
								list.add(getEnvrionBean(5));
								list.add(getEnvrionBean(6));
								list.add(getEnvrionBean(7));
							}
							if(currentAnalysis != null) {
								// This local variable hides the DayServer field of the same name.
								AnalysisServer server = new AnalysisServerImpi();
								commAdvice = server.parseComment(currentAnalysis.getAdvice(), "Comment_night");
							}
							// This runs on the main thread and hands the result on through the handler
							// with what = 1. A null object means no data was found.
							handler.obtainMessage(1, list).sendToTarget();
						}
					});
				}
			};

		}.start();
	}

	/**
	 * Registered with the host activity in backAnim.onStart. goBack acts only while the
	 * score-point panel exists: it hides the panel, drops the reference and queues back2Summ.
	 * canGoBack is true only while the panel exists and it does not report isNotCanBack.
	 */
	private FragCallBack fragCallBack = new FragCallBack() {

		@Override
		public void goBack() {
			if (points != null) {
				points.setScoreViewGone();
				points = null;
				backHandler.sendEmptyMessageDelayed(0, 0);
			}
		}

		@Override
		public boolean canGoBack() {
			return points != null && !points.isNotCanBack();
		}

		@Override
		public void changeMainHeader(boolean isshow) {

		}
	};

	/**
	 * The start of each animation makes its view visible. The clock animation's end reveals the
	 * sleep time and label and starts the ring run.
	 */
	private AnimationListener animationListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			if (animation == scoreLayoutAnimation) {
				img_clock.setVisibility(View.VISIBLE);
			} else if (animation == scoreLevelAnimation) {
				tvScoreLevel.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (animation == scoreLayoutAnimation) {
				img_clock.clearAnimation();
				ll_sleepTime.setVisibility(View.VISIBLE);
				tvScoreLabel.setVisibility(View.VISIBLE);				
				if (ring != null) {
					ring.beginRun();
				}
			} else if (animation == scoreLevelAnimation) {
				tvScoreLevel.clearAnimation();
			}
		}

	};
	
	/**
	 * Adds 2 per tick while the fragment is visible and 1 otherwise, reposting every 25 ms until
	 * the value reaches the score, then clamps to it. For example, a score of 83 while visible
	 * shows 2, 4 … 82, then 84 clamps to 83, taking 42 ticks, about 1.05 s.
	 */
	Runnable scoreTimer = new Runnable() {

		@Override
		public void run() {
			if (isVisible()) {
				tempScore += 2;
			} else {
				tempScore += 1;
			}
			if (currentSumm != null) {
				if (tempScore < currentSumm.getScore()) {
					handler.postDelayed(scoreTimer, scoreInvaliDuration);
				} else {
					tempScore = currentSumm.getScore();
				}
				tvScore.setText(new StringBuilder().append(tempScore).toString());
			}
		}
	};

	@Override
	public byte FragmentIndex() {
		return FragmentIndex;
	}
	
	/**
	 * With these cleared, updateViews returns early until the next load sets them again.
	 */
	@Override
	protected void destroyData() {
		currentAnalysis = null;
		currentDetail = null;
		currentSumm = null;
	}

	private OnAnimRingListener ringListener = new OnAnimRingListener() {
		@Override
		public void onStart() {
			if (ring != null) {
				ring.setVisibility(View.VISIBLE);
			}
			tempScore = 0;
			handler.postDelayed(scoreTimer, scoreInvaliDuration);
			tvScore.setVisibility(View.VISIBLE);
			img_clock.setVisibility(View.VISIBLE);
		}

		@Override
		public void onOver() {
			MainActivity mainAct = ((MainActivity) getActivity());
			if (mainAct != null) {
				// Final sleep time is the analysis duration, which is in minutes. For example 480
				// minutes are shown as 8 h and 0 m.
				int sleeptime = currentAnalysis.getDuration();
				sleepTimeH.setText(String.valueOf(sleeptime / 60));
				sleepTimeM.setText(String.valueOf(sleeptime % 60));
				DensityUtil.dip2px(mainAct, 165);
				// Stops any pending count step, so the exact score set next is not overwritten.
				handler.removeCallbacks(scoreTimer);
				tvScore.setText(Integer.toString(currentSumm.getScore()));
				tvScoreLevel.startAnimation(scoreLevelAnimation);

				// Pixel offsets: the content starts 50 px below its place and moves up to it over
				// one second.
				TranslateAnimation trans = new TranslateAnimation(0, 0, 50, 0);
				trans.setDuration(1000);
				trans.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						content.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {

					}
					@Override
					public void onAnimationEnd(Animation animation) {
						content.clearAnimation();
					}
				});
				content.startAnimation(trans);
				
				if (ring != null) {
					// Detaching the listener stops later ring events from replaying this sequence.
					ring.setOnAnimRingListener(null);
				}
			}
		}

		@Override
		public void onChange(int num) {
			// Each step adds 20 minutes, capped at the recorded span. For example, num 10 gives
			// 200 minutes, shown as "3" and "20", and num 3 gives "1" and "00". With 450 records
			// of 60, num 23 is 460, which is over 450, so "7" and "30" are shown.
			int time = num * 20;
			int sleeptime = currentSumm.getRecordCount() * currentSumm.getTimeStep() / 60;
			if (time > sleeptime) {
				sleepTimeH.setText(String.valueOf(sleeptime / 60));
				sleepTimeM.setText(String.valueOf(sleeptime % 60));
				return;
			}
			sleepTimeH.setText(String.valueOf(time / 60));
			int m = time % 60;
			sleepTimeM.setText(m >= 10 ? String.valueOf(m) : "0" + m);

		}
	};

	private OnBackAnimListenr backAnim = new OnBackAnimListenr() {

		@Override
		public void onStart() {
			img_clock.setVisibility(View.GONE);
			tvScoreLevel.setVisibility(View.GONE);
			tvScoreLabel.setVisibility(View.GONE);
			tvScore.setVisibility(View.GONE);
			ring.setVisibility(View.GONE);
			MainActivity main = (MainActivity) getActivity();
			// The self-comment button is hidden whenever the activity's friend report index is not
			// -1.
			if (main.getFriendReportIndex() != -1) {
				selfComm.setVisibility(View.INVISIBLE);
			}
			main.changeHeaderAnim(false);
			main.setFragCallBack(fragCallBack);
			if (dayReportCb != null) {
				dayReportCb.callBack(4);
			}

			tvScoreLabel.setVisibility(View.VISIBLE);
			tvScore.setVisibility(View.VISIBLE);

			
			img_anysis.setVisibility(View.VISIBLE);
			switch (SleepUtil.getSleepLevel(currentSumm.getScore())) {
			case 1:
				img_anysis.setImageResource(R.drawable.bg_score_bad);
				selfComm.setBackgroundResource(R.drawable.btn_evaluate_bad);
				break;
			case 2:
				img_anysis.setImageResource(R.drawable.bg_score_average);
				selfComm.setBackgroundResource(R.drawable.btn_evaluate_average);
				break;
			case 3:
				img_anysis.setImageResource(R.drawable.bg_score_good);
				selfComm.setBackgroundResource(R.drawable.btn_evaluate_good);
				break;
			case 4:
				img_anysis.setImageResource(R.drawable.bg_score_superb);
				selfComm.setBackgroundResource(R.drawable.btn_evaluate_superb);
				break;

			default:
				break;
			}

			// This shrink tags ring_Content, so its end in SleepAnimLis opens the score-point
			// panel.
			createCotentAnim(1f, 0.8f, 3000);
			ll_sleepTime.setVisibility(View.GONE);
			content.setVisibility(View.GONE);
		}

		@Override
		public void onOver() {

		}
	};

	/**
	 * Codes 4 to 7 select temperature, humidity, noise or light. Any other code returns a bean
	 * with only default fields. Readings at or above the code's threshold are skipped, and the
	 * range is the min and max of the rest. With no valid readings both stay 0, giving "0~0". For
	 * example, humidity [40, 255, 55, 38] skips 255 and gives "38~55".
	 */
	public EnvironBean getEnvrionBean(int envrion) {
		if (currentDetail == null) {
			return null;
		}
		int[] values = null;
		EnvironBean bean = new EnvironBean();
		float invoidValue = 0;
		switch (envrion) {
		case 4:
			bean.resId = R.drawable.monitor_temperature;
			bean.labelId = R.string.roomTemp;

			// Unit 1 selects Celsius and 2 Fahrenheit. Any other value leaves unitId unset.
			byte unit = SleepUtil.getTempUnit();
			if (unit == 1) {
				bean.unitId = R.string.Temp_unit_c;
			} else if (unit == 2) {
				bean.unitId = R.string.Temp_unit_f;
			}
			values = currentDetail.geteTemp();
			invoidValue = 32700;
			break;
		case 5:
			bean.resId = R.drawable.monitor_humidity;
			bean.labelId = R.string.roomWet;
			bean.unitId = R.string.humidity_unit;
			values = currentDetail.geteHumidity();
			invoidValue = 255;
			break;
		case 6:
			bean.resId = R.drawable.monitor_noise;
			bean.labelId = R.string.noise_label;
			bean.unitId = R.string.noise_unit;
			values = currentDetail.geteNoise();
			invoidValue = 255;
			break;
		case 7:
			bean.resId = R.drawable.monitor_light;
			bean.labelId = R.string.light_label;
			bean.unitId = R.string.light_unit;
			values = currentDetail.geteLight();
			invoidValue = 65535;
			break;
		}
		if (values == null) {
			return bean;
		}
		int max = 0;
		int min = 0;
		boolean hasInit = false;
		for (int i = 0; i < values.length; i++) {
			if (values[i] >= invoidValue) {
				continue;
			} else if (!hasInit) {
				min = values[i];
				max = values[i];
				hasInit = true;
			} else {
				if (min > values[i]) {
					min = values[i];
				}
				if (max < values[i]) {
					max = values[i];
				}
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append(num2Str(min, envrion));
		sb.append("~");
		sb.append(num2Str(max, envrion));
		bean.range = sb.toString();
		return bean;
	}

	private String num2Str(int num, int envrion) {
		StringBuffer sb = new StringBuffer();
		if (envrion == 4) {
			// Temperature is stored in hundredths and rounded before any unit conversion; for
			// example, 2345 becomes 23.
			int temp = Math.round(num / 100.0f);
			byte unit = SleepUtil.getTempUnit();
			if (unit == 2) {
				temp = SleepUtil.eTempC2eTempF(temp);
			}
			sb.append(temp);
		} else {
			// Integer division drops digits before the single decimal. For example, 23456 becomes
			// 23 then 2.3 with "W", and 2345 becomes 23 then 2.3 with "K". Values up to 1000 are
			// printed as they are.
			if (num > 10000) {
				sb.append(num / 1000 / 10.0f);
				sb.append("W");
			} else if (num > 1000) {
				sb.append(num / 100 / 10.0f);
				sb.append("K");
			} else {
				sb.append(num);
			}
		}
		return sb.toString();
	}

	public void upDateUI(){
		MainActivity mainAct = (MainActivity)getActivity();
		if(!ActivityUtil.isActivityAlive(mainAct)){
			return;
		}
		// The date header is updated only when the activity's friend report index is 17.
		if (mainAct.getFriendReportIndex() != 17) {
			return;
		}
		// Six hours (21600 s) are taken off first, so a night starting at 02:00 gets the previous
		// day's date.
		String dayInfo = TimeUtill.getDayInfoBySecond(currentSumm.getStartTime() - 6 * 60 * 60,  currentSumm.getTimezone());
		updateDateShowUI(dayInfo);
	}
	
	@Override
	protected void clickLeftBtn() {
		// State -1 asks the server relative to the start time now shown; clickRightBtn passes 1.
		findData((byte) -1, getShowUITime(), SleepApplication.getInstance().getCurrentUserMemberID());
	}

	@Override
	protected void clickRightBtn() {
		findData((byte) 1, getShowUITime(), SleepApplication.getInstance().getCurrentUserMemberID());
	}
	
	@Override
	protected void updateUI(Object obj) {
		MainActivity mainAct = (MainActivity) getActivity();
		if (ActivityUtil.isActivityAlive(mainAct)) {
			if (obj == null) {
				DialogUtil.showTips(mainAct, R.string.NoData);
			} else {
				List<EnvironBean> list = (List<EnvironBean>) obj;
				updateViews(list);
				upDateUI();
			}
		}
	}
	
	/**
	 * Messages are ignored once the activity is gone. Runnables posted here, as findData does, run
	 * directly and skip this check.
	 */
	private Handler summHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MainActivity mainAct = (MainActivity)getActivity();
			if (!ActivityUtil.isActivityAlive(mainAct)) {
				return;
			}
			switch (msg.what) {
			case 1:{
				DataBean bean = (DataBean) msg.obj;
				if (bean == null) {
					DialogUtil.showTips(mainAct, R.string.NoData);
				}
			}break;
			
			// Message 2 starts the clock animation, the same entry step updateViews takes.
			case ImgClockAnimStart: {
				img_clock.startAnimation(scoreLayoutAnimation);
			} break;
			
			case 301: 
				selfComm.setEnabled(true);
			break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// The clicked view is disabled while its action starts and re-enabled afterwards; any id
		// not listed only toggles it.
		v.setEnabled(false);
		switch (v.getId()) {
		case R.id.fragment_day_tv_timeassleep:
			Intent intent = new Intent(this.getActivity(), WebViewUI.class);			
			String language = SleepUtil.getDefaultLanguage();
			// The help page address is built from the default language and the channel id and
			// opened in WebViewUI.
			String url = String.format(WebUrlConfig.URL_DATA_EXCEPTION, language, Constants.CHANNELID);
			intent.putExtra("LoadURL", url);
			intent.putExtra("TitleShow", false);
			intent.putExtra("tab", "backMain");
			intent.putExtra("WebViewTitle", getString(R.string.Label_SpringRain_Doctor));
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;
			
		case R.id.lineView: DialogUtil.showExplinDialog(
				R.string.SleepCycle_intro,
				R.string.Sleep_cycle, 
				getActivity(), 
				v); break;
			
		case R.id.ll_report_avgHeart: DialogUtil.showExplinDialog(R.string.heartRate_intro, 
				R.string.label_heart_rate, 
				getActivity(), 
				v); break;
			
		case R.id.ll_report_avgBreath: DialogUtil.showExplinDialog(StringUtil.stringNameReplace(R.string.breath_intro,100), 
				getActivity().getString(R.string.label_breath_rate), 
                    getActivity(), 
                    v); break;
			
		case R.id.ll_report_fallASleep: DialogUtil.showExplinDialog(R.string.aSleeptimeIntro, 
				R.string.aSleepTime, 
				getActivity(), 
				v); break;
			
		case R.id.ll_report_LeaveBed: DialogUtil.showExplinDialog(R.string.leavebed_intro, 
				R.string.Getting_Up, 
				getActivity(), 
				v); break;
			
		case R.id.tv_report_except_breath:  DialogUtil.showExplinDialog(R.string.Sleep_apnea_intro, 
				R.string.Sleep_Apnea, 
				getActivity(), 
				v); break;
		} 
		v.setEnabled(true);
	}

	/**
	 * Makes the view visible when the animation starts and sets it visible or gone at the end,
	 * according to go2Vis. When the view is ring_Content and carries the tag set by a shrink, it
	 * opens the score-point panel on the root view. It also tells the callback to enter analysis
	 * mode with code 8. The panel's existence is what fragCallBack checks.
	 */
	class SleepAnimLis implements AnimationListener {
		private View img;
		private boolean go2Vis;

		SleepAnimLis(View img, boolean go2Vis) {
			this.img = img;
			this.go2Vis = go2Vis;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			img.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (go2Vis) {
				img.setVisibility(View.VISIBLE);
			} else {
				img.setVisibility(View.GONE);
			}
			if (img == ring_Content && img.getTag() != null) {
				layout_score_point.setVisibility(View.VISIBLE);
				points = new DaySummaryScorePoint(v, getActivity(), commAdvice, currentSumm.getScore(),
						(MainActivity) getActivity());
				points.startAnim(true);
				if (dayReportCb != null) {
					dayReportCb.change2Analysis(true);
					dayReportCb.callBack(8);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only requests a garbage collection when the fragment pauses.
		System.gc();
	}
}
