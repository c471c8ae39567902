/*
 * Shows a swipeable pager of per-night sleep reports for the current member, one page per Summary,
 * plus a trailing live-monitoring SleepFragment page when needSleepFragment is true. findData
 * reads the summaries on a worker thread and posts them to handler, which either builds MyAdapter
 * and picks a start page or refreshes the pages and moves to the newest report. onPageChange keeps
 * the host MainActivity's title, exception view and flip arrows in step with the page, and shows
 * first-run guides whose seen flags live in the "app" preferences. Other components move the pager
 * through a broadcast on Action. Child pages call back through reportCB.
 */
package com.pelrerex.pro.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.dao.RemarkTimePreference;
import com.pelrerex.pro.dao.ReportNewUtils;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.guide.DayReportGuide;
import com.pelrerex.pro.ui.guide.MonitorGuide;
import com.pelrerex.pro.ui.guide.SeeScoreGuide;
import com.pelrerex.pro.ui.guide.SyncDataGuide;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.Constants;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.view.DialogBleSyncDataTip;
import com.pelrerex.pro.view.StopScrollViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.List;

public class RealSleepAndDayReportFragment extends Fragment
{
    /**
     * Serves as the log tag and as the page name reported to MobclickAgent in onResume and
     * onPause.
     */
    private static final String TAG = RealSleepAndDayReportFragment.class.getSimpleName();

    /**
     * Broadcast action the receiver is registered for. Senders must use this constant, since its
     * value is the simple class name.
     */
    public static final String Action = RealSleepAndDayReportFragment.class.getSimpleName();
    /**
     * Int extra read by the receiver. It holds either one of the three command values below or a
     * summary start time to jump to. The commands are checked first, so a start time equal to -1,
     * 1 or 1000 is taken as a command.
     */
    public static final String SelectTime = "SelectTime";
    public static final int Move2Before = -1;
    public static final int Move2Next = 1;
    public static final int Action_move2Last = 1000;

    /**
     * When true, getCount adds one page after the summaries and getItem fills that last page with
     * a SleepFragment. The adapter and onPageChange read this field on every call.
     */
    private boolean needSleepFragment = true;

    private StopScrollViewPager viewPager;
    private MyAdapter adapter;
    private SleepFragment sleepFragment;
    private SharedPreferences guideSetting;
    /**
     * Static, so it is shared by every instance of this fragment. A non-null guide stops a second
     * one from being built. This class only ever assigns these fields and never clears them.
     */
    public static MonitorGuide monitorGuide;
    public static DayReportGuide dayReportGuide;
    /**
     * Set only on the main thread by handler, and null until the first load. Page i shows
     * summs.get(i). The last element is treated as the newest summary.
     */
    List<Summary> summs;


    /**
     * Takes effect the next time the adapter counts or builds pages. Call it before the data
     * arrives so the first start page is chosen with the right layout.
     */
    public void setNeedSleepFragment(boolean needSleepFragment)
    {
        this.needSleepFragment = needSleepFragment;
    }

