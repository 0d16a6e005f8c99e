package ctrip.android.imlib.sdk.utils;

import android.content.Context;

/**
 * Holds the application context the SDK works with; falls back to the host's
 * FoundationContextHolder before IMSDK.init has set it.
 */
public class BaseContextUtil {

    private static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context == null ? null : context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        if (appContext == null) {
            return ctrip.foundation.FoundationContextHolder.getContext();
        }
        return appContext;
    }
}
