/*
 * Presenter for a chat list screen that merges three sources into one sorted list of ChatListModel
 * entries held in mChatListData: local conversations read in pages of DEFAULT_LOAD_LIMIT,
 * conversations returned by an online sync, and message-center items plus a service-message block
 * fetched through MessageCenterManagerV3. Each source converts or merges its results through
 * chatListModelChange and addConversationData, then calls refreshUI. refreshUI inserts an
 * active-period divider and a trailing footer, recomputes counters and hands the list to the view.
 * The list is touched by SDK callbacks and worker threads, so every mutation locks on
 * mChatListData. Loading starts through onResume and processDataLoad, and clean, onDestroy or a
 * local logout broadcast detaches the listener and resets state.
 */
package ctrip.android.imkit.listv3;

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
import ctrip.android.imkit.listv3.widget.IMKitOverLayoutManager;
import ctrip.android.imkit.manager.ChatDetailStartManager;
import ctrip.android.imkit.mbconfig.SpecialCovTag;
import ctrip.android.imkit.messagecenter.v3.MessageCenterManagerV3;
import ctrip.android.imkit.messagecenter.v3.model.NotifyInfo;
import ctrip.android.imkit.messagecenter.v3.model.ServiceMessage;
import ctrip.android.imkit.presenter.BasePresenter;
import ctrip.android.imkit.utils.ChatListUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.conversation.IMConversationSyncManager;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.listener.IMConversationManagerListener;
import ctrip.android.imlib.sdk.listener.IMSDKInitStatusListener;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.IMLibUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IMChannelUtil;
import ctrip.business.messagecenter.v3.ReceiveNotifyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class ChatListPresenterV3 extends BasePresenter<ChatListView>
        implements IChatListPresenterV3, IMConversationManagerListener {
    /**
     * Page size for local conversation fetches; a fetch that returns at least this many rows means
     * more may exist.
     */
    public static final int DEFAULT_LOAD_LIMIT = 20;

    /**
     * Chooses between the tab and the standalone listener key; clean must use the same key as
     * addListListener, or the listener stays attached.
     */
    protected ListSource listSource;

    private CTChatLogger logger = CTChatLogger.getLogger(ChatListPresenterV3.class);
    /**
     * Fixed partner ids give the divider and footer a stable identity, so contains, indexOf and
     * remove find the same placeholder on every refresh.
     */
    private static final String activeDividerID = "active_divider_id";
    private static final String footerID = "footer_id";
    private static final boolean NEED_SYNC_DATA = false;
    /**
     * Set on the first sync status change; after that the title is always told status 1.
     */
    private boolean covListRefreshed = false;
    private ChatListModel activeDivider;
    private ChatListModel footer;
    /**
     * Single list backing the view, and also the lock object for all reads and writes from
     * callback and worker threads.
     */
    private List<ChatListModel> mChatListData;
    private ServiceMessage mServiceMessage;
    private LogoutReceiver logoutReceiver;
    private boolean receiverRegistered;

    /**
     * Counters for pinned notify items, pinned chats, top service messages, chats above the
     * divider and all chats; they feed only the o_msglist_show trace in logListShow.
     */
    private int mTopNotifies;
    private int mTopChats;
    private int mTopServiceMsg;
    private int mLatestChat;
    private int mTotalChat;

    /**
     * Whether the last resume saw a logged-in user; processDataLoad uses it to choose between a
     * full first load and a notify-only refresh.
     */
    private boolean currentLogin = false;

    /**
     * Order matters: receiver registration reads mView, which super sets, and calculateDividers
     * must create the divider and footer before any refreshUI. EventBus registration comes last,
     * so onEvent can only arrive once the list exists.
     */
    public ChatListPresenterV3(ChatListView view, ListSource listSource) {
        super(view);
        registerLogOutReceiver();
        mChatListData = new ArrayList<ChatListModel>();
        mServiceMessage = new ServiceMessage();
        this.listSource = listSource;
        calculateDividers();
        logMsgList(true);
        EventBusManager.register(this);
    }

    /**
     * Registers a LogoutReceiver for the local "com.ctrip.messagebox.logout" action at most once.
     * receiverRegistered stays false if the view has no context or registration throws, so a later
     * call may try again.
     */
    private void registerLogOutReceiver() {
        if (!receiverRegistered) {
            Context context = mView.getContext();
            if (context != null) {
                try {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.ctrip.messagebox.logout");
                    logoutReceiver = new LogoutReceiver(this);
                    LocalBroadcastManager.getInstance(context)
                            .registerReceiver(logoutReceiver, filter);
                    receiverRegistered = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Mirrors registration: it acts only when a receiver was registered and the view still has a
     * context, and it clears the flag only after a successful unregister.
     */
    private void unRegisterLogOutReceiver() {
        if (receiverRegistered && logoutReceiver != null) {
            Context context = mView.getContext();
            if (context != null) {
                try {
                    LocalBroadcastManager.getInstance(context)
                            .unregisterReceiver(logoutReceiver);
                    receiverRegistered = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Any ReceiveNotifyEvent posted on the EventBus re-fetches the message-center list without the
     * main-list check.
     */
    @Subscribe
    public void onEvent(ReceiveNotifyEvent event) {
        getNotifyMsg(false);
    }

    /**
     * The listener key depends on listSource; clean removes the listener with the same key.
     */
    private void addListListener() {
        IMSDK.getService(IMConversationService.class).addConversationListener(
                this,
                listSource == ListSource.TAB ? "chat_tab_list_key" : "chat_list_key");
    }

    /**
     * Creates the divider and footer placeholders once, but moves the divider's timestamp on every
     * call to one month before now, so each refreshUI re-places it among conversations by the
     * current cutoff. The footer keeps time "0", yet refreshUI removes it before sorting and
     * appends it after, so its position never depends on that value.
     */
    private void calculateDividers() {
        // active list divider
        if (activeDivider == null) {
            activeDivider = new ChatListModel();
            activeDivider.setPartnerId(activeDividerID);
            activeDivider.setType("message_least_divider");
        }
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        activeDivider.setLastActivityTime(String.valueOf(calendar.getTimeInMillis()));

        // footer item
        if (footer == null) {
            footer = new ChatListModel();
            footer.setPartnerId(footerID);
            footer.setLastActivityTime("0");
            footer.setType("message_footer");
        }
    }

    @Override
    public void gotoChatDetail(View v, ChatListModel model) {
        // Biz types listed in overrideBizType open through gotoOverrideDetail, and all others open
        // the normal detail page with the flag false; both pass the message-list tag.
        if (ChatDetailStartManager.overrideBizType.contains(String.valueOf(model.getConversationBizType()))) {
            ChatDetailStartManager.instance(mView.getContext()).gotoOverrideDetail(v, model, IMChannelUtil.getMessageListTag());
        } else {
            ChatDetailStartManager.instance(mView.getContext()).gotoChatDetail(v, model, false, IMChannelUtil.getMessageListTag());
        }
    }

    @Override
    public void loadMore() {
        // Logs the load-more action before fetching the next, larger range.
        logMsgList(false);
        loadMoreConversations();
    }

    @Override
    public void refresh() {
        // Pull-to-refresh reloads the notify list without the main-list check, then reloads local
        // and online conversations.
        getNotifyMsg(false);
        getConversations();
    }

    @Override
    public void onConversationChanged(IMConversation conversation) {
        if (conversation != null) {
            // Wraps a single change into the list overload; a null conversation is ignored.
            onConversationChanged(Arrays.asList(conversation));
        }
    }

    @Override
    public void loadingAll() {
        // Same as refresh, except that true lets MessageCenterManagerV3 apply its main-list check.
        getNotifyMsg(true);
        getConversations();
    }

    @Override
    public void deleteChat(View v, final ChatListModel mCurrentChatinfo) {
        // Deletes the conversation remotely. This method leaves mChatListData unchanged and, on
        // success, only lowers the pinned-chat counter, guarded so it never drops below zero. The
        // callback moves to the UI thread before touching the toast, counter or dialog.
        mView.isShowLoadingDialog(true);
        IMSDK.getService(IMConversationService.class).deleteRemoteConversation(mCurrentChatinfo.getPartnerId(),
                true, new IMResultCallBack() {
                    @Override
                    public void onResult(ErrorCode code, Object result, Exception e) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (code != ErrorCode.SUCCESS) {
                                    ChatCommonUtil.showToast(R.string.key_commons_main_tip_message_center_delete_unsuccessful);
                                } else if (mCurrentChatinfo.isTop() && mTopChats > 0) {
                                    mTopChats--;
                                }
                                mView.isShowLoadingDialog(false);
                            }
                        });
                    }
                });
    }

    @Override
    public void deleteMessageInfo(View v, final ChatListModel model) {
        mView.isShowLoadingDialog(true);
        // Message-center items keep their message type in the partner id; a non-numeric id gives
        // type 0.
        int msgType = StringUtil.toInt(model.getPartnerId(), 0);
        IMResultCallBack callBack = new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode code, Object result, Exception e) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (code == ErrorCode.SUCCESS) {
                            // Local removal happens only after the remote delete succeeds; the
                            // entry is wrapped in a new ArrayList before it is handed to
                            // delConversationData.
                            delConversationData(new ArrayList<>(Arrays.asList(model)));
                            refreshUI();
                            if (model.isTop()) {
                                // A pinned notify item also lowers the pinned-notify counter that
                                // feeds the show trace.
                                mTopNotifies--;
                            }
                        } else {
                            ChatCommonUtil.showToast(R.string.key_commons_main_tip_message_center_delete_unsuccessful);
                        }
                        mView.isShowLoadingDialog(false);
                    }
                });
            }
        };
        MessageCenterManagerV3.deleteMessageCenterInfoV3(msgType, model.getPostTime(), callBack);
    }

    @Override
    public void topConversationChange(String partnerId, boolean istop) {
        // A probe model with only the partner id set; the lookup finds the real entry only through
        // ChatListModel equality on that id.
        ChatListModel chatListInfo = new ChatListModel();
        chatListInfo.setPartnerId(partnerId);
        synchronized (mChatListData) {
            int index = mChatListData.indexOf(chatListInfo);
            if (index > -1) {
                ChatListModel model = mChatListData.get(index);
                model.setTop(istop);

                // 处理置顶数量逻辑
                refreshUI();
                // Message-center entries count toward mTopNotifies and all other entries toward
                // mTopChats. Decrements stop at zero: mTopChats 0 with istop false stays 0.
                if ("message_center".equalsIgnoreCase(model.getType())) {
                    if (istop) {
                        mTopNotifies++;
                    } else if (mTopNotifies > 0){
                        mTopNotifies--;
                    }
                } else {
                    if (istop) {
                        mTopChats++;
                    } else if (mTopChats > 0){
                        mTopChats--;
                    }
                }
            }
        }
    }

    @Override
    public void clearAllUnread(int item, int bubble) {
        mView.isShowLoadingDialog(true);

        // Clears unread counts on the server side; item and bubble are passed through unchanged.
        MessageCenterManagerV3.clearAllUnread(item, bubble, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode code, Object result, Exception e) {
                handleClearAllUnreadResult(code, (String) result, e);
            }

            private void handleClearAllUnreadResult(ErrorCode code, String result, Exception e) {
                // result is cast to String, and the log line tolerates a null code.
                LogUtil.d("ChatListPresenterV3_clearAllUnread", result + " " + (code != null ? code.name() : "none"));
                mView.isShowLoadingDialog(false);
                // On success the local view catches up: notify items are emptied, message-center
                // and chat unread counts are zeroed, and the list is redrawn. The title badge is
                // then cleared and the top service-message counter reset.
                if (code == ErrorCode.SUCCESS) {
                    //clear unreadcount of message center item ui in list
                    clearUINotifyUnread();
                    //clear unreadcount of chat item ui in list
                    clearUIChatUnread();
                    refreshUI();
                    //set all chat unreadcount 0
                    mView.clearTitleUnread();
                    mTopServiceMsg = 0;
                } else {
                    ChatCommonUtil.showCommonErrorToast();
                }
            }
        });
    }

    @Override
    public void setUnreadServiceMsgCount(int serviceMsgCount) {
        // Capped at IMKitOverLayoutManager.maxCount, the same cap applied when notify results
        // arrive.
        mTopServiceMsg = Math.min(serviceMsgCount, IMKitOverLayoutManager.maxCount);
    }

    private void clearUIChatUnread() {
        // Marks every locally stored message read on the IO thread, while the in-memory models are
        // zeroed straight away, so the list can show zero before the store has finished.
        ThreadUtils.runOnIO(new Runnable() {
            @Override
            public void run() {
                IMSDK.getService(IMConversationService.class).markAllLocalMsgRead(null);
            }
        });

        if (!Utils.emptyList(mChatListData)) {
            synchronized (mChatListData) {
                for (ChatListModel model : mChatListData) {
                    if (model != null) {
                        // Only non-message-center entries are zeroed here; clearUINotifyUnread
                        // handles the message-center ones.
                        if (!TextUtils.equals(model.getType(), "message_center")) {
                            model.setUnReadCount(0);
                        }
                    }
                }
            }
        }
    }

    private void clearUINotifyUnread() {
        //clear all notify message
        if (mServiceMessage != null && !Utils.emptyList(mServiceMessage.Items)) {
            mServiceMessage.Items = new ArrayList<>();
            mServiceMessage.UnreadCount = 0;
        }

        if (!Utils.emptyList(mChatListData)) {
            synchronized (mChatListData) {
                for (ChatListModel model : mChatListData) {
                    if (model != null) {
                        if (TextUtils.equals(model.getType(), "message_center")) {
                            model.setUnReadCount(0);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        // A logged-out user gets clean. Either way, currentLogin records this resume's state only
        // after processDataLoad has read the previous one.
        boolean isLogin = ChatUserManager.isLogin();
        if (isLogin) {
            processDataLoad();
        } else {
            clean();
        }
        currentLogin = isLogin;
    }

    @Override
    public void processDataLoad() {
        // Adds the conversation listener on every call.
        addListListener();
        // A first load after login or after clean shows the loading dialog, parses the list
        // parameters and defers loadingAll until the SDK reports that init has finished. Otherwise
        // only the notify list is refreshed.
        if (!currentLogin) {
            mView.isShowLoadingDialog(true);
            MessageCenterManagerV3.parseListParams();
            IMSDK.addIMSDKInitStatusListener(new IMSDKInitStatusListener() {
                @Override
                public void finishInited(boolean isSdkInited) {
                    loadingAll();
                }
            });
        } else {
            getNotifyMsg(false);
        }
        currentLogin = true;
    }

    @Override
    public void onConversationChanged(final List<IMConversation> conversations) {
        // Runs on the conversation worker, and merged models replace entries with equal ids. The
        // unread total is re-requested only when the sync status is 1, and the loading dialog is
        // always dismissed.
        ThreadUtils.getCovWork(new Runnable() {
            @Override
            public void run() {
                addConversationData(chatListModelChange(conversations));
                refreshUI();
                if (IMSDK.getService(IMConversationService.class).getSyncStatus() == 1) {
                    mView.getAllUnReadCount();
                }
                mView.isShowLoadingDialog(false);
            }
        });
    }

    @Override
    public void onConversationRemove(String conversationId, IMResultCallBack.ErrorCode errorCode) {
        if (errorCode == IMResultCallBack.ErrorCode.SUCCESS) {
            // An empty id is only logged; nothing is removed or redrawn.
            if (StringUtil.isEmpty(conversationId)) {
                LogUtil.d("delete event", "received delete conversation with null");
            } else {
                ChatListModel model = new ChatListModel();
                model.setPartnerId(conversationId);
                LogUtil.d("delete event", "received delete conversation" + conversationId);
                synchronized (mChatListData) {
                    // Removes the entry by partner-id equality through a probe model, then redraws
                    // and asks the view to recount unread outside the lock.
                    if (mChatListData.contains(model)) {
                        int index = mChatListData.indexOf(model);
                        mChatListData.remove(index);
                        LogUtil.d("delete event", "received delete conversation success");
                    }
                }
                refreshUI();
                mView.getAllUnReadCount();
            }
        }
    }

    @Override
    public void onConversationSyncStatusChange(int status, boolean refreshListUI) {
        // Status 1 also sends the show trace built from the current counters.
        if (status == 1) {
            logListShow();
        }
        logger.d("status = " + status);
        // Only the first callback forwards the real status; every later callback shows status 1 in
        // the title.
        if (covListRefreshed) {
            mView.refreshTitleSyncStatus(1);
        } else {
            covListRefreshed = true;
            mView.refreshTitleSyncStatus(status);
        }
    }

    private void logListShow() {
        // Runs off the calling thread and reads the counters without locking, so the trace uses
        // whatever refreshUI and the fetch handlers last stored. Example: mLatestChat 8, mTopChats
        // 2, mTopNotifies 1 and mTotalChat 15 give topchat 3, lastestchat 5 and otherchat 7.
        ThreadUtils.threadWork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> logMap = new HashMap<>();
                boolean isLogined = IMSDK.getService(IMLoginService.class).isLogined();
                logMap.put("login", isLogined ? "Y" : "N");
                if (isLogined) {
                    logMap.put("topmessage", mTopServiceMsg);
                    logMap.put("topchat", mTopChats + mTopNotifies);
                    logMap.put("lastestchat", mLatestChat - (mTopNotifies + mTopChats));
                    logMap.put("otherchat", mTotalChat - mLatestChat);
                }
                IMActionLogUtil.logTrace("o_msglist_show", logMap);
            }
        });
    }

    private void refreshUI() {
        // -1 leaves the view's load-more state unchanged.
        refreshUI(-1);
    }

    /**
     * Rebuilds the placeholders and the derived counters on each call. loadMoreFlag 0 enables load
     * more, 1 disables it, and any other value leaves it as it is.
     */
    private void refreshUI(int loadMoreFlag) {
        mView.isShowLoadingDialog(false);
        if (mChatListData != null) {
            synchronized (mChatListData) {
                // add dividers
                calculateDividers();
                // The divider is added before sorting so that it lands among the conversations;
                // the old footer is taken out so that sorting cannot move it.
                if (!mChatListData.contains(activeDivider)) {
                    mChatListData.add(activeDivider);
                }
                if (mChatListData.contains(footer)) {
                    mChatListData.remove(footer);
                }

                // sort
                sortListData();

                // A divider that sorts to the very end has nothing below it, so it is dropped.
                // Example: [A, B, divider] becomes [A, B].
                if (mChatListData.indexOf(activeDivider) == mChatListData.size() - 1) {
                    mChatListData.remove(activeDivider);
                }

                // check can load more
                if (loadMoreFlag == 0) {
                    // 可以加载更多
                    mView.setCanLoadMore(true);
                } else if (loadMoreFlag == 1) {
                    // 不可以加载更多
                    mView.setCanLoadMore(false);
                }

                // add footer
                if(mChatListData.size() > 0) {
                    // The footer is appended only to a non-empty list and only after sorting, so
                    // it is always the last entry.
                    mChatListData.add(footer);
                }

                int activeDividerIndex = mChatListData.indexOf(activeDivider);
                int footerIndex = mChatListData.indexOf(footer);

                // The item just above the divider and the item just above the footer hide their
                // own divider line; index 0 is skipped because nothing sits above it.
                if (activeDividerIndex > 0) {
                    ChatListModel model = mChatListData.get(activeDividerIndex - 1);
                    model.setListV3DividerShow(false);
                }
                if (footerIndex > 0) {
                    ChatListModel model = mChatListData.get(footerIndex - 1);
                    model.setListV3DividerShow(false);
                }
                // Placeholders are subtracted from the size. Example: 12 entries with the divider
                // at index 7 plus the footer give mTotalChat 10 and mLatestChat 7; with no
                // divider, mLatestChat equals mTotalChat.
                mTotalChat = mChatListData.size() - (activeDividerIndex == -1 ? 0 : 1) - (footerIndex == -1 ? 0 : 1);
                if (activeDividerIndex == -1) {
                    mLatestChat = mTotalChat;
                } else {
                    mLatestChat = activeDividerIndex;
                }
            }
        }
        // Runs outside the lock and even when nothing changed, so the view always receives the
        // current list and service message.
        mView.showList(mChatListData, mServiceMessage);
    }

    /**
     * Nulls are removed first because Collections.sort calls compareTo, and a null element would
     * throw. Any exception is printed and leaves the list in its current order. Callers hold the
     * mChatListData lock.
     */
    private void sortListData() {
        if (mChatListData != null && mChatListData.size() > 1) {
            try {
                Iterator<ChatListModel> iter = mChatListData.iterator();
                while (iter.hasNext()) {
                    ChatListModel item = iter.next();
                    if (item == null) {
                        iter.remove();
                    }
                }
                Collections.sort(mChatListData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the local store first, then starts the online sync; both results merge into the same
     * list.
     */
    private void getConversations() {
        getDBCov();
        getOnlineCov();
    }

    /*
     * 加载分页数据限制默认20
     * */
    private void getDBCov() {
        // Fetches the first DEFAULT_LOAD_LIMIT local conversations on the conversation worker.
        ThreadUtils.getCovWork(new Runnable() {
            @Override
            public void run() {
                IMSDK.getService(IMConversationService.class).fetchConversationList(DEFAULT_LOAD_LIMIT, false, new IMResultCallBack() {
                    @Override
                    public void onResult(ErrorCode code, Object result, Exception e) {
                        handleDBConversationResult(code, (List<IMConversation>) result, e);
                    }

                    private void handleDBConversationResult(ErrorCode error_code, List<IMConversation> conversations, Exception e) {
                        boolean loadMoreFlag;
                        mView.onRefreshFinish();
                        if (error_code == ErrorCode.SUCCESS) {
                            boolean CoversationIsEmpty = (conversations == null || conversations.size() <= 0);
                            // A full page means more rows may exist. Example: 20 rows give flag 0
                            // and enable load more; 7 rows give 1 and disable it.
                            loadMoreFlag = (conversations != null && conversations.size() >= DEFAULT_LOAD_LIMIT);
                            // In the main app, pinned conversations are also read from the store
                            // and merged, and their count sets mTopChats; outside it the counter
                            // is not touched here.
                            if (IMSDKConfig.isMainApp()) {
                                List<IMConversation> topCovs = CTChatConversationDbStore.instance().getAllTopConversations();
                                mTopChats = (topCovs == null ? 0 : topCovs.size());
                                if (topCovs != null && topCovs.size() > 0) {
                                    addConversationData(chatListModelChange(topCovs));
                                }
                            }
                            if (!CoversationIsEmpty) {
                                addConversationData(chatListModelChange(conversations));
                                logger.d("ChatListPresenter", "Database not empty + " + conversations.size());
                            }
                            mView.getAllUnReadCount();
                        } else {
                            // A failed or exceptional read while the list is empty falls back to
                            // loadMoreConversations; any failure leaves load more enabled.
                            if ((error_code == ErrorCode.FAILED || error_code == ErrorCode.EXCEPTION)
                                    && (mChatListData == null || mChatListData.size() <= 0)) {
                                loadMoreConversations();
                            }
                            loadMoreFlag = true;
                        }
                        refreshUI(loadMoreFlag ? 0 : 1);
                    }
                });
            }
        });
    }

    private void getOnlineCov() {
        // Syncs conversations from the server. Only a non-empty successful result changes the list
        // and redraws it, so a failure keeps the local data on screen.
        IMConversationSyncManager.instance().syncAllConversationsInfoAndMessages(2, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode code, Object result, Exception e) {
                handleDBConversationResult(code, (List<IMConversation>) result, e);
            }

            private void handleDBConversationResult(ErrorCode error_code, List<IMConversation> conversations, Exception e) {
                boolean refreshUIFlag = false;
                mView.onRefreshFinish();
                if (error_code == ErrorCode.SUCCESS && conversations != null && conversations.size() > 0) {
                    if (IMSDKConfig.isMainApp()) {
                        List<IMConversation> topCovs = CTChatConversationDbStore.instance().getAllTopConversations();
                        mTopChats = (topCovs == null ? 0 : topCovs.size());
                        if (topCovs != null && topCovs.size() > 0) {
                            addConversationData(chatListModelChange(topCovs));
                        }
                    }
                    addConversationData(chatListModelChange(conversations));
                    logger.d("ChatListPresenter", "Database not empty + " + conversations.size());
                    mView.getAllUnReadCount();
                    refreshUIFlag = true;
                }
                if (refreshUIFlag) {
                    refreshUI();
                }
                // The loading dialog is dismissed whether or not the sync changed anything.
                mView.isShowLoadingDialog(false);
            }
        });
    }

    /**
     * load service message
     */
    private void getNotifyMsg(boolean checkHasLoadMainList) {
        // The result carries the service-message block and the non-service message-center items; a
        // failure or a null result leaves every field untouched.
        MessageCenterManagerV3.sendGetMainList(checkHasLoadMainList, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode code, Object result, Exception e) {
                handleNotifyResult(code, (NotifyInfo) result, e);
            }

            private void handleNotifyResult(ErrorCode error_code, NotifyInfo notifyInfo, Exception e) {
                if (error_code == ErrorCode.SUCCESS && notifyInfo != null) {
                    mServiceMessage = notifyInfo.serviceMessage;
                    if (mServiceMessage != null) {
                        // An empty or null item list gives 0; otherwise the item count is capped
                        // at maxCount.
                        mTopServiceMsg = Utils.emptyList(mServiceMessage.Items) ? 0
                                : Math.min(mServiceMessage.Items.size(), IMKitOverLayoutManager.maxCount);
                    }
                    // The pinned-notify count is the size of MessageCenterManagerV3's shared
                    // top-message id list.
                    mTopNotifies = Utils.emptyList(MessageCenterManagerV3.mTopMessageIDV3) ? 0
                            : MessageCenterManagerV3.mTopMessageIDV3.size();

                    if (!Utils.emptyList(notifyInfo.nonServiceList)) {
                        // Old message-center entries are removed before the new ones are added, so
                        // items gone from the server disappear locally; an empty nonServiceList
                        // keeps the current entries.
                        removeOldMessageCenterItem();
                        addConversationData(notifyInfo.nonServiceList);
                        logger.d("ChatListPresenter", "message back");
                    }

                    // The redraw is posted to the UI thread even when no entries changed, so a new
                    // service message still reaches the view.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshUI();
                        }
                    });
                }
            }
        });
    }

    /**
     * Matches are collected first and removed afterwards, because removing inside a for-each loop
     * would throw ConcurrentModificationException.
     */
    private void removeOldMessageCenterItem() {
        if (mChatListData != null && mChatListData.size() > 0) {
            List<ChatListModel> needRemove = new ArrayList<ChatListModel>();
            synchronized (mChatListData) {
                for (ChatListModel model : mChatListData) {
                    if (model != null && "message_center".equals(model.getType())) {
                        needRemove.add(model);
                        logger.d("ChatListPresenter", "removeOldMessageCenterItem : "
                                + model.getPartnerId());
                    }
                }
                if (needRemove != null && needRemove.size() > 0) {
                    mChatListData.removeAll(needRemove);
                }
            }
        }
    }

    /**
     * startPos counts every entry in the list, including the divider, footer and message-center
     * items. The request asks for all rows up to newCount, not just the next page, and merged
     * entries replace equal ones. Example: 22 entries give newCount 42; 42 or more rows returned
     * enable load more, and fewer disable it.
     */
    private void loadMoreConversations() {
        final int startPos = getCount();
        final int newCount = startPos + DEFAULT_LOAD_LIMIT;
        ThreadUtils.getCovWork(new Runnable() {
            @Override
            public void run() {
                IMSDK.getService(IMConversationService.class).fetchConversationList(newCount, false, new IMResultCallBack() {
                    @Override
                    public void onResult(ErrorCode code, Object result, Exception e) {
                        handleDBConversationResult(code, (List<IMConversation>) result, e);
                    }

                    private void handleDBConversationResult(ErrorCode error_code, List<IMConversation> conversations, Exception e) {
                        boolean hasMoreFlag = false;
                        mView.onLoadMoreFinish();
                        if (error_code == ErrorCode.SUCCESS && conversations != null) {
                            // An empty successful result neither merges nor redraws, so the
                            // load-more state stays as it was; the unread total is still
                            // re-requested.
                            if (conversations.size() > 0) {
                                addConversationData(chatListModelChange(conversations));
                                hasMoreFlag = conversations.size() >= newCount;
                                refreshUI(hasMoreFlag ? 0 : 1);
                            }
                            logger.d("ChatListPresenter", "load more conservations! + " + conversations.size());
                            mView.getAllUnReadCount();
                        }
                        logger.d("ChatListPresenter", "load more call back==========>" + error_code);
                        if (error_code == ErrorCode.EXCEPTION && e != null) {
                            logger.d("ChatListPresenter", "Exception " + e.getMessage());
                        }
                    }
                });
            }
        });
    }

    private int getCount() {
        return mChatListData != null ? mChatListData.size() : 0;
    }

    /**
     * Merges incoming models by equality: an equal entry is replaced in place and a new one is
     * appended. Null entries are skipped, and null or empty input does nothing. The list is
     * re-sorted before the lock is released.
     */
    private void addConversationData(List<ChatListModel> datas) {
        logger.e("addConversationData start & count = " + (datas == null ? 0 : datas.size()));
        // 获取增量,进行合并
        if (datas != null && datas.size() > 0) {
            synchronized (mChatListData) {
                for (ChatListModel chatinfo : datas) {
                    if (chatinfo != null) {
                        logger.d("ChatListPresenter", "addConversationData in & conversationId = " + chatinfo.getPartnerId() + " & conversation title = " + chatinfo.getTitle() + " & last message = " + chatinfo.getMessage() + " & unreadCount = " + chatinfo.getUnReadCount());
                        if (mChatListData.indexOf(chatinfo) > -1) {
                            int index = mChatListData.indexOf(chatinfo);
                            if (index >= 0 && index < mChatListData.size()) {
                                mChatListData.set(index, chatinfo);
                            }
                        } else {
                            mChatListData.add(chatinfo);
                        }
                    }
                }
                sortListData();
            }
        }
        logger.e("addConversationData end");
    }

    /**
     * Removes the first equal entry for each input model and ignores models that are not in the
     * list.
     */
    private void delConversationData(List<ChatListModel> datas) {
        if (datas != null && datas.size() > 0) {
            synchronized (mChatListData) {
                for (ChatListModel chatinfo : datas) {
                    if (mChatListData.contains(chatinfo)) {
                        int index = mChatListData.indexOf(chatinfo);
                        mChatListData.remove(index);
                    }
                }
            }
        }
    }

    /**
     * Returns null, not an empty list, for null or empty input, which addConversationData accepts.
     * Conversations the view filters out, or whose biz type IMLibUtil.noNeedInsertCov reports, are
     * skipped.
     */
    protected List<ChatListModel> chatListModelChange(List<IMConversation> chatListInfoV2s) {
        List<ChatListModel> models = null;
        if (chatListInfoV2s != null && chatListInfoV2s.size() > 0) {
            logger.e("chatListModelChange start & count = " + chatListInfoV2s.size());
            models = new ArrayList<ChatListModel>();
            for (IMConversation it : chatListInfoV2s) {
                if (it == null || !mView.showAfterFilter(it)) {
                    continue;
                }
                if (IMLibUtil.noNeedInsertCov(String.valueOf(it.getBizType()))) {
                    continue;
                }
                ChatListModel model = new ChatListModel();
                model.setConversationTag(SpecialCovTag.checkCovTag(it.getBizType()));
                model.setUnReadCount(it.getUnReadCount());
                model.setType(it.getType());
                model.setOwnerId(it.getOwnerId());
                model.setPartnerId(it.getPartnerId());
                // An empty display title falls back to StringUtil.encryptUID of the partner id.
                model.setTitle(TextUtils.isEmpty(it.getDisplayTitle()) ? StringUtil.encryptUID(it.getPartnerId()) : it.getDisplayTitle());
                model.setAvatarUrl(it.getAvatarUrl());
                model.setBlock(it.getIsBlock());
                model.setCreateTime(it.getCreateTime());
                // An empty or "0" last activity time falls back to the creation time, so a
                // conversation with no activity still has a time to sort on.
                model.setLastActivityTime(TextUtils.isEmpty(it.getLastActivityTime())
                        || it.getLastActivityTime().equals("0") ? it.getCreateTime()
                        : it.getLastActivityTime());
                model.setConversationBizType(it.getBizType());
                if (IMSDKConfig.isMainApp()) {
                    // Pinned state is set only in the main app, from a non-empty top time.
                    model.setTop(!TextUtils.isEmpty(it.getTopAtTime()));
                }
                // A zero unread count on the conversation is re-read from the local store.
                if (model.getUnReadCount() == 0) {
                    int unreadCount = IMSDK.getService(IMConversationService.class)
                            .unReadMessageCountInConversation(it.getPartnerId());
                    model.setUnReadCount(unreadCount);
                    logger.d("unreadcount in db = " + unreadCount);
                }
                IMMessage message = it.getChatMessage();
                logger.d("chatListModelChange in & lastmessage = " + message);
                // A missing last message is read from the local store, one message at most, and
                // written back onto the conversation, so a later conversion of the same object
                // skips the lookup.
                if (message == null) {
                    List<IMMessage> messages = IMSDK.getService(IMConversationService.class)
                            .messagesInConversation(it.getPartnerId(), null, 1);
                    if (messages != null && messages.size() > 0) {
                        message = messages.get(0);
                    }
                    it.setChatMessage(message);
                    logger.d("chatListModelChange in read db and & lastmessage = " + message);
                }
                if (message != null) {
                    // ChatListUtil.appendMessage builds the preview text; a null result gives an
                    // empty preview.
                    IMTextMessage textMessage = ChatListUtil.appendMessage(model, message);
                    if (textMessage != null) {
                        logger.d("chatListModelChange in & lastmessage body = " + textMessage.getText());
                        model.setMessage(textMessage.getText());
                    } else {
                        model.setMessage("");
                        logger.d("chatListModelChange in & lastmessage body = null");
                    }
                    // A null thread id is stored as an empty string.
                    model.setThreadId(message.getThreadId() == null ? "" : message.getThreadId());
                }
                // The sender nickname is filled only when the model asks for a sender.
                if (model.isNeedSender()) {
                    model.setNickName(ChatListUtil.getNickName(it));
                }
                model.setThreadLinkUrl(Utils.getThreadUrl(it.getMessageThreadInfo()));
                models.add(model);
            }
            logger.e("chatListModelChange end & count");
        }
        return models;
    }

    /**
     * Holds the presenter through its interface, and every intent it receives calls clean.
     */
    public static class LogoutReceiver extends BroadcastReceiver {
        private IChatListPresenterV3 presenterV3;

        public LogoutReceiver(IChatListPresenterV3 presenterV3) {
            this.presenterV3 = presenterV3;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (presenterV3 != null) {
                presenterV3.clean();
            }
        }
    }


    @Override
    public void clean() {
        // The listener is always removed, but only the tab list also resets the login state,
        // empties the list and service message and pushes that empty state to the view; the
        // standalone list keeps its data.
        boolean isTab = listSource == ListSource.TAB;
        String manageTag = isTab ? "chat_tab_list_key" : "chat_list_key";
        IMSDK.getService(IMConversationService.class).removeConversationListener(this, manageTag);

        if (isTab) {
            currentLogin = false;
            synchronized (mChatListData) {
                mChatListData.clear();
            }
            mServiceMessage = new ServiceMessage();
            mView.showList(mChatListData, mServiceMessage);
        }
    }

    @Override
    public void onDestroy() {
        // Detaches in order: the conversation listener through clean, then the logout receiver,
        // then the EventBus subscription.
        clean();
        unRegisterLogOutReceiver();
        EventBusManager.unregister(this);
    }

    /**
     * On the network thread, the initial call logs the total conversation count, and later calls
     * log the load-more click code.
     */
    protected void logMsgList(final boolean isInit) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                if (isInit) {
                    int count = IMSDK.getService(IMConversationService.class).allConversationCount();
                    Map<String, Object> logMap = new HashMap<String, Object>();
                    logMap.put("msgCount", count);
                    IMActionLogUtil.logTrace("o_messagelist_im", logMap);
                } else {
                    IMActionLogUtil.logCode("c_messagelist_load_more");
                }
            }
        });
    }

}
