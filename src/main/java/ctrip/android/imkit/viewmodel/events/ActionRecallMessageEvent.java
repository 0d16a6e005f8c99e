/*
 * Names a view-side chat message to recall and the chat ID it belongs to.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imkit.viewmodel.ImkitChatMessage;

public class ActionRecallMessageEvent {
    public ImkitChatMessage ctChatMessage;
    public String chatId;

    public ActionRecallMessageEvent(ImkitChatMessage ctChatMessage, String chatId) {
        this.ctChatMessage = ctChatMessage;
        this.chatId = chatId;
    }
}
