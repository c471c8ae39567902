package com.pelrerex.pro.ui.help;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;
import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.utils.DensityUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TimeUtill;

import java.util.ArrayList;
import java.util.List;

/**
 * The day charts in a list, one per graph id of the order (1 heart rate, 2 breath rate, 3 turn
 * overs per hour, 4 temperature, 5 humidity, 6 noise, 7 light), each a line over the night.
 */
public class DayReportGraphs {

	public static class GraphItemBean {
		public byte id;
		public int iconRes;
		public int nameRes;
		public int unitRes;
		public String rangeStr;
		public GraphView.GraphViewData[] datas;
		public int min, max;
		public String[] timeLabels;
	}

	private static final byte TURN_OVER = 6;

	private Activity activity;
	private List<GraphItemBean> beans = new ArrayList<GraphItemBean>();

	public DayReportGraphs(Activity activity, ListView listView) {
		this.activity = activity;
		listView.setAdapter(adapter);
	}

	/** Null when the night holds no valid value for the graph. */
	public GraphItemBean getGraphBean(DayServer.DataBean dataBean, byte id) {
		Detail detail = dataBean.getDetail();
		Summary summ = dataBean.getSumm();
		if (detail == null || summ == null || summ.getTimeStep() == 0) {
			return null;
		}
		GraphItemBean bean = new GraphItemBean();
		bean.id = id;
		int[] values;
		int invalid = SleepConfig.BreathAndHeartInvoid;
		int divisor = 1;
		switch (id) {
		case 1:
			bean.iconRes = R.drawable.heart_w2x;
			bean.nameRes = R.string.label_heart_rate;
			bean.unitRes = R.string.unit_bpm;
			values = detail.getHeartRate();
			break;
		case 2:
			bean.iconRes = R.drawable.huxi_whitebg;
			bean.nameRes = R.string.label_breath_rate;
			bean.unitRes = R.string.unit_rpm;
			values = detail.getBreathRate();
			break;
		case 3:
			bean.iconRes = R.drawable.icon_chart_turnover;
			bean.nameRes = R.string.label_turnOver;
			bean.unitRes = R.string.unit_times;
			values = turnOversPerHour(detail.getStatus(), summ.getTimeStep());
			break;
		case 4:
			bean.iconRes = R.drawable.icon_chart_temperature;
			bean.nameRes = R.string.tempi_label;
			bean.unitRes = SleepUtil.getTempUnit() == 2 ? R.string.Temp_unit_f : R.string.Temp_unit_c;
			values = detail.geteTemp();
			invalid = 32700;
			divisor = 100;
			break;
		case 5:
			bean.iconRes = R.drawable.icon_chart_humidity;
			bean.nameRes = R.string.humidity_label;
			bean.unitRes = R.string.humidity_unit;
			values = detail.geteHumidity();
			invalid = 255;
			break;
		case 6:
			bean.iconRes = R.drawable.icon_chart_noise;
			bean.nameRes = R.string.noise_label;
			bean.unitRes = R.string.noise_unit;
			values = detail.geteNoise();
			invalid = 255;
			break;
		case 7:
			bean.iconRes = R.drawable.icon_chart_brightness;
			bean.nameRes = R.string.light_label;
			bean.unitRes = R.string.light_unit;
			values = detail.geteLight();
			invalid = 65535;
			break;
		default:
			return null;
		}
		if (values == null) {
			return null;
		}
		// Turn overs are one value per hour, the rest one per record.
		int stepMinutes = id == 3 ? 60 : summ.getTimeStep() / 60;
		List<GraphView.GraphViewData> points = new ArrayList<GraphView.GraphViewData>();
		for (int i = 0; i < values.length; i++) {
			if (values[i] >= invalid || (id <= 2 && values[i] <= 0)) {
				continue;
			}
			int value = Math.round((float) values[i] / divisor);
			if (id == 4 && SleepUtil.getTempUnit() == 2) {
				value = SleepUtil.eTempC2eTempF(value);
			}
			if (points.isEmpty()) {
				bean.min = value;
				bean.max = value;
			} else {
				bean.min = Math.min(bean.min, value);
				bean.max = Math.max(bean.max, value);
			}
			points.add(new GraphView.GraphViewData(i * stepMinutes, value, 0));
		}
		if (points.isEmpty()) {
			return null;
		}
		bean.datas = points.toArray(new GraphView.GraphViewData[points.size()]);
		bean.rangeStr = bean.min + "~" + bean.max;
		int minutes = summ.getRecordCount() * summ.getTimeStep() / 60;
		bean.timeLabels = new String[5];
		for (int i = 0; i < bean.timeLabels.length; i++) {
			String[] time = TimeUtill.GetTimeStrByMill(summ.getStartTime() * 1000L, summ.getTimezone(), minutes * i / 4);
			bean.timeLabels[i] = time[0] + time[1];
		}
		return bean;
	}

	private static int[] turnOversPerHour(int[] status, int timeStep) {
		if (status == null) {
			return null;
		}
		int perHour = Math.max(1, 3600 / timeStep);
		int[] counts = new int[(status.length + perHour - 1) / perHour];
		for (int i = 0; i < status.length; i++) {
			if (status[i] == TURN_OVER) {
				counts[i / perHour]++;
			}
		}
		return counts;
	}

	/** The phone alone (source -1) measures no heart or breath rate, so those charts are left out. */
	public void setDataAndNotify(List<GraphItemBean> list, int source) {
		beans.clear();
		for (GraphItemBean bean : list) {
			if (source == -1 && (bean.id == 1 || bean.id == 2)) {
				continue;
			}
			beans.add(bean);
		}
		adapter.notifyDataSetChanged();
	}

	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return beans.size();
		}

		@Override
		public Object getItem(int position) {
			return beans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = LayoutInflater.from(activity).inflate(R.layout.item_day_graph, parent, false);
			GraphItemBean bean = beans.get(position);
			((ImageView) v.findViewById(R.id.iv_icon)).setImageResource(bean.iconRes);
			((TextView) v.findViewById(R.id.tv_label)).setText(bean.nameRes);
			((TextView) v.findViewById(R.id.tv_range)).setText(bean.rangeStr + " " + activity.getString(bean.unitRes));
			LinearLayout graphLayout = (LinearLayout) v.findViewById(R.id.ll_graph);
			graphLayout.addView(createGraph(bean), new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(activity, 150)));
			return v;
		}
	};

	private LineGraphView createGraph(GraphItemBean bean) {
		LineGraphView graph = new LineGraphView(activity, "", false);
		graph.addSeries(new GraphViewSeries("", new GraphViewSeries.GraphViewSeriesStyle(
				activity.getResources().getColor(R.color.white_50), 2), bean.datas));
		graph.setViewPort(0, bean.datas[bean.datas.length - 1].getX());
		graph.setMinMaxY(bean.min, SleepUtil.getGraphMaxValue(bean.min, bean.max, 3));
		graph.setHorizontalLabels(bean.timeLabels);
		graph.getGraphViewStyle().setNumVerticalLabels(4);
		return graph;
	}
}
