/*
 * Keeps the local chat database in step with the server in two phases. First, pages of the
 * conversation list are fetched from a stored lastMessageTime cursor and upserted together with
 * group or user rows. Then the latest messages of the store's active conversations are fetched in
 * batches of ten and merged into the stored messages. Server messages pass through a filter and a
 * parser that handle revoke notices, group system types and read or send status, and are then
 * written and announced through the chat and conversation managers. Static fields shared by all
 * callers track a run: startSync counts and stamps it, isCanSync throttles new runs within 30 s,
 * and stopSync finalises it once and broadcasts completion. Separate static entry points fetch one
 * conversation's history by id range and refresh one conversation's title, avatar and block state.
 */
package ctrip.android.imlib.sdk.conversation;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ctrip.android.imbridge.model.mobileconfig.ConfigModel;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.config.IMUrlConfig;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.IMGlobalDefs;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.constant.MessagePlayStatus;
import ctrip.android.imlib.sdk.constant.MessageReceivedStatus;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.constant.MessageStatus;
import ctrip.android.imlib.sdk.constant.MessageType;
import ctrip.android.imlib.sdk.db.entity.ContactInfo;
import ctrip.android.imlib.sdk.db.entity.Conversation;
import ctrip.android.imlib.sdk.db.entity.GroupInfo;
import ctrip.android.imlib.sdk.db.entity.Message;
import ctrip.android.imlib.sdk.db.entity.SyncFlag;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatGroupInfoDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatGroupMemberDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatSQLiteOpenHelper;
import ctrip.android.imlib.sdk.db.store.CTChatSyncFlagStore;
import ctrip.android.imlib.sdk.db.store.CTChatUserInfoDbStore;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.manager.IMChatManager;
import ctrip.android.imlib.sdk.manager.IMConversationManager;
import ctrip.android.imlib.sdk.manager.IMCoreConfigManager;
import ctrip.android.imlib.sdk.manager.IMLoginManager;
import ctrip.android.imlib.sdk.manager.IMManager;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.socket.IMConnectionService;
import ctrip.android.imlib.sdk.support.IMAudioDownloader;
import ctrip.android.imlib.sdk.thread.IMIOThreadPool;
import ctrip.android.imlib.sdk.thread.IMRunnable;
import ctrip.android.imlib.sdk.thread.IMThreadController;
import ctrip.android.imlib.sdk.ubt.CTChatLogWriteUtil;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.ChatDateUtil;
import ctrip.android.imlib.sdk.utils.IMLibUtil;
import ctrip.android.imlib.sdk.utils.LogUtils;
import ctrip.android.imlib.sdk.utils.MessageUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.imlib.sdk.utils.XmppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton manager whose sync bookkeeping lives in static fields, so the state is shared
 * process-wide rather than per instance. ownerId is the only instance field. The entry points are
 * the public sync method, the static single-conversation history fetch and the static
 * conversation-info refresh.
 */
public class IMConversationSyncManager extends IMManager {
    /**
     * 保存上次会话同步时间的key
     */
    private final static String SYNC_COLUMN_NAME = "LAST_CONVERSATIONS_SYNC_TIME";
    private static CTChatLogger logger = CTChatLogger.getLogger(IMConversationSyncManager.class);
    private static final String TAG = "IMConversationSyncManager";
    /**
     * Batch size for the message phase. syncLatestMessagesForConversationListV2 sends criteria for
     * at most this many conversations per request and recurses on the rest. A batch smaller than
     * this size is treated as the last batch.
     */
    private static final int kSyncConversationsMessagePageSize = 10;// 10个会话为一组请求拉取消息
    /**
     * Keyed by syncId. A failed list request puts 1 here, and stopSync removes the key. The map is
     * synchronized only in stopSync and in that failure path.
     */
    public static HashMap<String, Object> sessionRetryMap = new HashMap<>();
    private static HashMap<String, Object> messageRetryMap = new HashMap<>();

    /**
     * Account the synced rows are written under. doOnStart sets it and reset empties it. Both sync
     * phases overwrite it with the current account when it is empty or differs (compared
     * case-insensitively), and a conversation created during sync takes this value as its owner.
     */
    private String ownerId;
    private static final long MIN_SYNC_TIME = 30000;        //同步会话列表的时间间隔

    /**
     * Returns the singleton, which is created eagerly when the class initialises.
     */
    public static IMConversationSyncManager instance() {
        return inst;
    }

    private static IMConversationSyncManager inst = new IMConversationSyncManager();

    /**
     * 按同步类型保存上次同步时间
     */
    private static Map<Integer, Long> lastSyncTimeStamp = new HashMap<>();

    /**
     * 记录当前的同步task任务数量
     */
    private static int syncTasks = 0;
    /**
     * Wall-clock ms of the latest startSync for any type other than 3; isCanSync measures the 30 s
     * throttle from it. stopSync does not change this field, because it declares a local variable
     * of the same name.
     */
    private static long lastSyncTime = 0;

    @Override
    public void doOnStart() {
        // Clears the run counters before reading the account, so a new start does not inherit a
        // syncTasks count that would make isCanSync throttle the first sync.
        clearSyncTasks();
        ownerId = IMLoginManager.instance().currentAccount();
    }

    /**
     * 注销用户登录后清除保存的数据
     */
    @Override
    public void reset() {
        // An empty ownerId makes the next sync phase adopt whatever account is current at that
        // time.
        ownerId = "";
    }

    /**
     * Returns silently, with no callback, when there is no login info. Each call gets a random
     * UUID syncId, which links the retry-map entry and every stopSync of this run. The work is
     * queued either on the IO pool or directly on the conversation worker, as chosen by
     * useNewThreadPool.
     */
    public void syncAllConversationsInfoAndMessages(final int actionType, final IMResultCallBack callBack) {
        if (IMLoginManager.instance().currentLoginInfo() == null) {
            logger.e("syncAllConversationsInfoAndMessages return because logininfo is null");
            return;
        }
        final String syncId = UUID.randomUUID().toString();
        if (useNewThreadPool()) {
            IMIOThreadPool.execute(new IMRunnable() {
                @Override
                public void run() {
                    super.run();
                    syncAllConversationsInfoAndMessages(actionType, syncId, callBack);
                }
            });
        } else {
            // The old path queues directly on the conversation worker, and the private overload
            // then queues onto that worker again.
            ThreadUtils.getCovWork(new Runnable() {
                @Override
                public void run() {
                    syncAllConversationsInfoAndMessages(actionType, syncId, callBack);
                }
            });
        }
    }

    /**
     * Reads the integer key new_thread_pool from the core config JSON. Only an explicit 0 selects
     * the old path. A missing config, a missing key (default 1) or unparsable JSON all give true.
     */
    private boolean useNewThreadPool() {
        try {
            ConfigModel model = IMCoreConfigManager.instance().getIMCoreConfig();
            if (model != null) {
                JSONObject jsonObject = new JSONObject(model.configContent);
                return jsonObject.optInt("new_thread_pool", 1) != 0;
            }
        } catch (Exception ignore) {
        }
        return true;
    }

    /**
     * Always hops onto the conversation worker, so on the IO-pool path the work is dispatched
     * twice. The throttle check and startSync run inside that worker. Any exception there is
     * swallowed, and in that case the caller's callback is never reached.
     */
    private void syncAllConversationsInfoAndMessages(final int actionType, final String syncId, final IMResultCallBack callBack) {
        ThreadUtils.getCovWork(new Runnable() {

            @Override
            public void run() {
                try {
                    // When throttled, the run ends here with no startSync, no stopSync and no
                    // callback.
                    if (!isCanSync(actionType)) {
                        return;
                    }
                    startSync(syncId, actionType);
                    // The stored sync flag holds the lastMessageTime of the last page that was
                    // written. Without a flag, the main app starts from "0" and other hosts from
                    // "-1", which getLastSyncTimestampServer turns into 0 and -1 for the request.
                    SyncFlag syncFlag = CTChatSyncFlagStore.instance().syncFlagForName(SYNC_COLUMN_NAME);
                    String lastSyncTimestampLocalTemp;
                    if (IMSDKConfig.isMainApp()) {
                        lastSyncTimestampLocalTemp = "0";
                    } else {
                        lastSyncTimestampLocalTemp = "-1";
                    }
                    if (null != syncFlag) {
                        lastSyncTimestampLocalTemp = syncFlag.getSyncFlagValue();
                    }
                    getLatestConversationsWithLastMessageTime(lastSyncTimestampLocalTemp, actionType, syncId, callBack, false);
                } catch (Exception ignore) {
                }
            }
        });
        // The notify broadcast for action types 4 to 7 is sent right after queuing, not after the
        // sync finishes. It is sent even when the throttle later skips the run.
        if (actionType == 4
                || actionType == 5
                || actionType == 6
                || actionType == 7) {
            sendNotifySync();
        }
    }

    /**
     * Uses the context's global sendBroadcast with a bare action and no extras, unlike the
     * sync-finish notice, which goes through LocalBroadcastManager.
     */
    private static void sendNotifySync() {
        Intent intent = new Intent();
        intent.setAction("CHAT_NOTIFICATION_SYNC");
        IMSDK.getContext().sendBroadcast(intent);
    }

