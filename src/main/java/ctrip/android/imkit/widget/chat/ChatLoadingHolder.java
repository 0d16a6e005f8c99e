/*
 * Holds the loading row in the chat list. It only inflates the loading layout, and setData does
 * nothing because the row shows no message data.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.view.LayoutInflater;

import ctrip.android.imkit.R;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;

/**
 * Loading item
 */
public class ChatLoadingHolder extends BaseChatHolder<IMMessageContent> {
    public ChatLoadingHolder(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.imkit_chat_item_loading, null));
    }

    @Override
    public void setData(ImkitChatMessage imMessage, IMMessageContent content) {

    }
}
