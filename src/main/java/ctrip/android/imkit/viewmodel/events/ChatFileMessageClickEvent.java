/*
 * Carries a view-side file message and an isSelf flag; the constructor's ctChatMessage argument is
 * stored as mImkitChatMessage.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imkit.viewmodel.ImkitChatMessage;

/**
 * 聊天文件点击打开界面
 */
public class ChatFileMessageClickEvent {
    public ImkitChatMessage mImkitChatMessage;
    public boolean isSelf;

    public ChatFileMessageClickEvent(ImkitChatMessage ctChatMessage, boolean isSelf) {
        this.mImkitChatMessage = ctChatMessage;
        this.isSelf = isSelf;
    }

}