    /**
     * 分页拉取会话列表，并保存到本地
     */
    private void getLatestConversationsWithLastMessageTime(String lastSyncTimestampLocalTemp, final int syncType, final String syncId, final IMResultCallBack callBack, final boolean isPaging) {
        // Re-aligns ownerId with the current account before each page request. The response
        // handler compares against it again, which detects an account switch that happens while
        // the request is in flight.
        String currentAccountLatest = IMLoginManager.instance().currentAccount();
        if (TextUtils.isEmpty(ownerId) || !ownerId.equalsIgnoreCase(currentAccountLatest)) {
            ownerId = currentAccountLatest;
        }
        String selectUrl = IMUrlConfig.getLatestConversationsUrl();

        // Example: a stored flag of "1700" sends lastMessageTime 1700; an empty or non-numeric
        // flag sends 0.
        long lastMessageTime = getLastSyncTimestampServer(lastSyncTimestampLocalTemp);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("lastMessageTime", lastMessageTime);                     // 最近一次同步的lastMessageTime
        // Uses a 30 s timeout. The list phase hands off to pullMessagesByActivityConversationV2 on
        // request failure, on an empty final page, after the last page and on a parse exception.
        // Only an owner mismatch stops without pulling messages.
        IMHttpClientManager.instance().asyncPostRequestUtilForeground(selectUrl, params, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object object, Exception e) {
                handleResponse(errorCode, (JSONObject) object, e);
            }
            private void handleResponse(final ErrorCode errorCode, final JSONObject jsonResp, final Exception exception) {
                // A failure records the syncId in sessionRetryMap, and stopSync removes that same
                // key immediately afterwards. Messages for locally active conversations are still
                // pulled. The caller gets FAILED as soon as that pull is queued, not when it
                // finishes.
                if (errorCode != ErrorCode.SUCCESS || jsonResp == null) {
                    synchronized (IMConversationSyncManager.class) {
                        if (!sessionRetryMap.containsKey(syncId)) {
                            sessionRetryMap.put(syncId, 1);
                        }
                    }
                    stopSync(syncId, syncType);
                    pullMessagesByActivityConversationV2(syncId, syncType);
                    if (callBack != null)
                        callBack.onResult(ErrorCode.FAILED, null, null);
                } else {
                    try {
                        // Only logs when parsing runs on the main thread; it does not move the
                        // work elsewhere.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            // 当前为主线程，不允许执行这种耗时操作
                            logger.e("start parse main thread running");
                        }
                        // getLong, getBoolean and getJSONArray throw when a key is missing, which
                        // lands in the catch below. Messages are still pulled and the caller gets
                        // EXCEPTION.
                        long lastTimestamp = jsonResp.getLong("lastMessageTime");
                        boolean haveRest = jsonResp.getBoolean("haveRest");
                        JSONArray allConversationsArray = jsonResp.getJSONArray("conversations");
                        // A non-empty page asks the connection service to connect before any rows
                        // are written.
                        if (allConversationsArray != null && allConversationsArray.length() > 0) {
                            IMSDK.getService(IMConnectionService.class).connect(false, null);
                        }

                        String ownerIdInternalDefault = IMLoginManager.instance().currentAccount();
                        // If the account changed between request and response, nothing is written:
                        // the run stops and the caller gets FAILED.
                        if (StringUtil.equalsIgnoreCase(ownerId, ownerIdInternalDefault)) {
                            // An empty page with haveRest false counts as success. The stopSync is
                            // left to the message phase that follows, which ends the run when it
                            // runs out of conversations.
                            if ((null == allConversationsArray || 0 == allConversationsArray.length()) &&
                                    !haveRest) {
                                //没有新数据
                                pullMessagesByActivityConversationV2(syncId, syncType);
                                if (callBack != null)
                                    callBack.onResult(ErrorCode.SUCCESS, null, null);
                                return;
                            }
                            int count = allConversationsArray.length();
                            final List<IMConversation> updatedConversations = new ArrayList<>();
                            for (int i = 0; i < count; i++) {
                                JSONObject objConversation = allConversationsArray.getJSONObject(i);
                                if (objConversation == null) {
                                    continue;
                                }
                                // Conversations whose bizType IMLibUtil.noNeedInsertCov rejects
                                // are skipped entirely. They get no row and no group or user info,
                                // and they are left out of the change event.
                                int bizType = objConversation.optInt("bizType", 0);
                                if (IMLibUtil.noNeedInsertCov(String.valueOf(bizType))) {
                                    continue;
                                }
                                String partnerJid = objConversation.optString("partnerJid", "");
                                String type = objConversation.optString("type", "");
                                String  avatar= objConversation.optString("avatar", "");
                                String nickName= objConversation.optString("name", "");
                                final int unreadCount = objConversation.optInt("unreadCount");
                                final long unreadTimeline = objConversation.optLong("unreadTimeline");
                                final boolean isBlock = objConversation.optBoolean("isBlock", false);
                                final long createAt = objConversation.optLong("createAt", 0);
                                final long updateAt = objConversation.optLong("lastTimestamp", 0);
                                final long lastMsgId = objConversation.optLong("lastMsgId", 0);
                                final String lastTimestampStr = String.valueOf(updateAt);
                                String lastMessage = objConversation.optString("lastMessage", "");
                                int msgType = objConversation.optInt("msgType", 0);
                                // An unread count of 0 from the server marks every stored message
                                // of that conversation read, before the conversation row is
                                // updated.
                                if(unreadCount == 0){
                                    //更新本地所有未读数据为已读
                                    CTChatMessageDbStore.instance().updateAllMessageReadedForConversation(partnerJid);
                                }
                                // Upsert: an existing row keeps its other fields, and only the
                                // values from this entry are written over it. Owner and partner
                                // ids are set only on new rows.
                                IMConversation cov = CTChatConversationDbStore.instance().conversationForId(partnerJid);
                                if (cov == null) {
                                    cov = new IMConversation();
                                    cov.setOwnerId(ownerId);
                                    cov.setPartnerId(partnerJid);
                                }
                                // Type, avatar, title, block flag, creation time, bizType and
                                // last-activity time are always overwritten from the server entry.
                                // createAt and lastTimestamp become 0 when missing.
                                cov.setType(type);
                                cov.setAvatarUrl(avatar);
                                cov.setTitle(nickName);
                                cov.setIsBlock(isBlock);
                                cov.setCreateTime(createAt+"");
                                cov.setBizType(bizType);
                                cov.setLastActivityTime(lastTimestampStr);

                                //保存上次同步的服务器的lastmsgid到数据库中
                                logger.e("conversationdid: " + partnerJid + ", lastservermsgid: " + lastMsgId);
                                // lastServerMsgId is overwritten unconditionally here with the
                                // server's lastMsgId ("0" when the key is missing). parseMessages,
                                // by contrast, only moves it forward.
                                cov.setLastServerMsgId(lastMsgId + "");
                                // Rows are written one by one inside the loop. A parse error
                                // part-way through leaves the earlier rows of the page saved but
                                // the cursor unchanged, so the page is fetched again on the next
                                // sync.
                                CTChatConversationDbStore.instance().insertConversation(cov, false);
                                updatedConversations.add(cov);

                                // Group conversations also upsert a group-info row. A new row gets
                                // group type "1000" and push enabled unless the conversation is
                                // blocked (isBlock true gives 0). Name and avatar are always
                                // refreshed. Chat conversations upsert the partner's user info in
                                // the same way; other types write only the conversation row.
                                if ("groupchat".equalsIgnoreCase(type)) {
                                    GroupInfo groupInfo = CTChatGroupInfoDbStore.instance().getGroupInfoByGroupId(partnerJid);
                                    if (groupInfo == null) {
                                        groupInfo = new GroupInfo();
                                        groupInfo.setConversationID(partnerJid);
                                        groupInfo.setGroupType("1000");
                                        groupInfo.setIsPush(isBlock ? 0 : 1);
                                    }
                                    groupInfo.setGroupName(nickName);
                                    groupInfo.setGroupAvatar(avatar);
                                    CTChatGroupInfoDbStore.instance().insertGroupInfoWithEntity(groupInfo);
                                } else if ("chat".equalsIgnoreCase(type)) {
                                    IMUserInfo userInfo = CTChatUserInfoDbStore.instance().userForID(partnerJid);
                                    if (userInfo != null) {
                                        userInfo.setPortraitUrl(avatar);
                                        userInfo.setNick(nickName);
                                    } else {
                                        userInfo = new IMUserInfo();
                                        userInfo.setUserID(partnerJid);
                                        userInfo.setPortraitUrl(avatar);
                                        userInfo.setNick(nickName);
                                    }
                                    CTChatUserInfoDbStore.instance().insertUserInfo(userInfo);
                                }
                            }
                            //解析好了，缓存imuser到内存里面
                            IMLoginManager.judgeAndCacheIMUser();

                            // One change event per page, carrying only the conversations written
                            // on this page.
                            IMConversationManager.instance().triggerConversationChangeEvent(updatedConversations);
                            // The cursor is saved after each page is written. If a later page
                            // fails, the next sync resumes from this page's lastMessageTime
                            // instead of from the start.
                            CTChatSyncFlagStore.instance().insertSyncFlag(SYNC_COLUMN_NAME, "" + lastTimestamp);

                            // Paging recursion: each page's lastMessageTime becomes the next
                            // request's cursor until haveRest is false. Example: the first request
                            // sends 0 and gets lastMessageTime 500 with haveRest true; the second
                            // sends 500 and gets 900 with haveRest false, so 900 is stored. The
                            // run then stops, the caller gets SUCCESS and the message phase
                            // starts.
                            if (haveRest) {
                                //递归一下
                                getLatestConversationsWithLastMessageTime("" + lastTimestamp, syncType, syncId, callBack, true);
                            } else {
                                //会话列表页翻页到底了，把本地缺的消息体给重新拉取一下
                                stopSync(syncId, syncType);
                                if (callBack != null)
                                    callBack.onResult(ErrorCode.SUCCESS, null, null);
                                pullMessagesByActivityConversationV2(syncId, syncType);
                            }
                        } else {
                            stopSync(syncId, syncType);
                            if (callBack != null)
                                callBack.onResult(ErrorCode.FAILED, null, null);
                        }
                    } catch (Exception e) {
                        // 解析异常，把本地缺的消息体给重新拉取一下
                        pullMessagesByActivityConversationV2(syncId, syncType);
                        if (callBack != null)
                            callBack.onResult(ErrorCode.EXCEPTION, null, null);
                    }
                }
            }
        }, 30000);
    }

    /**
     * 把本地保存的同步时间转换成long类型
     */
    private static long getLastSyncTimestampServer(String lastSyncTimestampLocalTemp) {
        // Converts the stored cursor text. Empty or non-numeric text yields 0, while "-1" passes
        // through as -1.
        long lastSyncTimestampServer = 0;
        if(!TextUtils.isEmpty(lastSyncTimestampLocalTemp)){
            try{
                lastSyncTimestampServer = Long.parseLong(lastSyncTimestampLocalTemp);
            }catch (Exception e){
            }
        }

        return lastSyncTimestampServer;
    }

    /**
     * 获取本地需要同步消息体的会话列表
     */
    private List<Conversation> getNeedSyncMsgConversations() {
        // Which conversations count as active is decided by the store's allActiveConversations. A
        // null result is treated by the caller like an empty list.
        logger.d("getNeedSyncMsgConversations");
        List<Conversation> convList = CTChatConversationDbStore.instance().allActiveConversations();
        logger.d("getNeedSyncMsgConversations end & count = %d", convList != null ? convList.size() : 0);
        return convList;
    }

    /**
     * Entry to the message phase. The conversation list is read on the calculation thread, and a
     * null or empty list ends the run with stopSync. Otherwise the first batch starts with the
     * retry flag true, so a batch answered with FAILED is requested once more.
     */
    private void pullMessagesByActivityConversationV2(final String syncId, final int type) {
        String currentAccount = IMLoginManager.instance().currentAccount();
        if (TextUtils.isEmpty(ownerId) || !ownerId.equalsIgnoreCase(currentAccount)) {
            ownerId = currentAccount;
        }

        IMThreadController.runOnCalcThread(new IMRunnable() {
            @Override
            public void run() {
                super.run();
                List<Conversation> allConversationList = getNeedSyncMsgConversations();
                if (allConversationList != null && allConversationList.size() > 0) {
                    logger.e("start parse & allConversationList count = " + allConversationList.size());
                    syncLatestMessagesForConversationListV2(allConversationList, "retry", syncId, type, true);
                } else {
                    stopSync(syncId, type);
                }
            }
        });

    }

    /**
     * 每次取10个会话拉取最新消息，剩余的会话递归拉取
     */
    private void syncLatestMessagesForConversationListV2(final List<Conversation> allConversationList, final String retry,
                                                         final String syncId, final int syncType, final boolean isPullMessgeBySessionId) {
        // Recursive batch loop: each call sends one request for up to ten conversations and, when
        // the batch was full, recurses on a copy of the list with that batch removed. Example with
        // 25 conversations: batches of 10, 10 and 5, and the short last batch calls stopSync. With
        // exactly 20, the third call gets an empty list and stops in the outer else branch.
        try {
            if (allConversationList != null && allConversationList.size() > 0) {
                logger.e("start parse & allConversationList count = " + allConversationList.size());
                //防止一次性数据太多导致耗时
                List<Conversation> batchList = null;
                // subList returns a view over allConversationList. The remainder is later built as
                // a new list from which this batch is removed, so neither list is edited in place.
                // removeAll relies on Conversation equality.
                if (allConversationList.size() > kSyncConversationsMessagePageSize) {
                    batchList = allConversationList.subList(0, kSyncConversationsMessagePageSize);
                } else {
                    batchList = allConversationList;
                }
                // SYNC_START is raised once per batch, before the request is built.
                IMChatManager.instance().triggerMessageSyncEvent(IMGlobalDefs.SYNC_START, false);

                long startStamp = System.currentTimeMillis();

                HashMap<String, Object> params = new HashMap<>();
                com.alibaba.fastjson.JSONArray latestMsgCriteria = new com.alibaba.fastjson.JSONArray();
                for (Conversation iMconversation : batchList) {
                    if (iMconversation != null) {
                        String partnerJid = iMconversation.getConversationID();
                        // Only ids that StringUtil.isDigitAndLetterMix accepts are sent. Any other
                        // id is reported as a dev trace and left out of the request.
                        if (partnerJid instanceof String && StringUtil.isDigitAndLetterMix(partnerJid)) {
                        } else {
                            Map<String, String> loggerMap = new HashMap<>();
                            loggerMap.put("o_im_invalid_jid", partnerJid);
                            IMActionLogUtil.logDevTrace("dev_im_invalid_jid", loggerMap);
                            continue;
                        }
                        // startMsgId comes from the stored msgIdSyncAt, clamped so negatives
                        // become 0. An empty value also sends 0. Example: "-5" sends 0, "1234"
                        // sends 1234.
                        long startMsgId = 0L;
                        String msgIdSyncAt = iMconversation.getMsgIdSyncAt();
                        if (!TextUtils.isEmpty(msgIdSyncAt)) {
                            startMsgId = StringUtil.toLong(msgIdSyncAt);
                            startMsgId = startMsgId < 0 ? 0 : startMsgId;
                        }
                        com.alibaba.fastjson.JSONObject criteria = new com.alibaba.fastjson.JSONObject();
                        criteria.put("pageSize", COMMON_PAGE_SIZE);
                        // Chat type 2 maps to groupchat; 1 and every other value map to chat.
                        String chatType = "chat";
                        if (iMconversation.getChatType() == 2) {
                            chatType = "groupchat";
                        } else if (iMconversation.getChatType() == 1) {
                            chatType = "chat";
                        }
                        criteria.put("chatType", chatType);
                        criteria.put("endMsgId", 0);
                        criteria.put("partnerJid", iMconversation.getConversationID());
                        criteria.put("startMsgId", startMsgId);
                        latestMsgCriteria.add(criteria);
                    }
                }
                // Every conversation in the batch was filtered out. A full batch moves on to the
                // remaining conversations; otherwise the run stops.
                if (latestMsgCriteria.size() == 0) {
                    if (batchList.size() == kSyncConversationsMessagePageSize) {
                        List<Conversation> restList = new ArrayList<>(allConversationList);
                        restList.removeAll(batchList);
                        syncLatestMessagesForConversationListV2(restList, retry, syncId, syncType, true);
                        return;
                    }
                    stopSync(syncId, syncType);
                    return;
                }
                // The criteria go in a fastjson array under latestMsgCriteria, posted to the bulk
                // latest-messages URL with a 30 s timeout.
                params.put("latestMsgCriteria", latestMsgCriteria);
                String listApiUrl = IMUrlConfig.getConversationLatestMessagesUrlINBulk();
                // index is a random tag used only to pair the start and end log lines of one
                // response.
                final String index = "" + Math.random();
                final List<Conversation> finalBatchList = batchList;
                IMHttpClientManager.instance().asyncPostRequestUtilForeground(listApiUrl, params, new IMResultCallBack() {
                    @Override
                    public void onResult(ErrorCode errorCode, Object object, Exception e) {
                        handleResponse(errorCode, (JSONObject) object, e);
                    }
                    public void handleResponse(final ErrorCode errorCode, final JSONObject wrapperJson, final Exception exception) {
                        if (errorCode == ErrorCode.SUCCESS && wrapperJson != null) {
                            try {
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    logger.e("start parse main thread running");
                                }
                                JSONArray convMsgs = wrapperJson.optJSONArray("convMsgs");
                                // An empty convMsgs still moves on to the rest of the list when
                                // the batch was full. If the remainder is empty, or the batch was
                                // short, the run stops and SYNC_FINISH is raised as successful.
                                if (convMsgs == null || convMsgs.length() == 0) {
                                    if (finalBatchList.size() == kSyncConversationsMessagePageSize) {
                                        List<Conversation> subList = new ArrayList<>();
                                        subList.addAll(allConversationList);
                                        subList.removeAll(finalBatchList);
                                        if (subList.size() > 0) {
                                            syncLatestMessagesForConversationListV2(subList, retry, syncId, syncType, true);
                                        } else {
                                            stopSync(syncId, syncType);
                                            IMChatManager.instance().triggerMessageSyncEvent(IMGlobalDefs.SYNC_FINISH, true);
                                        }
                                    } else {
                                        stopSync(syncId, syncType);
                                        IMChatManager.instance().triggerMessageSyncEvent(IMGlobalDefs.SYNC_FINISH, true);
                                    }
                                    return;
                                }

                                // The receipt and local-id maps are built once per response, keyed
                                // by partner id. parseMessages looks them up by each message's
                                // conversation id.
                                HashMap<String, ArrayList> receiptsMessagesMap = parseReceiptsMessages(wrapperJson.optJSONArray("adviceMsgs"));
                                HashMap<String, ArrayList> localIdMapMessageIdMap = parseLocalIdMappingWithMsgId(wrapperJson.optJSONArray("localIds"));

                                int count = convMsgs.length();
                                List<IMConversation> updatedConversations = new ArrayList<>();
                                logger.e("start parse detail data in & tag = " + index);
                                for (int i = 0; i < count; i++) {
                                    JSONObject element = convMsgs.getJSONObject(i);
                                    String partnerJid = element.optString("partnerJid", "");
                                    // The conversation row is looked up by the partner id in the
                                    // response, not taken from the batch. parseMessages reads its
                                    // owner and type, so an id with no stored row makes that call
                                    // throw into the catch below.
                                    IMConversation cov = CTChatConversationDbStore.instance().conversationForId(partnerJid);
                                    JSONArray messageArray = element.optJSONArray("messages");
                                    // Entries without messages are skipped and do not appear in
                                    // the change event.
                                    if (messageArray == null || messageArray.length() == 0)
                                        continue;
                                    List<IMMessage> messageList = parseMessages(messageArray, receiptsMessagesMap, localIdMapMessageIdMap, cov, false, true, -1L);
                                    updatedConversations.add(cov);
                                    // 解析 userinfo
                                    JSONArray userList = element.optJSONArray("userInfos");
                                    parseUserInfos(userList, cov);
                                }
                                logger.e("start parse detail data end & tag = " + index);
                                IMConversationManager instance = IMConversationManager.instance();
                                // The change event and SYNC_FINISH are raised per batch, before
                                // the next batch is requested.
                                instance.triggerConversationChangeEvent(updatedConversations);
                                IMChatManager.instance().triggerMessageSyncEvent(IMGlobalDefs.SYNC_FINISH, true);
                                // A full batch always recurses, even when the remainder is empty;
                                // that empty call then ends the run through its else branch.
                                if (finalBatchList.size() == kSyncConversationsMessagePageSize) {
                                    List<Conversation> subList = null;
                                    subList = new ArrayList<>();
                                    subList.addAll(allConversationList);
                                    subList.removeAll(finalBatchList);
                                    syncLatestMessagesForConversationListV2(subList, retry, syncId, syncType, true);

                                } else {
                                    stopSync(syncId, syncType);
                                }
                            } catch (Exception e) {
                                CTChatLogWriteUtil.logExceptionMessage(e, new String[]{"pullAsyncMessagesByConversation"});
                                stopSync(syncId, syncType);
                                IMChatManager.instance().triggerMessageSyncEvent(IMGlobalDefs.SYNC_FINISH, false);
                            }
                        } else {
                            // On a failed response the run is stopped first. If this call still
                            // has its retry allowance and the code is FAILED, the same list, this
                            // batch included, is requested again with the allowance cleared.
                            // Because syncStatus is already 1 by then, the retry's own stopSync
                            // only re-sends the finish broadcast. An EXCEPTION code is not
                            // retried.
                            stopSync(syncId, syncType);
                            if (isPullMessgeBySessionId) {
                                //处理失败，重新尝试一下
                                if (errorCode == ErrorCode.FAILED) {
                                    syncLatestMessagesForConversationListV2(allConversationList, retry, syncId, syncType, false);
                                }
                            }
                            IMChatManager.instance().triggerMessageSyncEvent(IMGlobalDefs.SYNC_FINISH, false);
                        }
                    }
                }, 30 * 1000 /* 30s */);
            } else {
                // A null or empty list ends the run here; this is how a full final batch
                // terminates.
                stopSync(syncId, syncType);
            }
        } catch (Exception e) {
            // Errors while building or sending the request also stop the run.
            stopSync(syncId, syncType);
        }
    }

    /**
     * Fetches one page of one conversation's messages between startID and endID and stores them
     * through parseMessages with isHistory true. The parsed list goes to callBack, possibly
     * several times while the method pages on. It does not touch the sync counters. A conversation
     * id with no stored row makes getPartnerId throw into the outer catch, which reports FAILED.
     * An empty partner id does nothing and never calls back.
     */
    public static void syncLatestMessagesForOneConversation(final String conversationID, long startID, long endID, final IMResultCallBack<List<IMMessage>> callBack, final boolean isSyncResult)
    {
        try {
            IMConversation cov = CTChatConversationDbStore.instance().conversationInfo(conversationID, false);
            LogUtils.d("IMConversationSyncManager","loadMoreChatMessages fetchHistoryMessagesInConversation syncLatestMessagesForOneConversation, sync start/end = " + startID + "/" + endID);
            String partnerJid = cov.getPartnerId();
            if(!TextUtils.isEmpty(partnerJid)){
                IMChatManager.instance().triggerMessageSyncEvent(IMGlobalDefs.SYNC_START, false);

                HashMap<String, Object> dictionary = new HashMap<>();
                com.alibaba.fastjson.JSONArray list = new com.alibaba.fastjson.JSONArray();
                com.alibaba.fastjson.JSONObject params = new com.alibaba.fastjson.JSONObject();
                params.put("pageSize", COMMON_PAGE_SIZE);
                params.put("chatType", cov.getType());
                params.put("endMsgId", endID);
                params.put("partnerJid", cov.getPartnerId());
                params.put("startMsgId", startID);
                list.add(params);
                dictionary.put("latestMsgCriteria", list);

                // An id that fails the format check reports FAILED and a dev trace, and no request
                // is sent.
                if (!(partnerJid instanceof String) ||
                        !StringUtil.isDigitAndLetterMix(partnerJid)) {
                    if (callBack != null)
                        callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
                    Map<String, String> loggerMap = new HashMap<>();
                    loggerMap.put("o_im_invalid_jid", cov.getPartnerId());
                    IMActionLogUtil.logDevTrace("dev_im_invalid_jid", loggerMap);
                    return;
                }
                String listApiUrl = IMUrlConfig.getConversationLatestMessagesUrlINBulk();
                // Uses a 30 s timeout. Unlike the batch sync, a failed response is not retried
                // here; the caller gets FAILED with no exception.
                IMHttpClientManager.instance().asyncPostRequestUtilForeground(listApiUrl, dictionary, new IMResultCallBack() {
                    @Override
                    public void onResult(ErrorCode errorCode, Object object, Exception e) {
                        handleResponse(errorCode, (JSONObject) object, e);
                    }
                    private void handleResponse(final ErrorCode errorCode, final JSONObject wrapperJson, final Exception exception) {
                        if (errorCode == ErrorCode.SUCCESS && wrapperJson != null) {
                            LogUtils.d("IMConversationSyncManager","loadMoreChatMessages fetchHistoryMessagesInConversation syncLatestMessagesForOneConversation, back suc");
                            JSONArray convMsgs = wrapperJson.optJSONArray("convMsgs");
                            // Three empty cases (no convMsgs, a null first entry, or no messages
                            // in it) all count as success with a null list.
                            if (convMsgs == null || convMsgs.length() == 0) {
                                IMChatManager.instance().triggerMessageSyncEvent(IMGlobalDefs.SYNC_FINISH, true);

                                if (callBack != null)
                                    callBack.onResult(ErrorCode.SUCCESS, null, null);
                                return;
                            }

                            // Only the first conversation entry is read, since the request carries
                            // a single criterion.
                            JSONObject element = convMsgs.optJSONObject(0);
                            if (element == null) {
                                LogUtils.d("IMConversationSyncManager","loadMoreChatMessages fetchHistoryMessagesInConversation syncLatestMessagesForOneConversation, back suc, converJsonObject null");
                                IMChatManager.instance().triggerMessageSyncEvent(IMGlobalDefs.SYNC_FINISH, true);

                                if (callBack != null)
                                    callBack.onResult(ErrorCode.SUCCESS, null, null);
                                return;
                            }
                            JSONArray messageArray = element.optJSONArray("messages");
                            if (messageArray == null || messageArray.length() == 0) {
                                LogUtils.d("IMConversationSyncManager","loadMoreChatMessages fetchHistoryMessagesInConversation syncLatestMessagesForOneConversation, back suc, messageArray null");
                                IMChatManager.instance().triggerMessageSyncEvent(IMGlobalDefs.SYNC_FINISH, true);

                                if (callBack != null) {
                                    callBack.onResult(ErrorCode.SUCCESS, null, null);
                                }
                                return;
                            }
                            LogUtils.d("IMConversationSyncManager","loadMoreChatMessages fetchHistoryMessagesInConversation syncLatestMessagesForOneConversation, back suc, messageArray = " + messageArray.length());

                            // oldestMessageId is read from the last element of the array. A
                            // missing or non-numeric msgId leaves it at -1, which disables the
                            // next-page check below.
                            Object lastEele = messageArray.optJSONObject(messageArray.length()-1);
                            long oldestMessageId = -1;
                            if (lastEele != null){
                                String lastMessageId = ((JSONObject)lastEele).optString("msgId", "-1");
                                try {
                                    oldestMessageId = Long.valueOf(lastMessageId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                            HashMap<String, ArrayList> receiptsMessagesMap = parseReceiptsMessages(wrapperJson.optJSONArray("adviceMsgs"));
                            HashMap<String, ArrayList> localIdMapMessageIdMap = parseLocalIdMappingWithMsgId(wrapperJson.optJSONArray("localIds"));
                            List<IMMessage> messageList = parseMessages(messageArray, receiptsMessagesMap, localIdMapMessageIdMap, cov, true, isSyncResult, endID);
                            IMChatManager.instance().triggerMessageSyncEvent(IMGlobalDefs.SYNC_FINISH, true);
                            // The callback gets this page's list before any further page is
                            // requested, so a caller may be called once per page.
                            if(callBack != null)
                            {
                                callBack.onResult(ErrorCode.SUCCESS, messageList, null);
                            }
                            // Pages on towards startID only when this page yielded at most one
                            // usable message and that message, if any, is the endID anchor.
                            // Example: startID 100 and endID 500, and the server returns ids 500
                            // and 480 where 480 is deleted locally. The list then holds only 500,
                            // so the next call runs with endID 480.
                            if(oldestMessageId != -1 && oldestMessageId != endID && oldestMessageId > startID
                                    && (messageList == null || messageList.size() <= 1)){
                                IMMessage oldestMessage = null;
                                if (messageList != null && messageList.size() > 0){
                                    oldestMessage = messageList.get(0);
                                }
                                boolean canLoadNextPage = false;
                                if(oldestMessage == null || TextUtils.equals(oldestMessage.getMessageId(), String.valueOf(endID))){
                                    canLoadNextPage = true;
                                }
                                if(canLoadNextPage){
                                    syncLatestMessagesForOneConversation(conversationID, startID, oldestMessageId, callBack, isSyncResult);
                                }
                            }

                            // 解析 userinfo
                            JSONArray userList = element.optJSONArray("userInfos");
                            // User info for this conversation is written after the callback and
                            // after any next-page request has been sent.
                            parseUserInfos(userList, cov);
                        } else {
                            IMChatManager.instance().triggerMessageSyncEvent(IMGlobalDefs.SYNC_FINISH, false);
                            if (callBack != null)
                                callBack.onResult(ErrorCode.FAILED, null, null);
                        }
                    }
                }, 30 * 1000 /* 30s */);
            }
        } catch (Exception e) {
            if (callBack != null)
                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
        }
    }

    /**
     * parse response recepitMessages
     */
    private static HashMap<String, ArrayList> parseReceiptsMessages(JSONArray recepitMessages) {
        // Groups the adviceMsgs entries by partnerJid. Entries without a partner id are dropped,
        // and a partner with no messages still gets a map key.
        HashMap<String, ArrayList> receiptsMessagesMap = new HashMap<String, ArrayList>();
        ArrayList<JSONObject> receiptMessages = new ArrayList<JSONObject>();
        if ((null != recepitMessages) && (recepitMessages.length() > 0)) {
            int count = recepitMessages.length();
            for (int i = 0; i < count; i++) {
                JSONObject element = recepitMessages.optJSONObject(i);
                if (element != null) {
                    String partnerJid = element.optString("partnerJid");
                    if (!TextUtils.isEmpty(partnerJid)) {
                        JSONArray messages = element.optJSONArray("messages");
                        if ((null != messages) && (messages.length() > 0)) {
                            int msgCount = messages.length();
                            for (int j = 0; j < msgCount; j++) {
                                JSONObject msgs = messages.optJSONObject(j);
                                if (msgs != null) {
                                    receiptMessages.add(msgs);
                                }
                            }
                        }
                        receiptsMessagesMap.put(partnerJid, receiptMessages);
                    }
                }
            }
        }
        return receiptsMessagesMap;
    }

    private static HashMap<String, ArrayList> parseLocalIdMappingWithMsgId(JSONArray localIdMessages) {
        // Same shape as parseReceiptsMessages but reading idInfos: keyed by partnerJid, with
        // values holding the id-info objects that checkMessageHasLocalID scans for a tid match.
        HashMap<String, ArrayList> localIdMappingWithMsgId = new HashMap<String, ArrayList>();
        ArrayList<JSONObject> localIdMappingInfos = new ArrayList<JSONObject>();
        if ((null != localIdMessages) && (localIdMessages.length() > 0)) {
            int count = localIdMessages.length();
            for (int i = 0; i < count; i++) {
                JSONObject element = localIdMessages.optJSONObject(i);
                if (element != null) {
                    String partnerJid = element.optString("partnerJid");
                    if (!TextUtils.isEmpty(partnerJid)) {
                        JSONArray localIdInfos = element.optJSONArray("idInfos");
                        if ((null != localIdInfos) && (localIdInfos.length() > 0)) {
                            int msgCount = localIdInfos.length();
                            for (int j = 0; j < msgCount; j++) {
                                JSONObject msgs = localIdInfos.optJSONObject(j);
                                if (msgs != null) {
                                    localIdMappingInfos.add(msgs);
                                }
                            }
                        }
                        localIdMappingWithMsgId.put(partnerJid, localIdMappingInfos);
                    }
                }
            }
        }
        return localIdMappingWithMsgId;
    }

    /**
     * 解析服务下发的消息并保存到本地，返回解析后的消息列表
     */
    private static List<IMMessage> parseMessages(JSONArray messageArray, HashMap<String, ArrayList> receiptsMessagesMap, HashMap<String, ArrayList> localIdMapMessageIdMap,
                                                 IMConversation cov, boolean isHistory, boolean isSyncResult, long endId) {
        // Works in two passes. The first turns each server item into an entity, drops ignored and
        // locally deleted items, and remembers stored rows by id. The second merges stored state
        // into each entity, writes it and builds the IMMessage list in server order. The method
        // then moves the conversation's sync markers forward and raises one receive event for the
        // whole list.
        List<IMMessage> messageArrayResult = new ArrayList<>();
        List<Message> entities = new ArrayList<Message>();
        HashMap<String, Message> messageCaches = new HashMap<>();
        String messageId = "0";
        LogUtils.d("IMConversationSyncManager","loadMoreChatMessages fetchHistoryMessagesInConversation syncLatestMessagesForOneConversation parseMessages size = " +
                (messageArray != null ? messageArray.length() : 0));
        for (int i = 0; i < messageArray.length(); i++) {
            JSONObject messageItem = messageArray.optJSONObject(i);
            if (messageItem != null) {
                // messageId ends up as the first item's msgId. It is replaced only while it still
                // equals "0", so later items never replace a non-zero first id, and this id drives
                // the sync markers at the end.
                messageId = messageId.equalsIgnoreCase("0") ? messageItem.optString("msgId", "") : messageId;
                String msgId = messageItem.optString("msgId", "");
                // The stored row, when present, is passed on so that messageEntityWithHttpResponse
                // reuses the stored body instead of the server's.
                Message entity = CTChatMessageDbStore.instance().messageEntiyForId(msgId);
                Message messageEntity = messageEntityWithHttpResponse(messageItem, cov, entity);
                if (messageEntity != null && !TextUtils.isEmpty(messageEntity.getMessageID())) {
                    if (entity != null) {
                        if (entity.getDelFlag() == 1) {
                            // 本地已删除的消息不再处理
                            continue;
                        }
                        messageCaches.put(messageEntity.getMessageID(), entity);
                    }
                    entities.add(messageEntity);
                }
            }
        }
        logger.e("conversationdid: " + cov.getPartnerId() + ", latestMessageId: " + messageId);
        boolean hasMore = true;
        int entityCount = entities.size();
        LogUtils.d("IMConversationSyncManager","loadMoreChatMessages fetchHistoryMessagesInConversation syncLatestMessagesForOneConversation parseMessages entityCount = " +
                (entityCount) + ", hasMore = " + hasMore);
        for (int i = 0; i < entityCount; i++) {
            Message messageEntity = entities.get(i);
            if (messageEntity != null) {

                // 默认设置为不需要同步
                messageEntity.setNeedSync(0);
                messageEntity.setDelFlag(0);
                // Stored rows keep their delete flag and status, except that a revoke status from
                // the server wins. A stored unread row that the server reports as read keeps the
                // server's read value; in every other case the stored read value wins.
                Message messageTemp = messageCaches.get(messageEntity.getMessageID());
                boolean isExsit = messageTemp != null;
                LogUtils.d("IMConversationSyncManager","loadMoreChatMessages fetchHistoryMessagesInConversation syncLatestMessagesForOneConversation parseMessages " + i+ " id=" + messageEntity.getMessageID() + " inDB=" + isExsit);
                if (messageTemp != null) {
                    messageEntity.setDelFlag(messageTemp.getDelFlag());
                    if (!MessageUtil.isRevokeMessage(messageEntity.getStatus())) {
                        messageEntity.setStatus(messageTemp.getStatus());
                    }
                    if (messageTemp.getIsRead() == MessageReceivedStatus.UNREAD.getValue() && messageEntity.getIsRead() == MessageReceivedStatus.READ.getValue()) {
                        // The store's per-conversation read update, called with this message id,
                        // runs only when that unread-to-read transition hits the last entity of
                        // the page.
                        if (i == (entityCount - 1)) {
                            CTChatMessageDbStore.instance().updateMessageReadedForConversation(messageEntity.getConversationID(), messageEntity.getMessageID());
                        }
                    } else {
                        messageEntity.setIsRead(messageTemp.getIsRead());
                    }
                    if (endId > 0 && isHistory) {
                        // 同步历史消息时，命中本地消息直接设置为不需要同步
                        messageEntity.setNeedSync(0);
                    }
                }
                // The last entity takes the stored needSync value, or 1 when the message is new;
                // all others were set to 0 above. Example: a page of three new messages stores
                // needSync 0, 0, 1.
                if (i == (entityCount - 1)) {
                    messageEntity.setNeedSync(messageTemp != null ? messageTemp.getNeedSync() : 1);
                }
                IMMessage imMessage = CTChatMessageDbStore.instance().chatMessageFromEntity(messageEntity, cov);
                if (imMessage != null) {
                    // The receipt and local-id lookups run after the IMMessage is built but before
                    // insertMessageWithEntity, so the stored row carries their values.
                    checkMessageHasReceiptsFlag(messageEntity, receiptsMessagesMap);
                    checkMessageHasLocalID(messageEntity, localIdMapMessageIdMap);
                    imMessage.setInDb(isExsit ? 1 : 0);
                    imMessage.setConversationType(StringUtil.equalsIgnoreCase(cov.getType(), "groupchat") ? ConversationType.GROUP_CHAT : ConversationType.CHAT);
                    messageArrayResult.add(imMessage);

                    // Sent messages that are not revoked are stored as SENT, whatever status came
                    // from the server or the stored row.
                    if (messageEntity.getIoType() == MessageDirection.SEND.getValue()
                            && !MessageUtil.isRevokeMessage(messageEntity.getStatus())) {
                        messageEntity.setStatus(MessageStatus.SENT.getValue());
                        imMessage.setSendStatus(MessageSendStatus.SENT);
                    }
                    CTChatMessageDbStore.instance().insertMessageWithEntity(messageEntity);
                    IMMessageContent messageContent = imMessage.getContent();
                    // Audio messages trigger a preload of their file.
                    if(messageContent != null && messageContent instanceof IMAudioMessage){
                        IMAudioDownloader.preLoadAudioFile(imMessage, true, (IMAudioMessage) messageContent);
                    }
                    // 更新会话信息
                    if (i == 0) {
                        // The first stored message of the page sets the conversation's msgSyncAt
                        // timestamp and its displayed last message.
                        cov.setMsgSyncAt("" + IMLibUtil.messageTimeStamp(imMessage));
                        cov.setChatMessage(imMessage);
                    }
                }
            }
        }

        // Markers only move forward: msgIdSyncAt and lastServerMsgId take messageId when they are
        // empty, "0", or smaller by compareMsgId. Example: with a stored "1200" and a page whose
        // first id is "1350", both become "1350"; a page starting at "980" leaves them unchanged.
        String currentMsgId = cov.getMsgIdSyncAt();
        if(TextUtils.isEmpty(currentMsgId) || currentMsgId.equalsIgnoreCase("0") || compareMsgId(messageId, currentMsgId) > 0){
            logger.e("conversationdid: " + cov.getPartnerId() + ", set msgidsyncat: " + messageId);
            cov.setMsgIdSyncAt(messageId);
        }
        String currentServerId = cov.getLastServerMsgId();
        if(TextUtils.isEmpty(currentServerId) || currentServerId.equalsIgnoreCase("0") || compareMsgId(messageId, currentServerId) > 0){
            logger.e("conversationdid: " + cov.getPartnerId() + ", set lastservermsgid: " + messageId);
            cov.setLastServerMsgId(messageId);
        }
        // The conversation row is written once per call, after all messages. The receive event
        // carries every message of the page, including messages that were already stored.
        CTChatConversationDbStore.instance().insertConversation(cov);
        IMChatManager.instance().triggerMessageReceiveEvent(cov.getPartnerId(), messageArrayResult);
        return messageArrayResult;
    }

    /**
     * Compares decimal id strings numerically without parsing them: the longer string is larger,
     * and strings of equal length compare lexicographically. Example: "999" against "1000" gives
     * -1, and "1240" against "1234" gives a positive value. This ordering holds for non-negative
     * ids without leading zeros.
     */
    private static int compareMsgId(String left, String right) {
        if (left.length() != right.length()) {
            return left.length() - right.length();
        }
        return left.compareTo(right);
    }

    /**
     * 服务下发的消息体，转成本地需要处理的消息entiy
     */
    private static Message messageEntityWithHttpResponse(JSONObject messageItem, IMConversation cov, Message messageTemp) {
        // Returns null for items that isMessageNoNeedToInsert rejects and for body type 1009. The
        // do/while(false) lets each of these cases break straight to the return.
        Message messageEntity = null;
        do {
            if (isMessageNoNeedToInsert(cov.getOwnerId(), messageItem))
                break;
            String messageId = messageItem.optString("msgId", "");
            // The server msgtype is the default type, and a JSON body with a btype overrides it. A
            // body that is not JSON throws inside the try, the exception is ignored, and the item
            // keeps its msgtype.
            String metaType = "" + messageItem.optInt("msgtype", MessageType.UNKNOW.getValue());
            String msgBody;
            if (messageTemp != null) {
                msgBody = messageTemp.getMsgBody();
            } else {
                msgBody = messageItem.optString("messageBody", "");
            }
            try {
                JSONObject msgBodyJObj = new JSONObject(msgBody);
                metaType = msgBodyJObj.optString("btype", metaType);
                // Body type 1009 updates the referenced stored message instead of creating one.
                // Its status depends on the operator: the current account, "system", or anyone
                // else. When no IMMessage comes back for the referenced id, nothing changes. In
                // either case this item itself is not stored.
                if (metaType.equalsIgnoreCase("1009")) {
                    if (!TextUtils.isEmpty(msgBody)) {
                        String oldMessageId = msgBodyJObj.optString("messageId");
                        //根据服务器id查找是否本地存在
                        Message oldMessageEntity = CTChatMessageDbStore.instance().messageEntiyForId(oldMessageId);
                        IMMessage oldMessage = CTChatMessageDbStore.instance().chatMessageFromEntity(oldMessageEntity, cov);
                        String operator = msgBodyJObj.optString("operator");
                        if (null != oldMessage) {
                            if (operator.equalsIgnoreCase(IMLoginManager.instance().currentAccount())) {
                                // 本账户撤回
                                oldMessage.setSendStatus(MessageSendStatus.SELF_REVOKE);
                            } else if (operator.equalsIgnoreCase("system")) {
                                // 系统撤回消息
                                oldMessage.setReceivedStatus(MessageReceivedStatus.SYSTEM_REVOKE);
                            } else {
                                // 别人撤回
                                oldMessage.setReceivedStatus(MessageReceivedStatus.OTHER_REVOKE);
                            }
                            //更新消息状态到数据库中
                            CTChatMessageDbStore.instance().insertMessage(oldMessage);
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                //ignore
            }
            messageEntity = new Message();
            // parseSystemMessage fills the entity for the group system types it handles and
            // returns true. A true result skips the normal fields below even when the entity was
            // left empty, in which case parseMessages drops it for lacking an id.
            boolean handled = parseSystemMessage(cov, messageEntity, messageItem);

            if (!handled) {
                String msgFrom = XmppUtil.parseBareName(messageItem.optString("fromJid", ""));
                String msgTo = XmppUtil.parseBareName(messageItem.optString("toJid", ""));
                // In group chats the sender comes from parseGroupChatSender rather than the bare
                // name. That sender also decides whether the message counts as sent by the owner.
                if ("groupchat".equals(cov.getType())) {
                    // 群聊消息需要从fromJid中解析发送者
                    String groupChatFromJid = messageItem.optString("fromJid", "");
                    msgFrom = XmppUtil.parseGroupChatSender(groupChatFromJid);
                }
                messageEntity.setMsgFrom(msgFrom);
                messageEntity.setMsgTo(msgTo);
                messageEntity.setConversationID(cov.getPartnerId());
                // A missing or non-numeric bizType makes Integer.parseInt throw, and the exception
                // propagates out of this method and out of parseMessages.
                messageEntity.setBizType(Integer.parseInt(messageItem.optString("bizType", "")));

                // ioType
                boolean isFromMe = cov.getOwnerId().equalsIgnoreCase(msgFrom);
                messageEntity.setIoType(isFromMe ? MessageDirection.SEND.getValue() : MessageDirection.RECEIVE.getValue());

                // status
                boolean isread = messageItem.optBoolean("isread", false);
                // 2为撤回
                int readStatus = messageItem.optInt("status");
                // Server status 2 maps to a revoke status, the owner's own or another user's, and
                // status 3 maps to system revoke; both keep the server's read flag. Any other
                // status marks the owner's own or already-read messages as read, and the rest as
                // unread and unplayed.
                if(readStatus == 2){
                    messageEntity.setIsRead(isread ? MessageReceivedStatus.READ.getValue() : MessageReceivedStatus.UNREAD.getValue());
                    messageEntity.setStatus(isFromMe ? MessageStatus.MINEREVOKE.getValue() : MessageStatus.OTHERREVOKE.getValue());
                    // 3为系统撤回
                } else if(readStatus == 3){
                    messageEntity.setIsRead(isread ? MessageReceivedStatus.READ.getValue() : MessageReceivedStatus.UNREAD.getValue());
                    messageEntity.setStatus(MessageStatus.SYSTEMREVOKE.getValue());
                } else{
                    if (isFromMe || isread) {
                        // 自己发送的或已读的消息，设置为已读
                        messageEntity.setIsRead(MessageReceivedStatus.READ.getValue());
                        messageEntity.setStatus(isFromMe ? MessageSendStatus.SENT.getValue() : MessageStatus.PLAYED.getValue());
                    } else {
                        messageEntity.setIsRead(MessageReceivedStatus.UNREAD.getValue());
                        messageEntity.setStatus(MessagePlayStatus.UNPLAY.getValue());
                    }
                }

                // localid
                messageEntity.setLocalID("-1");
                // msgId
                messageEntity.setMessageID(messageId);
                messageEntity.setMsgBody(msgBody);
                messageEntity.setMsgType(metaType);
                messageEntity.setThreadID(messageItem.optString("threadId", ""));

                // createTime
                String createTime = messageItem.optString("createTime", "" + ChatDateUtil.getCurrentCalendar().getTimeInMillis());
                // createTime defaults to the current time in ms. A non-numeric value makes
                // parseLong throw out of the method.
                messageEntity.setTimestamp(Long.parseLong(createTime));
                messageEntity.setDelFlag(0);
            }
        } while (false);
        return messageEntity;
    }

    /**
     * 系统消息，群消息上下线，禁言等消息
     */
    private static boolean parseSystemMessage(IMConversation cov, Message messageEntity, JSONObject responseMessage) {
        // Returning true means the item was consumed here, whether or not the entity was filled;
        // false sends it through normal parsing. A missing messageBody makes it return false, and
        // so does a body that is not JSON for the group types.
        try {
            String msgBody = responseMessage.getString("messageBody");
            //sessionid
            String msgFrom = XmppUtil.parseBareName(responseMessage.optString("fromJid", ""));
            int metaType = responseMessage.optInt("msgtype", MessageType.UNKNOW.getValue());
            switch (metaType) {
                // These four types are claimed without filling the entity, so they never become
                // stored messages through this path.
                case 1004:
                case 1005:
                case 1021:
                case 1022:
                    return true;

                case 1001:
                case 1002:
                case 1003:
                case 1006:
                case 1007: {
                    String groupChatFromJid = responseMessage.optString("fromJid", "");
                    String groupChatToJid = responseMessage.optString("toJid", "");
                    String fromJid = XmppUtil.parseGroupChatSender(groupChatFromJid);
                    String toJid = XmppUtil.parseBareName(groupChatToJid);
                    String currentAccount = IMLoginManager.instance().currentAccount();
                    // && binds tighter than ||. The item is handled here when it is addressed to
                    // the current account, or when the parsed sender is "system"; anything else
                    // goes to normal parsing.
                    if (!TextUtils.isEmpty(toJid) && toJid.equalsIgnoreCase(currentAccount) || fromJid.equals("system")) {
                    } else {
                        return false;
                    }

                    JSONObject msgBodyJObj = new JSONObject(msgBody);
                    String message = msgBodyJObj.optString("tip");
                    // Types 1001 to 1003 are filled only when the body has a non-empty tip; 1006
                    // and 1007 are always filled. For 1007 with isPresent true, the stored body
                    // becomes the JSON of content, or of the whole body when there is no content
                    // key. Otherwise the tip text becomes the body.
                    if ((metaType != 1001 && metaType != 1002 && metaType != 1003)
                            || !TextUtils.isEmpty(message)) {
                        if (metaType == 1007) {
                            if (msgBodyJObj.has("content")) {
                                JSONObject content = msgBodyJObj.getJSONObject("content");
                                if (content.optBoolean("isPresent", false)) {
                                    message = content.toString();
                                }
                            } else {
                                if (msgBodyJObj.optBoolean("isPresent", false)) {
                                    message = msgBodyJObj.toString();
                                }
                            }
                        }
                        boolean isFromMe = currentAccount.equalsIgnoreCase(fromJid);
                        // The conversation id here comes from the bare fromJid, not from the
                        // conversation passed in, and the message is always stored as read.
                        messageEntity.setConversationID(msgFrom);
                        messageEntity.setBizType(Integer.parseInt(responseMessage.optString("bizType", "")));
                        messageEntity.setIoType(isFromMe ? MessageDirection.SEND.getValue() : MessageDirection.RECEIVE.getValue());

                        messageEntity.setIsRead(MessageReceivedStatus.READ.getValue());
                        messageEntity.setStatus(isFromMe ? MessageSendStatus.SENT.getValue() : MessagePlayStatus.PLAY.getValue());

                        // localid
                        messageEntity.setLocalID("-1");
                        // msgId
                        messageEntity.setMessageID(responseMessage.optString("msgId", ""));
                        messageEntity.setMsgBody(message);
                        messageEntity.setMsgFrom(fromJid);
                        messageEntity.setMsgTo(toJid);
                        messageEntity.setMsgType("" + responseMessage.optInt("msgtype", MessageType.UNKNOW.getValue()));

                        messageEntity.setThreadID(responseMessage.optString("threadId", ""));

                        // createTime
                        String createTime = responseMessage.optString("createTime", "" + ChatDateUtil.getCurrentCalendar().getTimeInMillis());
                        messageEntity.setTimestamp(Long.parseLong(createTime));
                        messageEntity.setDelFlag(0);
                    }
                    return true;
                }
                default:
                    return false;
            }
        } catch (Exception e) {
            //ignore
            return false;
        }
    }

    /**
     * 消息是否需要忽略
     */
    private static boolean isMessageNoNeedToInsert(String ownerId, JSONObject responseMessage) {
        // Decides which items to drop before any entity is built, using the same type switch as
        // parseSystemMessage. A missing messageBody or unparsable JSON makes it return false, so
        // the item is kept.
        try {
            String msgBody = responseMessage.getString("messageBody");
            int metaType = responseMessage.optInt("msgtype", -1);
            switch (metaType) {
                case 1004:
                case 1005:
                case 1021:
                case 1022:
                    return true;

                case 1001:
                case 1002:
                case 1003:
                case 1006:
                case 1007: {
                    String groupChatFromJid = responseMessage.optString("fromJid", "");
                    String groupChatToJid = responseMessage.optString("toJid", "");
                    String fromJid = XmppUtil.parseGroupChatSender(groupChatFromJid);
                    String toJid = XmppUtil.parseBareName(groupChatToJid);
                    // For types 1001 to 1007 the drop rules apply only when the bare toJid is the
                    // conversation owner; items addressed elsewhere are kept.
                    if (!TextUtils.isEmpty(toJid) && toJid.equalsIgnoreCase(ownerId)) {
                    } else {
                        return false;
                    }
                    JSONObject msgBodyJObj = new JSONObject(msgBody);
                    String message = msgBodyJObj.optString("tip");
                    // Items dropped here: 1001 to 1003 with an empty tip, 1007 whose body sets
                    // isPresent false, and 1007 addressed to the current account with action
                    // "NBZ03".
                    boolean ignore = (metaType == 1001 || metaType == 1002 || metaType == 1003)
                            && TextUtils.isEmpty(message);
                    if (metaType == 1007) {
                        if (!msgBodyJObj.optBoolean("isPresent", true)) {
                            ignore = true;
                        }
                        String myAccount = IMLoginManager.instance().currentAccount();
                        String toJidAccount = XmppUtil.parseBareName(responseMessage.optString("toJid", ""));
                        if (myAccount.equalsIgnoreCase(toJidAccount)
                                && TextUtils.equals("NBZ03", msgBodyJObj.optString("action"))) {
                            return true;
                        }
                    }
                    return ignore;
                }
                default:
                    return false;
            }
        } catch (Exception e) {
            //ignore
            return false;
        }
    }


    /**
     * 解析用户信息
     */
    private static void parseUserInfos(JSONArray userList, IMConversation cov) {
        // Upserts one row per user entry: a group member for group chats, or user info for
        // one-to-one chats. Other conversation types write nothing. An exception silently skips
        // the remaining entries.
        if (userList != null && userList.length() != 0) {
            try {
                int count = userList.length();
                for (int i = 0; i < count; i++) {
                    JSONObject userJob = userList.getJSONObject(i);
                    String jid = userJob.optString("jid", "");
                    String nickName = userJob.optString("nickName", "");
                    String avatar = userJob.optString("avatar", "");
                    String memoName = userJob.optString("memoName", "");
                    String memoNote = userJob.optString("memoNote", "");
                    String ctripName = userJob.optString("ctripName", "");
                    String gender = userJob.optString("gender", "");

                    // 解析 group
                    if ("groupchat".equals(cov.getType())) {
                        // An existing member keeps its contact info object, and a new one is
                        // created only when absent. The name, avatar and gender fields are then
                        // overwritten from the response.
                        IMGroupMember groupMember = CTChatGroupMemberDbStore.instance().getGrogupMember(cov.getPartnerId(), jid);
                        ContactInfo contactInfo;
                        if (groupMember == null) {
                            groupMember = new IMGroupMember();
                            contactInfo = new ContactInfo();
                            contactInfo.setContactId(jid);
                        } else {
                            contactInfo = groupMember.getContactInfo();
                            if (contactInfo == null) {
                                contactInfo = new ContactInfo();
                                contactInfo.setContactId(jid);
                            }
                        }
                        groupMember.setGroupId(cov.getPartnerId());
                        groupMember.setUserId(jid);
                        groupMember.setNick(nickName);
                        groupMember.setPortraitUrl(avatar);
                        groupMember.setUserName(ctripName);

                        contactInfo.setMemoName(memoName);
                        contactInfo.setMemoNote(memoNote);
                        contactInfo.setAvatar(avatar);
                        contactInfo.setNickName(ctripName);
                        contactInfo.setGender(gender);
                        groupMember.setContactInfo(contactInfo);
                        CTChatGroupMemberDbStore.instance().insertGroupMember(groupMember);
                        // 解析 chat
                    } else if ("chat".equals(cov.getType())) {
                        IMUserInfo userInfo = CTChatUserInfoDbStore.instance().userForID(jid);
                        ContactInfo contactInfo;
                        if (userInfo == null) {
                            userInfo = new IMUserInfo();
                            contactInfo = new ContactInfo();
                            contactInfo.setContactId(jid);
                        } else {
                            contactInfo = userInfo.getContactInfo();
                            if (contactInfo == null) {
                                contactInfo = new ContactInfo();
                                contactInfo.setContactId(jid);
                            }
                        }
                        userInfo.setUserID(jid);
                        userInfo.setNick(nickName);
                        userInfo.setPortraitUrl(avatar);
                        contactInfo.setMemoName(memoName);
                        // For one-to-one chats an empty memoNote does not clear a stored note,
                        // while memoName is always overwritten.
                        if (!TextUtils.isEmpty(memoNote)) {
                            contactInfo.setMemoNote(memoNote);
                        }
                        contactInfo.setAvatar(avatar);
                        contactInfo.setNickName(nickName);
                        contactInfo.setNickName(ctripName);
                        contactInfo.setGender(gender);
                        userInfo.setContactInfo(contactInfo);
                        CTChatUserInfoDbStore.instance().insertUserInfo(userInfo);
                    }
                }
            } catch (Exception e) {
                //ignore
            }
        }
    }


    /**
     * 给消息是否有receipt标记赋值
     */
    private static void checkMessageHasReceiptsFlag(Message message, HashMap<String, ArrayList> receiptsMessagesMap) {
        // Scans the conversation's receipt list in order. The first entry whose msgId equals the
        // message id sets receipt status 2 and the receipt time from that entry's createTime.
        if (receiptsMessagesMap != null
                && receiptsMessagesMap.containsKey(message.getConversationID())) {
            ArrayList<JSONObject> messageList = receiptsMessagesMap.get(message.getConversationID());
            for (int i = 0; i < messageList.size(); i++) {
                JSONObject element = messageList.get(i);
                if (element != null) {
                    String msgId = element.optString("msgId");
                    if (message.getMessageID().equals(msgId)) {
                        message.setReceiptStatus(2);
                        message.setReceiptTime(element.optLong("createTime"));
                        break;
                    }
                }
            }
        }
    }

    /**
     * 获取需要消息对应的localid
     */
    private static void checkMessageHasLocalID(Message message, HashMap<String, ArrayList> localIdMapMessageIdMap) {
        // Matches the server's tid against the message id and copies the server localid into the
        // entity, replacing the "-1" set during parsing.
        if (localIdMapMessageIdMap != null
                && localIdMapMessageIdMap.containsKey(message.getConversationID())) {
            ArrayList<JSONObject> messageList = localIdMapMessageIdMap.get(message.getConversationID());
            for (int i = 0; i < messageList.size(); i++) {
                JSONObject element = messageList.get(i);
                if (element != null) {
                    String msgId = element.optString("tid");
                    if (message.getMessageID().equals(msgId)) {
                        message.setLocalID(element.optString("localid"));
                        break;
                    }
                }
            }
        }
    }


    /**
     * 更新会话信息
     */
    public static void updateConversationInfo(final IMConversation cov, final IMResultCallBack callBack) {
        // A null conversation reports EXCEPTION at once. Otherwise the method posts partnerId, the
        // lower-cased type and size 0 with a 15 s timeout, through asyncPostRequest rather than
        // the foreground variant the sync paths use.
        if (cov == null) {
            if (callBack != null)
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, cov, null);
            return;
        }
        String listApiUrl = IMUrlConfig.getGroupSettingInfoURL();
        HashMap<String, Object> dictionary = new HashMap<String, Object>();
        dictionary.put("partnerId", cov.getPartnerId());
        dictionary.put("chatType", StringUtil.toLowerCase(cov.getType()));
        dictionary.put("size", 0);
        IMHttpClientManager.instance().asyncPostRequest(listApiUrl, dictionary, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object object, Exception e) {
                handleResponse(errorCode, (JSONObject) object, e);
            }
            public void handleResponse(ErrorCode errorCode, JSONObject wrapperJson, Exception exception) {
                if (errorCode == ErrorCode.SUCCESS && wrapperJson != null) {
                    try {
                        JSONObject groupInfo = wrapperJson.optJSONObject("groupInfo");
                        JSONObject partnerSetting = wrapperJson.optJSONObject("partnerSetting");
                        JSONObject partnerInfo = wrapperJson.optJSONObject("partnerInfo");

                        // A response without partnerInfo makes these calls throw on null, and the
                        // callback then receives EXCEPTION with that exception.
                        String title = partnerInfo.optString("name", "");
                        String icon = partnerInfo.optString("avatar", "");
                        // A missing stored row is created from the passed conversation's type,
                        // partner id and bizType. updateAt is stamped with the current time in
                        // both cases.
                        IMConversation dbConversation = CTChatConversationDbStore.instance().conversationInfo(cov.getPartnerId(), false);
                        if (dbConversation == null) {
                            dbConversation = new IMConversation();
                            dbConversation.setType(StringUtil.toLowerCase(cov.getType()));
                            dbConversation.setPartnerId(cov.getPartnerId());
                            dbConversation.setBizType(cov.getBizType());
                        }
                        dbConversation.setAvatarUrl(icon);
                        dbConversation.setTitle(title);
                        dbConversation.setUpdateAt("" + ChatDateUtil.getCurrentCalendar().getTimeInMillis());

                        // Only one-to-one chats update the partner's user and contact rows. A user
                        // without contact info gets a new contact object tied to the partner id.
                        if (cov.getType().equalsIgnoreCase("chat")) {
                            IMUserInfo user = CTChatUserInfoDbStore.instance().userForID(cov.getPartnerId());
                            if (user == null) {
                                user = new IMUserInfo();
                                user.setUserID(cov.getPartnerId());
                            }
                            user.setNick(title);
                            user.setPortraitUrl(icon);

                            ContactInfo contactPorfile = user.getContactInfo();
                            if (contactPorfile == null) {
                                contactPorfile = new ContactInfo();
                                contactPorfile.setContactId(cov.getPartnerId());
                                user.setContactInfo(contactPorfile);
                            }
                            contactPorfile.setNickName(title);
                            contactPorfile.setAvatar(icon);
                            contactPorfile.setMemoName(partnerInfo.optString("memoName", ""));
                            contactPorfile.setGender(partnerInfo.optString("gender", ""));
                            CTChatUserInfoDbStore.instance().insertUserInfo(user);
                        }

                        // The block state changes only when partnerSetting is present; otherwise
                        // the stored value is kept.
                        if (partnerSetting != null) {
                            dbConversation.setIsBlock(partnerSetting.optBoolean("isBlock", false));
                        }

                        CTChatConversationDbStore.instance().insertConversation(dbConversation, false);
                        if (callBack != null)
                            callBack.onResult(ErrorCode.SUCCESS, dbConversation, null);
                    } catch (Exception e) {
                        if (callBack != null)
                            callBack.onResult(ErrorCode.EXCEPTION, null, e);
                    }
                } else {
                    if (callBack != null)
                        callBack.onResult(ErrorCode.FAILED, null, exception);
                }
            }
        }, 15 * 1000 /* 15s */);
    }

    /**
     * Type 3 skips all bookkeeping, so such a run neither counts as a task nor resets syncStatus.
     * Other types record the start time per type and globally, increment syncTasks, set syncStatus
     * to 0 so that the next stopSync takes effect, and raise sync event 0.
     */
    private static synchronized void startSync(String syncId, int syncType) {
        if (syncType != 3) {
            logger.e("im chat list sync start");
            long stamp = ChatDateUtil.getCurrentCalendar().getTimeInMillis();
            lastSyncTimeStamp.put(syncType, stamp);
            syncTasks++;
            lastSyncTime = stamp;
            syncStatus = 0;
            IMConversationManager.instance().triggerConversationSyncEvent(0, false);
            IMActionLogUtil.logMetrics("o_im_start_sync", 0.0, null);
        }
    }

    /**
     * 0 while a run is active, 1 once stopSync has handled it; startSync and clearSyncTasks set it
     * back to 0.
     */
    private static int syncStatus = 0;
    public int getSyncStatus(){
        return syncStatus;
    }
    /**
     * Synchronized with startSync on the class. Only the first call after a start does the
     * bookkeeping: it zeroes syncTasks and this type's start stamp, drops the retry entry, sets
     * syncStatus to 1, raises sync event 1 and logs the elapsed seconds. Every call, repeats
     * included, sends the local finish broadcast and returns true. Example: a start stamp of 10000
     * and a stop at 14500 logs 4.5.
     */
    private static synchronized boolean stopSync(String syncId, int syncType) {
        logger.e("im chat list sync stop");
        if (syncStatus != 1) {
            // 再判断一次，只触发一次，怕一次同步任务触发停止两次。
            long lastSyncTime = ChatDateUtil.getCurrentCalendar().getTimeInMillis();
            // Elapsed time is measured from this type's start stamp. A type with no stamp measures
            // from now, which gives 0.
            if (lastSyncTimeStamp.containsKey(syncType)) {
                lastSyncTime = lastSyncTimeStamp.get(syncType);
            }
            long syncStamp = ChatDateUtil.getCurrentCalendar().getTimeInMillis() - lastSyncTime;
            syncTasks = 0;
            try {
                lastSyncTimeStamp.put(syncType, 0L);
                sessionRetryMap.remove(syncId);
            } catch (Exception e) {
                logger.e("error when stopSync", e);
            } finally {
                syncStatus = 1;
                IMConversationManager.instance().triggerConversationSyncEvent(1, false);
                HashMap<String, String> ext = new HashMap<>();
                IMActionLogUtil.logMetrics("o_im_stop_sync", syncStamp / (double) 1000, ext);
            }
        }
        sendSyncFinishBroadCast();
        return true;
    }

    /**
     * Allows a run when no task is counted or when 30 s have passed since the last start of any
     * type; syncType is not consulted. Example: with a start at 1000 ms, a call at 20000 ms is
     * blocked and a call at 31000 ms is allowed. Because stopSync zeroes syncTasks, a finished run
     * does not block the next one.
     */
    private static boolean isCanSync(int syncType) {
        if (syncTasks <= 0 || ChatDateUtil.getCurrentCalendar().getTimeInMillis() - lastSyncTime >= MIN_SYNC_TIME) {
            return true;
        }
        return false;
    }



    /**
     * Opens the readable database and runs the store's upgrade when the database version is
     * anything other than 8. Returns true once a database was obtained; no helper or an exception
     * gives false.
     */
    private static boolean getIMExpSyncConversations(Context context) {
        boolean result = false;

        CTChatSQLiteOpenHelper helper = CTChatDbStore.instance().getOpenHelper();
        if (null != helper) {
            try {
                SQLiteDatabase db = helper.getReadableDatabase();
                if (null != db) {
                    if (db.getVersion() != 8)
                        // Perform database upgrade
                        CTChatDbStore.instance().upgradeDatabase();
                    result = true;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Called from doOnStart to drop counters and retry entries left over from a previous session.
     */
    private static void clearSyncTasks() {
        syncTasks = 0;
        sessionRetryMap.clear();
        syncStatus = 0;
    }

    /**
     * True from the moment startSync increments syncTasks until stopSync sets it back to zero.
     */
    private static boolean isSyncing() {
        return syncTasks > 0;
    }

    /**
     * An in-process broadcast through LocalBroadcastManager. stopSync sends it on every call, so
     * receivers may see it more than once per run.
     */
    private static void sendSyncFinishBroadCast() {
        Intent intent = new Intent("com.ctrip.chat.sync.finish");
        LocalBroadcastManager.getInstance(BaseContextUtil.getApplicationContext()).sendBroadcast(intent);
    }


    /**
     * Page size sent in each conversation criterion by both the batch sync and the
     * single-conversation fetch.
     */
    private static final long COMMON_PAGE_SIZE = 100;
}
