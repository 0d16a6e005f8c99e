/*
 * Shows a room card from the "ext" object of the custom message JSON: a title, a description, an
 * image, and one button per actionList entry. The title, description and image URL are kept in
 * fields. A type "2" button sends them back as a card message through presenter.sendCardMessage,
 * together with its actionParam. A type "1" button opens actionParam as a URL. Every bind that
 * reaches the action list rebuilds the buttons.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.kit.widget.IMTextView;

public class ChatEBKRoomCardHolder extends BaseChatNoticeMessageHolder<IMCustomMessage> {

    private Context context;
    private ImageView ivRoomImg;
    private IMTextView tvRoomTitle;
    private IMTextView tvRoomDetail;
    private LinearLayout llActionLayout;
    /**
     * These three fields are overwritten on each bind and read by the button listeners at click
     * time, so a click sends the card's current values.
     */
    private String sRoomName;
    private String sRoomImg;
    private String sRoomDetail;

    public ChatEBKRoomCardHolder(Context context) {
        super(context, R.layout.imkit_chat_item_ebk_room_card);
        this.context = context;
        ivRoomImg = (ImageView) itemView.findViewById(R.id.ebk_room_img);
        tvRoomTitle = (IMTextView) itemView.findViewById(R.id.ebk_room_name);
        tvRoomDetail = (IMTextView) itemView
                .findViewById(R.id.ebk_room_detail);
        llActionLayout = (LinearLayout) itemView.findViewById(R.id.ebk_room_action);
    }

    @Override
    public void setData(ImkitChatMessage imMessage,
                        IMCustomMessage content) {
        super.setData(imMessage, content);
        // If the content or ext is missing, this returns early and the views keep the previous
        // bind's text, image and buttons.
        JSONObject obj = JSONObject.parseObject(content.getContent());
        if (obj == null) {
            return;
        }
        JSONObject ext = obj.getJSONObject("ext");
        if (ext == null) {
            return;
        }
        sRoomName = ext.getString("title");
        tvRoomTitle.setText(sRoomName);
        sRoomDetail = ext.getString("desc");
        tvRoomDetail.setText(sRoomDetail);
        sRoomImg = ext.getString("imgUrl");
        // Old buttons are cleared before the list is checked, so a card without actions never
        // shows leftover buttons.
        llActionLayout.removeAllViews();
        IMImageLoaderUtil.displayCommonImg(sRoomImg, ivRoomImg);

        // 操作按钮
        JSONArray jsonArray = ext.getJSONArray("actionList");
        // A missing or empty actionList hides the whole button row.
        if (jsonArray == null || jsonArray.size() <= 0) {
            llActionLayout.setVisibility(View.GONE);
            return;
        }
        llActionLayout.setVisibility(View.VISIBLE);
        // The full count, including entries that createActionButton skips, decides the button
        // width.
        int size = jsonArray.size();
        for (int i = 0; i < size; i++) {
            IMTextView imTextView = createActionButton(jsonArray.getJSONObject(i), size);
            if (imTextView != null) {
                llActionLayout.addView(imTextView);
            }
        }
    }

    @Override
    protected void onViewRecycled() {
        super.onViewRecycled();
    }

    /**
     * Returns null for a non-object entry. Buttons are 115dp wide when there are two or fewer and
     * 90dp otherwise, 27dp high, with 8dp side margins. For example, three buttons take 3 × (90 +
     * 16) = 318dp.
     */
    private IMTextView createActionButton(final JSONObject jsonObject, int size) {
        if (jsonObject == null) {
            return null;
        }
        int width = DensityUtils.dp2px(context, 90);
        if (size <= 2) {
            width = DensityUtils.dp2px(context, 115);
        }
        String actionBtnText = jsonObject.getString("actionButton");
        final String actionParam = jsonObject.getString("actionParam");
        final String actionType = jsonObject.getString("actionType");
        IMTextView textView = new IMTextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // Type "1" gets blue text on the stroke background. Every other type gets white text on
        // the solid background.
        if (TextUtils.equals("1", actionType)) {
            textView.setTextColor(0xFF287DFA);
            textView.setBackgroundResource(R.drawable.imkit_new_common_button_stroke);
        } else {
            textView.setTextColor(0xFFFFFFFF);
            textView.setBackgroundResource(R.drawable.imkit_new_common_button_solid);
        }
        textView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
                DensityUtils.dp2px(context, 27));
        int hm = DensityUtils.dp2px(context, 8);
        lp.setMargins(hm, 0, hm, 0);
        textView.setLayoutParams(lp);
        textView.setText(actionBtnText);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Types other than "1" and "2" are drawn, but clicking them does nothing.
                if (TextUtils.equals("1", actionType)) {
                    ChatH5Util.openUrl(context, actionParam, null);
                } else if (TextUtils.equals("2", actionType)) {
                    presenter.sendCardMessage(sRoomName, sRoomDetail, sRoomImg, actionParam, null);
                }
            }
        });
        return textView;
    }

}
