/*
 * Carries the chat ID of a has-read notice.
 */
package ctrip.android.imkit.viewmodel.events;

public class HasReadEvent {
    public String chatId;

    public HasReadEvent(String chatId) {
        this.chatId = chatId;
    }
}
