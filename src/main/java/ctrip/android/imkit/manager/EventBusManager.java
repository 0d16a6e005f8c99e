/*
 * Forwards registration, unregistration and event posting directly to CtripEventBus without adding
 * any logic.
 */
package ctrip.android.imkit.manager;

import ctrip.android.basebusiness.eventbus.CtripEventBus;

public class EventBusManager {

    public static void register(Object object) {
        CtripEventBus.register(object);
    }

    public static void unregister(Object object) {
        CtripEventBus.unregister(object);
    }

    /**
     * The only difference from post is which CtripEventBus method is called.
     */
    public static void postOnUiThread(Object object) {
        CtripEventBus.postOnUiThread(object);
    }

    public static void post(Object object) {
        CtripEventBus.post(object);
    }
}
