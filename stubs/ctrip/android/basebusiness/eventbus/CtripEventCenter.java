/* Stand-in for the host app's ctrip.android.basebusiness.eventbus.CtripEventCenter (not part of this module): named events shared with React Native pages; a message sent under a type reaches every callback registered for that type. */
package ctrip.android.basebusiness.eventbus;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CtripEventCenter {

    public interface OnInvokeResponseCallback {
        void invokeResponseCallback(String type, JSONObject dataToJS);
    }

    private static final CtripEventCenter instance = new CtripEventCenter();

    /** type -> (subscriber -> callback) */
    private final Map<String, Map<Object, OnInvokeResponseCallback>> registrations = new LinkedHashMap<>();

    public static CtripEventCenter getInstance() {
        return instance;
    }

    public synchronized boolean register(Object subscriber, String type, OnInvokeResponseCallback callback) {
        if (subscriber == null || type == null || callback == null) {
            return false;
        }
        Map<Object, OnInvokeResponseCallback> subscribers = registrations.get(type);
        if (subscribers == null) {
            subscribers = new LinkedHashMap<>();
            registrations.put(type, subscribers);
        }
        subscribers.put(subscriber, callback);
        return true;
    }

    public synchronized void unregister(Object subscriber, String type) {
        Map<Object, OnInvokeResponseCallback> subscribers = registrations.get(type);
        if (subscribers != null) {
            subscribers.remove(subscriber);
        }
    }

    public void sendMessage(String type, JSONObject data) {
        List<OnInvokeResponseCallback> callbacks;
        synchronized (this) {
            Map<Object, OnInvokeResponseCallback> subscribers = registrations.get(type);
            callbacks = subscribers == null ? new ArrayList<OnInvokeResponseCallback>() : new ArrayList<>(subscribers.values());
        }
        for (OnInvokeResponseCallback callback : callbacks) {
            callback.invokeResponseCallback(type, data);
        }
    }
}
