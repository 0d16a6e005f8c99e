/*
 * Manages the current user's chat conversations by pulling the latest active ones from a REST
 * endpoint page by page. Each page is written into the local conversation store, along with group
 * info or user profile rows, and passed to a conversation observer. The run then hands off to the
 * message sync or stops. It also reads conversations from the DB, attaching the newest stored
 * message and its thread. It deletes a conversation on the server before deleting it locally, and
 * fetches single conversations or brief pages. The singleton shares a cached ownerId, refreshed
 * lazily from CommonUtil.getUserId(), and a static map of sync ids; a sync run is opened with
 * ConversationSyncManager.startSync under a UUID that every page request and the final stopSync or
 * message pull reuse.
 */
package ctrip.android.imlib.manager;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ctrip.android.imlib.CTChatClient;
import ctrip.android.imlib.CTChatMessageBuilder;
import ctrip.android.imlib.CTChatSDKConfig;
import ctrip.android.imlib.callback.CTChatResultCallBack;
import ctrip.android.imlib.callback.CtripHTTPCallback;
import ctrip.android.imlib.chatenum.ConversationType;
import ctrip.android.imlib.sdk.db.entity.GroupInfo;
import ctrip.android.imlib.sdk.db.entity.SyncFlag;
import ctrip.android.imlib.framework.chatdb.store.CTChatConversationDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatGroupInfoDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatMessageDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatSyncFlagStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatThreadDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatUserInfoDbStore;
import ctrip.android.imlib.model.CTChatThreadInfo;
import ctrip.android.imlib.model.CTChatUserInfo;
import ctrip.android.imlib.model.CTConversationInfo;
import ctrip.android.imlib.network.CtripHttpClient;
import ctrip.android.imlib.network.request.CTChatRequestAPI;
import ctrip.android.imlib.network.request.ChatRestConfig;
import ctrip.android.imlib.service.CTChatMessage;
import ctrip.android.imlib.utils.CTChatLogWriteUtil;
import ctrip.android.imlib.utils.CommonUtil;
import ctrip.android.imlib.utils.CtripActionLogUtil;
import ctrip.android.imlib.utils.LogUtils;
import ctrip.android.imlib.utils.StringUtils;
import ctrip.foundation.util.DateUtil;
import ctrip.foundation.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles conversation-level operations — sync, query, delete.
 */
public class ConversationManager {
    /**
     * Type strings for one-to-one and group conversations. appendMessageInfo and toCTChatMessage
     * compare against them case-insensitively, deleteConversation compares case-sensitively, and
     * the sync loop uses the same literals directly.
     */
    public static final String CONVERATION_TYPE_CHAT = "chat";
    public static final String CONVERATION_TYPE_GROUP_CHAT = "groupchat";
    private static final long COMMON_PAGE_SIZE = 100L;
    /**
     * Lazily created singleton. destroy() clears it, so the next getInstance() builds a new
     * instance with the context and user id current at that moment.
     */
    private static ConversationManager conversationManager;
    /**
     * Public and static, keyed by sync id with the value 1. In this class entries are only added,
     * on a network failure or a non-Success ack of the conversation fetch, and only if the id is
     * not present yet.
     */
    public static HashMap<String, Object> conversationReTryMap = new HashMap<>();
    /**
     * mContext is set once in the constructor and never reassigned. ownerId is replaced whenever a
     * method finds it empty or different from CommonUtil.getUserId(), so a login change is picked
     * up on the next call.
     */
    private Context mContext;
    private String ownerId;

    /**
     * Singleton.
     */
    public static synchronized ConversationManager getInstance() {
        // The method is synchronized, so concurrent first calls create a single instance.
        if (conversationManager == null) {
            conversationManager = new ConversationManager();

        }
        return conversationManager;
    }

    /**
     * The constructor is private: instances come only from getInstance(), which captures the
     * application context and the user id at creation time.
     */
    private ConversationManager() {
        this.mContext = CommonUtil.getContext();
        this.ownerId = CommonUtil.getUserId();
    }

    /**
     * Only the static reference is cleared. HTTP callbacks already in flight keep using the old
     * instance through ConversationManager.this, including its ownerId.
     */
    public static void destroy() {
        conversationManager = null;
    }

    /**
     * Rethrows any throwable without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable, checked or not,
        // propagates unchanged. Callers write "throw sneakyThrow(t)" only so the compiler sees the
        // branch end.
        throw (T) thrown;
    }



    /**
     * LAST_CONVERSATIONS_SYNC_TIME is the SyncFlag key under which the server's lastMessageTime of
     * the last fully stored page is saved. CONVERSATION_DATATYPE is sent as the syncType
     * monitoring tag of the single-conversation fetch.
     */
    public static final long CONVERSATIONS_DATAITEM_ID = 1;
    public static final int CONVERSATIONS_DATATYPE = 1;
    public static final String LAST_CONVERSATIONS_SYNC_TIME = "LAST_CONVERSATIONS_SYNC_TIME";
    public static final int CONVERSATION_DATATYPE = 3;


    /**
     * Syncs the latest active conversations from the server when the sync experiment is enabled,
     * starting from the last stored conversation sync time.
     */
    public void syncLatestActivityConversations(Object conversationObserver, Object msgObserver, String partnerJid, boolean isValidMsgId, int syncType, CTChatResultCallBack callBack, String syncId) {
        // The experiment check reads the stored context and decides between a real server sync and
        // an immediate FINISHED.
        boolean result = ConversationSyncManager.getIMExpSyncConversations(this.mContext);
        // When the experiment check returns false, nothing is requested; the sync is released and
        // the callback gets FINISHED.
        if (result) {
            String lastSyncTimeServer;
            // The saved sync time from the last stored page becomes the request's starting point,
            // so a later run resumes after what is already stored. Without a saved flag the main
            // app starts from "0" and other hosts from "-1".
            SyncFlag flag = CTChatSyncFlagStore.instance().syncFlagForName(LAST_CONVERSATIONS_SYNC_TIME);
            String defaultValue = CTChatSDKConfig.isMainApp() ? "0" : "-1";
            if (flag != null) {
                lastSyncTimeServer = flag.getSyncFlagValue();
            } else {
                lastSyncTimeServer = defaultValue;
            }
            syncActivityConversationsExpVersionB(conversationObserver, msgObserver, lastSyncTimeServer, isValidMsgId, syncType, callBack, syncId);
            return;
        }
        // The getIntance() result is discarded; stopSync is called on the class with the same
        // syncId and syncType that startSync was given.
        ConversationSyncManager.getIntance();
        ConversationSyncManager.stopSync(syncId, syncType);
        if (callBack != null) {
            callBack.onResult(CTChatResultCallBack.ErrorCode.FINISHED, null, null);
        }
    }

