/*
 * Implements the chat service as one shared instance that sits between the app, the send manager
 * and the local stores. On a send, the message is validated, filled in and stored (unless the
 * caller waits for success). A wrapping callback is then kept under the message's local id, and
 * the message goes to the send path that matches its content; the later server ack finds that
 * callback by the same id. On a receive, the message is stored, its conversation is moved, the app
 * is told by broadcast, and the listeners picked by listenersFor are called. Read receipts whose
 * message is not stored yet wait in a cache until checkAndInsertCachedReceiptMsg applies them.
 * Listeners, pending send callbacks and cached receipts are static, so every instance shares them.
 */
package ctrip.android.imlib.sdk.manager;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.callback.IMSendMessageCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.config.IMUrlConfig;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.constant.MessagePlayStatus;
import ctrip.android.imlib.sdk.constant.MessageReceivedStatus;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.constant.MessageStatus;
import ctrip.android.imlib.sdk.constant.MessageType;
import ctrip.android.imlib.sdk.conversation.IMConversationSyncManager;
import ctrip.android.imlib.sdk.db.entity.GroupInfo;
import ctrip.android.imlib.sdk.db.entity.Message;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatGroupInfoDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatThreadDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatUserInfoDbStore;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.listener.IMChatManagerListener;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMFileMessage;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMRevokeMessageNotification;
import ctrip.android.imlib.sdk.model.IMSystemMessage;
import ctrip.android.imlib.sdk.model.IMThreadInfo;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.model.IMVideoMessage;
import ctrip.android.imlib.sdk.msg.IMChatService;
import ctrip.android.imlib.sdk.msg.IMSendMessageManager;
import ctrip.android.imlib.sdk.msg.MessageBuilderException;
import ctrip.android.imlib.sdk.utils.IMLibUtil;
import ctrip.android.imlib.sdk.utils.MessageUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The chat service: sends messages (storing them first, then through the content's upload and
 * send path), takes the server's send results, and hands received messages, read receipts,
 * revokes and typing states to the database, the conversation list, the app's broadcast and the
 * chat listeners.
 */
public class IMChatManager extends IMManager implements IMChatService {

    /**
     * Returned by instance(). The constructor is public, but any other instance still works on the
     * same static maps and list below.
     */
    private static final IMChatManager inst = new IMChatManager();
    /**
     * Listeners under these keys are told about events for every partner, after the listener
     * registered under the partner's own id.
     */
    private static final List<String> FIXED_LISTENER_KEYS = Arrays.asList(IMSDK.DEFAULT_LISTENER_KEY,
            IMSDK.CHAT_LIST_LISTENER_KEY, IMSDK.CHAT_TAB_LIST_LISTENER_KEY);

    /**
     * Static because IMSDK may hand out a proxy around a second instance before login.
     */
    private static final Map<String, IMChatManagerListener> listenerMap = new ConcurrentHashMap<>();
    /**
     * Wrapping callbacks of sends still in flight, keyed by the message's local id. sendMessage
     * puts each entry, and the entry is removed once SENT or ERROR comes back.
     */
    private static final Map<String, IMSendMessageCallBack> sendCallBacks = new ConcurrentHashMap<>();
    /**
     * Read receipts whose message is not stored yet; applied again by checkAndInsertCachedReceiptMsg.
     */
    private static final List<IMMessage> cachedReceipts = new CopyOnWriteArrayList<>();

    private final CTChatLogger logger = CTChatLogger.getLogger(IMChatManager.class);

    public IMChatManager() {
    }

    public static IMChatManager instance() {
        return inst;
    }

    @Override
    public void doOnStart() {
    }

    @Override
    public void reset() {
        // Listeners survive reset; only pending send callbacks and waiting receipts are dropped,
        // so an ack that arrives afterwards finds no callback.
        sendCallBacks.clear();
        cachedReceipts.clear();
    }

    @Override
    public void addChatListener(IMChatManagerListener listener, String key) {
        if (listener != null && !TextUtils.isEmpty(key)) {
            // Keys are lowercased, so a partner id registers and looks up the same way in any
            // case. A second listener under the same key replaces the first.
            listenerMap.put(StringUtil.toLowerCase(key), listener);
        }
    }

