/*
 * Generic dialog that inflates a layout given by the caller and sizes its window to 90% of the
 * display. It hands the inflated view to a Method callback supplied by the caller before making it
 * the content, so callers fill in views without subclassing.
 */
package com.pelrerex.pro.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.pelrerex.pro.ui.SleepApplication;

public class TipsDialog extends Dialog {
	public int themeResId, Layout;
	public Context context;
	public Method method;

	/**
	 * Must be called before the dialog is first shown, because initView calls method.setView
	 * without a null check.
	 */
	public void setMethod(Method method) {
		this.method = method;
	}

	public interface Method {
		public void setView(TipsDialog dialog, View view);
	}

	public TipsDialog(Context context, int themeResId, int Layout) {
		super(context, themeResId);
		this.context = context;
		this.themeResId = themeResId;
		this.Layout = Layout;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(this.Layout, null);
		Window window = getWindow();
		WindowManager.LayoutParams windowparams = window.getAttributes();
		// Uses the context's window service when the application provides no WindowManager.
		WindowManager windowManager = SleepApplication.getWindowManager();
		if (windowManager == null) {
			windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
		}
		Display display = windowManager.getDefaultDisplay();
		window.setGravity(Gravity.CENTER);

		Rect frame = new Rect();
		View decorView = window.getDecorView();
		decorView.getWindowVisibleDisplayFrame(frame);
		// Takes 90% of each display dimension: for example, a 1080×1920 display gives a 972×1728
		// window, truncated to whole pixels.
		windowparams.height = (int) ((display.getHeight()) * 0.90);
		windowparams.width = (int) ((display.getWidth()) * 0.90);

		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setAttributes(windowparams);
		// The callback runs before setContentView, so it can bind data and listeners on the view
		// before it is attached.
		method.setView(this, view);
		setContentView(view);
		
	}
}
