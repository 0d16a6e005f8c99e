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

/**
 * Store for conversation rows. Conversation IDs are lower-cased on every write and every lookup,
 * so IDs that differ only in case map to the same row.
 */
public class CTChatConversationDbStore extends CTChatDbStoreTool {
    private static CTChatConversationDbStore conversationDbStore = null;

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
     * Builds an unsaved row from a conversation. Returns null when the conversation or its partner
     * ID is null or empty, and callers pass that null on to the insert, which skips it.
     */
    public Conversation insertionRecordForConversation(IMConversation iMConversation) {
        if (iMConversation == null || TextUtils.isEmpty(iMConversation.getPartnerId())) {
            return null;
        }
        Conversation conversation = new Conversation();
        conversation.setAvatar(iMConversation.getAvatarUrl());
        // The type string is matched ignoring case; anything other than chat or groupchat is
        // stored as NORMAL.
        int i = ConversationType.NORMAL.getValue();
        if ("chat".equalsIgnoreCase(iMConversation.getType())) {
            i = ConversationType.CHAT.getValue();
        } else if ("groupchat".equalsIgnoreCase(iMConversation.getType())) {
            i = ConversationType.GROUP_CHAT.getValue();
        }
        conversation.setChatType(i);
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
        // Only text content is kept as the last-message preview. Other content types leave it
        // unset, and an update then writes that unset value over the stored one.
        if (content != null && (content instanceof IMTextMessage)) {
            conversation.setLastMsg(((IMTextMessage) content).getContent());
        }
        return conversation;
    }

    public void insertConversationWithEntity(Conversation iconversation) {
        insertConversationWithEntity(iconversation, false);
    }

