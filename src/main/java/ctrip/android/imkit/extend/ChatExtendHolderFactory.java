/*
 * Callback that builds the chat holder for a given message content class, told by a flag whether
 * the holder is for the sender side.
 */
package ctrip.android.imkit.extend;

import ctrip.android.imkit.widget.chat.BaseChatHolder;
import ctrip.android.imlib.sdk.model.IMMessageContent;

public interface ChatExtendHolderFactory<T extends IMMessageContent> {

    BaseChatHolder getItemHolder(Class<T> msg, boolean isSenderViewHolder);
}
