/*
 * Keeps the signed-in user's conversation list in step with the chat server and serves it from the
 * local database. `pullConversationFromServer` fetches pages of conversations starting at a stored
 * sync timestamp. It writes conversation, group and user rows, moves the timestamp forward, and
 * can then hand off to the message pull in `MessageManager`. The query methods read conversation
 * rows newest-activity first, and `appendMessageInfo` attaches a preview of each conversation's
 * last stored message. `deleteConversation` asks the server first and clears local tables only
 * after the server agrees. The single shared instance caches a context and a user id, and most
 * entry points refresh that id before use.
 */
package com.ctrip.im.utils;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ctrip.im.CTChatClient;
import com.ctrip.im.CTChatMessageUtil;
import com.ctrip.im.callback.CTChatResultCallBack;
import com.ctrip.im.callback.CTChatResultCallBack.ErrorCode;
import com.ctrip.im.callback.CtripHTTPCallback;
import com.ctrip.im.chatenum.ConversationType;
import com.ctrip.im.chatenum.MessageReceivedStatus;
import com.ctrip.im.group.GroupInfo;
import com.ctrip.im.message.MessageType;
import com.ctrip.im.model.CTChatRemindMessage;
import com.ctrip.im.model.CTChatTextMessage;
import com.ctrip.im.model.CTChatThreadInfo;
import com.ctrip.im.model.ConversationBean;
import com.ctrip.im.orm.ConversationRecord;
import com.ctrip.im.orm.GroupMessageRecord;
import com.ctrip.im.orm.GroupRecord;
import com.ctrip.im.orm.SyncDataTimestampRecord;
import com.ctrip.im.orm.UserMessageRecord;
import com.ctrip.im.orm.UserRecord;
import com.ctrip.im.rest.ChatRestConfig;
import com.ctrip.im.rest.CtripHttpClient;
import com.ctrip.im.service.CTChatMessage;
import com.ctrip.im.service.CTConversationInfo;
import com.ctrip.im.service.ChatMessage;
import com.ctrip.im.service.aidl.IConversationObserver;
import com.ctrip.im.syscfg.SyncDataTimestampInfo;
import com.ctrip.im.user.UserInfo;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.jivesoftware.smack.util.LogUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能描述：会话列表同步、服务端请求模块
 */
public class ConversationManager {
    /**
     * Data type of the single sync-timestamp row that tracks how far the whole conversation list
     * has been pulled; it is paired with `CONVERSATIONS_DATAITEM_ID` as the item id.
     */
    public final static int CONVERSATIONS_DATATYPE = 1;
    /**
     * Data type for per-conversation sync rows, which `getConversationInfoByJid` keys by the local
     * conversation's id rather than by a fixed item id.
     */
    public final static int CONVERSATION_DATATYPE = 3;
    public final static long CONVERSATIONS_DATAITEM_ID = 1;
    
    /**
     * The chat and group-chat type strings are compared case-insensitively against server and
     * database values to choose between the user tables and the group tables.
     */
    public final static String CONVERATION_TYPE_CHAT = "chat";

    public final static String CONVERATION_TYPE_GROUP_CHAT = "groupchat";
    
    /**
     * `context` is read once at construction. `userId` is the cached account id that reads and
     * writes are scoped to, and it is replaced whenever it no longer matches
     * `CommonUtil.getUserId()`.
     */
    private Context context;
    private String userId;

    /**
     * Lazily created by `getInstance`; after `destroy` clears it, the next `getInstance` builds a
     * fresh object that re-reads the context and user id.
     */
    private static ConversationManager instance = null;

    public static synchronized ConversationManager getInstance() {
        if (instance == null) {
            instance = new ConversationManager();
        }
        return instance;
    }

    private ConversationManager() {
        context = CommonUtil.getContext();
        userId = CommonUtil.getUserId();
    }

    public static void destroy() {
        instance = null;
    }
    
