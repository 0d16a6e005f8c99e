/*
 * Abstract logging sink keyed by id with attribute maps; metrics and monitor calls add a Double
 * value, and private traces take only string values.
 */
package ctrip.android.imbridge.helper;

import java.util.Map;

public abstract class CTIMUBTHelper {

    public abstract void logTrace(String id, Map<String, ?> map);

    public abstract void logDevTrace(String id, Map<String, ?> map);

    public abstract void logPrivateTrace(String id, Map<String, String> map);

    public abstract void logMetrics(String id, Double value, Map<String, ?> map);

    public abstract void logMonitor(String id, Double value, Map<String, ?> map);

    public abstract void logCode(String code, Map<String, Object> map);
}
