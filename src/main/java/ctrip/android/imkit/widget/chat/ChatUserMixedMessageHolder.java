/*
 * Shows a card message with a title, a description and an image, in a content box sized to
 * holderWidth in the same way as the other user holders. A tap on the content box opens the card's
 * click URL through ChatH5Util and then logs an action. A tap on the image posts a
 * CardMessageAvatarClickEvent instead. Long-presses on the content box open the pop-up menu
 * offering forward and delete. Any other click falls through to the base handler.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.CardMessageAvatarClickEvent;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatUserMixedMessageHolder extends BaseChatUserMessageHolder<IMCardMessage> {

    private ImageView ivCardImage;
    private IMTextView tvTitle;
    private IMTextView tvContent;
    private Context mContext;
    /**
     * Set on every setData. Both click branches read it, so they act on the card from the latest
     * bind.
     */
    private IMCardMessage messageContent;
    private View content;

    public ChatUserMixedMessageHolder(Context context, boolean isSelf) {

        super(context, isSelf);
        // Kept so that setData can compute holderWidth from the construction context.
        mContext = context;
        tvTitle = itemView.findViewById(R.id.chat_mix_msg_title);
        ivCardImage = itemView.findViewById(R.id.chat_message_miximage);
        tvContent = itemView.findViewById(R.id.chat_mix_msg_desc);
        content = itemView.findViewById(R.id.content);
        // The holder is the click listener for both the content box and the image, and onClick
        // dispatches on which view was tapped.
        content.setOnClickListener(this);
        ivCardImage.setOnClickListener(this);
        content.setOnLongClickListener(onPopWindowLongClickListener);
        if (holderWidth > 0) {
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            lp.width = holderWidth;
            content.setLayoutParams(lp);
        }
    }

    @Override
    public void setData(ImkitChatMessage message, IMCardMessage tag) {
        super.setData(message, tag);
        messageContent = tag;
        // A zero holderWidth is computed on first bind and applied only if positive. Otherwise a
        // configuration change reapplies the existing positive width.
        if (holderWidth == 0) {
            holderWidth = generateMaxHolderWidth(mContext);
            if (holderWidth > 0) {
                ViewGroup.LayoutParams lp = content.getLayoutParams();
                lp.width = holderWidth;
                content.setLayoutParams(lp);
            }
        } else if (configurationChanged && holderWidth > 0) {
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            lp.width = holderWidth;
            content.setLayoutParams(lp);
        }
        tvTitle.setText(tag.getTitle());
        tvContent.setText(tag.getContent());
        // The image is loaded last, after the text fields are filled from the same card.
        IMImageLoaderUtil.displayCommonImg(tag.getImageUrl(), ivCardImage);
    }

    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_mix_right : R.layout.imkit_chat_item_mix_left;
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(ChatMessageManager.PopActions.FORWARD, ChatMessageManager.PopActions.DELETE);
    }

    @Override
    public void onClick(View v) {
        if (content == v) {
            // The URL is opened with the item view's context rather than the stored one, and
            // logging follows the navigation call.
            ChatH5Util.openUrl(itemView.getContext(), messageContent.getClickUrl(), null);
            logActionForClick();
        } else if (v == ivCardImage) {
            // Image taps only post the event and are not logged.
            EventBusManager.post(new CardMessageAvatarClickEvent(messageContent));
        } else
            super.onClick(v);
    }

    /**
     * Logs the message id, or an empty string when baseMessage is null, together with whether the
     * chat is a group chat.
     */
    private void logActionForClick() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("msgId", baseMessage == null ? "" : baseMessage.getMessageId());
        params.put("chatType", isGroupChat ? "groupchat" : "chat");
        IMActionLogUtil.logCode("c_im_message_card", params);
    }
}
