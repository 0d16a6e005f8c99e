/*
 * Carries a chosen file path as a plain string.
 */
package ctrip.android.imkit.viewmodel.events;

public class ActionFileChooseEvent {
    public String path;

    public ActionFileChooseEvent(String path) {
        this.path = path;
    }
}
