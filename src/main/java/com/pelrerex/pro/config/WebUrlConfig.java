/*
 * Holds the base addresses for the app's API server and its HTML5 page host, and builds every
 * request URL and page URL by appending a path to one of them. The URL fields start out built from
 * the China addresses when the class loads. Switching hosts is a two-step sequence: assign
 * SERVER_HOST or HTML5_Web, then call initWebUrl or initHtml5 so the derived fields are rebuilt
 * from the new base. Socket address and port are not stored here and are read from SleepConfig on
 * each call.
 */
package com.pelrerex.pro.config;

import com.pelrerex.pro.utils.LogCustom;

public class WebUrlConfig {

    /**
     * Compile-time string constants, so they already have their values while the static fields
     * below are still being initialized, and they stay the same when the mutable bases are
     * reassigned.
     */
    public static final String HTIM5_WEB_CHINA = "http://apph5.vendor.example";
    public static final String SERVER_HOST_CHINA = "http://webapi.vendor.example";
    public final static String HTIM5_WEB_OVERSEA = "http://webapi2.vendor.example";
    public static final String SERVER_HOST_OVERSEA = "http://webapi2.vendor.example";

    static {
        // Static initializers run once, in the order they appear in the text, when the class is
        // first used, so this log line is written before HTML5_Web and SERVER_HOST get their
        // values.
        LogCustom.e("pz", "-------sendPost-----:    SleepConfig.PACKAGE_ENVIRONMENT:  3");
    }


    /**
     * Compares string contents with equals, not by reference. It returns true only while
     * SERVER_HOST holds the China API address; after SERVER_HOST is set to SERVER_HOST_OVERSEA it
     * returns false.
     */
    public static boolean isChineseServer() {
        return SERVER_HOST_CHINA.equals(SERVER_HOST);
    }


    /**
     * Mutable bases that the derived URLs are built from. They must stay declared above those
     * fields, because static fields are initialized top to bottom. If they were moved lower, the
     * URLs would be built from null, giving strings such as "null/pro/account/login".
     */
    public static String HTML5_Web = HTIM5_WEB_CHINA;
    public static String SERVER_HOST = SERVER_HOST_CHINA;

    /**
     * Final log-service addresses that do not depend on SERVER_HOST, so a host switch never
     * changes them.
     */
    public final static String URL_TraceLog = "http://logstats.vendor.example/log-service/z1/log-op.do";
    public final static String URL_TraceLog_Test = "http://203.0.113.100:8060/log-service/z1/log-op.do";
    public static String UploadTimeZONE = SERVER_HOST + "/pro/account/timezone";
    public static String URL_REGIST = SERVER_HOST + "/pro/account/register";
    public static String URL_CHECK_UPDATE = SERVER_HOST + "/pro/version/update/v2";
    public static String URL_ACTIVATE = SERVER_HOST + "/pro/account/activate/send";
    public static String URL_EDIT_USERINFO = SERVER_HOST + "/pro/account/user/edit";
    public static String URL_UPLOAD_IMAGE = SERVER_HOST + "/pro/account/user/avator";
    public static String URL_LOGIN = SERVER_HOST + "/pro/account/login";
    public static String URL_DEVICE_LIST = SERVER_HOST + "/pro/account/device/info";
    public static String URL_FORGET_PWD = SERVER_HOST + "/pro/account/pwd/forget";
    public static String URL_RESET_PWD = SERVER_HOST + "/pro/account/pwd/reset";
    public static String URL_BIND_DEVICE = SERVER_HOST + "/pro/account/device/bind";
    public static String URL_UNBIND_DEVICE = SERVER_HOST + "/pro/account/device/unbind";
    public static String URL_FEEDBACK = SERVER_HOST + "/pro/feedback/upload";
    public static String URL_UPLOAD_VERSION = SERVER_HOST + "/pro/account/device/version";
    public static String URL_SLEEP_HELPER_INFO = SERVER_HOST + "/pro/account/sleep/aiding";
    public static String URL_SLEEP_HELPER_SETTING = SERVER_HOST + "/pro/account/sleep/aiding/replace";

