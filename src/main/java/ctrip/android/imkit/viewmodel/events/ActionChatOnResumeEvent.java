/*
 * Event object carrying only the id of the chat it refers to.
 */
package ctrip.android.imkit.viewmodel.events;

public class ActionChatOnResumeEvent {

    public String chatId;

    public ActionChatOnResumeEvent(String chatId) {
        this.chatId = chatId;
    }
}
