package ctrip.android.imkit.utils;

import android.util.Log;

import ctrip.android.imlib.sdk.utils.LogUtils;

/**
 * The UI kit's name for the IM library's log helper; the static d/e/w/v/i calls go to LogUtils.
 * A message with a Throwable is logged with the throwable's stack trace.
 */
public class LogUtil extends LogUtils {

    public static void d(String msg, Throwable tr) {
        d(msg + "\n" + Log.getStackTraceString(tr));
    }

    public static void e(String msg, Throwable tr) {
        e(msg + "\n" + Log.getStackTraceString(tr));
    }
}
