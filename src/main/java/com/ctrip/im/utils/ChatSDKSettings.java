package com.ctrip.im.utils;

import ctrip.android.imlib.sdk.utils.LogUtils;

/**
 * SDK基础配置
 */
public class ChatSDKSettings {
    /**
     * 当前是否开发者模式
     */
    private static boolean debugMode = false;
    /**
     * 是否允许WriteLog
     */
    private static boolean allowWriteLog = false;

    /**
     * 获取当前开发者模式
     *
     * @return true表示当前开发者模式
     */
    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * 设置开发者模式
     *
     * @param debugMode true标志开发者模式
     */
    public static void setDebugMode(boolean debugMode) {
        // The log switch is set together with the local flag so both always agree; assigning
        // the field directly would leave them out of step.
        ChatSDKSettings.debugMode = debugMode;
        LogUtils.setIsDebug(debugMode);
    }

    /**
     * 获取是否允许WriteLog
     *
     * @return true表示允许WriteLog
     */
    public static boolean isAllowWriteLog() {
        // This is only a stored flag; nothing in this class checks it before writing.
        return allowWriteLog;
    }

    /**
     * 设置是否允许WriteLog
     *
     * @param allowWriteLog true标志允许WriteLog
     */
    public static void setAllowWriteLog(boolean allowWriteLog) {
        ChatSDKSettings.allowWriteLog = allowWriteLog;
    }


}
