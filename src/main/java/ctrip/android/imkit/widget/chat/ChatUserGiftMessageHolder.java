/*
 * Shows a gift message, with the title taken from the top-level "title" and the image from ext
 * "image". The text width is capped so the text, the image and the padding fit within holderWidth.
 * A long press anywhere on the item offers only deletion.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.List;

public class ChatUserGiftMessageHolder extends BaseChatUserMessageHolder<IMCustomMessage> {

    private IMTextView giftText;
    private ImageView giftImg;
    private int holderPadding;

    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_gift_right : R.layout.imkit_chat_item_gift_left;
    }

    public ChatUserGiftMessageHolder(Context context, boolean isSelf) {
        super(context, isSelf);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.imkit_new_msg_horizontal_padding);
        int SIZE_GIFT_IMG = DensityUtils.dp2px(context, 65);
        // This is two horizontal paddings plus the 65dp image. For example, 24px padding and a
        // 130px image give 178px, so a holderWidth of 600 caps the text at 422px.
        holderPadding = padding*2+SIZE_GIFT_IMG;

        giftText = itemView.findViewById(R.id.gift_text);
        giftImg = itemView.findViewById(R.id.gift_img);
        itemView.setOnLongClickListener(onPopWindowLongClickListener);
    }

    @Override
    public void setData(ImkitChatMessage msg, IMCustomMessage message) {
        super.setData(msg, message);

        // When holderWidth is 0, no cap is set and the text keeps any cap from an earlier bind.
        if (holderWidth > 0) {
            this.giftText.setMaxWidth(holderWidth - holderPadding);
        }
        if(message != null){
            JSONObject contentObj = JSON.parseObject(message.getContent());
            if(contentObj !=null){
                String title = contentObj.getString("title");
                this.giftText.setText(title);
                JSONObject extJson = contentObj.getJSONObject("ext");
                // A missing ext passes a null URL to the image loader.
                String imgUrl = extJson != null ? extJson.getString("image") : null;
                IMImageLoaderUtil.displayCommonImg(imgUrl, giftImg);
            }
        }
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }
}