    /**
     * Sends one page request and handles it asynchronously. When the response reports haveRest,
     * the handler calls this method again with the returned lastMessageTime, so pages chain until
     * haveRest is false or a failure path ends the run. Example: a call with "0" gets
     * lastMessageTime 1700 and haveRest true; the flag is saved as "1700" and the next call passes
     * "1700" as lastSyncTimeServer.
     */
    private void syncActivityConversationsExpVersionB(Object conversationObserver, final Object msgObserver, String lastSyncTimeServer, final boolean isValidMsgId, final int syncType, final CTChatResultCallBack callBack, final String syncId) {
        LogUtils.d("enter syncActivityConversationsExpVersionB method lastSyncTimeServer=" + lastSyncTimeServer);
        // Picks up a login change before the request, so new rows created from this page carry the
        // current user as owner.
        if (TextUtils.isEmpty(this.ownerId) || !this.ownerId.equalsIgnoreCase(CommonUtil.getUserId())) {
            this.ownerId = CommonUtil.getUserId();
        }
        // The owner at request time is captured so the response handler can detect a user switch
        // while the request was in flight and drop the page.
        final String requestOwnerId = this.ownerId;
        final String urlStr = ChatRestConfig.getLatestConversationsUrl();
        HashMap<String, Object> paramsHM = new HashMap<>();
        paramsHM.put("head", CtripHttpClient.buildRequestHead());
        // The stored time string is converted by CommonUtil.getLastSyncTimestampServer before it
        // is sent; the exact form is decided there.
        paramsHM.put("lastMessageTime", CommonUtil.getLastSyncTimestampServer(lastSyncTimeServer));
        JSONObject paramObj = CtripHttpClient.mapToJsonObject(paramsHM);
        LogUtils.d("syncActivityConversationsExpVersionB requestParams = " + paramObj.toString());
        final long startTime = System.currentTimeMillis();
        // Monitoring tags only. Failure paths add an "exception" entry to these maps before
        // logging failure metrics with the elapsed seconds since startTime.
        final Map<String, String> mapParams = new HashMap<>();
        mapParams.put("syncType", syncType + "");
        mapParams.put("syncServerTime ", "0");
        final Map<String, String> requestParams = new HashMap<>();
        requestParams.put("requestParams", paramObj.toString());
        LogUtils.d("Message_Check", "request Conversations B & syncType = " + syncType);
        // Both callbacks run on the HTTP client's callback thread, not the caller's. The handled
        // outcomes report to callBack and then either continue into the message pull (when
        // isValidMsgId) or stop the run.
        CtripHTTPCallback httpCallback = new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {


                LogUtils.d("Message_Check", "request Conversations B & Fail");
                if (e != null) {
                    mapParams.put("exception", e.toString());
                    requestParams.put("exception", e.toString());
                }
                CtripActionLogUtil.logMonitor("o_im_sync_fail", ((double) (System.currentTimeMillis() - startTime)) / 1000.0d, mapParams);
                CtripActionLogUtil.logMonitor("o_im_getLatestConversation_fail", ((double) (System.currentTimeMillis() - startTime)) / 1000.0d, requestParams);
                LogUtils.d("syncActivityConversationsExpVersionB onFailure; message = ");
                // Even after a failed fetch, isValidMsgId still leads into the message pull for
                // this syncId and syncType; otherwise the run is stopped here.
                if (isValidMsgId) {
                    MessageSyncByActivityConManager.getInstance().pullMessagesFromServerByActivityConversation(msgObserver, conversationObserver, syncId, syncType);
                } else {
                    ConversationSyncManager.getIntance();
                    ConversationSyncManager.stopSync(syncId, syncType);
                }
                if (callBack != null) {
                    callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                }
                LogUtil.d("Retry retryGetConversation e.toString():" + e.toString());
                // The id is recorded once. A later failure with the same syncId leaves the
                // existing entry as it is.
                if (!ConversationManager.conversationReTryMap.containsKey(syncId)) {
                    ConversationManager.conversationReTryMap.put(syncId, 1);
                }
                // mayBeInitConnnect is called with null here, as it is after a successful page
                // that brings conversations.
                CTChatClient.mayBeInitConnnect(null);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    LogUtils.d("Message_Check", "request Conversations B & Response & syncType = " + syncType);
                    // Reading the body sits outside the inner try, so an I/O error here skips the
                    // inner handler and is rethrown by the outer catch, without a callback or stop
                    // call.
                    byte[] responseBytes = response.body().bytes();
                    String json = new String(responseBytes, "utf-8");
                    LogUtils.d("syncActivityConversationsExpVersionB onResponse; json = " + json);
                    try {
                        JSONObject jsResponse = new JSONObject(json);
                        // getJSONObject and getString throw when ResponseStatus or Ack is absent,
                        // which lands in the inner catch and reports EXCEPTION.
                        String ack = jsResponse.getJSONObject("ResponseStatus").getString("Ack");
                        if ("Success".equalsIgnoreCase(ack)) {
                            LogUtils.d("Message_Check", "request Conversations B & Success & syncType = " + syncType);
                            CtripActionLogUtil.logMonitor("o_im_sync_success", ((double) (System.currentTimeMillis() - startTime)) / 1000.0d, mapParams);
                            CtripActionLogUtil.logMonitor("o_im_getLatestConversation_success", ((double) (System.currentTimeMillis() - startTime)) / 1000.0d, requestParams);
                            CTChatLogWriteUtil.logGetConversationsBrief(true, "");
                            // These three fields are required on success. getLong, getBoolean and
                            // getJSONArray throw if any is missing, so the page goes to the
                            // exception path before anything is stored.
                            long lastMessageTime = jsResponse.getLong("lastMessageTime");
                            boolean haveRest = jsResponse.getBoolean("haveRest");
                            JSONArray jsConversations = jsResponse.getJSONArray("conversations");
                            if (jsConversations != null && jsConversations.length() > 0) {
                                CTChatClient.mayBeInitConnnect(null);
                            }
                            // If the user changed between request and response, the page is
                            // dropped: nothing is written, the sync flag is untouched, the
                            // callback gets FAILED, and the run stops even when isValidMsgId is
                            // set.
                            if (!requestOwnerId.equalsIgnoreCase(CommonUtil.getUserId())) {
                                if (callBack != null) {
                                    callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                                }
                                ConversationSyncManager.getIntance();
                                ConversationSyncManager.stopSync(syncId, syncType);
                            } else if (jsConversations == null || jsConversations.length() == 0) {
                                LogUtils.d("Message_Check", "request Conversations B & null Convs");
                                CTChatLogWriteUtil.logSynchronizetime(0, "conversation");
                                if (isValidMsgId) {
                                    MessageSyncByActivityConManager.getInstance().pullMessagesFromServerByActivityConversation(msgObserver, conversationObserver, syncId, syncType);
                                } else {
                                    ConversationSyncManager.getIntance();
                                    ConversationSyncManager.stopSync(syncId, syncType);
                                }
                                if (callBack != null) {
                                    callBack.onResult(CTChatResultCallBack.ErrorCode.FINISHED, null, null);
                                }
                            } else {
                                int convCount = jsConversations.length();
                                LogUtils.d("Message_Check", "request Conversations B & Convs Count = " + convCount + "& syncType = " + syncType);
                                List<CTConversationInfo> convList = new ArrayList<>();
                                int i = 0;
                                // Conversations are upserted in place: an existing row for the
                                // partner id is loaded and overwritten field by field, so fields
                                // not set below keep their stored values. A new row gets this
                                // instance's ownerId. Null elements are skipped, but their index
                                // is still logged.
                                while (i < convCount) {
                                    JSONObject jsConversation = jsConversations.getJSONObject(i);
                                    if (jsConversation != null) {
                                        String partnerId = jsConversation.optString("partnerJid", "");
                                        String convType = jsConversation.optString("type", "");
                                        String avatar = jsConversation.optString("avatar", "");
                                        String name = jsConversation.optString("name", "");
                                        // Defaults for absent fields: isBlock becomes true, and
                                        // createAt, lastTimestamp and lastMsgId become 0, which is
                                        // stored as the string "0".
                                        boolean isBlock = jsConversation.optBoolean("isBlock", true);

                                        long createTime = jsConversation.optLong("createAt", 0L);

                                        long lastTimeStamp = jsConversation.optLong("lastTimestamp", 0L);
                                        long lastMsgId = jsConversation.optLong("lastMsgId", 0L);
                                        // Example: lastTimestamp 1700 and lastMsgId 42 store
                                        // "1700" as the activity time and "42" as the last server
                                        // message id.
                                        String lastActivityTime = String.valueOf(lastTimeStamp);
                                        jsConversation.optString("lastMessage", "");
                                        jsConversation.optInt("msgType", 0);

                                        // The lookup is keyed by partner id alone, not by owner.
                                        CTConversationInfo curConversation = CTChatConversationDbStore.instance().conversationForId(partnerId);
                                        if (curConversation == null) {
                                            curConversation = new CTConversationInfo();
                                            curConversation.setOwnerId(ConversationManager.this.ownerId);
                                            curConversation.setPartnerId(partnerId);
                                        }
                                        curConversation.setType(convType);
                                        curConversation.setAvatarUrl(avatar);
                                        curConversation.setTitle(name);
                                        curConversation.setIsBlock(isBlock);
                                        curConversation.setCreateTime("" + createTime);
                                        curConversation.setBizType(jsConversation.optInt("bizType", 0));
                                        curConversation.setLastActivityTime(lastActivityTime);
                                        curConversation.setLastServerMsgId("" + lastMsgId);
                                        // Rows are written one at a time inside the loop. An
                                        // exception on a later element leaves the earlier rows
                                        // stored, while the sync flag below is not advanced, so
                                        // the next run requests the same page again.
                                        CTChatConversationDbStore.instance().insertConversation(curConversation, false);
                                        convList.add(curConversation);
                                        // Group conversations also refresh the group info row and
                                        // one-to-one ones the partner's user profile, copying name
                                        // and avatar. Any other type updates only the conversation
                                        // row.
                                        if ("groupchat".equalsIgnoreCase(convType)) {
                                            GroupInfo gtp = CTChatGroupInfoDbStore.instance().getGroupInfoByGroupId(partnerId);
                                            if (gtp == null) {
                                                gtp = new GroupInfo();
                                                gtp.setConversationID(partnerId);
                                                // New group rows get the group type "1000"; an
                                                // existing row keeps its stored type and only gets
                                                // the name and avatar refreshed.
                                                gtp.setGroupType("1000");
                                            }
                                            gtp.setGroupName(name);
                                            gtp.setGroupAvatar(avatar);
                                            CTChatGroupInfoDbStore.instance().insertGroupInfoWithEntity(gtp);
                                        } else if ("chat".equalsIgnoreCase(convType)) {
                                            CTChatUserInfo userInfo = CTChatUserInfoDbStore.instance().userForID(partnerId);
                                            if (userInfo != null) {
                                                userInfo.setPortraitUrl(avatar);
                                                userInfo.setNick(name);
                                            } else {
                                                userInfo = new CTChatUserInfo();
                                                userInfo.setUserID(partnerId);
                                                userInfo.setPortraitUrl(avatar);
                                                userInfo.setNick(name);
                                            }
                                            // An existing profile is updated in memory and written
                                            // back through the same insert call as a new one.
                                            CTChatUserInfoDbStore.instance().insertUserInfo(userInfo);
                                        }
                                    }
                                    LogUtils.d("Message_Check", "request Conversations B & insert index = " + i);
                                    i++;
                                }
                                // Runs once per non-empty page, after all of the page's rows are
                                // stored.
                                CTChatRequestAPI.judgeAndCacheIMUser(CommonUtil.getContext());
                                LogUtils.d("Message_Check", "conversationObserver : " + (conversationObserver == null));
                                // The observer receives only this page's conversations, not the
                                // full list. With a null observer, notifyConversationObserver
                                // tries to register one first.
                                ConversationManager.this.notifyConversationObserver(conversationObserver, convList);
                                // The sync time advances only after the whole page is stored and
                                // observers are notified, so an exception earlier in the page
                                // leaves the previous resume point in place.
                                CTChatSyncFlagStore.instance().insertSyncFlag(ConversationManager.LAST_CONVERSATIONS_SYNC_TIME, "" + lastMessageTime);
                                // The recursive call keeps the same syncId and callback, so
                                // FINISHED and the handoff to message sync happen only once, after
                                // the last page. Intermediate pages produce no callback.
                                if (haveRest) {
                                    ConversationManager.this.syncActivityConversationsExpVersionB(conversationObserver, msgObserver, "" + lastMessageTime, isValidMsgId, syncType, callBack, syncId);
                                } else {
                                    if (callBack != null) {
                                        callBack.onResult(CTChatResultCallBack.ErrorCode.FINISHED, null, null);
                                    }
                                    CTChatLogWriteUtil.logSynchronizetime(0, "conversation");
                                    if (isValidMsgId) {
                                        MessageSyncByActivityConManager.getInstance().pullMessagesFromServerByActivityConversation(msgObserver, conversationObserver, syncId, syncType);
                                    } else {
                                        ConversationSyncManager.getIntance();
                                        ConversationSyncManager.stopSync(syncId, syncType);
                                    }
                                }
                            }
                        } else {
                            // A non-Success ack reports FINISHED, while the network failure path
                            // reports FAILED. This path also records the syncId in the retry map.
                            if (callBack != null) {
                                callBack.onResult(CTChatResultCallBack.ErrorCode.FINISHED, null, null);
                            }
                            CtripActionLogUtil.logMonitor("o_im_sync_fail", ((double) (System.currentTimeMillis() - startTime)) / 1000.0d, mapParams);
                            CtripActionLogUtil.logMonitor("o_im_getLatestConversation_fail", ((double) (System.currentTimeMillis() - startTime)) / 1000.0d, requestParams);
                            CTChatLogWriteUtil.logApiPerformance("getconversations", startTime, 0);
                            if (isValidMsgId) {
                                MessageSyncByActivityConManager.getInstance().pullMessagesFromServerByActivityConversation(msgObserver, conversationObserver, syncId, syncType);
                            } else {
                                ConversationSyncManager.getIntance();
                                ConversationSyncManager.stopSync(syncId, syncType);
                            }
                            LogUtil.d("Retry retryGetConversation ackString:" + ack);
                            if (!ConversationManager.conversationReTryMap.containsKey(syncId)) {
                                ConversationManager.conversationReTryMap.put(syncId, 1);
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.d("Message_Check", "request Conversations B & Response Exception");
                        // JSON errors and store exceptions during page processing end up here with
                        // EXCEPTION. Only mapParams gets the exception text, and the syncId is not
                        // added to the retry map on this path.
                        if (e != null) {
                            mapParams.put("exception", e.toString());
                        }
                        CtripActionLogUtil.logMonitor("o_im_sync_fail", ((double) (System.currentTimeMillis() - startTime)) / 1000.0d, mapParams);
                        CtripActionLogUtil.logMonitor("o_im_getLatestConversation_fail", ((double) (System.currentTimeMillis() - startTime)) / 1000.0d, requestParams);
                        CTChatLogWriteUtil.logExceptionMessage(e, "pullConversationFromServer");
                        if (isValidMsgId) {
                            MessageSyncByActivityConManager.getInstance().pullMessagesFromServerByActivityConversation(msgObserver, conversationObserver, syncId, syncType);
                        } else {
                            ConversationSyncManager.getIntance();
                            ConversationSyncManager.stopSync(syncId, syncType);
                        }
                        if (callBack != null) {
                            callBack.onResult(CTChatResultCallBack.ErrorCode.EXCEPTION, null, null);
                        }
                    }
                } catch (Throwable t) {
                    // onResponse declares no checked exceptions, so anything escaping the inner
                    // handlers is rethrown unchanged through sneakyThrow.
                    throw sneakyThrow(t);
                }
            }
        };
        // Returns at once; results arrive only through httpCallback.
        CtripHttpClient.asyncPostJson(urlStr, paramObj.toString(), httpCallback);
    }


