/*
 * Static facade over the helper from CTIMHelperHolder.getEventHelper(). Each method forwards one
 * call to that helper: register and unregister subscribers, post an event either directly or on
 * the UI thread, and register, unregister or send named RN events. The helper is looked up again
 * on every call rather than cached.
 */
package ctrip.android.imlib.sdk.manager;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imbridge.callback.CTIMRNEventCallback;

import org.json.JSONObject;

public class EventBusManager {
  public static void register(Object subscriber) {
    CTIMHelperHolder.getEventHelper().register(subscriber);
  }

  public static void unregister(Object subscriber) {
    CTIMHelperHolder.getEventHelper().unregister(subscriber);
  }

  public static void postOnUiThread(Object event) {
    CTIMHelperHolder.getEventHelper().postOnUiThread(event);
  }

  public static void post(Object event) {
    CTIMHelperHolder.getEventHelper().post(event);
  }

  public static boolean registerRNEvent(Object object, String rnEventName, CTIMRNEventCallback rnEventCallback) {
    return CTIMHelperHolder.getEventHelper().registerRNEvent(object, rnEventName, rnEventCallback);
  }

  public static void unregisterRNEvent(Object object, String rnEventName) {
    CTIMHelperHolder.getEventHelper().unregisterRNEvent(object, rnEventName);
  }

  public static void sendRNEventMessage(String rnEventName, JSONObject object) {
    CTIMHelperHolder.getEventHelper().sendRNEventMsg(rnEventName, object);
  }
}
