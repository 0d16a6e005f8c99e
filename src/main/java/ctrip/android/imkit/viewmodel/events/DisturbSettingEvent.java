/*
 * Carries a do-not-disturb setting: whether to block, the chat ID, and whether it is a group chat.
 */
package ctrip.android.imkit.viewmodel.events;

public class DisturbSettingEvent {
    public boolean isBlock;
    public String chatId;
    public boolean isGroupChat;

    public DisturbSettingEvent(boolean isBlock,String chatId,boolean isGroupChat) {
        this.isBlock = isBlock;
        this.chatId = chatId;
        this.isGroupChat = isGroupChat;
    }
}
