package com.pelrerex.pro.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zendario.pelrerex.R;

/** A bottom sheet with one button per option and a cancel button; picking an option closes it. */
public class PopupOptionDialog extends Dialog {

	public interface OnItemClickListener {
		void onItemClick(PopupOptionDialog dialog, int position);
	}

	private LinearLayout itemsLayout;
	private OnItemClickListener itemClickListener;

	public PopupOptionDialog(Context context) {
		super(context, R.style.PopuDialog);
		setContentView(R.layout.dialog_popup_option);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		itemsLayout = (LinearLayout) findViewById(R.id.ll_items);
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setMenuItems(String[] items) {
		itemsLayout.removeAllViews();
		for (int i = 0; i < items.length; i++) {
			final int position = i;
			Button item = new Button(getContext());
			item.setText(items[i]);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (itemClickListener != null) {
						itemClickListener.onItemClick(PopupOptionDialog.this, position);
					}
				}
			});
			itemsLayout.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}
}
