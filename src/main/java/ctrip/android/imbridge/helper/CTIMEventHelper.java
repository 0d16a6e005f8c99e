/*
 * Abstract event bridge where subscribers register and unregister, events are posted directly or
 * through postOnUiThread, and named React Native events map to callbacks.
 */
package ctrip.android.imbridge.helper;

import ctrip.android.imbridge.callback.CTIMRNEventCallback;

import org.json.JSONObject;

public abstract class CTIMEventHelper {
    public abstract void register(Object subscriber);

    public abstract void unregister(Object subscriber);

    public abstract void post(Object event);

    public abstract void postOnUiThread(Object event);

    /**
     * Returns a boolean outcome; unregisterRNEvent takes the same target and event name pair.
     */
    public abstract boolean registerRNEvent(Object objectTarget, String eventName, CTIMRNEventCallback callback);

    public abstract void unregisterRNEvent(Object objectTarget, String eventName);

    public abstract void sendRNEventMsg(String eventName, JSONObject params);
}
