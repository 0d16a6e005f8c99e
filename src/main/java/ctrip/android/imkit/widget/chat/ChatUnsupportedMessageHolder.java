/*
 * Notice row for system messages the client cannot render: every bind ignores the content and
 * shows the fixed Constants.UNSUPPORT_SYS_MESSAGE_TIP text.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;

import ctrip.android.imkit.utils.Constants;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;

public class ChatUnsupportedMessageHolder extends BaseChatNoticeMessageHolder<IMMessageContent> {

    public ChatUnsupportedMessageHolder(Context context) {
        super(context);
    }

    @Override
    public void setData(ImkitChatMessage message, IMMessageContent messageContent) {
        tvMessage.setText(Constants.UNSUPPORT_SYS_MESSAGE_TIP);
    }
}