    /**
     * Delete a remote conversation, synchronously (try/catch inside).
     *
     * @param partnerId chat ID
     * @return whether the server confirmed the deletion
     */
    public boolean delRemoteConversationFromNetSync(String partnerId) {
        // Starts as true and is set to false on every failure branch. The result is true only when
        // the HTTP call succeeded, the body parsed, and Ack is Success.
        boolean isDelSuccess = true;
        String urlStr = ChatRestConfig.getRemoveConversationUrl();
        HashMap<String, Object> paramsHM = new HashMap<>();
        paramsHM.put("head", CtripHttpClient.buildRequestHead());
        paramsHM.put("partnerJid", partnerId);
        JSONObject paramObj = CtripHttpClient.mapToJsonObject(paramsHM);
        long startTime = System.currentTimeMillis();
        // Blocks the calling thread until a response arrives or the timeout value 10000 passed
        // here runs out.
        Response response = CtripHttpClient.syncPostJsonWithTimeout(urlStr, paramObj.toString(), 10000);
        try {
            // A successful response's body is consumed by bytes(); an unsuccessful one has its
            // body closed without reading it.
            if (response.isSuccessful()) {
                JSONObject jsResponse = new JSONObject(new String(response.body().bytes(), "utf-8"));
                String ack = jsResponse.getJSONObject("ResponseStatus").getString("Ack");
                if ("Success".equalsIgnoreCase(ack)) {
                    CTChatLogWriteUtil.logApiPerformance("RemoveConversation", startTime, 1);
                } else {
                    CTChatLogWriteUtil.logApiPerformance("RemoveConversation", startTime, 0);
                    isDelSuccess = false;
                }
            } else {
                CTChatLogWriteUtil.logApiPerformance("RemoveConversation", startTime, 0);
                isDelSuccess = false;
                response.body().close();
            }
        } catch (Exception e) {
            CTChatLogWriteUtil.logExceptionMessage(e, "delRemoteConversationFromNetSync");
            isDelSuccess = false;
        }
        return isDelSuccess;
    }

