/*
 * Builds JSON trace records and hands each to CtripActionLogUtil.logTrace under a fixed trace
 * name. The records cover API timings, reconnects, disconnects, sync times, conversation and
 * unread-count results, and exceptions. Every record starts from newLog, which nests a userInfo
 * object with the uid, network state, OS version and device model. Durations are the current
 * wall-clock millis minus a start time the caller took earlier from getCurTime. Every field goes
 * through put, so a JSON failure drops that one field and the trace is still written.
 */
package ctrip.android.imlib.utils;

import android.os.Build;

import org.json.JSONObject;

/**
 * 写stat日志辅助工具: timings, counts and exceptions of the imlib API as traces.
 */
public class CTChatLogWriteUtil {

    /**
     * Wall-clock millis; callers keep this value as startTime so that the totalTime fields
     * computed here use the same clock.
     */
    public static long getCurTime() {
        return System.currentTimeMillis();
    }

    /**
     * 记录接口耗时; the duration is in milliseconds from startTime (getCurTime()).
     */
    public static void logApiPerformance(String interfaceName, long startTime, int state) {
        logPerformance(" im_native_apiperformance", interfaceName, startTime, state);
    }

    /**
     * 记录接口耗时 供SDK外层应用调用使用
     */
    public static void logSDKApiPerformance(String interfaceName, long startTime, int state) {
        logPerformance("100308", interfaceName, startTime, state);
    }

    /**
     * Shared by both API timing entries, which differ only in trace name. For startTime 1000 and a
     * current time of 1250, beginTime is 1000 and totalTime is 250.
     */
    private static void logPerformance(String traceName, String interfaceName, long startTime, int state) {
        JSONObject json = newLog();
        put(json, "interfaceName", interfaceName);
        put(json, "beginTime", startTime);
        put(json, "totalTime", getCurTime() - startTime);
        put(json, "state", state);
        CtripActionLogUtil.logTrace(traceName, json.toString());
    }

    /**
     * totalTime spans the whole reconnect, from startTime to the moment of logging.
     */
    public static void logTcpReconnect(int retryTime, long startTime) {
        JSONObject json = newLog();
        put(json, "retryTime", retryTime);
        put(json, "totalTime", getCurTime() - startTime);
        CtripActionLogUtil.logTrace(" im_native_reconnect", json.toString());
    }

    public static void logTcpDisconnect() {
        JSONObject json = newLog();
        put(json, "happenTime", getCurTime());
        CtripActionLogUtil.logTrace("im_native_disconnect", json.toString());
    }

    /**
     * A start time of 0 logs no duration.
     */
    public static void logSynchronizetime(long startTime, String syncType) {
        JSONObject json = newLog();
        put(json, "syncType", syncType);
        // A negative start time is treated like 0 as well, so no negative or epoch-sized duration
        // is logged.
        put(json, "totalTime", startTime > 0 ? getCurTime() - startTime : 0);
        CtripActionLogUtil.logTrace("im_native_synchronizetime", json.toString());
    }

    public static void logGetConversation(int count, boolean success, String reason) {
        JSONObject json = newLog();
        put(json, "count", count);
        // state is 1 on success and 0 otherwise, the same encoding the other result traces here
        // use.
        put(json, "state", success ? 1 : 0);
        put(json, "reason", reason);
        CtripActionLogUtil.logTrace("im_native_getconversation", json.toString());
    }

    public static void logGetConversationsBrief(boolean success, String reason) {
        JSONObject json = newLog();
        put(json, "state", success ? 1 : 0);
        put(json, "reason", reason);
        CtripActionLogUtil.logTrace("im_native_getconversationsbrief", json.toString());
    }

    public static void logDeleteConversation(String partnerId, boolean success) {
        JSONObject json = newLog();
        put(json, "partnerId", partnerId);
        put(json, "state", success ? 1 : 0);
        CtripActionLogUtil.logTrace("im_native_deleteconversation", json.toString());
    }

    public static void logApiAllUnreadMessageCount(int count, boolean success) {
        logUnreadCount("im_native_allunreadcount", count, success);
    }

    public static void logApiAllUnreadMessageCountForUnblockConv(int count, boolean success) {
        logUnreadCount("im_native_allunreadcount_unblock", count, success);
    }

    private static void logUnreadCount(String traceName, int count, boolean success) {
        JSONObject json = newLog();
        put(json, "count", count);
        put(json, "state", success ? 1 : 0);
        CtripActionLogUtil.logTrace(traceName, json.toString());
    }

    /**
     * 记录用户信息日志信息
     */
    public static JSONObject logUserInfo() {
        JSONObject json = new JSONObject();
        // With no context, the uid is written as empty instead of asking CommonUtil for the login
        // user.
        put(json, "uid", CommonUtil.getContext() == null ? "" : CommonUtil.getUserId());
        put(json, "network", ConnectivityUtil.isNetworkAvailable(CommonUtil.getContext()) ? "connected" : "none");
        put(json, "system", "Android");
        put(json, "systemVersion", Build.VERSION.SDK_INT);
        put(json, "model", Build.MODEL);
        return json;
    }

    /**
     * error names the operation.
     */
    public static void logExceptionMessage(Exception e, String error) {
        JSONObject json = newLog();
        put(json, "optType", error);
        // A null exception still logs, with an empty errorInfo. A null getMessage result makes
        // JSONObject.put remove the key, so errorInfo is then absent.
        put(json, "errorInfo", e == null ? "" : e.getMessage());
        put(json, "happenTime", getCurTime());
        CtripActionLogUtil.logTrace(" im_native_abnormalinfo", json.toString());
    }

    private static JSONObject newLog() {
        JSONObject json = new JSONObject();
        put(json, "userInfo", logUserInfo());
        return json;
    }

    /**
     * Any failure, such as a non-finite number, is swallowed, so logging never throws to its
     * caller and the key is left out.
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
        }
    }
}