    /**
     * Both observers are typed `Object` and are only passed on to the message pull;
     * `bContinuePullMsg` decides whether that pull runs after this sync ends on any path, and
     * `syncType` is only recorded in the monitoring parameters.
     */
    public void pullConversationFromServer(final Object converObserver, final Object msgOberser, final boolean bContinuePullMsg, final int syncType) {
        LogUtils.d("enter getConversationList method");
        // Re-syncs the cached id when it is empty or differs from the current user, ignoring case,
        // so a switched account never pulls with the previous user's id.
        if (TextUtils.isEmpty(userId) || !userId.equalsIgnoreCase(CommonUtil.getUserId())) {
            userId = CommonUtil.getUserId();
        }
        // Local to this call, so each page of a multi-page sync restarts this clock and the final
        // `logSynchronizetime` measures only the last page's request.
        final  long startSyncTime = System.currentTimeMillis();
        // The stored list-wide timestamp may be absent on a first sync, leaving
        // `strServerTimeStamp` null when it is turned into the request's begin timestamp.
        SyncDataTimestampInfo syncDateInfo = SyncDataTimestampRecord.querySyncDateInfo(CommonUtil.getContext(), CONVERSATIONS_DATAITEM_ID, CONVERSATIONS_DATATYPE, userId);
            String strServerTimeStamp = null;
            if (syncDateInfo != null) {
                strServerTimeStamp = syncDateInfo.getTimestamp();
            }
            
            String url =  ChatRestConfig.getConversationsUrl();
            
            HashMap<String, Object> params = new HashMap<String, Object>();
            Object header = CtripHttpClient.buildRequestHead();
            // Page size. A response holding exactly this many conversations is taken to mean more
            // remain, which triggers another request.
            long syncCount = 50;
            params.put("head", header);
            params.put("pageSize", syncCount);
            params.put("beginTimestamp", CommonUtil.getLastSyncTimestampServer(strServerTimeStamp));
            
            JSONObject jsonParameters = CtripHttpClient.mapToJsonObject(params);
            

            LogUtils.d("getConversationList requestParams = " + jsonParameters.toString());
          
            final long fstartSyncTime = System.currentTimeMillis();
            
            // Shared by both callback paths; failures add an `exception` entry before the same map
            // is sent with the monitor event.
            final Map<String,String> logParams = new HashMap<>();
            String typeInfo = syncType +"";
            logParams.put("syncType", typeInfo);
            String timeInfo = strServerTimeStamp ;
            logParams.put("syncServerTime ", timeInfo);
            
            CtripHttpClient.asyncPostJson(url, jsonParameters.toString(), new CtripHTTPCallback(){

                @Override
                public void onFailure(Request request, IOException e) {
                    if(e != null) {
                        logParams.put("exception", e.toString());
                    }
                    
                  // Elapsed time is reported in seconds, for example a start 2350 ms ago gives
                  // 2.35.
                  CtripActionLogUtil.logMonitor("o_im_sync_fail", (System.currentTimeMillis() - fstartSyncTime) / 1000.0, logParams);
                  CTChatLogWriteUtil.logApiPerformance("getconversations", fstartSyncTime, 0);

                    LogUtils.d("getConversationList onFailure; message = ");
                    // The message pull is chained even when the conversation sync fails, so
                    // messages can still be fetched without an up-to-date conversation list.
                    if(bContinuePullMsg){
                        MessageManager.getInstance().pullMessagesFromServer(msgOberser, converObserver);
                    }
                }

                @SneakyThrows
                @Override
                public void onResponse(Response response) {
                        // Reading the body is inside the try, so an IOException here takes the
                        // failure logging and message chaining below.
                        try {
                        byte[] result = response.body().bytes();
                        String json = new String(result, "utf-8");
                        
                        LogUtils.d("getConversationList onResponse; json = " + json);
                            JSONObject resultJson = new JSONObject(json);
                            JSONObject responseStatus = resultJson.getJSONObject("ResponseStatus");
                            String ack = responseStatus.getString("Ack");
                            // Only an `Ack` of `Success`, in any case, counts as success; any
                            // other value takes the failure branch near the end of this block,
                            // which records failure metrics and still chains the message pull.
                            if ("Success".equalsIgnoreCase(ack)) {
                                CtripActionLogUtil.logMonitor("o_im_sync_success", (System.currentTimeMillis() - fstartSyncTime) / 1000.0, logParams);
                                CTChatLogWriteUtil.logApiPerformance("getconversations", fstartSyncTime, 1);

                                // `getLong` and `getJSONArray` throw when the key is missing,
                                // which sends a malformed success response into the catch block
                                // below.
                                long lastTimestamp = resultJson.getLong("lastTimestamp");
                                
                                JSONArray conversations = resultJson.getJSONArray("conversations");
                                // Results are written only while the cached id still matches the
                                // current user. If the account changed during the request, nothing
                                // is stored, the timestamp stays put and no message pull is
                                // chained.
                                if (userId.equalsIgnoreCase(CommonUtil.getUserId())) {
                                
                                    if (conversations == null) {
                                         //更新同步时间戳
                                         SyncDataManager.getInstance().updateSyncDataTimestampInfo(CONVERSATIONS_DATATYPE, CONVERSATIONS_DATAITEM_ID, lastTimestamp);
                                         // The sync timestamp is advanced before logging and
                                         // chaining, so the next pull begins after this response's
                                         // `lastTimestamp`.
                                         CTChatLogWriteUtil.logSynchronizetime(startSyncTime, "conversation");
                                        
                                         if(bContinuePullMsg){
                                             MessageManager.getInstance().pullMessagesFromServer(msgOberser, converObserver);
                                         }
                                      
                                    } else {
                                        // Each entry is upserted by partner jid. Missing fields
                                        // fall back to empty strings, a block flag of true and a
                                        // create time of 0.
                                        int count = conversations.length();
                                        for (int i = 0; i < count; ++i) {
                                            JSONObject conversationInfo = conversations.getJSONObject(i);
                                            if (conversationInfo != null) {
                                                String partnerJid = conversationInfo.optString("partnerJid", "");
                                                String conversationType = conversationInfo.optString("type", "");
                                                String strAvatar = conversationInfo.optString("avatar", "");
                                                String strName = conversationInfo.optString("name", "");
                                                boolean bBlock = conversationInfo.optBoolean("isBlock", true);
                                                long createTime = conversationInfo.optLong("createAt", 0);
                                                
                                                // An existing row keeps its owner, create time and
                                                // last activity time, and only its type, avatar,
                                                // title and block flag are overwritten from the
                                                // server.
                                                if (ConversationRecord.isConversationInfoExist(context, userId, partnerJid)) {
                                                    CTConversationInfo oldConversation = ConversationRecord.queryConversationInfo(context, userId, partnerJid);
                                                    oldConversation.setType(conversationType);
                                                    oldConversation.setAvatarUrl(strAvatar);
                                                    oldConversation.setTitle(strName);
                                                    oldConversation.setIsBlock(bBlock);
                                                    
                                                    ConversationRecord.updateConversationInfo(context, oldConversation);
                                                } else {
                                                    CTConversationInfo conversationInfor = new CTConversationInfo();
                                                    conversationInfor.setOwnerId(userId);
                                                    conversationInfor.setPartnerId(partnerJid);
                                                    conversationInfor.setType(conversationType);
                                                    conversationInfor.setAvatarUrl(strAvatar);
                                                    conversationInfor.setTitle(strName);
                                                    conversationInfor.setIsBlock(bBlock);
                                                    conversationInfor.setCreateTime("" + createTime);
                                                    // New rows start with an empty last activity time,
                                                    // which `updateConversationActivityTime` reads as 0,
                                                    // so the first stored message time replaces it.
                                                    conversationInfor.setLastActivityTime("");
                                                    ConversationRecord.insertConversationInfo(context, conversationInfor);
                                                }
                                                // Group conversations also refresh the group table
                                                // and chat conversations refresh the user table.
                                                // Other type values only get the conversation row.
                                                if (CONVERATION_TYPE_GROUP_CHAT.equalsIgnoreCase(conversationType)) {
                                                    GroupInfo groupInfor = null;
                                                    if (GroupRecord.isGroupExist(context, partnerJid)) {
                                                        groupInfor = GroupRecord.getGroupInfo(context, userId, partnerJid);
                                                        groupInfor.setGName(strName);
                                                        groupInfor.setGAvatar(strAvatar);
                                                    } else {
                                                        groupInfor = new GroupInfo(partnerJid);
                                                        groupInfor.setOwner(userId);
                                                        groupInfor.setGID(partnerJid);
                                                        groupInfor.setGName(strName);
                                                        groupInfor.setGAvatar(strAvatar);
                                                    }
                                                    // Called with the object whether it was just loaded
                                                    // or newly built; a loaded group keeps its other
                                                    // fields and only its name and avatar change.
                                                    GroupRecord.insertGroupInfo(context, userId, groupInfor);

                                                } else if (CONVERATION_TYPE_CHAT.equalsIgnoreCase(conversationType)) {
                                                    // The existence check and the lookup are scoped to
                                                    // the current user's id, while a newly built
                                                    // `UserInfo` carries only the partner jid plus the
                                                    // avatar and nickname.
                                                    UserInfo userInfor = null;
                                                    if (UserRecord.isUserExist(context, userId, partnerJid)) {
                                                    	userInfor = UserRecord.getUserInfo(context,userId, partnerJid);
                                                    	userInfor.setAvatar(strAvatar);
                                                    	userInfor.setNickName(strName);
                                                    } else {
                                                    	userInfor = new UserInfo(partnerJid);
                                                    	userInfor.setAvatar(strAvatar);
                                                    	userInfor.setNickName(strName);
                                                    }
                                                    UserRecord.insertUserInfo(context, userId, userInfor);
                                                }
                                            }
                                        }
                                        //更新同步时间戳
                                         SyncDataManager.getInstance().updateSyncDataTimestampInfo(CONVERSATIONS_DATATYPE, CONVERSATIONS_DATAITEM_ID, lastTimestamp);
                                        // Runs after the whole page has been written and the
                                        // timestamp stored, so an exception partway through the
                                        // loop leaves the old timestamp and the page is fetched
                                        // again next time. For example, 50 entries trigger a
                                        // recursive call that re-reads the new timestamp, while 37
                                        // entries end the sync.
                                        if(count == syncCount){
                                            pullConversationFromServer(converObserver, msgOberser, bContinuePullMsg, syncType);
                                        }else{
                                            CTChatLogWriteUtil.logSynchronizetime(startSyncTime, "conversation");
                                            if(bContinuePullMsg){
                                                MessageManager.getInstance().pullMessagesFromServer(msgOberser, converObserver);
                                            }
                                        }
                                    }
                                  
                                }// end userId check
                                
                               
                            }else{
                                CtripActionLogUtil.logMonitor("o_im_sync_fail", (System.currentTimeMillis() - fstartSyncTime) / 1000.0, logParams);
                                CTChatLogWriteUtil.logApiPerformance("getconversations", fstartSyncTime, 0);
                                if(bContinuePullMsg){
                                    MessageManager.getInstance().pullMessagesFromServer(msgOberser, converObserver);
                                }
                            }
                        } catch (Exception e) {
                        	
                            // Catches body-read, parse and database errors alike; unlike the
                            // non-success branch it records no failed API-performance entry, only
                            // the monitor event and the exception log.
                            if(e != null) {
                                logParams.put("exception", e.toString());
                            }
                            
                            CtripActionLogUtil.logMonitor("o_im_sync_fail", (System.currentTimeMillis() - fstartSyncTime) / 1000.0, logParams);

                            CTChatLogWriteUtil.logExceptionMessage(e, "pullConversationFromServer");
                            if (bContinuePullMsg) {
                                MessageManager.getInstance().pullMessagesFromServer(msgOberser, converObserver);
                            }
                        }
                
                }         
            } );
        
    }

