package com.pelrerex.pro.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.utils.StringUtil;

import java.util.Calendar;

/** Picks a birthday, up to today, starting from the given "yyyy-MM-dd" (or 30 years ago). */
public class SelectBirthdayDialog extends Dialog {

	private DatePicker datePicker;
	private View.OnClickListener okListener;

	public SelectBirthdayDialog(Context context, String birthday) {
		super(context, R.style.DateDialog);
		setContentView(R.layout.dialog_select_birthday);
		datePicker = (DatePicker) findViewById(R.id.date_picker);
		Calendar c = Calendar.getInstance();
		datePicker.setMaxDate(c.getTimeInMillis());
		c.add(Calendar.YEAR, -30);
		if (birthday != null) {
			try {
				c.setTime(StringUtil.SIMPLE_DATE_FORMAT.parse(birthday));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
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

	public String getDate() {
		Calendar c = Calendar.getInstance();
		c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		return StringUtil.SIMPLE_DATE_FORMAT.format(c.getTime());
	}
}
