/* Stand-in for the host app's ctrip.android.bus.Bus (not part of this module): routes "host/name" calls to the BusObject registered for that host and returns its answer (null when no object is registered for the host). */
package ctrip.android.bus;

import android.content.Context;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Bus {

    private static final Map<String, BusObject> busObjects = new ConcurrentHashMap<>();

    public static void register(BusObject busObject) {
        busObjects.put(busObject.getHost().toLowerCase(Locale.ROOT), busObject);
        busObject.onBundleCreate();
    }

    public static BusObject findBusObject(String callName) {
        if (callName == null) {
            return null;
        }
        int slash = callName.indexOf('/');
        String host = slash < 0 ? callName : callName.substring(0, slash);
        return busObjects.get(host.toLowerCase(Locale.ROOT));
    }

    public static Object callData(Context context, String callName, Object... params) {
        BusObject busObject = findBusObject(callName);
        return busObject == null ? null : busObject.doDataJob(context, callName, params);
    }

    public static void asyncCallData(Context context, String callName, BusObject.AsyncCallResultListener listener, Object... params) {
        BusObject busObject = findBusObject(callName);
        if (busObject != null) {
            busObject.doAsyncDataJob(context, callName, listener, params);
        }
    }
}
