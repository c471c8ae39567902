// Stand-in for the old GraphView 3.x chart library (not served in this form by any registry):
// draws each series as a polyline, optionally with a dot at each point.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class LineGraphView extends GraphView {
	private boolean drawDataPoints;
	private float dataPointsRadius = 10;

	public LineGraphView(Context context, String title, boolean withRightLabel) {
		super(context, withRightLabel);
	}

	public void setDrawDataPoints(boolean draw) {
		drawDataPoints = draw;
		invalidate();
	}

	public void setDataPointsRadius(float radius) {
		dataPointsRadius = radius;
		invalidate();
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewSeries s, RectF area, double x0, double x1, double y0, double y1) {
		paint.setColor(s.style.color);
		paint.setStrokeWidth(s.style.thickness);
		float px = 0, py = 0;
		for (int i = 0; i < s.values.length; i++) {
			float x = xOf(s.values[i].x, area, x0, x1), y = yOf(s.values[i].y, area, y0, y1);
			if (i > 0) {
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawLine(px, py, x, y, paint);
			}
			if (drawDataPoints) {
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(x, y, dataPointsRadius, paint);
			}
			px = x;
			py = y;
		}
	}
}
