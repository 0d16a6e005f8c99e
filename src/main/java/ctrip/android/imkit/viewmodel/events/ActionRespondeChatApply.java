/*
 * Reports the answer to a chat application: whether it was accepted, whether the response
 * succeeded, and the chat and session IDs.
 */
package ctrip.android.imkit.viewmodel.events;

public class ActionRespondeChatApply {
    public boolean isAccept;
    public boolean success;
    public String chatId;
    public String sessionId;

    public ActionRespondeChatApply(String chatId, boolean isAccept, boolean success,String sessionId) {
        this.chatId = chatId;
        this.isAccept = isAccept;
        this.success = success;
        this.sessionId = sessionId;
    }
}
