/*
 * Forwards the IM bridge's analytics calls one-to-one to the host app's UBT logging utilities.
 * Monitor events go through the private-log utility, and private traces go straight to the mobile
 * agent.
 */
package ctrip.android.chat.helper.ubt;

import com.ctrip.ubt.mobile.UBTMobileAgent;

import ctrip.android.imbridge.helper.CTIMUBTHelper;
import ctrip.foundation.util.UBTLogPrivateUtil;
import ctrip.foundation.util.UBTLogUtil;

import java.util.Map;

public class UbtHelper extends CTIMUBTHelper {
    @Override
    public void logCode(String action, Map<String, Object> tags) {
        UBTLogUtil.logAction(action, tags);
    }

    @Override
    public void logMetrics(String action, Double value, Map<String, ?> options) {
        UBTLogUtil.logMetric(action, value, options);
    }

    @Override
    public void logMonitor(String name, Double value, Map<String, ?> tags) {
        UBTLogPrivateUtil.logMonitor(name, value, tags);
    }

    @Override
    public void logTrace(String key, Map<String, ?> value) {
        UBTLogUtil.logTrace(key, value);
    }

    @Override
    public void logDevTrace(String key, Map<String, ?> value) {
        UBTLogUtil.logDevTrace(key, value);
    }

    @Override
    public void logPrivateTrace(String eventName, Map<String, String> data) {
        // Exceptions from the agent are caught and dropped so that a failed private trace does not
        // reach the caller. The third argument is passed as null.
        try {
            UBTMobileAgent.getInstance().privateTrace(eventName,data, null);
        } catch (Exception ignore) {}
    }
}
