/*
 * Shows one day's report inside a ViewReprot by building a summary child fragment and a detail
 * child fragment for the query time given through setFindSleepTime. Because onCreateView builds
 * both children at once, the query time has to be set before the view is created, or
 * initReport_Summ has to run again. Any intent handled in disposeReceive starts a loading
 * animation, and the next initReport_Summ stops it. The summary child reports back through
 * reportCb, which forwards to the host's CreateNewReportCB or to the report view. A chart guide
 * can pop up when the report view finishes showing.
 */
package com.pelrerex.pro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.guide.ChartGuide;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.view.ViewReprot;

/**
 * 日报表
 */
public class DayReportFragment extends BaseFragment {
    public static final String DayReport = "DayReport";
    /** 日报表数据接收完成 */
    public static final byte AynDataOver = 1;
    /**
     * Set through setCreateNewReportCB and null until then; while it is null, change2Analysis does
     * nothing.
     */
    private RealSleepAndDayReportFragment.CreateNewReportCB createNewReport;// 报告生产完成

    private ViewReprot viewReport;
    /**
     * The chart guide appears only if all of these hold: the show is not an upward one, the
     * "chartGuide" preference is true or missing, the current member is the logged-in user, and
     * the language is zh or en.
     */
    private ViewReprot.OnShowListener onShowListener = new ViewReprot.OnShowListener() {

        @Override
        public void onShow(boolean isUpShowOver) {
            if (!isUpShowOver) {
                SharedPreferences sp = getActivity().getSharedPreferences("app", Activity.MODE_PRIVATE);
                boolean chartGuideShow = sp.getBoolean("chartGuide", true);
                if (chartGuideShow && SleepApplication.getInstance().getCurrentUserMemberID() == GlobalInfo.userInfo.userId) {
                    String language = GlobalInfo.languageAssign;
                    if ("zh".equals(language) || "en".equals(language)) {
                        ChartGuide chartGuide = new ChartGuide(getActivity());
                        chartGuide.show();
                    }
                }
            }
        }
    };
    private ImageView loadImg;// 正在生产报告提示
    private LinearLayout ll_load;
    /**
     * Passed to both child fragments in initReport_Summ; a value set after that reaches neither
     * child until initReport_Summ runs again.
     */
    private int findSleepTime;
    private boolean fragmentVisible = false;
    private AnimationDrawable anim_load;

    /**
     * 查询时间
     * @param findSleepTime 查询时间
     */
    public void setFindSleepTime(int findSleepTime){
        this.findSleepTime=findSleepTime;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        fragmentVisible = getUserVisibleHint();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_day_report, null);
        loadImg = (ImageView) v.findViewById(R.id.img_load_anim);
        ll_load = (LinearLayout) v.findViewById(R.id.ll_loadingReport);
        ll_load.setVisibility(View.GONE);// 加载完成后需要去掉
        viewReport = (ViewReprot) v.findViewById(R.id.viewReport);
        // 事件拦截，防止穿透
        viewReport.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        viewReport.setOnShowListener(onShowListener);
        // Must come after viewReport is found, since initReport_Summ adds children through it.
        initReport_Summ();
        return v;

    }

    private void startLoadAnim(boolean isStart) {
        if (isStart) {
            ll_load.setVisibility(View.VISIBLE);
            loadImg.setImageResource(R.anim.headview_loading);
            // The cast needs R.anim.headview_loading to be a frame animation drawable.
            anim_load = (AnimationDrawable) loadImg.getDrawable();
            anim_load.start();
        } else {

            // Before the first start anim_load is null, so ll_load is left as it is (GONE after
            // onCreateView).
            if (anim_load != null) {
                anim_load.stop();
                ll_load.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 加载日数据
     */
    public void initReport_Summ() {
        // Stops a loading animation begun by disposeReceive before the children are rebuilt.
        startLoadAnim(false);
        DaySummaryFragment summFrag = new DaySummaryFragment();
        summFrag.setDayReportCb(reportCb);
        summFrag.setFindSleepTime(findSleepTime);
        // The summary is added with flag true and the detail with false, both through the child
        // fragment manager, so they are tied to this fragment's lifecycle.
        viewReport.replaceFragment(getChildFragmentManager(), summFrag, true);

        DayDetailFragment detail = new DayDetailFragment();
        detail.setFindSleepTime(findSleepTime);
        viewReport.replaceFragment(getChildFragmentManager(), detail, false);
        viewReport.myRequestFocus();
    }

    @Override
    public String getAction() {
        return DayReport;
    }

    @Override
    public byte FragmentIndex() {
        return 0;
    }

    @Override
    protected void destroyData() {

    }

    @Override
    protected void updateUI(Object obj) {

    }

    @Override
    protected void clickLeftBtn() {
    }

    @Override
    protected void clickRightBtn() {

    }

    @Override
    public boolean disposeReceive(Intent in) {
        // Every received intent starts the loading animation and is reported as handled.
        startLoadAnim(true);
        return true;
    }

    /**
     * Implemented by reportCb and handed to DaySummaryFragment so the summary can drive this
     * fragment.
     */
    public interface DayReportCB {
        void change2Analysis(boolean isResuseBean);

        void callBack(int state);
    }

    public void setCreateNewReportCB(RealSleepAndDayReportFragment.CreateNewReportCB createNewReportCB) {
        this.createNewReport = createNewReportCB;
    }

    public DayReportCB reportCb = new DayReportCB() {

        @Override
        public void change2Analysis(boolean b) {

            if(createNewReport!=null){
                createNewReport.jump2AnysisUI(b);
            }

        }

        @Override
        public void callBack(int state) {
            // The state is passed unchanged to the report view.
            viewReport.hideHandle(state);
        }
    };
}