    /**
     * Deletes only the local conversation row, keyed by partner id, and returns the store's
     * result; the server is not contacted.
     */
    public boolean reqDelRemoteConversationFromDB(String partnerId) {
        if (TextUtils.isEmpty(this.ownerId) || !this.ownerId.equalsIgnoreCase(CommonUtil.getUserId())) {
            this.ownerId = CommonUtil.getUserId();
        }
        return CTChatConversationDbStore.instance().deleteConversationForId(partnerId);
    }

    /**
     * Raises the activity time to the newest stored message's received time when that is later, on
     * both the passed object and the DB row; it never lowers it. Example: activity "1000" and a
     * message received at 1500 set both to "1500"; with "2000" nothing changes.
     */
    public void updateConversationActivityTime(Context context, CTConversationInfo newConversation) {
        if (newConversation != null) {
            try {
                // A null message lookup or a non-numeric activity time throws inside the try and
                // is only logged. If the DB row is missing, the passed object has already been
                // changed when the exception is thrown.
                long recivedTime = CTChatMessageDbStore.instance().latestMessageForConversation(newConversation.getPartnerId()).getReceivedTime();
                if (Long.parseLong(newConversation.getLastActivityTime()) < recivedTime) {
                    newConversation.setLastActivityTime("" + recivedTime);
                    CTConversationInfo oldConversation = CTChatConversationDbStore.instance().conversationForId(newConversation.getPartnerId());
                    oldConversation.setLastActivityTime("" + recivedTime);
                    CTChatConversationDbStore.instance().insertConversation(oldConversation);
                }
            } catch (Exception e) {
                CTChatLogWriteUtil.logExceptionMessage(e, "updateConversationActivityTime");
            }
        }
    }

