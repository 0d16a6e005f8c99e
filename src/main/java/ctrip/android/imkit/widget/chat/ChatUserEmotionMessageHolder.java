/*
 * Shows a custom message as an animated emotion. Each bind sets a default image first. If the ext
 * object names both an emotion and its type, a GifEmotionItemInfo is built and its GIF URL is
 * loaded into the view. A tap goes to the base handler, and a long press offers only deletion.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.widget.IMGifImageView;
import ctrip.android.imkit.widget.emoji.GifEmotionItemInfo;
import ctrip.android.imlib.sdk.model.IMCustomMessage;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ChatUserEmotionMessageHolder extends BaseChatUserMessageHolder<IMCustomMessage> {

    private IMGifImageView emotionImageView;
    
    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_emoji_right : R.layout.imkit_chat_item_emoji_left;
    }

    public ChatUserEmotionMessageHolder(Context context, boolean isSelf) {
        super(context, isSelf);
        emotionImageView = itemView.findViewById(R.id.chat_emoji_img);
        emotionImageView.setOnClickListener(this);
        emotionImageView.setOnLongClickListener(onPopWindowLongClickListener);
    }

    @Override
    public void setData(ImkitChatMessage msg,IMCustomMessage message) {
        super.setData(msg,message);
        try {
            // The reset comes first so a reused holder never keeps the previous message's GIF when
            // the new message lacks emotion data or fails to parse.
            emotionImageView.setImageDrawable(emotionImageView.getContext().getResources().getDrawable(R.drawable.imkit_image_default));
            JSONObject obj = new JSONObject(message.getContent());
            JSONObject extObj = obj.optJSONObject("ext");
            if (extObj != null) {
                /*** 上层动画信息*/
                String emotionName = extObj.optString("emotionName");
                String emotionType = extObj.optString("emotionType");
                String emotionDes = extObj.optString("emotionDes");

                // Only the name and type must be non-empty. The description may be empty and is
                // passed along as is.
                if (!TextUtils.isEmpty(emotionName) && !TextUtils.isEmpty(emotionType)) {
                    GifEmotionItemInfo gifEmotionItemInfo = new GifEmotionItemInfo(emotionName, emotionDes, emotionType);
                    IMImageLoaderUtil.displayGifImage(gifEmotionItemInfo.getGifUrl(), emotionImageView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }
}
