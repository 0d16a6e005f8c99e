/*
 * Bundles a chat message with a robot flag, both set by the constructor and exposed as public,
 * mutable fields.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.service.CTChatMessage;

public class ForwardCustomSuccessEvent {
    public CTChatMessage mMessage;
    public boolean isRobot = false;

    public ForwardCustomSuccessEvent(boolean isRobot, CTChatMessage message) {
        this.mMessage = null;
        this.isRobot = isRobot;
        this.mMessage = message;
    }
}
