package com.pelrerex.pro.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;

import com.zendario.pelrerex.R;

/** Male or female, with the current choice ticked; a tap picks one and closes. Codes: 1 male, 2 female. */
public class SelectSexDialog extends Dialog {

	public interface OnSelectedListener {
		void onSelected(int sex);
	}

	public SelectSexDialog(Context context, int sex, final OnSelectedListener listener) {
		super(context, R.style.DateDialog);
		setContentView(R.layout.dialog_select_sex);
		RadioGroup group = (RadioGroup) findViewById(R.id.rg_sex);
		if (sex == 1) {
			group.check(R.id.rb_male);
		} else if (sex == 2) {
			group.check(R.id.rb_female);
		}
		View.OnClickListener pick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onSelected(v.getId() == R.id.rb_male ? 1 : 2);
			}
		};
		findViewById(R.id.rb_male).setOnClickListener(pick);
		findViewById(R.id.rb_female).setOnClickListener(pick);
	}
}
