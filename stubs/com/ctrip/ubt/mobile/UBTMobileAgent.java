/* Stand-in for the host's tracking SDK com.ctrip.ubt.mobile.UBTMobileAgent (not part of this module; the tracking service is not rebuilt): every event, metric, monitor and trace is written to the Android log under the tag "UBT". */
package com.ctrip.ubt.mobile;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class UBTMobileAgent {

    private static final UBTMobileAgent instance = new UBTMobileAgent();

    public static UBTMobileAgent getInstance() {
        return instance;
    }

    private void log(String kind, String name, Object value, Map<String, ?> data) {
        Log.i("UBT", kind + " " + name + (value == null ? "" : " " + value) + (data == null ? "" : " " + data));
    }

    public void sendEvent(String name, String category, String action, Map<String, ?> data) {
        log("event(" + category + "/" + action + ")", name, null, data);
    }

    private volatile Map<String, Object> currentPage = new HashMap<>();

    public void startPageView(String pageCode, Map<String, ?> data) {
        log("pageview", pageCode, null, data);
        Map<String, Object> page = new HashMap<>();
        page.put("page", pageCode);
        currentPage = page;
    }

    /** The page of the last startPageView: {"page": pageCode}. */
    public Map getCurrentPage() {
        return new HashMap<>(currentPage);
    }

    public void sendMetric(String name, Number value, Map<String, ?> tags) {
        log("metric", name, value, tags);
    }

    public void trackMonitor(String name, Number value, Map<String, ?> tags) {
        log("monitor", name, value, tags);
    }

    public void trace(String name, Map<String, ?> data) {
        log("trace", name, null, data);
    }

    public void debugTrace(String name, Map<String, ?> data, Map<String, ?> options) {
        log("devtrace", name, null, data);
    }

    public void privateTrace(String name, Map<String, ?> data, Map<String, ?> options) {
        log("privatetrace", name, null, data);
    }
}
