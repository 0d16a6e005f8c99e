/*
 * Carries a chat ID and a dislike reason, which the constructor stores as robotReason.
 */
package ctrip.android.imkit.viewmodel.events;

public class ActionQAUnlikeEvent {
    public String chatId;
    public String robotReason;

    public ActionQAUnlikeEvent(String chatId,String reason) {
        this.chatId = chatId;
        robotReason = reason;
    }
}
