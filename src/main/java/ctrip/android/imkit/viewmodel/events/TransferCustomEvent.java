package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.sdk.model.IMMessage;

/**
 * A custom system message about an agent transfer (start, cancel or result) was received.
 */
public class TransferCustomEvent {
    public String action;
    public IMMessage mMessage;

    public TransferCustomEvent(String action, IMMessage message) {
        this.action = action;
        this.mMessage = message;
    }
}
