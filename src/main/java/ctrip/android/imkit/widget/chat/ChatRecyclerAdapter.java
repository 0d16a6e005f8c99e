/*
 * Backs the chat message list: it holds the messages, maps each adapter position to a message or a
 * loading placeholder, and builds holders through ChatMessageHolderFactory. An optional loading
 * row at the top (needLoadAtFront) shifts every message position down by one, and an optional row
 * at the bottom (needLoading) follows the last message; both use view type -1. While fewer than
 * twelve messages are held, layout changes re-check scrollability and set stackFromEnd only when
 * the list cannot scroll either way. Read tags come from matching lastReadMessageID while binding,
 * and holder resend clicks pass through onReSend before reaching the outer listener.
 */
package ctrip.android.imkit.widget.chat;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.contract.IAudioController;
import ctrip.android.imkit.contract.OnAvatarLongClickedListener;
import ctrip.android.imkit.contract.OnReSendClickedListener;
import ctrip.android.imkit.extend.ChatExtendObject;
import ctrip.android.imkit.utils.IMPlusUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.widget.FixedLinearLayoutManager;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 聊天界面RecyclerView的Adapter，同时通过{@link ChatMessageHolderFactory}实现不同消息Item路由，路由到对应Holder，实现不同的消息Item显示
 */
