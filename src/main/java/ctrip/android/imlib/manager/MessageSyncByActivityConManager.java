/*
 * Pulls the newest chat messages for locally active conversations from a bulk HTTP endpoint and
 * stores them in the local database. pullMessagesFromServerByActivityConversation runs on a worker
 * thread and splits the conversations into batches of ten. It passes each batch to
 * getLatestMessageInBulk, which builds one criteria entry per conversation, posts them in one
 * blocking request, and hands each returned conversation entry to parseResponseConMsg. That parser
 * drops hidden system messages, lets doSystemMessage store visible system tips, writes the other
 * messages, and then queues an update of the conversation's sync markers on the conversation
 * store's handler. getHistoryMessage uses the same endpoint with an end message id to fetch older
 * messages and answers through a callback.
 */
package ctrip.android.imlib.manager;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.Response;

import ctrip.android.imlib.CTChatClient;
import ctrip.android.imlib.CTChatGlobalDefs;
import ctrip.android.imlib.callback.CTChatResultCallBack;
import ctrip.android.imlib.chatenum.ConversationType;
import ctrip.android.imlib.chatenum.MessageDirection;
import ctrip.android.imlib.chatenum.MessagePlayStatus;
import ctrip.android.imlib.chatenum.MessageReceivedStatus;
import ctrip.android.imlib.chatenum.MessageSendStatus;
import ctrip.android.imlib.chatenum.MessageStatus;
import ctrip.android.imlib.chatenum.MessageType;
import ctrip.android.imlib.sdk.db.entity.Conversation;
import ctrip.android.imlib.sdk.db.entity.Message;
import ctrip.android.imlib.framework.chatdb.store.CTChatConversationDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatGroupMemberDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatMessageDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatThreadDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatUserInfoDbStore;
import ctrip.android.imlib.model.CTChatAudioMessage;
import com.ctrip.im.model.CTChatGroupMember;
import ctrip.android.imlib.model.CTChatMessageContent;
import ctrip.android.imlib.model.CTChatThreadInfo;
import ctrip.android.imlib.model.CTChatUserInfo;
import ctrip.android.imlib.model.CTConversationInfo;
import ctrip.android.imlib.network.CtripHttpClient;
import ctrip.android.imlib.network.request.CTChatRequestAPI;
import ctrip.android.imlib.network.request.ChatRestConfig;
import ctrip.android.imlib.service.CTChatMessage;
import ctrip.android.imlib.utils.AccountUtil;
import ctrip.android.imlib.utils.CTChatLogWriteUtil;
import ctrip.android.imlib.utils.CommonUtil;
import ctrip.android.imlib.utils.CtripActionLogUtil;
import ctrip.android.imlib.utils.LogUtils;
import ctrip.android.imlib.utils.StringUtils;
import ctrip.android.imlib.utils.ThreadUtils;
import ctrip.foundation.util.DateUtil;
import ctrip.foundation.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state apart from the cached owner id and the static retry map, so one
 * shared instance serves every pull, latest-message and history request.
 */
public class MessageSyncByActivityConManager {
    /**
     * Created on the first getInstance call and set back to null by destroy.
     */
    private static MessageSyncByActivityConManager mMessageManager;
    /**
     * Sent as pageSize in every criteria entry. parseResponseConMsg also compares the raw message
     * count against it to decide whether the last stored new message gets needSync 1.
     */
    private static final long COMMON_PAGE_SIZE = 100;
    /**
     * Taken from CommonUtil when the instance is built. It is passed on to doSystemMessage and to
     * ConversationManager.updateConversationActivityTime.
     */
    private Context mContext;
    /**
     * Maximum number of conversations sent in one bulk request by
     * pullMessagesFromServerByActivityConversation.
     */
    private static final int BULK_NUM = 10;


    /**
     * Synchronized, so concurrent first calls still share one instance. After destroy, the next
     * call builds a new manager that reads the current context and user id again.
     */
    public static synchronized MessageSyncByActivityConManager getInstance() {
        if (mMessageManager == null) {
            mMessageManager = new MessageSyncByActivityConManager();
        }
        return mMessageManager;
    }

    /**
     * Private, so instances come only from getInstance. The owner id captured here is rechecked
     * later against CommonUtil.getUserId() before it is used.
     */
    private MessageSyncByActivityConManager() {
        mContext = CommonUtil.getContext();
        ownerId = CommonUtil.getUserId();
    }

    /**
     * Drops the shared reference only. A manager already held by a caller keeps working, and the
     * next getInstance call constructs a fresh one.
     */
    public static void destroy() {
        mMessageManager = null;
    }

    /**
     * User id used when filtering system messages. Each public pull and each system-message check
     * reloads it from CommonUtil when it is empty or differs from the current user, ignoring case.
     */
    private String ownerId;

