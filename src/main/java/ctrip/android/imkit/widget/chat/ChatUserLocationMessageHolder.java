/*
 * Shows a location message as a thumbnail image with a place label in a box whose width is forced
 * to holderWidth. The constructor applies holderWidth if it is already known. setData computes it
 * on a holder's first bind while it is zero, and reapplies it after a configuration change. A tap
 * on the image logs an action and posts a LocationImageClickEvent with the bound location payload.
 * Other clicks fall through to the base handler.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.LocationImageClickEvent;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMLocationMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatUserLocationMessageHolder extends BaseChatUserMessageHolder<IMLocationMessage> {

    private ImageView ivLocation;
    private IMTextView tvAddress;
    private View content;
    /**
     * Holds the payload from the latest bind and is null until then. It is what the click event
     * carries.
     */
    private IMLocationMessage messageContent;

    public ChatUserLocationMessageHolder(Context context, boolean isSelf) {

        super(context, isSelf);
        ivLocation = itemView.findViewById(R.id.chat_location_image);
        tvAddress = itemView.findViewById(R.id.chat_location_address);
        content = itemView.findViewById(R.id.location_layout);
        // The holder itself listens for clicks, and onClick tells the image apart by view
        // identity.
        ivLocation.setOnClickListener(this);
        ivLocation.setOnLongClickListener(onPopWindowLongClickListener);
        // A zero holderWidth means it has not been computed yet. Sizing then waits for setData.
        if (holderWidth > 0) {
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            lp.width = holderWidth;
            content.setLayoutParams(lp);
        }
    }

    @Override
    public void setData(ImkitChatMessage message, IMLocationMessage tag) {
        super.setData(message, tag);
        this.messageContent = tag;

        // The width is applied only when the computed value is positive. A zero result keeps the
        // layout's own width, and the computation runs again on the next bind.
        if (holderWidth == 0) {
            holderWidth = generateMaxHolderWidth(baseContext);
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

        IMImageLoaderUtil.displayCommonImg(tag.getThumburl(), ivLocation);
        displayAddress(tag);
    }

    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_location_right : R.layout.imkit_chat_item_location_left;
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(ChatMessageManager.PopActions.FORWARD, ChatMessageManager.PopActions.DELETE);
    }

    @Override
    public void onClick(View v) {
        if (v == ivLocation) {
            Map<String, Object> params = new HashMap<String, Object>();
            // The message id comes from the inherited baseMessage, with an empty string when it is
            // null.
            params.put("msgId", baseMessage == null ? "" : baseMessage.getMessageId());
            params.put("chatType", isGroupChat ? "groupchat" : "chat");
            IMActionLogUtil.logCode("c_im_message_location", params);
            EventBusManager.post(new LocationImageClickEvent(messageContent));
        } else
            super.onClick(v);
    }

    /**
     * The label prefers the place name and falls back to the address. For example, an empty name
     * with an address "Main St 5" shows "Main St 5".
     */
    private void displayAddress(IMLocationMessage tag) {
        String title = tag.getPoiname();
        if (TextUtils.isEmpty(title))
            title = tag.getAddress();
        // INVISIBLE rather than GONE, so the label keeps its space when both fields are empty.
        if (TextUtils.isEmpty(title))
            tvAddress.setVisibility(View.INVISIBLE);
        else {
            tvAddress.setVisibility(View.VISIBLE);
            tvAddress.setText(title);
        }
    }
}