    /**
     * Blocking call that returns true only when the HTTP status is successful and the response
     * `Ack` is `Success`; every other outcome, including an exception, yields false.
     */
    public boolean delRemoteConversationFromNetSync(String partnerJid) {
        boolean bFlag = false;
        String url = ChatRestConfig.getRemoveConversationUrl(); 
       
        HashMap<String, Object> params = new HashMap<String, Object>();
        Object header = CtripHttpClient.buildRequestHead();
       
        
        params.put("head", header);
        params.put("partnerJid", partnerJid);

        JSONObject jsonObj = CtripHttpClient.mapToJsonObject(params);
        
        // Set optimistically before the request; each failure branch below clears it again.
        bFlag = true;
        long fstartSyncTime = System.currentTimeMillis();
        // Waits for the response on the calling thread, passing 10 as the timeout argument, so
        // callers such as `deleteConversation` block until it completes.
        Response response = CtripHttpClient.syncPostJsonWithTimeout(url, jsonObj.toString(), 10);
        try {
            if (response.isSuccessful()) {
                byte[] result = response.body().bytes();
                String jsonRes = new String(result, "utf-8");
                JSONObject jsonObject = new JSONObject(jsonRes);
                JSONObject responseJson = jsonObject.getJSONObject("ResponseStatus");
                String errorCode = responseJson.getString("Ack");
                if ("Success".equalsIgnoreCase(errorCode)) {
                    CTChatLogWriteUtil.logApiPerformance("RemoveConversation", fstartSyncTime, 1);
                } else {
                    CTChatLogWriteUtil.logApiPerformance("RemoveConversation", fstartSyncTime, 0);
                    bFlag = false;
                }

            } else {
            	CTChatLogWriteUtil.logApiPerformance("RemoveConversation", fstartSyncTime, 0);
                bFlag = false;
                // On a non-successful status the body is never read, so it is closed here
                // explicitly.
                response.body().close();
            }
        } catch (Exception e) {
            CTChatLogWriteUtil.logExceptionMessage(e, "delRemoteConversationFromNetSync");
            bFlag = false;
        }

        return bFlag;
    }