    /**
     * Returns at once; all work runs on ThreadUtils.threadWork. syncId keys
     * ConversationManager.conversationReTryMap. When that entry is 1, the active conversations are
     * synced once more under the same syncId and the entry becomes 2. Otherwise
     * ConversationSyncManager stops the sync for syncId and syncType.
     */
    public void pullMessagesFromServerByActivityConversation(Object observer, final Object conversationObserver, final String syncId, final int syncType) {

        // Refreshes the cached owner id before the worker starts, so the system-message filters
        // compare against the user who is logged in now.
        if (TextUtils.isEmpty(ownerId) || !ownerId.equalsIgnoreCase(CommonUtil.getUserId())) {
            ownerId = CommonUtil.getUserId();
        }

        // pull latest message in bulk

        ThreadUtils.threadWork(new Runnable() {
            @Override
            public void run() {
                //start sync conversation
                long start = System.currentTimeMillis();
                // Every active conversation from the store. A null or empty result skips the
                // network and goes straight to the retry-or-stop decision.
                List<Conversation> noSyncActivityConversations = getNeedSyncMsgConversations();

                if (noSyncActivityConversations != null && noSyncActivityConversations.size() > 0) {

                    LogUtils.d("enter pullMessagesFromServerByActivityConversation" + " activity=" + noSyncActivityConversations.size());

                    try {
                        int len = noSyncActivityConversations.size();

                        // Works out the batch count. Example: len 25 gives 25/10+1 = 3 batches
                        // with rem 5. len 20 gives rem 0, so 20/10 = 2. Any len up to 10 gives a
                        // single batch.
                        int splitTimes = (len / BULK_NUM) + 1;
                        int rem = len % BULK_NUM;
                        if (len <= 10) {
                            splitTimes = 1;
                        } else {
                            if (rem > 0) {
                                //继续分批
                                splitTimes = (len / BULK_NUM) + 1;
                            } else {
                                splitTimes = len / BULK_NUM;
                            }
                        }

                        // A single batch sends the whole list. The batch key is the hash of the
                        // list's toString, so two identical lists share one entry in reTryMap.
                        if (splitTimes == 1) {
                            getLatestMessageInBulk(observer, conversationObserver, noSyncActivityConversations, "" + noSyncActivityConversations.toString().hashCode());
                        } else {

                            for (int i = 0; i < splitTimes; i++) {

                                int idx = 0;
                                // Only the final batch can be short. Example: len 25 and i = 2
                                // give 30 > 25, so idx = rem = 5 and subList(20, 25). When rem is
                                // 0, no batch exceeds len and each batch takes ten.
                                if ((i + 1) * BULK_NUM > len) {
                                    idx = rem;
                                } else {
                                    idx = BULK_NUM;
                                }

                                // subList is a view of the full list. Batches go one after another
                                // on this worker thread, because getLatestMessageInBulk blocks
                                // until its request and any retry have finished.
                                List<Conversation> subConvList = noSyncActivityConversations.subList(i * BULK_NUM, i * BULK_NUM + idx);
                                if (subConvList != null) {
                                    getLatestMessageInBulk(observer, conversationObserver, subConvList, "" + subConvList.toString().hashCode());
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Catches failures while splitting or sending batches; batches after the
                        // failing one are not sent.
                        LogUtils.d("Message_Check", "pullMessage & Exception");
                        LogUtils.e("pullMessagesFromServer error; message = " + e.getMessage());
                        CTChatLogWriteUtil.logExceptionMessage(e, "pullMessagesFromServer");
                    } finally {
                        // Runs in finally, so the elapsed time is logged and the retry-or-stop
                        // decision is reached even if a batch threw.
                        CTChatLogWriteUtil.logSynchronizetime(start, "message");
                        // The map value is cast to Integer. Only the value 1 triggers the
                        // conversation re-sync. Setting it to 2 right after makes a later pass
                        // with the same syncId go to stopSync.
                        if (ConversationManager.conversationReTryMap.containsKey(syncId) && ((Integer) ConversationManager.conversationReTryMap.get(syncId)).intValue() == 1) {
                            // Re-requests the active conversation list through ConversationManager
                            // under the same syncId and with both observers. That flow can lead
                            // back into this method, where the value 2 now ends the cycle.
                            ConversationManager.getInstance().syncLatestActivityConversations(conversationObserver, observer, "0", true, 1, null, syncId);

                            ConversationManager.conversationReTryMap.put(syncId, 2);
                            LogUtil.d("Retry retryGetConversation 1:" + ConversationManager.conversationReTryMap.get(syncId));

                        } else {
                            // Ends the sync session for this syncId and syncType when no
                            // conversation retry is pending.
                            ConversationSyncManager.getIntance().stopSync(syncId, syncType);
                        }
                    }

                } else {
                    // No conversations need syncing. The same retry-or-stop decision runs as in
                    // the finally block above, without any request.
                    if (ConversationManager.conversationReTryMap.containsKey(syncId) && ((Integer) ConversationManager.conversationReTryMap.get(syncId)).intValue() == 1) {
                        ConversationManager.getInstance().syncLatestActivityConversations(conversationObserver, observer, "0", true, 1, null, syncId);

                        ConversationManager.conversationReTryMap.put(syncId, 2);
                        LogUtil.d("Retry retryGetConversation 1:" + ConversationManager.conversationReTryMap.get(syncId));

                    } else {
                        ConversationSyncManager.getIntance().stopSync(syncId,syncType);
                    }

                }

            }
        });

    }

    /**
     * Maps a batch key to its retry state. Being static, it is shared by every instance and
     * survives destroy.
     */
    private static HashMap<String, Object> reTryMap = new HashMap<>();

    /**
     * Blocks the calling thread for the HTTP request, which has a 15000 ms timeout, and for one
     * possible retry. pullMessagesFromServerByActivityConversation calls it on a worker thread;
     * getLatestMessage calls it on the caller's thread. Listeners are told START, then
     * FINISHED_SUCCESS or FINISHED_FAILED, for every conversation in the list.
     */
    private void getLatestMessageInBulk(final Object observer, final Object conversationObserver, List<Conversation> noSyncActivityConversations, final String syncId) {

        try {

            // reTryMap is static, and a batch key is removed once the retry made for it has
            // run. For one failing key: the first call finds no entry. On
            // failure the key is set to 0 and the method calls itself. That call moves the key to
            // 1 and sends again. A second failure recurses once more and stops here. So a failing
            // batch is sent at most twice, and the call that finds the key at 1 returns without
            // a request.
            if (reTryMap.containsKey(syncId)) {

                // Unboxes the stored Integer. Only the values 0 and 1 are ever stored by this
                // method.
                int retryNum = (Integer) reTryMap.get(syncId);
                LogUtil.d("Retry retryNum:" + retryNum);

                //不需要继续进行重试了
                if (retryNum == 1) {
                    return;
                }

                // Moves the entry from 0 to 1 before the second send, so a further failure stops
                // at the check above.
                reTryMap.put(syncId, 1);

            }

            // Start time for the duration log written after the request.
            long start = System.currentTimeMillis();

            JSONObject body = new JSONObject();

            JSONObject head = CtripHttpClient.buildRequestHead();
            body.put("head", head);

            JSONArray latestMsgCriteria = new JSONArray();

            // Sent before building the criteria, so listeners hear START even when the batch
            // produces no request.
            notifyMessageSyncListeners(noSyncActivityConversations, MessageManager.MessageSyncStatus.START);

            for (Conversation con : noSyncActivityConversations) {
                if (con == null) {
                    continue;
                }

                // Resumes from the message id saved by the previous sync. An empty msgIdSyncAt
                // gives 0, and a negative value such as "-1" is clamped to 0.
                long startMsgId = 0;
                String msgIdSyncAt = con.getMsgIdSyncAt();
                if (!TextUtils.isEmpty(msgIdSyncAt)) {
                    startMsgId = StringUtils.toLong(msgIdSyncAt);
                    if (startMsgId < 0) {
                        startMsgId = 0;
                    }
                }

                JSONObject latestMsgCriteriaTemp = new JSONObject();
                latestMsgCriteriaTemp.put("pageSize", COMMON_PAGE_SIZE);
                // Numeric chat type 2 becomes "groupchat". Type 1, and any other value, is sent as
                // "chat".
                String chatType = "chat";
                if (con.getChatType() == 2) {
                    chatType = "groupchat";
                } else if (con.getChatType() == 1) {
                    chatType = "chat";
                }
                latestMsgCriteriaTemp.put("chatType", chatType);

                // 0 asks for the newest page. getHistoryMessage sets the anchor message id here
                // instead.
                latestMsgCriteriaTemp.put("endMsgId", 0);

                latestMsgCriteriaTemp.put("partnerJid", con.getConversationID());
                latestMsgCriteriaTemp.put("startMsgId", startMsgId);

                latestMsgCriteria.put(latestMsgCriteriaTemp);

            }

            // Reached only when every element was null. No request is sent, and listeners that
            // already got START receive no finish status from this path.
            if (latestMsgCriteria.length() == 0) {
                return;

            }

            body.put("latestMsgCriteria", latestMsgCriteria);


            // Same bulk endpoint that getHistoryMessage uses.
            String url = ChatRestConfig.getConversationLatestMessagesUrlINBulk();

            long syncBeginTime = System.currentTimeMillis();
            Map<String, String> extraInfo = new HashMap<>();
            // The serialized request is kept so that both the success and the failure monitor logs
            // can carry it.
            extraInfo.put("requestParams", body.toString());

            Response cRet = null;
            // Blocking POST with a 15000 ms timeout. A null response or one without a body takes
            // the failure branch with its retry.
            cRet = CtripHttpClient.syncPostJsonWithTimeout(url, body.toString(), 15000);
            if (cRet != null && cRet.body() != null) {

                // Performance and monitor logs are written as soon as a body exists, before the
                // body is parsed.
                CTChatLogWriteUtil.logApiPerformance("getLatestMessageInBulk", syncBeginTime, 1);
                CtripActionLogUtil.logMonitor("o_im_getLatestMessageInBulk_success", (System.currentTimeMillis() - syncBeginTime) / 1000.0, extraInfo);


                try {
                    // The body is decoded as UTF-8 and parsed as one JSON object. A parse error
                    // lands in the inner catch, which reports FINISHED_FAILED without a retry.
                    byte[] buff = cRet.body().bytes();
                    String responseText = new String(buff, "utf-8");
                    JSONObject messageRetJson = new JSONObject(responseText);

                    //adviceMsgs
                    JSONArray adviceMessages = messageRetJson.optJSONArray("adviceMsgs");
                    // Lookup from partnerJid to advice messages, used by parseResponseConMsg to
                    // set read receipts. One list collects the advice messages of every entry, and
                    // each partnerJid key is mapped to that same list.
                    HashMap<String, ArrayList> adviceMap = new HashMap<>();
                    if (adviceMessages != null && adviceMessages.length() > 0) {

                        ArrayList adviceMsgs = new ArrayList();
                        for (int i = 0; i < adviceMessages.length(); i++) {
                            JSONObject adviceObj = adviceMessages.getJSONObject(i);
                            if (adviceObj == null) {
                                continue;
                            }

                            // Advice entries without a partnerJid are skipped and get no key.
                            String adviceConversationId = adviceObj.optString("partnerJid");
                            if (TextUtils.isEmpty(adviceConversationId)) {
                                continue;
                            }

                            JSONArray adviceMessagesTemp = adviceObj.optJSONArray("messages");
                            if (adviceMessagesTemp != null && adviceMessagesTemp.length() > 0) {
                                for (int k = 0; k < adviceMessagesTemp.length(); k++) {

                                    JSONObject adviceMsgs_temp = adviceMessagesTemp.getJSONObject(k);
                                    if (adviceMsgs_temp == null) {
                                        continue;
                                    }

                                    adviceMsgs.add(adviceMsgs_temp);

                                }
                            }

                            adviceMap.put(adviceConversationId, adviceMsgs);
                        }

                    }

                    //messages
                    JSONArray messages = messageRetJson.optJSONArray("convMsgs");
                    // An empty or missing convMsgs means nothing new; all conversations are
                    // reported FINISHED_SUCCESS.
                    if (messages == null || messages.length() == 0) {
                        notifyMessageSyncListeners(noSyncActivityConversations, MessageManager.MessageSyncStatus.FINISHED_SUCCESS);
                        return;
                    }
                    int len = messages.length();
                    List<CTConversationInfo> updateConversationList = new ArrayList<CTConversationInfo>();
                    for (int i = 0; i < len; i++) {
                        JSONObject messageJson = messages.getJSONObject(i);
                        // conversationForId can return null for a partner with no local row.
                        // parseResponseConMsg then stores nothing for that entry, and the null
                        // still goes into updateConversationList.
                        String partnerId = messageJson.optString("partnerJid", "");
                        CTConversationInfo conversationInfo = CTChatConversationDbStore.instance().conversationForId(partnerId);
                        // msgIdAt "0" marks a latest-sync. It makes parseResponseConMsg save the
                        // first raw message id as the conversation's new msgIdSyncAt.
                        parseResponseConMsg(observer, conversationObserver, conversationInfo, messageJson, "0", adviceMap);
                        updateConversationList.add(conversationInfo);

                        JSONArray userInfos = messageJson.optJSONArray("userInfos");
                        // Refreshes names and avatars after the messages of this entry are stored.
                        parseUserInfos(userInfos, conversationInfo);

                    }

                    // Conversation observers get one notification for the whole batch, after every
                    // entry is processed.
                    ConversationManager.getInstance().notifyConversationObserver(conversationObserver, updateConversationList);

                    notifyMessageSyncListeners(noSyncActivityConversations, MessageManager.MessageSyncStatus.FINISHED_SUCCESS);

                } catch (Exception e) {
                    LogUtils.d("Message_Check", "getLatestMessageInBulk & Exception");
                    LogUtils.e("getLatestMessageInBulk error; message = " + e.getMessage());
                    CTChatLogWriteUtil.logExceptionMessage(e, "pullAsyncMessagesByConversation");

                    notifyMessageSyncListeners(noSyncActivityConversations, MessageManager.MessageSyncStatus.FINISHED_FAILED);
                }

            } else {
                // error msg
                notifyMessageSyncListeners(noSyncActivityConversations, MessageManager.MessageSyncStatus.FINISHED_FAILED);

                // Logged after the listeners have been told FINISHED_FAILED. Next comes the single
                // retry described above.
                CtripActionLogUtil.logMonitor("o_im_getLatestMessageInBulk_fail", (System.currentTimeMillis() - syncBeginTime) / 1000.0, extraInfo);

                // A first failure has no entry yet and starts it at 0. On the retry pass the entry
                // is already 1, so it stays unchanged.
                if (!reTryMap.containsKey(syncId)) {

                    LogUtil.d("Retry containsKey:" + reTryMap.containsKey(syncId));
                    reTryMap.put(syncId, 0);
                }

                // The retry runs synchronously inside this call. Listeners can therefore see START
                // and FINISHED_FAILED twice for the same conversations before this method returns.
                getLatestMessageInBulk(observer, conversationObserver, noSyncActivityConversations, syncId);
                reTryMap.remove(syncId);
            }

            long end = System.currentTimeMillis();
            LogUtils.d("Message_Check", "getLatestMessageInBulk & size = " + (noSyncActivityConversations != null ? noSyncActivityConversations.size() : 0));
            // Timing covers the whole call, including any nested retry.
            LogUtil.d("getLatestMessageInBulk:time=" + (end -start) + " for size=" + (noSyncActivityConversations != null ? noSyncActivityConversations.size() : 0));

        } catch (Exception e) {
            // Any other exception, such as a failed JSON put before the request, reports
            // FINISHED_FAILED and is not retried.
            notifyMessageSyncListeners(noSyncActivityConversations, MessageManager.MessageSyncStatus.FINISHED_FAILED);
        }

    }



    /**
     * Sends one status per conversation. Chat type 2 maps to group_chat, type 1 to chat, and any
     * other type passes a null ConversationType.
     */
    private void notifyMessageSyncListeners(List<Conversation> noSyncActivityConversations,
                                            MessageManager.MessageSyncStatus messageSyncStatus) {

        for (Conversation conversation : noSyncActivityConversations) {
            ConversationType type = null;
            if (conversation.getChatType() == 2) {
                type = ConversationType.group_chat;
            } else if (conversation.getChatType() == 1) {
                type = ConversationType.chat;
            }
            MessageManager.getInstance().notifyMessageSyncListener(type, conversation.getConversationID(), messageSyncStatus);
        }
    }


    /**
     * Fetches the newest messages for one conversation on the caller's thread.
     * insertionRecordForConversation converts the info into the Conversation record the bulk
     * request reads. The batch key is the hash of the one-element list's toString.
     */
    public void getLatestMessage(CTConversationInfo conversationInfo,
                                 final String timestamp,
                                 Object observer,
                                 Object conversationObserver) {

        Conversation recordConversation = CTChatConversationDbStore.instance().insertionRecordForConversation(conversationInfo);

        List<Conversation> updateConversationList = Arrays.asList(recordConversation);
        if (updateConversationList != null) {
            getLatestMessageInBulk(observer, conversationObserver, updateConversationList, "" + updateConversationList.toString().hashCode());
        }

    }

    /**
     * 从服务器获取指定某个消息之前的消息
     */

    public void getHistoryMessage(
            Message message,
            final int count,
            final CTChatResultCallBack<List<CTChatMessage>> callBack) {

        // Every failure path reports FINISHED with a null list; only a stored page reports
        // SUCCESS. A null message throws inside this try and is also reported as FINISHED.
        try {

            // The anchor's conversation must already exist locally. Without it no request is made.
            CTConversationInfo conversationInfo = CTChatConversationDbStore.instance().conversationForId(message.getConversationID());
            if (conversationInfo == null) {
                callBack.onResult(CTChatResultCallBack.ErrorCode.FINISHED, null, null);
                return;
            }

            JSONObject body = new JSONObject();

            JSONObject head = CtripHttpClient.buildRequestHead();
            body.put("head", head);

            JSONArray latestMsgCriteria = new JSONArray();

            String conversationId = message.getConversationID();

            // startMsgId ,default is 0
            long startMsgId = 0;
            // Uses a local message flagged needSync in this conversation as the lower bound. That
            // flag is set by parseResponseConMsg on the last message of a full page. With no such
            // message the range starts at 0.
            Message messageEntity = CTChatMessageDbStore.instance().messageNeedSyncEntiyForId(message.getMessageID(), conversationId);
            if (messageEntity != null) {
                startMsgId = StringUtils.toLong(messageEntity.getMessageID());
                if (startMsgId < 0) {
                    startMsgId = 0;
                }
            }

            // The anchor message's own server id is the upper bound. Negative values are clamped
            // to 0.
            long endMsgId = StringUtils.toLong(message.getMessageID());
            if (endMsgId < 0) {
                endMsgId = 0;
            }

            JSONObject latestMsgCriteriaTemp = new JSONObject();
            latestMsgCriteriaTemp.put("pageSize", COMMON_PAGE_SIZE);
            // Uses the stored conversation type string directly, unlike the numeric mapping in
            // getLatestMessageInBulk.
            String chatType = conversationInfo.getType();
            latestMsgCriteriaTemp.put("chatType", chatType);

            latestMsgCriteriaTemp.put("endMsgId", endMsgId);
            latestMsgCriteriaTemp.put("partnerJid", conversationInfo.getPartnerId());
            latestMsgCriteriaTemp.put("startMsgId", startMsgId);

            latestMsgCriteria.put(latestMsgCriteriaTemp);

            body.put("latestMsgCriteria", latestMsgCriteria);

            String url = ChatRestConfig.getConversationLatestMessagesUrlINBulk();

            Map<String, String> extraInfo = new HashMap<>();
            extraInfo.put("requestParams", body.toString());
            long syncBeginTime = System.currentTimeMillis();
            // Blocks the caller for up to 15000 ms, so it must not run on the UI thread.
            Response cRet = CtripHttpClient.syncPostJsonWithTimeout(url, body.toString(), 15000);
            if (cRet != null && cRet.body() != null) {

                CTChatLogWriteUtil.logApiPerformance("getLatestMessageInBulk", syncBeginTime, 1);
                CtripActionLogUtil.logMonitor("o_im_getLatestMessageInBulk_success", (System.currentTimeMillis() - syncBeginTime) / 1000.0, extraInfo);


                try {
                    byte[] buff = cRet.body().bytes();
                    String responseText = new String(buff, "utf-8");
                    JSONObject messageRetJson = new JSONObject(responseText);

                    //adviceMsgs
                    JSONArray adviceMessages = messageRetJson.optJSONArray("adviceMsgs");
                    // Built the same way as in getLatestMessageInBulk, with one shared list behind
                    // every partnerJid key.
                    HashMap<String, ArrayList> adviceMap = new HashMap<>();
                    if (adviceMessages != null && adviceMessages.length() > 0) {

                        ArrayList adviceMsgs = new ArrayList();
                        for (int i = 0; i < adviceMessages.length(); i++) {
                            JSONObject adviceObj = adviceMessages.getJSONObject(i);
                            if (adviceObj == null) {
                                continue;
                            }

                            String adviceConversationId = adviceObj.optString("partnerJid");
                            if (TextUtils.isEmpty(adviceConversationId)) {
                                continue;
                            }

                            JSONArray adviceMessagesTemp = adviceObj.optJSONArray("messages");
                            if (adviceMessagesTemp != null && adviceMessagesTemp.length() > 0) {
                                for (int k = 0; k < adviceMessagesTemp.length(); k++) {

                                    JSONObject adviceMsgs_temp = adviceMessagesTemp.getJSONObject(k);
                                    if (adviceMsgs_temp == null) {
                                        continue;
                                    }

                                    adviceMsgs.add(adviceMsgs_temp);

                                }
                            }

                            adviceMap.put(adviceConversationId, adviceMsgs);
                        }

                    }


                    //messages
                    JSONArray messages = messageRetJson.optJSONArray("convMsgs");
                    // No returned entries means no older messages; reported as FINISHED.
                    if (messages == null || messages.length() == 0) {
                        callBack.onResult(CTChatResultCallBack.ErrorCode.FINISHED, null, null);
                        return;
                    }
                    int len = messages.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject messageJson = messages.getJSONObject(i);
                        // Passing the anchor id as msgIdAt leaves lastMsgId empty, so the
                        // conversation's saved msgIdSyncAt is not changed. Null observers mean no
                        // message or conversation notifications.
                        parseResponseConMsg(null, null, conversationInfo, messageJson, message.getMessageID(), adviceMap);

                        // The answer is read back from the local store, not taken from the
                        // response: up to count messages older than the anchor's timestamp. They
                        // are sorted by CTChatMessage's natural order and reported once for each
                        // returned entry.
                        List<CTChatMessage> list = CTChatMessageDbStore.instance().messagesBeforeTimestampForConversationAndLimit(
                                message.getConversationID(), count, message.getTimestamp());
                        LogUtil.e("imkit getMessages sort start" + System.currentTimeMillis());
                        Collections.sort(list);
                        LogUtil.e("imkit getMessages sort end" + System.currentTimeMillis());

                        callBack.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, list, null);
                        CTChatLogWriteUtil.logSDKApiPerformance("getMessages", syncBeginTime, 1);

                        JSONArray userInfos = messageJson.optJSONArray("userInfos");
                        // User profiles are refreshed after the callback has already received the
                        // page.
                        parseUserInfos(userInfos, conversationInfo);

                    }

                }catch (Exception e) {
                    LogUtils.e("getLatestMessageInBulk error; message = " + e.getMessage());
                    CTChatLogWriteUtil.logExceptionMessage(e, "pullAsyncMessagesByConversation");

                    // Parse or storage failures are logged with the failure monitor event and
                    // reported as FINISHED.
                    CtripActionLogUtil.logMonitor("o_im_getLatestMessageInBulk_fail", (System.currentTimeMillis() - syncBeginTime) / 1000.0, extraInfo);
                    callBack.onResult(CTChatResultCallBack.ErrorCode.FINISHED, null, null);
                }

            } else {

                CtripActionLogUtil.logMonitor("o_im_getLatestMessageInBulk_fail", (System.currentTimeMillis() - syncBeginTime) / 1000.0, extraInfo);
                callBack.onResult(CTChatResultCallBack.ErrorCode.FINISHED, null, null);

            }

        } catch (Exception e) {
            callBack.onResult(CTChatResultCallBack.ErrorCode.FINISHED, null, null);
        }
    }

    /**
     * Upserts one profile per jid. Group conversations write group members keyed by partner id and
     * jid; chat conversations write user infos keyed by jid; other types are ignored. Missing
     * fields become empty strings and overwrite stored values. Any exception ends the loop
     * silently.
     */
    private void parseUserInfos(JSONArray userInfos, CTConversationInfo sessionInfo) {

        if (userInfos == null || userInfos.length() == 0) {
            return;
        }

        try {
            int len = userInfos.length();
            for (int i = 0; i < len; i++) {
                JSONObject userObj = userInfos.getJSONObject(i);
                String jid = userObj.optString("jid","");
                String tempNickName = userObj.optString("nickName","");
                String tempPortrateUrl = userObj.optString("avatar","");

                if ("groupchat".equals(sessionInfo.getType())) {

                    CTChatGroupMember groupMember = CTChatGroupMemberDbStore.instance()
                            .getGrogupMember(sessionInfo.getPartnerId(), jid);

                    if (groupMember == null) {
                        groupMember = new CTChatGroupMember();
                    }
                    groupMember.setGroupId(sessionInfo.getPartnerId());
                    groupMember.setUserId(jid);
                    groupMember.setNick(tempNickName);
                    groupMember.setPortraitUrl(tempPortrateUrl);
                    CTChatGroupMemberDbStore.instance().insertGroupMember(groupMember);
                } else if ("chat".equals(sessionInfo.getType())) {
                    CTChatUserInfo tempUser = CTChatUserInfoDbStore.instance().userForID(jid);
                    if (tempUser == null) {
                        tempUser = new CTChatUserInfo();
                    }

                    tempUser.setUserID(jid);
                    tempUser.setNick(tempNickName);
                    tempUser.setPortraitUrl(tempPortrateUrl);
                    CTChatUserInfoDbStore.instance().insertUserInfo(tempUser);
                }

            }
        } catch (Exception e) {

        }
    }

    /**
     * Stores one conversation entry from the bulk response. Nothing happens unless the local
     * conversation exists and its owner matches the current user. The method then filters hidden
     * system messages, stores the rest, notifies the message observer, and posts the sync-marker
     * update. Errors for a single message skip that message; other errors are logged.
     */
    private void parseResponseConMsg(Object observer, final Object conversationObserver,
                                     final CTConversationInfo conversationInfo,
                                     JSONObject messageJson,
                                     final String msgIdAt,
                                     HashMap<String, ArrayList> adviceMap) {

        if (messageJson == null) {
            return;
        }

        try {
            // The response's partnerJid becomes the conversation id of stored normal messages and
            // the key for the later marker update.
            final String conversationId = messageJson.optString("partnerJid", "");
            // Server-side time of the last message, 0 when absent. It is used to bump the activity
            // time and is saved as msgSyncAt.
            final long lastMessageTimestamp = messageJson.optLong("lastMessageTimestamp", 0);

            List<CTChatMessage> resp = new ArrayList<>();
            CTChatMessage chatMessage = null;
            JSONArray messages = messageJson.getJSONArray("messages");
            if (conversationInfo != null && conversationInfo.getOwnerId().equalsIgnoreCase(CommonUtil.getUserId()))  //确保调用接口时conversation的owner与当前登录的用户为同一个
            {
                if (messages == null || messages.length() == 0) {
                    return;
                }

                int len = messages.length();
                String lastMsgId = "";
                // Taken from the raw array before filtering, so even a hidden system message can
                // become the next msgIdSyncAt.
                if ("0".equalsIgnoreCase(msgIdAt)) {

                    lastMsgId = messages.getJSONObject(0).optString("msgId", "");
                }

                // remove system msg which don't insert into database
                JSONArray messages_new = removeSystemNoInsertDB(conversationInfo.getOwnerId(), messages);
                // When every message was hidden, only the conversation's activity time may move
                // forward. No messages are stored and no sync markers change.
                if (messages_new == null || messages_new.length() == 0) {

                    //仅仅更新对应的conversation的最新活动时间

                    if (lastMessageTimestamp > 0) {

                        final CTConversationInfo conversation = CTChatConversationDbStore.instance().conversationForId(conversationInfo.getPartnerId());
                        // sync msg send or receive ---update conversation activity time
                        String originAtLastActivityTime = conversation.getLastActivityTime();
                        // The stored time is parsed as a long; a non-numeric value throws into the
                        // outer catch. Example: a stored "1000" and a server time of 1500 make
                        // 1500 the new activity time, followed by an observer notification.
                        if (lastMessageTimestamp > Long.parseLong(originAtLastActivityTime)) {
                            conversation.setLastActivityTime("" + lastMessageTimestamp);
                            CTChatConversationDbStore.instance().insertConversation(conversation);

                            ConversationManager.getInstance().notifyConversationObserver(conversationObserver, Arrays.asList(conversation));

                        }

                    }

                    return;
                }

                int newLen = messages_new.length();
                for (int i = 0; i < newLen; i++) {
                    try {
                        JSONObject imMessage = messages_new.getJSONObject(i);

                        chatMessage = null;
                        String messageID = imMessage.optString("msgId", "");

                        // msgtype
                        String msgtype = "" + imMessage.optInt("msgtype", MessageType.UNKNOW.getValue());
                        String messageBody = imMessage.optString("messageBody", "");
                        try {
                            JSONObject msgObject = new JSONObject(messageBody);
                            msgtype = msgObject.getString("btype");//更新Message的type
                        } catch (Exception e) {
                        }
                        Message messageEntity = CTChatMessageDbStore.instance().messageEntiyForId(messageID);

                        //dont parse deleted message
                        if (messageEntity != null && messageEntity.getDelFlag() == 1) {
                            continue;
                        } else {
                            // a full page means more messages are left to sync
                            if (i == newLen - 1)
                            {
                                if (messageEntity == null) {
                                    messageEntity = new Message();
                                    if (len >= COMMON_PAGE_SIZE) {
                                        messageEntity.setNeedSync(1);
                                    } else {
                                        messageEntity.setNeedSync(0);
                                    }
                                } else {
                                    messageEntity.setNeedSync(0);
                                }
                            } else {
                                if (messageEntity == null) {
                                    messageEntity = new Message();
                                }
                                messageEntity.setNeedSync(0);
                            }
                        }

                        chatMessage = new CTChatMessage();
                        chatMessage.setMessageId(messageEntity.getMessageID());
                        boolean isInDB = false;
                        // Whether the message was already stored decides both the field filling
                        // below and the inDb flag reported to the observer.
                        CTChatMessage exist = CTChatMessageDbStore.instance().messageForId(messageEntity.getMessageID());
                        if (exist != null) {
                            isInDB = true;
                        }

                        // Only new messages get their fields filled from the response. Stored
                        // messages keep their fields, but needSync and the read receipt may still
                        // be rewritten.
                        if (!isInDB) {

                            // deal with the system message
                            boolean bRet = doSystemMessage(mContext, conversationInfo.getOwnerId(), messageEntity, imMessage, conversationInfo.getType());
                            if (bRet) {
                                chatMessage = null;
                                continue;
                            }

                            String fromJid = AccountUtil.parseBareName(imMessage.optString("fromJid", ""));
                            String toJid = AccountUtil.parseBareName(imMessage.optString("toJid", ""));

                            // In group chats the sender comes from the group form of fromJid
                            // rather than its bare name.
                            if ("groupchat".equals(conversationInfo.getType())) {
                                fromJid = AccountUtil.parseGroupChatSender(imMessage.optString("fromJid", ""));
                            }
                            messageEntity.setMsgFrom(fromJid);
                            messageEntity.setMsgTo(toJid);

                            messageEntity.setConversationID(conversationId);
                            String bizType = imMessage.optString("bizType", "");
                            // A missing or non-numeric bizType throws here, and the message is
                            // skipped by the per-message catch.
                            int iBiztype = Integer.parseInt(bizType);
                            messageEntity.setBizType(iBiztype);

                            // The direction is decided by comparing the owner with the parsed
                            // sender, ignoring case.
                            boolean isSend = conversationInfo.getOwnerId().equalsIgnoreCase(fromJid);
                            // ioType
                            messageEntity.setIoType(isSend ? MessageDirection.SEND.getValue() : MessageDirection.RECEIVE.getValue());

                            // set the message status (isread default value is false)
                            boolean isRead = imMessage.optBoolean("isread", false);
                            // Messages sent by the owner or flagged isread are stored as read
                            // (SENT or PLATED). Others are stored unread and UNPLAY.
                            if (isSend || isRead) {
                                messageEntity.setIsRead(MessageReceivedStatus.READ.getValue());
                                messageEntity.setStatus(isSend ? MessageSendStatus.SENT.getValue() : MessageStatus.PLATED.getValue());
                            } else {
                                messageEntity.setIsRead(MessageReceivedStatus.UNREAD.getValue());
                                messageEntity.setStatus(MessagePlayStatus.UNPLAY.getValue());
                            }

                            messageEntity.setLocalID("-1");
                            messageEntity.setMessageID(messageID);  //server返回的messageid

                            messageEntity.setMsgBody(messageBody);
                            messageEntity.setMsgType(msgtype);
                            messageEntity.setThreadID(imMessage.optString("threadId", ""));
                            //set the message timestamp
                            messageEntity.setTimestamp(Long.parseLong(imMessage.optString("createTime", "" + DateUtil.getCurrentCalendar().getTimeInMillis())));
                            //set the delflag
                            messageEntity.setDelFlag(0);
                        }

                        // Only chat conversations get receipts. The first advice message with the
                        // same msgId marks it RECEIPT_READED and uses the advice's createTime as
                        // the receipt time.
                        if (conversationInfo.getType().equals("chat") && adviceMap != null
                                && adviceMap.containsKey(messageEntity.getConversationID())) {


                            ArrayList someAdviceMessages = adviceMap.get(messageEntity.getConversationID());

                            for (int k = 0; k < someAdviceMessages.size(); k++) {

                                JSONObject adviceMsg = (JSONObject) someAdviceMessages.get(k);
                                if (adviceMsg == null) {
                                    continue;
                                }

                                String adviceMsgId = adviceMsg.optString("msgId");
                                if (messageEntity.getMessageID().equals(adviceMsgId)) {

                                    messageEntity.setReceiptStatus(CTChatGlobalDefs.RECEIPT_READED);
                                    messageEntity.setReceiptTime(adviceMsg.optLong("createTime"));
                                    break;
                                }
                            }
                        }

                        // Written whether it is new or already stored, so the reset needSync and
                        // any receipt change are saved.
                        CTChatMessageDbStore.instance().insertMessageWithEntity(messageEntity);

                        // create the message from the message entity
                        String originMessage = imMessage.optString("messageBody", "");
                        LogUtil.d("message: " + originMessage);

                        // Reloaded from the store, so the observer receives the message as stored.
                        // Audio content is pre-downloaded here.
                        CTChatMessage tempMessage = CTChatMessageDbStore.instance().messageForId(messageID);
                        CTChatMessageContent content = tempMessage.getContent();
                        if (content != null && content instanceof CTChatAudioMessage) {
                            //需要额外下载语音
                            final CTChatAudioMessage audioMessage = (CTChatAudioMessage) content;
                            final CTChatMessage audioChatMessage = tempMessage;
                            CTChatRequestAPI.preLoadAudioFile(audioChatMessage, audioMessage);
                        }


                        // Tells observers whether the message existed locally before this sync.
                        if (isInDB) {
                            tempMessage.setInDb(1);
                        } else {
                            tempMessage.setInDb(0);
                        }

                        chatMessage = tempMessage;

                        if (chatMessage != null) {
                            resp.add(chatMessage);
                        } else {
                            LogUtils.d("message = " + imMessage.toString());
                        }
                    } catch (Exception e) {
                    }
                }

                LogUtils.d("enter getLatestMessage" + " onResponse method; len = " + newLen);
                // Activity time and updateAt move forward once per entry, after all its messages
                // are stored.
                conversationInfo.setUpdateAt(DateUtil.getCurrentCalendar().getTimeInMillis() + "");
                ConversationManager.getInstance().updateConversationActivityTime(mContext, conversationInfo);

                // The observer receives the stored messages of this entry only; dropped system
                // messages are not included.
                if (observer != null) {
                    notifyObserver(observer, resp);
                }

                if (conversationInfo != null) {
                    final String lastMsgId1 = "" + lastMsgId;
                    //存储到数据库
                    CTChatConversationDbStore.instance().getReadDbHandler().post(new Runnable() {
                        @Override
                        public void run() {


                            CTConversationInfo dbConversationInfo = CTChatConversationDbStore.instance().conversationForId(conversationId);
                            if (dbConversationInfo != null) {
                                dbConversationInfo.setMsgSyncAt(lastMessageTimestamp + "");

                                //判断newlastMsgId要不要存储
                                if (!TextUtils.isEmpty(lastMsgId1)) {
                                    dbConversationInfo.setMsgIdSyncAt(lastMsgId1);
                                }
                                dbConversationInfo.setUpdateAt(DateUtil.getCurrentCalendar().getTimeInMillis() + "");

                                CTChatConversationDbStore.instance().insertConversation(dbConversationInfo, false);
                            }
                        }
                    });
                }

                // Called once for each processed entry that had messages to store.
                CTChatRequestAPI.judgeAndCacheIMUser(CommonUtil.getContext());

            }

        } catch (Exception e) {
            LogUtils.e("getLatestMessage error; message = " + e.getMessage());
            CTChatLogWriteUtil.logExceptionMessage(e, "getLatestMessage");
        }
    }

    /**
     * Returns true when the caller should skip normal storing. Types 1001, 1002, 1003, 1006 and
     * 1007 addressed to localJid or sent by "system" are stored here. Types 1004, 1005, 1021 and
     * 1022 are dropped. Other types return false. Any exception returns false, so the caller then
     * stores the message as a normal one.
     */
    private boolean doSystemMessage(Context ctx,
                                    String localJid,
                                    Message messageEntity,
                                    JSONObject msgJsonObj,
                                    String conversationType) {

        if (TextUtils.isEmpty(ownerId) || !ownerId.equalsIgnoreCase(CommonUtil.getUserId())) {
            ownerId = CommonUtil.getUserId();
        }

        boolean bRet = false;
        try {
            String messageBody = msgJsonObj.getString("messageBody");
            String fromJid = AccountUtil.parseBareName(msgJsonObj.optString("fromJid", ""));

            // msgtype
            String sMsgType = "" + msgJsonObj.optInt("msgtype", MessageType.UNKNOW.getValue());

            if ("1001".equalsIgnoreCase(sMsgType) || "1002".equalsIgnoreCase(sMsgType) || "1003".equalsIgnoreCase(sMsgType) || "1006".equalsIgnoreCase(sMsgType)
                    || "1007".equalsIgnoreCase(sMsgType)) {


                String senderJid = AccountUtil.parseGroupChatSender(msgJsonObj.optString("fromJid", ""));
                String toJid = AccountUtil.parseBareName(msgJsonObj.optString("toJid", ""));


                // Either addressed to the local user or sent by "system" counts as a system notice
                // handled here.
                if ((!TextUtils.isEmpty(toJid) && toJid.equalsIgnoreCase(localJid)) || senderJid.equals("system")) {

                    bRet = true;
                    JSONObject body = new JSONObject(messageBody);
                    String message = body.optString("tip");

                    // For 1001 to 1003 an empty tip still returns true, so the message is dropped
                    // without being stored.
                    if (("1001".equalsIgnoreCase(sMsgType) || "1002".equalsIgnoreCase(sMsgType) || "1003".equalsIgnoreCase(sMsgType))
                            && TextUtils.isEmpty(message)) {
                        return bRet;
                    }

                    // For 1007 the stored body becomes the JSON of "content", or of the whole
                    // body, when isPresent is true. Otherwise the tip text is kept.
                    if ("1007".equalsIgnoreCase(sMsgType)) {
                        if (body.has("content")) {
                            JSONObject contentObject = body.getJSONObject("content");
                            boolean isPersent = contentObject.optBoolean("isPresent", false);

                            if (isPersent) {
                                message = contentObject.toString();
                            }

                        } else {
                            boolean isPersent = body.optBoolean("isPresent", false);
                            if (isPersent) {
                                message = body.toString();
                            }
                        }
                    }

                    boolean isSend = localJid.equalsIgnoreCase(senderJid);

                    // The conversation id is the bare fromJid, not the partnerJid of the response
                    // entry.
                    messageEntity.setConversationID(fromJid);
                    String bizType = msgJsonObj.optString("bizType", "");
                    int iBiztype = Integer.parseInt(bizType);
                    messageEntity.setBizType(iBiztype);

                    // ioType
                    messageEntity.setIoType(isSend ? MessageDirection.SEND.getValue() : MessageDirection.RECEIVE.getValue());

                    // set the message status (isread default value is false)
                    boolean isRead = false;
                    if (isSend) {
                        isRead = true;
                    }
                    // Both branches store READ, so system messages are always stored as read.
                    // Status is SENT when the owner sent it and PLAY otherwise.
                    if (isRead) {
                        messageEntity.setIsRead(MessageReceivedStatus.READ.getValue());
                        messageEntity.setStatus(isSend ? MessageSendStatus.SENT.getValue() : MessagePlayStatus.PLAY.getValue());
                    } else {
                        messageEntity.setIsRead(MessageReceivedStatus.READ.getValue());
                        messageEntity.setStatus(isSend ? MessageSendStatus.SENT.getValue() : MessagePlayStatus.PLAY.getValue());
                    }

                    messageEntity.setLocalID("-1");
                    messageEntity.setMessageID(msgJsonObj.optString("msgId", ""));  //server返回的messageid

                    messageEntity.setMsgBody(message);
                    messageEntity.setMsgFrom(senderJid);
                    messageEntity.setMsgTo(toJid);
                    // Uses the numeric msgtype; no "btype" from the body is applied here.
                    messageEntity.setMsgType("" + msgJsonObj.optInt("msgtype", MessageType.UNKNOW.getValue()));
                    messageEntity.setThreadID(msgJsonObj.optString("threadId", ""));
                    //set the message timestamp
                    messageEntity.setTimestamp(Long.parseLong(msgJsonObj.optString("createTime", "" + DateUtil.getCurrentCalendar().getTimeInMillis())));
                    //set the delflag
                    messageEntity.setDelFlag(0);

                    CTChatMessageDbStore.instance().insertMessageWithEntity(messageEntity);
                }

            } else if ("1004".equalsIgnoreCase(sMsgType) ||
                    "1005".equalsIgnoreCase(sMsgType) ||
                    "1021".equalsIgnoreCase(sMsgType) ||
                    "1022".equalsIgnoreCase(sMsgType)) {
                bRet = true;
            }

        } catch (Exception e) {
            LogUtils.d("doSystemMessage error; message = " + e.getMessage());
            return false;
        }

        return bRet;

    }

    /**
     * remove the system message which do not show on the client
     */
    private JSONArray removeSystemNoInsertDB(String local, JSONArray jsonArray) {

        // Null or empty input returns null, which parseResponseConMsg treats as nothing left to
        // store.
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }

        JSONArray resArray = null;
        // An exception stops the loop and returns the messages kept so far.
        try {

            resArray = new JSONArray();
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsobObject = jsonArray.getJSONObject(i);
                if (!isSystemNoInsertDB(local, jsobObject)) {
                    resArray.put(jsobObject);
                }

            }
        } catch (Exception e) {

        }
        return resArray;
    }


    /**
     * Returns true for a message that must be hidden; the result starts as true. Example: msgtype
     * 1004 stays true and is hidden, while msgtype 1 becomes false and is kept. A missing
     * messageBody throws at getString and returns false, so the message is kept.
     */
    private boolean isSystemNoInsertDB(String local,
                                       JSONObject msgJsonObj) {

        if (TextUtils.isEmpty(ownerId) || !ownerId.equalsIgnoreCase(CommonUtil.getUserId())) {
            ownerId = CommonUtil.getUserId();
        }


        boolean bRet = true;

        try {
            String messageBody = msgJsonObj.getString("messageBody");
            // msgtype
            String sMsgType = "" + msgJsonObj.optInt("msgtype", MessageType.UNKNOW.getValue());

            // Type 1007 is hidden when isPresent is false (absent counts as true). It is also
            // hidden when addressed to the owner with action "NBZ03", or when the body fails to
            // parse.
            if ("1007".equalsIgnoreCase(sMsgType)) {
                try {
                    if (!StringUtils.isEmpty(messageBody)) {
                        JSONObject contentObject = new JSONObject(messageBody);
                        boolean isPersent = contentObject.optBoolean("isPresent", true);
                        if (!isPersent) {
                            return bRet;
                        }
                        String anotherUid = AccountUtil.parseBareName(msgJsonObj.optString("toJid", ""));
                        if (ownerId.equalsIgnoreCase(anotherUid)
                                && TextUtils.equals("NBZ03", contentObject.optString("action"))) {
                            return bRet;
                        }
                    }
                } catch (Exception e) {
                    CTChatLogWriteUtil.logExceptionMessage(e, "doSystemMessage");
                    return bRet;
                }
            }

            // These types are kept, except that 1001 to 1003 addressed to the local user with an
            // empty tip are hidden. A 1007 that passed the checks above is kept.
            if ("1001".equalsIgnoreCase(sMsgType) || "1002".equalsIgnoreCase(sMsgType) || "1003".equalsIgnoreCase(sMsgType) || "1006".equalsIgnoreCase(sMsgType)
                    || "1007".equalsIgnoreCase(sMsgType)) {


                String senderJid = AccountUtil.parseGroupChatSender(msgJsonObj.optString("fromJid", ""));
                String toJid = AccountUtil.parseBareName(msgJsonObj.optString("toJid", ""));


                if ((!TextUtils.isEmpty(toJid) && toJid.equalsIgnoreCase(local))) {
                    JSONObject body = new JSONObject(messageBody);
                    String message = body.optString("tip");

                    if (("1001".equalsIgnoreCase(sMsgType) || "1002".equalsIgnoreCase(sMsgType) || "1003".equalsIgnoreCase(sMsgType))
                            && TextUtils.isEmpty(message)) {
                        return bRet;
                    }
                }

                bRet = false;

            } else if (!"1004".equalsIgnoreCase(sMsgType) &&
                    !"1005".equalsIgnoreCase(sMsgType) &&
                    !"1021".equalsIgnoreCase(sMsgType) &&
                    !"1022".equalsIgnoreCase(sMsgType)) {

                bRet = false;
            }
        } catch (Exception e) {
            CTChatLogWriteUtil.logExceptionMessage(e, "doSystemMessage");
            bRet = false;
        }

        return bRet;

    }

    /**
     * Only a CTChatClient.MessageObserver is notified. Exceptions thrown by it are logged and not
     * passed on.
     */
    private void notifyObserver(Object observer, List<CTChatMessage> resp) {
        if (null != observer && observer instanceof CTChatClient.MessageObserver) {
            try {
                ((CTChatClient.MessageObserver) observer).notifyMessageList(resp);
            } catch (Exception e) {
                LogUtils.e("notifyConversationObserver error; message = " + e.getMessage());
            }

        }
    }

    /**
     * Builds a one-element list from the conversation of the first message, looked up through
     * getConversationByMessage with false, and hands it to ConversationManager.
     */
    private void notifyConversationObserver(Object observer, List<CTChatMessage> resp) {
        if (observer == null || resp == null || resp.size() <= 0) {
            return;
        }
        CTConversationInfo conversationInfo = ConversationManager.getInstance().getConversationByMessage(resp.get(0), false);
        List<CTConversationInfo> list = new ArrayList<>();
        list.add(conversationInfo);
        ConversationManager.getInstance().notifyConversationObserver(observer, list);
    }

    /**
     * Requests thread info only when the message has a thread id that is not stored locally. The
     * result is only logged here.
     */
    private void updateThreadInfoIfNeed(CTChatMessage message) {
        if (message != null && !TextUtils.isEmpty(message.getThreadId())) {
            // 根据threadId查询话题是否存在
            CTChatThreadInfo threadInfo = CTChatThreadDbStore.instance().threadForId(message.getThreadId());
            if (threadInfo == null) {
                CTChatRequestAPI.requestMessageThreadInfo(message.getThreadId(), new CTChatResultCallBack() {

                    @Override
                    public void onResult(ErrorCode errorCode, Object result, Exception error) {
                        logThreadInfoResult(errorCode, (CTChatThreadInfo) result, error);
                    }

                    public void logThreadInfoResult(ErrorCode errorCode, CTChatThreadInfo threadInfo, Exception error) {
                        LogUtils.d("requestMessageThreadInfo errorCode = " + errorCode);
                    }
                });
            }
        }
    }


    /**
     * Every active conversation counts as needing sync. The pull code treats null or empty as
     * nothing to do.
     */
    private List<Conversation> getNeedSyncMsgConversations() {

        return CTChatConversationDbStore.instance().allActiveConversations();
    }
}
