/*
 * Converts chat conversations between the IMConversation model and greenDAO Conversation rows, and
 * runs conversation queries and updates through one lazily created singleton. Writes go through
 * insertionRecordForConversation, which builds a row keyed by the lower-cased partner ID. They
 * then go through insertConversationWithEntity, which updates a matching row or inserts a new one.
 * Reads build greenDAO queries, usually on the lower-cased ID or ordered by LastMsgAt, and turn
 * each row back into an IMConversation through conversationWithEntity. That method can also pull
 * the latest message, its thread and the unread count from the message and thread stores. Most
 * database errors are printed and turned into null, false, zero or a no-op.
 */
package ctrip.android.imlib.sdk.db.store;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.db.dao.ConversationDao;
import ctrip.android.imlib.sdk.db.dao.MessageDao;
import ctrip.android.imlib.sdk.db.entity.Conversation;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.model.IMThreadInfo;
import ctrip.android.imlib.sdk.utils.IMLibUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.greendao.query.WhereCondition;

public class CTChatConversationDbStore extends CTChatDbStoreTool {
    private static CTChatConversationDbStore conversationDbStore = null;

    /**
     * Creates the store lazily on the first call; every caller then shares that instance.
     */
    public static CTChatConversationDbStore instance() {
        if (conversationDbStore == null) {
            synchronized (CTChatConversationDbStore.class) {
                if (conversationDbStore == null) {
                    conversationDbStore = new CTChatConversationDbStore();
                }
            }
        }
        return conversationDbStore;
    }

    /**
     * Returns null when the input is null or has no partner ID, and insertConversationWithEntity
     * treats null as nothing to write. The type is compared ignoring case, and any type other than
     * "chat" or "groupchat" is stored as NORMAL; for example "GroupChat" becomes GROUP_CHAT.
     */
    public Conversation insertionRecordForConversation(IMConversation iMConversation) {
        if (iMConversation == null || TextUtils.isEmpty(iMConversation.getPartnerId())) {
            return null;
        }
        Conversation conversation = new Conversation();
        conversation.setAvatar(iMConversation.getAvatarUrl());
        int chatType = ConversationType.NORMAL.getValue();
        if ("chat".equalsIgnoreCase(iMConversation.getType())) {
            chatType = ConversationType.CHAT.getValue();
        } else if ("groupchat".equalsIgnoreCase(iMConversation.getType())) {
            chatType = ConversationType.GROUP_CHAT.getValue();
        }
        conversation.setChatType(chatType);
        // Lower-casing here matches the lower-cased ID lookups used throughout this class, so
        // "AbC" and "abc" address the same row.
        conversation.setConversationID(StringUtil.toLowerCase(iMConversation.getPartnerId()));
        conversation.setCreateAt(iMConversation.getCreateTime());
        conversation.setIsBlock(iMConversation.getIsBlock());
        conversation.setLastMsgAt(iMConversation.getLastActivityTime());
        conversation.setMsgSyncAt(iMConversation.getMsgSyncAt());
        conversation.setBizType(iMConversation.getBizType());
        conversation.setUpdateAt(iMConversation.getUpdateAt());
        conversation.setName(iMConversation.getTitle());
        conversation.setMsgIdSyncAt(iMConversation.getMsgIdSyncAt());
        conversation.setLastServerMsgId(iMConversation.getLastServerMsgId());
        conversation.setTopAtTime(iMConversation.getTopAtTime());
        IMMessage chatMessage = iMConversation.getChatMessage();
        IMMessageContent content = chatMessage == null ? null : chatMessage.getContent();
        // Only text content is copied into lastMsg; other content types leave it unset.
        if (content != null && (content instanceof IMTextMessage)) {
            conversation.setLastMsg(((IMTextMessage) content).getContent());
        }
        return conversation;
    }

    /**
     * The public form keeps the stored bizType of an existing row.
     */
    public void insertConversationWithEntity(Conversation iconversation) {
        insertConversationWithEntity(iconversation, false);
    }

