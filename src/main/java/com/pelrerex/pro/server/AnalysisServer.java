/*
 * Abstract contract for the sleep comment service. Implementations download comment data by
 * version and build weekly and monthly reports from this period's and the previous period's
 * Analysis lists. They also produce a night comment string from native analysis output and a
 * score, and split a comment plus key into comment text and advice points. Two nested holders
 * carry advice keys and parsed results.
 */
package com.pelrerex.pro.server;

import com.renledex.jni.SleepAnalysis_Out;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.MySleepScortPoint;
import com.pelrerex.pro.bean.PointsBean;
import com.pelrerex.pro.bean.Report_Advice;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.server.impl.AdviceComment;

import java.util.List;
import java.util.Map;

/**
 * 分析服务
 *
 */
public abstract class AnalysisServer {

    /**
     * Each constant's value equals its own name, one per period: week, month, day and night.
     */
    public static final String Comment_week = "Comment_week";
    public static final String Comment_month = "Comment_month";
    public static final String Comment_day = "Comment_day";
    public static final String Comment_night = "Comment_night";

    /**
     * @属性名称: DownCommentDataFromServer
     * @功能描述: 下载点评数据
     * @输入参数: version
     */
    public abstract void DownCommentDataFromServer(int version);

    /**
     * @属性名称: getWeekComment
     * @功能描述: 得到周点评
     * @输入参数: thisWeek:这周的数据列表
     * lastWeek:上一周的数据列表
     * adviceCalss:关于建议的类对象
     * @返回值:最终点评对象
     */
    public abstract Report_Advice getWeekComment(List<Analysis> thisWeek, List<Analysis> lastWeek, AdviceComment adviceCalss);

    /**
     * @属性名称: getMonthComment
     * @功能描述: 得到月点评
     * @输入参数: myData：这个月的数据
     * lastData：上个月的数据
     * adviceClass：关于建议的类对象
     * sumarr:这个月每天的summary
     * @返回值:点评类
     */

    public abstract Report_Advice getMonthComment(List<Analysis> myData, List<Analysis> lastData, AdviceComment adviceClass, List<Summary> sumarr);

    /**
     * @属性名称: getNightCommentAndFactorKey
     * @功能描述: 返回一晚的点评及影响因子
     */
    public abstract String getNightCommentAndFactorKey(SleepAnalysis_Out sleepa, AdviceComment adviceClass, float score, MySleepScortPoint sleepScortPoint);

    /**
     * @属性名称: parseComment
     * @功能描述: 解析点评，返回点评及建议
     */
    public abstract CommentAdvice parseComment(String comment, String key);


    /**
     * Mutable bean with an empty constructor, so it can be built blank and filled through setters;
     * every field starts null.
     */
    public static class AdviceKey {
        // key
        private String name;
        // value
        private Map<String, String> params;
        //扣分项
        private String deductMark;

        public AdviceKey() {

        }

        public String getDeductMark() {
            return deductMark;
        }

        public void setDeductMark(String deductMark) {
            this.deductMark = deductMark;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Returns the stored map itself, so changes made by the caller show through.
         */
        public Map<String, String> getParams() {
            return params;
        }

        public void setParams(Map<String, String> params) {
            this.params = params;
        }

    }

    //点评下面的建议
    public static class CommentAdvice {
        /**
         * Both fields are public, have no accessors and start null.
         */
        public String commentStr;  //点评
        public List<PointsBean> adviceVos;     //建议
    }
}