public class ChatRecyclerAdapter extends RecyclerView.Adapter<BaseChatHolder> implements
        ViewTreeObserver.OnGlobalLayoutListener, OnReSendClickedListener {
    /**
     * Given to every message holder, and used for view-type lookup and for building the translate
     * status message.
     */
    protected ChatDetailContact.IPresenter presenter;
    /**
     * Read marker; both a non-empty id and a positive time must be set before any holder shows its
     * read tag.
     */
    protected String lastReadMessageID;
    protected long lastReadTime;
    protected IAudioController audioController;
    /**
     * Backing list; getMessages returns this same instance, and setMessages refills it in place
     * rather than replacing it.
     */
    private List<ImkitChatMessage> messages = new ArrayList<>();
    private OnReSendClickedListener onReSendClickedListener;
    private OnAvatarLongClickedListener onAvatarLongClickedListener;
    /**
     * needLoadMore enables the bottom loading row once messages exist; needLoadAtFront adds the
     * top loading row.
     */
    private boolean needLoadMore = true;
    private boolean needLoadAtFront = false;
    private int onePageMessageCount;
    private String chatId;
    private ChatExtendObject translateExtendOb;
    /**
     * Built once, then put at index 0 by showTranslateSwitch each time it runs.
     */
    private ImkitChatMessage translateStatusMessage;
    protected RecyclerView recyclerView;
    /**
     * Last height seen in onGlobalLayout, so the stack-from-end check reruns only when the
     * RecyclerView height changes.
     */
    protected int recyclerViewHeight;

    public ChatRecyclerAdapter(int onePageMessageCount, String chatId,
                               ChatDetailContact.IPresenter presenter, RecyclerView recyclerView) {
        this.onePageMessageCount = onePageMessageCount;
        this.chatId = chatId;
        this.presenter = presenter;
        this.recyclerView = recyclerView;
        // Registered here; onAttachedToRecyclerView removes and re-adds it so it stays registered
        // once.
        this.recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setAudioController(IAudioController audioController) {
        this.audioController = audioController;
    }

    public void setTranslateExtendOb(ChatExtendObject translateExtendOb) {
        this.translateExtendOb = translateExtendOb;
    }

    @Override
    public void onGlobalLayout() {
        // 支持在列表中位置不足以填充屏幕时，RecyclerView不监听滚动事件
        if (messages == null || messages.size() < 12) {
            int newRecyclerViewHeight = recyclerView.getHeight();
            if (recyclerViewHeight != newRecyclerViewHeight) {
                recyclerViewHeight = newRecyclerViewHeight;
                // post保证在数据插入后更新
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        setStackFromEnd();
                    }
                });
            }
        }
    }

    /**
     * Clear then addAll keeps the same list instance; showTranslateSwitch may then prepend the
     * status message and notifies the change.
     */
    public void setMessages(List<ImkitChatMessage> messageList) {
        messages.clear();
        messages.addAll(messageList);
        showTranslateSwitch();
        // 支持在列表中位置不足以填充屏幕时，RecyclerView不监听滚动事件
        if (messageList != null && messageList.size() >= 12) {
            ((FixedLinearLayoutManager) recyclerView.getLayoutManager()).setStackFromEnd(false);
        } else {
            // With fewer than 12 messages, the check waits 100 ms on the UI thread so the new
            // items are laid out before canScrollVertically is read.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override public void run() {
                    setStackFromEnd();
                }
            }, 100);
        }
    }

    /**
     * 支持在列表中位置不足以填充屏幕时，RecyclerView不监听滚动事件
     */
    private void setStackFromEnd() {
        // Direction 1 tests scrolling down and -1 tests scrolling up. stackFromEnd becomes true
        // only when neither is possible, so a short list sits at the bottom, and it is cleared as
        // soon as either is possible.
        boolean canScrollBottom = recyclerView.canScrollVertically(1);
        boolean canScrollTop = recyclerView.canScrollVertically(-1);
        boolean canScroll = canScrollBottom || canScrollTop;
        LogUtil.d("refreshChatRecyclerViewAdapter_BaseChatFragment",
                "scrollToBottom, canScrollTop = " + canScrollTop + ", canScrollBottom = " + canScrollBottom + ", canScroll = " + canScroll);
        ((FixedLinearLayoutManager) recyclerView.getLayoutManager()).setStackFromEnd(!canScroll);
    }

    /**
     * An empty id or a time of 0 or less is ignored and the old marker kept; with needRefresh
     * false the values are stored and only take effect on the next bind.
     */
    public void refreshReadTag(String lastReadMessageId, long lastReadTime, boolean needRefresh) {
        if (!TextUtils.isEmpty(lastReadMessageId) && lastReadTime > 0) {
            this.lastReadMessageID = lastReadMessageId;
            this.lastReadTime = lastReadTime;
            if (needRefresh) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Notifies only on a real change, since toggling adds or removes the top row and shifts every
     * position.
     */
    public void showHeadLoading(boolean needLoadMore) {
        if (needLoadAtFront != needLoadMore) {
            this.needLoadAtFront = needLoadMore;
            notifyDataSetChanged();
        }
    }

    /**
     * No notify here; the bottom row count changes only when the list is next refreshed.
     */
    public void enableLoadMore(boolean enableLoadMore) {
        needLoadMore = enableLoadMore;
    }

    public void setOnReSendClickedListener(OnReSendClickedListener listener) {
        this.onReSendClickedListener = listener;
    }

    public void setOnAvatarLongClickedListener(OnAvatarLongClickedListener listener) {
        this.onAvatarLongClickedListener = listener;
    }

    /**
     * 根据viewType创建相应ViewHolder，-1 为加载占位
     * 详情参考 {@link ChatMessageHolderFactory}
     *
     */
    @NonNull @Override public BaseChatHolder onCreateViewHolder(@NonNull ViewGroup viewGroup,
                                                                int viewType) {
        BaseChatHolder holder;
        // -1 comes from getItemViewType for either loading row; ChatLoadingHolder gets no chat id,
        // presenter or listeners.
        if (viewType == -1) {
            holder = new ChatLoadingHolder(viewGroup.getContext());
        } else {
            holder = ChatMessageHolderFactory.createChatHolder(translateExtendOb,viewGroup.getContext(),viewType);
            holder.setChatId(chatId);
            holder.setPresenter(presenter);
            if (holder instanceof BaseChatUserMessageHolder) {
                ((BaseChatUserMessageHolder) holder).setOnReSendClickedListener(this);
                ((BaseChatUserMessageHolder) holder).setOnAvatarLongClickedListener(onAvatarLongClickedListener);
            }
            if (holder instanceof ChatUserAudioMessageHolder) {
                ((ChatUserAudioMessageHolder) holder).setAudioController(audioController);
            }
            if(holder instanceof ChatUserSpeechMessageHolder){
                ((ChatUserSpeechMessageHolder)holder).setAudioController(audioController);
            }
        }
        return holder;
    }

    /**
     * 重复时会对列表每项进行重设值，ViewHolder设值为空则不作任何处理
     */
    @Override public void onBindViewHolder(@NonNull BaseChatHolder baseChatHolder, int position) {
        // Example: with 5 messages and the top row on, positions 1 to 5 map to indices 0 to 4;
        // position 0 gives index -1 and position 6, the bottom row, fails the bound, so neither is
        // bound to data.
        int payloadsMessageCount = messages.size() + (needLoadAtFront ? 1 : 0);
        int messageIndex = position + (needLoadAtFront ? -1 : 0);
        // 头部加载占位没有对应消息
        if (position < payloadsMessageCount && messageIndex >= 0) {
            ImkitChatMessage chatMessage = messages.get(messageIndex);
            if (chatMessage != null) {
                baseChatHolder.setHolderData(chatMessage, chatMessage.getContent());
                baseChatHolder.enableTimeStamp(chatMessage.getReceivedTime(),
                        chatMessage.isShouldShowTimeStamp());
                if (baseChatHolder instanceof BaseChatUserMessageHolder) {
                    IMTextView tvRead = ((BaseChatUserMessageHolder) baseChatHolder).readTag;
                    // Holders are reused across positions, so the tag is hidden first to keep it
                    // from staying visible on a message that is no longer the last read one.
                    if (tvRead != null) {
                        // 先重置状态再设置可见
                        tvRead.setVisibility(View.GONE);
                        // Ids compare ignoring case; only the matching message shows the tag.
                        if (!TextUtils.isEmpty(lastReadMessageID)
                                && lastReadTime > 0
                                && lastReadMessageID.equalsIgnoreCase(
                                chatMessage.getMessageId())) {
                            tvRead.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Removing before adding leaves a single registration even though the constructor already
        // registered it.
        this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Removes the layout listener, then calls onReleaseHolder on each holder still shown,
        // walking children from the last to the first.
        this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (recyclerView != null && recyclerView.getChildCount() > 0) {
            for (int i = recyclerView.getChildCount() - 1; i >= 0; i--) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (viewHolder != null && viewHolder instanceof BaseChatHolder) {
                    ((BaseChatHolder) viewHolder).onReleaseHolder();
                }
            }
            super.onDetachedFromRecyclerView(recyclerView);
        }
    }

    @Override
    public void onViewDetachedFromWindow(BaseChatHolder holder) {
        // Window and recycle events are forwarded to the holder before the base adapter handles
        // them.
        holder.onViewDetachedFromWindow();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewAttachedToWindow(BaseChatHolder holder) {
        holder.onViewAttachedToWindow();
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewRecycled(BaseChatHolder holder) {
        holder.onViewRecycled();
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        // Example: 5 messages with both loading rows give 7 items; an empty list has no bottom
        // row, so it gives at most 1.
        return messages.size()
                + (needLoading() ? 1 : 0)
                + (needLoadAtFront ? 1 : 0);
    }

    /**
     * 专门为加载更多准备的占位View布局
     */
    public boolean needLoading() {
        return messages.size() != 0
                && needLoadMore;
    }

    /**
     * 根据角标获取ViewType，决定使用哪种Holder，position传递Recycler的position，需监视数组下标
     * -1 为加载占位，-2 为无效位置或空消息
     *
     */
    @Override public int getItemViewType(int position) {
        // -1 marks loading rows: position 0 and size + 1 when the top row is on, or position size
        // when it is off.
        int defaultType = -1;
        if (position < 0) {
            return -2;
        }
        int size = messages.size();
        if (needLoadAtFront) {
            if (position != size + 1) {
                if (position != 0) {
                    // The top row shifts messages down by one, so position p reads index p - 1.
                    IMMessage imMessage = messages.get(position - 1);
                    defaultType = imMessage == null ? -2
                            : ChatMessageHolderFactory.getViewType(imMessage,presenter.isBaseBizChatPage());
                }
            }
        } else {
            if (position != size) {
                IMMessage imMessage = messages.get(position);
                defaultType = imMessage == null ? -2
                        : ChatMessageHolderFactory.getViewType(imMessage, presenter.isBaseBizChatPage());
            }
        }
        return defaultType;
    }

    @Override public void onReSend(IMMessage message) {
        // Marked SENDING and redrawn before forwarding, so the list shows the new status before
        // the outer listener runs.
        message.setSendStatus(MessageSendStatus.SENDING);
        notifyDataSetChanged();

        if (onReSendClickedListener != null) {
            onReSendClickedListener.onReSend(message);
        }
    }

    public List<ImkitChatMessage> getMessages() {
        return messages;
    }

    public void showTranslateSwitch() {
        if (IMPlusUtil.isNeedTransAction()) {
            // First build needs translate actions enabled and a switch status above -1 from the
            // view; later calls reuse the same message.
            if (translateStatusMessage == null && presenter.getView().getTranslateSwitchStatus() > -1) {
                translateStatusMessage = presenter.buildUICustomMessage("", "NBZ0001", new JSONObject());
            }
            if (translateStatusMessage != null)
                messages.add(0, translateStatusMessage);
        }
        notifyDataSetChanged();
    }

    /**
     * Scans from the end of the list backwards while holding the adapter's monitor and returns the
     * first message whose local id equals localId; an empty id or no match gives null.
     */
    public ImkitChatMessage findSepecialLocalIdMessage(String localId) {
        ImkitChatMessage target =null;
        if(!TextUtils.isEmpty(localId)){
            synchronized (this){
                for(int index=messages.size()-1; index>=0;index--){
                    ImkitChatMessage msg = messages.get(index);
                    if(null != msg
                            && TextUtils.equals(localId,msg.getLocalId())){
                        target = msg;
                        break;
                    }
                }
            }
        }
        return target;
    }
}
