/*
 * Holder for messages of a type no other holder handles: it reuses the notice layout but hides the
 * message text on every bind, so the row shows no text.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.view.View;

import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;

public class ChatUnknownMessageHolder extends BaseChatNoticeMessageHolder {

    public ChatUnknownMessageHolder(Context context) {
        super(context);
    }

    @Override
    public void setData(ImkitChatMessage message, IMMessageContent messageContent) {
        tvMessage.setVisibility(View.GONE);
    }
}
