package com.pelrerex.pro.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.view.wheelview.ArrayWheelAdapter;
import com.pelrerex.pro.view.wheelview.WheelView;

/** A titled wheel of labels, each standing for a value; opens on the given value and gives back the chosen one. */
public class SelectItemDialog extends Dialog {

	private final int[] values;
	private WheelView wheel;
	private View.OnClickListener okListener;

	public SelectItemDialog(Context context, int titleRes, String[] items, int[] values, int value) {
		super(context, R.style.DateDialog);
		this.values = values;
		setContentView(R.layout.dialog_select_item);
		((TextView) findViewById(R.id.tv_title)).setText(titleRes);
		wheel = (WheelView) findViewById(R.id.wheel_item);
		wheel.setAdapter(new ArrayWheelAdapter<String>(items));
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				wheel.setCurrentItem(i);
			}
		}
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (okListener != null) {
					okListener.onClick(v);
				}
			}
		});
	}

	public void setOKListener(View.OnClickListener listener) {
		okListener = listener;
	}

	public int getData() {
		return values[wheel.getCurrentItem()];
	}
}
