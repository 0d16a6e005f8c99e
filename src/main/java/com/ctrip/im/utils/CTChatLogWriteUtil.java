/*
 * Builds JSON trace payloads for timing and connection events and hands each, as a string, to
 * CtripActionLogUtil.logTrace under a fixed trace name. Every payload embeds the object from
 * logUserInfo, which gathers the user id, network class, OS level, app version and device model
 * from CommonUtil, ConnectivityUtil and Build. Durations are computed as getCurTime() minus a
 * start time supplied by the caller, so callers must capture that start with getCurTime or
 * System.currentTimeMillis. Each logging method catches and discards any exception, so a reporting
 * failure never reaches the caller.
 */
package com.ctrip.im.utils;

import android.os.Build;

import org.json.JSONObject;

/**
 * 写stat日志辅助工具
 */
public class CTChatLogWriteUtil {
    /**
     * api类型 远程服务
     */
    public static final int API_TYPE_REMOTE = 1;
    /**
     * api类型 本地
     */
    public static final int API_TYPE_NATIVE = 2;


    /**
     * 记录接口耗时
     *
     * @param interfaceName 接口名
     * @param startTime     开始时间
     * @param state         状态
     */
    public static void logApiPerformance(String interfaceName, long startTime, int state) {
        // Any failure while building or sending the payload is swallowed by the empty catch, so
        // the caller's flow is never interrupted by logging.
        try {
            long endTime = CTChatLogWriteUtil.getCurTime();
            // Elapsed milliseconds: with startTime 1000 and endTime 1350, totalTime is 350. A
            // start taken from a different clock would give a meaningless or negative value.
            long totalTime = endTime - startTime;
            JSONObject propertyJson = new JSONObject();
            propertyJson.put("userInfo", CTChatLogWriteUtil.logUserInfo());
            propertyJson.put("interfaceName", interfaceName);
            propertyJson.put("beginTime", startTime);
            propertyJson.put("totalTime", totalTime);
            propertyJson.put("state", state);
            CtripActionLogUtil.logTrace(" im_native_apiperformance", propertyJson.toString());

        } catch (Exception e) {
        }
    }

    /**
     * 记录接口耗时 供SDK外层应用调用使用
     *
     * @param interfaceName 接口名
     * @param startTime     开始时间
     * @param state         状态
     */
    public static void logSDKApiPerformance(String interfaceName, long startTime, int state) {
        try {
            long endTime = CTChatLogWriteUtil.getCurTime();
            long totalTime = endTime - startTime;
            JSONObject propertyJson = new JSONObject();
            propertyJson.put("userInfo", CTChatLogWriteUtil.logUserInfo());
            propertyJson.put("interfaceName", interfaceName);
            propertyJson.put("beginTime", startTime);
            propertyJson.put("totalTime", totalTime);
            propertyJson.put("state", state);
            // Same payload as logApiPerformance; only the trace name differs, which keeps calls
            // made from outside the SDK apart from internal ones.
            CtripActionLogUtil.logTrace("100308", propertyJson.toString());

        } catch (Exception e) {
        }
    }


    /**
     * 记录页面加载耗时
     *
     * @param pageTag    page tag
     * @param pageInTime page 进入时间
     */
    public static void logPagePerformance(String pageTag, long pageInTime) {

        try {

            // Unlike the API methods, no duration is computed here. Both the entry time and this
            // load time are sent, so whoever reads the trace must take the difference.
            long loadTime = CTChatLogWriteUtil.getCurTime(); // 页面加载时间

            JSONObject propertyJson = new JSONObject();
            propertyJson.put("userInfo", CTChatLogWriteUtil.logUserInfo());
            propertyJson.put("pageTag", pageTag);
            propertyJson.put("pageInTime", pageInTime);
            propertyJson.put("loadedTime", loadTime);
            CtripActionLogUtil.logTrace(" im_native_pageperformance", propertyJson.toString());

        } catch (Exception e) {
        }

    }