    /**
     * Load all conversations from the DB, optionally attaching each one's latest message.
     */
    public List<CTConversationInfo> queryConversationListFromDB(boolean isAppendMessage) {
        if (TextUtils.isEmpty(this.ownerId) || !this.ownerId.equalsIgnoreCase(CommonUtil.getUserId())) {
            this.ownerId = CommonUtil.getUserId();
        }
        List<CTConversationInfo> conversationList = CTChatConversationDbStore.instance().allConversations();
        // With appending, each conversation triggers one message lookup and possibly a thread
        // lookup, and the returned objects' activity times may be replaced by message times.
        if (isAppendMessage && conversationList != null) {
            for (int i = 0; i < conversationList.size(); i++) {
                appendMessageInfo(conversationList.get(i));
            }
        }
        return conversationList;
    }

    /**
     * Load a conversation from the DB by partner ID.
     *
     * @param partnerId chat ID
     * @return CTConversationInfo
     */
    public CTConversationInfo queryConversationFromDB(String partnerId) {
        if (TextUtils.isEmpty(this.ownerId) || !this.ownerId.equalsIgnoreCase(CommonUtil.getUserId())) {
            this.ownerId = CommonUtil.getUserId();
        }
        return CTChatConversationDbStore.instance().conversationForId(partnerId);
    }

