/*
 * Wires the date arrow buttons in MainActivity's title bar and turns their clicks into broadcasts.
 * Left sends DataStateLabel -1 and right sends +1, each with the activity's current report
 * fragment index. initDateView must run before updateTimeUI or onClick, because the views are
 * assigned only there.
 */
package com.pelrerex.pro.ui.help;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.ui.MainActivity;

public class Util2MainActivity implements View.OnClickListener
{
	/**
	 * The offsets start at 0 and no code here changes them.
	 */
	private int weekTime = 0;
	private int dayTime = 0;
	private int monthTime = 0;
	private Button date_left, date_right, date_icon;
	private TextView tv_date;
	private MainActivity mainActivity;

	public Util2MainActivity(MainActivity aty)
	{
		mainActivity = aty;
	}

	public void updateTimeUI(String dateText)
	{
		tv_date.setText(dateText);
	}

	/**
	 * 获取当前显示的时间
	 */
	public int getCurrentShowTime(byte fruitment_id)
	{
		int time = 0;
		// Ids 1–2 select dayTime, 17–18 weekTime and 32–33 monthTime; any other id returns 0.
		switch (fruitment_id)
		{
			case 1:
			case 2:
				time = dayTime;
				break;
			case 17:
			case 18:
				time = weekTime;
				break;
			case 32:
			case 33:
				time = monthTime;
				break;
		}
		return time;
	}

	public void initDateView()
	{
		date_left = (Button) (mainActivity.findViewById(R.id.btn_date_left));
		date_right = (Button) (mainActivity
				.findViewById(R.id.btn_date_right));
		tv_date = (TextView) mainActivity.findViewById(R.id.tv_title);
		date_icon = (Button) mainActivity.findViewById(R.id.btn_date);

		// Only the two arrows get this listener; date_icon is looked up but gets no listener here.
		date_left.setOnClickListener(this);
		date_right.setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0)
	{
		switch (arg0.getId())
		{
			case R.id.btn_date_left:
				clickLeftBtn();
				break;
			case R.id.btn_date_right:
				clickRightBtn();
				break;
			default:
				break;
		}
	}

	private void clickLeftBtn()
	{
		Intent in = new Intent();
		in.putExtra("DataStateLabel",
				(byte) -1);
		in.putExtra("FragmentIndexLabel", mainActivity.getReport_Fragment_Mark());
		// 下面这句话表示以哪个Fragment作为接收广播的Fragment
		// 以实现Fragment之间的通讯
		switch (mainActivity.getReportMark())
		{
			case 1:// 报告Fragment
				in.setAction("actionReceiver");
				break;
		}
		mainActivity.sendBroadcast(in);
	}

	private void clickRightBtn()
	{
		Intent in = new Intent();
		// Mirrors clickLeftBtn except that DataStateLabel is 1 instead of -1.
		in.putExtra("DataStateLabel",
				(byte) 1);
		in.putExtra("FragmentIndexLabel", mainActivity.getReport_Fragment_Mark());
		// 下面这句话表示以哪个Fragment作为接收广播的Fragment
		// 以实现Fragment之间的通讯
		switch (mainActivity.getReportMark())
		{
			case 1:// 报告Fragment
				in.setAction("actionReceiver");
				break;
		}
		mainActivity.sendBroadcast(in);
	}
}
