/*
 * Carries an integer action type and the chat ID it applies to, both set once in the constructor.
 */
package ctrip.android.imkit.viewmodel.events;

public class AIChatMoreQEvent {
    public int actionType;
    public String chatId;

    public AIChatMoreQEvent(int actionType, String chatId) {
        this.actionType = actionType;
        this.chatId = chatId;
    }
}