    @Override
    public void removeChatListener(IMChatManagerListener listener, String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        String lowerKey = StringUtil.toLowerCase(key);
        // With a null listener, whatever sits under the key is removed. Otherwise only that same
        // instance is removed, so a stale listener cannot remove a newer one registered under the
        // key.
        if (listener == null || listenerMap.get(lowerKey) == listener) {
            listenerMap.remove(lowerKey);
        }
    }

    /**
     * The listener of the partner's chat, then those of the fixed keys.
     */
    private List<IMChatManagerListener> listenersFor(String partnerId) {
        // The partner's listener comes first. The contains check skips repeats, so a listener
        // registered both under a partner id and a fixed key, e.g. L under "abc" and the default
        // key, is called once: [L].
        List<IMChatManagerListener> listeners = new ArrayList<>();
        if (!TextUtils.isEmpty(partnerId)) {
            IMChatManagerListener listener = listenerMap.get(StringUtil.toLowerCase(partnerId));
            if (listener != null) {
                listeners.add(listener);
            }
        }
        for (String key : FIXED_LISTENER_KEYS) {
            IMChatManagerListener listener = listenerMap.get(key);
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        return listeners;
    }

    @Override
    public void sendMessage(IMMessage message, IMSendMessageCallBack callBack) {
        // The default does not wait: the message is stored and shown before the server answers.
        sendMessage(message, false, callBack);
    }

    @Override
    public void sendMessage(final IMMessage message, final boolean waitUtilSuccess, final IMSendMessageCallBack callBack) {
        if (message == null || message.getContent() == null || TextUtils.isEmpty(message.getPartnerJId())) {
            if (callBack != null) {
                // The callback gets ERROR with the message as given, which may be null.
                callBack.onSent(message, MessageSendStatus.ERROR, "illegal message : message, content and partner can't be empty.");
            }
            return;
        }
        // Must run before the insert, so the stored row already has a local id, sender, times and
        // SENDING status. It also provides the local id used as the key in sendCallBacks.
        prepareOutgoing(message);
        // When the caller does not wait, the message is stored and its conversation moved at once,
        // so it shows as sending. When the caller waits, nothing is stored until SENT comes back.
        if (!waitUtilSuccess) {
            CTChatMessageDbStore.instance().insertMessage(message);
            updateConversationByMessage(message);
        }
        IMSendMessageCallBack sendCallBack = new IMSendMessageCallBack() {
            @Override
            public void onSent(IMMessage sent, MessageSendStatus sendStatus, String desc) {
                // Only SENT and ERROR end the send. Any other status goes on to the caller without
                // touching the store or the pending entry.
                if (sendStatus == MessageSendStatus.SENT || sendStatus == MessageSendStatus.ERROR) {
                    // The entry is removed by the original message's local id, which is the key it
                    // was put under.
                    sendCallBacks.remove(message.getLocalId());
                    // A waiting send is stored only on success, so a failed waiting send leaves no
                    // row; a non-waiting send already has its row.
                    if (waitUtilSuccess && sendStatus == MessageSendStatus.SENT) {
                        CTChatMessageDbStore.instance().insertMessage(sent);
                    }
                    // A non-waiting send moves its conversation on both SENT and ERROR; a waiting
                    // send does so only on SENT.
                    if (!waitUtilSuccess || sendStatus == MessageSendStatus.SENT) {
                        updateConversationByMessage(sent);
                    }
                }
                if (callBack != null) {
                    callBack.onSent(sent, sendStatus, desc);
                }
            }
        };
        // Registered before dispatch, so an ack that arrives while the send is still in progress
        // can find it.
        sendCallBacks.put(message.getLocalId(), sendCallBack);
        IMSendMessageManager sender = IMSendMessageManager.instance();
        IMMessageContent content = message.getContent();
        // The checks run in order. A custom message whose action is CBZ09 takes the speech path,
        // and all other content, including other custom messages, goes through the TCP pipe.
        if (content instanceof IMImageMessage) {
            sender.sendImageMessage(message, sendCallBack);
        } else if (content instanceof IMAudioMessage) {
            sender.sendAudioMessage(message, sendCallBack);
        } else if (content instanceof IMVideoMessage) {
            sender.sendVideoMessage(message, sendCallBack);
        } else if (content instanceof IMFileMessage) {
            sender.sendFileMessage(message, sendCallBack);
        } else if (content instanceof IMCardMessage) {
            sender.sendCardMessage(message, sendCallBack);
        } else if (isSpeechMessage(content)) {
            sender.sendSpeechMessage(message, sendCallBack);
        } else {
            sender.sendMessageWithTcpPipe(message, sendCallBack);
        }
    }

    /**
     * A custom message of action "CBZ09" carries a recorded voice in ext.url.
     */
    private static boolean isSpeechMessage(IMMessageContent content) {
        if (!(content instanceof IMCustomMessage)) {
            return false;
        }
        try {
            // The custom content is parsed as JSON. Content that is not JSON, or has no "action",
            // gives false; e.g. {"action":"CBZ09"} gives true.
            return "CBZ09".equals(new JSONObject(((IMCustomMessage) content).getContent()).optString("action"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An outgoing message gets a local id, the signed-in sender and its send time, and starts as
     * SENDING.
     */
    private void prepareOutgoing(IMMessage message) {
        // A new local id is a random UUID without dashes (32 hex characters). It is made only when
        // IMLibUtil.effectiveID rejects the current one.
        if (!IMLibUtil.effectiveID(message.getLocalId())) {
            message.setLocalId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (!IMLibUtil.effectiveID(message.getMessageId())) {
            // "-1" stands for a message the server has not numbered yet.
            message.setMessageId("-1");
        }
        // The sender is always replaced with the signed-in account, whatever the caller set.
        message.setSenderJId(IMLoginManager.instance().currentAccount());
        long now = System.currentTimeMillis();
        // Times the caller gave are kept. A missing received time falls back to the sent time,
        // e.g. sent 0 → now → received = now.
        if (message.getSentTime() <= 0) {
            message.setSentTime(now);
        }
        if (message.getReceivedTime() <= 0) {
            message.setReceivedTime(message.getSentTime());
        }
        if (message.getConversationType() == null) {
            message.setConversationType(ConversationType.CHAT);
        }
        if (TextUtils.isEmpty(message.getBizType())) {
            // An empty biz type becomes "1000" for group chats and "0" for anything else.
            message.setBizType(message.getConversationType() == ConversationType.GROUP_CHAT ? "1000" : "0");
        }
        message.setMessageDirection(MessageDirection.SEND);
        message.setSendStatus(MessageSendStatus.SENDING);
        // Own messages start as read, so they never count as unread.
        message.setReceivedStatus(MessageReceivedStatus.READ);
        if (message.getPlayStatus() == null) {
            message.setPlayStatus(MessagePlayStatus.PLAY);
        }
    }

    /**
     * The server's answer to a message sent over XMPP: SENT or ERROR finish the send; TIMEOUT sends
     * it again over HTTP.
     */
    public void triggerSendMessageAckEvent(IMMessage message) {
        if (message == null) {
            return;
        }
        // May be null when the entry was already removed or reset cleared the map. TIMEOUT still
        // resends, just with no callback.
        IMSendMessageCallBack callBack = sendCallBacks.get(message.getLocalId());
        MessageSendStatus status = message.getSendStatus();
        // On TIMEOUT the same callback rides along on the HTTP resend, and its entry stays
        // registered; nothing stored changes here.
        if (status == MessageSendStatus.TIMEOUT) {
            IMSendMessageManager.instance().sendMessageWithHttpPipe(message, callBack);
            return;
        }
        if (status == MessageSendStatus.SENT) {
            // Three values are passed in this order: the server's message id, the timestamp from
            // messageTimeStamp, and the SENT status value.
            List<String> values = new ArrayList<>();
            values.add(message.getMessageId());
            values.add(String.valueOf(IMLibUtil.messageTimeStamp(message)));
            values.add(String.valueOf(MessageStatus.SENT.getValue()));
            CTChatMessageDbStore.instance().updateRecordForConversationId(message.getPartnerJId(), message.getLocalId(), values);
        } else {
            // Every status other than SENT and TIMEOUT is turned into ERROR, in memory and in the
            // stored row.
            message.setSendStatus(MessageSendStatus.ERROR);
            CTChatMessageDbStore.instance().updateLocalMesssageExtendStatusForConversationAndLocalID(message.getPartnerJId(),
                    message.getLocalId(), MessageStatus.ERROR.getValue());
        }
        if (callBack != null) {
            // This reaches the wrapper from sendMessage, which then removes the entry and moves
            // the conversation.
            callBack.onSent(message, message.getSendStatus(), status == MessageSendStatus.SENT ? "send message success" : "send message error");
        }
    }

    @Override
    public void revokeMessage(final IMMessage message, final IMResultCallBack<IMMessage> callBack) {
        IMSendMessageManager.instance().revokeMessage(message, new IMResultCallBack<IMMessage>() {
            @Override
            public void onResult(ErrorCode errorCode, IMMessage result, Exception exception) {
                // The conversation moves only when the revoke succeeds and a message comes back;
                // the caller is told in every case.
                if (errorCode == ErrorCode.SUCCESS && result != null) {
                    updateConversationByMessage(result);
                }
                if (callBack != null) {
                    callBack.onResult(errorCode, result, exception);
                }
            }
        });
    }

    @Override
    public void sendTypingStatus(int inputStatus, String partnerId) {
        if (!TextUtils.isEmpty(partnerId)) {
            // Typing state is sent only for one-to-one chats; an empty partner id sends nothing.
            IMSendMessageManager.instance().sendTypingMessageToUserId(partnerId, inputStatus, ConversationType.CHAT);
        }
    }

    /**
     * Creates a thread on the server; the answer's threadId replaces the one given, and the thread
     * is stored.
     */
    @Override
    public void createThread(final IMThreadInfo threadInfo, final IMResultCallBack<IMThreadInfo> callBack) {
        if (threadInfo == null) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, new MessageBuilderException("threadInfo is null"));
            }
            return;
        }
        // The keys are sent exactly as written here, including "hybirdLink" and "extPropertys".
        Map<String, Object> thread = new HashMap<>();
        thread.put("threadId", threadInfo.getThreadId());
        thread.put("subject", threadInfo.getSubject());
        thread.put("nativeLink", threadInfo.getNativeLink());
        thread.put("h5Link", threadInfo.getH5Link());
        thread.put("hybirdLink", threadInfo.getHybridLink());
        try {
            // The extend string is parsed as a JSON object. An empty or unparsable extend sends
            // null instead of failing the call.
            thread.put("extPropertys", TextUtils.isEmpty(threadInfo.getExtend()) ? null : JSON.parseObject(threadInfo.getExtend()));
        } catch (Exception e) {
            thread.put("extPropertys", null);
        }
        HashMap<String, Object> request = new HashMap<>();
        request.put("thread", thread);
        IMHttpClientManager.instance().asyncPostRequest(IMUrlConfig.getCreateThreadUrl(), request, new IMResultCallBack<JSONObject>() {
            @Override
            public void onResult(ErrorCode errorCode, JSONObject response, Exception exception) {
                // Success needs both SUCCESS and a non-empty threadId. A SUCCESS with no threadId
                // reports FAILED, and the thread is not stored.
                String threadId = response == null ? "" : response.optString("threadId");
                if (errorCode == ErrorCode.SUCCESS && !TextUtils.isEmpty(threadId)) {
                    threadInfo.setThreadId(threadId);
                    CTChatThreadDbStore.instance().insertThread(threadInfo);
                    if (callBack != null) {
                        callBack.onResult(ErrorCode.SUCCESS, threadInfo, null);
                    }
                } else if (callBack != null) {
                    callBack.onResult(ErrorCode.FAILED, threadInfo, exception != null ? exception
                            : new MessageBuilderException("createThread failure"));
                }
            }
        }, 15000);
    }

    /**
     * A message that arrived over XMPP: a read receipt is applied to the message it names; any
     * other message is stored, added to its conversation, broadcast to the app and handed to the
     * chat listeners.
     */
    public void triggerMessageReceiveEvent(IMMessage message) {
        if (message == null) {
            return;
        }
        // Receipts are never stored as messages. One that names a message not stored yet is cached
        // for checkAndInsertCachedReceiptMsg.
        if (isReceipt(message)) {
            if (!applyReceipt(message)) {
                cachedReceipts.add(message);
            }
            return;
        }
        CTChatMessageDbStore.instance().insertMessage(message);
        IMConversation conversation = updateConversationByMessage(message);
        // Messages of direction SEND (own messages) are stored and listed but not broadcast. The
        // block flag comes from the conversation just updated.
        if (message.getMessageDirection() == MessageDirection.RECEIVE) {
            MessageCenter.notifyMessage(IMSDK.getContext(), MessageCenter.getNotifyId(message.getPartnerJId()), true,
                    conversation != null && conversation.getIsBlock(), message);
        }
        // Listeners get a list, even for one message, so the same callback serves the batch
        // overload below.
        List<IMMessage> messages = new ArrayList<>();
        messages.add(message);
        for (IMChatManagerListener listener : listenersFor(message.getPartnerJId())) {
            listener.onReceiveMessage(messages);
        }
    }

    /**
     * Messages a sync already stored for one conversation.
     */
    public void triggerMessageReceiveEvent(String partnerId, List<IMMessage> messages) {
        // Nothing is stored here. A null or empty batch reaches no listener.
        if (messages == null || messages.isEmpty()) {
            return;
        }
        for (IMChatManagerListener listener : listenersFor(partnerId)) {
            listener.onReceiveMessage(messages);
        }
    }

    public void triggerMessageSyncEvent(int code, boolean finished) {
        // A null partner leaves only the fixed-key listeners.
        for (IMChatManagerListener listener : listenersFor(null)) {
            listener.onMessageSyncStatusChange(code, finished);
        }
    }

    public void triggerTypingMessageReceiveEvent(int state, String fromAccount, IMMessage message) {
        // A null message gives an empty body, but the listeners are still called.
        String content = message != null ? MessageUtil.getXmppMessageBody(message, true) : "";
        for (IMChatManagerListener listener : listenersFor(fromAccount)) {
            listener.onReceiveTypingMessage(state, fromAccount, content);
        }
    }

    public void triggerMessageRevoke(IMRevokeMessageNotification notification) {
        if (notification == null || notification.message == null) {
            return;
        }
        for (IMChatManagerListener listener : listenersFor(notification.message.getPartnerJId())) {
            listener.onRecvRevokeMessageNotification(notification);
        }
    }

    /**
     * Applies the receipts that came before their messages were stored; those still without a
     * message stay cached.
     */
    public void checkAndInsertCachedReceiptMsg() {
        // The copy-on-write list iterates over a snapshot, so removing applied receipts inside the
        // loop is allowed.
        for (IMMessage receipt : cachedReceipts) {
            if (applyReceipt(receipt)) {
                cachedReceipts.remove(receipt);
            }
        }
    }

    private static boolean isReceipt(IMMessage message) {
        IMMessageContent content = message.getContent();
        return content instanceof IMSystemMessage
                && (((IMSystemMessage) content).getType() == MessageType.MAM_READ
                || ((IMSystemMessage) content).getType() == MessageType.MUC_READ);
    }

    /**
     * A receipt's body is {"content": {"tid": id of the message read}}; its time is when it was read
     * (seconds are turned into milliseconds). The stored message is marked read by the partner and
     * the listeners are told. False when the message isn't stored.
     */
    private boolean applyReceipt(IMMessage receipt) {
        try {
            JSONObject body = new JSONObject(((IMSystemMessage) receipt.getContent()).getContent());
            JSONObject content = body.optJSONObject("content");
            String msgId = content == null ? "" : content.optString("tid");
            long time = receipt.getReceivedTime();
            // A ten-digit time is taken as seconds, e.g. 1234567890 becomes 1234567890000; a
            // thirteen-digit millisecond time is left as is.
            if (String.valueOf(time).length() == 10) {
                time = time * 1000;
            }
            Message entity = CTChatMessageDbStore.instance().messageEntiyForId(msgId);
            // False makes the caller cache this receipt for a later retry.
            if (entity == null) {
                return false;
            }
            entity.setReceiptStatus(2);
            entity.setReceiptTime(time);
            // The whole entity is written back through insertMessageWithEntity with its new
            // receipt status and time.
            CTChatMessageDbStore.instance().insertMessageWithEntity(entity);
            // The partner id is lowercased both for the listener lookup and in what listeners
            // receive.
            String partnerId = StringUtil.toLowerCase(receipt.getPartnerJId());
            for (IMChatManagerListener listener : listenersFor(partnerId)) {
                listener.onReceiveMessageReceipt(partnerId, msgId, time);
            }
            return true;
        } catch (Exception e) {
            logger.e("receipt parse error : %s", e.getMessage());
            // A receipt that fails to parse still returns true, so it is dropped rather than
            // cached and retried.
            return true;
        }
    }

    /**
     * Moves the message's conversation to the message's time, creating the conversation (and
     * fetching its partner's details) when it is new, and tells the conversation listeners.
     */
    private IMConversation updateConversationByMessage(IMMessage message) {
        String partnerId = message.getPartnerJId();
        if (TextUtils.isEmpty(partnerId)) {
            return null;
        }
        // This lookup passes false and the one after the insert passes true. Only the second
        // result reaches the listeners and the caller.
        IMConversation conversation = CTChatConversationDbStore.instance().conversationInfo(partnerId, false);
        boolean isNew = conversation == null;
        if (isNew) {
            conversation = newConversation(message);
        }
        // The conversation's last activity always becomes this message's timestamp, even when that
        // is older.
        conversation.setLastActivityTime(String.valueOf(IMLibUtil.messageTimeStamp(message)));
        CTChatConversationDbStore.instance().insertConversation(conversation);
        if (isNew) {
            // The partner's details are fetched only for a conversation created just now.
            IMConversationSyncManager.updateConversationInfo(conversation, null);
        }
        IMConversation current = CTChatConversationDbStore.instance().conversationInfo(partnerId, true);
        if (current != null) {
            List<IMConversation> changed = new ArrayList<>();
            changed.add(current);
            IMConversationManager.instance().triggerConversationChangeEvent(changed);
        }
        // May be null, so callers must check it (the receive path does so before reading the block
        // flag).
        return current;
    }

    /**
     * A conversation for a message's partner, titled from the stored group or user when known.
     * Group conversations start muted.
     */
    private IMConversation newConversation(IMMessage message) {
        IMConversation conversation = new IMConversation();
        String partnerId = message.getPartnerJId();
        conversation.setPartnerId(partnerId);
        conversation.setOwnerId(IMLoginManager.instance().currentAccount());
        conversation.setCreateTime(String.valueOf(System.currentTimeMillis()));
        // The message's biz type is used, or 0 when it is not a number. A stored group's type
        // overrides it, with the message value as fallback.
        int bizType = StringUtil.toInt(message.getBizType(), 0);
        if (message.getConversationType() == ConversationType.GROUP_CHAT) {
            conversation.setType("groupchat");
            conversation.setIsBlock(true);
            GroupInfo groupInfo = CTChatGroupInfoDbStore.instance().getGroupInfoByGroupId(partnerId);
            if (groupInfo != null) {
                // An empty group name falls back to encryptUID of the partner id. Without stored
                // group info, title and avatar stay unset.
                conversation.setTitle(TextUtils.isEmpty(groupInfo.getGroupName()) ? StringUtil.encryptUID(partnerId) : groupInfo.getGroupName());
                conversation.setAvatarUrl(groupInfo.getGroupAvatar());
                bizType = StringUtil.toInt(groupInfo.getGroupType(), bizType);
            }
        } else {
            conversation.setType("chat");
            IMUserInfo userInfo = CTChatUserInfoDbStore.instance().userForID(partnerId);
            if (userInfo != null) {
                // Same rule for users: an empty nick falls back to encryptUID, and an unknown user
                // leaves title and avatar unset.
                conversation.setTitle(TextUtils.isEmpty(userInfo.getNick()) ? StringUtil.encryptUID(partnerId) : userInfo.getNick());
                conversation.setAvatarUrl(userInfo.getPortraitUrl());
            }
        }
        conversation.setBizType(bizType);
        return conversation;
    }
}
