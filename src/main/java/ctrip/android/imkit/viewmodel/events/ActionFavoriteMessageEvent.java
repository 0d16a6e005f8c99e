/*
 * Names an SDK message to mark as a favorite and its chat ID.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.sdk.model.IMMessage;

public class ActionFavoriteMessageEvent {
    public IMMessage ctChatMessage;
    public String chatId;

    public ActionFavoriteMessageEvent(IMMessage ctChatMessage,String chatId){
        this.ctChatMessage=ctChatMessage;
        this.chatId = chatId;
    }
}
