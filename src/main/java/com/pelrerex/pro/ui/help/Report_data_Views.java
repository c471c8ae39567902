package com.pelrerex.pro.ui.help;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.utils.DensityUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.Pull2RefreshView;

import java.util.List;

/**
 * The figures under the day ring: the night's stages, times and rates from the analysis, then one
 * row per room sensor with its range. They go into the day layout's R.id.layout_content.
 */
public class Report_data_Views {

	/** One sensor row: icon, label, unit and "min~max" text. */
	public static class EnvironBean {
		public int resId;
		public int labelId;
		public int unitId;
		public String range;
	}

	private Activity activity;
	private Pull2RefreshView pullView;
	private View child;
	private LinearLayout rows;

	public Report_data_Views(Activity activity, Pull2RefreshView pullView, View child) {
		this.activity = activity;
		this.pullView = pullView;
		this.child = child;
		rows = new LinearLayout(activity);
		rows.setOrientation(LinearLayout.VERTICAL);
		((ViewGroup) child.findViewById(R.id.layout_content)).addView(rows, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Source -1 is the phone alone, which measures no heart or breath rate. */
	public void updateViewsValues(int source, Analysis analysis, List<EnvironBean> envrion) {
		rows.removeAllViews();
		String min = activity.getString(R.string.unit_min);
		addRow(0, R.string.TimeAsleep, minutes(analysis.getDuration()));
		addRow(0, R.string.aSleepTime, analysis.getAsleepTime() + " " + min);
		// The phone (-1) and Milky (10) nights carry the stages as percentages of the sleep duration.
		boolean perc = source == -1 || source == 10;
		int sleep = analysis.getDuration();
		addRow(0, R.string.label_deep_sleep, minutes(perc ? analysis.getMdDeepSleepPerc() * sleep / 100 : analysis.getDeepSleepDuration()));
		addRow(0, R.string.label_light_sleep, minutes(perc ? analysis.getMdLightSleepPerc() * sleep / 100 : analysis.getLightSleepDuration()));
		addRow(0, R.string.label_rem_sleep, minutes(perc ? analysis.getMdRemSleepPerc() * sleep / 100 : analysis.getRemSleepDuration()));
		addRow(0, R.string.label_wake_duration, minutes(perc ? analysis.getMdWakeSleepPerc() * sleep / 100 : analysis.getWake()));
		addRow(0, R.string.label_wake_times, String.valueOf(analysis.getWakeTimes()));
		addRow(0, SleepUtil.getLeaveDeviceCountLabelRes(), value(analysis.getOutOfBedCount(), ""));
		addRow(0, R.string.label_turnOver, String.valueOf(analysis.getTurningOverCount()));
		if (source != -1) {
			addRow(0, R.string.avg_heart, value(analysis.getAvgHeartRate(), " " + activity.getString(R.string.unit_bpm)));
			addRow(0, R.string.avg_breath, value(analysis.getAvgBreathRate(), " " + activity.getString(R.string.unit_rpm)));
		}
		if (envrion != null) {
			for (EnvironBean bean : envrion) {
				if (bean != null && bean.range != null) {
					String unit = bean.unitId == 0 ? "" : " " + activity.getString(bean.unitId);
					addRow(bean.resId, bean.labelId, bean.range + unit);
				}
			}
		}
	}

	/** -1 is no value, shown "--" as on the live screen. */
	private static String value(int v, String unit) {
		return v == -1 ? "--" : v + unit;
	}

	private String minutes(int minutes) {
		return activity.getString(R.string.hour_minute, minutes / 60, minutes % 60);
	}

	private void addRow(int iconRes, int labelRes, String value) {
		int pad = DensityUtil.dip2px(activity, 8);
		LinearLayout row = new LinearLayout(activity);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad, pad);
		if (iconRes != 0) {
			ImageView icon = new ImageView(activity);
			icon.setImageResource(iconRes);
			int size = DensityUtil.dip2px(activity, 24);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.rightMargin = pad;
			row.addView(icon, lp);
		}
		TextView label = new TextView(activity);
		label.setText(labelRes);
		label.setTextColor(0xFFB0BCCC);
		row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		TextView tvValue = new TextView(activity);
		tvValue.setText(value);
		tvValue.setTextColor(Color.WHITE);
		row.addView(tvValue);
		rows.addView(row);
	}

	/** The day page fills at least the visible height of the pull view. */
	public void initViewsHeight() {
		pullView.post(new Runnable() {
			@Override
			public void run() {
				child.setMinimumHeight(pullView.getHeight());
			}
		});
	}
}
