package ctrip.android.imkit.viewmodel.events;

import android.content.Context;

import ctrip.android.imlib.sdk.model.IMMessage;

/**
 * A call record was tapped to call back; context is the screen it was tapped on.
 */
public class P2PCallMessageClickEvent {
    public IMMessage message;
    public Context context;

    public P2PCallMessageClickEvent(IMMessage message, Context context) {
        this.message = message;
        this.context = context;
    }
}
