package com.pelrerex.pro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.utils.SleepUtil;

import java.util.Arrays;
import java.util.TimeZone;

/**
 * The night on a clock face: one arc per record, placed at its time of day on a 12 or 24 hour dial
 * and coloured by sleep stage. beginRun draws it in 20-minute steps; backRun takes it back.
 */
public class DayRingView extends View {

	public interface OnAnimRingListener {
		void onStart();

		void onOver();

		void onChange(int num);
	}

	public interface OnBackAnimListenr {
		void onStart();

		void onOver();
	}

	private static final int STEP_MINUTES = 20;
	private static final int STEP_DELAY = 40;

	private byte[] states;
	private int timeStep;
	private int startTime;
	private boolean isMore12;
	private float timezone;
	private int steps;
	private int current;
	private int direction;

	private OnAnimRingListener ringListener;
	private OnBackAnimListenr backListener;
	private final Handler handler = new Handler();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public DayRingView(Context context) {
		this(context, null);
	}

	public DayRingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(14 * getResources().getDisplayMetrics().density);
	}

	public void setOnAnimRingListener(OnAnimRingListener listener) {
		ringListener = listener;
	}

	public void setBackAnimListener(OnBackAnimListenr listener) {
		backListener = listener;
	}

	public void setRingData(Detail detail, short timeStep, int startTime, boolean isMore12, float timezone) {
		states = detail.getSleepState();
		if (states == null) {
			states = new byte[detail.getHeartRate() == null ? 0 : detail.getHeartRate().length];
			Arrays.fill(states, (byte) -1);
		}
		this.timeStep = timeStep;
		this.startTime = startTime;
		this.isMore12 = isMore12;
		this.timezone = timezone;
		int minutes = states.length * timeStep / 60;
		steps = (minutes + STEP_MINUTES - 1) / STEP_MINUTES;
		current = 0;
		invalidate();
	}

	public void beginRun() {
		handler.removeCallbacks(stepRun);
		current = 0;
		direction = 1;
		if (ringListener != null) {
			ringListener.onStart();
		}
		handler.post(stepRun);
	}

	public void backRun() {
		handler.removeCallbacks(stepRun);
		direction = -1;
		if (backListener != null) {
			backListener.onStart();
		}
		handler.post(stepRun);
	}

	public void clearAll() {
		handler.removeCallbacks(stepRun);
		states = null;
		steps = 0;
		current = 0;
		invalidate();
	}

	public void releaseResource() {
		handler.removeCallbacksAndMessages(null);
		ringListener = null;
		backListener = null;
	}

	private final Runnable stepRun = new Runnable() {
		@Override
		public void run() {
			if (direction > 0) {
				if (current < steps) {
					current++;
					if (ringListener != null) {
						ringListener.onChange(current);
					}
				}
				if (current >= steps) {
					if (ringListener != null) {
						ringListener.onOver();
					}
				} else {
					handler.postDelayed(this, STEP_DELAY);
				}
			} else {
				current = Math.max(0, current - 3);
				if (current == 0) {
					if (backListener != null) {
						backListener.onOver();
					}
				} else {
					handler.postDelayed(this, STEP_DELAY);
				}
			}
			invalidate();
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (width == 0) {
			width = (int) (240 * getResources().getDisplayMetrics().density);
		}
		setMeasuredDimension(width, resolveSize(width, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = paint.getStrokeWidth();
		float size = Math.min(getWidth(), getHeight()) - stroke;
		float left = (getWidth() - size) / 2;
		float top = (getHeight() - size) / 2;
		oval.set(left, top, left + size, top + size);
		paint.setColor(Color.rgb(0x30, 0x30, 0x40));
		canvas.drawArc(oval, 0, 360, false, paint);
		if (states == null || timeStep == 0) {
			return;
		}
		int period = isMore12 ? 24 * 3600 : 12 * 3600;
		int offset = timezone == -100 ? TimeZone.getDefault().getOffset(startTime * 1000L) / 1000 : Math.round(timezone * 3600);
		int local = startTime + offset;
		int shown = Math.min(states.length, current * STEP_MINUTES * 60 / timeStep);
		float sweep = 360f * timeStep / period;
		for (int i = 0; i < shown; i++) {
			int second = ((local + i * timeStep) % period + period) % period;
			paint.setColor(stageColor(states[i]));
			canvas.drawArc(oval, 360f * second / period - 90, sweep, false, paint);
		}
	}

	private static int stageColor(int stage) {
		switch (stage) {
		case SleepUtil.DeepSleep:
			return Color.rgb(0x1A, 0x3F, 0xB0);
		case SleepUtil.REMSleep:
			return Color.rgb(0x9C, 0x4D, 0xCC);
		case SleepUtil.LIGHTSleep:
			return Color.rgb(0x4F, 0xA8, 0xF0);
		case SleepUtil.WAKE:
			return Color.rgb(0xF0, 0xA0, 0x30);
		default:
			return Color.GRAY;
		}
	}
}
