/*
 * Carries no data; its type alone signals the app logout.
 */
package ctrip.android.imkit.viewmodel.events;

/**
 * APP 登出时候的事件
 */
public class ActionAPPLogout {

    public ActionAPPLogout() {
    }
}
