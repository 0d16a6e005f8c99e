/*
 * Renders a chat card listing articles parsed from a custom message's JSON content. setData parses
 * the content and reads its "ext" object. It logs an exposure trace once per message, then
 * rebuilds the article container by calling generateArticleView for each entry of "articles". The
 * first row uses a top layout and later rows a common one. Tapping a row opens its url and logs a
 * click, and logCard sends both kinds of log from a network thread.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.widget.IMTextView;

import java.util.HashMap;
import java.util.Map;

public class ChatEBKArticleNewHolder extends BaseChatNoticeMessageHolder<IMCustomMessage> {

    /**
     * Holds one child view per article and is refilled on every bind.
     */
    private LinearLayout llArticleLayout;

    public ChatEBKArticleNewHolder(Context context) {
        super(context, R.layout.imkit_chat_item_ebk_article_new);
        llArticleLayout = (LinearLayout) itemView.findViewById(R.id.ebk_article_layout);
    }

    @Override
    public void setData(final ImkitChatMessage message, IMCustomMessage target) {
        super.setData(message, target);
        String contentStr = target.getContent();
        if (!TextUtils.isEmpty(contentStr)) {
            JSONObject messageObject = JSONObject.parseObject(contentStr);
            if (messageObject != null) {
                JSONObject extObject = messageObject.getJSONObject("ext");
                if (extObject != null) {
                    // The shown-check and mark pair keeps the exposure trace to one per message id
                    // and local id, even when the same message is bound again.
                    if (!presenter.getView()
                        .isEBKCardMsgShown(message.getMessageId(), message.getLocalId())) {
                        presenter.getView().markEBKCardMsgShown(message.getMessageId(), message.getLocalId());
                        logCard(true, "o_implus_article_new", message, null);
                    }

                    JSONArray dataArray = extObject.getJSONArray("articles");
                    if (dataArray != null) {
                        int articleCount = dataArray.size();
                        // Cleared before adding, so rebinding this holder to another message
                        // leaves no rows from the previous one.
                        llArticleLayout.removeAllViews();
                        for (int i = 0; i < articleCount; i++) {
                            // isFirst is true only for index 0, and isEnd only when the array has
                            // exactly one entry. For example, size 1 gives (true, true), while
                            // size 3 gives (true, false) and then (false, false) twice.
                            View articleView =
                                generateArticleView(context, message, dataArray.getJSONObject(i), i == 0,
                                    articleCount == 1);
                            // A null return means the entry was not a JSON object, and that entry
                            // is simply skipped.
                            if (articleView != null) {
                                llArticleLayout.addView(articleView);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 生成不同的文章view
     *
     * @param object
     * @param isFirst true表示是第一个，false表示非第一个
     * @param isEnd true表示只有一篇文章
     * @return
     */
    private View generateArticleView(final Context context, final ImkitChatMessage message,
        JSONObject object, boolean isFirst, boolean isEnd) {
        // Returns null instead of a view so the caller can skip the entry; title, avatar and url
        // may still be null after this point.
        if (context == null || object == null) {
            return null;
        }

        final String title = object.getString("title");
        String avatar = object.getString("avatar");
        final String url = object.getString("url");
        final String articleId = object.getString("articleId"); //埋点携带参数
        View v = null;
        if (isFirst) {
            v = LayoutInflater.from(context).inflate(R.layout.imkit_chat_item_ebk_article_top, null);
        } else {
            v = LayoutInflater.from(context).inflate(R.layout.imkit_chat_item_ebk_article_common, null);
        }
        if (v != null) {
            ImageView ivPic = (ImageView) v.findViewById(R.id.ebk_article_img);
            //第一篇且仅一篇时用外部标题，第一篇且有多篇时用内部标题，其余用普通标题
            IMTextView tvTitle =
                (IMTextView) v.findViewById(isFirst ? (isEnd ? R.id.ebk_article_title_outer : R.id.ebk_article_title_inner)
                    : R.id.ebk_article_title);
            if (ivPic != null) {
                IMImageLoaderUtil.displayCommonImg(avatar, ivPic);
            }

            if (tvTitle != null) {
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(title);
            }

            // The listener captures this entry's url and articleId, so each row opens and logs its
            // own article.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatH5Util.openUrl(context, url, null);
                    logCard(false, "c_implus_article_new", message, articleId);
                }
            });
        }
        return v;
    }

    /**
     * 日志上报
     *
     * @param isTrace
     * @param actionCode
     * @param message
     * @param articleId
     */
    private void logCard(final boolean isTrace, final String actionCode, final ImkitChatMessage message, final String articleId) {

        // The map is built and the log call made on the network thread, so
        // presenter.getSessionId() is read when the task runs, not when it is queued.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("msgid", message.getMessageId());
                customParam.put("groupid", message.getPartnerJId());
                customParam.put("sessionid", presenter.getSessionId());
                customParam.put("articleid", articleId);
                // Exposure calls pass true with a null articleId and go to logTrace; clicks pass
                // false with the row's articleId and go to logCode.
                if (isTrace) {
                    IMActionLogUtil.logTrace(actionCode, customParam);
                } else {
                    IMActionLogUtil.logCode(actionCode, customParam);
                }
            }
        });
    }
}
