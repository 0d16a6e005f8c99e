/*
 * Shows a plain system message by placing its content text in the base holder's message text view,
 * using the base constructor's default layout.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;

import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMSystemMessage;

public class ChatSysMessageHolder extends BaseChatNoticeMessageHolder<IMSystemMessage> {

    public ChatSysMessageHolder(Context context) {
        super(context);
    }

    @Override
    public void setData(ImkitChatMessage chatMessage, IMSystemMessage message) {
        tvMessage.setText(message.getContent());
    }
}
