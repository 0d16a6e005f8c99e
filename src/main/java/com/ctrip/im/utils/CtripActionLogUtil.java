/*
 * Thin static layer over UBTMobileAgent for page views, click events, metrics, monitors, traces
 * and per-app network traffic. logPage first reports the app's received and sent byte counters,
 * then enriches the parameters with app version, locale, Android ID, Shanghai-time timestamp and
 * package name before starting the page view. logCode, logMetrics, logMonitor and logTrace swallow
 * exceptions from the agent, while logPage, the traffic methods and the remaining pass-throughs
 * let them propagate. The getInstance singleton holds no state of its own, since every other
 * member is static.
 */
package com.ctrip.im.utils;

import android.content.Context;
import android.net.TrafficStats;
import android.provider.Settings;

import com.ctrip.im.ChatConfig;
import com.ctrip.im.Config;
import com.ctrip.ubt.mobile.Environment;
import com.ctrip.ubt.mobile.UBTMobileAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * UBT(User Behavioral Tracking)
 */
public class CtripActionLogUtil {
    private static CtripActionLogUtil actionUtil;

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls still get
     * one object.
     */
    public static synchronized CtripActionLogUtil getInstance() {
        if (actionUtil == null) {
            actionUtil = new CtripActionLogUtil();
        }
        return actionUtil;
    }

    private CtripActionLogUtil() {
    }

