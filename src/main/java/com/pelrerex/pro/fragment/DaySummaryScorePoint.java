package com.pelrerex.pro.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrerex.pro.bean.PointsBean;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.server.AnalysisServer;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.guide.ScoreDetailGuide;
import com.pelrerex.pro.utils.DensityUtil;
import com.zendario.pelrerex.R;

import java.util.List;

/**
 * The score details of a night: the comment and each factor that cost points, with its advice,
 * shown in the day summary's score-point area.
 */
public class DaySummaryScorePoint {
	private final LinearLayout layout;
	private boolean animating;

	public DaySummaryScorePoint(View v, Activity activity, AnalysisServer.CommentAdvice advice, int score, MainActivity main) {
		layout = (LinearLayout) v.findViewById(R.id.layout_score_anysis_info);
		layout.removeAllViews();
		addText(activity, activity.getString(R.string.sleep_score) + " " + score);
		if (advice != null) {
			if (advice.commentStr != null) {
				addText(activity, advice.commentStr);
			}
			if (advice.adviceVos != null) {
				for (PointsBean p : advice.adviceVos) {
					List<String> tips = p.getAdvice().getAdvices();
					addText(activity, p.getAdvice().getTitle() + "  -" + p.getPoint()
							+ (tips != null && !tips.isEmpty() ? "\n" + tips.get(0) : ""));
				}
			}
		}
		if (activity.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean(SleepConfig.GUIDE_SCORE_DETAIL, true)) {
			new ScoreDetailGuide(activity).show();
		}
	}

	private void addText(Activity activity, String text) {
		TextView tv = new TextView(activity);
		tv.setText(text);
		tv.setTextColor(Color.WHITE);
		tv.setPadding(0, 0, 0, DensityUtil.dip2px(activity, 8));
		layout.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void startAnim(boolean show) {
		AlphaAnimation anim = show ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
		anim.setDuration(300);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				animating = true;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				animating = false;
			}
		});
		layout.startAnimation(anim);
	}

	/** While the details animate in, back is not taken. */
	public boolean isNotCanBack() {
		return animating;
	}

	public void setScoreViewGone() {
		layout.setVisibility(View.GONE);
		layout.removeAllViews();
	}
}
