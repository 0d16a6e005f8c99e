/*
 * Supplies device identity strings that never come back null: the Android ID read through the
 * SDK's application context, and a user agent.
 */
package ctrip.android.imlib.sdk.utils;

import android.os.Build;
import android.provider.Settings;

/**
 * Device identity for request heads and the image loader.
 */
public class DeviceUtil {

    public static String getAndroidID() {
        try {
            String id = Settings.Secure.getString(BaseContextUtil.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            // A missing ID, or any failure while reading it, gives an empty string.
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        return agent != null ? agent : "Android " + Build.VERSION.RELEASE + "; " + Build.MODEL;
    }
}
