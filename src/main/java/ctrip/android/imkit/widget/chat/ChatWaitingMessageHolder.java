/*
 * Shows the queue notice while a chat waits for an agent, with the queue count and the wait in
 * minutes highlighted inside a server-provided title pattern. On the first setData the holder gets
 * a PollingManager for this chat and registers itself as its status listener. It then fills the
 * title and description from the manager's cached values. Later status callbacks refresh the texts
 * while the chat is still waiting, and otherwise they remove the locally added waiting message. A
 * quit button, which posts a quit event for the partner, appears only when the message action is
 * "CBZ0004_2".
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.ai.manager.PollingManager;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.ActionQuitAgentTransfer;
import ctrip.android.imlib.sdk.implus.ai.CheckStatusAPI;
import ctrip.android.imlib.sdk.implus.ai.Member;
import ctrip.android.imlib.sdk.implus.ai.ScoreFlag;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

public class ChatWaitingMessageHolder extends
        BaseChatNoticeMessageHolder<IMCustomMessage> implements PollingManager.PollingStatusListener {

    /**
     * These resource strings are used when the pattern yields no title or the description is
     * empty.
     */
    private static final String DEFAULT_WAITING_TITLE = StringResUtil
            .getString2(R.string.imkit_chat_item_waiting_title);
    private static final String DEFAULT_WAITING_DESC = StringResUtil
            .getString2(R.string.imkit_chat_item_waiting_desc);

    private IMTextView tvWaitingTitle;
    private IMTextView tvWaitingDesc;
    private IMTextView tvWaitQuit;
    private PollingManager pollingManager;

    public ChatWaitingMessageHolder(Context context) {
        super(context, R.layout.imkit_chat_item_waiting);
        this.tvWaitingTitle = (IMTextView) itemView.findViewById(R.id.wait_title);
        this.tvWaitingDesc = (IMTextView) itemView.findViewById(R.id.wait_desc);
        this.tvWaitQuit = (IMTextView) itemView.findViewById(R.id.wait_quit);
    }

    @Override
    public void setData(final ImkitChatMessage chatMessage,
                        final IMCustomMessage entity) {
        super.setData(chatMessage, entity);

        if (pollingManager == null) {
            // The manager is created only on the first setData and then reused by this holder.
            pollingManager = PollingManager.instance(chatId, presenter.getView().getBizType(), presenter.getSessionId(), presenter.getView().generateProfile(), this);
        }
        if (entity != null) {
            // The custom message content is parsed as JSON, and only its "action" field is read.
            JSONObject object = JSONObject.parseObject(entity.getContent());
            if (object != null) {
                String action = object.getString("action");
                if (TextUtils.equals("CBZ0004_2", action)) {
                    // This code only ever makes the button visible; nothing in this class hides it
                    // again.
                    tvWaitQuit.setVisibility(View.VISIBLE);
                    tvWaitQuit
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //退出排队
                                    EventBusManager.post(new ActionQuitAgentTransfer(
                                            chatMessage.getPartnerJId()));
                                }
                            });
                }
            }
        }
        // The holder registers on every setData, then shows whatever the manager has cached until
        // the next poll result arrives.
        pollingManager.addPollingStatusListener(this);
        setupWaitTitle(pollingManager.getWaitingMessage(), pollingManager.getWaitingDesc(),
                pollingManager.getWaitingSecs(), pollingManager.getWaitingQC());
    }

    /**
     * Rating updates do not affect the waiting notice.
     */
    @Override
    public void onRateStatusCallBack(ScoreFlag scoreFlag, Member member) {

    }

    @Override
    public void onChatStatusCallBack(
            CheckStatusAPI.CheckChatStatusResponse checkChatStatusResponse) {
        if (checkChatStatusResponse != null) {
            // Waiting still counts only when a comment exists, the ETA is positive and the mode is
            // 0. In any other case the queue is treated as over.
            if (!TextUtils.isEmpty(checkChatStatusResponse.waitingComment) && checkChatStatusResponse.eta > 0
                    && checkChatStatusResponse.mode == 0) { // 更新维持等待中的title
                setupWaitTitle(checkChatStatusResponse.waitingComment,
                        checkChatStatusResponse.waitingDesc,
                        checkChatStatusResponse.eta,
                        checkChatStatusResponse.qc);
            } else { //删除本地缓存的waiting消息
                // The waiting message is removed by its fixed local id, which ends this notice.
                presenter.removeUIMessage("android_waiting_message_local_id");
            }
        }
    }

    private void setupWaitTitle(String title, String desc, long eta, long qc) {
        if (tvWaitingTitle == null || tvWaitingDesc == null) {
            return;
        }

        // getWaitingTip returns null for an empty pattern or a non-positive ETA, and in that case
        // the default title is shown.
        SpannableString spannableString = getWaitingTip(title, qc, eta);
        if (spannableString != null) {
            tvWaitingTitle.setText(spannableString);
        } else {
            tvWaitingTitle.setText(DEFAULT_WAITING_TITLE);
        }

        if (!TextUtils.isEmpty(desc)) {
            tvWaitingDesc.setText(desc);
        } else {
            tvWaitingDesc.setText(DEFAULT_WAITING_DESC);
        }
    }


    public static SpannableString getWaitingTip(String waitingPattern, long qc, long eta) {
        long minute = 0;
        if (TextUtils.isEmpty(waitingPattern)) {
            return null;
        }

        SpannableString spannableString = null;
        String spanResult = "";
        // The wait is rounded up to whole minutes: 125 s is 2 min with 5 s left over, giving 3;
        // 120 s gives exactly 2.
        long seconds = eta % 60;
        minute = eta / 60;
        if (seconds > 0) {
            minute = minute + 1;
        }

        int qctIndex = -1, ewtIndex = -1;
        if (!TextUtils.isEmpty(waitingPattern) && eta > 0) {
            qctIndex = waitingPattern.indexOf("${qct}");
            ewtIndex = waitingPattern.indexOf("${ewt}");
            // Whichever placeholder comes second has its index found again after the first one is
            // replaced, because the replacement changes the length before it. For example, "${qct}
            // ahead, ${ewt} min" with qc 12 and eta 125 gives "12 ahead, 3 min", with ${ewt}
            // moving from index 14 to 10. A missing placeholder has index -1 and gets no span.
            if (qctIndex < ewtIndex) {
                waitingPattern = waitingPattern.replace("${qct}",
                        String.valueOf(qc));
                ewtIndex = waitingPattern.indexOf("${ewt}");
                waitingPattern = waitingPattern.replace("${ewt}",
                        String.valueOf(minute));
                spanResult = waitingPattern;
            } else {
                waitingPattern = waitingPattern.replace("${ewt}",
                        String.valueOf(minute));
                qctIndex = waitingPattern.indexOf("${qct}");
                waitingPattern = waitingPattern.replace("${qct}",
                        String.valueOf(qc));
                spanResult = waitingPattern;
            }
        }

        // spanResult stays empty when eta is not positive, so the method returns null.
        if (!TextUtils.isEmpty(spanResult)) {
            spannableString = new SpannableString(spanResult);
        }

        if (spannableString != null) {
            if (qctIndex >= 0) {
                // The highlight covers the digits of qc starting at the recorded index; span
                // ranges are not checked against the string length.
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#287DFA")), qctIndex,
                        qctIndex + String.valueOf(qc).length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            if (ewtIndex >= 0) {
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#287DFA")), ewtIndex,
                        ewtIndex + String.valueOf(minute).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }

}
