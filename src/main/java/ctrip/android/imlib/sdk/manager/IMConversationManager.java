/*
 * Manages chat conversations and their messages on top of local database stores and HTTP requests,
 * and fans conversation events out to registered listeners. Writes such as deleting or saving a
 * message, marking messages read or deleting a conversation change the local stores, either at
 * once or after a server reply, and then post an IMConversationEvent on the event bus. The
 * singleton subscribes to that same event in onEvent and forwards it to listeners held in a static
 * map, keyed by conversation id or by fixed keys. Reads of latest and history messages come from
 * the local store and fall back to a sync through IMConversationSyncManager when messages are
 * missing or flagged as needing sync. doOnStart must run before events arrive, and many entry
 * points also need the SDK initialised and a user logged in.
 */
package ctrip.android.imlib.sdk.manager;

import android.text.TextUtils;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.config.IMUrlConfig;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.constant.MessagePlayStatus;
import ctrip.android.imlib.sdk.constant.MessageReceivedStatus;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.constant.MessageStatus;
import ctrip.android.imlib.sdk.constant.MessageType;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.conversation.IMConversationSyncManager;
import ctrip.android.imlib.sdk.db.entity.Message;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatThreadDbStore;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.event.IMConversationEvent;
import ctrip.android.imlib.sdk.listener.IMConversationManagerListener;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMThreadInfo;
import ctrip.android.imlib.sdk.msg.MessageBuilderException;
import ctrip.android.imlib.sdk.search.IMMsgIndexRecord;
import ctrip.android.imlib.sdk.ubt.CTChatLogWriteUtil;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ChatDateUtil;
import ctrip.android.imlib.sdk.utils.IMLibUtil;
import ctrip.android.imlib.sdk.utils.LogUtils;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.imlib.sdk.utils.XmppUtil;
import ctrip.foundation.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 会话管理类，获取消息，插入消息，获取最近联系人，删除/免打扰联系人，消息置为已读，获取未读消息数
 */

public class IMConversationManager extends IMManager implements IMConversationService {

    /**
     * Log tag passed to LogUtils in the history-loading paths, so those traces can be filtered
     * together.
     */
    public static final String TAG = "IMConversationManager";

    // 单例对象
    private static IMConversationManager inst = new IMConversationManager();

    /**
     * Listeners keyed either by a conversation id or by one of the fixed keys "default_key",
     * "chat_list_key" and "chat_tab_list_key". Each key holds at most one listener, so adding
     * another under the same key replaces the first. The map is static, so it is shared by all
     * code that reaches it, not held per instance.
     */
    private static Map<String, IMConversationManagerListener> imConversationManagerListenerMap;

    public static IMConversationManager instance() {
        return inst;
    }

    /**
     * Instance logger used for the debug traces around event posting and local saves.
     */
    private CTChatLogger logger = CTChatLogger.getLogger(IMConversationManager.class);

    /**
     * Registers this object with the event bus so onEvent starts receiving conversation events,
     * then puts a new empty listener map in place. Because the map is replaced rather than reused,
     * any listener added before this call is dropped and must be added again afterwards.
     */
    @Override
    public void doOnStart() {
        CTIMHelperHolder.getEventBusHelper().register(this);
        imConversationManagerListenerMap = new HashMap<>();
    }

    /**
     * Undoes doOnStart by leaving the event bus and emptying the listener map. The map object
     * itself is kept, so addConversationListener after a reset writes into the same instance.
     */
    @Override
    public void reset() {
        CTIMHelperHolder.getEventBusHelper().unregister(this);
        if (imConversationManagerListenerMap != null) {
            imConversationManagerListenerMap.clear();
        }
    }

    /**
     * Receives every IMConversationEvent posted on the bus, including the ones this class posts
     * from its trigger methods, and forwards it to registered listeners. For each event type the
     * listener keyed by the event's conversation id is called first, then the fixed-key listeners
     * in a set order: default, chat list, chat tab list. A listener registered under several keys
     * is called once per key.
     */
    @Subscribe
    public void onEvent(IMConversationEvent imConversationEvent) {
        // The event's list is copied into a CopyOnWriteArrayList, so each listener gets a snapshot
        // that does not change if the event's own list is modified later. A null list stays null
        // and is passed on as null.
        List<IMConversation> conversionList = imConversationEvent.getConversationList();
        CopyOnWriteArrayList<IMConversation> conversationList = null;
        if (conversionList != null) {
            conversationList = new CopyOnWriteArrayList<IMConversation>(conversionList);
        }

        String conversationId = imConversationEvent.getConversationId();
        switch (imConversationEvent.getEvent()) {
            // A change reaches the per-conversation listener only when the event carries a
            // conversation id, which triggerConversationChangeEvent sets only for a single-item
            // list; the fixed-key listeners receive every change.
            case EVENT_CONVERSATION_CHANGE:
                if (imConversationManagerListenerMap.containsKey(conversationId)) {
                    imConversationManagerListenerMap.get(conversationId).onConversationChanged(conversationList);
                }
                if (imConversationManagerListenerMap.containsKey("default_key")) {
                    imConversationManagerListenerMap.get("default_key").onConversationChanged(conversationList);
                }
                if (imConversationManagerListenerMap.containsKey("chat_list_key")) {
                    logger.d("onConversationChanged listner CHAT_LIST_LISTENER_KEY");
                    imConversationManagerListenerMap.get("chat_list_key").onConversationChanged(conversationList);
                }

                if (imConversationManagerListenerMap.containsKey("chat_tab_list_key")) {
                    logger.d("onConversationChanged listner CHAT_TAB_LIST_LISTENER_KEY");
                    imConversationManagerListenerMap.get("chat_tab_list_key").onConversationChanged(conversationList);
                }

                break;
            // Removal events pass the conversation id and the error code from the trigger, so
            // listeners can tell a successful delete from a failed one.
            case EVENT_CONVERSATION_REMOVE:
                if (imConversationManagerListenerMap.containsKey(conversationId)) {
                    imConversationManagerListenerMap.get(conversationId).onConversationRemove(conversationId, imConversationEvent.getErrorCode());
                }
                if (imConversationManagerListenerMap.containsKey("default_key")) {
                    imConversationManagerListenerMap.get("default_key").onConversationRemove(conversationId, imConversationEvent.getErrorCode());
                }

                if (imConversationManagerListenerMap.containsKey("chat_list_key")) {
                    logger.d("onConversationRemove listner CHAT_LIST_LISTENER_KEY");
                    imConversationManagerListenerMap.get("chat_list_key").onConversationRemove(conversationId, imConversationEvent.getErrorCode());
                }

                if (imConversationManagerListenerMap.containsKey("chat_tab_list_key")) {
                    logger.d("onConversationRemove listner CHAT_TAB_LIST_LISTENER_KEY");
                    imConversationManagerListenerMap.get("chat_tab_list_key").onConversationRemove(conversationId, imConversationEvent.getErrorCode());
                }

                break;
            // Sync status is global rather than per conversation, so only the three fixed-key
            // listeners are told; a listener stored under a conversation id never receives sync
            // events.
            case EVENT_CONVERSATION_SYNC:
                // The event carries an error code instead of a flag, so success is rebuilt here:
                // triggerConversationSyncEvent maps true to SUCCESS and false to FAILED, and this
                // line turns that back into true or false.
                boolean success = (imConversationEvent.getErrorCode() == IMResultCallBack.ErrorCode.SUCCESS);
                if (imConversationManagerListenerMap.containsKey("default_key")) {
                    imConversationManagerListenerMap
                            .get("default_key").onConversationSyncStatusChange(
                            imConversationEvent.getSyncStatus(), success);
                }
                if (imConversationManagerListenerMap.containsKey("chat_list_key")) {
                    logger.d("onConversationSyncStatusChange listner CHAT_LIST_LISTENER_KEY");
                    imConversationManagerListenerMap.get("chat_list_key").onConversationSyncStatusChange(
                            imConversationEvent.getSyncStatus(), success);
                }
                if (imConversationManagerListenerMap.containsKey("chat_tab_list_key")) {
                    logger.d("onConversationSyncStatusChange listner CHAT_TAB_LIST_LISTENER_KEY");
                    imConversationManagerListenerMap.get("chat_tab_list_key").onConversationSyncStatusChange(
                            imConversationEvent.getSyncStatus(), success);
                }
                break;
            default:
                break;
        }

        // Runs after dispatch. When no listener is registered at all, a developer trace is logged,
        // so events that reached no interface show up in the logs.
        if (imConversationManagerListenerMap == null || imConversationManagerListenerMap.size() <= 0) {
            Map extInfo = new HashMap<>();
            extInfo.put("optType", "notify ui thread");
            extInfo.put("errorInfo", "empty conversation delegate ");
            IMActionLogUtil.logDevTrace(
                    "im_native_abnormalinfo", extInfo);
        }
    }

