/*
 * Renders a rating card for a custom system message. On bind, a message more than 24 hours old
 * hides the card. Otherwise the message's JSON ext is parsed for rating id, session id, score and
 * score type, and the action code decides the layout. "NBZ22" shows editable stars with the
 * description and reason hidden. "NBZ24" shows the score read-only with its description and an
 * optional suggestion. Tapping a star turns its index into a score and, if the message is still
 * inside the 24-hour window, posts an AIRateMessageClickEvent built from the fields the last bind
 * stored.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.adapter.ChatScoreAdapterNew;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.AIRateMessageClickEvent;
import ctrip.android.imkit.widget.FixedLinearLayoutManager;
import ctrip.android.imkit.widget.RecyclerViewDecoration;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatScoreMessageHolder extends BaseChatNoticeMessageHolder<IMCustomSysMessage> {
    private String mid;
    private ChatScoreAdapterNew scoreAdapter;
    /**
     * maxScore is reset to this default on each bind that parses the ext; the rating itself is
     * carried in score.
     */
    private final int DEFAULT_MAX_SCORE = 5;
    private int maxScore = DEFAULT_MAX_SCORE;
    private int score = 0;
    private boolean canEdit;
    private IMTextView scoreTitle;
    private IMTextView scoreDes;
    private IMTextView showReason;
    private RecyclerView scores;
    private View divider;

    private long ratingId;
    private String scoreType;
    private String sessionId;

    /**
     * Set only by a bind whose message is within the 24-hour window; the star click listener reads
     * it, so it holds the last such message.
     */
    private IMMessage chatMessage;

    public ChatScoreMessageHolder(Context context) {
        super(context, R.layout.imkit_chat_item_score);
        scoreTitle = (IMTextView) itemView.findViewById(R.id.score_title);
        scoreDes = (IMTextView) itemView.findViewById(R.id.score_des);
        showReason = (IMTextView) itemView.findViewById(R.id.score_show_reason);
        scores = (RecyclerView) itemView.findViewById(R.id.score_stars);
        divider = itemView.findViewById(R.id.score_divider);
        // Stars lie in one horizontal row, with a transparent 10 dp item decoration between them.
        LinearLayoutManager layoutManager = new FixedLinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        scores.setLayoutManager(layoutManager);
        RecyclerViewDecoration decoration = new RecyclerViewDecoration();
        decoration.setSize(DensityUtils.dp2px(context, 10));
        decoration.setColor(Color.TRANSPARENT);
        scores.addItemDecoration(decoration);

        scoreAdapter = new ChatScoreAdapterNew(itemView.getContext(), false);
        scoreAdapter.setScoreClickListener(new ChatScoreAdapterNew.ScoreClickListener() {
            @Override
            public void onClick(int index) {
                // The adapter reports a zero-based star index, so tapping the third star gives
                // index 2 and a score of 3.
                score = index + 1;
                addScoreToServer(chatMessage, score);
            }
        });

    }


    @Override
    public void setData(ImkitChatMessage imkitChatMessage, IMCustomSysMessage imMessage) {
        // A card older than 24 hours is hidden and none of its fields are read, so the holder
        // keeps the values from the previous bind.
        if (isTimeOut(imkitChatMessage)) {
            setVisibility(false);
        } else {
            setVisibility(true);

            chatMessage = imkitChatMessage;
            mid = chatMessage.getMessageId();

            try {
                String code = imMessage.getAction();
                JSONObject ext = new JSONObject(imMessage.getExt());

                // Reset before parsing so a recycled holder does not show the previous message's
                // score; optInt then keeps 0 when the ext has no score.
                maxScore = DEFAULT_MAX_SCORE;
                score = 0;

                // Missing keys give 0 for the id and an empty string for the text fields rather
                // than an exception.
                ratingId = ext.optLong("id");     //ID唯一标识
                sessionId = ext.optString("sessionId");    //当前SessionID
                score = ext.optInt("score", score);
                scoreType = ext.optString("scoreType");
                String title = imMessage.getTitle();
                String suggestion = ext.optString("suggestion");

                // Any action code other than these two leaves canEdit and the visibility of the
                // divider, description and reason as the previous bind set them.
                if (TextUtils.equals("NBZ22", code)) {
                    canEdit = true;
                    if (TextUtils.isEmpty(title)) {
                        title = StringResUtil.getString2(R.string.key_im_servicechat_rate_invitecard);
                    }
                    divider.setVisibility(View.GONE);
                    scoreDes.setVisibility(View.GONE);
                    showReason.setVisibility(View.GONE);
                } else if (TextUtils.equals("NBZ24", code)) {
                    canEdit = false;
                    if (TextUtils.isEmpty(suggestion)) {
                        showReason.setVisibility(View.GONE);
                        divider.setVisibility(View.GONE);
                    } else {
                        showReason.setVisibility(View.VISIBLE);
                        showReason.setText(suggestion);
                        divider.setVisibility(View.VISIBLE);
                    }
                    scoreDes.setVisibility(View.VISIBLE);
                    scoreDes.setText(ChatScoreAdapterNew.getScoreSimpleDesc(score));

                    if (TextUtils.isEmpty(title)) {
                        title = StringResUtil.getString2(R.string.key_im_servicechat_ratecompleted);
                    }
                }

                scoreTitle.setText(title);
                // The same adapter is attached on each bind and refreshed with the parsed score
                // and edit flag.
                scores.setAdapter(scoreAdapter);
                scoreAdapter.updateData(score, canEdit);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void addScoreToServer(IMMessage message, int score) {
        // The age is checked again at click time because a card bound while fresh can stay on
        // screen past the limit; 24*60*60*1000 is 86,400,000 ms, and Math.abs also treats a
        // receive time that far in the future as expired.
        if (Math.abs(System.currentTimeMillis() - message.getReceivedTime()) > 24 * 60 * 60 * 1000) {
            ChatCommonUtil.showToast(StringResUtil.getString2(R.string.key_commons_popup_tip_comments_expired));
        } else {
            // The event carries the ids captured in setData together with the chosen score; chatId
            // comes from the base holder.
            EventBusManager.post(new AIRateMessageClickEvent(chatId, chatMessage, score, ratingId, scoreType, sessionId));
        }
    }

    private boolean isTimeOut(IMMessage message) {
        // Same 86,400,000 ms window as the click check; a message received 25 hours ago, for
        // example, is timed out and its card hidden.
        return Math.abs(System.currentTimeMillis() - message.getReceivedTime()) > 24 * 60 * 60 * 1000;
    }

}
