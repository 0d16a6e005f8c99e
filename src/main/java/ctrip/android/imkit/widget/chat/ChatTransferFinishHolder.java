/*
 * Shows a notice card offering a move to another chat. Binding first clears the title, the button
 * text and its click listener, then fills them only when the message's ext parses as JSON, passes
 * the inherited visibleRule check and names a target group other than the current chat. Tapping
 * the button text opens the target chat through ChatActivity with the target group id and the biz
 * type parsed from the ext.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.kit.widget.IMTextView;

public class ChatTransferFinishHolder extends BaseChatNoticeMessageHolder<IMCustomSysMessage> {


    private Context mContext;
    private IMTextView noticeTitle;
    private IMTextView noticeDesc;
    private ImageView status;
    private JSONObject extJson;

    public ChatTransferFinishHolder(Context context) {
        super(context, R.layout.imkit_chat_item_notice_card_common);
        mContext = context;
        noticeTitle = (IMTextView) itemView.findViewById(R.id.notice_title);
        noticeDesc = (IMTextView) itemView.findViewById(R.id.notice_desc);
        status = (ImageView) itemView.findViewById(R.id.notice_img);
    }

    @Override
    public void setData(ImkitChatMessage imkitChatMessage, IMCustomSysMessage message) {
        super.setData(imkitChatMessage, message);
        // Cleared first so a recycled holder whose new message fails a check below shows nothing
        // from its previous message.
        noticeTitle.setText("");
        noticeDesc.setText("");
        noticeDesc.setOnClickListener(null);
        final String ext = message.getExt();
        if (TextUtils.isEmpty(ext)) {
            return;
        }
        extJson = JSONObject.parseObject(ext);
        if (extJson == null) {
            return;
        }
        // fastjson returns null when the key is absent, and that value is passed to
        // checkVisibleRole as it is.
        final Integer visibleRule = extJson.getInteger("visibleRule");
        if (!checkVisibleRole(visibleRule)) {
            return;
        }
        final String gid = extJson.getString("targetGid");
        // A card that points at the chat already open keeps its cleared, empty text and has no
        // click action.
        if (TextUtils.equals(gid, chatId)) {
            LogUtil.d("customerTransfer", "gid is same as current chatId, gid = " + gid);
            return;
        }
        final String bizTypeStr = extJson.getString("targetBizType");
        final int gType = StringUtil.toInt(bizTypeStr, 1000);
        LogUtil.d("customerTransfer", "buType = " + bizTypeStr + ", gType = " + gType);
        final String title = message.getTitle();
        final String btnTitle = extJson.getString("btnTitle");
        noticeTitle.setText(title);
        noticeDesc.setText(btnTitle);
        // gid and gType are final locals captured by the listener, so each bind's click opens the
        // group read in that bind.
        noticeDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatActivity.startChatDetailFromAIPage(mContext, gid, gType, true);
            }
        });
    }
}