    /**
     * Posts a removal event for one conversation. An empty or null id posts nothing, so listeners
     * are never told about a removal without an id.
     */
    public void triggerConversationRemoveEvent(String conversationId, IMResultCallBack.ErrorCode errorCode) {
        if (!TextUtils.isEmpty(conversationId)) {
            IMConversationEvent imConversationEvent = new IMConversationEvent(IMConversationEvent.Event.EVENT_CONVERSATION_REMOVE);
            imConversationEvent.setConversationId(conversationId);
            imConversationEvent.setErrorCode(errorCode);
            CTIMHelperHolder.getEventBusHelper().post(imConversationEvent);
            logger.d("post triggerConversationRemoveEvent!!!");
        }
    }

    /**
     * Posts a change event for the given conversations. A null or empty list posts nothing.
     */
    public void triggerConversationChangeEvent(List<IMConversation> conversationList) {
        if (conversationList == null || conversationList.size() == 0) {
            return;
        }

        IMConversationEvent imConversationEvent = new IMConversationEvent(IMConversationEvent.Event.EVENT_CONVERSATION_CHANGE);
        imConversationEvent.setConversationList(conversationList);
        // For exactly one conversation, its partner id becomes the event's conversation id, which
        // lets onEvent reach the listener registered under that id. A single null element cancels
        // the event entirely. With two or more items no id is set here, so only the fixed-key
        // listeners see the change.
        if (conversationList.size() == 1) {
            IMConversation conversation = conversationList.get(0);
            if (conversation == null) {
                imConversationEvent = null;
            } else {
                imConversationEvent.setConversationId(conversation.getPartnerId());
            }
        }

        if (imConversationEvent != null) {
            CTIMHelperHolder.getEventBusHelper().post(imConversationEvent);
            logger.d("post triggerConversationChangeEvent!!!");
        }
    }

    /**
     * Posts a sync status change, turning the success flag into an error code that onEvent later
     * turns back into a boolean.
     */
    public void triggerConversationSyncEvent(int status, boolean success) {
        IMConversationEvent imConversationEvent = new IMConversationEvent(IMConversationEvent.Event.EVENT_CONVERSATION_SYNC);
        imConversationEvent.setSyncStatus(status);
        imConversationEvent.setErrorCode(success ? IMResultCallBack.ErrorCode.SUCCESS
                : IMResultCallBack.ErrorCode.FAILED);
        CTIMHelperHolder.getEventBusHelper().post(imConversationEvent);
        logger.d("post triggerConversationSyncEvent!!! && status = " + status);
    }

    /**
     * Delegates to the sync manager, which owns the current sync state.
     */
    @Override
    public int getSyncStatus() {
        return IMConversationSyncManager.instance().getSyncStatus();
    }

    /**
     * Deletes one message locally and, when it has a server id, asks the server to delete it too,
     * then posts a change event for its conversation. It returns false for a null message or when
     * the SDK is not initialised or no user is logged in; otherwise it returns the result of the
     * local delete.
     */
    @Override
    public boolean deleteMessage(IMMessage chatMessage) {
        boolean isDeleted = false;
        if (chatMessage == null) {
            LogUtils.w("deleteMessage chatmessage is null");
            return isDeleted;
        }

        if (!IMSDK.isInited() || !IMLoginManager.instance().isLogined()) {
            LogUtils.w("not init or not login");
            return isDeleted;
        }

        String messageId = chatMessage.getMessageId();
        String messageLocalId = chatMessage.getLocalId();
        // The type string sent to the server defaults to "groupchat" and becomes "chat" only for
        // ConversationType.CHAT, so any other conversation type is sent as "groupchat".
        String conversationType = "groupchat";
        if (chatMessage.getConversationType() == ConversationType.GROUP_CHAT) {
            conversationType = "groupchat";
        } else if (chatMessage.getConversationType() == ConversationType.CHAT) {
            conversationType = "chat";
        }
        // A message id of "-1", or an empty one, means the message has no server id yet, for
        // example one saved locally with local id only. Such a message is deleted by local id and
        // no server request is made, since the server has no record to remove.
        if (!TextUtils.isEmpty(messageId) && !("-1").equalsIgnoreCase(messageId)) {
            isDeleted = CTChatMessageDbStore.instance().deleteMessageWithMessageId(chatMessage, messageId);
            deleteMessage(messageId, conversationType);
        } else {
            isDeleted = CTChatMessageDbStore.instance().deleteMessageWithLocalId(messageLocalId);
        }

        // The conversation is looked up by the message's partner id after the delete, so the
        // change event carries the conversation as it stands once the message is gone. If no
        // conversation row exists, no event is posted.
        IMConversation conversation = CTChatConversationDbStore.instance().conversationForId(chatMessage.getPartnerJId());
        if (conversation != null) {
            ArrayList<IMConversation> conversations = new ArrayList<IMConversation>();
            conversations.add(conversation);
            triggerConversationChangeEvent(conversations);
        }

        return isDeleted;
    }

    /**
     * Sends the server-side delete for a message id and conversation type. The call returns right
     * away and the local result in deleteMessage does not wait for or depend on the server reply.
     */
    private static void deleteMessage(String messageId, String type) {
        String url = IMUrlConfig.getDeleteMessageUrl();
        HashMap<String, Object> params = new HashMap<>();
        params.put("msgId", messageId);
        params.put("type", type);
        IMResultCallBack requestListener = new IMResultCallBack<JSONObject>() {

            @Override
            public void onResult(
                    ErrorCode errorCode, JSONObject jsonObject, Exception exception) {
                handleResult(errorCode, jsonObject, exception);
            }

            public void handleResult(ErrorCode errorCode,
                                     JSONObject jsonObject, Exception exception) {
                if (errorCode == ErrorCode.SUCCESS) {
                }
            }
        };
        IMHttpClientManager.instance().asyncPostRequest(url, params, requestListener, 15000);
    }

    /**
     * True when the conversation still has an unread message that mentions the current user; the
     * answer comes straight from the message store.
     */
    @Override
    public boolean hasUnReadAtMeMessageInConversation(String conversationId) {
        return CTChatMessageDbStore.instance().containUnreadAtMessageToMeForConversation(conversationId);
    }

