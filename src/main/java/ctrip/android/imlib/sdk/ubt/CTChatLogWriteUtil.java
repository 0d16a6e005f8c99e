/*
 * Sends timing and error records of SDK calls to the trace log. Each record is a JSON object that
 * includes a snapshot of user and device data from logUserInfo. It is serialised to a string and
 * passed to CtripActionLogUtil.logTrace, which wraps that string under the key "data". Every
 * failure while building or logging is swallowed, so logging never throws to the caller.
 */
package ctrip.android.imlib.sdk.ubt;

import android.os.Build;
import android.text.TextUtils;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.login.IMLoginInfo;
import ctrip.android.imlib.sdk.utils.NetworkUtil;

import org.json.JSONObject;

/**
 * 写stat日志辅助工具: API timings and exceptions of the SDK as traces.
 */
public class CTChatLogWriteUtil {

    /**
     * 记录接口耗时; the duration is in milliseconds from startTime (getCurTime()).
     */
    public static void logApiPerformance(String interfaceName, long startTime, int state) {
        // The trace name is passed exactly as written, including its leading space;
        // logSDKApiPerformance differs only in its trace name.
        logPerformance(" im_native_apiperformance", interfaceName, startTime, state);
    }

    /**
     * 记录接口耗时 供SDK外层应用调用使用
     */
    public static void logSDKApiPerformance(String interfaceName, long startTime, int state) {
        logPerformance(" im_native_sdkapiperformance", interfaceName, startTime, state);
    }

    private static void logPerformance(String traceName, String interfaceName, long startTime, int state) {
        try {
            JSONObject propertyJson = new JSONObject();
            propertyJson.put("userInfo", logUserInfo());
            propertyJson.put("interfaceName", interfaceName);
            propertyJson.put("beginTime", startTime);
            // Measured when the log is written. For example, startTime 1000 and a current time of
            // 1250 give totalTime 250.
            propertyJson.put("totalTime", getCurTime() - startTime);
            propertyJson.put("state", state);
            // The argument is a String, not a Map, so the trace arrives as {"data": <json text>}.
            CtripActionLogUtil.logTrace(traceName, propertyJson.toString());
        } catch (Exception e) {
        }
    }

    public static long getCurTime() {
        return System.currentTimeMillis();
    }

    /**
     * 记录用户信息日志信息
     */
    public static JSONObject logUserInfo() {
        JSONObject userInfojson = new JSONObject();
        try {
            IMLoginInfo loginInfo = IMSDK.getLoginInfo();
            // When nobody is logged in, uid is "" instead of null.
            userInfojson.put("uid", loginInfo == null ? "" : loginInfo.getAccount());
            userInfojson.put("network", NetworkUtil.getNetworkClassByType(IMSDK.getContext()));
            userInfojson.put("system", "Android");
            userInfojson.put("systemVersion", Build.VERSION.SDK_INT);
            userInfojson.put("appVersion", IMSDKConfig.getChatAppVersion());
            userInfojson.put("model", Build.MODEL);
        } catch (Exception e) {
        }
        return userInfojson;
    }

    /**
     * error names the operation; several names are joined with commas.
     */
    public static void logExceptionMessage(Exception e, String... error) {
        try {
            JSONObject propertyJson = new JSONObject();
            propertyJson.put("userInfo", logUserInfo());
            // For example, ("send", "upload") becomes "send,upload"; a null array becomes "".
            propertyJson.put("optType", error == null ? "" : TextUtils.join(",", error));
            // Uses e.getMessage(); if e itself is null, the exception is caught below and nothing
            // is logged.
            propertyJson.put("errorInfo", e.getMessage());
            propertyJson.put("happenTime", getCurTime());
            CtripActionLogUtil.logTrace(" im_native_abnormalinfo", propertyJson.toString());
        } catch (Exception e2) {
        }
    }
}
