/*
 * Names a view-side chat message to forward and the chat ID it came from, both set once at
 * construction.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imkit.viewmodel.ImkitChatMessage;

public class ActionForwardMessageEvent {
    public ImkitChatMessage ctChatMessage;
    public String chatId;


    public ActionForwardMessageEvent(ImkitChatMessage ctChatMessage, String chatId) {
        this.ctChatMessage = ctChatMessage;
        this.chatId = chatId;
    }
}
