/*
 * A base RecyclerView holder for chat message rows that decides whether each row is shown.
 * setHolderData shows a message when its content is not an IMSessionMessageContent or its "see"
 * flag is not "1". Otherwise it hides the message when the bound session id sorts
 * case-insensitively after the message's session id. Shown rows get setData and full-width layout
 * params, while hidden rows collapse to 0x0 and may log a trace for TCP messages. Subclasses
 * override setData and the lifecycle hooks, and the holder leaves EventBus when an
 * ActionUnregisterHolder for its chatId arrives.
 */
package ctrip.android.imkit.widget.chat;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.ActionUnregisterHolder;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMSessionMessageContent;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public abstract class BaseChatHolder<T extends IMMessageContent> extends RecyclerView.ViewHolder {
    protected String chatId;
    /**
     * Caches the current state so setVisibility only replaces layout params on a change; it starts
     * true to match the constructor's params.
     */
    private boolean visible = true;
    protected ChatDetailContact.IPresenter presenter;
    /**
     * Filled as a side effect of getSessionIdFromIMMsg, even when the "see" flag is not "1" and
     * null is returned.
     */
    protected String mMsgSessionId;

    public BaseChatHolder(View itemView) {
        super(itemView);
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public void setHolderData(final ImkitChatMessage msg, final T t) {
        if (showSystemMsg(msg, t)) {
            onMsgSessionCanShow(msg, t);
            return;
        }
        onMsgSessionCanNotShow(msg, t);
    }

    private String getSessionIdFromIMMsg(T t) {
        // getSessionId checks instanceof before calling this, so the cast holds here.
        IMSessionMessageContent imSessionMessageContent = (IMSessionMessageContent) t;
        if (imSessionMessageContent != null) {
            mMsgSessionId = imSessionMessageContent.getSessionId();
            // Any other flag value, null included, yields null, which showSystemMsg treats as
            // show.
            if ("1".equals(imSessionMessageContent.getSee())) {
                return mMsgSessionId;
            }
        }
        return null;
    }

    protected void onMsgSessionCanNotShow(ImkitChatMessage msg, T t) {
        setVisibility(false);
    }

    protected void onMsgSessionCanShow(ImkitChatMessage msg, T t) {
        setVisibility(true);
        setData(msg, t);
    }

    private String getSessionId(T t) {
        if (t == null || !(t instanceof IMSessionMessageContent)) {
            return null;
        }
        return getSessionIdFromIMMsg(t);
    }

    private boolean showSystemMsg(ImkitChatMessage msg, T t) {
        String msgSessionId;
        if ((msgSessionId = getSessionId(t)) == null) {
            return true;
        }
        // A null msg gives an empty bind id, so the hide branch is never entered and msg is
        // non-null inside it.
        String bindSessionId = msg == null ? "" : msg.getBindSessionId();
        // Example: bind id "S2" and message id "s1" compare as greater than zero, so the row is
        // hidden; equal ids or an empty id on either side keep it shown.
        if (!TextUtils.isEmpty(msgSessionId) && !TextUtils.isEmpty(bindSessionId) && (bindSessionId.compareToIgnoreCase(msgSessionId) > 0)) {
            //TCP消息隐藏追踪
            if (msg.getFromTCP() == 1) {
                // Clearing the flag makes the hide trace log only once per message object, even if
                // the row is bound again.
                msg.setFromTCP(0);
                logTcpMessageHide(msg.getMessageId(), msgSessionId);
            }
            return false;
        }
        return true;
    }

    private void logTcpMessageHide(final String msgid, final String sessionId) {
        // The trace is built and sent on the network thread, keeping it off the binding path.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, String> logTrace = new HashMap<>();
                logTrace.put("sessionid", sessionId);
                logTrace.put("msgid",msgid);
                IMActionLogUtil.logTrace("o_implus_hide", logTrace);
            }
        });
    }


    /**
     * Empty by default; subclasses fill their views here, and it is only called for rows that are
     * shown.
     */
    public void setData(ImkitChatMessage msg, T t) {
    }

    /**
     * 该Holder是否需要显示时间戳
     *
     * @param show
     */
    public void enableTimeStamp(long mTimeStamp, boolean show) {
    }

    @Subscribe
    public void onEvent(ActionUnregisterHolder event) {
        if (event != null) {
            // Events for other chats are ignored; chat ids match case-insensitively.
            if (StringUtil.equalsIgnoreCase(event.chatID, chatId)) {
                EventBusManager.unregister(this);
                LogUtil.d("BaseChatHolder", "ActionUnregisterHolder");
            }
        }
    }

    public void setPresenter(ChatDetailContact.IPresenter presenter) {
        this.presenter = presenter;
    }

    protected void onViewRecycled() {

    }

    public void onViewDetachedFromWindow() {
    }

    public void onViewAttachedToWindow() {
    }

    public void onReleaseHolder() {

    }

    /**
     * Hiding swaps in 0x0 layout params, so the row stays in the adapter but takes no space.
     */
    protected void setVisibility(boolean visible) {
        if (visible != this.visible) {
            this.visible = visible;
            if (visible) {
                itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                itemView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            }
        }
    }

    public boolean shouldTranslate() {
        return false;
    }

    /**
     * 根据读取的角色是否显示消息
     *
     * @param userRole 角色标记，为空时按1处理
     * @return 如果允许显示该消息，返回true
     */
    protected boolean checkVisibleRole(Integer userRole) {
        // Example: null and 1 are treated as visible, 2 has bit 0 clear and is hidden, and 3 is
        // visible; only the lowest bit counts.
        if (userRole == null) {
            userRole = 1;
        }
        boolean invisible = (userRole & 1) == 0;
        setVisibility(!invisible);
        return !invisible;
    }
}
