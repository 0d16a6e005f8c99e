/*
 * Layout that shows a waiting-in-queue message with a quit button and refreshes it from polling
 * status callbacks. init must run after the children are inflated, because it finds the content
 * and quit views by id. It also obtains a PollingManager for the presenter's partner, business
 * type and session, registers itself as listener, and shows the manager's current waiting text.
 * Later chat-status callbacks either refresh that text or ask the presenter to remove the local
 * waiting message.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import ctrip.android.imkit.R;
import ctrip.android.imkit.ai.manager.PollingManager;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.widget.chat.ChatWaitingMessageHolder;
import ctrip.android.imlib.sdk.implus.ai.CheckStatusAPI;
import ctrip.android.imlib.sdk.implus.ai.Member;
import ctrip.android.imlib.sdk.implus.ai.ScoreFlag;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

public class IMKitWaitingLayout extends LinearLayout implements PollingManager.PollingStatusListener {

    private IMTextView waitingContent, quitBtn;
    private PollingManager pollingManager;
    private OnWaitingListener listener;
    private ChatDetailContact.IPresenter presenter;

    public IMKitWaitingLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnWaitingListener {
        void onQuit();
    }

    public void init(ChatDetailContact.IPresenter presenter, OnWaitingListener listener) {
        this.presenter = presenter;
        this.listener = listener;
        this.waitingContent = findViewById(R.id.waiting_content);
        this.quitBtn = findViewById(R.id.waiting_quit);
        // The click handler captures the listener passed to init, not the field.
        quitBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onQuit();
                }
            }
        });
        // The manager is created only on the first init call. Later calls reuse it but still call
        // addPollingStatusListener again.
        if (pollingManager == null) {
            pollingManager = PollingManager.instance(presenter.getPartnerId(),
                    presenter.getView().getBizType(),
                    presenter.getSessionId(),
                    presenter.getView().generateProfile(), this);
        }
        pollingManager.addPollingStatusListener(this);
        setupWaitTitle(pollingManager.getWaitingMessage(), pollingManager.getWaitingDesc(),
                pollingManager.getWaitingSecs(), pollingManager.getWaitingQC());
    }

    @Override
    public void onRateStatusCallBack(ScoreFlag scoreFlag, Member agent) {
    }

    @Override
    public void onChatStatusCallBack(CheckStatusAPI.CheckChatStatusResponse statusResponse) {
        // A null response changes nothing.
        if (statusResponse != null) {
            // An empty comment, a non-positive eta or a non-zero mode each remove the waiting
            // message by its fixed local id. For example, eta 0 removes it even when a comment is
            // present.
            if (TextUtils.isEmpty(statusResponse.waitingComment)
                    || statusResponse.eta <= 0
                    || statusResponse.mode != 0) {
                presenter.removeUIMessage("android_waiting_message_local_id");
            } else {
                setupWaitTitle(statusResponse.waitingComment, statusResponse.waitingDesc, statusResponse.eta, statusResponse.qc);
            }
        }
    }

    private void setupWaitTitle(String template, String desc, long secs, long qc) {
        // Returns early if init has not run yet, since waitingContent is looked up there.
        if (waitingContent == null) {
            return;
        }
        SpannableString span = ChatWaitingMessageHolder.getWaitingTip(template, qc, secs);
        // Falls back to the fixed waiting-title string resource when getWaitingTip returns null.
        if (span != null) {
            waitingContent.setText(span);
        } else {
            waitingContent.setText(StringResUtil.getString2(R.string.imkit_chat_item_waiting_title));
        }
    }
}