    /**
     * Inserts or updates the row keyed by the lower-cased conversation ID. When z is false, the
     * stored bizType wins over the incoming one, so only updateConversationBizType can change it.
     * Errors are printed and swallowed.
     */
    private void insertConversationWithEntity(Conversation iconversation, boolean z) {
        try {
            if (iconversation != null) {
                if (!TextUtils.isEmpty(iconversation.getConversationID())) {
                    ConversationDao conversationDao = getOpenReadableDb().getConversationDao();
                    ConversationDao conversationDao2 = getOpenWritableDb().getConversationDao();
                    String lowerCase = StringUtil.toLowerCase(iconversation.getConversationID());
                    // unique() fails when more than one row matches; the catch below then drops
                    // the write.
                    Conversation conversation = conversationDao.queryBuilder().where(ConversationDao.Properties.ConversationID.eq(lowerCase), new WhereCondition[0]).unique();
                    if (conversation != null) {
                        // Copying the stored primary key makes update() hit the existing row
                        // instead of creating a second one.
                        iconversation.setId(conversation.getId());
                        if (!z) {
                            iconversation.setBizType(conversation.getBizType());
                        }
                        conversationDao2.update(iconversation);
                    } else {
                        // The entity is inserted with its ID as given. Only rows built by
                        // insertionRecordForConversation are sure to be lower-cased already.
                        conversationDao2.insert(iconversation);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The list must not be null. Entries with no partner ID turn into null records and are
     * skipped.
     */
    public void insertConversations(List<IMConversation> list) {
        if (list.size() > 0) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                insertConversationWithEntity(insertionRecordForConversation(list.get(i)));
            }
        }
    }

    public void insertConversation(IMConversation iMConversation) {
        insertConversation(iMConversation, true);
    }

    public void insertConversation(IMConversation iMConversation, boolean z) {
        if (iMConversation != null && !TextUtils.isEmpty(iMConversation.getPartnerId())) {
            if (!z) {
                insertConversationWithEntity(insertionRecordForConversation(iMConversation));
            } else {
                insertConversationWithEntity(insertionRecordForConversation(iMConversation));
            }
        }
    }

    public void updateConversationBizType(IMConversation iMConversation) {
        insertConversationWithEntity(insertionRecordForConversation(iMConversation), true);
    }

    public void deleteConversation(IMConversation iMConversation) {
        deleteConversationForId(iMConversation.getPartnerId());
    }

    /**
     * Returns false for an empty ID or when the delete throws. Returns true even when no row
     * matched.
     */
    public boolean deleteConversationForId(String str) {
        boolean z = true;
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        try {
            getOpenWritableDb().getConversationDao().queryBuilder().where(ConversationDao.Properties.ConversationID.eq(StringUtil.toLowerCase(str)), new WhereCondition[0]).buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            z = false;
        }
        return z;
    }

    private void deleteAllMessageOfConversationForId(String str) {
        if (!TextUtils.isEmpty(str)) {
            try {
                getOpenWritableDb().getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationID.eq(StringUtil.toLowerCase(str)), new WhereCondition[0]).buildDelete().executeDeleteWithoutDetachingEntities();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The message delete runs whatever the conversation delete returned, so messages are removed
     * even when there was no conversation row.
     */
    public void deleteConversationAndItsMessagesForId(String str) {
        deleteConversationForId(str);
        deleteAllMessageOfConversationForId(str);
    }

    /**
     * When z is true, this runs extra queries per conversation for the latest message, its thread
     * and the unread count. List callers multiply that cost.
     */
    private IMConversation conversationWithEntity(Conversation conversation, boolean z) {
        IMConversation iMConversation = new IMConversation();
        iMConversation.setAvatarUrl(conversation.getAvatar());
        // Stored codes 1 and 2 come back as chat and groupchat; every other value comes back as
        // normal.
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
        // The owner is not stored in the row; it is always the currently bound user.
        iMConversation.setOwnerId(getUserId());
        iMConversation.setTitle(conversation.getName());
        iMConversation.setMsgIdSyncAt(conversation.getMsgIdSyncAt());
        iMConversation.setLastServerMsgId(conversation.getLastServerMsgId());
        iMConversation.setTopAtTime(conversation.getTopAtTime());
        if (z) {
            IMMessage lastMessageForId = CTChatMessageDbStore.instance().latestMessageForConversation(conversation.getConversationID(), iMConversation.getType());
            if (lastMessageForId != null) {
                iMConversation.setChatMessage(lastMessageForId);
                // The stored lastMsgAt is replaced by the latest message's own timestamp, so the
                // two can differ.
                iMConversation.setLastActivityTime("" + IMLibUtil.messageTimeStamp(lastMessageForId));
                String threadId = lastMessageForId.getThreadId();
                if (!TextUtils.isEmpty(threadId)) {
                    IMThreadInfo threadForId = CTChatThreadDbStore.instance().threadForId(threadId);
                    if (threadForId != null) {
                        iMConversation.setMessageThreadInfo(threadForId);
                    }
                }
            }
            iMConversation.setUnReadCount(CTChatMessageDbStore.instance().unReadCountMessageForConversation(conversation.getConversationID()));
        }
        return iMConversation;
    }

    public IMConversation conversationForId(String str) {
        return conversationInfo(str, true);
    }

    public IMConversation conversationForId(String str, boolean z, boolean z2) {
        return conversationInfo(str, z);
    }

    /**
     * Returns null for an empty ID, a missing row, or any error.
     */
    public IMConversation conversationInfo(String str, boolean z) {
        IMConversation iMConversation = null;
        try {
            if (!TextUtils.isEmpty(str)) {
                Conversation conversation = getOpenReadableDb().getConversationDao().queryBuilder().where(ConversationDao.Properties.ConversationID.eq(StringUtil.toLowerCase(str)), new WhereCondition[0]).limit(1).unique();
                iMConversation = conversation == null ? null : conversationWithEntity(conversation, z);
            }
        } catch (Exception e) {
            e.printStackTrace();
            iMConversation = null;
        }
        return iMConversation;
    }

    public IMConversation lastCreatconversation() {
        try {
            List<Conversation> list = getOpenReadableDb().getConversationDao().queryBuilder().orderDesc(ConversationDao.Properties.CreateAt).list();
            if (list == null || list.size() == 0) {
                return null;
            }
            // Newest conversation whose creation time is a 13-digit millisecond timestamp
            for (Conversation conversation : list) {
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
     * All or nothing. Returns null if the list is null, any ID is empty, or any ID has no row.
     * Otherwise the conversations come back fully loaded, in input order. An empty input gives an
     * empty list.
     */
    public List<IMConversation> conversationsForIds(List<String> list) {
        List<IMConversation> list2 = null;
        boolean z = false;
        if (list != null) {
            list2 = new ArrayList<>();
            int size = list.size();
            int i = 0;
            while (true) {
                if (i >= size) {
                    z = true;
                    break;
                }
                String str = list.get(i);
                if (TextUtils.isEmpty(str)) {
                    break;
                }
                IMConversation conversationForId = conversationForId(StringUtil.toLowerCase(str));
                if (conversationForId == null) {
                    break;
                }
                list2.add(conversationForId);
                i++;
            }
        }
        if (!z) {
            return null;
        }
        return list2;
    }

    public List<IMConversation> allConversations(boolean z) {
        List<IMConversation> list;
        List<IMConversation> list2 = null;
        try {
            // Newest activity first. z chooses whether each entry also loads its last message and
            // unread count.
            List<Conversation> list3 = getOpenReadableDb().getConversationDao().queryBuilder().orderDesc(ConversationDao.Properties.LastMsgAt).list();
            if (list3 == null) {
                return null;
            }
            int size = list3.size();
            list2 = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                IMConversation composeconversation = conversationWithEntity(list3.get(i), z);
                if (composeconversation != null) {
                    list2.add(composeconversation);
                }
            }
            list = list2;
        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    public List<Conversation> allConversationsForJudgeActive() {
        try {
            return getOpenReadableDb().getConversationDao().queryBuilder().orderDesc(ConversationDao.Properties.LastMsgAt).list();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<Conversation> allActiveConversations() {
        try {
            // The where clause is appended to the DAO's own select, so columns are referenced
            // through the alias T. It picks conversations whose message-ID sync marker is missing,
            // whose last server message ID is empty or '0', or whose marker is still below the
            // last server message ID.
            return getOpenReadableDb().getConversationDao().queryRaw(" where length(T.MSG_ID_SYNC_AT) = 0 or T.MSG_ID_SYNC_AT IS NULL or  length(T.LAST_SERVER_MSG_ID) = 0 or  T.LAST_SERVER_MSG_ID = '0' or  T.MSG_ID_SYNC_AT <  T.LAST_SERVER_MSG_ID order by T.LAST_MSG_AT desc", new String[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<IMConversation> allConversationsDescOrderByTopTime() {
        List<IMConversation> list;
        List<IMConversation> list2 = null;
        try {
            // Pinned conversations first, latest pin first, then by last activity. In SQLite,
            // descending order puts rows with a null TopAtTime last.
            List<Conversation> list3 = getOpenReadableDb().getConversationDao().queryBuilder().orderDesc(ConversationDao.Properties.TopAtTime, ConversationDao.Properties.LastMsgAt).list();
            if (list3 == null) {
                return null;
            }
            int size = list3.size();
            list2 = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                IMConversation composeconversation = conversationWithEntity(list3.get(i), false);
                if (composeconversation != null) {
                    list2.add(composeconversation);
                }
            }
            list = list2;
        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    public boolean hasConversation() {
        try {
            // Reads at most one row. Any error counts as having no conversation.
            if (getOpenReadableDb().getConversationDao().queryRaw("limit 1", new String[0]).size() > 0) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public List<IMConversation> getConversationsWithLimit(String str, int i, boolean z) {
        List<IMConversation> list = null;
        // An empty or zero cursor becomes Long.MAX_VALUE, so the first page starts from the newest
        // conversation.
        if (TextUtils.isEmpty(str) || StringUtil.toLong(str) == 0) {
            str = "9223372036854775807";
        }
        if (!TextUtils.isEmpty(str) && i >= 0) {
            try {
                // The cursor is exclusive. Passing the last lastMsgAt of one page gives the next
                // page, but other rows with that same time are skipped too. A limit of 0 gives an
                // empty list.
                List<Conversation> list2 = getOpenReadableDb().getConversationDao().queryBuilder().where(ConversationDao.Properties.LastMsgAt.lt(str), new WhereCondition[0]).orderDesc(ConversationDao.Properties.LastMsgAt).limit(i).list();
                if (list2 != null) {
                    list = new ArrayList<>();
                    int size = list2.size();
                    for (int i2 = 0; i2 < size; i2++) {
                        list.add(conversationWithEntity(list2.get(i2), true));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public List<IMConversation> getLatestConversationsWithLimit(String str, int i, boolean z) {
        List<IMConversation> list;
        List<IMConversation> list2 = null;
        // The substituted value is never empty, so this returns null only for a negative limit.
        // The query below does not filter on str.
        if (TextUtils.isEmpty(TextUtils.isEmpty(str) || StringUtil.toLong(str) == 0 ? "9223372036854775807" : str) || i < 0) {
            return null;
        }
        try {
            List<Conversation> list3 = getOpenReadableDb().getConversationDao().queryBuilder().orderDesc(ConversationDao.Properties.LastMsgAt).limit(i).list();
            if (list3 == null) {
                return null;
            }
            list2 = new ArrayList<>();
            int size = list3.size();
            for (int i2 = 0; i2 < size; i2++) {
                IMConversation composeconversation = conversationWithEntity(list3.get(i2), true);
                if (composeconversation != null) {
                    list2.add(composeconversation);
                }
            }
            // If a conversion throws, the catch returns the entries converted so far; if the query
            // itself throws, it returns null.
            list = list2;
        } catch (Exception e) {
            e.printStackTrace();
            list = list2;
        }
        return list;
    }

    public List<IMConversation> getLatestNotIMPlusConversationsWithLimit(String str, int i, boolean z) {
        List<IMConversation> list;
        List<IMConversation> list2 = null;
        if (TextUtils.isEmpty(TextUtils.isEmpty(str) || StringUtil.toLong(str) == 0 ? "9223372036854775807" : str) || i < 0) {
            return null;
        }
        try {
            // Keeps only bizType values below 1300 that are not in the listed set.
            List<Conversation> list3 = getOpenReadableDb().getConversationDao().queryBuilder().where(ConversationDao.Properties.BizType.lt(1300), ConversationDao.Properties.BizType.notIn(Arrays.asList(1003, 1110, 1105, 1115))).orderDesc(ConversationDao.Properties.LastMsgAt).limit(i).list();
            if (list3 == null) {
                return null;
            }
            list2 = new ArrayList<>();
            int size = list3.size();
            for (int i2 = 0; i2 < size; i2++) {
                IMConversation composeconversation = conversationWithEntity(list3.get(i2), true);
                if (composeconversation != null) {
                    list2.add(composeconversation);
                }
            }
            list = list2;
        } catch (Exception e) {
            e.printStackTrace();
            list = list2;
        }
        return list;
    }

    public List<IMConversation> getAllTopConversations() {
        List<IMConversation> list;
        List<IMConversation> list2 = null;
        List<Conversation> topList = null;
        try {
            // Only a null TopAtTime counts as unpinned. A row whose top time was set to an empty
            // string still appears here.
            topList = getOpenReadableDb().getConversationDao().queryBuilder().where(ConversationDao.Properties.TopAtTime.isNotNull(),new WhereCondition[]{}).orderDesc(ConversationDao.Properties.TopAtTime).list();
            if (topList == null) {
                return null;
            }
            list2 = new ArrayList<>();
            int size = topList.size();
            for (int i = 0; i < size; i++) {
                IMConversation composeconversation = conversationWithEntity(topList.get(i), false);
                if (composeconversation != null) {
                    list2.add(composeconversation);
                }
            }
            list = list2;
        } catch (Exception e) {
            e.printStackTrace();
            list = list2;
        }
        return list;
    }

    public void updateLastMsgAtForConversationId(String str, String str2) {
        // Nothing happens for an empty ID or empty time, or when no row exists.
        if (!TextUtils.isEmpty(str)) {
            if (!TextUtils.isEmpty(str2)) {
                try {
                    Conversation conversation = getOpenReadableDb().getConversationDao().queryBuilder().where(ConversationDao.Properties.ConversationID.eq(StringUtil.toLowerCase(str)), new WhereCondition[0]).unique();
                    if (conversation != null) {
                        ConversationDao conversationDao = getOpenWritableDb().getConversationDao();
                        conversation.setLastMsgAt(str2);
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

    public void updateBlockForConversationId(String str, boolean z) {
        if (!TextUtils.isEmpty(str)) {
            try {
                Conversation conversation = getOpenReadableDb().getConversationDao().queryBuilder().where(ConversationDao.Properties.ConversationID.eq(StringUtil.toLowerCase(str)), new WhereCondition[0]).unique();
                if (conversation != null) {
                    ConversationDao conversationDao = getOpenWritableDb().getConversationDao();
                    conversation.setIsBlock(z);
                    conversationDao.update(conversation);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void updateTopTimeForConversationId(String str, String str2) {
        if (!TextUtils.isEmpty(str)) {
            try {
                Conversation conversation = getOpenReadableDb().getConversationDao().queryBuilder().where(ConversationDao.Properties.ConversationID.eq(StringUtil.toLowerCase(str)), new WhereCondition[0]).unique();
                if (conversation != null) {
                    ConversationDao conversationDao = getOpenWritableDb().getConversationDao();
                    // str2 is stored as given. Passing null removes the conversation from
                    // getAllTopConversations.
                    conversation.setTopAtTime(str2);
                    conversationDao.update(conversation);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads every row only to count them. The database file is per user, so every row belongs to
     * the current owner. Returns 0 on error.
     */
    public int queryConversationCountByOwnerId() {
        int i = 0;
        try {
            List<Conversation> list = getOpenReadableDb().getConversationDao().queryBuilder().list();
            if (list != null) {
                i = list.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

}
