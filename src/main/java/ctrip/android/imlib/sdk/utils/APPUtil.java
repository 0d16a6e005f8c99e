package ctrip.android.imlib.sdk.utils;

import android.content.Context;

import ctrip.android.imlib.sdk.config.IMSDKConfig;

/**
 * Which app hosts the SDK, and its version.
 */
public class APPUtil {

    public static boolean isMainAPP() {
        return IMSDKConfig.isMainApp();
    }

    public static boolean isIBUAPP() {
        return IMSDKConfig.isIBUApp();
    }

    /**
     * Key prefix of the international app's privacy-compliant fields; empty in the main app.
     */
    public static String getGDPRPrefix() {
        return isIBUAPP() ? "gdpr_" : "";
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
