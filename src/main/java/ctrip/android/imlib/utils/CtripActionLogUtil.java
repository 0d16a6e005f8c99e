package ctrip.android.imlib.utils;

import com.ctrip.ubt.mobile.UBTMobileAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * UBT(User Behavioral Tracking) of the imlib classes outside the sdk package: codes, metrics,
 * monitors and traces go to the host's tracking agent.
 */
public class CtripActionLogUtil {

    public static void logCode(String cacheKey) {
        logCode(cacheKey, null);
    }

    public static void logCode(String cacheKey, Map properties) {
        UBTMobileAgent.getInstance().sendEvent(cacheKey, "im", "click", properties);
    }

    public static void logMetrics(String cacheKey, double value, Map properties) {
        UBTMobileAgent.getInstance().sendMetric(cacheKey, value, properties);
    }

    public static void logMonitor(String cacheKey, double value, Map properties) {
        UBTMobileAgent.getInstance().trackMonitor(cacheKey, value, properties);
    }

    /**
     * A map is traced as it is; any other value (a JSON text) under the key "data".
     */
    public static void logTrace(String traceName, Object properties) {
        Map<String, Object> data;
        if (properties instanceof Map) {
            data = (Map<String, Object>) properties;
        } else {
            data = new HashMap<>();
            data.put("data", properties);
        }
        UBTMobileAgent.getInstance().trace(traceName, data);
    }
}