    /**
     * Maps a voice play status onto the stored message status and writes it for the given message
     * id. PLAY becomes PLAYED, while UNPLAY, PLAYING and a null status all map to NORMAL, so a
     * message being played is stored as not yet played until play finishes.
     */
    @Override
    public boolean updateMessageLocalExtStatusInConversation(String conversationId, IMMessage chatMessage, MessagePlayStatus playStatus) {
        MessageStatus messageStatus = MessageStatus.NORMAL;
        if (playStatus == MessagePlayStatus.UNPLAY) {
            messageStatus = MessageStatus.NORMAL;
        } else if (playStatus == MessagePlayStatus.PLAY) {
            messageStatus = MessageStatus.PLAYED;
        } else if (playStatus == MessagePlayStatus.PLAYING) {
            messageStatus = MessageStatus.NORMAL;
        }

        return CTChatMessageDbStore.instance().updateMesssageExtendStatusForConversationAndMsgId(conversationId, chatMessage.getMessageId(), messageStatus.getValue());
    }

    /**
     * Writes the message's extended fields back to the store; what is changed is decided inside
     * the store call from the message passed in.
     */
    public boolean updateMsgLocalExtLikeStatusInConversation(IMMessage chatMessage) {
        return CTChatMessageDbStore.instance().updateMsgExtendForConversationAndMsgId(chatMessage);
    }


    /**
     * Looks up a message by its server id in the local store only, with no network fallback.
     */
    public IMMessage searchLocalMsgById(String messageId) {
        return CTChatMessageDbStore.instance().messageForId(messageId);
    }

    /**
     * Returns up to count messages of a conversation from the local store. With no anchor message
     * it returns the latest ones. With an anchor it returns messages older than the anchor's
     * timestamp, which is how paging backwards works. It returns null when the SDK is not ready,
     * no user is logged in, or the anchor's timestamp is negative.
     */
    @Override
    public List<IMMessage> messagesInConversation(String conversationId, IMMessage message, int count) {
        if (!IMSDK.isInited() || !IMLoginManager.instance().isLogined()) {
            return null;
        }

        List<IMMessage> messages = null;
        if (message != null) {
            long timeStamp = IMLibUtil.messageTimeStamp(message);
            if (timeStamp >= 0) {
                messages = CTChatMessageDbStore.instance().messagesBeforeTimestampForConversationAndLimit(conversationId, count, timeStamp);
            }
        } else {
            messages = CTChatMessageDbStore.instance().latestMessagesForConversationAndLimit(conversationId, count);
        }
        return messages;
    }

