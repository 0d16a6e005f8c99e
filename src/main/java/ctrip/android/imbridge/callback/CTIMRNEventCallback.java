package ctrip.android.imbridge.callback;

import org.json.JSONObject;

/**
 * Callback for react-native event
 */
public interface CTIMRNEventCallback {
    /**
     * Invoke response callback by react-native
     * @param callbackName response callback name
     * @param params event params
     */
    void invokeResponseCallback(String callbackName, JSONObject params);
}
