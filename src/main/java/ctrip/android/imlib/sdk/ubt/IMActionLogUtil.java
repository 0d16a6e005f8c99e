/*
 * Routes every logging call to the CTIMUBTHelper held by CTIMHelperHolder, looking it up anew on
 * each call. Each public method wraps the call in a try block that discards any Exception,
 * including one raised while getting the helper. The one-argument overloads pass a null map.
 */
package ctrip.android.imlib.sdk.ubt;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imbridge.helper.CTIMUBTHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's user-behaviour logging; every call hands on to the app's CTIMUBTHelper. A failing
 * logger never reaches the caller.
 */
public class IMActionLogUtil {

    private static CTIMUBTHelper helper() {
        // Looked up on every call, so a helper registered after the class loads is still used.
        return CTIMHelperHolder.getUbtHelper();
    }

    public static void logCode(String code) {
        logCode(code, null);
    }

    @SuppressWarnings("unchecked")
    public static void logCode(String code, Map map) {
        try {
            // logCode alone replaces a null map with an empty HashMap; the other methods pass null
            // through to the helper.
            helper().logCode(code, map == null ? new HashMap<String, Object>() : (Map<String, Object>) map);
        } catch (Exception e) {
        }
    }

    public static void logTrace(String id) {
        // Passes a null map unchanged to the helper.
        logTrace(id, null);
    }

    public static void logTrace(String id, Map map) {
        try {
            helper().logTrace(id, map);
        } catch (Exception e) {
        }
    }

    public static void logDevTrace(String id, Map map) {
        try {
            helper().logDevTrace(id, map);
        } catch (Exception e) {
        }
    }

    /**
     * A trace of the trip app; logged as a plain trace.
     */
    public static void logTripTrace(String id, Map map) {
        // Same as logTrace; there is no separate trip path.
        logTrace(id, map);
    }

    public static void logMetrics(String id, double value, Map map) {
        try {
            helper().logMetrics(id, value, map);
        } catch (Exception e) {
        }
    }

    public static void logMonitor(String id, double value, Map map) {
        try {
            helper().logMonitor(id, value, map);
        } catch (Exception e) {
        }
    }
}
