/*
 * Shows a remind message as a text bubble, reusing the left and right text layouts. The text is
 * white on the holder's own side and uses the left-side main text color otherwise. Long-pressing
 * the text opens a menu with copy, forward and delete.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;

import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.URLUtils;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMRemindMessage;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.List;

public class ChatUserRemindMessageHolder extends BaseChatUserMessageHolder<IMRemindMessage> {

    IMTextView messageText;

    public ChatUserRemindMessageHolder(Context con, boolean isSelf) {
        super(con, isSelf);
        messageText = (IMTextView) itemView.findViewById(R.id.chat_text);
        // The long-click listener is inherited and attached to the text view itself, so the menu
        // opens from a press on the message text.
        messageText.setOnLongClickListener(onPopWindowLongClickListener);
    }

    @Override
    public void setData(ImkitChatMessage baseMessage, IMRemindMessage messageContent) {
        super.setData(baseMessage, messageContent);
        // The message id, local id and a flag that is true only for messages from the other side
        // are passed along with the text.
        URLUtils.changeHttpOrTelURLView(messageText, messageContent.getContent(), baseMessage.getMessageId(), baseMessage.getLocalId(), !isSelf);
        messageText.setTextColor(itemView.getResources().getColor(isSelf ? R.color.chat_color_ffffff : R.color.imkit_new_msg_txt_main_color_left));
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(ChatMessageManager.PopActions.COPY, ChatMessageManager.PopActions.FORWARD, ChatMessageManager.PopActions.DELETE);
    }

    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_text_right : R.layout.imkit_chat_item_text_left;
    }

    @Override
    public boolean shouldTranslate() {
        return true;
    }
}
