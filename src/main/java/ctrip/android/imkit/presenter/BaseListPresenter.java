/*
 * Keeps a sorted list of chat-list entries for a conversation-list view. The entries come from the
 * local conversation store, from a server sync, and from the change and removal callbacks of the
 * IM conversation service. Each source turns IMConversation records into ChatListModel entries
 * through chatListModelChange, merges them into mChatListData with addConversationData, and then
 * calls refreshUI. refreshUI re-sorts the list, places a one-month divider and an end footer,
 * updates the counters and hands off to the subclass through notifyViewRefresh. mChatListData is
 * shared by background workers and the UI thread and is guarded by synchronizing on the list
 * itself.
 */
package ctrip.android.imkit.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatUserManager;
import ctrip.android.imkit.listv3.ListOperationManager;
import ctrip.android.imkit.listv3.ListSource;
import ctrip.android.imkit.manager.ChatDetailStartManager;
import ctrip.android.imkit.mbconfig.SpecialCovTag;
import ctrip.android.imkit.pubcov.PubCovManager;
import ctrip.android.imkit.pubcov.model.PubCovInfo;
import ctrip.android.imkit.utils.ChatListUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ChatListActionLogModel;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imkit.viewmodel.events.ActionReceivePushEvent;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.conversation.IMConversationSyncManager;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.listener.IMConversationManagerListener;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.IMLibUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

/**
 * Base presenter for chat lists. Subclasses supply notify and pub cov loading, cleanup,
 * per-message deletion and the final view refresh.
 */
