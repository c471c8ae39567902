package com.pelrerex.pro.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.pelrerex.pro.ui.SleepApplication;

public class DensityUtil {

	public static int dip2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + (dp < 0 ? -0.5f : 0.5f));
	}

	public static int sp2px(Context context, float sp) {
		float scaled = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (sp * scaled + 0.5f);
	}

	/** {width, height} of the screen in pixels. */
	public static int[] getScreenSize() {
		DisplayMetrics dm = SleepApplication.getInstance().getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}
}
