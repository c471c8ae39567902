package com.pelrerex.pro.utils;

import android.graphics.Color;

import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

/** Shows images (avatars) as circles, with a thin white ring when border is set. */
public class RoundedBitmapDisplayer extends CircleBitmapDisplayer {

	public RoundedBitmapDisplayer(boolean border) {
		super(border ? Integer.valueOf(Color.WHITE) : null, border ? 2f : 0f);
	}
}