    /**
     * The pager stays without an adapter until handler receives the first load, at least 300 ms
     * later. The receiver registered here is unregistered in onDestroyView, so every create must
     * be matched by a destroy.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        LogCustom.e(TAG, "----onCreateView-----");
        View v = inflater.inflate(R.layout.fragment_loop, null);
        viewPager = (StopScrollViewPager) v.findViewById(R.id.loopViewPager);

        findData(SleepApplication.getInstance().getCurrentUserMemberID());

        IntentFilter filter = new IntentFilter(Action);
        getActivity().registerReceiver(receiver, filter);

        // Assigned after the load is started. The load result is handled on the main thread only
        // after this method returns, so guideSetting is set before onPageChange first runs.
        guideSetting = getActivity().getSharedPreferences("app",
                Context.MODE_PRIVATE);
        return v;
    }

    /**
     * Runs for every page the user or the code selects. It chooses one of three page kinds (live
     * page, empty-data placeholder, or report) and updates the host header and guides to match.
     */
    private ViewPager.OnPageChangeListener onPageChange = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrollStateChanged(int state)
        {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            // The host must be a MainActivity. If it is no longer alive, nothing is updated.
            final MainActivity aty = (MainActivity) getActivity();
            if (!ActivityUtil.isActivityAlive(aty))
            {
                return;
            }
            String title = null;
            // The last page is the live-monitoring page only when needSleepFragment is true.
            // Otherwise the last page is an ordinary report.
            if (position == (adapter.getCount() - 1) && needSleepFragment)
            {// 当天监测

                title = getResources().getString(R.string.label_today);
                aty.setRightAppMonitor();
                aty.showExceptions(true);
                DeviceServer deviceServer = SleepApplication.getInstance()
                        .getDeviceServer();
                // 通过好友来睿这里查看我的日报，或正在监测（状态 1）时，不需要提示相关用户引导
                if(aty.getFriendReportIndex() == -1 && deviceServer.getCollectState() != 1)
                {
                    // A missing key reads as true, so the guide keeps showing until its dismiss
                    // listener stores false.
                    boolean isShowRidGuide = guideSetting.getBoolean("monitorGuide", true);
                    if (isShowRidGuide)
                    {
                        // Posted to the fragment's own handler 500 ms later. By then the user may
                        // have left, so the runnable checks again that the activity is alive.
                        handler.postDelayed(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                // The fragment may have been left within the 500 ms.
                                if (!ActivityUtil.isActivityAlive(getActivity()))
                                {
                                    return;
                                }
                                // The exception count is read when the runnable fires, not when
                                // the page was selected.
                                boolean hasException = aty.getExcepCount() > 0;
                                String language = GlobalInfo.languageAssign;
                                // The guide exists only for the "zh" and "en" languages. The
                                // static null check allows only one monitor guide per process.
                                if (("zh".equals(language) || "en".equals(language))
                                        && monitorGuide == null)
                                {
                                    monitorGuide = new MonitorGuide(getActivity(), hasException);

                                    monitorGuide.setOnDismissListener(new DialogInterface.OnDismissListener()
                                    {
                                        @Override
                                        public void onDismiss(DialogInterface dialog)
                                        {
                                            // commit writes synchronously, so the flag is stored
                                            // before the pager moves. Stepping back one page from
                                            // the live page lands on the newest report.
                                            guideSetting
                                                    .edit()
                                                    .putBoolean("monitorGuide", false)
                                                    .commit();
                                            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                                        }
                                    });
                                    monitorGuide.show();
                                }
                            }
                        }, 500);
                    } else if(aty.isRightBtnSyncData()){
                        boolean isShowSyncDataGuide = guideSetting.getBoolean("syncDataGuide", true);
                        if (isShowSyncDataGuide)
                        {
                            String language = GlobalInfo.languageAssign;
                            if ("zh".equals(language) || "en".equals(language))
                            {
                                SyncDataGuide syncDataGuide = new SyncDataGuide(aty);
                                syncDataGuide.show();
                            }
                        }else {
                            //在对应的记录设备界面且是在本活动中，以后也不再提示
                            if (deviceServer instanceof OnlyRODeviceServerImpi
                                    //在记录设备界面
                                    && SleepApplication.getInstance().mSp.getBoolean(Constants.SP_KEY_BLE_SYNC_TIP_CAN_REMIND, true)
                                    && aty.mIsFirstIn){
                                // Cleared before the dialog is shown, so this tip appears at most
                                // once per MainActivity instance on this path.
                                aty.mIsFirstIn = false;
                                DialogBleSyncDataTip tipDialog = new DialogBleSyncDataTip(aty);
                                tipDialog.show();

                            }
                        }
                    }
                }

            } else
            {
                // With no summaries, the page at this position is the placeholder
                // DaySmallSleepFragment built by getItem.
                if (summs == null || summs.size() == 0)
                {
                    title = getResources().getString(R.string.ReportDayTitle);
                    aty.initMainHead(true, (byte) 7);
                    aty.showExceptions(false);

                    if(aty.getFriendReportIndex() == -1)
                    {//通过好友来睿这里查看我的日报时，不需要提示相关用户引导
                        boolean isShowDayReportGuide = guideSetting.getBoolean("dayReportGuide", true);
                        if (isShowDayReportGuide)
                        {//第一个界面是日报

                            String language = GlobalInfo.languageAssign;
                            if (("zh".equals(language) || "en".equals(language))
                                    && dayReportGuide == null)
                            {   LogCustom.e(TAG,"242");
                                dayReportGuide = new DayReportGuide(getActivity());
                                dayReportGuide
                                        .setOnDismissListener(new DialogInterface.OnDismissListener()
                                        {
                                            @Override
                                            public void onDismiss(DialogInterface dialog)
                                            {
                                                guideSetting
                                                        .edit()
                                                        .putBoolean("dayReportGuide", false)
                                                        .commit();
                                                //一直向上移动，以便移动到有实时生理的页面
                                                int curIdx = viewPager.getCurrentItem();
                                                // Stays 0 if no page from the current index onward
                                                // matches sleepFragment.
                                                int moveToIndex = 0;
                                                for(int i = curIdx; i < adapter.getCount(); i++)
                                                {
                                                    //默认情况实时生理在数据的后面
                                                    Fragment fragment = adapter.getItem(i);
                                                    if(fragment == sleepFragment)
                                                    {
                                                        moveToIndex  = i;
                                                        break ;
                                                    }
                                                }
                                                LogUtil.showMsg("sleepMonitorIdx:"+moveToIndex
                                                        +",adapter.getCount:"+adapter.getCount()
                                                        +",sleepFragment:"+(sleepFragment == null)
                                                        +",curIdx:"+curIdx);
                                                viewPager.setCurrentItem(moveToIndex, true);
                                            }
                                        });
                                dayReportGuide.show();
                            }

                        }
                    }
                } else
                {
                    // position is below summs.size() here: with a live page that page is excluded
                    // above, and without one the count equals the list size.
                    Summary summ = summs.get(position);
                    // Subtracting 6 × 3600 = 21600 seconds dates a night by its evening. For
                    // example, a session starting at 02:00 is shifted to 20:00 of the previous
                    // day, so it is titled with that day.
                    title = TimeUtill.getDayInfoBySecond(summ.getStartTime() - 6 * 3600, summ.getTimezone());
                    aty.initMainHead(true, (byte) 7);
                    aty.showExceptions(false);
                    aty.setCurrentShowUITime(summ.getStartTime());

                    // A fresh fragment is built only to test its type. The type depends only on
                    // the summary's duration, so it matches the page the pager shows.
                    Fragment frag = adapter.getItem(position);
                    if(aty.getFriendReportIndex() == -1)
                    {//通过好友来睿这里查看我的日报时，不需要提示相关用户引导
                        if (frag instanceof DayReportFragment)
                        {
                            boolean isShowDayReportGuide = guideSetting.getBoolean("dayReportGuide", true);
                            if (isShowDayReportGuide)
                            {//第一个界面是日报

                                String language = GlobalInfo.languageAssign;
                                if (("zh".equals(language) || "en".equals(language))
                                        && dayReportGuide == null)
                                {
                                    LogCustom.e(TAG,"298");
                                    dayReportGuide = new DayReportGuide(getActivity());
                                    dayReportGuide
                                            .setOnDismissListener(new DialogInterface.OnDismissListener()
                                            {
                                                @Override
                                                public void onDismiss(DialogInterface dialog)
                                                {
                                                    guideSetting
                                                            .edit()
                                                            .putBoolean("dayReportGuide", false)
                                                            .commit();
                                                    int curIdx = viewPager.getCurrentItem();
                                                    int moveToIndex = 0;
                                                    for(int i = curIdx; i < adapter.getCount(); i++)
                                                    {
                                                        Fragment fragment = adapter.getItem(i);
                                                        if(fragment == sleepFragment)
                                                        {
                                                            moveToIndex  = i;
                                                            break ;
                                                        }
                                                    }
                                                    LogUtil.showMsg("sleepMonitorIdx:"+moveToIndex
                                                            +",adapter.getCount:"+adapter.getCount()
                                                            +",sleepFragment:"+(sleepFragment == null)
                                                            +",curIdx:"+curIdx);
                                                    viewPager.setCurrentItem(moveToIndex, true);
                                                }
                                            });
                                    dayReportGuide.show();
                                }
                            } else
                            {
                                // Reached once the day-report guide has been dismissed. While its
                                // own flag reads true, the score guide is shown on every selection
                                // of a full report, because nothing here stores false for it.
                                boolean isShowSeeScoreGuide = guideSetting.getBoolean("seeScoreGuide", true);
                                if (isShowSeeScoreGuide)
                                {
                                    String language = GlobalInfo.languageAssign;
                                    if ("zh".equals(language) || "en".equals(language))
                                    {
                                        SeeScoreGuide seeScoreGuide = new SeeScoreGuide(getActivity());
                                        seeScoreGuide.show();
                                    }
                                }
                            }
                        } else {
                            // A short-sleep page shows the same day-report guide as a full report,
                            // under the same flag and static-instance checks.
                            if(frag instanceof DaySmallSleepFragment){
                                final boolean canShowUserGuide = guideSetting.getBoolean("dayReportGuide", true);
                                String language = GlobalInfo.languageAssign;
                                if(("zh".equals(language) || "en".equals(language))
                                        && dayReportGuide == null
                                        && canShowUserGuide ){
                                    LogCustom.e(TAG,"362");
                                    dayReportGuide = new DayReportGuide(getActivity());
                                    dayReportGuide.setOnDismissListener(new DialogInterface.OnDismissListener()
                                    {
                                        @Override
                                        public void onDismiss(DialogInterface dialog)
                                        {
                                            guideSetting
                                                    .edit()
                                                    .putBoolean("dayReportGuide", false)
                                                    .commit();
                                            // Same search as in the other dismiss listeners: it
                                            // lands on the live page's index, or on 0 if there is
                                            // no live page.
                                            int curIdx = viewPager.getCurrentItem();
                                            int moveToIndex = 0;
                                            for(int i = curIdx; i < adapter.getCount(); i++)
                                            {
                                                Fragment fragment = adapter.getItem(i);
                                                if(fragment == sleepFragment)
                                                {
                                                    moveToIndex  = i;
                                                    break ;
                                                }
                                            }
                                            viewPager.setCurrentItem(moveToIndex, true);
                                        }
                                    });
                                    dayReportGuide.show();
                                }
                            }
                        }
                    }
                }

            }
            // Every branch above sets title, so the header always gets a value for the selected
            // kind of page.
            aty.changeMainHeadText(title);
            // The last-page check comes first, so with a single page, position 0 gets the
            // last-page arguments.
            if(position == adapter.getCount() - 1){
                aty.changeFlipPager(true, false);
            }else if(position == 0){
                aty.changeFlipPager(false, true);
            }else{
                aty.changeFlipPager(true, true);
            }
        }
    };

    /**
     * Builds pages on demand from summs and needSleepFragment. Each getItem call builds a new
     * fragment, and the same position can yield a different page after summs changes.
     */
    private class MyAdapter extends FragmentStatePagerAdapter
    {
        public MyAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            // For example, 3 summaries give 4 pages with the live page and 3 without it. An empty
            // or null list still gives one placeholder page, plus the live page when
            // needSleepFragment is true.
            if (!needSleepFragment)
            {
                return summs == null || summs.size() == 0 ? 1 : summs.size();
            } else
            {
                return summs == null || summs.size() == 0 ? 2 : summs.size() + 1;
            }
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment = null;
            if ((position == getCount() - 1) && needSleepFragment)
            {
                // Each call replaces sleepFragment with a new instance. loadDataComplete and the
                // guide searches use whichever instance was built last.
                sleepFragment = new SleepFragment();
                fragment = sleepFragment;

                sleepFragment.setCreateNewReportCB(reportCB);
            } else
            {
                // Placeholder page. Because it is flagged as having no data, it needs no start
                // time.
                if (summs == null || summs.size() == 0)
                {
                    DaySmallSleepFragment smallSleepFragment = new DaySmallSleepFragment();
                    smallSleepFragment.setIsNoData(true);
                    fragment = smallSleepFragment;
                } else
                {
                    Summary summ = summs.get(position);
                    // The summary's duration alone decides between a full DayReportFragment and a
                    // DaySmallSleepFragment.
                    if (SleepUtil.judgeNight(summ.getDuration()))
                    {//是个够报告的日报
                        DayReportFragment dayReport = new DayReportFragment();
                        dayReport.setCreateNewReportCB(reportCB);
                        // Pages get the summary's start time rather than the Summary object, so
                        // they look their data up by that key.
                        dayReport.setFindSleepTime(summ.getStartTime());
                        fragment = dayReport;
                    } else
                    {//不够报告的日报
                        DaySmallSleepFragment smallSleepFragment = new DaySmallSleepFragment();
                        smallSleepFragment.setFindSummTime(summ.getStartTime());
                        fragment = smallSleepFragment;
                    }


                }
            }
            return fragment;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes notifyDataSetChanged discard and rebuild every page. That is
            // what lets an added, removed or reloaded summary show up.
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Moves the pager in answer to a broadcast on Action. Relative moves are bounded by page 0 and
     * the adapter's count.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int startTime = intent.getIntExtra(SelectTime, 0);
            int size = summs==null?0:summs.size();
            if (startTime == Action_move2Last)
            {
                // Index size is the live page when needSleepFragment is true. For example, 3
                // summaries give index 3. With no summaries, index 1 is the live page, after the
                // placeholder at 0.
                viewPager.setCurrentItem(size == 0 ? 1 : size, true);
            } else if (startTime == Move2Before)
            {
                int current = viewPager.getCurrentItem();
                if (current > 0)
                {
                    viewPager.setCurrentItem(current - 1, true);
                }
            } else if (startTime == Move2Next)
            {
                int current = viewPager.getCurrentItem() + 1;
                if (current < adapter.getCount())
                {
                    viewPager.setCurrentItem(current, true);
                }
            } else
            {
                // The loop does not break, so if two summaries share a start time, the later index
                // wins. If none match, the pager stays where it is.
                for (int i = 0; i < size; i++)
                {
                    if (summs.get(i).getStartTime() == startTime)
                    {
                        viewPager.setCurrentItem(i, true);
                    }
                }
            }
        }
    };

    /**
     * Message code sent by findData's worker thread when the summaries are ready.
     */
    private static final int Action_findDataSuccess = 1;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment. Its
     * messages and the guide runnable run on that thread.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case Action_findDataSuccess:
                    String logMsg = TAG +" handler findDataSuccess adapter:"+ (adapter==null)
                            +",needSleepFragment:" +needSleepFragment;
                    LogUtil.showMsg(logMsg);
                    // Replaces the list wholesale. The adapter reads the field on each call, so
                    // the next count and page lookups see the new data.
                    summs = (List<Summary>) msg.obj;
                    if (adapter == null)
                    {
                        // First load only. The pages live in the child fragment manager, so they
                        // belong to this fragment rather than to the activity.
                        adapter = new MyAdapter(getChildFragmentManager());
                        viewPager.setOnPageChangeListener(onPageChange);
                        try
                        {
                            viewPager.setAdapter(adapter);
                        } catch (Exception e)
                        {
                            // If setAdapter throws, the start page and loadDataComplete are
                            // skipped. adapter stays non-null, so the next load takes the refresh
                            // branch.
                            break;
                        }

                        int size = summs == null ? 0 : summs.size();
                        int moveToIndex = 0;
                        if(needSleepFragment){
                            // With a live page, the start page depends on time of day and device
                            // state. Without one, it is the newest summary at size - 1.
                            moveToIndex = getNeed2Index(size);
                        }else{
                            moveToIndex = size - 1;
                        }
                    viewPager.setCurrentItem(moveToIndex, true);
                        // Selecting page 0 when it is already current may not reach the listener,
                        // so the header is updated by calling it directly.
                        if (moveToIndex == 0)
                    {
                        onPageChange.onPageSelected(moveToIndex);
                        }
                    } else
                    {
                        // Reload branch. All pages are rebuilt because getItemPosition returns
                        // POSITION_NONE.
                        adapter.notifyDataSetChanged();
                        // On a reload, the newest summary (or the placeholder when the list is
                        // empty) is count - 2 with the sleep page, count - 1 without it.
                        int newest = needSleepFragment ? adapter.getCount() - 2 : adapter.getCount() - 1;
                        viewPager.setCurrentItem(newest, true);
                        // Called directly so the header and guides update even when newest is
                        // already the current page.
                        onPageChange.onPageSelected(newest);
                    }
                    // Runs after both the first-load and the reload branch, so the latest
                    // SleepFragment stops its loading state.
                    reportCB.loadDataComplete();
                    break;
            }

        }
    };

    /**
     * Only the local list is filled on the worker thread. The field summs is written later on the
     * main thread by handler, so the worker never writes fragment state.
     */
    private void findData(final int memberId)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                super.run();
                long time1 = System.currentTimeMillis();
                SummaryDao summDao = new SummaryDao();
                List<Summary> summs = summDao.getAllSummary(memberId);
                int size = summs==null?0:summs.size();
                String logMsg = TAG + " findData memId:"+memberId+",size:" + size;
                LogUtil.showMsg(logMsg);
                if(size > 0){
                    // Only when the report was opened from a friend's entry (index not -1), the
                    // newest summary's start time is recorded through ReportNewUtils.
                    MainActivity main = (MainActivity)getActivity();
                    if(ActivityUtil.isActivityAlive(main)
                        && main.getFriendReportIndex() != -1){//表示是从好友来源的
                        ReportNewUtils newUtils = new ReportNewUtils(main);
                        newUtils.setLookDayReportRemark(memberId, summs.get(summs.size() - 1).getStartTime());
                    }
                }
                long time2 = System.currentTimeMillis();

                // 查询至少耗时 300ms 后再通知界面
                int minTime = 300;
                // Enforces a minimum 300 ms before the result is posted. For example, a query
                // taking 120 ms is followed by a 180 ms sleep.
                if (time2 - time1 < minTime)
                {
                    try
                    {
                        Thread.sleep(minTime - (time2 - time1));
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                // The worker's list travels as msg.obj to handler on the main thread.
                Message msg = handler.obtainMessage(Action_findDataSuccess, summs);
                msg.sendToTarget();
            }
        }.start();
    }


    /**
     * Picks the first page to show when a live page exists. The default is the live page at count
     * - 1, and the newest report at count - 2 is chosen only between 08:00 and 19:59. For example,
     * with 3 summaries at 10:00, a non-BLE device whose last sleep state is false opens on index
     * 2, while at 21:00 it opens on index 3. Reads adapter, so it runs only after handler has
     * built it.
     */
    private int getNeed2Index(int currentSize)
    {
        Calendar calendar = TimeUtill.getCalendar(-100.0F);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int needShow = adapter.getCount() - 1;
        if (hour < 20 && hour >= 8)
        {
            SleepApplication application = SleepApplication.getInstance();

            DeviceServer server = application.getDeviceServer();

            // 设备类型 10 为蓝牙设备
            if(server.getDeviceType() == 10){
                if(SleepHelperService.isSleepHelperOver() && !SleepFragment.isAutoStopSleep()
                        && (GlobalInfo.userInfo.bleDevice.autoStart == null || !GlobalInfo.userInfo.bleDevice.autoStart.isNowInMonitor())){
                    needShow = adapter.getCount() - 2;
                }else{
                    needShow = adapter.getCount() - 1;
                }
            }else{
                RemarkTimePreference sp = new RemarkTimePreference(application);
                // For other devices, a stored last sleep state of true keeps the live page. False
                // shows the newest report.
                if (sp.getLastSleepState())
                {
                    needShow = adapter.getCount() - 1;
                } else
                {
                    needShow = adapter.getCount()-2;
                }
            }

        }
        // With no summaries, count - 2 would be the placeholder, so the live page is always chosen
        // instead, whatever the time.
        if(currentSize == 0)
        {
            needShow = adapter.getCount() - 1;
        }
        return needShow;
    }

    /**
     * Callbacks that SleepFragment and DayReportFragment receive through setCreateNewReportCB,
     * letting them change this fragment's list, pager and loading state.
     */
    public interface CreateNewReportCB
    {
        public void nitifyAdapter();

        public void jump2AnysisUI(boolean isAnysis);

        public void createNewSummary(Summary newsumm);

        public void removeNewSummary();

        public void loadDataComplete();
    }

    public CreateNewReportCB reportCB = new CreateNewReportCB()
    {
        @Override
        public void removeNewSummary()
        {
            // Removes the last summary, so summs must be non-empty. After removal, index
            // summs.size() is the live page when needSleepFragment is true. For example, 4
            // summaries become 3, and the pager moves to page 3.
            summs.remove(summs.size() - 1);
            adapter.notifyDataSetChanged();
            viewPager.setCurrentItem(summs.size(), true);
        }

        @Override
        public void createNewSummary(Summary newsumm)
        {
            System.out.println("生成报告");
            // Appends the new summary as the newest and selects it at size - 1. The live page
            // stays after it.
            summs.add(newsumm);
            adapter.notifyDataSetChanged();
            viewPager.setCurrentItem(summs.size() - 1, true);
        }

        @Override
        public void nitifyAdapter()
        {
            // Reloads from the database. The handler then rebuilds the pages and moves to the
            // newest summary.
            findData(SleepApplication.getInstance().getCurrentUserMemberID());
        }

        @Override
        public void jump2AnysisUI(boolean isAnysis)
        {
            // Locks paging while the analysis view is shown and unlocks it when it closes.
            if (isAnysis)
            {
                viewPager.setCanScroll(false);
            } else
            {
                viewPager.setCanScroll(true);
            }
        }

        @Override
        public void loadDataComplete()
        {
            // sleepFragment stays null until getItem has built a live page, for example when
            // needSleepFragment is false.
            if (sleepFragment != null)
            {
                sleepFragment.stopLoad();
            }
        }
    };

    @Override
    public void onDestroyView()
    {
        // Balances the registerReceiver call in onCreateView. The receiver is registered on the
        // activity, so it must be removed there before the view is torn down.
        getActivity().unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        LogCustom.w(TAG, "--onResume--");
        super.onResume();
        // Paired with onPageEnd in onPause, so analytics record the time this fragment is visible
        // under TAG.
        MobclickAgent.onPageStart(TAG);
    }


    @Override
    public void onPause()
    {
        LogCustom.w(TAG, "--onPause--");
        MobclickAgent.onPageEnd(TAG);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only logs the result, then defers to the default handling.
        LogCustom.e(TAG,"---onActivityResult--requestCode: "+requestCode+"   resultCode:  "+resultCode+"    data: "+data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        LogCustom.e(TAG,"---onAttach--");
    }
}
