/*
 * Shows a list of clock entries in a ListView. onCreateView inflates the layout, then runs
 * findView, initListener and initUI in that order, since the later steps use the list view found
 * first. initUI builds the ClockItems and hands them to ClockAdapter, which binds each item's
 * time, weekday summary and enable switch into a recycled row. Page start and end are reported to
 * MobclickAgent under TAG.
 */
package com.pelrerex.pro.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.view.SlipButton;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SleepHelperClockFragment extends Fragment implements
		View.OnClickListener {
	private static final String TAG = SleepHelperClockFragment.class
			.getSimpleName();

	private ListView listView;

	private ClockAdapter clockAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sleephelper_clock, null);

		findView(view);
		initListener();
		initUI();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause, so each visible period is reported under TAG.
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	protected void findView(View view) {
		listView = (ListView) view.findViewById(R.id.list);
	}

	protected void initListener() {
		listView.setOnItemClickListener(null);
	}

	/**
	 * Builds three items whose times come from the loop index: i=0 gives "0"+7+":"+1+"0" =
	 * "07:10", then "08:20" and "09:30". Each item gets seven random day flags, and its switch
	 * state copies flag 3.
	 */
	protected void initUI() {
		List<ClockItem> list = new ArrayList<SleepHelperClockFragment.ClockItem>();
		for (int i = 0; i < 3; i++) {
			ClockItem clock = new ClockItem();
			clock.time = "0" + (7 + i) + ":" + (1 + i) + "0";
			boolean[] tmp = new boolean[7];
			for (int j = 0; j < tmp.length; j++) {
				tmp[j] = new Random().nextBoolean();
			}
			clock.selected = tmp;
			clock.enable = tmp[3];

			list.add(clock);
		}
		clockAdapter = new ClockAdapter(list);
		listView.setAdapter(clockAdapter);
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Built in initUI while the fragment is attached, because the constructor needs getActivity()
	 * for its inflater.
	 */
	class ClockAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private List<ClockItem> list;

		ClockAdapter(List<ClockItem> list) {
			inflater = LayoutInflater.from(getActivity());
			this.list = list;
		}

		/**
		 * Only swaps the list reference; the ListView redraws only after notifyDataSetChanged is
		 * called.
		 */
		public void setData(List<ClockItem> data) {
			this.list = data;
		}

		@Override
		public int getCount() {
			// A null list counts as empty rather than throwing.
			return null == list ? 0 : list.size();
		}

		@Override
		public ClockItem getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			// A row is inflated only when no recycled view is passed in; its child views are
			// looked up once and kept in a ViewHolder tag, so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_clock_item, null);
				vh = new ViewHolder();
				vh.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				vh.tvSelected = (TextView) convertView
						.findViewById(R.id.tv_selected);
				vh.sbEnable = (SlipButton) convertView
						.findViewById(R.id.sb_switch);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			ClockItem item = getItem(position);
			vh.tvTime.setText(item.time);
			vh.tvSelected.setText(item.getSelected());
			vh.sbEnable.setChecked(item.enable);

			return convertView;
		}

		class ViewHolder {
			TextView tvTime;
			TextView tvSelected;
			SlipButton sbEnable;
		}
	}

	class ClockItem {
		public String time;
		public boolean enable;
		public boolean[] selected = new boolean[7];

		/**
		 * Joins the names of the set days, taken by index from arr_week (which needs at least
		 * seven entries), with "、". Three day patterns replace the whole text with a single label.
		 */
		public String getSelected() {
			StringBuilder sb = new StringBuilder();
			Resources res = getResources();
			String[] aryWeek = res.getStringArray(R.array.arr_week);
			int count = 0;
			for (int i = 0; i < selected.length; i++) {
				if (selected[i]) {
					count++;
					sb.append(aryWeek[i] + "、");
				}
			}

			// For example, flags 0 to 4 set and 5 and 6 clear give count 5, so the workday label
			// is shown. Only 5 and 6 set gives the weekend label.
			if (count == 7) {
				sb.delete(0, sb.length());
				sb.append(res.getString(R.string.everyday));
			} else if (count == 5 && !selected[5] && !selected[6]) {
				sb.delete(0, sb.length());
				sb.append(res.getString(R.string.workday));
			} else if (count == 2 && selected[5] && selected[6]) {
				sb.delete(0, sb.length());
				sb.append(res.getString(R.string.weekend));
			} else {
				// Otherwise the trailing separator is dropped, so days 0 and 2 give
				// aryWeek[0]、aryWeek[2]. No days set gives an empty string.
				int index = sb.lastIndexOf("、");
				if (index != -1) {
					sb.deleteCharAt(index);
				}
			}
			return sb.toString();
		}

	}
}
