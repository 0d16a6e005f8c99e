/*
 * Keeps the chat list screen's rows in step with the IM SDK's conversations. Results from the
 * local store, the server sync, the paged fetch and the conversation listener callbacks each pass
 * through chatListModelChange. They are then merged into mChatListData by addConversationData and
 * laid out by refreshUI, which places a top divider, an activity divider and a footer before
 * handing the list to the view. mChatListData is changed from conversation worker threads and from
 * callbacks, so every change locks on the list object itself. The listener registered in the
 * constructor stays attached until clean() is called, and the first onResume waits for SDK
 * initialization before the initial load.
 */
package ctrip.android.imkit.listv2;

import android.text.TextUtils;
import android.view.View;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.manager.ChatDetailStartManager;
import ctrip.android.imkit.mbconfig.SpecialCovTag;
import ctrip.android.imkit.messagecenter.MessageCenterManagerV2;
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
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.listener.IMConversationManagerListener;
import ctrip.android.imlib.sdk.listener.IMSDKInitStatusListener;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.IMLibUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IMChannelUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatListPresenterV2 extends BasePresenter<ChatListView> implements IChatListPresenterV2, IMConversationManagerListener {
    /**
     * Page size: the first local fetch asks for this many conversations, and each load-more asks
     * for the current row count plus this many.
     */
    public static final int DEFAULT_LOAD_LIMIT = 20;
    private CTChatLogger logger = CTChatLogger.getLogger(ChatListPresenterV2.class);

    /**
     * NEED_SYNC_DATA is the false flag passed as the second argument to both fetchConversationList
     * calls.
     */
    private static final boolean NEED_SYNC_DATA = false, NEED_LATEST_MSG = true;
    /**
     * Shared row list holding conversation models plus the divider and footer sentinel rows; it is
     * never reassigned in this class, and all changes synchronize on this list object.
     */
    private List<ChatListModel> mChatListData = new ArrayList<>();

    /**
     * Partner ids given to the three sentinel rows so they can be told apart from conversations in
     * the list.
     */
    private static final String footerID = "footer_id";
    private static final String topDividerID = "top_divider_id";
    private static final String activeDividerID = "active_divider_id";

    /**
     * Sentinel rows are created once by calculateDividers and reused on every layout pass;
     * refreshUI adds and removes them as the layout needs.
     */
    private ChatListModel footer;
    private ChatListModel topDivider;
    private ChatListModel activeDivider;
    /**
     * covListRefreshed is set by refresh() and cleared by the next sync status report;
     * mFirstLaunch lets onResume register the init listener only once.
     */
    private boolean covListRefreshed, mFirstLaunch = true;

    /**
     * Registers the listener under the same key that clean() uses to unregister it, so
     * conversation events arrive until clean() runs; also logs the list-open trace with the total
     * conversation count in the background.
     */
    public ChatListPresenterV2(ChatListView chatListView) {
        super(chatListView);
        this.calculateDividers();
        IMSDK.getService(IMConversationService.class).addConversationListener(this, "chat_list_key");
        logMsgList(true);
    }

    /**
     * Creates each sentinel only once, but recomputes the activity divider's time on every call,
     * so its boundary moves forward with the clock. refreshUI relies on the sort putting pinned
     * rows before the top divider and rows older than the activity divider after it.
     */
    private void calculateDividers() {
        if (this.topDivider == null) {
            this.topDivider = new ChatListModel();
            this.topDivider.setPartnerId(topDividerID);
            this.topDivider.setLastActivityTime("0");
            this.topDivider.setTop(true);
            this.topDivider.setType("message_tip_divider");
        }
        if (this.activeDivider == null) {
            this.activeDivider = new ChatListModel();
            this.activeDivider.setPartnerId(activeDividerID);
            this.activeDivider.setType("message_least_divider");
        }
        // Calendar.add steps back one calendar month and clamps the day of month when needed, so
        // the boundary is one calendar month before now in epoch milliseconds, not a fixed number
        // of days.
        Calendar startTime = Calendar.getInstance();
        startTime.add(Calendar.MONTH, -1);
        this.activeDivider.setLastActivityTime(String.valueOf(startTime.getTimeInMillis()));
        if (this.footer == null) {
            this.footer = new ChatListModel();
            this.footer.setPartnerId(footerID);
            this.footer.setLastActivityTime("0");
            this.footer.setType("message_footer");
        }
    }

    @Override
    public void gotoChatDetail(View view, ChatListModel chatListModel) {
        if (!mView.closeSwipeItem()) {
            if (ChatDetailStartManager.overrideBizType.contains(String.valueOf(chatListModel.getConversationBizType()))) {
                ChatDetailStartManager.instance(mView.getContext()).gotoOverrideDetail(view, chatListModel, IMChannelUtil.getMessageListTag());
            } else {
                ChatDetailStartManager.instance(mView.getContext()).gotoChatDetail(view, chatListModel, false, IMChannelUtil.getMessageListTag());
            }
        }
    }

    @Override
    public void loadMore() {
        this.logMsgList(false);
        loadMoreConversations();
    }

    @Override
    public void refresh() {
        this.covListRefreshed = true;
        getConversations();
    }

    @Override
    public void onConversationChanged(IMConversation conversation) {
        if (conversation != null) {
            List<IMConversation> conversationList = Arrays.asList(conversation);
            onConversationChanged(conversationList);
        }
    }

    @Override
    public void loadingAll() {
        getConversations();
    }

    @Override
    public void deleteChat(View view, final ChatListModel chatListModel) {
        mView.isShowLoadingDialog(true);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                IMSDK.getService(IMConversationService.class).deleteRemoteConversation(chatListModel.getPartnerId(), true, new IMResultCallBack() {
                    @Override
                    public void onResult(final IMResultCallBack.ErrorCode errorCode, Object o, Exception e) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (errorCode != IMResultCallBack.ErrorCode.SUCCESS) {
                                    ChatCommonUtil.showToast(R.string.key_commons_main_tip_message_center_delete_unsuccessful);
                                }
                                mView.isShowLoadingDialog(false);
                            }
                        });
                    }
                });
            }
        }, 200L);
    }

    @Override
    public void deleteMessageInfo(View view, ChatListModel chatListModel) {
    }

    @Override
    public void topConversationChange(String partnerId, boolean isTop) {
        ChatListModel chatListModel = new ChatListModel();
        chatListModel.setPartnerId(partnerId);
        synchronized (mChatListData) {
            int index = mChatListData.indexOf(chatListModel);
            if (index > -1) {
                ChatListModel newChatListModel = mChatListData.get(index);
                newChatListModel.setTop(isTop);
                refreshUI();
            }
        }
    }

    @Override
    public void onResume() {
        if (mFirstLaunch) {
            mFirstLaunch = false;
            IMSDK.addIMSDKInitStatusListener(new IMSDKInitStatusListener() {
                @Override
                public void finishInited(boolean isKicked) {
                    loadingAll();
                }
            });
        }
    }

    @Override
    public void onConversationChanged(final List<IMConversation> conversationList) {
        ThreadUtils.getCovWork(new Runnable() {
            @Override
            public void run() {
                addConversationData(chatListModelChange(conversationList));
                refreshUI();

                if (IMSDK.getService(IMConversationService.class).getSyncStatus() == 1) {
                    mView.getAllUnReadCount();
                }
                mView.isShowLoadingDialog(false);
            }
        });
    }

    @Override
    public void onConversationRemove(final String covId, IMResultCallBack.ErrorCode error) {
        if (error == IMResultCallBack.ErrorCode.SUCCESS) {
            if (StringUtil.isEmpty(covId)) {
                LogUtil.d("delete event", "received delete conversation with null");

            } else {
                ChatListModel removeCovModel = new ChatListModel();
                removeCovModel.setPartnerId(covId);
                LogUtil.d("delete event", "received delete conversation" + covId);
                synchronized (mChatListData) {
                    if (mChatListData.contains(removeCovModel)) {
                        int index = mChatListData.indexOf(removeCovModel);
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
    public void onConversationSyncStatusChange(int status, boolean isSyncing) {
        logger.d("status = " + status);
        // After a pull-to-refresh the next reported status shows as 1 in the title, and the flag
        // is then reset.
        if (covListRefreshed) {
            covListRefreshed = false;
            mView.refreshTitleSyncStatus(1);
        } else {
            mView.refreshTitleSyncStatus(status);
        }
    }

    /**
     * Layout pass with hasMore -1, which keeps the footer and the load-more state unchanged.
     */
    private void refreshUI() {
        refreshUI(-1);
    }

    /**
     * Lays out the rows under the list lock in a fixed order: re-time the dividers, ensure both
     * are present, pull the footer out, sort, drop a divider that has nothing on one side, then
     * place the footer by hasMore. hasMore 0 enables load-more and leaves the footer out; 1
     * appends the footer and disables load-more; any other value re-appends the footer only if it
     * was present. Example: two pinned rows and three recent rows sort as pinned, pinned, top
     * divider, three recent, activity divider, so the activity divider is removed and showList
     * gets 2 and -1.
     */
    private void refreshUI(int hasMore) {
        if (mChatListData != null) {
            synchronized (mChatListData) {
                calculateDividers();

                if (!mChatListData.contains(topDivider))
                    mChatListData.add(topDivider);
                if (!mChatListData.contains(activeDivider))
                    mChatListData.add(activeDivider);
                // The footer is taken out before sorting so that it can be appended at the very
                // end afterwards, whatever its sort key.
                boolean containFooter = mChatListData.contains(footer);
                if (containFooter) {
                    mChatListData.remove(footer);
                }

                // 做排序
                sortListData();

                // 如果开头无置顶消息，去掉顶部分割线的展示
                if (mChatListData.indexOf(topDivider) == 0) {
                    mChatListData.remove(topDivider);
                }
                // 如果结尾无非活跃会话，去掉最近活跃线的展示
                if (mChatListData.indexOf(activeDivider) == mChatListData.size() - 1) {
                    mChatListData.remove(activeDivider);
                }

                if (hasMore == 0) {
                    mView.setCanLoadMore(true);
                } else if (hasMore == 1) {
                    mChatListData.add(footer);
                    mView.setCanLoadMore(false);
                } else {
                    if (containFooter) {
                        mChatListData.add(footer);
                    }
                }
                // The list is passed to the view inside the lock. A removed divider is reported as
                // position -1.
                mView.showList(mChatListData, mChatListData.indexOf(topDivider), mChatListData.indexOf(activeDivider), true);
            }
        }
    }

    private void sortListData() {
        // Needs at least two rows. Null rows are removed through the iterator first, because the
        // natural-order sort would fail on them. Any exception is printed and swallowed, and the
        // list keeps whatever order it has at that point.
        if (mChatListData != null && mChatListData.size() > 1) {
            try {
                Iterator<ChatListModel> sor = mChatListData.iterator();
                while (sor.hasNext()) {
                    if (sor.next() == null) sor.remove();
                }
                Collections.sort(mChatListData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Starts the local-store load and the server sync without waiting for either. Both merge into
     * the same list, so for a conversation both return, whichever merges last supplies the row.
     */
    private void getConversations() {
        getDBCov();
        getOnlineCov();
    }

    /**
     * Reads the first DEFAULT_LOAD_LIMIT conversations from the local service. On success, pinned
     * conversations from the conversation store (main app only) are merged before the page. A page
     * of 20 or more lays out with hasMore 0; a shorter page uses 1 so the footer shows. Nothing is
     * laid out when both are empty. On FAILED or EXCEPTION with no rows it falls back to
     * loadMoreConversations, which then asks for 0 + 20 = 20. The refresh state is ended and the
     * dialog hidden on every result.
     */
    private void getDBCov() {
        ThreadUtils.getCovWork(new Runnable() {
            @Override
            public void run() {
                IMSDK.getService(IMConversationService.class).fetchConversationList(DEFAULT_LOAD_LIMIT, NEED_SYNC_DATA, new IMResultCallBack() {
                    @Override
                    public void onResult(ErrorCode errorCode, Object o, Exception e) {
                        onFetched(errorCode, (List<IMConversation>) o, e);
                    }

                    public void onFetched(ErrorCode errorCode, List<IMConversation> list, Exception e) {
                        boolean shouldRefreshUI = false;
                        boolean isEmpty = true;
                        boolean hasMore = true;
                        mView.onRefreshFinish();
                        if (errorCode == ErrorCode.SUCCESS) {
                            if (list != null && list.size() > 0) {
                                isEmpty = false;
                            }
                            if (list != null && list.size() >= DEFAULT_LOAD_LIMIT) {
                                hasMore = true;
                            } else {
                                hasMore = false;
                            }

                            // 1.先绘制置顶会话列表
                            List<IMConversation> topCovList;
                            if (IMSDKConfig.isMainApp() && (topCovList = CTChatConversationDbStore.instance().getAllTopConversations()) != null && topCovList.size() > 0) {
                                List<ChatListModel> turnList = chatListModelChange(topCovList);
                                addConversationData(turnList);
                                shouldRefreshUI = true;
                            }
                            // 2.再绘制剩下的会话列表
                            if (!isEmpty) {
                                List<ChatListModel> turnList = chatListModelChange(list);
                                addConversationData(turnList);
                                logger.d("ChatListPresenter", "Database not empty + " + list.size());
                                shouldRefreshUI = true;
                            }
                            mView.getAllUnReadCount();

                        } else if ((errorCode == ErrorCode.FAILED || errorCode == ErrorCode.EXCEPTION) && (mChatListData == null || mChatListData.size() <= 0)) {
                            loadMoreConversations();
                        }
                        if (shouldRefreshUI) {
                            if (hasMore)
                                refreshUI(0);
                            else
                                refreshUI(1);
                        }
                        mView.isShowLoadingDialog(false);
                    }

                });
            }
        });

    }

    // 需要联网同步一次服务端的会话数据
    private void getOnlineCov() {
        // On success with a non-empty result, pinned conversations (main app only) and then the
        // synced conversations are merged and laid out with hasMore -1, so paging state stays as
        // the local load set it. An empty or failed sync changes no rows but still ends the
        // refresh state and hides the dialog.
        IMConversationSyncManager.instance().syncAllConversationsInfoAndMessages(2, new IMResultCallBack() {

            @Override
            public void onResult(ErrorCode errorCode, Object o, Exception e) {
                onFetched(errorCode, (List<IMConversation>) o, e);
            }

            public void onFetched(ErrorCode errorCode, List<IMConversation> list, Exception e) {
                boolean shouldRefreshUI = false;
                boolean isEmpty = true;
                mView.onRefreshFinish();
                if (errorCode == ErrorCode.SUCCESS) {
                    if (list != null && list.size() > 0) {
                        isEmpty = false;
                    }
                    // 1.先绘制置顶会话列表
                    if (!isEmpty) {
                        List<IMConversation> topCovList;
                        if (IMSDKConfig.isMainApp() && (topCovList = CTChatConversationDbStore.instance().getAllTopConversations()) != null && topCovList.size() > 0) {
                            List<ChatListModel> turnList = chatListModelChange(topCovList);
                            addConversationData(turnList);
                        }
                    }

                    // 2.再绘制剩下的会话列表
                    if (!isEmpty) {
                        List<ChatListModel> turnList = chatListModelChange(list);
                        addConversationData(turnList);
                        logger.d("ChatListPresenter", "Database not empty + " + list.size());
                        mView.getAllUnReadCount();
                        shouldRefreshUI = true;
                    }
                }
                if (shouldRefreshUI) {
                    refreshUI();
                }
                mView.isShowLoadingDialog(false);
            }
        });
    }


    /**
     * Re-fetches from the start with a larger limit instead of an offset, and merging replaces
     * rows already shown. The limit is captured before the work is posted and counts every row,
     * sentinels included: 18 conversations, two dividers and the footer give 21 + 20 = 41. A
     * result shorter than the limit lays out with hasMore 1 and adds the footer; otherwise hasMore
     * 0 keeps load-more on. An empty result leaves the layout untouched.
     */
    private void loadMoreConversations() {
        final int limit = getCount() + DEFAULT_LOAD_LIMIT;
        ThreadUtils.getCovWork(new Runnable() {
            @Override
            public void run() {
                IMSDK.getService(IMConversationService.class).fetchConversationList(limit, NEED_SYNC_DATA, new IMResultCallBack() {
                    @Override
                    public void onResult(ErrorCode errorCode, Object o, Exception e) {
                        onFetched(errorCode, (List<IMConversation>) o, e);
                    }

                    public void onFetched(ErrorCode errorCode, List<IMConversation> list, Exception e) {
                        mView.onLoadMoreFinish();
                        if (errorCode == ErrorCode.SUCCESS) {
                            if (list != null) {
                                if(list.size()>0){
                                    List<ChatListModel> turnList = chatListModelChange(list);
                                    addConversationData(turnList);
                                    if (list.size() >= limit) {
                                        refreshUI(0);
                                    } else {
                                        refreshUI(1);
                                    }

                                }
                                logger.d("ChatListPresenter", "load more conservations! + " + list.size());
                                mView.getAllUnReadCount();
                            }
                        }
                        logger.d("ChatListPresenter", "load more call back==========>" + errorCode);
                        if (errorCode == ErrorCode.EXCEPTION) {
                            if (e != null) {
                                logger.d("ChatListPresenter", "Exception " + e.getMessage());
                            }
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
     * For each non-null model, replaces the row equal to it (per ChatListModel.equals) in place or
     * appends it; then it saves a time and re-sorts, all under the list lock. A null or empty list
     * only logs.
     */
    private void addConversationData(List<ChatListModel> list) {
        logger.e("addConversationData start & count = " + (list == null ? 0 : list.size()));
        if (list != null && list.size() > 0) {
            synchronized (mChatListData) {
                for (ChatListModel chatListModel : list) {
                    if (chatListModel != null) {
                        logger.d("ChatListPresenter", "addConversationData in & conversationId = " + chatListModel.getPartnerId() + " & conversation title = " + chatListModel.getTitle() + " & last message = " + chatListModel.getMessage() + " & unreadCount = " + chatListModel.getUnReadCount());
                        if (mChatListData.indexOf(chatListModel) > -1) {
                            int location = mChatListData.indexOf(chatListModel);
                            if (location >= 0 && location < mChatListData.size()) {
                                mChatListData.set(location, chatListModel);
                            }

                        } else {
                            mChatListData.add(chatListModel);
                        }
                    }
                }

                // The saved value is the received time of the newest message in the message store,
                // or "0" when there is none; it is not taken from the merged rows.
                MessageCenterManagerV2.saveCurrentActivityTime(getLastActivityTime());
                logger.d("ChatListPresenter", "save time");
                sortListData();
            }
        }
        logger.e("addConversationData end");
    }

    private String getLastActivityTime() {

        IMMessage lastMessage = CTChatMessageDbStore.instance().latestMsgInDB();
        return lastMessage != null ? String.valueOf(lastMessage.getReceivedTime()) : "0";
    }

    /**
     * Returns null for null or empty input; otherwise it returns a list that may be empty after
     * filtering. It skips null conversations, those the view's filter rejects and those whose biz
     * type IMLibUtil excludes. Missing data is filled from local sources: a blank title becomes
     * the encrypted partner id, and a missing last message is fetched as the single newest one.
     */
    protected List<ChatListModel> chatListModelChange(List<IMConversation> data) {
        List<ChatListModel> chatList = null;
        if (data != null && data.size() > 0) {
            logger.e("chatListModelChange start & count = " + data.size());
            chatList = new ArrayList<>();
            for (IMConversation conversation : data) {

                // 过滤掉不需要展示的会话
                if (conversation == null ||
                        !mView.showAfterFilter(conversation) ||
                        IMLibUtil.noNeedInsertCov(String.valueOf(conversation.getBizType()))) {
                    continue;
                }

                ChatListModel chatListModel = new ChatListModel();
                chatListModel.setConversationTag(SpecialCovTag.checkCovTag(conversation.getBizType()));
                chatListModel.setUnReadCount(conversation.getUnReadCount());
                chatListModel.setType(conversation.getType());
                chatListModel.setOwnerId(conversation.getOwnerId());
                chatListModel.setPartnerId(conversation.getPartnerId());
                chatListModel.setTitle(TextUtils.isEmpty(conversation.getDisplayTitle()) ? StringUtil.encryptUID(conversation.getPartnerId()) : conversation.getDisplayTitle());
                chatListModel.setAvatarUrl(conversation.getAvatarUrl());
                chatListModel.setBlock(conversation.getIsBlock());
                chatListModel.setCreateTime(conversation.getCreateTime());
                // An empty or "0" activity time falls back to the create time, so the row still
                // sorts by a real time; for example, "0" with a create time set yields the create
                // time.
                chatListModel.setLastActivityTime(TextUtils.isEmpty(conversation.getLastActivityTime()) || conversation.getLastActivityTime().equals("0") ? conversation.getCreateTime() : conversation.getLastActivityTime());
                chatListModel.setConversationBizType(conversation.getBizType());
                if (IMSDKConfig.isMainApp()) {
                    // The top flag is set only in the main app, from a non-empty topAtTime;
                    // elsewhere it keeps the model's default.
                    chatListModel.setTop(!TextUtils.isEmpty(conversation.getTopAtTime()));
                }

                // A reported count of 0 is re-read from the service, so a stored nonzero count can
                // replace it.
                if (chatListModel.getUnReadCount() == 0) {
                    int unreadCount = IMSDK.getService(IMConversationService.class).unReadMessageCountInConversation(conversation.getPartnerId());
                    chatListModel.setUnReadCount(unreadCount);
                    logger.d("unreadcount in db = " + unreadCount);
                }
                IMMessage lastMessage = conversation.getChatMessage();
                logger.d("chatListModelChange in & lastmessage = " + lastMessage);
                if (lastMessage == null) {
                    List<IMMessage> lastMessages = IMSDK.getService(IMConversationService.class).messagesInConversation(conversation.getPartnerId(), null, 1);
                    if (lastMessages != null && lastMessages.size() > 0) {
                        lastMessage = lastMessages.get(0);
                    }
                    logger.d("chatListModelChange in read db and & lastmessage = " + lastMessage);
                }
                if (lastMessage != null) {
                    // The shown text comes from the text message returned by appendMessage, or is
                    // empty when that returns null; the thread id is set only when a last message
                    // exists, with null turned into "".
                    IMTextMessage imTextMessage = ChatListUtil.appendMessage(chatListModel, lastMessage);
                    if (imTextMessage != null) {
                        logger.d("chatListModelChange in & lastmessage body = " + imTextMessage.getText());
                        chatListModel.setMessage(imTextMessage.getText());
                    } else {
                        chatListModel.setMessage("");
                        logger.d("chatListModelChange in & lastmessage body = " + null);
                    }
                    chatListModel.setThreadId(lastMessage.getThreadId() == null? "" : lastMessage.getThreadId());
                }
                if (chatListModel.isNeedSender()) {
                    chatListModel.setNickName(ChatListUtil.getNickName(conversation));
                }
                chatListModel.setThreadLinkUrl(Utils.getThreadUrl(conversation.getMessageThreadInfo()));
                chatList.add(chatListModel);
            }
            logger.e("chatListModelChange end & count");
        }
        return chatList;
    }

    @Override
    public void clean() {
        // Unregisters with the same key the constructor used, removing the listener added there.
        IMSDK.getService(IMConversationService.class).removeConversationListener(this, "chat_list_key");
    }

    /**
     * Logs on the network thread: true sends the open trace with the total conversation count,
     * false sends the load-more code.
     */
    protected void logMsgList(final boolean isOpen) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                if (isOpen) {
                    int msgCount = IMSDK.getService(IMConversationService.class).allConversationCount();
                    Map<String, Object> extraInfo = new HashMap<>();
                    extraInfo.put("msgCount", msgCount);
                    IMActionLogUtil.logTrace("o_messagelist_im", extraInfo);
                } else {
                    IMActionLogUtil.logCode("c_messagelist_load_more");
                }
            }
        });
    }


}
