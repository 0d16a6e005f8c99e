package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imkit.viewmodel.ImkitChatMessage;

/**
 * The user asked to be transferred to an agent from a failed-transfer notice.
 */
public class IMKitToAgentEvent {
    private String reason;
    private ImkitChatMessage originMsg;

    public IMKitToAgentEvent(String reason, ImkitChatMessage originMsg) {
        this.reason = reason;
        this.originMsg = originMsg;
    }

    public String getReason() {
        return reason;
    }

    public ImkitChatMessage getOriginMsg() {
        return originMsg;
    }
}
