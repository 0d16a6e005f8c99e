/*
 * Carries no data; its type alone requests a rate mode.
 */
package ctrip.android.imkit.viewmodel.events;

public class ActionRequestRateMode {
    public ActionRequestRateMode(){

    }
}
