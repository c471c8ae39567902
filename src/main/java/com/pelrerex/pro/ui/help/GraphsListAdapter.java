/*
 * Shows one row per GraphBean plus a final editor row, which starts EditorGraphViews for a result
 * with a request code chosen by the fragment's type. A data row uses one of two layouts, picked by
 * its icon. It fills the icon, label, unit and range text, and sleep-time rows also show a second
 * bean. Only the row at the selected index gets a LineGraphView from createLineGraph. The graph's
 * x viewport and labels depend on isWeek and its y scale on the icon. getVerLabels builds the y
 * labels, highest first.
 */
package com.pelrerex.pro.ui.help;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;
import com.zendario.pelrerex.R;
import com.pelrerex.pro.fragment.MonthCommFragment;
import com.pelrerex.pro.fragment.WeekCommFragment;
import com.pelrerex.pro.ui.EditorGraphViews;
import com.pelrerex.pro.utils.DensityUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphsListAdapter extends BaseAdapter {

    private Fragment frag;
    private Context context;
    private List<GraphBean> datas;

    private boolean isWeek;

    /**
     * Position of the data row whose graph is drawn. It starts at 0 and, as a byte, cannot go
     * above 127.
     */
    private byte selelctIndex = 0;

    public GraphsListAdapter(List<GraphBean> datas, Context context, Fragment frag, boolean isWeek) {
        this.datas = datas;
        this.context = context;
        this.frag = frag;
        this.isWeek = isWeek;
    }

    public void setSelectIndex(byte selectIndex) {
        // An index equal to datas.size() is the editor row, so it is ignored; other values,
        // including out-of-range ones, are stored as given.
        if (selectIndex != datas.size()) {
            selelctIndex = selectIndex;
        }
    }

    public byte getSelectIndex() {
        return selelctIndex;
    }

    @Override
    public int getCount() {
        // The extra count is the editor row at the end.
        return this.datas.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the bean.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so each call inflates a new row.
        View v = null;
        if (position == getCount() - 1) {
            v = LayoutInflater.from(context).inflate(R.layout.item_graph_editor, null);
            Button editor = (Button) v.findViewById(R.id.item_graph_editor);
            editor.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent in = new Intent(context, EditorGraphViews.class);
                    // Week fragments get request code 18 and month fragments 33; any other
                    // fragment type starts nothing.
                    in.putExtra("FromLabel", (byte) 18);
                    if (frag instanceof WeekCommFragment) {
                        frag.startActivityForResult(in, 18);
                    } else if (frag instanceof MonthCommFragment) {
                        frag.startActivityForResult(in, 33);
                    }
                }
            });
        } else {

            GraphBean bean = datas.get(position);
            TextView nameLabel2 = null, unit2 = null, range2 = null, rang1_2 = null, range2_2 = null;
            ImageView compareImg2 = null;

            // Sleep-time rows use the style4 layout, which has the second set of label, unit and
            // range views.
            switch (bean.iconRes) {
            case R.drawable.icon_chart_sleeptime:
                LayoutInflater infter = LayoutInflater.from(context);
                v = infter.inflate(R.layout.item_graph_style4, null);
                break;
            default:
                v = LayoutInflater.from(context).inflate(R.layout.item_graphview1, null);
                break;
            }
            ImageView icon = (ImageView) v.findViewById(R.id.item_graph_img);
            TextView nameLabel = (TextView) v.findViewById(R.id.item_graph_label);
            TextView unit = (TextView) v.findViewById(R.id.item_graph_unit);
            TextView range = (TextView) v.findViewById(R.id.item_graph_range1_1);
            LinearLayout LlView = (LinearLayout) v.findViewById(R.id.item_draw);
            ImageView compareImg = (ImageView) v.findViewById(R.id.item_graph_img1);
            // Without a secondeBean these second-row views stay null.
            if (bean.secondeBean != null) {
                nameLabel2 = (TextView) v.findViewById(R.id.item_graph_label2);
                unit2 = (TextView) v.findViewById(R.id.item_graph_unit2);
                range2 = (TextView) v.findViewById(R.id.item_graph_range2_1);
                rang1_2 = (TextView) v.findViewById(R.id.item_graph_range1_2);
                range2_2 = (TextView) v.findViewById(R.id.item_graph_range2_2);
                compareImg2 = (ImageView) v.findViewById(R.id.item_graph_img2);
            }

            icon.setImageResource(bean.iconRes);
            nameLabel.setText(context.getResources().getString(bean.nameLabelRes));

            // 0 means no resource, so the view is hidden rather than given an empty image.
            if (bean.compareIconRes == 0) {
                compareImg.setVisibility(View.GONE);
            } else {
                compareImg.setImageResource(bean.compareIconRes);
                compareImg.setVisibility(View.VISIBLE);
            }

            if (bean.unitNameRes == 0) {
                unit.setVisibility(View.GONE);
            } else {
                unit.setText(context.getResources().getString(bean.unitNameRes));
                unit.setVisibility(View.VISIBLE);
            }
            // Every row gets this text first, and sleep-time rows overwrite it below.
            range.setText(bean.rangeStr);

            switch (bean.iconRes) {
            case R.drawable.icon_chart_sleeptime:
                // Both range strings must contain a colon, and secondeBean must be non-null. For
                // example, "7:30" puts "7" in the first range view and "30" in the second.
                String[] timeParts = bean.rangeStr.split(":");
                range.setText(timeParts[0]);
                rang1_2.setText(timeParts[1]);

                String[] secondTimeParts = bean.secondeBean.rangeStr.split(":");
                range2.setText(secondTimeParts[0]);
                range2_2.setText(secondTimeParts[1]);
                
                // setText(int) treats nameLabelRes as a string resource id.
                nameLabel2.setText(bean.secondeBean.nameLabelRes);
                compareImg2.setImageResource(bean.secondeBean.compareIconRes);
                unit2.setVisibility(View.GONE);
                break;
            }
            StringUtil.modifyTextViewLine(nameLabel, 21);
            StringUtil.modifyTextViewLine(nameLabel2, 21);
            // Only the selected row's container is made visible and refilled; other rows keep the
            // visibility set in their layout.
            if (position == selelctIndex) {
                LlView.setVisibility(View.VISIBLE);
                LlView.removeAllViews();
                LlView.addView(createLineGraph(bean, false));
            }
        }
        return v;
    }

    /**
     * Draws bean.datas as a white line with data points. Sleep-time charts add secondeBean.datas
     * as a second line in the right-label colour.
     */
    private LineGraphView createLineGraph(GraphBean bean, boolean withRightLabel) {
        LineGraphView graph = new LineGraphView(context, "", withRightLabel);
        graph.HorizontalLableShowTop = true;// 设置坐标轴 显示顶部
        // 给每个graph添加数据
        GraphViewSeries series = new GraphViewSeries("", new GraphViewSeries.GraphViewSeriesStyle(Color.WHITE, 2),
                bean.datas);
        graph.addSeries(series);
        // A month spans x 1 to 30; a week spans -1 to 8.
        if (!isWeek) {
            graph.setViewPort(1d, 30d);
        } else {
            graph.setViewPort(-1d, 8d);
        }
        graph.setDrawDataPoints(true);
        graph.setDataPointsRadius(DensityUtil.dip2px(context, 3));
        GraphViewStyle sleepTime_gvs = graph.getGraphViewStyle();
        sleepTime_gvs.setLegendBorder(DensityUtil.dip2px(context, 12));

        ArrayList<String> horlabels = new ArrayList<String>();
        horlabels.clear();
        if (!isWeek) {
            sleepTime_gvs.setNumHorizontalLabels(7);
        } else {
            // The week labels become "", then the arr_week entries, then "", because addAll
            // inserts at index 1. With seven entries this gives nine labels, matching the count of
            // 9 set below.
            horlabels.add("");
            horlabels.add("");
            horlabels.addAll(1,
                    Arrays.asList(context.getResources().getStringArray(R.array.arr_week)));
            String[] ss = new String[horlabels.size()];
            graph.setHorizontalLabels(horlabels.toArray(ss));
            sleepTime_gvs.setNumHorizontalLabels(9);
        }

        sleepTime_gvs.setHorizontalLabelsColor(Color.parseColor("#4D7388"));
        sleepTime_gvs.setVerticalLabelsColor(context.getResources().getColor(R.color.white_50));
        sleepTime_gvs.setVerticalLabelsAlign(Paint.Align.CENTER);
        sleepTime_gvs.setVerticalLabelsWidth(DensityUtil.dip2px(context, 30));

        int max;
        String[] cords;
        // Heart charts run y from 0 to 150 with setRect given 50 and 100. Breath charts run from 0
        // to 30 with 10 and 20. The remaining cases take their y range from the bean's min and max
        // through SleepUtil.getGraphMaxValue.
        switch (bean.iconRes) {
            case R.drawable.heart_w2x:
            case R.drawable.icon_chart_heartbeat:
            sleepTime_gvs.setNumVerticalLabels(4);
            graph.setMinMaxY(0, 150);
            graph.setRect(50f, 100f, context.getResources().getColor(R.color.white_15));
            break;
            case R.drawable.huxi_whitebg:
            case R.drawable.icon_chart_breath:
            sleepTime_gvs.setNumVerticalLabels(4);
            graph.setMinMaxY(0, 30);
            graph.setRect(10f, 20f, context.getResources().getColor(R.color.white_15));
            break;
            case R.drawable.icon_chart_sleeptime:
            sleepTime_gvs.setNumVerticalLabels(6);
            // The upper value passed is bean.max / 60 + 1 in integer division, so a max of 450
            // gives 8 before getGraphMaxValue is applied with 5.
            graph.setMinMaxY(0, SleepUtil.getGraphMaxValue(0, bean.max / 60 + 1, 5));
            GraphViewSeries series2 = new GraphViewSeries("", new GraphViewSeries.GraphViewSeriesStyle(context.getResources().getColor(R.color.graph_right_label_color), 2), bean.secondeBean.datas);
            graph.addSeries(series2);
            break;
            case R.drawable.icon_chart_getup:
            sleepTime_gvs.setNumVerticalLabels(5);
            // Get-up and bed-time charts use four intervals (five labels) with hours wrapped at
            // 24. Fall-asleep uses three intervals without wrapping. The default case uses three
            // intervals with wrapping.
            max = SleepUtil.getGraphMaxValue(bean.min, bean.max, 4);
            graph.setMinMaxY(bean.min, max);
            cords = getVerLabels(bean.min, max, 4, true);
            graph.setVerticalLabels(cords);
            break;
            case R.drawable.icon_chart_bedtime:
            {
                sleepTime_gvs.setNumVerticalLabels(5);
                max = SleepUtil.getGraphMaxValue(bean.min, bean.max, 4);
                graph.setMinMaxY(bean.min, max);
                cords = getVerLabels(bean.min, max, 4, true);
                graph.setVerticalLabels(cords);
            }
            break;
            case R.drawable.icon_chart_fallsleep:
            {
                sleepTime_gvs.setNumVerticalLabels(4);
                max = SleepUtil.getGraphMaxValue(bean.min, bean.max, 3);
                graph.setMinMaxY(bean.min, max);
                cords = getVerLabels(bean.min, max, 3, false);
                graph.setVerticalLabels(cords);
            }
            break;
            default: {
            sleepTime_gvs.setNumVerticalLabels(4);
            max = SleepUtil.getGraphMaxValue(bean.min, bean.max, 3);
            graph.setMinMaxY(bean.min, max);
            cords = getVerLabels(bean.min, max, 3, true);
            graph.setVerticalLabels(cords);
            }
            break;
        }

        return graph;
    }

    /**
     * Returns spaceNum + 1 two-digit labels with the highest at index 0. For example, min 22, max
     * 30 and spaceNum 4 give step 2 and values 22, 24, 26, 28 and 30. With isTime these wrap to
     * 22, 0, 2, 4 and 6, so the result is "06","04","02","00","22".
     */
    public String[] getVerLabels(int min, int max, int spaceNum, boolean isTime) {
        String[] rightVerLabels = new String[spaceNum + 1];

        // A range narrower than spaceNum is widened downward so the step is at least 1. For
        // example, min 5, max 7 and spaceNum 3 become min 4 with step 1.
        if (max - min < spaceNum) {
            min = max - spaceNum;
        }

        // Integer division can leave the top label below max. For example, min 0, max 10 and
        // spaceNum 3 give step 3 and a top label of 9.
        int step = (max - min) / spaceNum;

        for (int i = 0; i < spaceNum + 1; i++) {
            int value = min + step * i;
            if (isTime) {
                value = value % 24;
            }

            if (value < 10) {
                rightVerLabels[spaceNum - i] = "0" + String.valueOf(value);
            } else {
                rightVerLabels[spaceNum - i] = String.valueOf(value);
            }
        }
        return rightVerLabels;
    }

    /**
     * Holds everything one row and its graph need. getView and createLineGraph only read it.
     */
    public static class GraphBean {
        public byte graphState; // graph 枚举类型
        public int iconRes; // 图标资源
        public int nameLabelRes; // 标题名称
        public GraphView.GraphViewData[] datas; // 用于创建graph
        public String rangeStr; // 范围文字
        public String avgValue; // 平均值
        public int avgLabelRes; // 平均单的显示文字
        public int compareIconRes; // 周对比或月对比
        public int unitNameRes; // 单位名称
        public int min,max;//最小值,最大值;
        /**
         * Second data set shown on sleep-time rows. Its rangeStr, nameLabelRes, compareIconRes and
         * datas are all read there.
         */
        public GraphBean secondeBean;
    }
}
