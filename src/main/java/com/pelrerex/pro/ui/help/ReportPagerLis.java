package com.pelrerex.pro.ui.help;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.ui.MainActivity;

/**
 * Page listener for the two-page report pager. It maps the page and reportMark to a fragment mark
 * and broadcasts it.
 */
public class ReportPagerLis implements ViewPager.OnPageChangeListener {
	private MainActivity context;
	public int getIndex() {
		return index;
	}

	private ViewPager pager;
	private byte reportMark;
	/**
	 * Last selected page, 0 until the first selection.
	 */
	private int index;

	public ReportPagerLis(MainActivity context, byte reportMark,
			ViewPager pager) {
		super();
		this.context = context;
		this.reportMark = reportMark;
		this.pager = pager;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	/**
	 * For reportMark 1, 2 and 3, page 0 sets mark 1, 17 or 32 and page 1 sets 2, 18 or 33. Other
	 * values leave the mark unchanged, but the broadcast still goes out.
	 */
	@Override
	public void onPageSelected(int arg0) {
		index = arg0;
		Intent in = new Intent();
		switch (arg0) {
		case 0:
			context.ivIndicator.setImageResource(R.drawable.icon_tab_l);
			switch (reportMark) {
			case 1:
				context.setReport_Fragment_Mark((byte) 1);
				break;
			case 2:
				context.setReport_Fragment_Mark((byte) 17);
				break;
			case 3:
				context.setReport_Fragment_Mark((byte) 32);
				break;
			}
			break;
		case 1:
			context.ivIndicator.setImageResource(R.drawable.icon_tab_r);
			switch (reportMark) {
			case 1:
				context.setReport_Fragment_Mark((byte) 2);
				break;
			case 2:
				context.setReport_Fragment_Mark((byte) 18);
				break;
			case 3:
				context.setReport_Fragment_Mark((byte) 33);
				break;
			}
			break;
		default:
			break;
		}

		// Only reportMark 1 sets an action; other marks broadcast an intent with no action.
		switch (reportMark) {
		case 1:
			in.setAction("actionReceiver");
			break;
		}
		in.putExtra("FragmentIndexLabel", context.getReport_Fragment_Mark());
		in.putExtra("FragmentStartTime", context.getCurrentShowUITime());
		context.sendBroadcast(in);
	}

}
