package com.pelrerex.pro.view.draglist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.zendario.pelrerex.R;

/**
 * A list whose rows can be dragged by their R.id.drag_handle view to a new place (DropListener)
 * and swiped sideways out of the list (RemoveListener).
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private static final int NONE = 0, DRAGGING = 1, SWIPING = 2;

	private DropListener dropListener;
	private RemoveListener removeListener;
	private boolean dragEnabled;
	private final int touchSlop;
	private int mode = NONE;
	private int touchPosition = INVALID_POSITION;
	private View touchView;
	private float downX, downY;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!dragEnabled) {
			return super.onInterceptTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mode = NONE;
			downX = ev.getX();
			downY = ev.getY();
			touchPosition = pointToPosition((int) downX, (int) downY);
			touchView = touchPosition == INVALID_POSITION ? null : getChildAt(touchPosition - getFirstVisiblePosition());
			if (touchView != null && dropListener != null && onHandle(touchView, (int) downX, (int) downY)) {
				mode = DRAGGING;
				touchView.setAlpha(0.6f);
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isSwipe(ev)) {
				mode = SWIPING;
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	private boolean isSwipe(MotionEvent ev) {
		float dx = ev.getX() - downX;
		return dragEnabled && touchView != null && removeListener != null && Math.abs(dx) > touchSlop
				&& Math.abs(dx) > Math.abs(ev.getY() - downY);
	}

	private boolean onHandle(View row, int x, int y) {
		View handle = row.findViewById(R.id.drag_handle);
		if (handle == null || handle.getVisibility() != VISIBLE) {
			return false;
		}
		Rect rect = new Rect();
		handle.getHitRect(rect);
		View parent = (View) handle.getParent();
		while (parent != row && parent != null) {
			rect.offset(parent.getLeft(), parent.getTop());
			parent = (View) parent.getParent();
		}
		rect.offset(row.getLeft(), row.getTop());
		return rect.contains(x, y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mode == NONE) {
			if (ev.getAction() != MotionEvent.ACTION_MOVE || !isSwipe(ev)) {
				return super.onTouchEvent(ev);
			}
			// Rows that take no touches leave the swipe to be seen here; the list stops scrolling.
			mode = SWIPING;
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAGGING) {
				touchView.setTranslationY(ev.getY() - downY);
			} else {
				touchView.setTranslationX(ev.getX() - downX);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			View view = touchView;
			view.setTranslationX(0);
			view.setTranslationY(0);
			view.setAlpha(1f);
			int from = touchPosition;
			int oldMode = mode;
			mode = NONE;
			touchView = null;
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				if (oldMode == DRAGGING) {
					int to = dropPosition((int) ev.getY());
					if (to != from) {
						dropListener.drop(from, to);
					}
				} else if (Math.abs(ev.getX() - downX) > getWidth() / 3) {
					removeListener.remove(from);
				}
			}
			break;
		}
		return true;
	}

	private int dropPosition(int y) {
		int position = pointToPosition(getWidth() / 2, y);
		if (position != INVALID_POSITION) {
			return position;
		}
		return y < 0 || getChildCount() == 0 || y < getChildAt(0).getTop() ? getFirstVisiblePosition()
				: getLastVisiblePosition();
	}
}
