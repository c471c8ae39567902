/*
 * Loads one day's summary data for the current member on a background thread, then shows it as a
 * summary view plus a list of graphs. The graphs follow the order that DayGrphOrderServerImpi
 * gives. If setIsNoData(true) is called before the view is created, only a fixed no-data panel
 * shows and no query runs. Otherwise findData posts message 1 with the built graph items, or 1001
 * when nothing is found, to a handler on the UI thread. A 1001 turns the no-data label into a
 * refresh button that reruns findData, and a later success switches back to the data panel.
 * dataBean and findDataBean are written by the worker thread and read by updateView after message
 * 1.
 */
package com.pelrerex.pro.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.server.impl.DayGrphOrderServerImpi;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.DayReportGraphs;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.TraceLog;
import com.pelrerex.pro.view.DaySummaryView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class DaySmallSleepFragment extends Fragment {

    private static final String TAG = DaySmallSleepFragment.class.getSimpleName();
    /**
     * Read only in onCreateView, so it must be set before the view is created.
     */
    private boolean isNoData;
    private View noData;
    private View hasData;
    private DaySummaryView summView;
    private ListView listview;
    private ScrollView scrollView;
    private List<DayReportGraphs.GraphItemBean> findDataBean;
    private DayServer.DataBean dataBean;
    private DayReportGraphs reportGraphs;
    /**
     * A value of 0 makes findData return at once, so the data panel stays visible but empty.
     */
    private int findSummTime;
    /**
     * True while the refresh panel from a failed query is shown, so that a later success knows to
     * restore the data panel.
     */
    private boolean isFakeNoData;
    TextView tv_nodata;
    public void setIsNoData(boolean isNodata){
        this.isNoData=isNodata;
    }

    public void setFindSummTime(int findSummTime){
        this.findSummTime=findSummTime;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_afternoon,null);
        hasData = v.findViewById(R.id.ll_hasData);
        noData = v.findViewById(R.id.ll_noData);
        tv_nodata = (TextView) v.findViewById(R.id.tv_nodata);
        if(isNoData){
            hasData.setVisibility(View.GONE);
            noData.setVisibility(View.VISIBLE);
            // In the fixed no-data state the label is plain text, not a refresh button.
            tv_nodata.setClickable(false);
            tv_nodata.setOnClickListener(null);
        }else{
            hasData.setVisibility(View.VISIBLE);
            noData.setVisibility(View.GONE);
            initViews(v);

            // Created before findData starts because the worker thread calls
            // reportGraphs.getGraphBean and appends to findDataBean.
            findDataBean = new ArrayList<DayReportGraphs.GraphItemBean>();
            reportGraphs = new DayReportGraphs(getActivity(),listview);
            findData(findSummTime,SleepApplication.getInstance().getCurrentUserMemberID());
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    /**
     * Created with the no-argument constructor while the fragment is built, so it uses that
     * thread's looper (normally the main one); 1 means data was found and 1001 means none.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1: // 查询到数据
                    // Only a panel that a failed query switched to refresh mode is switched back
                    // here; setNoDataView(false) does not clear the flag itself.
                    if (isFakeNoData){
                        isFakeNoData=false;
                        setNoDataView(isFakeNoData);
                    }

                    updateView();
                    break;
                case 1001: // 查询无数据
                    setNoDataView(true);
                    break;
            }
        }
    };

    public void setNoDataView(boolean isNoData){
        if (isNoData){
            isFakeNoData=true;
            hasData.setVisibility(View.GONE);
            noData.setVisibility(View.VISIBLE);
            // In refresh mode the label changes to a refresh prompt and becomes clickable; the
            // listener is removed again when clicked, so only one query runs at a time.
            tv_nodata.setText(R.string.refresh_data);
            tv_nodata.setOnClickListener(onClickListenerImpl);
        }else{
            hasData.setVisibility(View.VISIBLE);
            noData.setVisibility(View.GONE);
            tv_nodata.setText(R.string.label_no_data);
            tv_nodata.setOnClickListener(null);
        }
    }

    /**
     * 点击事件处理
     */
    View.OnClickListener onClickListenerImpl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            LogCustom.e(TAG,"--onClick---v: "+v );
            switch (v.getId()) {
                case R.id.tv_nodata:
                    // One refresh at a time: a failed one hands the listener back (setNoDataView).
                    tv_nodata.setOnClickListener(null);
                    findData(findSummTime,SleepApplication.getInstance().getCurrentUserMemberID());
                    break;
            }

        }
    };

    private void initViews(View v){
        summView = (DaySummaryView) v.findViewById(R.id.view_afternoon);
        listview = (ListView) v.findViewById(R.id.listview);
        scrollView = (ScrollView) v.findViewById(R.id.scrollView);
    }

    private void updateView(){
        // Uses the dataBean and findDataBean that the worker thread filled before it sent message
        // 1.
        summView.setSummary(dataBean.getSumm());
        reportGraphs.setDataAndNotify(findDataBean,dataBean.getSumm().getSource());
        dataBean.getAnaly();

        // The list sits inside a ScrollView, so its height is set from its children, as
        // ActivityUtil computes it, and it is made unfocusable; the page is then scrolled back to
        // the top.
        int height = ActivityUtil.getListViewHeightBasedOnChildren(listview);
        ViewGroup.LayoutParams params = listview.getLayoutParams();
        params.height=height;

        listview.setFocusable(false);
        listview.setFocusableInTouchMode(false);
        listview.setLayoutParams(params);
        scrollView.smoothScrollTo(0, 0);
    }


    private void findData(final int startTime, int memberId){
        // With no query time nothing is posted and both panels stay as they are.
        if (startTime==0){
            return;
        }

        new Thread(){
            @Override
            public void run() {
                super.run();
                //查询符合条件的下午睡眠数据，为查询做准备
                Summary summ=new Summary();
                summ.setMemberId(SleepApplication.getInstance().getCurrentUserMemberID());
                summ.setStartTime(startTime);
                DayServer dayServer=new DayServer();
               dataBean= dayServer.findDayData(summ,false,(byte)0, SleepApplication.getInstance().getCurrentUserSex());
                if (dataBean!=null){

                    tv_nodata.setOnClickListener(null);
                    //根据是否有环境来决定获取哪一个图的排列
                    boolean needEnvrion=true;
                    Detail detail = dataBean.getDetail();
                    // Only a detail that exists but has a null or empty eTemp turns needEnvrion
                    // off; a null detail leaves it true. So detail with eTemp of length 0 gives
                    // false, and detail == null gives true.
                    if ((detail != null && (detail.geteTemp() == null || detail.geteTemp().length == 0))) {
                        needEnvrion=false;
                    }
                    DayGrphOrderServerImpi server=new DayGrphOrderServerImpi(SleepApplication.getInstance(),needEnvrion);
                    byte[] data= server.getOrderData();
                    // Each order byte asks for one graph item; a null item is skipped, so the list
                    // can hold fewer items than there are order bytes.
                    for (int i=0;i<data.length;i++){
                        DayReportGraphs.GraphItemBean itemBean=reportGraphs.getGraphBean(dataBean,data[i]);
                        if (itemBean!=null){
                            findDataBean.add(itemBean);
                        }
                    }
                    // The Integer payload is not read by handleMessage; only what == 1 matters.
                    handler.obtainMessage(1, Integer.valueOf(1)).sendToTarget();

                }else {
                    // When nothing is found, a trace entry with the start time is logged and 1001
                    // switches the panel to refresh mode.
                    TraceLog.LogAction(TraceLog.DaySmallSleepFragmetBreak, startTime);
                    LogCustom.i(TAG,"----findData---dataBean == null");
                    handler.sendEmptyMessage(1001);
                }
            }
        }.start();
    }
}
