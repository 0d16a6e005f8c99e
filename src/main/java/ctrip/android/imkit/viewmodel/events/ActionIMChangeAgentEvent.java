/*
 * Reports an agent change; the constructor sets only sendAIDirect.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imkit.viewmodel.ImkitChatMessage;

public class ActionIMChangeAgentEvent {

    public ImkitChatMessage imkitChatMessage;

    public boolean sendAIDirect = false;

    public String failedReason;


    /**
     * imkitChatMessage and failedReason stay null until a caller assigns them.
     */
    public ActionIMChangeAgentEvent(boolean sendAIDirect) {
        this.sendAIDirect = sendAIDirect;
    }
}
