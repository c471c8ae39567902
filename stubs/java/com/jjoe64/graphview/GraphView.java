// Stand-in for the old GraphView 3.x chart library (not served in this form by any registry):
// a View that maps its series into the chart area and draws labels, a shaded band and the series.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends View {

	public static class GraphViewData {
		final double x, y;

		public GraphViewData(double x, double y, int level) {
			this.x = x;
			this.y = y;
		}

		public double getX() {
			return x;
		}
	}

	/** Horizontal labels above the chart instead of below it. */
	public boolean HorizontalLableShowTop;
	private final boolean rightLabels;
	private final GraphViewStyle style = new GraphViewStyle();
	private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private Double minX, maxX, minY, maxY;
	private String[] horizontalLabels, verticalLabels;
	private float bandLow, bandHigh;
	private Integer bandColor;
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	protected GraphView(Context context, boolean rightLabels) {
		super(context);
		this.rightLabels = rightLabels;
		paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void addSeries(GraphViewSeries s) {
		series.add(s);
		invalidate();
	}

	/** Shows x from start to end. */
	public void setViewPort(double start, double end) {
		minX = start;
		maxX = end;
		invalidate();
	}

	public void setMinMaxY(double min, double max) {
		minY = min;
		maxY = max;
		invalidate();
	}

	/** Shades the band between two y values. */
	public void setRect(float low, float high, int color) {
		bandLow = low;
		bandHigh = high;
		bandColor = color;
		invalidate();
	}

	public void setHorizontalLabels(String[] labels) {
		horizontalLabels = labels;
		invalidate();
	}

	/** Labels from the top down. */
	public void setVerticalLabels(String[] labels) {
		verticalLabels = labels;
		invalidate();
	}

	public GraphViewStyle getGraphViewStyle() {
		return style;
	}

	protected abstract void drawSeries(Canvas canvas, GraphViewSeries s, RectF area, double x0, double x1,
			double y0, double y1);

	@Override
	protected void onDraw(Canvas canvas) {
		double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y0 = Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				x0 = Math.min(x0, d.x);
				x1 = Math.max(x1, d.x);
				y0 = Math.min(y0, d.y);
				y1 = Math.max(y1, d.y);
			}
		}
		if (minX != null) {
			x0 = minX;
			x1 = maxX;
		}
		if (minY != null) {
			y0 = minY;
			y1 = maxY;
		}
		if (x0 > x1 || y0 > y1) {
			return;
		}
		float text = paint.getTextSize() * 1.4f;
		float border = style.legendBorder, labelW = style.verticalLabelsWidth;
		RectF area = new RectF(border + labelW, border + (HorizontalLableShowTop ? text : 0),
				getWidth() - border - (rightLabels ? labelW : 0), getHeight() - border - (HorizontalLableShowTop ? 0 : text));
		if (bandColor != null && y1 > y0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(bandColor);
			canvas.drawRect(area.left, yOf(bandHigh, area, y0, y1), area.right, yOf(bandLow, area, y0, y1), paint);
		}
		String[] ver = verticalLabels != null ? verticalLabels : numbers(y1, y0, style.numVerticalLabels);
		paint.setColor(style.verticalLabelsColor);
		paint.setTextAlign(style.verticalLabelsAlign);
		float lx = style.verticalLabelsAlign == Paint.Align.CENTER ? labelW / 2
				: style.verticalLabelsAlign == Paint.Align.RIGHT ? labelW : 0;
		for (int i = 0; i < ver.length; i++) {
			float y = ver.length == 1 ? area.centerY() : area.top + i * area.height() / (ver.length - 1);
			canvas.drawText(ver[i], border + lx, y, paint);
			if (rightLabels) {
				canvas.drawText(ver[i], area.right + lx, y, paint);
			}
		}
		String[] hor = horizontalLabels != null ? horizontalLabels : numbers(x0, x1, style.numHorizontalLabels);
		paint.setColor(style.horizontalLabelsColor);
		paint.setTextAlign(Paint.Align.CENTER);
		float hy = HorizontalLableShowTop ? area.top - text / 3 : area.bottom + text;
		for (int i = 0; i < hor.length; i++) {
			float x = hor.length == 1 ? area.centerX() : area.left + i * area.width() / (hor.length - 1);
			canvas.drawText(hor[i], x, hy, paint);
		}
		for (GraphViewSeries s : series) {
			drawSeries(canvas, s, area, x0, x1, y0, y1);
		}
	}

	static float xOf(double x, RectF area, double x0, double x1) {
		return x1 == x0 ? area.centerX() : (float) (area.left + (x - x0) * area.width() / (x1 - x0));
	}

	static float yOf(double y, RectF area, double y0, double y1) {
		return y1 == y0 ? area.centerY() : (float) (area.bottom - (y - y0) * area.height() / (y1 - y0));
	}

	private static String[] numbers(double from, double to, int count) {
		String[] labels = new String[Math.max(0, count)];
		for (int i = 0; i < labels.length; i++) {
			double v = count == 1 ? from : from + i * (to - from) / (count - 1);
			labels[i] = v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.1f", v);
		}
		return labels;
	}
}
