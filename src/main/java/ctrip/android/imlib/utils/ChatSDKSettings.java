package ctrip.android.imlib.utils;

import android.content.Context;

import ctrip.android.imlib.ChatConfig;

/**
 * SDK基础配置: debug mode and the test environment the REST and XMPP hosts are picked from.
 */
public class ChatSDKSettings {
    /**
     * Set for the bastion test host; ChatRestConfig then uses the bastion REST address.
     */
    public static boolean isBaoLei = false;

    private static boolean debugMode = false;
    private static String testEnvironment = "";

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * The log switch follows the mode.
     */
    public static void setDebugMode(boolean debugMode) {
        ChatSDKSettings.debugMode = debugMode;
        LogUtils.setIsDebug(debugMode);
    }

    public static String getTestEnvironment() {
        return testEnvironment;
    }

    /**
     * The REST host of the environment; it is also stored as the XMPP host (AppEnv).
     */
    public static void setTestEnvironment(Context context, String environment) {
        testEnvironment = environment == null ? "" : environment;
        if (context != null) {
            ChatConfig.setAppEnv(context, testEnvironment);
        }
    }

    /**
     * Stores the bastion address as the XMPP host (AppEnv); the REST host stays as set.
     */
    public static void setTCPBaoLeiEnvironment(Context context, String address) {
        if (context != null) {
            ChatConfig.setAppEnv(context, address);
        }
    }
}
