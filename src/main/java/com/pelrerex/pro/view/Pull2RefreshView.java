package com.pelrerex.pro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A scrolling page for one child. While pulling is enabled, dragging down at the top moves the
 * child down by half the drag, and it springs back on release.
 */
public class Pull2RefreshView extends ScrollView {

	private final LinearLayout content;
	private boolean pullEnabled = true;
	private float lastY;

	public Pull2RefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void canAble(boolean enable) {
		pullEnabled = enable;
	}

	public void addChild(View child) {
		content.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (pullEnabled) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float pulled = content.getTranslationY() + (ev.getY() - lastY) / 2;
				lastY = ev.getY();
				if (getScrollY() == 0 && pulled > 0) {
					content.setTranslationY(pulled);
					return true;
				}
				content.setTranslationY(0);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				content.animate().translationY(0).setDuration(200).start();
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
