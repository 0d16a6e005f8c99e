/*
 * Shows a chat bubble for a message the client cannot display, with a fixed tip text in place of
 * the message content. The constructor colors the text by bubble side, hooks the shared long-press
 * popup and caps the text width. The popup offers only delete, and the bubble reuses the plain
 * text layouts.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;

import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.Constants;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMUnSupportMessage;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.List;

/**
 * 暂不支持查看的消息显示
 */
public class ChatUserUnSupportMessageHolder extends BaseChatUserMessageHolder<IMUnSupportMessage> {

    private IMTextView messageText;

    private int holderPadding;

    public ChatUserUnSupportMessageHolder(Context itemView, boolean self) {
        super(itemView, self);
        messageText = (IMTextView) this.itemView
                .findViewById(R.id.chat_text);
        messageText.setTextColor(this.itemView
                .getResources()
                .getColor(
                        isSelf ? R.color.chat_color_ffffff
                                : R.color.imkit_new_msg_txt_main_color_left));

        messageText.setOnLongClickListener(onPopWindowLongClickListener);
        // The horizontal padding is doubled because it applies on both sides of the text, so the
        // cap below leaves room for both.
        holderPadding = itemView.getResources()
                .getDimensionPixelSize(R.dimen.imkit_new_msg_horizontal_padding) * 2;
        // The width cap is applied only when the base holder reports a positive width; otherwise
        // the text keeps its layout width.
        if (holderWidth > 0) {
            messageText.setMaxWidth(
                    holderWidth - holderPadding);
        }
    }

    @Override
    public void setData(ImkitChatMessage message,
                        IMUnSupportMessage text) {
        super.setData(message, text);
        // The message payload is ignored, so every unsupported message shows the same tip.
        messageText.setText(Constants.UNSUPPORT_MESSAGE_TIP);
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }

    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_text_right
                : R.layout.imkit_chat_item_text_left;
    }

}
