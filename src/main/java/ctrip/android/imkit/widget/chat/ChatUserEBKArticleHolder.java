/*
 * Shows an article card from a custom message's ext JSON, with a title, a description and an
 * image, and a tap opens the article URL. The constructor wires the tap and long-press handlers
 * and applies holderWidth if it is already positive. setData computes the width on the first bind
 * or reapplies it after a configuration change, clears the previous article, parses the content
 * and fills the views. An exposure trace is sent once per message through the view's shown-marker,
 * and taps log the article id; both go through logCard on the network thread. The long-press menu
 * offers only delete.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.manager.ChatMessageManager;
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

public class ChatUserEBKArticleHolder extends BaseChatUserMessageHolder<IMCustomMessage> {
    /**
     * Kept so setData can pass it to generateMaxHolderWidth.
     */
    private Context mContext;
    private JSONObject contentJson;
    private JSONObject extJson;
    /**
     * Values read from ext on each bind. The click listener reads jumpUrl and sArcId when tapped,
     * so they reflect the most recent bind.
     */
    private String sTitle, sDesc, sImgUrl, jumpUrl, sArcId;
    private ImageView ivCardImage;
    private IMTextView tvTitle;
    private IMTextView tvContent;
    private View articleLayout;

    public ChatUserEBKArticleHolder(Context context, boolean shouldLogin) {
        super(context, shouldLogin);
        mContext = context;

        tvTitle = (IMTextView) itemView.findViewById(R.id.ebk_article_title);
        ivCardImage = (ImageView) itemView.findViewById(R.id.ebk_article_img);
        tvContent = (IMTextView) itemView.findViewById(R.id.ebk_article_desc);
        articleLayout = itemView.findViewById(R.id.ebk_article_layout);
        articleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener set in the constructor serves every message this holder shows,
                // because it reads the fields instead of captured values. After an early return in
                // setData, jumpUrl and sArcId are null.
                ChatH5Util.openUrl(itemView.getContext(), jumpUrl, null);
                logCard(false, "c_implus_article", baseMessage, sArcId);
            }
        });
        articleLayout.setOnLongClickListener(onPopWindowLongClickListener);

        // When the width is already known at construction, the card is sized here; otherwise
        // setData sizes it on the first bind.
        if (holderWidth > 0) {
            ViewGroup.LayoutParams layoutParams = articleLayout.getLayoutParams();
            layoutParams.width = holderWidth;
            articleLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setData(ImkitChatMessage message, IMCustomMessage messageContent) {
        super.setData(message, messageContent);
        // A zero width means it has not been computed yet. The computed result can still be
        // non-positive, and then the layout width is left unchanged.
        if (holderWidth == 0) {
            holderWidth = generateMaxHolderWidth(mContext);
            if (holderWidth > 0) {
                ViewGroup.LayoutParams layoutParams = articleLayout.getLayoutParams();
                layoutParams.width = holderWidth;
                articleLayout.setLayoutParams(layoutParams);
            }
        } else if (configurationChanged) {
            // 更新布局
            if (holderWidth > 0) {
                ViewGroup.LayoutParams layoutParams = articleLayout.getLayoutParams();
                layoutParams.width = holderWidth;
                articleLayout.setLayoutParams(layoutParams);
            }
        }

        // Cleared first so a card that returns early does not keep the previous card's article.
        jumpUrl = null;
        sArcId = null;
        tvTitle.setVisibility(View.GONE);
        tvContent.setText("");
        ivCardImage.setImageDrawable(null);
        if (baseMessageContent != null) {
            try {
                String content = baseMessageContent.getContent();

                if (TextUtils.isEmpty(content)) {
                    return;
                }

                // A parse failure leads to extJson being null below, which ends the bind with the
                // views cleared.
                contentJson = JSONObject.parseObject(content);
                if (contentJson == null) {
                    return;
                }
                extJson = contentJson.getJSONObject("ext");
            } catch (Exception e) {
                e.printStackTrace();
                extJson = null;
            }
            if (extJson == null) {
                return;
            }

            // The mark is set before logging, so a later bind of the same message id and local id
            // pair does not send the exposure trace again.
            if (!presenter.getView().isEBKCardMsgShown(baseMessage.getMessageId(),
                    baseMessage.getLocalId())) {
                presenter.getView().markEBKCardMsgShown(baseMessage.getMessageId(),
                        baseMessage.getLocalId());
                logCard(true, "o_implus_article", baseMessage, null);
            }
            // Every ext field is read before the views are filled, so a missing key simply leaves
            // that part of the card empty.
            sTitle = extJson.getString("title");
            sDesc = extJson.getString("desc");
            sImgUrl = extJson.getString("avatar");
            jumpUrl = extJson.getString("url");
            sArcId = extJson.getString("articleId");
            // An empty title hides the title view instead of leaving a blank line, while the
            // description and image are always set.
            if (TextUtils.isEmpty(sTitle)) {
                tvTitle.setVisibility(View.GONE);
            } else {
                tvTitle.setText(sTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
            tvContent.setText(sDesc);
            IMImageLoaderUtil.displayCommonImg(sImgUrl, ivCardImage);
        }
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }

    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_ebk_article_right
                : R.layout.imkit_chat_item_ebk_article_left;
    }

    /**
     * Sends the event on the network thread with the message id, the partner id as group id and
     * the session id. The article id is added only for click codes, because the exposure trace
     * passes null.
     */
    private void logCard(final boolean isTrace, final String eventCode, final ImkitChatMessage message, final String articleId) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> actionCodeInfo = new HashMap<>();
                actionCodeInfo.put("msgid", message.getMessageId());
                actionCodeInfo.put("groupid", message.getPartnerJId());
                actionCodeInfo.put("sessionid", presenter.getSessionId());
                if (!isTrace) {
                    actionCodeInfo.put("articleid", articleId);
                }
                if (isTrace) {
                    IMActionLogUtil.logTrace(eventCode, actionCodeInfo);
                } else {
                    IMActionLogUtil.logCode(eventCode, actionCodeInfo);
                }
            }
        });
    }
}
