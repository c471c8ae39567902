// Stand-in for the old GraphView 3.x chart library (not served in this form by any registry):
// label and border settings of a GraphView.
package com.jjoe64.graphview;

import android.graphics.Color;
import android.graphics.Paint;

public class GraphViewStyle {
	int legendBorder, numHorizontalLabels, numVerticalLabels, verticalLabelsWidth;
	int horizontalLabelsColor = Color.WHITE, verticalLabelsColor = Color.WHITE;
	Paint.Align verticalLabelsAlign = Paint.Align.LEFT;

	/** Space in pixels kept free around the chart. */
	public void setLegendBorder(int border) {
		legendBorder = border;
	}

	public void setNumHorizontalLabels(int count) {
		numHorizontalLabels = count;
	}

	public void setNumVerticalLabels(int count) {
		numVerticalLabels = count;
	}

	public void setHorizontalLabelsColor(int color) {
		horizontalLabelsColor = color;
	}

	public void setVerticalLabelsColor(int color) {
		verticalLabelsColor = color;
	}

	public void setVerticalLabelsAlign(Paint.Align align) {
		verticalLabelsAlign = align;
	}

	public void setVerticalLabelsWidth(int width) {
		verticalLabelsWidth = width;
	}
}
