/*
 * A base holder with one success flag, which stays false until set, since no constructor assigns
 * it.
 */
package ctrip.android.imkit.viewmodel.events;

public class BaseRequestEvent {
    public boolean success;
}
