package com.pelrerex.pro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;

import java.util.LinkedList;

/**
 * A live waveform. Points come in with x in pixels, growing; the newest one sits at the right edge
 * and older ones scroll off to the left. y is scaled between the bounds set with setBondValue.
 */
public class RealTimeView extends View {

	private final LinkedList<PointF> points = new LinkedList<PointF>();
	private float minValue = -1;
	private float maxValue = 1;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint axisPaint = new Paint();
	private final Path path = new Path();

	public RealTimeView(Context context) {
		super(context);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		linePaint.setColor(Color.WHITE);
		axisPaint.setColor(Color.argb(0x40, 0xFF, 0xFF, 0xFF));
	}

	public void setBondValue(float min, float max) {
		minValue = min;
		maxValue = max;
	}

	public void setGraphLineColor(int color) {
		linePaint.setColor(color);
	}

	public void add(PointF point) {
		synchronized (points) {
			points.add(point);
			while (points.size() > 1 && points.getFirst().x < point.x - getWidth()) {
				points.removeFirst();
			}
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		canvas.drawLine(0, h / 2f, w, h / 2f, axisPaint);
		path.reset();
		synchronized (points) {
			if (points.isEmpty()) {
				return;
			}
			float offset = Math.max(0, points.getLast().x - w);
			boolean first = true;
			for (PointF p : points) {
				float value = Math.max(minValue, Math.min(maxValue, p.y));
				float y = h - (value - minValue) / (maxValue - minValue) * h;
				if (first) {
					path.moveTo(p.x - offset, y);
					first = false;
				} else {
					path.lineTo(p.x - offset, y);
				}
			}
		}
		canvas.drawPath(path, linePaint);
	}
}
