/*
 * Shows a content card with a cover image, a description and, for the video type, a play icon.
 * Tapping the card logs a trace event and opens a link. setData parses the JSON content, reads
 * "avatar", "desc", "appUrl" and "type" from its "ext" object, and stores the link in jumpUrl. The
 * click listener created in the constructor reads jumpUrl at tap time, so a tap follows the most
 * recently bound message.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 内容卡片消息，视频类型显示播放图标
 */
public class ChatUserContentCardHolder extends BaseChatUserMessageHolder<IMCustomMessage> {

    private View cardLayout;
    private ImageView ivCover, ivPlay;
    private IMTextView tvDesc;

    private JSONObject contentJson, extJson;
    /**
     * Written on every setData that has content and read only by the click listener.
     */
    private String jumpUrl;

    public ChatUserContentCardHolder(Context context, boolean self) {
        super(context, self);
        cardLayout = itemView.findViewById(R.id.content_layout);
        ivCover = itemView.findViewById(R.id.card_img);
        ivPlay = itemView.findViewById(R.id.card_video_play);
        tvDesc = itemView.findViewById(R.id.card_desc);

        // Created once per holder. It reads presenter, baseMessage, chatId and jumpUrl when the
        // tap happens instead of capturing them, so it stays correct as the holder is rebound to
        // other messages.
        cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> map = new HashMap<>();
                map.put("sessionid", presenter.getSessionId());
                map.put("messageid", baseMessage.getMessageId());
                map.put("gid", chatId);
                map.put("channel", "app");
                // Concatenating with an empty string turns the biz type into the String the map
                // needs, whatever type getBizType returns.
                map.put("bizType", presenter.getView().getBizType() + "");
                IMActionLogUtil.logTrace("c_implus_productcard", map);
                ChatH5Util.openUrl(baseContext, jumpUrl);
            }
        });
        cardLayout.setOnLongClickListener(onPopWindowLongClickListener);
        setupHolderWidth(cardLayout, true);
    }

    @Override
    public void setData(ImkitChatMessage message, IMCustomMessage messageContent) {
        super.setData(message, messageContent);
        setupHolderWidth(cardLayout, false);
        if (messageContent == null)
            return;
        // Cleared before parsing so a failed parse cannot leave the previous message's JSON in
        // place.
        contentJson = null;
        extJson = null;
        try {
            contentJson = JSONObject.parseObject(messageContent.getContent());
            // If parseObject yields null, this call throws a NullPointerException, which the catch
            // absorbs, leaving extJson null.
            extJson = contentJson.getJSONObject("ext");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Swapped for an empty object so the getString reads below return null instead of
        // throwing. The card then shows no description, hides the play icon and stores a null
        // link.
        if (extJson == null)
            extJson = new JSONObject();
        String cover = extJson.getString("avatar");
        String desc = extJson.getString("desc");
        jumpUrl = extJson.getString("appUrl");
        // The comparison ignores case, so a type of "Video" or "VIDEO" also shows the play icon.
        boolean isVideo = StringUtil.equalsIgnoreCase("video", (extJson.getString("type")));
        IMImageLoaderUtil.displayCommonImg(cover, ivCover);
        ivPlay.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        tvDesc.setText(desc);
    }

    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_content_card_right : R.layout.imkit_chat_item_content_card_left;
    }

    @Override
    protected boolean largeWidthHolder() {
        return true;
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }
}
