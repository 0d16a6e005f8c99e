/* Stand-in for the host app's ctrip.foundation.util.UBTLogUtil (not part of this module): the app's tracking calls, handed on to the UBTMobileAgent stand-in. */
package ctrip.foundation.util;

import com.ctrip.ubt.mobile.UBTMobileAgent;

import java.util.Map;

public class UBTLogUtil {

    public static void logAction(String action, Map<String, ?> data) {
        UBTMobileAgent.getInstance().sendEvent(action, "control", "click", data);
    }

    public static void logMetric(String name, Number value, Map<String, ?> tags) {
        UBTMobileAgent.getInstance().sendMetric(name, value, tags);
    }

    public static void logTrace(String name, Map<String, ?> data) {
        UBTMobileAgent.getInstance().trace(name, data);
    }

    public static void logDevTrace(String name, Map<String, ?> data) {
        UBTMobileAgent.getInstance().debugTrace(name, data, null);
    }
}
