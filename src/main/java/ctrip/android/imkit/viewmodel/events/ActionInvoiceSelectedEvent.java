/*
 * Carries the chat ID and message ID of a selected invoice.
 */
package ctrip.android.imkit.viewmodel.events;

public class ActionInvoiceSelectedEvent {
    public String chatId;
    public String msgId;

    public ActionInvoiceSelectedEvent(String chatId, String msgId) {
        this.chatId = chatId;
        this.msgId = msgId;
    }
}
