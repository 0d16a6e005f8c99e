/*
 * Pairs a custom action string with the SDK message it applies to.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.sdk.model.IMMessage;

public class ForwardCustomEvent {
    public String action;
    public IMMessage mMessage;

    public ForwardCustomEvent(String action,IMMessage message){
        this.action=action;
        this.mMessage=message;
    }
}