    /**
     * Finds the thread of a conversation's newest local message and resolves its details. An empty
     * conversation id reports EXCEPTION. A conversation with no messages, or whose newest message
     * has no thread id, reports FAILED. Otherwise the work is handed to fetchThreadInfo.
     */
    @Override
    public void latestMessageThreadInfoInConversation(String conversationId, final IMResultCallBack<IMThreadInfo> callBack) {
        if (TextUtils.isEmpty(conversationId)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, null);
            }
            return;
        }

        IMMessage message = CTChatMessageDbStore.instance().latestMessageForConversation(conversationId);
        if (message == null || TextUtils.isEmpty(message.getThreadId())) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
            }
            return;
        }

        fetchThreadInfo(message.getThreadId(), callBack);
    }

    /**
     * Resolves thread details cache-first. A thread already in the local thread table is returned
     * at once with SUCCESS and no request. Otherwise it is requested from the server, which also
     * stores it, so a second call for the same id is answered locally.
     */
    @Override
    public void fetchThreadInfo(String threadId, final IMResultCallBack<IMThreadInfo> callBack) {
        if (TextUtils.isEmpty(threadId)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, null);
            }
            return;
        }

        IMThreadInfo threadInfo = CTChatThreadDbStore.instance().threadForId(threadId);
        if (threadInfo != null) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, threadInfo, null);
            }
            return;
        }

        requestMessageThreadInfo(threadId, callBack);
    }

    /**
     * Requests one thread's details by id. On success it builds an IMThreadInfo from the "thread"
     * object, reports it to the caller, and then inserts it into the thread table. A reply without
     * a "thread" key reports FAILED. A failed request reports FAILED with the HTTP error's message
     * wrapped in a MessageBuilderException, or an empty message when there was no exception.
     */
    private static void requestMessageThreadInfo(final String threadId, final IMResultCallBack<IMThreadInfo> callBack) {

        String url = IMUrlConfig.getThreadInfoUrl();
        HashMap<String, Object> params = new HashMap<>();
        params.put("threadId", threadId);

        IMResultCallBack requestListener = new IMResultCallBack<JSONObject>() {

            @Override
            public void onResult(ErrorCode errorCode, JSONObject jsonObject, Exception exception) {
                handleResult(errorCode, jsonObject, exception);
            }

            public void handleResult(ErrorCode errorCode, JSONObject jsonObject, Exception exception) {
                if (errorCode == ErrorCode.SUCCESS && jsonObject != null) {
                    if (!jsonObject.has("thread")) {
                        if (callBack != null) {
                            callBack.onResult(ErrorCode.FAILED, null, null);
                        }
                        return;
                    }
                    JSONObject threadJsonObject = jsonObject.optJSONObject("thread");
                    IMThreadInfo threadInfo = new IMThreadInfo();
                    // The thread id is taken from the request and not from the reply, so the
                    // stored record is always keyed by the id that was asked for.
                    threadInfo.setThreadId(threadId);
                    threadInfo.setSubject(threadJsonObject.optString("subject", ""));
                    threadInfo.setNativeLink(threadJsonObject.optString("nativeLink", ""));
                    threadInfo.setH5Link(threadJsonObject.optString("h5Link", ""));
                    // The reply key is read as "hybirdLink", spelled exactly as the server sends
                    // it; changing the spelling here would leave the hybrid link empty.
                    threadInfo.setHybridLink(threadJsonObject.optString("hybirdLink", ""));
                    threadInfo.setExtend(threadJsonObject.optString("extPropertys", ""));

                    if (callBack != null) {
                        callBack.onResult(ErrorCode.SUCCESS, threadInfo, null);
                    }

                    // The caller is told before the insert runs, so code inside the callback that
                    // reads the thread table straight away may not yet find this thread.
                    CTChatThreadDbStore.instance().insertThread(threadInfo);
                } else {
                    if (callBack != null) {
                        callBack.onResult(ErrorCode.FAILED, null, new MessageBuilderException(exception == null ? "" : exception.getMessage()));
                    }
                }
            }
        };
        IMHttpClientManager.instance().asyncPostRequest(url, params, requestListener, 15000);
    }


    /**
     * Counts unread messages in one conversation using the local store only.
     */
    @Override
    public int unReadMessageCountInConversation(String conversationId) {
        return CTChatMessageDbStore.instance().unReadCountMessageForConversation(conversationId);
    }


    /**
     * Marks every local message of a conversation as read. It reports EXCEPTION when the SDK is
     * not ready or the id is empty, and FAILED when no conversation with a partner id exists for
     * that id. When onlyNotifyDB is true and the update succeeds, the conversation is read again
     * from the store and posted as a change so list screens refresh their unread counts.
     */
    @Override
    public void markLocalMessagesReadInConversation(final String conversationId, final IMResultCallBack callBack, boolean onlyNotifyDB) {
        if (!IMSDK.isInited() || !IMLoginManager.instance().isLogined()) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, new MessageBuilderException("user info is null,please login"));
            }
            return;
        }

        if (TextUtils.isEmpty(conversationId)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, new MessageBuilderException("partnerId is null"));
            }
            return;
        }

        // The conversation is read with notify false, which serves only as an existence check
        // before anything is written.
        IMConversation conversation = CTChatConversationDbStore.instance().conversationInfo(
                conversationId, false);
        if (conversation == null || TextUtils.isEmpty(conversation.getPartnerId())) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
            }
            return;
        }

        boolean result = CTChatMessageDbStore.instance().updateAllMessageReadedForConversation(conversationId);
        if (result && onlyNotifyDB) {
            IMConversation databaseConver = CTChatConversationDbStore.instance().conversationInfo(conversationId, true);
            ArrayList<IMConversation> conversations = new ArrayList<IMConversation>();
            conversations.add(databaseConver);
            triggerConversationChangeEvent(conversations);
        }

    }

    /**
     * Marks every stored message in every conversation as read in a single store call and reports
     * SUCCESS or FAILED from that call's result. Unlike the per-conversation variant it posts no
     * change event.
     */
    @Override
    public void markAllLocalMsgRead(IMResultCallBack callBack){

        if (!IMSDK.isInited() || !IMLoginManager.instance().isLogined()) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, new MessageBuilderException("user info is null,please login"));
            }
            return;
        }
        boolean result = CTChatMessageDbStore.instance().updateAllMessageRead();
        if(result){
            if(callBack!=null){
                callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, null, null);
            }
        } else {
            if(callBack!=null){
                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
            }
        }
    }

    /**
     * Tells the server that the conversation has been read up to its newest local message. FAILED
     * is reported when no conversation with a partner id exists. When the newest message has no
     * server id, for example it has not been sent yet, no request is made at all.
     */
    @Override
    public void sendReadReceiptRequest(final String partnerId, final IMResultCallBack callBack) {
        IMConversation conversation = CTChatConversationDbStore.instance().conversationInfo(partnerId, false);
        if (conversation == null || TextUtils.isEmpty(conversation.getPartnerId())) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
            }
            return;
        }

        String msgId = null;
        IMMessage latestMsg = CTChatMessageDbStore.instance().latestMessageForConversation(partnerId);
        if (latestMsg != null) {
            msgId = latestMsg.getMessageId();
        }

        if (!TextUtils.isEmpty(msgId)) {
            String url = IMUrlConfig.getAdviceOfReadUrl();

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("partnerJid", partnerId);
            params.put("msgId", msgId);
            // The conversation's own type string is sent, so the server can tell single chats from
            // group chats when it records the read position.
            params.put("type", conversation.getType());

            IMResultCallBack requestListener = new IMResultCallBack<JSONObject>() {

                @Override
                public void onResult(
                        ErrorCode errorCode, JSONObject jsonObject, Exception exception) {
                    handleResult(errorCode, jsonObject, exception);
                }

                public void handleResult(ErrorCode errorCode,
                                         JSONObject jsonObject, Exception exception) {
                    // Only the error code is passed on; the server's JSON body is not forwarded to
                    // the caller.
                    if (errorCode == ErrorCode.SUCCESS) {
                        if (callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, null, null);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
                        }
                    }
                }
            };
            IMHttpClientManager.instance().asyncPostRequest(url, params, requestListener, 15000);
        }

    }

    /**
     * Stores a message on the send worker thread, so the caller returns at once and all store work
     * happens off the calling thread. After inserting, the message is read back by local id to
     * confirm the write. On success the conversation's last-message time is set to the message's
     * sent time and, if triggerChange is set, a change event is posted for the conversation.
     */
    @Override
    public void saveMessageToLocal(final IMMessage message, final IMResultCallBack callBack, final boolean triggerChange) {
        final long startTime = System.currentTimeMillis();
        ThreadUtils.sendMsgWork(new Runnable() {
            @Override
            public void run() {
                CTChatMessageDbStore.instance().insertMessage(message, false);

                // The read-back by local id is what decides success, rather than a return value
                // from insertMessage.
                IMMessage messageDb = CTChatMessageDbStore.instance().messageForLocalId(message.getLocalId());
                if (messageDb != null) {
                    IMConversation conversationDb = CTChatConversationDbStore.instance().conversationInfo(message.getPartnerJId(), false);
                    // The last-message time is only updated for a conversation that already
                    // exists; no conversation row is created here.
                    if (conversationDb != null) {
                        // The store keeps the time as a string, so the long sent time is joined to
                        // an empty string to convert it.
                        CTChatConversationDbStore.instance().updateLastMsgAtForConversationId(message.getPartnerJId(), "" + message.getSentTime());
                    }

                    if (triggerChange) {
                        IMConversation databaseConver = CTChatConversationDbStore.instance().conversationInfo(message.getPartnerJId(), true);
                        ArrayList<IMConversation> conversations = new ArrayList<IMConversation>();
                        conversations.add(databaseConver);
                        IMConversationManager.instance().triggerConversationChangeEvent(conversations);
                    }
                    logger.d("saveMessageToLocal success");
                } else {
                    CTChatLogWriteUtil.logSDKApiPerformance("saveMessageToLocal", startTime, 0);
                    message.setSendStatus(MessageSendStatus.ERROR);
                    if (callBack != null) {
                        callBack.onResult(IMResultCallBack.ErrorCode.FAILED, message, null);
                    }
                    logger.d("saveMessageToLocal failed");
                }
            }
        });
    }

    /**
     * Returns up to count of a conversation's newest messages. If the conversation has no local
     * message at all, a server sync runs first and the messages are then read from the store;
     * otherwise the store is read directly with no network call. It reports EXCEPTION when the SDK
     * is not ready, no user is logged in, or the id is empty.
     */
    @Override
    public void latestMessagesInConversation(final String conversationId, final int count, final IMResultCallBack<List<IMMessage>> callBack) {
        if (!IMSDK.isInited() || !IMLoginManager.instance().isLogined()) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, new MessageBuilderException("user info is null,please login"));
            }

            return;
        }

        if (TextUtils.isEmpty(conversationId)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, new MessageBuilderException("partnerId is null"));
            }
            return;
        }

        IMMessage latestMessage = CTChatMessageDbStore.instance().latestMessageForConversation(conversationId);
        if (latestMessage == null) {
            // Zero for both message ids asks the sync manager for the newest messages without a
            // bounding id. The callback ignores the list the sync returns and reads from the store
            // again, so the caller always gets the stored, limited view.
            IMConversationSyncManager.syncLatestMessagesForOneConversation(conversationId, 0, 0, new IMResultCallBack<List<IMMessage>>() {

                @Override
                public void onResult(ErrorCode errorCode,
                                     List<IMMessage> message, Exception exception) {
                    handleResult(errorCode, message, exception);
                }

                public void handleResult(ErrorCode errorCode,
                                         List<IMMessage> message, Exception exception) {
                    if (errorCode == ErrorCode.SUCCESS) {
                        List<IMMessage> latestMessages = CTChatMessageDbStore.instance().
                                latestMessagesForConversationAndLimit(conversationId, count);
                        if (callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, latestMessages, null);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
                        }
                    }
                }
            }, true);
        } else {

            LogUtil.e("imkit originMessages db query in ");
            List<IMMessage> originMessages = CTChatMessageDbStore.instance().latestMessagesForConversationAndLimit(conversationId, count);
            LogUtil.e("imkit originMessages db query out & size = " + (originMessages != null ? originMessages.size() : 0));
            
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, originMessages, null);
            }
        }
    }

    /**
     * Always syncs from the server before answering, even when messages exist locally, starting
     * from the conversation's recorded msgIdSyncAt. An unknown conversation reports FAILED without
     * syncing; the SDK and id checks match latestMessagesInConversation.
     */
    @Override
    public void fetchLatestMessagesInConversation(final String conversationId, final int count, final IMResultCallBack<List<IMMessage>> callBack) {
        if (!IMSDK.isInited() || !IMLoginManager.instance().isLogined()) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, new MessageBuilderException("user info is null,please login"));
            }

            return;
        }

        if (TextUtils.isEmpty(conversationId)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, new MessageBuilderException("partnerId is null"));
            }
            return;
        }

        IMConversation conversation = CTChatConversationDbStore.instance().conversationInfo(conversationId, false);
        if (conversation != null) {
            String msgId = conversation.getMsgIdSyncAt();
            // A missing sync position is treated as "0". For example, a conversation that has
            // never been synced passes 0 to the sync, while one with msgIdSyncAt "1200" passes
            // 1200 as the starting id.
            if (TextUtils.isEmpty(msgId)) {
                msgId = "0";
            }
            // The sync is keyed by the stored conversation's partner id, while the store read
            // after it uses the id passed in.
            IMConversationSyncManager.syncLatestMessagesForOneConversation(conversation.getPartnerId(), Long.valueOf(msgId), 0, new IMResultCallBack<List<IMMessage>>() {

                @Override
                public void onResult(ErrorCode errorCode,
                                     List<IMMessage> message, Exception exception) {
                    handleResult(errorCode, message, exception);
                }

                public void handleResult(ErrorCode errorCode,
                                         List<IMMessage> message, Exception exception) {
                    if (errorCode == ErrorCode.SUCCESS) {
                        List<IMMessage> latestMessages = CTChatMessageDbStore.instance().
                                latestMessagesForConversationAndLimit(conversationId, count);
                        if (callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, latestMessages, null);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
                        }
                    }
                }
            }, true);
        } else {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
            }
        }
    }

    /**
     * Checks for any message by asking fetchHistoryMessagesInConversation for one message with no
     * anchor, which goes through fetchLatestMessagesInConversation and therefore a server sync.
     * The answer is always reported as SUCCESS: true when at least one message comes back, and
     * false when none does, including when the fetch failed.
     */
    @Override
    public void hasMessagesInConversation(final String partnerId, final IMResultCallBack<Boolean> callBack) {
        fetchHistoryMessagesInConversation(partnerId, null, 1, new IMResultCallBack<List<IMMessage>>() {
            @Override
            public void onResult(ErrorCode errorCode, List<IMMessage> chatMessages, Exception exception) {
                handleResult(errorCode, chatMessages, exception);
            }

            public void handleResult(ErrorCode errorCode,
                                     List<IMMessage> chatMessages, Exception exception) {
                if (chatMessages != null && chatMessages.size() > 0) {
                    if (callBack != null) {
                        callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, true, null);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, false, null);
                    }
                }
            }
        });
    }

    /**
     * Loads one page of messages older than originMessage, filling gaps from the server first. A
     * message flagged with needSync 1 was skipped during an earlier sync, so the range next to it
     * is synced before the store is read. With a null anchor the call becomes a latest-messages
     * fetch with limit as the count. The checks for SDK state, login and an empty partner id
     * report EXCEPTION as in the other fetch methods.
     */
    @Override
    public void fetchHistoryMessagesInConversation(final String partnerId,
                                                   final IMMessage originMessage, final int limit,
                                                   final IMResultCallBack<List<IMMessage>> callBack) {
        if (!IMSDK.isInited() || !IMLoginManager.instance().isLogined()) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, new MessageBuilderException("user info is null,please login"));
            }

            return;
        }

        if (TextUtils.isEmpty(partnerId)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, new MessageBuilderException("partnerId is null"));
            }
            return;
        }

        if (originMessage == null) {
            LogUtils.d(TAG, "loadMoreChatMessages fetchHistoryMessagesInConversation, empty message");
            fetchLatestMessagesInConversation(partnerId, limit, callBack);
            return;
        }

        // The anchor's timestamp is captured here because every branch finally reads messages
        // older than this time, whichever branch runs.
        final long originTime = IMLibUtil.messageTimeStamp(originMessage);
        String msgId = originMessage.getMessageId();
        LogUtils.d(TAG, "loadMoreChatMessages fetchHistoryMessagesInConversation, taget messageId = " + msgId);
        // Fetches the one stored entity right before the anchor id, to see whether a skipped
        // message sits just below the anchor.
        List<Message> entities = CTChatMessageDbStore.instance().messageEntitiesBeforeMessageIdForConversationAndLimit(partnerId, 1, msgId);

        Message lessMessage = null;
        if (entities != null && entities.size() > 0) {
            lessMessage = entities.get(0);
        }

        // Case one: the message just below the anchor was skipped. The server is asked for the
        // range between that message's id and the anchor's id. For example, with the entity below
        // at id 98 and needSync 1 and an anchor at id 105, the sync covers ids 98 to 105, and the
        // store is then read for limit messages older than the anchor's time.
        if (lessMessage != null && lessMessage.getNeedSync() == 1) {//判断当前消息之前有被跳过的消息

            long lessId = -1;
            long entityId;
            // If the first parse fails, lessId stays -1 and entityId becomes -1. If only the
            // anchor id fails to parse, lessId keeps its parsed value and entityId becomes -1.
            // Either way the sync still runs with those values.
            try {
                lessId = Long.parseLong(lessMessage.getMessageID());
                entityId = Long.parseLong(originMessage.getMessageId());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                entityId = -1;
            }
            LogUtils.d(TAG, "loadMoreChatMessages fetchHistoryMessagesInConversation, has less sync, lessId = " + lessId);
            IMConversationSyncManager.syncLatestMessagesForOneConversation(partnerId, lessId, entityId, new IMResultCallBack<List<IMMessage>>() {

                @Override
                public void onResult(ErrorCode errorCode,
                                     List<IMMessage> message, Exception exception) {
                    handleResult(errorCode, message, exception);
                }

                public void handleResult(ErrorCode errorCode,
                                         List<IMMessage> message, Exception exception) {
                    if (errorCode == ErrorCode.SUCCESS) {
                        List<IMMessage> historyMessages = getHistoryMessagesInConversation(partnerId, originTime, limit);
                        LogUtils.d(TAG, "loadMoreChatMessages fetchHistoryMessagesInConversation, has less back success, history size = " +
                                (historyMessages != null ? historyMessages.size() : -1));
                        if (callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, historyMessages, null);
                        }
                    } else {
                        LogUtils.d(TAG, "loadMoreChatMessages fetchHistoryMessagesInConversation, has less back failed");
                        if (callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
                        }
                    }
                }
            }, false);
        } else {
            // Case two: nothing skipped just below the anchor, so the anchor itself is checked. It
            // is looked up by server id when it has one, otherwise by local id; if both are "-1"
            // no entity is found and the plain local read follows.
            String partnerMessageId = originMessage.getLocalId();
            Message entityMessage = null;
            if (!("-1".equalsIgnoreCase(msgId))) {
                entityMessage = CTChatMessageDbStore.instance().messageEntiyForId(msgId);
            } else if (!("-1".equalsIgnoreCase(partnerMessageId))) {
                entityMessage = CTChatMessageDbStore.instance().messageEntiyForLocalId(partnerMessageId);
            }

            // The anchor itself was skipped, so the sync starts at 0 and ends at the anchor's id,
            // fetching what leads up to it before the local page is read.
            if (entityMessage != null && entityMessage.getNeedSync() == 1) {//当前消息是被跳过的消息

                // This branch is only reached when the server id is not "-1", so the anchor has a
                // server id by this point.
                long entityId = Long.parseLong(originMessage.getMessageId());
                LogUtils.d(TAG, "loadMoreChatMessages fetchHistoryMessagesInConversation, no less with entity sync, entityId = " + entityId);
                IMConversationSyncManager.syncLatestMessagesForOneConversation(partnerId, 0, entityId, new IMResultCallBack<List<IMMessage>>() {

                    @Override
                    public void onResult(ErrorCode errorCode,
                                         List<IMMessage> message, Exception exception) {
                        handleResult(errorCode, message, exception);
                    }

                    public void handleResult(ErrorCode errorCode,
                                             List<IMMessage> message, Exception exception) {
                        if (errorCode == ErrorCode.SUCCESS) {
                            List<IMMessage> historyMessages = getHistoryMessagesInConversation(partnerId, originTime, limit);
                            LogUtils.d(TAG, "loadMoreChatMessages fetchHistoryMessagesInConversation, no less with entity back success, history size = " +
                                    (historyMessages != null ? historyMessages.size() : -1));
                            if (callBack != null) {
                                callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, historyMessages, null);
                            }
                        } else {
                            LogUtils.d(TAG, "loadMoreChatMessages fetchHistoryMessagesInConversation, no less with entity back failed");
                            if (callBack != null) {
                                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
                            }
                        }
                    }
                }, false);
            } else {//未被跳过，直接返回消息
                List<IMMessage> messages = getHistoryMessagesInConversation(partnerId, originTime, limit);
                LogUtils.d(TAG, "loadMoreChatMessages fetchHistoryMessagesInConversation, no less no entity, history size = " +
                        (messages != null ? messages.size() : -1));
                if (callBack != null) {
                    callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, messages, null);
                }
            }
        }
    }

    /**
     * Thin wrapper over the store query. Note the argument order: the store method takes the limit
     * before the timestamp, the reverse of this method's own order.
     */
    private List<IMMessage> getHistoryMessagesInConversation(String conversationId, long originTime, int limit) {
        return CTChatMessageDbStore.instance().messagesBeforeTimestampForConversationAndLimit(conversationId, limit, originTime);
    }

    /**
     * Asks the server for earlier messages in a conversation sent by one user, and saves any that
     * are new into the local store. The search starts from baseMsg's received time when the
     * message was received, or its sent time when it was sent; with no base message the start time
     * is 0. Errors thrown while building the request, such as a null conversation, are caught and
     * reported as EXCEPTION.
     */
    @Override
    public void searchMessagesByUid(final String uid, final IMConversation conversation, final IMMessage baseMsg, final int pageSize,
                                    final IMResultCallBack<List<IMMessage>> callback) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("pageSize", pageSize);
            // "prev" with the start time asks the server for messages before that point, matching
            // the backward paging used elsewhere in this class.
            params.put("direction", "prev");
            long beginMsgTime = 0;
            if (baseMsg != null) {
                if (baseMsg.getMessageDirection() == MessageDirection.RECEIVE) {
                    beginMsgTime = baseMsg.getReceivedTime();
                } else if (baseMsg.getMessageDirection() == MessageDirection.SEND) {
                    beginMsgTime = baseMsg.getSentTime();
                }
            }
            params.put("beginMsgTime", beginMsgTime);
            params.put("partnerJid", conversation.getPartnerId());
            params.put("fromUid", uid);

            String url = IMUrlConfig.getGroupMessagesByGidSentUid();
            IMResultCallBack listener = new IMResultCallBack<JSONObject>() {

                @Override
                public void onResult(ErrorCode errorCode, JSONObject jsonObject, Exception exception) {
                    handleResult(errorCode, jsonObject, exception);
                }

                public void handleResult(ErrorCode errorCode, JSONObject jsonObject,
                                         Exception exception) {
                    if (errorCode == ErrorCode.SUCCESS && jsonObject != null) {
                        List<IMMessage> result = new ArrayList<>();

                        JSONArray messageJSONArray = jsonObject.optJSONArray("messages");
                        String selfUid = IMLoginManager.instance().currentAccount();
                        // The results are only used when the conversation belongs to the logged-in
                        // account; for any other owner the caller gets SUCCESS with an empty list
                        // and nothing is saved.
                        if (conversation == null || !conversation.getOwnerId().equalsIgnoreCase(selfUid)) {
                            if (callback != null) {
                                callback.onResult(ErrorCode.SUCCESS, result, null);
                            }
                        } else {
                            if (messageJSONArray == null || messageJSONArray.length() == 0) {
                                if (callback != null) {
                                    callback.onResult(ErrorCode.SUCCESS, result, null);
                                }
                            } else {
                                int messageCount = messageJSONArray.length();
                                for (int i = 0; i < messageCount; i++) {
                                    JSONObject messageItemObj = messageJSONArray.optJSONObject(i);

                                    if (messageItemObj != null) {
                                        String messageId = messageItemObj.optString("msgId", "");
                                        // The message type defaults to the reply's numeric msgtype
                                        // as a string, or UNKNOW's value when that is absent, and
                                        // is replaced by the body's "btype" whenever the body
                                        // parses as JSON and has that key. Parse failures are
                                        // swallowed so the numeric type stays.
                                        String bbztype = "" + messageItemObj.optInt("msgtype", MessageType.UNKNOW.getValue());
                                        String messageBodyTemp = messageItemObj.optString("messageBody", "");
                                        try {
                                            JSONObject bodyJsonObject = new JSONObject(messageBodyTemp);
                                            bbztype = bodyJsonObject.getString("btype");
                                        } catch (Exception e) {

                                        }

                                        // An entity already stored under this id is reused with
                                        // its needSync flag cleared, since the server has just
                                        // returned it; otherwise a new entity is filled in.
                                        Message realmObj = CTChatMessageDbStore.instance().messageEntiyForId(messageId);
                                        if (realmObj == null) {
                                            realmObj = new Message();
                                        } else {
                                            realmObj.setNeedSync(0);
                                        }
                                        // Messages already readable from the store are returned as
                                        // stored and are not rewritten from the reply.
                                        IMMessage dbObj = CTChatMessageDbStore.instance().messageForId(messageId);
                                        if (dbObj == null) {
                                            String fromJid = XmppUtil.parseBareName(messageItemObj.optString("fromJid", ""));
                                            String toJid = XmppUtil.parseBareName(messageItemObj.optString("toJid", ""));
                                            String originalPartner = fromJid;
                                            // In group chats the full sender address names the
                                            // group, so the actual sender is taken from it with
                                            // parseGroupChatSender; in single chats the bare
                                            // sender name is used as is.
                                            if ("groupchat".equals(conversation.getType())) {
                                                originalPartner = XmppUtil.parseGroupChatSender(messageItemObj.optString("fromJid", ""));

                                            }
                                            realmObj.setMsgFrom(originalPartner);
                                            realmObj.setMsgTo(toJid);
                                            realmObj.setConversationID(conversation.getPartnerId());
                                            realmObj.setBizType(Integer.parseInt(messageItemObj.optString("bizType", "")));
                                            // Direction is decided by comparing the sender with
                                            // the conversation owner, ignoring case: the owner's
                                            // own messages are stored as SEND, all others as
                                            // RECEIVE.
                                            boolean isSentBySelf = conversation.getOwnerId().equalsIgnoreCase(originalPartner);
                                            realmObj.setIoType(isSentBySelf ? MessageDirection.SEND.getValue() : MessageDirection.RECEIVE.getValue());
                                            boolean isForceRead = messageItemObj.optBoolean("isread", false);

                                            // Own messages, and messages the server flags with
                                            // "isread", are stored as read. Own messages get
                                            // status SENT, others PLAY. Everything else is stored
                                            // unread with status UNPLAY, so it counts toward
                                            // unread totals.
                                            if (isSentBySelf || isForceRead) {
                                                realmObj.setIsRead(MessageReceivedStatus.READ.getValue());
                                                realmObj.setStatus(isSentBySelf ? MessageSendStatus.SENT.getValue()
                                                        : MessagePlayStatus.PLAY.getValue());
                                            } else {
                                                realmObj.setIsRead(MessageReceivedStatus.UNREAD.getValue());
                                                realmObj.setStatus(MessagePlayStatus.UNPLAY.getValue());
                                            }
                                            // A local id of "-1" marks a message that came from
                                            // the server rather than from this device, which is
                                            // how deleteMessage and
                                            // fetchHistoryMessagesInConversation tell the two
                                            // apart.
                                            realmObj.setLocalID("-1");
                                            realmObj.setMessageID(messageId);
                                            realmObj.setMsgBody(messageBodyTemp);
                                            realmObj.setMsgType(bbztype);
                                            realmObj.setThreadID(messageItemObj.optString("threadId", ""));
                                            // When the reply has no createTime, the current time
                                            // from ChatDateUtil is used as the timestamp.
                                            String createTime = messageItemObj.optString("createTime", "" + ChatDateUtil.getCurrentCalendar().getTimeInMillis());
                                            realmObj.setTimestamp(Long.parseLong(createTime));
                                            realmObj.setDelFlag(0);

                                            CTChatMessageDbStore.instance().insertMessageWithEntity(realmObj);
                                            LogUtils.d("message: " + messageItemObj.optString("messageBody", ""));

                                            // The message is read back after the insert, so the
                                            // caller receives the stored form; a message that
                                            // cannot be read back is logged and left out of the
                                            // result.
                                            dbObj = CTChatMessageDbStore.instance().messageForId(messageId);
                                            if (dbObj != null) {
                                                result.add(dbObj);
                                            } else {
                                                LogUtils.d("message = " + messageItemObj.toString());
                                            }

                                        } else {
                                            result.add(dbObj);
                                        }
                                    }
                                }

                                if (callback != null) {
                                    callback.onResult(ErrorCode.SUCCESS, result, null);
                                }
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(ErrorCode.FAILED, null, exception);
                        }
                    }
                }

            };

            IMHttpClientManager.instance().asyncPostRequest(url, params, listener, 15000);
        } catch (Exception e) {
            if (callback != null) {
                callback.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, e);
            }
        }
    }

    /**
     * Full-text search over all conversations' messages, run on the calling thread. An empty
     * content string returns null and the store is not queried.
     */
    @Override
    public List<IMMsgIndexRecord> searchAllMessages(String content, int limit) {
        if (TextUtils.isEmpty(content)) {
            return null;
        } else {
            return CTChatMessageDbStore.instance().searchMessages(content, "", ConversationType.NORMAL, -1);
        }
    }

    /**
     * Runs the same all-conversation search on a new thread for each call and reports through the
     * callback from that thread. The code is FINISHED whether or not anything matched; empty
     * content reports FINISHED with a null list at once, on the calling thread.
     */
    @Override
    public void searchAllMessagesAsync(final String content, final int limit, final IMResultCallBack<List<IMMsgIndexRecord>> callBack) {
        if (TextUtils.isEmpty(content)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.FINISHED, null, null);
            }
        } else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    List<IMMsgIndexRecord> msgRecordList = CTChatMessageDbStore.instance().searchMessages(content, "", ConversationType.NORMAL, -1);
                    if (callBack != null) {
                        callBack.onResult(IMResultCallBack.ErrorCode.FINISHED, msgRecordList, null);
                    }
                }
            };
            new Thread(runnable).start();
        }
    }

    /**
     * Searches one conversation's messages for content on the calling thread. Null is returned
     * when either the content or the partner id is empty.
     */
    @Override
    public List<IMMsgIndexRecord> searchMessages(String content, String partnerId,
                                                 ConversationType conversationType, int limit) {
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(partnerId)) {
            return null;
        } else {
            return CTChatMessageDbStore.instance().searchMessages(content, partnerId, conversationType, -1);
        }
    }

    /**
     * Threaded form of searchMessages. Like searchAllMessagesAsync, each call starts its own
     * thread and the callback runs on it, so callers that update views must switch threads
     * themselves.
     */
    @Override
    public void searchMessagesAsync(final String content, final String partnerId,
                                    final ConversationType conversationType, final int limit,
                                    final IMResultCallBack<List<IMMsgIndexRecord>> callBack) {
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(partnerId)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.FINISHED, null, null);
            }
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                List<IMMsgIndexRecord> msgRecordList = CTChatMessageDbStore.instance().searchMessages(content, partnerId, conversationType, -1);
                if (callBack != null) {
                    callBack.onResult(IMResultCallBack.ErrorCode.FINISHED, msgRecordList, null);
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Total unread messages. With notify true every conversation is counted; with false the count
     * goes through the unblocked-conversation query with no excluded conversation, so muted
     * conversations are left out. It returns 0 when the SDK is not initialised or no user is
     * logged in.
     */
    @Override
    public int allUnreadMessageCount(boolean notify) {
        int unReadCount = 0;
        if (IMSDK.isInited() && IMLoginManager.instance().isLogined()) {
            if (notify) {
                unReadCount = CTChatMessageDbStore.instance().unReadCountForAllConversation();
            } else {
                unReadCount = CTChatMessageDbStore.instance().unReadCountForUnBlockConversation(null, -1);
            }
        }
        return unReadCount;
    }

    /**
     * Unread count across unblocked conversations, leaving out exceptConversationId, with flag
     * passed through to the store unchanged. It returns 0 before login.
     */
    @Override
    public int allUnreadMessageCountWithoutBlock(String exceptConversationId, int flag) {
        int unReadCount = 0;
        if (IMSDK.isInited() && IMLoginManager.instance().isLogined()) {
            unReadCount = CTChatMessageDbStore.instance().unReadCountForUnBlockConversation(exceptConversationId, flag);
        }
        return unReadCount;
    }


    /**
     * Reads every stored conversation from the local store; recentTalk is handed on unchanged to
     * select the store's variant.
     */
    @Override
    public List<IMConversation> allConversations(boolean recentTalk) {
        return CTChatConversationDbStore.instance().allConversations(recentTalk);
    }


    /**
     * Counts stored conversations for the current owner, from the local store only.
     */
    @Override
    public int allConversationCount() {
        return CTChatConversationDbStore.instance().queryConversationCountByOwnerId();
    }

    /**
     * 获取会话列表
     */

    @Override
    public void fetchConversationList(int limit, boolean shouldSync, IMResultCallBack<List<IMConversation>> callBack) {
        // The cached list is read before any sync starts, so the callback below always gets the
        // stored state as it was at call time.
        List<IMConversation> conversations = CTChatConversationDbStore.instance().getLatestConversationsWithLimit(null, limit, true);
        // When shouldSync is set, a full sync is started and given the same callback, so the
        // caller may hear from it again after the sync; this method does not wait for it.
        if (shouldSync) {
            IMConversationSyncManager.instance().syncAllConversationsInfoAndMessages(2, callBack);
        }
        if (callBack != null) {
            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, conversations, null);
        }
    }

    /**
     * 获取会话列表
     */
    @Override
    public void fetchSpecialConversationList(int limit, boolean shouldSync, IMResultCallBack<List<IMConversation>> callBack) {
        // Same flow as fetchConversationList, but the cached read uses the store's not-IMPlus
        // query, so that set of conversations is left out of the list.
        List<IMConversation> conversations = CTChatConversationDbStore.instance().getLatestNotIMPlusConversationsWithLimit(null, limit, true);
        if (shouldSync) {
            IMConversationSyncManager.instance().syncAllConversationsInfoAndMessages(2, callBack);
        }
        if (callBack != null) {
            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, conversations, null);
        }
    }

    /**
     * 获取会话列表
     */
    @Override
    public void fetchConversationList(String businessType, int limit, boolean shouldSync, IMResultCallBack<List<IMConversation>> callBack) {
        // Same flow as the other fetchConversationList, with the list filtered by businessType in
        // the store; the sync itself is not filtered by that type.
        List<IMConversation> conversations = CTChatConversationDbStore.instance().getLatestConversationsWithLimit(businessType, limit, true);
        if (shouldSync) {
            IMConversationSyncManager.instance().syncAllConversationsInfoAndMessages(2, callBack);
        }
        if (callBack != null) {
            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, conversations, null);
        }
    }


    /**
     * Direct store read; notify is passed through to the store.
     */
    @Override
    public IMConversation converstaionInfo(String conversationId, boolean notify) {
        return CTChatConversationDbStore.instance().conversationInfo(conversationId, notify);
    }


    /**
     * Writes the conversation to the store without posting any event, so listeners are not told
     * about it.
     */
    @Override
    public void insertConversation(IMConversation chatConversation) {
        CTChatConversationDbStore.instance().insertConversation(chatConversation);
    }

    /**
     * Returns the stored conversation for a partner and, if shouldSync is set, also refreshes it
     * from the server. The stored copy is delivered straight away with SUCCESS. Because the
     * refresh is started first, its result may come back later through the same callback: SUCCESS
     * with the conversation re-read from the store, or FAILED with the error.
     */
    @Override
    public void fetchConversationInfo(final String partnerId, final boolean shouldSync, final IMResultCallBack<IMConversation> callBack) {
        if (!IMSDK.isInited() || !IMLoginManager.instance().isLogined()) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, new MessageBuilderException("user info is null,please login"));
            }

            return;
        }

        if (TextUtils.isEmpty(partnerId)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, new MessageBuilderException("partnerId is null"));
            }
            return;
        }

        // The first read uses notify true; the read after a successful sync uses false, so the
        // refreshed copy is read without that flag.
        IMConversation conversation = converstaionInfo(partnerId, true);
        if (shouldSync) {
            IMConversationSyncManager.updateConversationInfo(conversation, new IMResultCallBack() {
                @Override
                public void onResult(ErrorCode errorCode,
                                     Object chatConversation, Exception exception) {
                    if (errorCode == ErrorCode.SUCCESS) {
                        IMConversation conversationInDb = CTChatConversationDbStore.instance().conversationInfo(partnerId, false);
                        if (callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, conversationInDb, exception);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, exception);
                        }
                    }
                }
            });
        }
        if (callBack != null) {
            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, conversation, null);
        }
    }

    /**
     * 删除会话以及其下的聊天记录
     *
     * @param conversationId
     */


    @Override
    public boolean deleteLocalConversation(String conversationId, boolean shouldDeleteExceptRecommend) {
        boolean deleteResult = CTChatConversationDbStore.instance().deleteConversationForId(conversationId);
        if (shouldDeleteExceptRecommend) {
            CTChatMessageDbStore.instance().deleteAllMessagesForConversation(conversationId);
        }
        IMConversationManager.instance().triggerConversationRemoveEvent(conversationId,
                deleteResult ? IMResultCallBack.ErrorCode.SUCCESS : IMResultCallBack.ErrorCode.FAILED);
        return deleteResult;
    }

    /**
     * Deletes a conversation on the server first and only touches local data after the server
     * confirms it. On success the row is removed, messages are removed when
     * deleteMessageWithNotRecommend is set, a SUCCESS remove event is posted, and the caller gets
     * SUCCESS. On failure nothing local changes and FAILED is reported.
     */
    @Override
    public void deleteRemoteConversation(final String partnerId, final boolean deleteMessageWithNotRecommend, final IMResultCallBack callBack) {
        if (!IMSDK.isInited() || !IMLoginManager.instance().isLogined()) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, new MessageBuilderException("user info is null,please login"));
            }

            return;
        }

        if (TextUtils.isEmpty(partnerId)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, new MessageBuilderException("partnerId is null"));
            }
            return;
        }

        sendRemoveConversationRequest(partnerId, new IMResultCallBack<JSONObject>() {
            @Override
            public void onResult(ErrorCode errorCode, JSONObject dataObj, Exception exception) {
                handleResult(errorCode, dataObj, exception);
            }

            public void handleResult(ErrorCode errorCode, JSONObject dataObj, Exception exception) {
                if (errorCode == ErrorCode.SUCCESS) {
                    CTChatConversationDbStore.instance().deleteConversationForId(partnerId);
                    if (deleteMessageWithNotRecommend) {
                        CTChatMessageDbStore.instance().deleteAllMessagesForConversation(partnerId);
                    }
                    IMConversationManager.instance().triggerConversationRemoveEvent(partnerId,
                            ErrorCode.SUCCESS);
                    if (callBack != null) {
                        callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, null, null);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
                    }
                }
            }
        });

    }


    /**
     * Sends the server request to remove a conversation and returns whatever asyncPostRequest
     * returns for it. The caller's listener receives the raw JSON result.
     */
    public String sendRemoveConversationRequest(String partnerId, IMResultCallBack<JSONObject> requestListener) {
        String url = IMUrlConfig.getRemoveConversationUrl();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("partnerJid", partnerId);
        return IMHttpClientManager.instance().asyncPostRequest(url, params, requestListener, 10000);
    }


    /**
     * Sends the mute or unmute request for a conversation. The caller's callback goes straight to
     * the HTTP client, so it receives the raw JSON reply; no local state is changed and no event
     * is posted here.
     */
    @Override
    public void muteConversation(String conversationId, String conversationType, boolean isMuted,
                                 IMResultCallBack callBack) {
        String url = IMUrlConfig.getMuteConversationStatusUrl();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("partnerId", conversationId);
        params.put("chatType", conversationType);
        params.put("isBlock", isMuted);
        IMHttpClientManager.instance().asyncPostRequest(url, params, callBack, 15000);
    }


    /**
     * Registers a listener under a key, using "default_key" when the key is empty. A null listener
     * is ignored. The map is created here if doOnStart has not run yet, but doOnStart later
     * replaces it, so listeners should be added after start.
     */
    @Override
    public void addConversationListener(IMConversationManagerListener listener, String key) {
        if (listener != null) {
            if (TextUtils.isEmpty(key)) {
                key = "default_key";
            }

            if (imConversationManagerListenerMap == null) {
                imConversationManagerListenerMap = new HashMap<>();
            }
            imConversationManagerListenerMap.put(key, listener);
        }
    }

    /**
     * Removes the listener under a key, using "default_key" when the key is empty, but only if the
     * stored listener equals the one passed in. A screen that was replaced under the same key
     * therefore cannot remove its successor's listener, and a null listener removes nothing.
     */
    @Override
    public void removeConversationListener(IMConversationManagerListener listener, String key) {
        if (imConversationManagerListenerMap == null
                || imConversationManagerListenerMap.size() == 0) {
            return;
        }

        if (TextUtils.isEmpty(key)) {
            key = "default_key";
        }

        if (imConversationManagerListenerMap.containsKey(key)) {
            if (listener != null && listener.equals(imConversationManagerListenerMap.get(key))) {
                imConversationManagerListenerMap.remove(key);
            }
        }
    }


}
