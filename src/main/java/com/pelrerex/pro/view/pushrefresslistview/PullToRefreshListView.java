package com.pelrerex.pro.view.pushrefresslistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.zendario.pelrerex.R;

/** A RefreshableListView with a hint row at its end: "pull up for more", or "no more" once all is loaded. */
public class PullToRefreshListView extends RefreshableListView {

	private TextView hint;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		hint = new TextView(context);
		hint.setGravity(Gravity.CENTER);
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		hint.setPadding(pad, pad, pad, pad);
		hint.setText(R.string.pull_up_load_more);
		addFooterView(hint, null, false);
	}

	public void setNomoreMessage(boolean noMore) {
		canPullUp = !noMore;
		hint.setText(noMore ? R.string.no_more_message : R.string.pull_up_load_more);
	}

	public void setHintVisibility(int visibility) {
		hint.setVisibility(visibility);
	}
}
