/*
 * Callback contract for reporting numeric metrics with string tags, and trace messages with extra
 * data.
 */
package ctrip.android.imlib.sdk.communication.xmpp;

import java.util.Map;

public interface UBTLogListener {

    void LogMonitor(String metric, Double value, Map<String, String> tag);

    void LogTrace(String message, Map extend);
}
