// Stand-in for the old GraphView 3.x chart library (not served in this form by any registry):
// one line of points with its colour and thickness.
package com.jjoe64.graphview;

public class GraphViewSeries {
	final GraphViewSeriesStyle style;
	final GraphView.GraphViewData[] values;

	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphView.GraphViewData[] values) {
		this.style = style;
		this.values = values == null ? new GraphView.GraphViewData[0] : values;
	}

	public static class GraphViewSeriesStyle {
		final int color, thickness;

		public GraphViewSeriesStyle(int color, int thickness) {
			this.color = color;
			this.thickness = thickness;
		}
	}
}