public abstract class BaseListPresenter<T extends IBaseListView> extends BasePresenter<T> implements
    IBaseListPresenter, IMConversationManagerListener {

    /**
     * Page size for conversation fetches. A first fetch that returns at least this many rows is
     * taken to mean more may exist, so loading more stays enabled.
     */
    public static final int DEFAULT_LOAD_LIMIT = 20;
    private static final boolean NEED_SYNC_DATA = false; // 是否需要同步服务器端消息服务
    /**
     * Partner id of the synthetic divider entry. logListShow uses it to skip the divider when it
     * reports real conversations.
     */
    private static final String activeDividerID = "active_divider_id";
    /**
     * Partner id of the synthetic footer entry, which logListShow skips in the same way.
     */
    private static final String footerID = "footer_id";
    protected CTChatLogger logger = CTChatLogger.getLogger(BaseListPresenter.class);
    /**
     * Shared between worker threads and the UI thread. Every structural change in this class
     * happens inside synchronized (mChatListData), so the list reference itself must never be
     * replaced.
     */
    protected List<ChatListModel> mChatListData;
    protected PubCovInfo mPubCovInfo;
    protected int imDataStatus; // 0 未全部加载，1全部加载完毕
    protected LogoutReceiver logoutReceiver;
    protected boolean currentLogin = false;
    protected boolean receiverRegistered;
    /**
     * Counters reported by logListShow. mTopChats, mTopNotifies and mTopPubCovs are set from the
     * store or adjusted by topConversationChange. mLatestChat and mTotalChat are recomputed on
     * every refreshUI.
     */
    protected int mTopServiceMsg, mTopNotifies, mTopChats, mTopPubCovs, mLatestChat, mTotalChat;
    protected ListSource listSource;
    /**
     * False until the first sync-status callback. After that the title is always told the status
     * is 1.
     */
    protected boolean covListRefreshed;
    /**
     * Reused divider instance. Its activity time is reset to one month before now on every
     * calculateDividers call.
     */
    protected ChatListModel activeDivider;
    /**
     * Reused footer instance with activity time "0". It is appended only once all data has loaded.
     */
    protected ChatListModel footer;

    /**
     * Calls clean on its presenter when the logout action registered in registerLogOutReceiver
     * arrives, so a logout empties the list without waiting for onResume.
     */
    public static class LogoutReceiver extends BroadcastReceiver {
        private IBaseListPresenter presenter;

        public LogoutReceiver(IBaseListPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (presenter != null) presenter.clean();
        }
    }

    /**
     * Dividers are built before anything can call refreshUI. The receiver, the first-load trace
     * and the EventBus registration are undone in onDestroy, apart from the trace.
     */
    public BaseListPresenter(T view, ListSource listSource) {
        super(view);
        this.listSource = listSource;
        mPubCovInfo = new PubCovInfo();
        mChatListData = new ArrayList<>();
        calculateDividers();
        registerLogOutReceiver();
        logMsgList(true);
        EventBusManager.register(this);
    }

    /**
     * The receiverRegistered guard stops a second receiver from being added on repeated calls. If
     * the context is null, nothing is registered and the flag stays false, so a later call can try
     * again.
     */
    protected void registerLogOutReceiver() {
        if (receiverRegistered) return;
        Context context = mView.getContext();
        if (context == null) return;
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ctrip.messagebox.logout");
            logoutReceiver = new LogoutReceiver(this);
            LocalBroadcastManager.getInstance(context).registerReceiver(logoutReceiver, intentFilter);
            receiverRegistered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless a receiver was actually registered. The flag is reset only after
     * unregistering succeeds.
     */
    private void unRegisterLogOutReceiver() {
        if (!receiverRegistered || logoutReceiver == null) return;
        Context context = mView.getContext();
        if (context == null) return;
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(logoutReceiver);
            receiverRegistered = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * TAB sources register the listener under one key and every other source under a different
     * key.
     */
    protected void addListListener() {
        IMSDK.getService(IMConversationService.class).addConversationListener(this,
                listSource == ListSource.TAB ? "chat_tab_list_key" : "chat_list_key");
    }

    /**
     * The same divider and footer objects are kept across calls, so contains, indexOf and remove
     * in refreshUI find them by identity. Only the divider's time moves. For example, called on 15
     * March it becomes the instant of 15 February.
     */
    protected void calculateDividers() {
        if (activeDivider == null) {
            activeDivider = new ChatListModel();
            activeDivider.setPartnerId(activeDividerID);
            activeDivider.setType("message_least_divider");
        }
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        activeDivider.setLastActivityTime(String.valueOf(calendar.getTimeInMillis()));
        if (footer == null) {
            footer = new ChatListModel();
            footer.setPartnerId(footerID);
            footer.setLastActivityTime("0");
            footer.setType("message_footer");
        }
    }

    @Override
    public void gotoChatDetail(View v, ChatListModel model) {
        ChatDetailStartManager.instance(v.getContext()).gotoChatFromCov(v, model);
    }

    /**
     * Single-conversation callback. A null conversation is ignored; anything else goes through the
     * list version below.
     */
    @Override
    public void onConversationChanged(IMConversation conversation) {
        if (conversation == null) {
            return;
        }
        onConversationChanged(Collections.singletonList(conversation));
    }

    /**
     * Deletes the conversation remotely and reports back on the UI thread. Whatever the result, a
     * top-pinned model is un-pinned and the loading dialog is hidden, but mChatListData is not
     * edited here.
     */
    @Override
    public void deleteChat(View v, final ChatListModel model) {
        mView.isShowLoadingDialog(true);
        IMSDK.getService(IMConversationService.class).deleteRemoteConversation(model.getPartnerId(), true,
                new IMResultCallBack() {
                    @Override
                    public void onResult(ErrorCode errorCode, Object o, Exception e) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (errorCode != ErrorCode.SUCCESS) {
                                    ChatCommonUtil.showToast(R.string.key_commons_main_tip_message_center_delete_unsuccessful);
                                }
                                // Runs even when deletion failed, so a failed delete still clears
                                // the pinned state.
                                if (model.isTop()) {
                                    ListOperationManager.instance().topConversation(model.getType(), model.getPartnerId(), false, BaseListPresenter.this);
                                }
                                mView.isShowLoadingDialog(false);
                            }
                        });
                    }
                });
    }

    /**
     * Unlike deleteChat, the local list and mPubCovInfo change only when the server reports
     * SUCCESS. On failure a toast is shown and the entry stays.
     */
    @Override
    public void deletePubCovInfo(View v, final ChatListModel model) {
        mView.isShowLoadingDialog(true);
        PubCovManager.deletePubCovInfo(model.getPartnerId(), null, new IMResultCallBack() {
            @Override
            public void onResult(final ErrorCode errorCode, Object o, Exception e) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode == ErrorCode.SUCCESS) {
                            delConversationData(new ArrayList<ChatListModel>(Collections.singletonList(model)));
                            if (mPubCovInfo != null && !Utils.emptyList(mPubCovInfo.pubCovList)) {
                                // Lowers the notify unread totals using the entry's own count and
                                // a flag that is true when the entry is blocked or shows only an
                                // unread dot.
                                mPubCovInfo.decreaseNotifyUnread(model.isBlock() || model.isShowUnreadDot(), model.getUnReadCount());
                                mPubCovInfo.pubCovList.remove(model);
                            }
                            refreshUI();
                            if (model.isTop()) {
                                ListOperationManager.instance().topConversation(model.getType(), model.getPartnerId(), false, BaseListPresenter.this);
                            }
                        } else {
                            ChatCommonUtil.showToast(R.string.key_commons_main_tip_message_center_delete_unsuccessful);
                        }
                        mView.isShowLoadingDialog(false);
                    }
                });
            }
        });
    }

    /**
     * Removes each given entry if present, matched by equals. A null or empty argument is a no-op.
     */
    protected void delConversationData(List<ChatListModel> chatLists) {
        if (chatLists != null && chatLists.size() > 0) {
            synchronized (mChatListData) {
                for (ChatListModel chatListModel : chatLists) {
                    if (mChatListData.contains(chatListModel)) mChatListData.remove(chatListModel);
                }
            }
        }
    }

    /**
     * Finds the entry with a probe model that carries only the partner id, so the lookup works
     * only if ChatListModel equality matches on partner id. Unknown ids change nothing.
     */
    @Override
    public void topConversationChange(String conversationId, boolean isSetTop) {
        ChatListModel chatListModel = new ChatListModel();
        chatListModel.setPartnerId(conversationId);
        synchronized (mChatListData) {
            int index = mChatListData.indexOf(chatListModel);
            if (index > -1) {
                ChatListModel model = mChatListData.get(index);
                model.setTop(isSetTop);
                // The UI refresh runs before the counters below are adjusted. Both happen under
                // the list lock.
                refreshUI();
                if (ChatListUtil.isNotifyMsg(model.getType())) {
                    // Each counter goes up on pin and down on unpin but never below zero. For
                    // example, mTopChats at 0 stays 0 after an unpin.
                    if (isSetTop) mTopNotifies++;else
                        if (mTopNotifies > 0) mTopNotifies--;
                } else if (ChatListUtil.isPubCov(model.getType())) {
                    if (isSetTop) mTopPubCovs++;else
                        if (mTopPubCovs > 0) mTopPubCovs--;
                } else {
                    if (isSetTop) mTopChats++;else
                        if (mTopChats > 0) mTopChats--;
                }
            }
        }
    }

    /**
     * Any received push event reloads notify and pub cov data without a server sync.
     */
    @Subscribe
    public void onEvent(ActionReceivePushEvent event) {
        getNotifyAndPubCov(false);
    }

    /**
     * Rebuilds the list's shape before every view refresh. The divider is inserted and the footer
     * taken out, then the list is sorted. A divider that sorts to the last position is dropped
     * because nothing follows it. The footer is re-added at the end only when imDataStatus is 1.
     */
    protected void refreshUI() {
        mView.isShowLoadingDialog(false);
        if (mChatListData != null) {
            synchronized (mChatListData) {
                calculateDividers();
                if (!mChatListData.contains(activeDivider)) mChatListData.add(activeDivider);
                if (mChatListData.contains(footer)) mChatListData.remove(footer);
                sortListData();
                if (mChatListData.indexOf(activeDivider) == mChatListData.size() - 1) mChatListData.remove(activeDivider);
                // Status 0 means more data may exist and status 1 means all is loaded. Any other
                // value leaves the view's load-more state unchanged.
                if (imDataStatus == 0) {
                    mView.setCanLoadMore(true);
                } else if (imDataStatus == 1) {
                    mView.setCanLoadMore(false);
                }
                if (mChatListData.size() > 0 && imDataStatus == 1) mChatListData.add(footer);
                int divIndex = mChatListData.indexOf(activeDivider), footerIndex = mChatListData.indexOf(footer);
                // The entry just above the divider or the footer has its own separator line
                // hidden. An index of 0 or -1 skips this.
                if (divIndex > 0) mChatListData.get(divIndex - 1).setListV3DividerShow(false);
                if (footerIndex > 0) mChatListData.get(footerIndex - 1).setListV3DividerShow(false);
                // Worked example: five conversations with the divider at index 3 and the footer at
                // index 6 give size 7. mTotalChat is then 7 - 1 - 1 = 5 and mLatestChat is 3. With
                // no divider, mLatestChat equals mTotalChat.
                mTotalChat = mChatListData.size() - (divIndex == -1 ? 0 : 1) - (footerIndex == -1 ? 0 : 1);
                if (divIndex == -1) mLatestChat = mTotalChat;else mLatestChat = divIndex;
            }
        }
        notifyViewRefresh();
    }

    /**
     * Called at the end of every refreshUI, after the list has been reshaped and the counters
     * updated.
     */
    public abstract void notifyViewRefresh();

    /**
     * Null entries are removed first, so the sort never compares a null. Any exception from the
     * sort is printed and swallowed, which can leave the list unsorted. Callers hold the list
     * lock.
     */
    private void sortListData() {
        if (mChatListData == null || mChatListData.size() <= 1) {
            return;
        }
        try {
            for (Iterator<ChatListModel> iterator = mChatListData.iterator();iterator.hasNext();) {
                ChatListModel chatListModel = iterator.next();
                if (chatListModel == null) {
                    iterator.remove();
                }
            }
            Collections.sort(mChatListData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches are gathered first and removed in one removeAll after the loop, because removing
     * while iterating with for-each would throw. Entries with an empty type are never removed.
     */
    protected void removeOldTypeItem(List<String> oldTypeList) {
        if (mChatListData == null || mChatListData.size() <= 0 || Utils.emptyList(oldTypeList)) {
            return;
        }
        List<ChatListModel> messageCenterList = new ArrayList<>();
        synchronized (mChatListData) {
            for (ChatListModel chatListModel : mChatListData) {
                if (chatListModel != null && !TextUtils.isEmpty(chatListModel.getType())
                        && oldTypeList.contains(chatListModel.getType())) {
                    messageCenterList.add(chatListModel);
                    logger.d("ChatListPresenter", "removeOldMessageCenterItem : " + chatListModel.getPartnerId());
                }
            }
            if (messageCenterList.size() > 0) {
                mChatListData.removeAll(messageCenterList);
            }
        }
    }

    /**
     * Shows cached notify and pub cov data first, then requests fresh data, then loads
     * conversations from both the store and the server.
     */
    @Override
    public void loadingAll() {
        getCachedNotifyAndPubCov();
        getNotifyAndPubCov(false);
        getConversations();
    }

    /**
     * Records the load-more action before fetching the larger page.
     */
    @Override
    public void loadMore() {
        logMsgList(false);
        loadMoreConversations();
    }

    /**
     * Same as loadingAll without the cached step.
     */
    @Override
    public void refresh() {
        getNotifyAndPubCov(false);
        getConversations();
    }

    /**
     * Both requests are started without waiting on each other. Each merges its own results and
     * refreshes, so they may finish in either order.
     */
    protected void getConversations() {
        getDBCov();
        getOnlineCov();
    }

    /**
     * Runs the store fetch on the conversation worker. The callback sets imDataStatus and always
     * ends with refreshUI, whether the fetch succeeded or failed.
     */
    private void getDBCov() {
        ThreadUtils.getCovWork(new Runnable() {
            @Override
            public void run() {
                IMSDK.getService(IMConversationService.class).fetchConversationList(DEFAULT_LOAD_LIMIT, false, new IMResultCallBack() {
                    @Override
                    public void onResult(ErrorCode errorCode, Object conversations, Exception e) {
                        handleFetchResult(errorCode, (List<IMConversation>) conversations, e);
                    }

                    public void handleFetchResult(ErrorCode errorCode, List<IMConversation> mConversations, Exception mIMException) {
                        mView.onRefreshFinish();
                        boolean loadMore = false;
                        if (errorCode == ErrorCode.SUCCESS) {
                            // flag is true when the store returned nothing. In that case only the
                            // pinned conversations are merged.
                            boolean flag = true;
                            if (mConversations != null && mConversations.size() > 0) {
                                flag = false;
                            }
                            // A full page, for example 20 rows, means more may be stored, so
                            // imDataStatus becomes 0. Fewer rows set it to 1.
                            if (mConversations != null && mConversations.size() >= DEFAULT_LOAD_LIMIT) {
                                loadMore = true;
                            }
                            // 处理置顶会话
                            if (IMSDKConfig.isMainApp()) {
                                // Only in the main app are pinned conversations read from the
                                // store and merged ahead of the page. mTopChats is set to their
                                // count, 0 when the store returns null.
                                List<IMConversation> topConversationList = CTChatConversationDbStore.instance().getAllTopConversations();
                                mTopChats = (topConversationList == null) ? 0 : topConversationList.size();
                                if (topConversationList != null && topConversationList.size() > 0) {
                                    addConversationData(chatListModelChange(topConversationList));
                                }
                            }
                            if (!flag) {
                                addConversationData(chatListModelChange(mConversations));
                                logger.d("ChatListPresenter", "Database not empty + " + mConversations.size());
                            }
                            mView.getAllUnReadCount();
                        } else {
                            // When the store fails and the list is still empty, it retries with a
                            // load-more fetch. Any failure keeps load-more enabled.
                            if ((errorCode == ErrorCode.FAILED || errorCode == ErrorCode.EXCEPTION)
                                    && (null == mChatListData || mChatListData.size() <= 0)) {
                                loadMoreConversations();
                            }
                            loadMore = true;
                        }
                        imDataStatus = loadMore ? 0 : 1;
                        refreshUI();
                    }
                });
            }
        });
    }

    /**
     * Starts a server sync. Only a SUCCESS with a non-empty list is merged and refreshed, while
     * the refresh spinner and the loading dialog are cleared in every case.
     */
    protected void getOnlineCov() {
        IMConversationSyncManager.instance().syncAllConversationsInfoAndMessages(2, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object conversations, Exception e) {
                handleSyncResult(errorCode, (List<IMConversation>) conversations, e);
            }

            public void handleSyncResult(ErrorCode errorCode, List<IMConversation> mConversations, Exception mIMException) {
                mView.onRefreshFinish();
                boolean flag = false;
                if (errorCode == ErrorCode.SUCCESS && mConversations != null
                        && mConversations.size() > 0) {
                    flag = true;
                    // 处理置顶会话
                    if (IMSDKConfig.isMainApp()) {
                        List<IMConversation> topConversationList = CTChatConversationDbStore.instance().getAllTopConversations();
                        mTopChats = (topConversationList == null) ? 0 : topConversationList.size();
                        if (topConversationList != null && topConversationList.size() > 0) {
                            addConversationData(chatListModelChange(topConversationList));
                        }
                    }
                    addConversationData(chatListModelChange(mConversations));
                    logger.d("ChatListPresenter", "Database not empty + " + mConversations.size());
                    mView.getAllUnReadCount();
                }
                if (flag) refreshUI();
                mView.isShowLoadingDialog(false);
            }
        });
    }

    /**
     * The limit is computed on the calling thread and covers everything already shown plus one
     * page. getCount includes the divider and footer entries, so 20 conversations plus both
     * markers give a limit of 42.
     */
    private void loadMoreConversations() {
        int mCurrentLimit = DEFAULT_LOAD_LIMIT + getCount();
        ThreadUtils.getCovWork(new Runnable() {
            @Override
            public void run() {
                IMSDK.getService(IMConversationService.class).fetchConversationList(mCurrentLimit, false, new IMResultCallBack() {
                    @Override
                    public void onResult(ErrorCode errorCode, Object conversations, Exception e) {
                        handleLoadMoreResult(errorCode, (List<IMConversation>) conversations, e);
                    }

                    public void handleLoadMoreResult(ErrorCode errorCode, List<IMConversation> mConversations, Exception mIMException) {
                        mView.onLoadMoreFinish();
                        if (errorCode == ErrorCode.SUCCESS && mConversations != null) {
                            // If fewer rows come back than requested, for example 35 against 42,
                            // everything is loaded and the status becomes 1. A full 42 keeps it at
                            // 0.
                            imDataStatus = mConversations.size() >= mCurrentLimit ? 0 : 1;
                            // An empty result still updates imDataStatus but does not refresh the
                            // list.
                            if (mConversations.size() > 0) {
                                addConversationData(chatListModelChange(mConversations));
                                refreshUI();
                            }
                            logger.d("ChatListPresenter", "load more conservations! + " + mConversations.size());
                            mView.getAllUnReadCount();
                        }
                        logger.d("ChatListPresenter", "load more call back==========>" + errorCode);
                        if (errorCode == ErrorCode.EXCEPTION) {
                            if (mIMException != null) logger.d("ChatListPresenter", "Exception " + mIMException.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Null-safe size of the shown list, synthetic entries included.
     */
    private int getCount() {
        return mChatListData != null ? mChatListData.size() : 0;
    }

    /**
     * Merges converted entries into the shared list and re-sorts. The argument must not be null
     * because its size is read before any check. Null elements are skipped.
     */
    protected void addConversationData(List<ChatListModel> mConversations) {
        logger.e("addConversationData start & count = " + mConversations.size());
        if (mConversations.size() > 0) {
            synchronized (mChatListData) {
                for (ChatListModel conversation : mConversations) {
                    if (conversation == null) {
                        continue;
                    }
                    logger.d("ChatListPresenter", "addConversationData in & conversationId = " + conversation.getPartnerId()
                            + " & conversation title = " + conversation.getTitle() + " & last message = "
                            + conversation.getMessage() + " & unreadCount = " + conversation.getUnReadCount());
                    // Existing entries are found through equals. An entry whose
                    // getChangedByMsgRemoved is above 0 always replaces the old one, so a removal
                    // is not blocked by the id comparison below.
                    int index = mChatListData.indexOf(conversation);
                    if (index > -1) {
                        if (conversation.getChangedByMsgRemoved() > 0) {
                            mChatListData.set(index, conversation);
                            continue;
                        }
                        ChatListModel oldView = mChatListData.get(index);
                        long oldID = StringUtil.toLong(oldView.getMsgID());
                        long newID = StringUtil.toLong(conversation.getMsgID());
                        boolean oldEffect = IMLibUtil.effectiveID(oldView.getMsgID()), newEffect = IMLibUtil.effectiveID(conversation.getMsgID());
                        // A new entry is kept out only when both message ids are effective and the
                        // new one is older. For example, old id 105 and new id 100 keep the old
                        // entry. If either id is not effective, the new entry always wins.
                        if (oldEffect && newEffect) {
                            if (newID < oldID) continue;
                        }
                        mChatListData.set(index, conversation);
                    } else {
                        mChatListData.add(conversation);
                    }
                }
                sortListData();
            }
        }
        logger.e("addConversationData end");
    }

    /**
     * Builds view models from SDK conversations. It returns null for a null or empty input, so
     * callers need to guard before calling addConversationData. Conversations rejected by the view
     * filter, or flagged by IMLibUtil.noNeedInsertCov for their biz type, are dropped.
     */
    protected List<ChatListModel> chatListModelChange(List<IMConversation> mConversations) {
        if (mConversations == null || mConversations.size() <= 0) return null;
        logger.e("chatListModelChange start & count = " + mConversations.size());
        // This local list shadows the field of the same name, so the shared list is not touched
        // here and needs no lock.
        List<ChatListModel> mChatListData = new ArrayList<ChatListModel>();
        for (IMConversation conversation : mConversations) {
            if (conversation == null || !mView.showAfterFilter(conversation)) continue;
            if (IMLibUtil.noNeedInsertCov(String.valueOf(conversation.getBizType()))) continue;
            ChatListModel model = new ChatListModel();
            model.setConversationTag(SpecialCovTag.checkCovTag(conversation.getBizType()));
            model.setUnReadCount(conversation.getUnReadCount());
            model.setType(conversation.getType());
            model.setOwnerId(conversation.getOwnerId());
            model.setPartnerId(conversation.getPartnerId());
            // An empty display title falls back to the partner id passed through
            // StringUtil.encryptUID.
            model.setTitle(TextUtils.isEmpty(conversation.getDisplayTitle()) ?
                    StringUtil.encryptUID(conversation.getPartnerId()) : conversation.getDisplayTitle());
            model.setChangedByMsgRemoved(conversation.getChangeByMsgRemoved());
            model.setAvatarUrl(conversation.getAvatarUrl());
            model.setBlock(conversation.getIsBlock());
            model.setCreateTime(conversation.getCreateTime());
            // An empty or "0" activity time falls back to the creation time. If a last message
            // exists, its received time replaces this below.
            model.setLastActivityTime(TextUtils.isEmpty(conversation.getLastActivityTime())
                    || conversation.getLastActivityTime().equals("0") ? conversation.getCreateTime() : conversation.getLastActivityTime());
            model.setConversationBizType(conversation.getBizType());
            // Pinned state is set only in the main app, from whether a top-at time exists.
            // Elsewhere the model keeps its default.
            if (IMSDKConfig.isMainApp()) model.setTop(!TextUtils.isEmpty(conversation.getTopAtTime()));
            // A zero count from the conversation record is re-read from the store per
            // conversation, which costs one query for each such row.
            if (model.getUnReadCount() == 0) {
                int unReadCount = IMSDK.getService(IMConversationService.class)
                    .unReadMessageCountInConversation(conversation.getPartnerId());
                model.setUnReadCount(unReadCount);
                logger.d("unreadcount in db = " + unReadCount);
            }
            IMMessage lastMessage = conversation.getChatMessage();
            logger.d("chatListModelChange in & lastmessage = " + lastMessage);
            // With no cached last message, one message is read from the store and written back
            // onto the conversation, so later conversions of the same object skip the query.
            if (lastMessage == null) {
                List<IMMessage> messageList = IMSDK.getService(IMConversationService.class).
                    messagesInConversation(conversation.getPartnerId(), null, 1);
                if (messageList != null && messageList.size() > 0) {
                    lastMessage = messageList.get(0);
                }
                conversation.setChatMessage(lastMessage);
                logger.d("chatListModelChange in read db and & lastmessage = " + lastMessage);
            }
            if (lastMessage != null) {
                // The last message's received time overrides the earlier activity time, so sorting
                // follows the newest message.
                model.setLastActivityTime(String.valueOf(lastMessage.getReceivedTime()));
                IMTextMessage imTextMessage = ChatListUtil.appendMessage(model, lastMessage);
                if (imTextMessage != null) {
                    logger.d("chatListModelChange in & lastmessage body = " + imTextMessage.getText());
                    model.setMessage(imTextMessage.getText());
                } else {
                    model.setMessage("");
                    logger.d("chatListModelChange in & lastmessage body = null");
                }
                model.setThreadId(lastMessage.getThreadId() != null ? lastMessage.getThreadId() : "");
            }
            if (model.isNeedSender()) {
                model.setNickName(ChatListUtil.getNickName(conversation));
            }
            model.setThreadLinkUrl(Utils.getThreadUrl(conversation.getMessageThreadInfo()));
            mChatListData.add(model);
        }
        logger.e("chatListModelChange end & count");
        return mChatListData;
    }

    /**
     * The mark-all-read call for IM chats runs on the IO thread and is started before the list
     * check, so it runs even when the list is empty. Locally, IM chats are cleared only with
     * clearIMChat and notify entries only with clearNotify. Pub cov entries are cleared only with
     * clearPubCov, and entries of any other type are always cleared.
     */
    protected void clearChatListUnread(boolean clearIMChat, boolean clearNotify, boolean clearPubCov) {
        if (clearIMChat)
            ThreadUtils.runOnIO(new Runnable() {
            @Override
            public void run() {
                IMSDK.getService(IMConversationService.class).markAllLocalMsgRead(null);
            }
        });
        if (Utils.emptyList(mChatListData)) return;
        synchronized (mChatListData) {
            for (ChatListModel chatListModel : mChatListData) {
                if (chatListModel == null) continue;
                if (ChatListUtil.isIMChat(chatListModel.getType())) {
                    if (clearIMChat) chatListModel.setUnReadCount(0);
                } else
                    if (ChatListUtil.isNotifyMsg(chatListModel.getType())) {
                    if (clearNotify) chatListModel.setUnReadCount(0);
                } else
                        if (!ChatListUtil.isPubCov(chatListModel.getType()) || clearPubCov) {
                    chatListModel.setUnReadCount(0);
                }
            }
        }
    }

    @Override
    public abstract void clean();

    @Override
    public abstract void processDataLoad();

    /**
     * Cleans the data first, then detaches from the logout broadcast and from EventBus so no late
     * event reaches a destroyed presenter.
     */
    @Override
    public void onDestroy() {
        clean();
        unRegisterLogOutReceiver();
        EventBusManager.unregister(this);
    }

    /**
     * Login is checked on every resume. Logged in, the subclass loads data; logged out, the data
     * is cleaned. The result is remembered in currentLogin.
     */
    @Override
    public void onResume() {
        boolean checkLogin = ChatUserManager.isLogin();
        if (checkLogin) processDataLoad();else clean();
        currentLogin = checkLogin;
    }

    /**
     * Change callbacks are converted and merged on the conversation worker, then the list is
     * refreshed. The unread total is re-read only when the service's sync status is 1.
     */
    @Override
    public void onConversationChanged(final List<IMConversation> conversations) {
        ThreadUtils.getCovWork(new Runnable() {
            @Override
            public void run() {
                addConversationData(chatListModelChange(conversations));
                refreshUI();
                // 同步完成后刷新未读数
                if (IMSDK.getService(IMConversationService.class).getSyncStatus() == 1) {
                    mView.getAllUnReadCount();
                }
                mView.isShowLoadingDialog(false);
            }
        });
    }

    /**
     * Failed removals and empty ids are ignored. Otherwise the entry is removed through a probe
     * model keyed by partner id, and the list refreshes even if no entry matched.
     */
    @Override
    public void onConversationRemove(String partnerID, IMResultCallBack.ErrorCode errorCode) {
        if (errorCode == IMResultCallBack.ErrorCode.SUCCESS) {
            if (StringUtil.isEmpty(partnerID)) {
                LogUtil.d("delete event", "received delete conversation with null");
                return;
            }
            ChatListModel temp = new ChatListModel();
            temp.setPartnerId(partnerID);
            LogUtil.d("delete event", "received delete conversation" + partnerID);
            synchronized (mChatListData) {
                if (mChatListData.contains(temp)) {
                    mChatListData.remove(temp);
                    LogUtil.d("delete event", "received delete conversation success");
                }
            }
            refreshUI();
        }
    }

    /**
     * Status 1 triggers the list-show trace. The view receives the real status only on the first
     * callback and 1 on every later one.
     */
    @Override
    public void onConversationSyncStatusChange(int status, boolean haveMore) {
        if (status == 1) {
            logListShow();
        }
        logger.d("status = " + status);
        if (covListRefreshed) {
            mView.refreshTitleSyncStatus(1);
        } else {
            covListRefreshed = true;
            mView.refreshTitleSyncStatus(status);
        }
    }

    @Override
    public abstract void deleteMessageInfo(View v, ChatListModel model);

    /**
     * Runs on the network thread. The first load traces the total stored conversation count; later
     * calls record only a load-more code.
     */
    protected void logMsgList(final boolean isFirstLoad) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                if (isFirstLoad) {
                    int size = IMSDK.getService(IMConversationService.class).allConversationCount();
                    Map<String, Object> map = new HashMap<>();
                    map.put("msgCount", size);
                    IMActionLogUtil.logTrace("o_messagelist_im", map);
                } else {
                    IMActionLogUtil.logCode("c_messagelist_load_more");
                }
            }
        });
    }

    /**
     * 记录消息列表的展示
     */
    private void logListShow() {
        // Summary trace. With pinned counts 1, mLatestChat 3 and mTotalChat 5, it reports topchat
        // 1, lastestchat 3 - 1 = 2 and otherchat 5 - 3 = 2. mTopServiceMsg is reported as
        // topmessage.
        ThreadUtils.threadWork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> extra = new HashMap<>();
                boolean isLogin = IMSDK.getService(IMLoginService.class).isLogined();
                extra.put("login", isLogin ? "Y" : "N");
                if (isLogin) {
                    int topMsg = mTopChats + mTopNotifies + mTopPubCovs;
                    extra.put("topmessage", mTopServiceMsg);
                    extra.put("topchat", topMsg);
                    extra.put("lastestchat", mLatestChat - topMsg);
                    extra.put("otherchat", mTotalChat - mLatestChat);
                }
                IMActionLogUtil.logTrace("o_msglist_show", extra);
            }
        });
        // Detail trace built under the list lock, skipping the divider and footer by partner id.
        // IM chats report their numeric conversation biz type and other entries their own biz
        // type.
        ThreadUtils.threadWork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> extra = new HashMap<>();
                List<ChatListActionLogModel> msgList = new ArrayList<>();
                synchronized (mChatListData) {
                    for (ChatListModel chatListModel : mChatListData) {
                        if (chatListModel != null && !activeDividerID.equals(chatListModel.getPartnerId())
                                && !footerID.equals(chatListModel.getPartnerId())) {
                            String type = chatListModel.getType();
                            ChatListActionLogModel chatListActionLogModel = new ChatListActionLogModel();
                            chatListActionLogModel.biztype =
                                    ChatListUtil.isIMChat(type) ? String.valueOf(chatListModel.getConversationBizType()) : chatListModel.getBizType();
                            if (ChatListUtil.isPubCov(type)) {
                                chatListActionLogModel.type = "pub";
                                chatListActionLogModel.typeid = chatListModel.getPartnerId();
                            } else if (ChatListUtil.isNotifyMsg(type)) {
                                chatListActionLogModel.type = "notice";
                                chatListActionLogModel.typeid = chatListModel.getPartnerId();
                            } else {
                                chatListActionLogModel.type = "chat";
                                chatListActionLogModel.typeid = String.valueOf(chatListModel.getConversationBizType());
                            }
                            chatListActionLogModel.name = chatListModel.getTitle();
                            boolean isLatestChat = false;
                            // Pinned entries are always topchat. Otherwise an activity time no
                            // older than one month before now counts as lastestchat and anything
                            // older as otherchat.
                            if (!chatListModel.isTop()) {
                                long currentTime = StringUtil.toLong(chatListModel.getLastActivityTime());
                                Calendar calendar = Calendar.getInstance();
                                calendar.add(Calendar.MONTH, -1);
                                isLatestChat = calendar.getTimeInMillis() <= currentTime;
                            }
                            chatListActionLogModel.location = chatListModel.isTop() ? "topchat" : (isLatestChat ? "lastestchat" : "otherchat");
                            msgList.add(chatListActionLogModel);
                        }
                    }
                }
                extra.put("msglist", msgList);
                IMActionLogUtil.logTrace("o_msglist_detail", extra);
            }
        });
    }

    /**
     * Called first by loadingAll to show stored notify and pub cov data before fresh data arrives.
     */
    public abstract void getCachedNotifyAndPubCov();

    /**
     * Called by loadingAll, refresh and every push event, always with false in this class.
     */
    public abstract void getNotifyAndPubCov(boolean isNeedSync);
}