    /**
     * Inserts or updates the row keyed by the lower-cased conversation ID. When overwriteBizType is false, the
     * stored bizType wins over the incoming one, so only updateConversationBizType can change it.
     * Errors are printed and swallowed.
     */
    private void insertConversationWithEntity(Conversation iconversation, boolean overwriteBizType) {
        try {
            if (iconversation != null) {
                if (!TextUtils.isEmpty(iconversation.getConversationID())) {
                    ConversationDao conversationDao = getOpenReadableDb().getConversationDao();
                    ConversationDao writableConversationDao = getOpenWritableDb().getConversationDao();
                    String conversationId = StringUtil.toLowerCase(iconversation.getConversationID());
                    // unique() throws when more than one row matches; the catch below then
                    // swallows it and nothing is written.
                    Conversation conversation = conversationDao.queryBuilder().where(ConversationDao.Properties.ConversationID.eq(conversationId), new WhereCondition[0]).unique();
                    if (conversation != null) {
                        // Copying the existing primary key makes update() overwrite that row
                        // rather than treating the incoming entity as new.
                        iconversation.setId(conversation.getId());
                        if (!overwriteBizType) {
                            iconversation.setBizType(conversation.getBizType());
                        }
                        writableConversationDao.update(iconversation);
                    } else {
                        writableConversationDao.insert(iconversation);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts and upserts each entry in list order; entries without a partner ID become null
     * records, which the upsert skips.
     */
    public void insertConversations(List<IMConversation> conversations) {
        if (conversations.size() > 0) {
            int size = conversations.size();
            for (int i = 0; i < size; i++) {
                insertConversationWithEntity(insertionRecordForConversation(conversations.get(i)));
            }
        }
    }

    public void insertConversation(IMConversation iMConversation) {
        insertConversation(iMConversation, true);
    }

    public void insertConversation(IMConversation iMConversation, boolean notified) {
        // Null input or an empty partner ID is ignored; otherwise the conversation is upserted and
        // the stored bizType is kept.
        if (iMConversation != null && !TextUtils.isEmpty(iMConversation.getPartnerId())) {
            if (!notified) {
                insertConversationWithEntity(insertionRecordForConversation(iMConversation));
            } else {
                insertConversationWithEntity(insertionRecordForConversation(iMConversation));
            }
        }
    }

    public void updateConversationBizType(IMConversation iMConversation) {
        // Passes true so the incoming bizType replaces the stored one; this is the only public
        // path here that changes bizType on an existing row.
        insertConversationWithEntity(insertionRecordForConversation(iMConversation), true);
    }

    public void deleteConversation(IMConversation iMConversation) {
        deleteConversationForId(iMConversation.getPartnerId());
    }

    /**
     * Returns false for an empty ID or when the delete throws, and true otherwise, including when
     * no row matched.
     */
    public boolean deleteConversationForId(String conversationId) {
        boolean success = true;
        if (TextUtils.isEmpty(conversationId)) {
            return false;
        }
        try {
            // executeDeleteWithoutDetachingEntities runs a bulk DELETE without clearing entities
            // cached in the session.
            getOpenWritableDb().getConversationDao().queryBuilder().where(ConversationDao.Properties.ConversationID.eq(StringUtil.toLowerCase(conversationId)), new WhereCondition[0]).buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    private void deleteAllMessageOfConversationForId(String conversationId) {
        if (!TextUtils.isEmpty(conversationId)) {
            try {
                getOpenWritableDb().getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationID.eq(StringUtil.toLowerCase(conversationId)), new WhereCondition[0]).buildDelete().executeDeleteWithoutDetachingEntities();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the conversation row, then its messages by the same lower-cased ID; the message
     * delete runs even if the first delete failed.
     */
    public void deleteConversationAndItsMessagesForId(String conversationId) {
        deleteConversationForId(conversationId);
        deleteAllMessageOfConversationForId(conversationId);
    }

    /**
     * When loadMessageInfo is true, this runs extra queries per conversation for the latest message, its thread
     * and the unread count. List callers multiply that cost.
     */
    private IMConversation conversationWithEntity(Conversation conversation, boolean loadMessageInfo) {
        IMConversation iMConversation = new IMConversation();
        iMConversation.setAvatarUrl(conversation.getAvatar());
        // Stored chat types 1 and 2 read back as "chat" and "groupchat"; any other value reads
        // back as "normal".
        if (conversation.getChatType() == 1) {
            iMConversation.setType("chat");
        } else if (conversation.getChatType() == 2) {
            iMConversation.setType("groupchat");
        } else {
            iMConversation.setType("normal");
        }
        iMConversation.setIsBlock(conversation.getIsBlock());
        iMConversation.setCreateTime(conversation.getCreateAt());
        iMConversation.setId(conversation.getId());
        iMConversation.setBizType(conversation.getBizType());
        iMConversation.setUpdateAt(conversation.getUpdateAt());
        iMConversation.setMsgSyncAt(conversation.getMsgSyncAt());
        iMConversation.setLastActivityTime(conversation.getLastMsgAt());
        iMConversation.setPartnerId(conversation.getConversationID());
        // The owner comes from the current store user, not from the row.
        iMConversation.setOwnerId(getUserId());
        iMConversation.setTitle(conversation.getName());
        iMConversation.setMsgIdSyncAt(conversation.getMsgIdSyncAt());
        iMConversation.setLastServerMsgId(conversation.getLastServerMsgId());
        iMConversation.setTopAtTime(conversation.getTopAtTime());
        if (loadMessageInfo) {
            IMMessage lastMessageForId = CTChatMessageDbStore.instance().latestMessageForConversation(conversation.getConversationID(), iMConversation.getType());
            if (lastMessageForId != null) {
                iMConversation.setChatMessage(lastMessageForId);
                // When a latest message exists, its timestamp as a decimal string replaces the
                // row's LastMsgAt as the activity time.
                iMConversation.setLastActivityTime("" + IMLibUtil.messageTimeStamp(lastMessageForId));
                String threadId = lastMessageForId.getThreadId();
                if (!TextUtils.isEmpty(threadId)) {
                    IMThreadInfo threadForId = CTChatThreadDbStore.instance().threadForId(threadId);
                    if (threadForId != null) {
                        iMConversation.setMessageThreadInfo(threadForId);
                    }
                }
            }
            // The unread count is queried even when the conversation has no latest message.
            iMConversation.setUnReadCount(CTChatMessageDbStore.instance().unReadCountMessageForConversation(conversation.getConversationID()));
        }
        return iMConversation;
    }

    /**
     * Loads the conversation in full, with its latest message, thread and unread count.
     */
    public IMConversation conversationForId(String conversationId) {
        return conversationInfo(conversationId, true);
    }

    public IMConversation conversationForId(String conversationId, boolean loadMessageInfo, boolean ignored) {
        return conversationInfo(conversationId, loadMessageInfo);
    }

    /**
     * Returns null for an empty ID, when no row matches, or when the query or the mapping throws.
     */
    public IMConversation conversationInfo(String conversationId, boolean loadMessageInfo) {
        IMConversation iMConversation = null;
        try {
            if (!TextUtils.isEmpty(conversationId)) {
                Conversation conversation = getOpenReadableDb().getConversationDao().queryBuilder().where(ConversationDao.Properties.ConversationID.eq(StringUtil.toLowerCase(conversationId)), new WhereCondition[0]).limit(1).unique();
                iMConversation = conversation == null ? null : conversationWithEntity(conversation, loadMessageInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            iMConversation = null;
        }
        return iMConversation;
    }

    /**
     * Returns the newest conversation, without message info, whose CreateAt is exactly 13
     * characters; returns null when there are no rows, none qualifies, or the query fails.
     */
    public IMConversation lastCreatconversation() {
        try {
            // Loads every row ordered by CreateAt descending, then scans them in memory.
            List<Conversation> rows = getOpenReadableDb().getConversationDao().queryBuilder().orderDesc(ConversationDao.Properties.CreateAt).list();
            if (rows == null || rows.size() == 0) {
                return null;
            }
            // Newest conversation whose creation time is a 13-digit millisecond timestamp
            for (Conversation conversation : rows) {
                String createAt = conversation.getCreateAt();
                if (!TextUtils.isEmpty(createAt) && createAt.length() == 13) {
                    return conversationWithEntity(conversation, false);
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks up each ID in order with full message info, and returns the list only if every ID is
     * non-empty and found. A null list, one empty ID or one missing conversation makes the whole
     * result null. Example: ["a", "", "b"] stops at index 1 and returns null, while an empty list
     * returns an empty list.
     */
    public List<IMConversation> conversationsForIds(List<String> conversationIds) {
        List<IMConversation> conversations = null;
        boolean allFound = false;
        if (conversationIds != null) {
            conversations = new ArrayList<>();
            int size = conversationIds.size();
            int i = 0;
            while (true) {
                if (i >= size) {
                    allFound = true;
                    break;
                }
                String conversationId = conversationIds.get(i);
                if (TextUtils.isEmpty(conversationId)) {
                    break;
                }
                IMConversation conversationForId = conversationForId(StringUtil.toLowerCase(conversationId));
                if (conversationForId == null) {
                    break;
                }
                conversations.add(conversationForId);
                i++;
            }
        }
        if (!allFound) {
            return null;
        }
        return conversations;
    }

    public List<IMConversation> allConversations(boolean loadMessageInfo) {
        List<IMConversation> result;
        List<IMConversation> conversations = null;
        try {
            // Newest activity first. loadMessageInfo chooses whether each entry also loads its last message and
            // unread count.
            List<Conversation> rows = getOpenReadableDb().getConversationDao().queryBuilder().orderDesc(ConversationDao.Properties.LastMsgAt).list();
            if (rows == null) {
                return null;
            }
            int size = rows.size();
            conversations = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                IMConversation composeconversation = conversationWithEntity(rows.get(i), loadMessageInfo);
                if (composeconversation != null) {
                    conversations.add(composeconversation);
                }
            }
            result = conversations;
        } catch (Exception e) {
            e.printStackTrace();
            // Here a failure returns null and discards the rows built so far, unlike the paged
            // queries below.
            result = null;
        }
        return result;
    }

    /**
     * Returns the raw rows ordered by LastMsgAt descending, without mapping them, or null on
     * error.
     */
    public List<Conversation> allConversationsForJudgeActive() {
        try {
            return getOpenReadableDb().getConversationDao().queryBuilder().orderDesc(ConversationDao.Properties.LastMsgAt).list();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Selects, newest activity first, rows that meet any of these: the message sync marker is
     * missing or empty, the last server message ID is empty or '0', or the sync marker compares
     * below the last server message ID. queryRaw appends this text after greenDAO's generated
     * SELECT, which uses the table alias T.
     */
    public List<Conversation> allActiveConversations() {
        try {
            return getOpenReadableDb().getConversationDao().queryRaw(" where length(T.MSG_ID_SYNC_AT) = 0 or T.MSG_ID_SYNC_AT IS NULL or  length(T.LAST_SERVER_MSG_ID) = 0 or  T.LAST_SERVER_MSG_ID = '0' or  T.MSG_ID_SYNC_AT <  T.LAST_SERVER_MSG_ID order by T.LAST_MSG_AT desc", new String[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<IMConversation> allConversationsDescOrderByTopTime() {
        List<IMConversation> result;
        List<IMConversation> conversations = null;
        try {
            // Rows are ordered by TopAtTime descending, with ties broken by LastMsgAt descending.
            // SQLite sorts NULL lowest, so rows with a NULL TopAtTime come after every row that
            // has one.
            List<Conversation> rows = getOpenReadableDb().getConversationDao().queryBuilder().orderDesc(ConversationDao.Properties.TopAtTime, ConversationDao.Properties.LastMsgAt).list();
            if (rows == null) {
                return null;
            }
            int size = rows.size();
            conversations = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                IMConversation composeconversation = conversationWithEntity(rows.get(i), false);
                if (composeconversation != null) {
                    conversations.add(composeconversation);
                }
            }
            result = conversations;
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public boolean hasConversation() {
        try {
            // The raw clause limits the query to one row; any exception counts as having no
            // conversations.
            if (getOpenReadableDb().getConversationDao().queryRaw("limit 1", new String[0]).size() > 0) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Pages backwards through conversations, returning up to limit rows with LastMsgAt strictly
     * below lastMsgAt, newest first, each with full message info. An empty or zero lastMsgAt
     * becomes Long.MAX_VALUE as text, so the first page starts from the newest row. Passing the
     * LastMsgAt of the last row received gets the next page; for example lastMsgAt "500" with
     * limit 2 returns the two newest rows below 500.
     */
    public List<IMConversation> getConversationsWithLimit(String lastMsgAt, int limit, boolean signal) {
        List<IMConversation> conversations = null;
        if (TextUtils.isEmpty(lastMsgAt) || StringUtil.toLong(lastMsgAt) == 0) {
            lastMsgAt = "9223372036854775807";
        }
        // A negative limit returns null without querying.
        if (!TextUtils.isEmpty(lastMsgAt) && limit >= 0) {
            try {
                List<Conversation> rows = getOpenReadableDb().getConversationDao().queryBuilder().where(ConversationDao.Properties.LastMsgAt.lt(lastMsgAt), new WhereCondition[0]).orderDesc(ConversationDao.Properties.LastMsgAt).limit(limit).list();
                if (rows != null) {
                    conversations = new ArrayList<>();
                    int size = rows.size();
                    for (int i = 0; i < size; i++) {
                        conversations.add(conversationWithEntity(rows.get(i), true));
                    }
                }
            } catch (Exception e) {
                // On failure, returns the conversations mapped so far, or null if the query itself
                // failed.
                e.printStackTrace();
            }
        }
        return conversations;
    }

    public List<IMConversation> getLatestConversationsWithLimit(String lastMsgAt, int limit, boolean signal) {
        List<IMConversation> result;
        List<IMConversation> conversations = null;
        // The substituted value is never empty, so this returns null only for a negative limit.
        // The query below does not filter on lastMsgAt.
        if (TextUtils.isEmpty(TextUtils.isEmpty(lastMsgAt) || StringUtil.toLong(lastMsgAt) == 0 ? "9223372036854775807" : lastMsgAt) || limit < 0) {
            return null;
        }
        try {
            List<Conversation> rows = getOpenReadableDb().getConversationDao().queryBuilder().orderDesc(ConversationDao.Properties.LastMsgAt).limit(limit).list();
            if (rows == null) {
                return null;
            }
            conversations = new ArrayList<>();
            int size = rows.size();
            for (int i = 0; i < size; i++) {
                IMConversation composeconversation = conversationWithEntity(rows.get(i), true);
                if (composeconversation != null) {
                    conversations.add(composeconversation);
                }
            }
            result = conversations;
        } catch (Exception e) {
            e.printStackTrace();
            // A failure after the query returns the conversations mapped before it.
            result = conversations;
        }
        return result;
    }

    public List<IMConversation> getLatestNotIMPlusConversationsWithLimit(String lastMsgAt, int limit, boolean signal) {
        List<IMConversation> result;
        List<IMConversation> conversations = null;
        if (TextUtils.isEmpty(TextUtils.isEmpty(lastMsgAt) || StringUtil.toLong(lastMsgAt) == 0 ? "9223372036854775807" : lastMsgAt) || limit < 0) {
            return null;
        }
        try {
            // Uses the same paging as getLatestConversationsWithLimit, but keeps only rows whose
            // bizType is below 1300 and is none of the four listed values.
            List<Conversation> rows = getOpenReadableDb().getConversationDao().queryBuilder().where(ConversationDao.Properties.BizType.lt(1300), ConversationDao.Properties.BizType.notIn(Arrays.asList(1003, 1110, 1105, 1115))).orderDesc(ConversationDao.Properties.LastMsgAt).limit(limit).list();
            if (rows == null) {
                return null;
            }
            conversations = new ArrayList<>();
            int size = rows.size();
            for (int i = 0; i < size; i++) {
                IMConversation composeconversation = conversationWithEntity(rows.get(i), true);
                if (composeconversation != null) {
                    conversations.add(composeconversation);
                }
            }
            result = conversations;
        } catch (Exception e) {
            e.printStackTrace();
            result = conversations;
        }
        return result;
    }

    public List<IMConversation> getAllTopConversations() {
        List<IMConversation> result;
        List<IMConversation> conversations = null;
        List<Conversation> topList = null;
        try {
            // Returns pinned conversations only: rows with a non-null TopAtTime, most recently
            // pinned first, without message info.
            topList = getOpenReadableDb().getConversationDao().queryBuilder().where(ConversationDao.Properties.TopAtTime.isNotNull(),new WhereCondition[]{}).orderDesc(ConversationDao.Properties.TopAtTime).list();
            if (topList == null) {
                return null;
            }
            conversations = new ArrayList<>();
            int size = topList.size();
            for (int i = 0; i < size; i++) {
                IMConversation composeconversation = conversationWithEntity(topList.get(i), false);
                if (composeconversation != null) {
                    conversations.add(composeconversation);
                }
            }
            result = conversations;
        } catch (Exception e) {
            e.printStackTrace();
            result = conversations;
        }
        return result;
    }

    /**
     * Does nothing for an empty ID or an empty value, or when no row matches. The row is read
     * through the readable session and written through a separate writable session.
     */
    public void updateLastMsgAtForConversationId(String conversationId, String lastMsgAt) {
        if (!TextUtils.isEmpty(conversationId)) {
            if (!TextUtils.isEmpty(lastMsgAt)) {
                try {
                    Conversation conversation = getOpenReadableDb().getConversationDao().queryBuilder().where(ConversationDao.Properties.ConversationID.eq(StringUtil.toLowerCase(conversationId)), new WhereCondition[0]).unique();
                    if (conversation != null) {
                        ConversationDao conversationDao = getOpenWritableDb().getConversationDao();
                        conversation.setLastMsgAt(lastMsgAt);
                        conversationDao.update(conversation);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Uses the same lookup-then-update steps, changing only isBlock; an empty ID or a missing row
     * is ignored.
     */
    public void updateBlockForConversationId(String conversationId, boolean isBlock) {
        if (!TextUtils.isEmpty(conversationId)) {
            try {
                Conversation conversation = getOpenReadableDb().getConversationDao().queryBuilder().where(ConversationDao.Properties.ConversationID.eq(StringUtil.toLowerCase(conversationId)), new WhereCondition[0]).unique();
                if (conversation != null) {
                    ConversationDao conversationDao = getOpenWritableDb().getConversationDao();
                    conversation.setIsBlock(isBlock);
                    conversationDao.update(conversation);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void updateTopTimeForConversationId(String conversationId, String topAtTime) {
        if (!TextUtils.isEmpty(conversationId)) {
            try {
                Conversation conversation = getOpenReadableDb().getConversationDao().queryBuilder().where(ConversationDao.Properties.ConversationID.eq(StringUtil.toLowerCase(conversationId)), new WhereCondition[0]).unique();
                if (conversation != null) {
                    ConversationDao conversationDao = getOpenWritableDb().getConversationDao();
                    // topAtTime is stored as given. Passing null removes the conversation from
                    // getAllTopConversations.
                    conversation.setTopAtTime(topAtTime);
                    conversationDao.update(conversation);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts by loading every row and taking the list size; returns 0 on error.
     */
    public int queryConversationCountByOwnerId() {
        int count = 0;
        try {
            List<Conversation> rows = getOpenReadableDb().getConversationDao().queryBuilder().list();
            if (rows != null) {
                count = rows.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

}
