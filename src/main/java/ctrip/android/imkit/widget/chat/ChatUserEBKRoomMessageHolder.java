/*
 * Shows a custom message's ext product as a card with a name, a detail line and an image. Tapping
 * the card opens the product's action URL, and a long press offers only deletion.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.List;

public class ChatUserEBKRoomMessageHolder extends BaseChatUserMessageHolder<IMCustomMessage> {

    private Context context;
    private View vRoomLayout;
    private View vRoomDesc;
    private IMTextView tvRoomTitle;
    private IMTextView tvRoomDetail;
    private ImageView ivRoomImg;


    private String sRoomName;
    private String sRoomDetail;
    private String sRoomImg;
    private String sRoomUrl;

    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_ebk_room_right : R.layout.imkit_chat_item_ebk_room_left;
    }

    public ChatUserEBKRoomMessageHolder(Context context, boolean isSelf) {
        super(context, isSelf);
        this.context = context;
        vRoomLayout = itemView.findViewById(R.id.ebk_room_layout);
        vRoomDesc = itemView.findViewById(R.id.ebk_room_desc);
        // The cast assumes the description sits in a LinearLayout. The 10dp left margin is written
        // into the existing params object before the first layout, so no extra layout call is
        // made.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vRoomDesc.getLayoutParams();
        if(layoutParams != null) {
            layoutParams.leftMargin = DensityUtils.dp2px(context, 10);
        }
        tvRoomTitle = itemView.findViewById(R.id.ebk_room_name);
        tvRoomDetail = itemView.findViewById(R.id.ebk_room_detail);
        ivRoomImg = itemView.findViewById(R.id.ebk_room_img);
        vRoomLayout.setOnClickListener(this);
        vRoomLayout.setOnLongClickListener(onPopWindowLongClickListener);
    }


    @Override
    public void setData(ImkitChatMessage msg, IMCustomMessage baseMessageContent) {
        super.setData(msg,baseMessageContent);

        if(baseMessageContent != null){
            JSONObject roomObj = JSONObject.parseObject(baseMessageContent.getContent());
            if(roomObj != null){
                JSONObject extJson = roomObj.getJSONObject("ext");
                // A missing ext becomes an empty object, so every string below reads as null and
                // the views are cleared rather than keeping the previous message's values.
                if (extJson == null) {
                    extJson = new JSONObject();
                }
                sRoomName = extJson.getString("prodTitle");
                sRoomDetail = extJson.getString("prodDesc");
                sRoomImg = extJson.getString("prodImg");
                sRoomUrl = extJson.getString("prodActionUrl");

                tvRoomTitle.setText(sRoomName);
                tvRoomDetail.setText(sRoomDetail);
                IMImageLoaderUtil.displayCommonImg(sRoomImg, ivRoomImg);

            }
        }
    }

    @Override
    public void onClick(View view) {
        // sRoomUrl comes from the last bind and is null when that message had no ext or no
        // "prodActionUrl". Opening the URL happens before the base click handling.
        ChatH5Util.openUrl(context, sRoomUrl, null);
        super.onClick(view);
    }


    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        // Only deletion is offered in the long-press menu.
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }
}