    /**
     * 记录tcp重连
     *
     * @param retryTime 重试次数
     * @param startTime 开始时间
     */
    public static void logTcpReconnect(int retryTime, long startTime) {
        try {
            JSONObject propertyJson = new JSONObject();
            propertyJson.put("userInfo", CTChatLogWriteUtil.logUserInfo());
            propertyJson.put("reconnectTime", CTChatLogWriteUtil.getCurTime());
            propertyJson.put("retryTime", retryTime);
            // Uses System.currentTimeMillis directly, the same clock that getCurTime wraps, so
            // reconnectTime and totalTime agree. retryTime is an attempt count, not a time.
            propertyJson.put("totalTime", System.currentTimeMillis() - startTime);
            CtripActionLogUtil.logTrace(" im_native_reconnect", propertyJson.toString());
        } catch (Exception e) {
        }
    }

    /**
     * 记录tcp，disconnect
     */
    public static void logTcpDisconnect() {

        try {

            JSONObject propertyJson = new JSONObject();
            propertyJson.put("userInfo", CTChatLogWriteUtil.logUserInfo());
            propertyJson.put("disconectTime", CTChatLogWriteUtil.getCurTime());

            CtripActionLogUtil.logTrace("im_native_disconnect", propertyJson.toString());

        } catch (Exception e) {
        }

    }

    /**
     * 记录同步耗时
     *
     * @param startTime 开始时间
     * @param syncType  同步类型
     */
    public static void logSynchronizetime(long startTime, String syncType) {
        try {
            long endtime = CTChatLogWriteUtil.getCurTime();
            // Same elapsed-time rule as logApiPerformance, with the sync type in place of an
            // interface name.
            long totaltime = endtime - startTime;
            JSONObject propertyJson = new JSONObject();
            propertyJson.put("userInfo", CTChatLogWriteUtil.logUserInfo());
            propertyJson.put("syncType", syncType);
            propertyJson.put("beginTime", startTime);
            propertyJson.put("totalTime", totaltime);

            CtripActionLogUtil.logTrace("im_native_synchronizetime", propertyJson.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Single clock source for the timestamps and durations in this class. It is wall-clock time in
     * epoch milliseconds, so a change to the device clock between start and end skews the
     * durations.
     */
    public static long getCurTime() {
        return System.currentTimeMillis();
    }

    /**
     * 获取android的SDK version(供stat日志记录使用 )
     */
    public static int getSDKVersionInt() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * 获取设备型号
     */
    public static String getDeviceModel() {
        String model = Build.MODEL;
        // Substitutes an empty string so the model key is always present; org.json's put with a
        // null value removes the key instead of storing it.
        if (model == null) {
            model = "";
        }
        return model;
    }


    /**
     * 记录用户信息日志信息
     */
    public static JSONObject logUserInfo() {
        // If any lookup or put throws, the catch returns the object holding only the fields added
        // before the failure. The result can therefore be partial, but it is non-null once
        // constructed.
        JSONObject userInfojson = null;
        try {
            userInfojson = new JSONObject();
            userInfojson.put("uid", CommonUtil.getUserId());
            userInfojson.put("network", ConnectivityUtil.getNetworkClassByType(CommonUtil.getContext()));
            userInfojson.put("system", "Android");
            userInfojson.put("systemVersion", CTChatLogWriteUtil.getSDKVersionInt());
            // Builds the whole stored login record through getLogingInfo just to read the client
            // version, so each log call performs every login-field preference lookup.
            userInfojson.put("appVersion", CommonUtil.getLogingInfo().getCver());
            userInfojson.put("model", CTChatLogWriteUtil.getDeviceModel());

        } catch (Exception e) {
        }
        return userInfojson;
    }

    public static void logExceptionMessage(Exception e, String error) {
        try {
            long curtime = CTChatLogWriteUtil.getCurTime();

            JSONObject propertyJson = new JSONObject();
            propertyJson.put("userInfo", CTChatLogWriteUtil.logUserInfo());
            propertyJson.put("optType", error);//操作类型
            // getMessage may be null, in which case org.json drops errorInfo. A null e throws
            // here, and the catch absorbs it.
            propertyJson.put("errorInfo", e.getMessage());//异常信息
            propertyJson.put("happenTime", curtime);//发生时间
            CtripActionLogUtil.logTrace(" im_native_abnormalinfo", propertyJson.toString());
        } catch (Exception e2) {

        }
    }


}
