package com.pelrerex.pro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.zendario.pelrerex.R;

/** A "download" button that fills from the left and shows the percentage while a download runs. */
public class DownloadButton extends Button {

	private int progress;
	private final Paint fillPaint = new Paint();

	public DownloadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		fillPaint.setColor(Color.argb(0x80, 0x4C, 0xAF, 0x50));
		setText(R.string.download);
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		if (this.progress == 0) {
			setText(R.string.download);
		} else {
			setText(this.progress + "%");
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (progress > 0) {
			canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), fillPaint);
		}
		super.onDraw(canvas);
	}
}