    /**
     * 获取手机流量信息
     *
     * @return 接受的字节数, 若不支持, 返回0
     */
    private static long getRxBytes() {
        int uId = android.os.Process.myUid();
        // TrafficStats totals are cumulative for this app's UID since device boot, and UNSUPPORTED
        // is mapped to 0. The counter is read twice, so the value returned can differ from the one
        // compared.
        return (TrafficStats.getUidRxBytes(uId) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getUidRxBytes(uId)));
    }

    /**
     * 获取手机流量信息
     *
     * @return 发送的字节数, 若不支持, 返回0
     */
    private static long getTxBytes() {
        int uId = android.os.Process.myUid();
        // Same rule as getRxBytes, applied to transmitted bytes.
        return (TrafficStats.getUidTxBytes(uId) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getUidTxBytes(uId)));
    }

    /**
     * Native页面：记录流量入口 发送的流量数据 加一条  接收的流量数据 加一条
     */
    public static void logNativeDataFlow() {

        //接受数据
        long receivedBytes = getRxBytes();
        //发送数据
        long sentBytes = getTxBytes();

        //接受的字节数
        UBTMobileAgent.getInstance()
                .sendDeltaMetric("fx.ubt.mobile.pv.receivedBytes", receivedBytes, null);

        //发送的字节数
        UBTMobileAgent.getInstance()
                .sendDeltaMetric("fx.ubt.mobile.pv.sentBytes", sentBytes, null);
    }

    /**
     * Hybrid页面：记录流量入口 发送的流量数据 加一条  接收的流量数据 加一条
     */
    public static void logHybridDataFlowWithTags(HashMap<String, String> extParam) {

        //接受数据
        long receivedBytes = getRxBytes();
        //发送数据
        long sentBytes = getTxBytes();
        //接受的字节数
        UBTMobileAgent.getInstance()
                .sendDeltaMetric("fx.ubt.mobile.pv.receivedBytes", receivedBytes, extParam);
        //发送的字节数
        UBTMobileAgent.getInstance()
                .sendDeltaMetric("fx.ubt.mobile.pv.sentBytes", sentBytes, extParam);

    }

    /**
     * 通知UBT应用终止
     */
    public static void freeUBTEnv() {
        // Tells the agent the app is ending; exceptions here are not caught.
        UBTMobileAgent.getInstance().appTerminated();
    }

    /**
     * 设置全局环境变量
     */
    public static void setEnvironmentWithParams(Map<String, Object> environmentsParams) {
        UBTMobileAgent.getInstance().setGlobalVars(environmentsParams);
    }

    /**
     * 记录APP中被访问页面的统计信息
     *
     * @param pageName
     */
    public static void logPage(String pageName) {
        logPage(pageName, null);
    }

    /**
     * 记录APP中被访问页面的统计信息
     *
     * @param pageName
     * @param pageParams
     */
    public static void logPage(String pageName, Map<String, Object> pageParams) {
        // Null or empty page names are dropped before any traffic or page view is recorded.
        if (null == pageName || pageName.length() == 0) {
            return;
        }
        //记录流量
        logNativeDataFlow();
        //记录页面信息
        Map<String, Object> pageViewParams = addCommonParams(pageParams);
        // pageViewParams is the caller's own map when one was given, now carrying the common keys
        // added by addCommonParams.
        UBTMobileAgent.getInstance().startPageView(pageName, pageViewParams);
    }


    /**
     * 记录点击事件
     *
     * @param cacheKey
     */
    public static void logCode(String cacheKey) {
        logCode(cacheKey, null);
    }

    /**
     * 记录点击事件
     *
     * @param cacheKey
     * @param properties
     */
    public static void logCode(String cacheKey, Map<String, Object> properties) {
        try {
            // Sent as a control/click event keyed by cacheKey; a null properties map is passed
            // straight to the agent.
            UBTMobileAgent.getInstance().sendEvent(cacheKey, "control", "click", properties);
        } catch (Exception e) {
        }
    }

    /**
     * 记录指标数据
     *
     * @param cacheKey
     * @param value
     * @param properties
     */
    public static void logMetrics(String cacheKey, Double value, Map<String, String> properties) {
        try {
            UBTMobileAgent.getInstance().sendMetric(cacheKey, value, properties);
        } catch (Exception e) {
        }
    }

    /**
     * 访问量、错误日志等信息
     *
     * @param cacheKey
     * @param value
     * @param properties
     */
    public static void logMonitor(String cacheKey, Double value, Map<String, String> properties) {
        try {
            UBTMobileAgent.getInstance().trackMonitor(cacheKey, value, properties);
        } catch (Exception e) {
        }
    }

    /**
     * 记录业务数据
     *
     * @param traceName
     * @param properties
     */
    public static void logTrace(String traceName, Object properties) {
        // The sink for every payload built in CTChatLogWriteUtil. Any exception from the agent is
        // discarded here.
        try {
            UBTMobileAgent.getInstance().trace(traceName, properties);
        } catch (Exception e) {
        }
    }

    /**
     * 记录订单转化指标
     *
     * @param orderId
     * @param pageName
     * @param pageParams
     */
    public static void logOrder(String orderId, String pageName, Map<String, Object> pageParams) {
        // A map supplied by the caller is modified in place: orderID, and through logPage the
        // common parameters, are added to it.
        if (pageParams == null) {
            pageParams = new HashMap<>();
        }
        pageParams.put("orderID", orderId);
        logPage(pageName, pageParams);
    }

    /**
     * JS页面统计
     *
     * @param key
     * @param fromWeb
     * @return
     */
    public static boolean trackJSLog(String key, Map fromWeb) {
        // Returns the agent's result directly; unlike the log methods, exceptions are not caught
        // here.
        return UBTMobileAgent.getInstance().trackJSLog(key, fromWeb);
    }

    /**
     * 添加常用参数
     *
     * @param pageParams
     * @return
     */
    private static Map<String, Object> addCommonParams(Map<String, Object> pageParams) {
        // A given map is mutated and returned, so existing entries with the same key names are
        // overwritten.
        if (pageParams == null) {
            pageParams = new HashMap<>();
        }
        // CommonUtil.setContext must have run first; otherwise getContentResolver below is called
        // on null and throws NullPointerException.
        Context context = CommonUtil.getContext();
        //版本号
        pageParams.put("app_version", CommonUtil.getLogingInfo().getCver());
        //国家编号
        pageParams.put("country_no", Locale.getDefault().getDisplayCountry());
        //国家语言
        pageParams.put("country_language", Locale.getDefault().getDisplayLanguage());
        //androidId
        pageParams.put("androidid",
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        //访问时间
        pageParams.put("view_time", getCalendarStrBySimpleDateFormat());
        //包名
        pageParams.put("package", "ctrip.android.view");

        return pageParams;
    }

    /**
     * 获取上海时区的时间格式化字符串
     *
     * @return
     */
    public static String getCalendarStrBySimpleDateFormat() {
        Calendar shCalendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        String defaultStartDate = null;
        if (shCalendar != null) {
            // The formatter's zone is set explicitly because SimpleDateFormat otherwise uses the
            // device default; the Calendar's own zone does not change the instant getTime returns.
            // Output follows the pattern yyyy-MM-dd HH:mm:ss.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            defaultStartDate = sdf.format(shCalendar.getTime());
        }

        return defaultStartDate;
    }

    /**
     * im 通用日志上报接口
     *
     * @param optType
     * @param toUid
     */
    public static void chatCommonLogTrace(String optType, String toUid) {
        //追加轨迹字段
        Map<String, Object> properties = new HashMap<>();
        // Reported as a click through logCode, with the current user as ownerId and toUid stored
        // under the key pertnerId as spelled.
        properties.put("ownerId", CommonUtil.getUserId());
        properties.put("pertnerId", toUid);
        CtripActionLogUtil.logCode(optType, properties);
    }

    public static void initUBTFromParameters() {
        try {
            String clientID = ChatConfig.getUBTClientId(Config.getContext());
            // Environment.valueOf throws IllegalArgumentException when the configured name matches
            // no constant. The catch then skips initialisation without logging anything.
            Environment environment = Environment.valueOf(ChatConfig.getUBTEnv(Config.getContext()));
            // Only the client id and environment come from ChatConfig; the app id string and the
            // false flag are fixed.
            UBTMobileAgent.getInstance().init(Config.getContext(), "UBT_APP_ID", clientID, false, environment);
        } catch (Exception e) {
        }
    }
}
