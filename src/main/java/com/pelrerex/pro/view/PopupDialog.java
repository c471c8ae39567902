package com.pelrerex.pro.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zendario.pelrerex.R;

/** A sheet at the bottom of the screen built from a layout; a tap on one of the given views reports its index. */
public class PopupDialog extends Dialog {

	public interface OnItemClickListener {
		void onItemClick(PopupDialog dialog, int position);
	}

	private OnItemClickListener itemClickListener;

	public PopupDialog(Context context, int layoutRes, int[] itemIds) {
		super(context, R.style.PopuDialog);
		setContentView(layoutRes);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < itemIds.length; i++) {
			final int position = i;
			findViewById(itemIds[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(PopupDialog.this, position);
					}
				}
			});
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}
}
