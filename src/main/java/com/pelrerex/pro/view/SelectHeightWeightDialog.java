package com.pelrerex.pro.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.utils.UnitConversionUtils;
import com.pelrerex.pro.view.wheelview.ArrayWheelAdapter;
import com.pelrerex.pro.view.wheelview.WheelView;

/**
 * Height (type 0) or weight (type 1) on a wheel, in metric (unit type 1: cm, kg) or imperial
 * (2: feet and inches, lb). Height comes in as cm, weight in the given unit; 0 starts from a usual
 * value for the sex. The result is the wheel's text in the chosen unit.
 */
public class SelectHeightWeightDialog extends Dialog {

	private final int type;
	private int unitType;
	private int min;
	private String[] items;
	private WheelView wheel;
	private View.OnClickListener okListener;

	public SelectHeightWeightDialog(Context context, int type, int sex, int value, int unitType) {
		super(context, R.style.DateDialog);
		this.type = type;
		setContentView(R.layout.dialog_select_height_weight);
		((TextView) findViewById(R.id.tv_title)).setText(type == 0 ? R.string.select_height : R.string.select_weight);
		wheel = (WheelView) findViewById(R.id.wheel_value);
		RadioButton rbMetric = (RadioButton) findViewById(R.id.rb_metric);
		RadioButton rbImperial = (RadioButton) findViewById(R.id.rb_imperial);
		rbMetric.setText(type == 0 ? R.string.unit_cm : R.string.unit_kg);
		rbImperial.setText(type == 0 ? R.string.unit_ft_in : R.string.unit_lb);

		int v = value;
		if (v == 0) {
			v = type == 0 ? (sex == 2 ? 160 : 170) : (sex == 2 ? 50 : 65);
			if (type == 1 && unitType == 2) {
				v = UnitConversionUtils.kgToLb(v);
			}
		}
		if (type == 0 && unitType == 2) {
			v = Math.round(v / 2.54f);
		}
		fill(unitType, v);

		RadioGroup units = (RadioGroup) findViewById(R.id.rg_unit);
		units.check(unitType == 2 ? R.id.rb_imperial : R.id.rb_metric);
		units.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int cur = min + wheel.getCurrentItem();
				if (checkedId == R.id.rb_imperial) {
					fill(2, SelectHeightWeightDialog.this.type == 0 ? Math.round(cur / 2.54f) : UnitConversionUtils.kgToLb(cur));
				} else {
					fill(1, SelectHeightWeightDialog.this.type == 0 ? Math.round(cur * 2.54f) : UnitConversionUtils.lbToKg(cur));
				}
			}
		});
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

	/** Items for the unit (inches for imperial height), with value selected. */
	private void fill(int unit, int value) {
		unitType = unit;
		int max;
		if (type == 0) {
			min = unit == 2 ? 36 : 100;
			max = unit == 2 ? 98 : 250;
		} else {
			min = unit == 2 ? 44 : 20;
			max = unit == 2 ? 440 : 200;
		}
		items = new String[max - min + 1];
		for (int i = 0; i < items.length; i++) {
			int v = min + i;
			items[i] = type == 0 && unit == 2 ? v / 12 + "'" + v % 12 + "\"" : String.valueOf(v);
		}
		wheel.setAdapter(new ArrayWheelAdapter<String>(items));
		wheel.setCurrentItem(Math.max(min, Math.min(max, value)) - min);
	}

	public void setOKListener(View.OnClickListener listener) {
		okListener = listener;
	}

	public String getData() {
		return items[wheel.getCurrentItem()];
	}

	public int getUnitType() {
		return unitType;
	}
}
