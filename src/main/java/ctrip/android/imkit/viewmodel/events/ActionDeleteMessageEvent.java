/*
 * Names an SDK message to delete and the chat ID it belongs to.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.sdk.model.IMMessage;

public class ActionDeleteMessageEvent {
    public IMMessage ctChatMessage;
    public String chatId;

    public ActionDeleteMessageEvent(IMMessage ctChatMessage, String chatId) {
        this.ctChatMessage = ctChatMessage;
        this.chatId = chatId;
    }
}
