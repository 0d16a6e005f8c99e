package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.sdk.model.IMMessage;

/**
 * A custom system message with an action was tapped.
 */
public class SystemCustomMessageClickEvent {
    public String action;
    public IMMessage message;

    public SystemCustomMessageClickEvent(String action, IMMessage message) {
        this.action = action;
        this.message = message;
    }
}
