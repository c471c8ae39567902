/*
 * Syncs remark records between the local RemarkBeanDao store and a web service over HTTP POST, on
 * worker threads. An upload sends the list as JSON and, if the service reports status 0, sets each
 * record's state to 0, stores it, and reports the outcome through a Handler. A download pages
 * through remarks starting one second past the last start time saved in RemarkTimePreference. It
 * stores each record and advances that saved time, until the last page, an unusable response or a
 * stop request. The volatile stopDownLoad flag is shared between the caller and the download
 * thread.
 */
package com.pelrerex.pro.utils;

import android.os.Handler;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.pelrerex.pro.bean.RemarkBean;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.RemarkBeanDao;
import com.pelrerex.pro.dao.RemarkTimePreference;
import com.pelrerex.pro.httpUtils.Gson_UpRemarks;
import com.pelrerex.pro.httpUtils.Gson_downRemarks;
import com.pelrerex.pro.bean.HttpResult;
import com.pelrerex.pro.ui.SleepApplication;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemarkUtil {
    private static final String TAG = RemarkUtil.class.getSimpleName();

    /**
     * The download loop checks this once per page, so setting it lets the current page finish
     * first; down() resets it to false.
     */
    private volatile boolean stopDownLoad = false;

    public void setStopDownLoad(boolean b) {
        stopDownLoad = b;
    }

    /**
     * Without a network connection no thread starts and the handler never gets a message.
     */
    public void up(List<RemarkBean> list, int memberId, Handler handler) {
        if (NetWorkUtil.isNetworkConnected(SleepApplication.getInstance())) {
            UpLoadThread t = new UpLoadThread(list, memberId, handler);
            t.start();
        }
    }

    public void down(int memberId) {
        LogCustom.w(TAG, "---down--1--" + System.currentTimeMillis());
        if (NetWorkUtil.isNetworkConnected(SleepApplication.getInstance())) {
            stopDownLoad = false;
            RemarkTimePreference remarkTimePref = new RemarkTimePreference(SleepApplication.getInstance());
            // Starts one past the saved time, so a saved 1000 gives 1001 and the last stored
            // record is not fetched again.
            int startTime = remarkTimePref.getInt("RemarkTime", memberId) + 1;
            int endTime = TimeUtill.Millis2Second(TimeUtill.getCalendar(-100.0f).getTimeInMillis());

            // The preference was read with memberId, but the thread is given the current user's
            // member ID.
            DownThread d = new DownThread(startTime, endTime, SleepApplication.getInstance().getCurrentUserMemberID());
            d.start();
        }
    }

    public class UpLoadThread extends Thread {
        private List<RemarkBean> list;
        private int memberId;
        private Handler handler;

        public UpLoadThread(List<RemarkBean> list, int memberId, Handler handler) {
            this.list = list;
            this.memberId = memberId;
            this.handler = handler;
        }

        @Override
        public void run() {
            // Sends what=0 with the Boolean result as obj; the Handler delivers it on its own
            // looper.
            handler.obtainMessage(0, uploadRemark(list, memberId)).sendToTarget();
        }
    }

    public boolean uploadRemark(List<RemarkBean> list, int memberId) {
        if (list != null) {
            Gson_UpRemarks upRemark = new Gson_UpRemarks();
            upRemark.setRemarkList(list);
            Gson gson = new Gson();
            String json = gson.toJson(list);

            // Posted as form fields: the member id and the beans as a JSON array.
            Map<String, String> data = new HashMap<>();
            data.put("memberId", String.valueOf(memberId));
            data.put("remarkList", json);

            // If the request throws, result stays empty and that empty string is what gets parsed.
            String result = "";
            try {
                result = HttpUtil.sendPost(WebUrlConfig.UPLOAD_Remark_URL, data);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            HttpResult re = HttpResult.parse(result);
            // Records are stored only after the service returns status 0.
            if (re != null && re.getStatus() == 0) {
                for (int i = 0; i < list.size(); i++) {
                    RemarkBean bean = list.get(i);
                    bean.setState(0);
                    RemarkBeanDao dao = new RemarkBeanDao();
                    dao.insert(bean, memberId);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches remark pages one after another and stores them for memberNo.
     */
    public class DownThread extends Thread {

        private int startTime;
        private int endTime;
        private int memberNo;

        public DownThread(int startTime, int endTime, int memberNo) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.memberNo = memberNo;
        }

        @Override
        public void run() {
            LogCustom.w(TAG, "---down--2--" + System.currentTimeMillis());

            // Start time of the run, used by the padding below.
            long btime = SystemClock.elapsedRealtime();
            int page = 1;
            // Ends on a stop request, an unusable response, a null record list or the last page.
            while (true) {
                if (stopDownLoad) {
                    break;
                } else {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("memberId", String.valueOf(memberNo));
                    params.put("startTime", String.valueOf(startTime));// 开始时间
                    params.put("endTime", String.valueOf(endTime));// 结束时间
                    params.put("page", String.valueOf(page));
                    // Page numbers start at 1 and each request asks for order 1.
                    params.put("order", String.valueOf(1));

                    String responseStr = "";
                    try {
                        // An exception leaves responseStr empty before it is parsed.
                        responseStr = HttpUtil.sendPost(WebUrlConfig.DOWNLOAD_Remark_URL, params);
                        LogCustom.e(TAG, "---DownThread--responseStr: " + responseStr);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Gson_downRemarks remarkPage = Gson_downRemarks.parse(responseStr);
                    if (remarkPage == null || remarkPage.getData() == null) {
                        break;
                    } else {
                        List<RemarkBean> remarks = remarkPage.getData().getRecordList();
                        if (remarks != null) {
                            RemarkBeanDao dao = new RemarkBeanDao();
                            RemarkTimePreference remarkTimePref = new RemarkTimePreference(SleepApplication.getInstance());
                            for (RemarkBean bean : remarks) {
                                dao.insert(bean, memberNo);
                                // The saved time is overwritten per record, so the last record of
                                // the last stored page decides where the next down() starts.
                                remarkTimePref.setInt("RemarkTime", bean.getStartTime(), memberNo);
                            }

                            // Incremented before the last-page check, so it only affects the next
                            // request.
                            page++;
                            if (remarkPage.getData().getTargetPage() >= remarkPage.getData().getTotalPages()) {
                                // 数据加载完毕
                                long etime = SystemClock.elapsedRealtime();
                                // Pads the run to 2000 ms as measured by elapsedRealtime,
                                // which counts elapsed wall time. After 300 ms it sleeps
                                // 1700 ms.
                                if (etime - btime < 2000) {
                                    try {
                                        Thread.sleep(btime + 2000 - etime);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            }
                        } else {
                            // A page with no record list ends the download without updating the
                            // saved time.
                            break;
                        }
                    }
                }
            }
        }

    }

}
