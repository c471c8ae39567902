package com.pelrerex.pro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.utils.TimeUtill;
import com.zendario.pelrerex.R;

/** A short sleep at a glance: from when to when, and how long. */
public class DaySummaryView extends LinearLayout {

	private TextView tvTime;
	private TextView tvDuration;

	public DaySummaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		tvTime = new TextView(context);
		tvTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tvTime.setTextColor(0xFFB0BCCC);
		addView(tvTime);
		tvDuration = new TextView(context);
		tvDuration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		tvDuration.setTextColor(0xFFFFFFFF);
		addView(tvDuration);
	}

	public void setSummary(Summary summ) {
		int minutes = summ.getRecordCount() * summ.getTimeStep() / 60;
		long start = summ.getStartTime() * 1000L;
		String[] from = TimeUtill.GetTimeStrByMill(start, summ.getTimezone(), 0);
		String[] to = TimeUtill.GetTimeStrByMill(start, summ.getTimezone(), minutes);
		tvTime.setText((from[0] + " " + from[1]).trim() + " - " + (to[0] + " " + to[1]).trim());
		tvDuration.setText(getContext().getString(R.string.nap_duration, minutes / 60, minutes % 60));
	}
}
