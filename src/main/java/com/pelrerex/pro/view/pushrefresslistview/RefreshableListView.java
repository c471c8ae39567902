package com.pelrerex.pro.view.pushrefresslistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list that asks for more rows when the user, at its end, pulls up further than the bottom
 * height and lets go.
 */
public class RefreshableListView extends ListView {

	public interface OnPullUpUpdateTask {
		void onUpdateStart();
	}

	private OnPullUpUpdateTask updateTask;
	private int bottomVisableHeight;
	private float downY;
	protected boolean canPullUp = true;

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPullUpUpdateTask(OnPullUpUpdateTask task) {
		updateTask = task;
	}

	public void setBottomVisableHeight(int height) {
		bottomVisableHeight = height;
	}

	private boolean atEnd() {
		int count = getChildCount();
		return count == 0 || (getLastVisiblePosition() == getCount() - 1
				&& getChildAt(count - 1).getBottom() <= getHeight() - getPaddingBottom());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (canPullUp && updateTask != null && atEnd() && downY - ev.getY() > bottomVisableHeight) {
				updateTask.onUpdateStart();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
