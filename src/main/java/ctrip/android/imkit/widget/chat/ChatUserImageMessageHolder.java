/*
 * Shows an image chat message as a thumbnail sized from the message's thumbnail dimensions, and
 * reports taps on it. The constructor sends long-presses to the inherited pop-up listener. A tap
 * logs an action and then posts an ImageMessageClickEvent. setData sizes the view, loads the
 * thumbnail and stores the message last, so the tap handler always reads the message from the
 * latest bind. The pop-up menu offers copy, forward and delete.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.ImageMessageClickEvent;
import ctrip.android.imkit.widget.OverlayImageView;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatUserImageMessageHolder extends BaseChatUserMessageHolder<IMImageMessage> {
    private OverlayImageView ivImage;
    private IMMessage message;

    public ChatUserImageMessageHolder(Context context, boolean isSelf) {
        super(context, isSelf);
        ivImage = itemView.findViewById(R.id.chat_message_image);
        ivImage.setOnLongClickListener(onPopWindowLongClickListener);
        ivImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Map<String, Object> params = new HashMap<String, Object>();
                // Before the first setData the stored message is null, so an empty string is
                // logged as the id.
                params.put("msgId", message == null ? "" : message.getMessageId());
                params.put("chatType", isGroupChat ? "groupchat" : "chat");
                IMActionLogUtil.logCode("c_im_message_image", params);
                // The event carries the tapped view along with the message, which is null if no
                // bind has happened yet.
                EventBusManager.post(new ImageMessageClickEvent(message, v));
            }
        });
    }

    @Override
    public void setData(ImkitChatMessage msg, IMImageMessage tag) {

        // These thumbnail dimensions feed both the overlay view's length and the layout size set
        // after super.setData.
        int width = tag.getThumbWidth();
        int height = tag.getThumbHeight();
        ivImage.setImageLength(width, height);
        super.setData(msg, tag);
        // If either dimension is zero or negative, the layout params are left alone, so a reused
        // holder keeps the previous message's size.
        if (width > 0 && height > 0) {
            ViewGroup.LayoutParams lp = ivImage.getLayoutParams();
            lp.width = width;
            lp.height = height;
            ivImage.setLayoutParams(lp);
        }
        // The URL is resolved from the message's local path, remote URL and thumbnail URL, plus
        // the sender id.
        String thumbnailUrl = Utils.getImageMessageThumbUrl(tag.getImagePath(), tag.getImageUrl(), tag.getImagePath(),
                tag.getThumbUrl(), msg.getSenderJId());
        IMImageLoaderUtil.displayCommonImg(thumbnailUrl, ivImage);
        // This is stored only after loading, so a tap during this bind still reports the previous
        // message.
        this.message = msg;
    }

    @Override
    protected int contentResId() {
        // isSelf selects which of the two layouts is inflated for this holder.
        return isSelf ? R.layout.imkit_chat_item_image_right : R.layout.imkit_chat_item_image_left;
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(ChatMessageManager.PopActions.COPY, ChatMessageManager.PopActions.FORWARD,
                ChatMessageManager.PopActions.DELETE);
    }
}
