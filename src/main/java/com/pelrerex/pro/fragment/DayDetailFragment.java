package com.pelrerex.pro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.server.impl.DayGrphOrderServerImpi;
import com.pelrerex.pro.ui.EditorGraphViews;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.DayReportGraphs;

import java.util.ArrayList;
import java.util.List;

/**
 * Lower half of a day report: the night's charts in the user's chart order, and a button to edit
 * that order.
 */
public class DayDetailFragment extends Fragment {
	private int findSleepTime;
	private ListView listView;
	private TextView tvNoData;
	private DayReportGraphs reportGraphs;
	private DayServer.DataBean dataBean;

	/** Start time (s) of the night to show; set before the view is created. */
	public void setFindSleepTime(int findSleepTime) {
		this.findSleepTime = findSleepTime;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_day_detail, null);
		listView = (ListView) v.findViewById(R.id.lv_day_detail);
		tvNoData = (TextView) v.findViewById(R.id.tv_day_detail_nodata);
		View editor = inflater.inflate(R.layout.item_graph_editor, listView, false);
		editor.findViewById(R.id.item_graph_editor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(getActivity(), EditorGraphViews.class);
				in.putExtra(EditorGraphViews.FromLabel, (byte) 2);
				startActivityForResult(in, 2);
			}
		});
		listView.addFooterView(editor);
		reportGraphs = new DayReportGraphs(getActivity(), listView);
		findData();
		return v;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isAdded()) {
				return;
			}
			if (msg.what == 1) {
				tvNoData.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				reportGraphs.setDataAndNotify((List<DayReportGraphs.GraphItemBean>) msg.obj, dataBean.getSumm().getSource());
			} else {
				listView.setVisibility(View.GONE);
				tvNoData.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from the chart editor: the order may have changed.
		findData();
	}

	private void findData() {
		new Thread() {
			@Override
			public void run() {
				Summary summ = new Summary();
				summ.setMemberId(SleepApplication.getInstance().getCurrentUserMemberID());
				summ.setStartTime(findSleepTime);
				DayServer.DataBean bean = new DayServer().findDayData(summ, false, (byte) 0,
						SleepApplication.getInstance().getCurrentUserSex());
				if (bean == null) {
					handler.sendEmptyMessage(0);
					return;
				}
				// Environment charts only when the night has environment samples.
				Detail detail = bean.getDetail();
				boolean needEnvrion = detail == null || (detail.geteTemp() != null && detail.geteTemp().length > 0);
				byte[] order = new DayGrphOrderServerImpi(SleepApplication.getInstance(), needEnvrion).getOrderData();
				List<DayReportGraphs.GraphItemBean> items = new ArrayList<DayReportGraphs.GraphItemBean>();
				for (int i = 0; order != null && i < order.length; i++) {
					DayReportGraphs.GraphItemBean item = reportGraphs.getGraphBean(bean, order[i]);
					if (item != null) {
						items.add(item);
					}
				}
				dataBean = bean;
				handler.obtainMessage(1, items).sendToTarget();
			}
		}.start();
	}
}