    public static String URL_SET_MAINACCOUNT = SERVER_HOST + "/pro/old/member/choose";
    public static String URL_CREATE_MEMBER = SERVER_HOST + "/pro/old/member/create";
    public static String URL_DELETE_MEMBER = SERVER_HOST + "/pro/old/member/del";

    public static String URL_SEARCH_USER = SERVER_HOST + "/pro/account/user/search";
    public static String URL_ATTENTION_USER = SERVER_HOST + "/pro/account/friend/request/v2";
    public static String URL_CANCEL_ATTENTION = SERVER_HOST + "/pro/account/friend/del";

    public static String URL_BIND_PLATFORM_ACCOUNT = SERVER_HOST + "/pro/account/third/bind";

    public static String URL_GET_SLEEP_CONFIG = SERVER_HOST + "/pro/account/sleep/remind";
    public static String URL_SET_SLEEP_REMIND_CONFIG = SERVER_HOST + "/pro/account/sleep/remind/replace";
    public static String URL_SET_AUTO_START_CONFIG = SERVER_HOST + "/pro/account/sleep/timing/replace";

    public static String URL_EDIT_REMARKNAME = SERVER_HOST + "/pro/account/friend/remark";
    public static String URL_EDIT_SMARTCLOCK = SERVER_HOST + "/pro/account/sleep/clock/repalce";
    public static String URL_DELETE_SMARTCLOCK = SERVER_HOST + "/pro/account/sleep/clock/del";
    public static String URL_EDIT_USER_EXT_INFO = SERVER_HOST + "/pro/account/user/ext/edit";
    public static String URL_GET_LAST_NOX_INFO = SERVER_HOST + "/pro/account/device/last";

    public static String URL_GET_USER_EXT_INFO = SERVER_HOST + "/pro/account/user/ext";

    /**
     * The %1$s, %2$s and %3$s markers are positional java.util.Formatter placeholders. Callers
     * fill them with String.format, for example String.format(URL_NOX_INSTRUCTION, lang, channel).
     * URL_COMMON_PROBLEM takes three arguments and the others on these lines take two.
     */
    public static String URL_NOX_INSTRUCTION = HTML5_Web + "/manual/nox/index.html?lang=%1$s&plat=android&channelId=%2$s";
    public static String URL_COMMON_PROBLEM = HTML5_Web + "/faqs/category.html?lang=%1$s&category=%2$s&channelId=%3$s";
    public static String URL_BIND_NOX_FAIL = HTML5_Web + "/faqs/detail.html?lang=%1$s&plat=android&site=%2$s";
    public static String URL_MILKY_INSTRUCTION = HTML5_Web + "/manual/milky/index.html?lang=%1$s&plat=android&channelId=%2$s";

    /**
     * Here the single placeholder sits in the path rather than the query, so the formatted value
     * becomes a directory segment under /helps/.
     */
    public static String URL_MILKY_HELP = HTML5_Web + "/helps/%1$s/categorys.html?category=milky";

    public static String URL_DOWN_HISTORY = SERVER_HOST + "/pro/data/history";
    public static String URL_UPLOAD_HISTORY = SERVER_HOST + "/pro/data/history/upload";

    public static String URL_FRIEND_REQUEST = SERVER_HOST + "/pro/account/friend/request/list";
    public static String URL_AGREE_REQUEST = SERVER_HOST + "/pro/account/friend/agree";
    public static String URL_IGNORE_REQUEST = SERVER_HOST + "/pro/account/friend/ignore";
    public static String URL_SET_AUTO_SLEEP = SERVER_HOST + "/pro/account/sleep/timing/se/replace";

    public static String DOWNLOAD_Remark_URL = SERVER_HOST + "/pro/data/remark";
    public static String UPLOAD_Remark_URL = SERVER_HOST + "/pro/data/remark/upload";
    public static String DOWNLOAD_ADVICECOMMENT = SERVER_HOST + "/pro/data/advicecomment";
    /**
     * A complete literal address, not built from SERVER_HOST, so neither initWebUrl nor a host
     * switch changes it.
     */
    public static String URL_PHOTO_LITE = "http://webapi.vendor.example/webapi";