    /**
     * Get conversation list — queries local DB first, then syncs from server if requested.
     */
    public void getConversations(String strServerTimeStart, int pageSize, boolean hasTopConversation, ConversationType type, CTChatResultCallBack callback, CTChatClient.ConversationObserver conversationObserver, CTChatClient.MessageObserver messageObserver, int serverTimeStart, boolean isSynFromServer) {
        long apiStartTime = System.currentTimeMillis();
        if (TextUtils.isEmpty(this.ownerId) || !this.ownerId.equalsIgnoreCase(CommonUtil.getUserId())) {
            this.ownerId = CommonUtil.getUserId();
        }
        if (type == ConversationType.chat || type != ConversationType.group_chat) {
        }
        // A missing or zero start time becomes Long.MAX_VALUE written as a string. Example: "" and
        // "0" both become "9223372036854775807", which is then the start bound of the first local
        // page.
        if (TextUtils.isEmpty(strServerTimeStart) || StringUtils.toLong(strServerTimeStart) == 0) {
            strServerTimeStart = "9223372036854775807";
        }
        List<CTConversationInfo> queryList = CTChatConversationDbStore.instance().getConversationsWithLimit(strServerTimeStart, pageSize, true);
        CTChatLogWriteUtil.logGetConversation(queryList == null ? 0 : queryList.size(), true, "");
        // The local page is delivered with SUCCESS before any server sync. When a sync starts, the
        // same callback later receives FINISHED, FAILED or EXCEPTION as well, so callers can see
        // two results.
        callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, queryList, null);
        CTChatLogWriteUtil.logSDKApiPerformance("getConversations", apiStartTime, 1);
        Map<String, Object> crnMap = new HashMap<>();
        crnMap.put("Amount", Integer.valueOf(queryList != null ? queryList.size() : 0));
        crnMap.put("UID", CommonUtil.getUserId());
        crnMap.put("Status", true);
        CtripActionLogUtil.logCode(" im_api_getmessagelist", crnMap);
        if (isSynFromServer) {
            ConversationSyncManager.getIntance();
            // A server sync starts only when isCanSync(2) allows it. Otherwise no request is sent,
            // and the caller gets only the local result.
            if (ConversationSyncManager.isCanSync(2)) {
                // A new UUID identifies this run across startSync, every page request, the retry
                // map and the final stopSync or message pull.
                String syncId = UUID.randomUUID().toString();
                ConversationSyncManager.getIntance();
                ConversationSyncManager.startSync(syncId, 2);
                // "0" is passed as partnerJid, and isValidMsgId is true, so after the last page
                // the run continues into the message pull.
                syncLatestActivityConversations(conversationObserver, messageObserver, "0", true, 2, callback, syncId);
            }
        }
    }


    /**
     * Starts the same sync as getConversations but without a local query. The callback receives
     * only the sync outcome, and nothing at all when isCanSync(2) refuses.
     */
    public void refreshConversationAndMessages(CTChatClient.ConversationObserver conversationObserver, CTChatClient.MessageObserver messageObserver, CTChatResultCallBack callback) {
        ConversationSyncManager.getIntance();
        if (ConversationSyncManager.isCanSync(2)) {
            String syncId = UUID.randomUUID().toString();
            ConversationSyncManager.getIntance();
            ConversationSyncManager.startSync(syncId, 2);
            syncLatestActivityConversations(conversationObserver, messageObserver, "0", true, 2, callback, syncId);
        }
    }


    /**
     * Mutates the passed conversation in place. It attaches the newest stored message, may replace
     * the activity time, and attaches thread info when the message has a thread id and the thread
     * is stored. The DB is not written.
     */
    public static void appendMessageInfo(CTConversationInfo conversationInfo) {
        try {
            CTChatMessage newestMessage = CTChatMessageDbStore.instance().latestMessageForConversation(conversationInfo.getPartnerId());
            // Any type other than "chat", including null or empty, is tagged group_chat here.
            ConversationType conversationType = CONVERATION_TYPE_CHAT.equalsIgnoreCase(conversationInfo.getType()) ? ConversationType.chat : ConversationType.group_chat;
            if (newestMessage != null) {
                newestMessage.setConversationType(conversationType);
                conversationInfo.setChatMessage(newestMessage);
                // Unlike updateConversationActivityTime, this replaces the activity time with the
                // message time whenever that is positive, even if the stored time is later.
                if (newestMessage.getReceivedTime() > 0) {
                    conversationInfo.setLastActivityTime(String.valueOf(newestMessage.getReceivedTime()));
                }
                String threadId = newestMessage.getThreadId();
                if (!TextUtils.isEmpty(threadId)) {
                    CTChatThreadInfo threadInfo = CTChatThreadDbStore.instance().threadForId(threadId);
                    if (threadInfo != null) {
                        threadInfo.setThreadId(threadId);
                        conversationInfo.setMessageThreadInfo(threadInfo);
                    }
                }
            }
        } catch (Exception e) {
            // A null conversation or a store failure is caught and logged, and the caller keeps
            // the object without message info.
            CTChatLogWriteUtil.logExceptionMessage(e, "appendMessageInfo");
        }
    }

    public static void insertConversation(Context ctx, String type, String ownerId, String partnerId, String lastActivityTime) {
        CTConversationInfo conversation = new CTConversationInfo();
        conversation.setOwnerId(ownerId);
        conversation.setPartnerId(partnerId);
        conversation.setType(type);
        conversation.setIsBlock(false);
        conversation.setCreateTime("0");
        // "-1" selects the current time. Example: "-1" stores the current calendar millis, while
        // "1700" is stored as given.
        if (!"-1".equalsIgnoreCase(lastActivityTime)) {
            conversation.setLastActivityTime(lastActivityTime);
        } else {
            conversation.setLastActivityTime("" + DateUtil.getCurrentCalendar().getTimeInMillis());
        }
        conversation.setAvatarUrl("");
        conversation.setTitle("");
        // A new row is written with owner, partner and type as given, unblocked, with creation
        // time "0" and empty title and avatar.
        CTChatConversationDbStore.instance().insertConversation(conversation);
    }

    /**
     * Get a conversation by its ID from the server.
     *
     * @param partnerId chat ID
     * @param callback  result callback
     */
    public void getConversationInfoByJid(String partnerId, final CTChatResultCallBack callback) {
        if (TextUtils.isEmpty(this.ownerId) || !this.ownerId.equalsIgnoreCase(CommonUtil.getUserId())) {
            this.ownerId = CommonUtil.getUserId();
        }
        final String urlStr = ChatRestConfig.getConversationUrl();
        HashMap<String, Object> paramsHM = new HashMap<>();
        paramsHM.put("head", CtripHttpClient.buildRequestHead(null));
        paramsHM.put("partnerJid", partnerId);
        JSONObject paramObj = CtripHttpClient.mapToJsonObject(paramsHM);
        final long startTime = System.currentTimeMillis();
        final Map<String, String> mapParams = new HashMap<>();
        // Monitoring tags for this fetch: the data type 3 and the request start time in millis.
        mapParams.put("syncType", CONVERSATION_DATATYPE + "");
        mapParams.put("syncServerTime ", startTime + "");
        CtripHTTPCallback httpCallback = new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {

                if (e != null) {
                    mapParams.put("exception", e.toString());
                }
                // A network failure reports EXCEPTION and passes the IOException as the third
                // argument; the response paths pass null.
                CtripActionLogUtil.logMonitor("o_im_sync_fail", ((double) (System.currentTimeMillis() - startTime)) / 1000.0d, mapParams);
                CTChatLogWriteUtil.logApiPerformance("getconversation", startTime, 0);
                if (callback != null) {
                    callback.onResult(CTChatResultCallBack.ErrorCode.EXCEPTION, null, e);
                }
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String json = new String(response.body().bytes(), "utf-8");
                    LogUtils.d("getConversationInfoByJid response ; message" + json);
                    try {
                        JSONObject jsResponse = new JSONObject(json);
                        String ack = jsResponse.getJSONObject("ResponseStatus").getString("Ack");
                        if ("Success".equalsIgnoreCase(ack)) {
                            CtripActionLogUtil.logMonitor("o_im_sync_success", ((double) (System.currentTimeMillis() - startTime)) / 1000.0d, mapParams);
                            CTChatLogWriteUtil.logApiPerformance("getconversation", startTime, 1);
                            jsResponse.optLong("lastTimestamp", 0L);
                            // A missing "conversation" key makes getJSONObject throw, which goes
                            // to the catch below and reports FAILED.
                            final JSONObject jsConversation = jsResponse.getJSONObject("conversation");
                            // Reading, updating and the success callback run on the store's read
                            // handler thread, not the HTTP thread, so callers receive SUCCESS or
                            // FAILED from there.
                            CTChatConversationDbStore.instance().getReadDbHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    CTConversationInfo oldConversation = CTChatConversationDbStore.instance().conversationForId(partnerId);
                                    // Only an existing local row is updated. A partner with no
                                    // local row gets FAILED, and nothing is inserted.
                                    if (jsConversation == null || oldConversation == null) {
                                        if (callback != null) {
                                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                                            return;
                                        }
                                    } else {
                                        // Only avatar, title and block flag come from the server;
                                        // isBlock defaults to true when absent. updateAt is
                                        // stamped with the local current time.
                                        oldConversation.setAvatarUrl(jsConversation.optString("avatar", ""));
                                        oldConversation.setTitle(jsConversation.optString("name", ""));
                                        oldConversation.setIsBlock(jsConversation.optBoolean("isBlock", true));
                                        oldConversation.setUpdateAt("" + DateUtil.getCurrentCalendar().getTimeInMillis());
                                        CTChatConversationDbStore.instance().insertConversation(oldConversation, false);
                                        if (callback != null) {
                                            callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, oldConversation, null);
                                        }
                                    }
                                }
                            });
                        } else {
                            // A non-Success ack is logged and reported to the callback as FAILED.
                            CtripActionLogUtil.logMonitor("o_im_sync_fail", ((double) (System.currentTimeMillis() - startTime)) / 1000.0d, mapParams);
                            CTChatLogWriteUtil.logApiPerformance("getconversation", startTime, 0);
                            if (callback != null) {
                                callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                            }
                        }
                    } catch (Exception e) {
                        // Parse and store errors report FAILED here, while the network path
                        // reports EXCEPTION. The exception is written to the log only when a
                        // callback exists.
                        if (e != null) {
                            mapParams.put("exception", e.toString());
                        }
                        CtripActionLogUtil.logMonitor("o_im_sync_fail", ((double) (System.currentTimeMillis() - startTime)) / 1000.0d, mapParams);
                        if (callback != null) {
                            CTChatLogWriteUtil.logExceptionMessage(e, "getConversationInfoByJid");
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                        }
                    }
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            }
        };
        CtripHttpClient.asyncPostJson(urlStr, paramObj.toString(), httpCallback);
    }

    /**
     * Resolve the conversation associated with a given message.
     *
     * @param chatMessage target message
     * @param isAppendInfo whether to append message info
     * @return CTConversationInfo
     */
    public CTConversationInfo getConversationByMessage(CTChatMessage chatMessage, boolean isAppendInfo) {
        // Returns null for a null message or an empty partner id.
        if (chatMessage == null) {
            LogUtils.d("message is null");
            return null;
        }
        String partnerId = chatMessage.getPartnerJId();
        CTConversationInfo conversationInfo = null;
        if (!TextUtils.isEmpty(partnerId)) {
            conversationInfo = queryConversationFromDB(partnerId);
            if (isAppendInfo) {
                // The lookup result goes to appendMessageInfo even if no row was found; the
                // failure that causes is caught there.
                appendMessageInfo(conversationInfo);
            }
        }
        return conversationInfo;

    }

    /**
     * Delete a conversation on the server, then its local messages, group info and record.
     */
    public void deleteConversation(String partnerId, CTChatResultCallBack callback) {
        try {
            // Order matters: the server delete runs first, and local messages, group info and the
            // row are removed only after it succeeds. A partner id with no local row is handled
            // with an empty conversation of unknown type.
            CTConversationInfo conversationInfo = CTChatConversationDbStore.instance().conversationForId(partnerId);
            if (conversationInfo == null) {
                conversationInfo = new CTConversationInfo();
            }
            // getInstance() is used rather than this, so after destroy() these calls go to a newly
            // created singleton. The network delete blocks the caller's thread.
            if (getInstance().delRemoteConversationFromNetSync(partnerId)) {
                CTChatMessageDbStore.instance().deleteAllMessagesForConversation(partnerId);
                // Compared with equals, so case-sensitively, unlike the sync loop. A placeholder
                // conversation with a null type skips group cleanup.
                if (CONVERATION_TYPE_GROUP_CHAT.equals(conversationInfo.getType())) {
                    CTChatGroupInfoDbStore.instance().deleteInfoForGroupId(conversationInfo.getPartnerId());
                }
                // On this branch the delete outcome is logged only when a callback is given. The
                // server-failure branch below logs it in every case.
                if (getInstance().reqDelRemoteConversationFromDB(partnerId)) {
                    if (callback != null) {
                        CTChatLogWriteUtil.logDeleteConversation(conversationInfo.getType(), true);
                        callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, null, null);
                        return;
                    }
                    return;
                } else if (callback != null) {
                    CTChatLogWriteUtil.logDeleteConversation(conversationInfo.getType(), false);
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                    return;
                } else {
                    return;
                }
            } else {
                CTChatLogWriteUtil.logDeleteConversation(conversationInfo.getType(), false);
                if (callback != null) {
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                }
            }
        } catch (Exception e) {
            // Any exception, including from the blocking network call, reports EXCEPTION. Steps
            // that already ran are not undone.
            LogUtils.e("deleteConversation error; message = " + e.getMessage());
            CTChatLogWriteUtil.logExceptionMessage(e, "deleteConversation");
            if (callback != null) {
                callback.onResult(CTChatResultCallBack.ErrorCode.EXCEPTION, null, null);
            }
        }
    }

    /**
     * Get a conversation by partner ID and optionally append message info.
     *
     * @param partnerId       chat ID
     * @param isAppendMessage whether to append message info
     * @return CTConversationInfo
     */
    public CTConversationInfo getConversationByPartnerId(String partnerId, boolean isAppendMessage) {
        // Like getConversationByMessage with the partner id given directly, but without the
        // empty-id check, so an empty id is passed to the store.
        CTConversationInfo conversationInfo = queryConversationFromDB(partnerId);
        if (isAppendMessage) {
            appendMessageInfo(conversationInfo);
        }
        return conversationInfo;
    }

    /**
     * Notify the UI with updated conversation list.
     */
    public void notifyConversationObserver(Object mConversationObserver, List<CTConversationInfo> list_result) {
        // With no observer passed, the client is asked to register one. Only a
        // ConversationObserver is notified; anything else is skipped silently.
        if (mConversationObserver == null) {
            mConversationObserver = CTChatClient.registerConversationObserver();
            LogUtils.d("Message_Check", "conversationObserver is null and retry to register!");
        }
        if (mConversationObserver != null && (mConversationObserver instanceof CTChatClient.ConversationObserver)) {
            try {
                ((CTChatClient.ConversationObserver) mConversationObserver).notifyConversationList(list_result);
            } catch (Exception e) {
                // Observer exceptions are logged and not propagated, so the sync that called this
                // continues to advance its flag.
                LogUtils.e("notifyConversationObserver error; message = " + e.getMessage());
            }
        }
    }

    /**
     * Fetch a page of brief conversation info from the server and store it locally.
     *
     * @param pageSize       number of conversations to fetch
     * @param beginTimestamp timestamp to start from
     * @param bizType        business type filter
     * @param callback       receives the parsed conversations
     */
    public void getConversationsBrief(int pageSize, long beginTimestamp, final int bizType, final CTChatResultCallBack<List<CTConversationInfo>> callback) {
        // Unlike the sync path, rows are built fresh from the brief payload, with no lookup of
        // existing rows and no ownerId set, and are inserted in one batch call.
        String urlStr = ChatRestConfig.getConversationsBriefUrl();
        HashMap<String, Object> paramsHM = new HashMap<>();
        paramsHM.put("head", CtripHttpClient.buildRequestHead(null));
        paramsHM.put("pageSize", Integer.valueOf(pageSize));
        paramsHM.put("beginTimestamp", Long.valueOf(beginTimestamp));
        paramsHM.put("bizType", Integer.valueOf(bizType));
        CtripHTTPCallback httpCallback = new CtripHTTPCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure is logged and reported to the callback as FAILED.
                LogUtils.d("getConversationsbyActiveOrder onFailure");
                if (callback != null) {
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                }
            }

            @Override
            public void onResponse(Response response) {
                try {
                    LogUtils.d("getConversationsbyActiveOrder onResponse");
                    if (response.isSuccessful()) {
                        String json = new String(response.body().bytes(), "utf-8");
                        LogUtils.d("getConversationsbyActiveOrder response ; message" + json);
                        try {
                            JSONObject jsResponse = new JSONObject(json);
                            if ("Success".equalsIgnoreCase(jsResponse.getJSONObject("ResponseStatus").getString("Ack"))) {
                                JSONArray jsConversations = jsResponse.getJSONArray("conversations");
                                List<CTConversationInfo> conversationInfoList = new ArrayList<>();
                                for (int i = 0; i < jsConversations.length(); i++) {
                                    JSONObject jsonObject = jsConversations.optJSONObject(i);
                                    CTConversationInfo conversationInfo = new CTConversationInfo();
                                    conversationInfo.setPartnerId(jsonObject.optString("partnerJid"));
                                    conversationInfo.setType(jsonObject.optString("type"));
                                    conversationInfo.setAvatarUrl(jsonObject.optString("avatar"));
                                    conversationInfo.setTitle(jsonObject.optString("name"));
                                    // Missing fields get different defaults than in the sync loop:
                                    // isBlock becomes false, strings become empty, and numbers
                                    // become 0.
                                    conversationInfo.setIsBlock(jsonObject.optBoolean("isBlock"));
                                    conversationInfo.setCreateTime("" + jsonObject.optLong("createAt"));
                                    conversationInfo.setLastActivityTime("" + jsonObject.optLong("lastTimestamp"));
                                    // The last-message preview becomes a locally built text
                                    // message from lastMessage, typed by the conversation type.
                                    conversationInfo.setChatMessage(ConversationManager.this.toCTChatMessage(jsonObject.optString("type"), jsonObject.optInt("msgType"), jsonObject.optString("lastMessage"), conversationInfo.getPartnerId()));
                                    conversationInfoList.add(conversationInfo);
                                }
                                // The callback receives the list before the DB insert runs.
                                // Non-Success acks give FAILED and parse errors give EXCEPTION.
                                if (callback != null) {
                                    callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, conversationInfoList, null);
                                }
                                CTChatConversationDbStore.instance().insertConversations(conversationInfoList);
                            } else if (callback != null) {
                                callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onResult(CTChatResultCallBack.ErrorCode.EXCEPTION, null, null);
                            }
                        }
                    } else {
                        // A non-2xx response has its body closed unread and reports FAILED.
                        response.body().close();
                        if (callback != null) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                        }
                    }
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            }
        };
        // Returns at once; the page arrives only through httpCallback.
        CtripHttpClient.asyncPostJson(urlStr, CtripHttpClient.mapToJsonObject(paramsHM).toString(), httpCallback);
    }

    /**
     * Maps "chat" and "groupchat", case-insensitively, to chat and group_chat, and any other type
     * to normal, then builds a text message. An exception from the builder leaves the result null,
     * which the caller stores as the conversation's message.
     */
    private CTChatMessage toCTChatMessage(String conversationType, int msgType, String content, String partnerId) {
        CTChatMessage chatMessage = null;
        try {
            ConversationType type = ConversationType.normal;
            if (CONVERATION_TYPE_CHAT.equalsIgnoreCase(conversationType)) {
                type = ConversationType.chat;
            } else if (CONVERATION_TYPE_GROUP_CHAT.equalsIgnoreCase(conversationType)) {
                type = ConversationType.group_chat;
            }
            chatMessage = CTChatMessageBuilder.createTextMessage(type, partnerId, content);
        } catch (Exception e) {

        }
        return chatMessage;
    }
}