    /**
     * Removes only the local conversation row for the current user; it does not contact the
     * server, and it returns whatever `delConversationInfo` reports.
     */
    public boolean reqDelRemoteConversationFromDB(String partnerJid) {
        if (TextUtils.isEmpty(userId) || !userId.equalsIgnoreCase(CommonUtil.getUserId())) {
            userId = CommonUtil.getUserId();
        }
        return ConversationRecord.delConversationInfo(context, userId, partnerJid);
    }
    
    /**
     * Moves the stored last activity time forward to the newest stored message time and never
     * moves it back. Parse errors and database errors are logged and swallowed.
     */
    public void updateConversationActivityTime(Context context, CTConversationInfo conversationInfo) {

        try {
            if (conversationInfo != null) {
                String conversationType = conversationInfo.getType();
                long curActivityTime = 0L;
                long msgActivityTime = 0L;
                // An empty stored value counts as 0, so any positive message timestamp wins.
                if (!TextUtils.isEmpty(conversationInfo.getLastActivityTime())) {
                    curActivityTime = Long.parseLong(conversationInfo.getLastActivityTime());
                }
               
                // Group conversations take the newest message by group id; chat conversations take
                // it by owner and partner. Any other type leaves 0, which never triggers an
                // update.
                if (CONVERATION_TYPE_GROUP_CHAT.equalsIgnoreCase(conversationType)) {
                	msgActivityTime = GroupMessageRecord.queryMaxTimestamp(context, conversationInfo.getPartnerId());
                } else if (CONVERATION_TYPE_CHAT.equalsIgnoreCase(conversationType)) {

                	msgActivityTime = UserMessageRecord.queryMaxTimestamp(context, conversationInfo.getOwnerId(), conversationInfo.getPartnerId());
                }
                // Example: a stored value of "1000" with a newest message at 1500 is rewritten to
                // "1500", while a newest message at 900 leaves it unchanged.
                if (msgActivityTime > curActivityTime) {
                    ConversationRecord.updateLastActivityTime(context, msgActivityTime + "", conversationInfo.getOwnerId(), conversationInfo.getPartnerId());
                }
            }

        } catch (Exception e) {
            CTChatLogWriteUtil.logExceptionMessage(e, "updateConversationActivityTime");
        }

    }
    
    /**
     * 从DB查询会话列表
     */
    public List<CTConversationInfo> queryConversationListFromDB(boolean isAppendMessageInfo) {
        // Rows come back ordered by `last_activity_time` descending, and previews are attached in
        // place only when asked for and the list is non-null.
        if (TextUtils.isEmpty(userId) || !userId.equalsIgnoreCase(CommonUtil.getUserId())) {
            userId = CommonUtil.getUserId();
        }
        List<CTConversationInfo> conversations = ConversationRecord.queryConversationInfosByOwnerId(context, userId,
                " last_activity_time DESC ");
        if (isAppendMessageInfo && conversations != null) {
            for (int i = 0; i < conversations.size(); i++) {
                appendMessageInfo(conversations.get(i));
            }
        }
        return conversations;
    }
    
    /**
     * Looks up a single conversation by owner and partner; the result may be null when no row
     * exists for that pair.
     */
    public CTConversationInfo queryConversationFromDB(String partner) {
        if (TextUtils.isEmpty(userId) || !userId.equalsIgnoreCase(CommonUtil.getUserId())) {
            userId = CommonUtil.getUserId();
        }
        return ConversationRecord.queryConversationInfo(context, userId, partner);
    }
    
    /**
     * Answers from the local database through `callback`, which is invoked unconditionally with
     * `SUCCESS` and so must be non-null. A missing or zero timestamp also starts a full server
     * sync.
     */
    public void getConversations(String serverTimeStamp, int count, boolean isAppendMessageInfo, ConversationType type,
            CTChatResultCallBack callback,final CTChatClient.ConversationObserver  converObserver, final CTChatClient.MessageObserver msgOberser, final int messageCount) {
        long fstartSyncTime = System.currentTimeMillis();
        if (TextUtils.isEmpty(userId) || !userId.equalsIgnoreCase(CommonUtil.getUserId())) {
            userId = CommonUtil.getUserId();
        }
        
        // A type other than chat or group chat leaves the filter null when it is passed to the
        // limited query.
        String conversationType = null;
        if (type == ConversationType.chat) {
            conversationType = CONVERATION_TYPE_CHAT;
        } else if (type == ConversationType.group_chat) {
            conversationType = CONVERATION_TYPE_GROUP_CHAT;
        }
        if (TextUtils.isEmpty(serverTimeStamp) || StringUtil.toLong(serverTimeStamp) == 0) {
            //说明是第一次调用， 强制需要拉取会话列表中的数据
            serverTimeStamp = Long.MAX_VALUE + "";
            
            // A first call starts a server sync with message pulling chained and sync type 2, then
            // reads the local rows right away instead of waiting for the server's callback.
            // Setting the timestamp to `Long.MAX_VALUE` above makes the local query start from the
            // newest row.
            pullConversationFromServer(converObserver, msgOberser, true, 2);
        }
        
        // `serverTimeStamp`, `count`, the type filter and `messageCount` are passed straight to
        // the record query, which applies the paging.
        List<CTConversationInfo> conversationList = ConversationRecord.queryConversationInfosByOwnerIdWithLimit(context, userId,
                " last_activity_time DESC ", serverTimeStamp, count, conversationType, true, messageCount);
        if (isAppendMessageInfo && conversationList != null) {
            for (CTConversationInfo conversationInfo : conversationList) {
                appendMessageInfo(conversationInfo);
            }
        }
        callback.onResult(ErrorCode.SUCCESS, conversationList, null);
        CTChatLogWriteUtil.logSDKApiPerformance("getConversations", fstartSyncTime, 1);
    }

