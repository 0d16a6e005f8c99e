/*
 * Turns a custom chat message whose JSON content holds an "ext" object into a product card with an
 * image, an optional title, two descriptions and up to two action buttons. setData parses the
 * content with fastjson and logs a trace event the first time the presenter's view sees the
 * message. It then fills the text views and rebuilds the button row from "btnList". Each button
 * opens its own app URL and logs a click trace. The logging runs on a network thread, and a long
 * press offers only deletion.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatUserEBKDetailHolder extends BaseChatUserMessageHolder<IMCustomMessage> {

    private View holderView;
    private View divider;
    private ImageView ivRoomImg;
    private IMTextView tvTitle;
    private IMTextView tvDesc;
    private IMTextView tvRoomTitle;
    private IMTextView tvRoomDesc;
    private Context mContext;
    private LinearLayout llBTN;

    /**
     * These hold the values of the last bind that had an ext object and are overwritten by each
     * such bind.
     */
    private String img;
    private String detailTitle;
    private String detailDesc;
    private String detailRoomTitle;
    private String detailRoomDesc;

    @Override
    protected int contentResId() {
        // The layout depends on the side: isSelf picks the right-aligned variant and otherwise the
        // left one.
        return isSelf ? R.layout.imkit_chat_item_ebk_detail_right : R.layout.imkit_chat_item_ebk_detail_left;
    }

    public ChatUserEBKDetailHolder(Context context, boolean isSelf) {
        super(context, isSelf);
        mContext = context;
        holderView = itemView.findViewById(R.id.ebk_detail_layout);
        divider = itemView.findViewById(R.id.detail_divider);
        ivRoomImg = itemView.findViewById(R.id.detail_room_img);
        tvTitle = itemView.findViewById(R.id.detail_title);
        tvDesc = itemView.findViewById(R.id.detail_desc);
        tvRoomTitle = itemView.findViewById(R.id.detail_room_title);
        tvRoomDesc = itemView.findViewById(R.id.detail_room_desc);
        llBTN = itemView.findViewById(R.id.btn_layout);
        // A long press on the card body opens the pop window, while the buttons added later handle
        // only taps.
        holderView.setOnLongClickListener(onPopWindowLongClickListener);
    }


    @Override
    public void setData(ImkitChatMessage msg, IMCustomMessage baseMessageContent) {
        super.setData(msg, baseMessageContent);
        // This reads the inherited field rather than the parameter. If the content is empty,
        // unparseable to an object or has no ext, nothing below runs, so the views keep what the
        // previous bound message set.
        if (this.baseMessageContent != null) {
            String content = this.baseMessageContent.getContent();

            if (!TextUtils.isEmpty(content)) {//源数据不完整,不处理
                JSONObject roomObj = JSONObject.parseObject(content);
                if (roomObj != null) {
                    JSONObject extJson = roomObj.getJSONObject("ext");
                    if (extJson != null) {
                        // The check comes before the mark, so binding the same message again (for
                        // example on scroll) does not log the trace twice for the same message id
                        // and local id pair.
                        if (!presenter.getView().isEBKCardMsgShown(msg.getMessageId(), msg.getLocalId())) {
                            presenter.getView().markEBKCardMsgShown(msg.getMessageId(), msg.getLocalId());
                            logCard(true, "o_implus_quickcheck", msg);
                        }
                        img = extJson.getString("productImg");
                        detailTitle = extJson.getString("cardTitle");
                        detailDesc = extJson.getString("productDetail");
                        detailRoomTitle = extJson.getString("productTitle");
                        detailRoomDesc = extJson.getString("productDesp");
                        // A missing or empty cardTitle hides both the divider and the title, so no
                        // separator line is left above an empty header.
                        if (TextUtils.isEmpty(detailTitle)) {
                            divider.setVisibility(View.GONE);
                            tvTitle.setVisibility(View.GONE);
                        } else {
                            divider.setVisibility(View.VISIBLE);
                            tvTitle.setVisibility(View.VISIBLE);
                            tvTitle.setText(detailTitle);
                        }

                        IMImageLoaderUtil.displayCommonImg(img, ivRoomImg);

                        tvRoomTitle.setText(detailRoomTitle);
                        tvRoomDesc.setText(detailRoomDesc);
                        tvDesc.setText(detailDesc);
                        JSONArray btnList = extJson.getJSONArray("btnList");
                        // The row is cleared first so a reused holder does not pile up buttons.
                        // When btnList is missing or empty the row is only hidden, and its old
                        // children stay inside it.
                        if(btnList != null && btnList.size() > 0){
                            llBTN.removeAllViews();
                            llBTN.setVisibility(View.VISIBLE);
                            // Only the first two entries are tried. With 3 entries, i=0 and i=1
                            // are built. With 1 entry, the loop breaks at i=1. An entry that fails
                            // still uses up a slot, so if entry 0 is invalid only entry 1 can
                            // appear. If both fail, the row stays visible but empty.
                            for(int i=0;i<2;i++){//最多两个
                                if(i >= btnList.size()){
                                    break;
                                }
                               IMTextView iv = createButton(btnList.getJSONObject(i), msg);
                               if(iv != null){//不能创建就跳过
                                   llBTN.addView(iv);
                               }
                            }
                        } else {
                            llBTN.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }


    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        // Only deletion is offered in the long-press menu.
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }

    /**
     * This returns null unless btnJson has a "jumpUrl" object with a non-empty "app" string and a
     * non-empty "btnTitle". The caller skips null results.
     */
    private IMTextView createButton(JSONObject btnJson, final ImkitChatMessage msg){
        IMTextView textView = null;
        if (btnJson != null) {
            JSONObject jumpUrl = btnJson.getJSONObject("jumpUrl");
            if (jumpUrl != null) {
                final String appUrl = jumpUrl.getString("app");
                String btnTitle = btnJson.getString("btnTitle");
                if (!TextUtils.isEmpty(btnTitle) && !TextUtils.isEmpty(appUrl)) {
                    textView = new IMTextView(mContext);
                    // The button wraps its text and fills the row's height. px8 is 8dp in pixels:
                    // it becomes the left margin that spaces the buttons, and twice that becomes
                    // the horizontal padding.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    int px8 = DensityUtils.dp2px(mContext, 8);
                    lp.leftMargin = px8;
                    textView.setLayoutParams(lp);
                    textView.setPadding(px8 * 2, 0, px8 * 2, 0);
                    textView.setTextColor(0xFFFFFFFF);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    textView.setText(btnTitle);
                    textView.setGravity(Gravity.CENTER);
                    textView.setBackgroundResource(R.drawable.imkit_new_common_button_solid);

                    // appUrl and msg are captured when the button is built, so each button opens
                    // and logs for the message it was created with, even after the holder is
                    // rebound.
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatH5Util.openUrl(mContext, appUrl, null);
                            logCard(true, "c_implus_quickcheck", msg);
                        }
                    });
                }
            }
        }
        return textView;

    }

    /**
     * This builds the log map on a network thread through ThreadUtils.runOnNetwork. isTrace picks
     * logTrace over logCode, and every caller here passes true.
     */
    private void logCard(final boolean isTrace, final String eventName, final ImkitChatMessage msg){
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> logMap = new HashMap<>();
                logMap.put("msg_id", msg.getMessageId());
                logMap.put("groupid", msg.getPartnerJId());
                // The presenter and its view are read when the runnable runs, not when logCard is
                // called.
                logMap.put("sessionid", presenter.getSessionId());
                logMap.put("masterhotelid", presenter.getView().getSupplierId());
                if(isTrace) {
                    IMActionLogUtil.logTrace(eventName, logMap);
                } else {
                    IMActionLogUtil.logCode(eventName, logMap);
                }

            }
        });
    }
}