    public static String DOWNLOAD_HISTORYCOUNT = SERVER_HOST + "/pro/data/history/count";

    public static String URL_GET_MESSAGE_LIST = SERVER_HOST + "/pro/message/list";

    /**
     * Page URLs built from HTML5_Web. They are rebuilt only by initHtml5, not by initWebUrl.
     */
    public static String RANK_FRIEND = HTML5_Web + "/rank/rankList.html";
    public static String SpringRainDoc = HTML5_Web + "/chunyu/index.html";
    public static String sleepSytem = HTML5_Web + "/sleepSystem/index.html";  //睡眠系统页面
    public static String AttendFriend = HTML5_Web + "/rank/attentionF.html?plat=android";//关注好友页面
    public static String HelpCenter = HTML5_Web + "/faqs/index.html?lang=%1$s&plat=android&channelId=%2$s";//疑难解答
    /**
     * Not final, yet no method in this class reassigns it, so it keeps this fixed literal.
     */
    public static String Upload_Err_log = "http://logstats.vendor.example/log-service/z1/log-error.do";


    /**
     * Two placeholders, for the language and the channel. The other query values are fixed in the
     * template.
     */
    public static String URL_DATA_EXCEPTION = HTML5_Web + "/faqs/detail.html?lang=%1$s&site=dataException&id=8767745&channelId=%2$s&plat=android";

    /**
     * Returns SleepConfig's value at the time of the call instead of caching it, so changes made
     * in SleepConfig are visible to later callers.
     */
    public static String getSocketAddress() {
        return SleepConfig.SOCKETADRESS;
    }

    /**
     * Reads SleepConfig.SOCKETPORT on each call, in the same way as getSocketAddress.
     */
    public static int getSocketPort() {
        return SleepConfig.SOCKETPORT;
    }