    /**
     * Builds a text-only preview message from the newest stored row and attaches it, along with
     * the unread count and any thread info, to `conversationInfo`. Any exception, including a null
     * argument, is logged and leaves the object as far as it was filled.
     */
    public void appendMessageInfo(CTConversationInfo conversationInfo) {
        try {
            
            List<ConversationBean> conversationBeanList = null;
            // Only the exact type string `chat` reads the user message table; every other type,
            // including an empty one, reads the group table by partner id.
            if (CONVERATION_TYPE_CHAT.equals(conversationInfo.getType())) {
                conversationBeanList = ConversationRecord.queryUserLastMessage(context, conversationInfo.getOwnerId(), conversationInfo.getPartnerId());
            } else {
                conversationBeanList = ConversationRecord.queryGroupLastMessage(context, conversationInfo.getPartnerId());
            }
            // With no stored message, the conversation gets no preview, unread count or thread
            // info.
            if (conversationBeanList != null && conversationBeanList.size() > 0) {

                // Only the first returned row is used; its column map supplies every field below.
                Map<String, String> columnMap = conversationBeanList.get(0).getColumns();

                CTChatMessage chatMessage = new CTChatMessage();

                // The one stored timestamp serves as both sent time and received time.
                long sentTime = StringUtil.toLong(columnMap.get("_timestamp"));
                chatMessage.setSentTime(sentTime);
                chatMessage.setReceivedTime(sentTime);
                // The value 1 marks the row as read, and 1 is also the fallback passed to `toInt`,
                // so a missing `_read` column shows the message as read.
                if (StringUtil.toInt(columnMap.get("_read"), 1) == 1) {
                    chatMessage.setReceivedStatus(MessageReceivedStatus.READ);
                } else {
                    chatMessage.setReceivedStatus(MessageReceivedStatus.UNREAD);
                }
                conversationInfo.setUnReadCount(StringUtil.toInt(columnMap.get("_unreadCount"), 0));

                chatMessage.setSenderJId(columnMap.get("_from"));
                chatMessage.setPartnerJId(columnMap.get("_to"));

                // Only `ChatMessage.CHAT` maps to a chat conversation; every other stored message
                // type is marked as group chat.
                int messageType = StringUtil.toInt(columnMap.get("_type"), 0);
                if (messageType == ChatMessage.CHAT) {
                    chatMessage.setConversationType(ConversationType.chat);
                } else {
                    chatMessage.setConversationType(ConversationType.group_chat);
                }

                String bodyType = columnMap.get("_btype");
                String content = columnMap.get("_body");

                // Chooses the preview text by body type. Event and text bodies are shown raw, the
                // three JSON-based types use one field from the JSON, media types become bracketed
                // labels, and anything else shows a fixed "message cannot be displayed" text.
                MessageType nbodyType = MessageType.fromValue(StringUtil.toInt(bodyType, 0));
                // The event check comes first, so an event message shows its raw body whatever its
                // body type.
                if (messageType == ChatMessage.EVENT){
                    // 事件消息直接显示原始内容
                } else if (nbodyType == MessageType.SYS_CUSTOM) {
                	// System-custom bodies show their JSON `title`, or an empty string when there
                	// is no title; a body that is not valid JSON falls back to the fixed
                	// placeholder.
                	try {
                		 JSONObject customContentJson = new JSONObject(content);
                		 content = customContentJson.optString("title", "");
                	} catch (Exception ex) {
                		CTChatLogWriteUtil.logExceptionMessage(ex, "appendMessageInfoParseContentMessage");
                		content = "消息内容不能够显示";
                	}
                } else if (nbodyType == MessageType.TEXT) {
                    // 文本消息直接显示
                } else if (nbodyType == MessageType.REMIND) {
                    // Remind bodies show their JSON `body` field instead of a title.
                    try {
                        JSONObject customContentJson = new JSONObject(content);
                        content = customContentJson.optString("body", "");
                    }catch (Exception ex){
                        CTChatLogWriteUtil.logExceptionMessage(ex, "appendMessageInfoParseContentMessage");
                        content = "消息内容不能够显示";
                    }
                } else if (nbodyType == MessageType.IMAGE) {
                    // The image, link, location and voice labels replace the body entirely, so no
                    // stored payload reaches the preview for these types.
                    content = "[图片]";
                } else if (nbodyType == MessageType.MIXED) {
                    content = "[链接]";
                } else if (nbodyType == MessageType.LOCATION) {
                    content = "[位置]";
                } else if (nbodyType == MessageType.AUDIO) {
                    content = "[语音]";
                } else if (nbodyType == MessageType.CUSTOM) {
           
                	// Custom bodies follow the same title-or-placeholder rule as system-custom
                	// bodies.
                	try {
               		 JSONObject customContentJson = new JSONObject(content);
               		 content = customContentJson.optString("title", "");
               	   } catch (Exception ex) {
               		  CTChatLogWriteUtil.logExceptionMessage(ex, "appendMessageInfoParseContentMessage");
               		  content = "消息内容不能够显示";
               	   }
				} else {
                    content = "消息内容不能够显示";
                }
                // 群聊中如果有艾特人的消息，需要判断并显示在会话列表中
                if (CONVERATION_TYPE_GROUP_CHAT.equals(conversationInfo.getType())) {
                    // Scans every group message row the record call returns for `-1`, not just the
                    // newest row, to find unread remind messages.
                    List<CTChatMessage> chatMessages = CTChatMessageUtil.decodeGroupChatMessageBeanToChatMessage(GroupMessageRecord.getGroupMessageNumberList(context, conversationInfo.getPartnerId(), -1));
                    boolean isRemindMsg = false;
                    String strRemindContent = null;
                    String strRemindSenderNickName = null;
                    if (chatMessages != null) {
                        for (int i = 0; i < chatMessages.size(); i++) {
                            // Each unread remind overwrites the saved content and sender nickname,
                            // so these end up holding the last one scanned, while `isRemindMsg`
                            // stays true once any of them named the current user.
                            if (chatMessages.get(i).getContent() instanceof CTChatRemindMessage && chatMessages.get(i).getReceivedStatus() == MessageReceivedStatus.UNREAD) {
                                strRemindContent = ((CTChatRemindMessage) chatMessages.get(i).getContent()).getContent();
                                strRemindSenderNickName = ((CTChatRemindMessage) chatMessages.get(i).getContent()).getSenderNickName();
                                try {
                                    // The remind user list is parsed as a JSON array and compared
                                    // to the current user id ignoring case. A parse error is only
                                    // logged, so that message adds no mention but its content and
                                    // sender are still kept.
                                    JSONArray jsonArr = new JSONArray(((CTChatRemindMessage) chatMessages.get(i).getContent()).getRemindUserList());
                                    for (int j = 0; j < jsonArr.length(); ++j) {
                                        if (!TextUtils.isEmpty(jsonArr.get(j).toString()) && jsonArr.get(j).toString().equalsIgnoreCase(CommonUtil.getUserId())) {
                                            isRemindMsg = true;
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    LogUtils.e("remind throw exception; message = " + e.getMessage());
                                }
                            }
                        }
                    }
                    // Example: if the newest row is itself an unread remind from "Li" saying "meet
                    // at 3", the preview becomes "[有人@我]Li：meet at 3". Otherwise "[有人@我]" is put
                    // in front of the preview already chosen.
                    if (isRemindMsg) {
                        if(nbodyType == MessageType.REMIND &&chatMessage.getReceivedStatus() == MessageReceivedStatus.UNREAD ) {
                            content = "[有人@我]" + strRemindSenderNickName + "：" + strRemindContent;
                        }else {
                            content = "[有人@我]" + content;
                        }
                    }
                }
                // The preview is always wrapped as a text message, whatever the original body type
                // was.
                CTChatTextMessage messageContent = CTChatTextMessage.obtain(content);
                chatMessage.setContent(messageContent);
                conversationInfo.setChatMessage(chatMessage);

                // Thread details are attached only when the row carries a non-empty thread id; the
                // other thread columns are copied as they are, nulls included.
                String threadId = columnMap.get("_threadId");
                if (!TextUtils.isEmpty(threadId)) {
                    CTChatThreadInfo mtInfo = new CTChatThreadInfo();
                    mtInfo.setThreadId(threadId);
                    mtInfo.setSubject(columnMap.get("_threadSubject"));
                    mtInfo.setNativeLink(columnMap.get("_threadNativeLink"));
                    mtInfo.setHybridLink(columnMap.get("_threadHybridLink"));
                    mtInfo.setH5Link(columnMap.get("_threadH5Link"));
                    mtInfo.setExtend(columnMap.get("_threadExtend"));
                    conversationInfo.setMessageThreadInfo(mtInfo);
                }
            }
            return;
        } catch (Exception e) {
            CTChatLogWriteUtil.logExceptionMessage(e, "appendMessageInfo");
        }
        return;
    }

    /**
     * 创建会话
     */
    public static  void insertConversation(Context context, String type, String owner, String partner, String timeStamp) {
        // Static helper that builds and inserts a new conversation row without a server call; the
        // block flag is false and the create time is the current time.
        CTConversationInfo conversation = new  CTConversationInfo();
        conversation.setOwnerId(owner);
        conversation.setPartnerId(partner);
        conversation.setType(type);
        conversation.setIsBlock(false);
        conversation.setCreateTime("" + System.currentTimeMillis());
        // The string "-1" means no timestamp was given, so the current time becomes the last
        // activity time instead.
        if (!"-1".equalsIgnoreCase(timeStamp)) {
            conversation.setLastActivityTime(timeStamp);
        } else {
            conversation.setLastActivityTime("" + System.currentTimeMillis());
        }
        // Looks up the partner's profile with a null owner; when no profile is found, the avatar
        // and title are stored as empty strings.
        UserInfo user = UserRecord.getUserInfo(context.getApplicationContext(), null, partner);
        if (user != null) {
            conversation.setAvatarUrl(user.getAvatar());
            conversation.setTitle(user.getNickName());
        } else {
            conversation.setAvatarUrl("");
            conversation.setTitle("");
        }
        ConversationRecord.insertConversationInfo(context.getApplicationContext(), conversation);
    }

    //获取最新单个会话的头像、名称等附加属性
    public  void getConversationInfoByJid(final String partnerJId, final CTChatResultCallBack callback) {

        // The cached id scopes both the local lookup and the sync row that the response handler
        // writes.
        if (TextUtils.isEmpty(userId) || !userId.equalsIgnoreCase(CommonUtil.getUserId())) {
            userId = CommonUtil.getUserId();
        }

        String url = ChatRestConfig.getConversationUrl();
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Uses the overload of `buildRequestHead` that takes an argument, here passed null.
        Object header = CtripHttpClient.buildRequestHead(null);

        long fstartSyncTime = System.currentTimeMillis();
        
        params.put("head", header);
        params.put("partnerJid", partnerJId);

        JSONObject jsonObj = CtripHttpClient.mapToJsonObject(params);

        final long syncStartTime = fstartSyncTime;
        
        final Map<String,String> logParams = new HashMap<>();
        // Logged with sync type 3 and the request start time in the `syncServerTime ` field, since
        // this path has no stored server timestamp.
        String typeInfo =  3+"";
        logParams.put("syncType", typeInfo);
        String timeInfo = fstartSyncTime+"" ;
        logParams.put("syncServerTime ", timeInfo);

        
        // The callback runs once per request, with `EXCEPTION` on transport failure, `SUCCESS`
        // with the updated conversation, or `FAILED` otherwise, and only if `callback` is
        // non-null.
        CtripHttpClient.asyncPostJson(url, jsonObj.toString(), new CtripHTTPCallback(){

            @Override
            public void onFailure(Request request, IOException e) {
                if(e != null){
                    logParams.put("exception", e.toString());
                }
                CtripActionLogUtil.logMonitor("o_im_sync_fail", (System.currentTimeMillis() - syncStartTime) / 1000.0, logParams);
                CTChatLogWriteUtil.logApiPerformance("getconversation", syncStartTime, 0);
                
                if (null != callback) {
                    callback.onResult(ErrorCode.EXCEPTION, null, e);
                }
            }
 
            @SneakyThrows
            @Override
            public void onResponse(Response response) {
                    // The body is read and decoded before the try, so only parsing and database
                    // work are covered by the handler below.
                    byte[] result = response.body().bytes();
                    String jsonRes = new String(result, "utf-8");

                    LogUtils.d("getConversationInfoByJid response ; message" + jsonRes);
                    try {

                        JSONObject jsonObject = new JSONObject(jsonRes);
                        JSONObject responseJson = jsonObject.getJSONObject("ResponseStatus");
                        String errorCode = responseJson.getString("Ack");
                        if ("Success".equalsIgnoreCase(errorCode)) {
                            CtripActionLogUtil.logMonitor("o_im_sync_success", (System.currentTimeMillis() - syncStartTime) / 1000.0, logParams);
                            CTChatLogWriteUtil.logApiPerformance("getconversation", syncStartTime, 1);

                            // Defaults to 0 when the response carries no `lastTimestamp`; the
                            // value is used only when a new sync row is created.
                            long lastSyncTimeStamp = jsonObject.optLong("lastTimestamp", 0L);
                            JSONObject conversationInfo = jsonObject.getJSONObject("conversation");
                            // The server data is applied only to a conversation that already
                            // exists locally; without one, the caller gets `FAILED` and nothing is
                            // created.
                            CTConversationInfo conversationInfor = ConversationRecord.queryConversationInfo(context, userId, partnerJId);
                            if (conversationInfo != null && conversationInfor != null) {
                                conversationInfor.setAvatarUrl(conversationInfo.optString("avatar", ""));
                                conversationInfor.setTitle(conversationInfo.optString("name", ""));
                                conversationInfor.setIsBlock(conversationInfo.optBoolean("isBlock", true));

                                ConversationRecord.updateConversationInfo(context, conversationInfor);

                                // The per-conversation sync row is keyed by the local conversation
                                // id and data type 3 for this user.
                                SyncDataTimestampInfo  syncDateInfo = SyncDataTimestampRecord.querySyncDateInfo(context, conversationInfor.getId(), CONVERSATION_DATATYPE, userId);
                                if(syncDateInfo == null){
                                    SyncDataTimestampInfo newSyncDataInfo = new SyncDataTimestampInfo();
                                    newSyncDataInfo.setOwnerId(userId);
                                    newSyncDataInfo.setDataItemId(conversationInfor.getId());
                                    newSyncDataInfo.setDataType(CONVERSATION_DATATYPE);
                                    newSyncDataInfo.setTimestamp("" + lastSyncTimeStamp);
                                    newSyncDataInfo.setLastSyncTime("" + System.currentTimeMillis());
                                    SyncDataTimestampRecord.insertSyncDataInfo(context, newSyncDataInfo);
                                }else{
                                    // An existing row only has its last-sync time refreshed; its
                                    // stored server timestamp is left as it was.
                                    syncDateInfo.setLastSyncTime("" + System.currentTimeMillis());
                                    SyncDataTimestampRecord.updateSyncDataInfo(context, syncDateInfo);
                                }

                                CTConversationInfo info = conversationInfor;
                                if (null != callback) {
                                    callback.onResult(ErrorCode.SUCCESS, info, null);
                                }
                            } else {
                                // Reached when the response has no conversation object or no
                                // matching local row exists.
                                if (null != callback) {
                                    callback.onResult(ErrorCode.FAILED, null, null);
                                }
                            }
                        }else{
                            CtripActionLogUtil.logMonitor("o_im_sync_fail", (System.currentTimeMillis() - syncStartTime) / 1000.0, logParams);
                            CTChatLogWriteUtil.logApiPerformance("getconversation", syncStartTime, 0);
                            if (null != callback) {
                                callback.onResult(ErrorCode.FAILED, null, null);
                            }
                        }
                    } catch (Exception e) {
                        
                        // Parse or database errors report `FAILED` rather than `EXCEPTION`; the
                        // exception is logged only when a callback is present.
                        if(e != null){
                            logParams.put("exception", e.toString());
                        }
                        CtripActionLogUtil.logMonitor("o_im_sync_fail", (System.currentTimeMillis() - syncStartTime) / 1000.0, logParams);
                        if (null != callback) {
                            CTChatLogWriteUtil.logExceptionMessage(e, "getConversationInfoByJid");
                            callback.onResult(ErrorCode.FAILED, null, null);
                        }

                    }
            }
            
        });

    }

    /**
     * Finds the conversation for a message's partner jid. The result is null for a null message,
     * for an empty partner jid, or when no row exists.
     */
    public CTConversationInfo getConversationByMessage(CTChatMessage message, boolean isAppendMessageInfo) {
        if (message == null) {
            LogUtils.d("message is null");
            return null;
        }
        CTConversationInfo conversationInfo = null;
        String partnerJId = message.getPartnerJId();
        if (!TextUtils.isEmpty(partnerJId)) {
            conversationInfo = queryConversationFromDB(partnerJId);
            // `appendMessageInfo` may receive null here; it catches and logs the resulting
            // exception, so the caller still gets null back.
            if (isAppendMessageInfo) {
                appendMessageInfo(conversationInfo);
            }
        }
        return conversationInfo;
    }
    
    
    /**
     * Deletion is server-first: local data is removed only when the blocking remote delete
     * succeeds. An exception is logged and the callback is not invoked.
     */
    public void deleteConversation(String partner, CTChatResultCallBack callback) {
        try {
            // Read before anything is deleted, because its type and ids choose which message
            // tables to clear.
            CTConversationInfo  conversationInfo = getInstance().queryConversationFromDB(partner);
            
            // Blocks the calling thread on the network request, so this method should not run on a
            // thread that must stay responsive.
            boolean ret = getInstance().delRemoteConversationFromNetSync(partner);
            
            // After the server agrees, group conversations clear their group messages and group
            // row, and chat conversations clear their user messages. The conversation row itself
            // is removed last.
            if (ret == true) {
                //移除消息
                if (conversationInfo != null && CONVERATION_TYPE_GROUP_CHAT.equals(conversationInfo.getType())) {
                    //移除纯净群消息表
                    GroupMessageRecord.deleteGroupMessageRecord(CommonUtil.getContext(), conversationInfo.getOwnerId(), conversationInfo.getPartnerId());
                    //移除纯净群表
                    GroupRecord.deleteGroupInfo(CommonUtil.getContext(), conversationInfo.getPartnerId());
                } else if (conversationInfo != null && CONVERATION_TYPE_CHAT.equals(conversationInfo.getType())) {
                    //移除普通消息表
                	UserMessageRecord.deleteMessageRecord(CommonUtil.getContext(), conversationInfo.getOwnerId(), conversationInfo.getPartnerId());
                }
                //从本地数据库删除会话
                boolean delRet =  getInstance().reqDelRemoteConversationFromDB(partner);
                // The reported result reflects only the local conversation-row delete; the
                // message-table deletes above return nothing that is checked here.
                if (delRet == true) {
                    if (callback != null ){
                        callback.onResult(ErrorCode.SUCCESS, null, null);
                    }
                }  else {
                    if (callback != null ){
                        callback.onResult(ErrorCode.FAILED, null, null);
                    }
                }
            } else {
                // A failed server delete leaves every local table untouched; unlike the branches
                // above, `callback` is dereferenced here without a null check.
                callback.onResult(ErrorCode.FAILED, null, null);
            }
        } catch (Exception e) {
            LogUtils.e("deleteConversation error; message = " + e.getMessage());
            CTChatLogWriteUtil.logExceptionMessage(e, "deleteConversation");
        }
    }

    /**
     * Same lookup as `getConversationByMessage` but from a partner id directly; with no null
     * guard, a missing row reaches `appendMessageInfo` as null.
     */
    public CTConversationInfo getConversationByPartnerId(String partnerId, boolean isAppendMessageInfo) {
        CTConversationInfo conversationInfo = queryConversationFromDB(partnerId);
        if (isAppendMessageInfo) {
            appendMessageInfo(conversationInfo);
        }
        return conversationInfo;
    }
    
    /**
     * Delivers the list to either a cross-process callback list or an in-process observer,
     * depending on the runtime type of `obj`; any other object is ignored.
     */
    public void notifyConversationObserver(Object obj, List<CTConversationInfo> conversationInfos) {
        // A null target or an empty list returns before any broadcast starts, so `beginBroadcast`
        // never runs without a matching `finishBroadcast`.
        if (obj == null || conversationInfos == null || conversationInfos.size() <= 0) {
            return;
        }
        if (obj instanceof RemoteCallbackList) {
            RemoteCallbackList remoteConversationObserverList = (RemoteCallbackList<IConversationObserver>) obj;
            try {
                // `beginBroadcast` must be paired with `finishBroadcast`. Even the early return
                // below passes through the finally block, which ends the broadcast.
                int remoteConversationObserverListSize = remoteConversationObserverList.beginBroadcast();

                if (conversationInfos == null || conversationInfos.size() == 0) {
                    return;
                }

                // Loops over the count returned by `beginBroadcast`, indexing with
                // `getBroadcastItem`.
                for (int i = 0; i < remoteConversationObserverListSize; i++) {
                    IConversationObserver tempConversationObserver = (IConversationObserver) remoteConversationObserverList.getBroadcastItem(i);
                    if (tempConversationObserver != null) {
                        try {
                            tempConversationObserver.notifyConversationList(conversationInfos);
                        } catch (RemoteException e) {
                            // Per-observer errors are caught inside the loop, so one failing
                            // remote observer does not stop delivery to the rest.
                            LogUtils.e("processPacket RemoteException");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();

            } finally {
                // Always ends the broadcast, including after an `IllegalArgumentException` from
                // `beginBroadcast` or the loop.
                if (remoteConversationObserverList != null) {
                    remoteConversationObserverList.finishBroadcast();
                }
            }
        } else if  (obj instanceof CTChatClient.ConversationObserver) {
            // An in-process observer is called directly on the current thread, and any exception
            // it throws is logged.
            CTChatClient.ConversationObserver conversatoinObserver = (CTChatClient.ConversationObserver)obj;
            try {
                conversatoinObserver.notifyConversationList(conversationInfos);
            } catch (Exception ex) {
                LogUtils.e("notifyConversationObserver error; message = " + ex.getMessage());
            }
        }
    }

}
