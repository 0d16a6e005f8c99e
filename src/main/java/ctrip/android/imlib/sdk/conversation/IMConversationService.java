/*
 * Contract for conversation and message access, with no implementation in this file. Many
 * operations come in two shapes: a synchronous one that returns a value or list directly, and one
 * that returns nothing and hands its result to an IMResultCallBack. Message queries take a
 * conversation or partner id plus a message and a count or limit. Search results come back as
 * IMMsgIndexRecord lists rather than messages. Listeners are added and removed together with a
 * string key.
 */
package ctrip.android.imlib.sdk.conversation;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessagePlayStatus;
import ctrip.android.imlib.sdk.listener.IMConversationManagerListener;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMThreadInfo;
import ctrip.android.imlib.sdk.search.IMMsgIndexRecord;

import java.util.List;

/**
 * Conversations and their messages: lists, unread counts, history, read state, deletion, search and change listeners.
 */
public interface IMConversationService {

    int getSyncStatus();

    boolean deleteMessage(IMMessage chatMessage);

    boolean hasUnReadAtMeMessageInConversation(String conversationId);

    boolean updateMessageLocalExtStatusInConversation(String conversationId, IMMessage chatMessage, MessagePlayStatus playStatus);

    /**
     * Returns the list directly, unlike latestMessagesInConversation and
     * fetchHistoryMessagesInConversation, which deliver their lists through a callback.
     */
    List<IMMessage> messagesInConversation(String conversationId, IMMessage message, int count);

    void latestMessageThreadInfoInConversation(String conversationId, IMResultCallBack<IMThreadInfo> callBack);

    void fetchThreadInfo(String threadId, IMResultCallBack<IMThreadInfo> callBack);

    int unReadMessageCountInConversation(String conversationId);

    /**
     * The raw IMResultCallBack carries no result type parameter, so callers get no typed payload
     * from it; onlyNotifyDB is a caller-supplied flag.
     */
    void markLocalMessagesReadInConversation(String conversationId, IMResultCallBack callBack, boolean onlyNotifyDB);

    void markAllLocalMsgRead(IMResultCallBack callBack);

    void sendReadReceiptRequest(String partnerId, IMResultCallBack callBack);

    void saveMessageToLocal(IMMessage message, IMResultCallBack callBack, boolean triggerChange);

    void latestMessagesInConversation(String conversationId, int count, IMResultCallBack<List<IMMessage>> callBack);

    void fetchLatestMessagesInConversation(String conversationId, int count, IMResultCallBack<List<IMMessage>> callBack);

    void hasMessagesInConversation(String partnerId, IMResultCallBack<Boolean> callBack);

    void fetchHistoryMessagesInConversation(String partnerId, IMMessage originMessage, int limit, IMResultCallBack<List<IMMessage>> callBack);

    void searchMessagesByUid(String uid, IMConversation conversation, IMMessage baseMsg, int pageSize, IMResultCallBack<List<IMMessage>> callback);

    /**
     * searchAllMessages and searchAllMessagesAsync take the same content and limit; the first
     * returns the records directly, the second through the callback.
     */
    List<IMMsgIndexRecord> searchAllMessages(String content, int limit);

    void searchAllMessagesAsync(String content, int limit, IMResultCallBack<List<IMMsgIndexRecord>> callBack);

    /**
     * Takes the arguments of searchAllMessages plus partnerId and conversationType; the Async form
     * below mirrors it with a callback.
     */
    List<IMMsgIndexRecord> searchMessages(String content, String partnerId, ConversationType conversationType, int limit);

    void searchMessagesAsync(String content, String partnerId, ConversationType conversationType, int limit, IMResultCallBack<List<IMMsgIndexRecord>> callBack);

    int allUnreadMessageCount(boolean notify);

    int allUnreadMessageCountWithoutBlock(String exceptConversationId, int flag);

    List<IMConversation> allConversations(boolean recentTalk);

    int allConversationCount();

    void fetchConversationList(int limit, boolean shouldSync, IMResultCallBack<List<IMConversation>> callBack);

    void fetchSpecialConversationList(int limit, boolean shouldSync, IMResultCallBack<List<IMConversation>> callBack);

    /**
     * Overload of the earlier fetchConversationList that adds a businessType string ahead of the
     * same limit, shouldSync and callback arguments.
     */
    void fetchConversationList(String businessType, int limit, boolean shouldSync, IMResultCallBack<List<IMConversation>> callBack);

    /**
     * Returns an IMConversation directly and takes a notify flag, while fetchConversationInfo
     * delivers one through a callback and takes shouldSync instead.
     */
    IMConversation converstaionInfo(String conversationId, boolean notify);

    void insertConversation(IMConversation chatConversation);

    void fetchConversationInfo(String partnerId, boolean shouldSync, IMResultCallBack<IMConversation> callBack);

    /**
     * Local deletion answers with a boolean; remote deletion below returns nothing and reports
     * through its callback.
     */
    boolean deleteLocalConversation(String conversationId, boolean shouldDeleteExceptRecommend);

    void deleteRemoteConversation(String partnerId, boolean deleteMessageWithNotRecommend, IMResultCallBack callBack);

    void muteConversation(String conversationId, String conversationType, boolean isMuted, IMResultCallBack callBack);

    /**
     * The key travels with the listener on both add and remove, so removal takes the same two
     * arguments as registration.
     */
    void addConversationListener(IMConversationManagerListener listener, String key);

    void removeConversationListener(IMConversationManagerListener listener, String key);
}