    /**
     * Rebuilds the SERVER_HOST-based URLs from the current value of SERVER_HOST. Assign
     * SERVER_HOST before calling it, since calling it first just rebuilds the old addresses.
     * Strings that callers read earlier and kept elsewhere still point at the previous host.
     */
    public static void initWebUrl() {
        // Each path here must match its declaration above. If only one side is edited, the URL
        // changes after a host switch, and only then.
        UploadTimeZONE = SERVER_HOST + "/pro/account/timezone";
        URL_REGIST = SERVER_HOST + "/pro/account/register";
        URL_CHECK_UPDATE = SERVER_HOST + "/pro/version/update/v2";
        URL_ACTIVATE = SERVER_HOST + "/pro/account/activate/send";
        URL_EDIT_USERINFO = SERVER_HOST + "/pro/account/user/edit";
        URL_UPLOAD_IMAGE = SERVER_HOST + "/pro/account/user/avator";
        URL_LOGIN = SERVER_HOST + "/pro/account/login";
        URL_DEVICE_LIST = SERVER_HOST + "/pro/account/device/info";
        URL_FORGET_PWD = SERVER_HOST + "/pro/account/pwd/forget";
        URL_RESET_PWD = SERVER_HOST + "/pro/account/pwd/reset";
        URL_BIND_DEVICE = SERVER_HOST + "/pro/account/device/bind";
        URL_UNBIND_DEVICE = SERVER_HOST + "/pro/account/device/unbind";
        URL_FEEDBACK = SERVER_HOST + "/pro/feedback/upload";
        URL_UPLOAD_VERSION = SERVER_HOST + "/pro/account/device/version";
        URL_SLEEP_HELPER_INFO = SERVER_HOST + "/pro/account/sleep/aiding";
        URL_SLEEP_HELPER_SETTING = SERVER_HOST + "/pro/account/sleep/aiding/replace";

        URL_SET_MAINACCOUNT = SERVER_HOST + "/pro/old/member/choose";
        URL_CREATE_MEMBER = SERVER_HOST + "/pro/old/member/create";
        URL_DELETE_MEMBER = SERVER_HOST + "/pro/old/member/del";

        URL_SEARCH_USER = SERVER_HOST + "/pro/account/user/search";
        URL_ATTENTION_USER = SERVER_HOST + "/pro/account/friend/request/v2";
        URL_CANCEL_ATTENTION = SERVER_HOST + "/pro/account/friend/del";

        URL_BIND_PLATFORM_ACCOUNT = SERVER_HOST + "/pro/account/third/bind";

        URL_GET_SLEEP_CONFIG = SERVER_HOST + "/pro/account/sleep/remind";
        URL_SET_SLEEP_REMIND_CONFIG = SERVER_HOST + "/pro/account/sleep/remind/replace";
        URL_SET_AUTO_START_CONFIG = SERVER_HOST + "/pro/account/sleep/timing/replace";

        URL_EDIT_REMARKNAME = SERVER_HOST + "/pro/account/friend/remark";
        URL_EDIT_SMARTCLOCK = SERVER_HOST + "/pro/account/sleep/clock/repalce";
        URL_DELETE_SMARTCLOCK = SERVER_HOST + "/pro/account/sleep/clock/del";
        URL_EDIT_USER_EXT_INFO = SERVER_HOST + "/pro/account/user/ext/edit";

        URL_GET_LAST_NOX_INFO = SERVER_HOST + "/pro/account/device/last";

        URL_GET_USER_EXT_INFO = SERVER_HOST + "/pro/account/user/ext";

        URL_FRIEND_REQUEST = SERVER_HOST + "/pro/account/friend/request/list";
        URL_AGREE_REQUEST = SERVER_HOST + "/pro/account/friend/agree";
        URL_IGNORE_REQUEST = SERVER_HOST + "/pro/account/friend/ignore";
        URL_SET_AUTO_SLEEP = SERVER_HOST + "/pro/account/sleep/timing/se/replace";

        URL_DOWN_HISTORY = SERVER_HOST + "/pro/data/history";
        URL_UPLOAD_HISTORY = SERVER_HOST + "/pro/data/history/upload";

        DOWNLOAD_Remark_URL = SERVER_HOST + "/pro/data/remark";
        UPLOAD_Remark_URL = SERVER_HOST + "/pro/data/remark/upload";
        DOWNLOAD_ADVICECOMMENT = SERVER_HOST + "/pro/data/advicecomment";
        DOWNLOAD_HISTORYCOUNT = SERVER_HOST + "/pro/data/history/count";

        // HTML5_Web pages and the fixed log, photo and trace addresses are not touched here, so
        // switching both hosts also needs initHtml5.
        URL_GET_MESSAGE_LIST = SERVER_HOST + "/pro/message/list";

    }

    /**
     * Rebuilds the HTML5_Web-based page templates, placeholders included, from the current
     * HTML5_Web. It has the same precondition as initWebUrl: assign HTML5_Web first. It does not
     * touch SERVER_HOST-based fields.
     */
    public static void initHtml5() {
        RANK_FRIEND = HTML5_Web + "/rank/rankList.html";
        AttendFriend = HTML5_Web + "/rank/attentionF.html?plat=android";//关注好友页面
        URL_NOX_INSTRUCTION = HTML5_Web + "/manual/nox/index.html?lang=%1$s&plat=android&channelId=%2$s";
        URL_MILKY_INSTRUCTION = HTML5_Web + "/manual/milky/index.html?lang=%1$s&plat=android&channelId=%2$s";
        URL_COMMON_PROBLEM = HTML5_Web + "/faqs/category.html?lang=%1$s&category=%2$s&channelId=%3$s";
        URL_BIND_NOX_FAIL = HTML5_Web + "/faqs/detail.html?lang=%1$s&plat=android&site=%2$s";
        SpringRainDoc = HTML5_Web + "/chunyu/index.html";
        sleepSytem = HTML5_Web + "/sleepSystem/index.html";
        // Keeps the same fixed query values as the declaration, so only the host part changes
        // after a switch.
        URL_DATA_EXCEPTION = HTML5_Web + "/faqs/detail.html?lang=%1$s&site=dataException&id=8767745&channelId=%2$s&plat=android";

        HelpCenter = HTML5_Web + "/faqs/index.html?lang=%1$s&plat=android&channelId=%2$s";
        URL_MILKY_HELP = HTML5_Web + "/helps/%1$s/categorys.html?category=milky";
    }

}
