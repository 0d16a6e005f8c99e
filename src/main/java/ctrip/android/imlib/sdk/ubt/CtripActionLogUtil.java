package ctrip.android.imlib.sdk.ubt;

import java.util.HashMap;
import java.util.Map;

/**
 * UBT(User Behavioral Tracking) of the connection layer; hands on to IMActionLogUtil.
 */
public class CtripActionLogUtil {

    public static void logCode(String cacheKey) {
        IMActionLogUtil.logCode(cacheKey, null);
    }

    public static void logCode(String cacheKey, Map properties) {
        IMActionLogUtil.logCode(cacheKey, properties);
    }

    public static void logMetrics(String cacheKey, double value, Map properties) {
        IMActionLogUtil.logMetrics(cacheKey, value, properties);
    }

    public static void logMonitor(String cacheKey, double value, Map properties) {
        IMActionLogUtil.logMonitor(cacheKey, value, properties);
    }

    /**
     * A map is logged as it is; any other value is logged under the key "data".
     */
    public static void logTrace(String traceName, Object properties) {
        if (properties instanceof Map) {
            IMActionLogUtil.logTrace(traceName, (Map) properties);
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("data", properties);
            IMActionLogUtil.logTrace(traceName, map);
        }
    }
}
