/*
 * Maps conversations between the app-facing CTConversationInfo model and the stored Conversation
 * entity, and saves, reads, updates and deletes them in the per-user chat database reached through
 * the inherited CTChatDbStoreTool helpers. Writes go through insertionRecordForConversation, which
 * builds an entity, and then insertConversationWithEntity, which upserts it by lowercased
 * conversation id. Reads go the other way through conversationWithEntity, which also asks
 * CTChatMessageDbStore for each unread count. Each call opens a fresh DAO session, so
 * CTChatDbStore must be initialised first, and most methods catch exceptions and fall back to
 * null, false or zero.
 */
package ctrip.android.imlib.framework.chatdb.store;

import android.text.TextUtils;

import ctrip.android.imlib.chatenum.ConversationType;
import ctrip.android.imlib.sdk.db.dao.ConversationDao;
import ctrip.android.imlib.sdk.db.dao.ConversationDao.Properties;
import ctrip.android.imlib.sdk.db.dao.MessageDao;
import ctrip.android.imlib.sdk.db.entity.Conversation;
import ctrip.android.imlib.manager.ConversationManager;
import ctrip.android.imlib.model.CTChatMessageContent;
import ctrip.android.imlib.model.CTChatTextMessage;
import ctrip.android.imlib.model.CTConversationInfo;
import ctrip.android.imlib.service.CTChatMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CTChatConversationDbStore extends CTChatDbStoreTool {

    private static CTChatConversationDbStore conversationDbStore = null;

    /**
     * Lazily creates the shared store with double-checked locking; the store keeps no data of its
     * own, so every caller works on the same database through CTChatDbStore.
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
     * Returns null when the info is null or has no partner id; otherwise copies its fields into a
     * new entity that has no primary key yet.
     */
    public Conversation insertionRecordForConversation(CTConversationInfo conversationInfo) {
        Conversation conversationRecord = null;
        if (conversationInfo != null && !TextUtils.isEmpty(conversationInfo.getPartnerId())) {
            conversationRecord = new Conversation();
            conversationRecord.setAvatar(conversationInfo.getAvatarUrl());
            // Type strings are compared ignoring case: "chat" and "groupchat" map to their
            // ConversationType values, and anything else, null included, falls back to normal.
            int chatType = ConversationType.normal.getValue();
            if ("chat".equalsIgnoreCase(conversationInfo.getType())) {
                chatType = ConversationType.chat.getValue();
            } else if ("groupchat".equalsIgnoreCase(conversationInfo.getType())) {
                chatType = ConversationType.group_chat.getValue();
            }
            conversationRecord.setChatType(chatType);
            // Lowercasing here keeps the stored key in the same form every lookup in this class
            // queries with, so "AbC" and "abc" reach the same row.
            conversationRecord.setConversationID(conversationInfo.getPartnerId().toLowerCase());
            conversationRecord.setCreateAt(conversationInfo.getCreateTime());
            conversationRecord.setIsBlock(conversationInfo.getIsBlock());
            conversationRecord.setLastMsgAt(conversationInfo.getLastActivityTime());
            conversationRecord.setMsgSyncAt(conversationInfo.getMsgSyncAt());
            conversationRecord.setBizType(conversationInfo.getBizType());
            conversationRecord.setUpdateAt(conversationInfo.getUpdateAt());
            conversationRecord.setName(conversationInfo.getTitle());
            conversationRecord.setMsgIdSyncAt(conversationInfo.getMsgIdSyncAt());
            conversationRecord.setLastServerMsgId(conversationInfo.getLastServerMsgId());
            conversationRecord.setTopAtTime(conversationInfo.getTopAtTime());

            // Only a text message supplies a last-message preview; any other content type, or no
            // message at all, leaves lastMsg unset.
            CTChatMessage chatMessage = conversationInfo.getChatMessage();
            CTChatMessageContent msgContent = chatMessage == null ? null : chatMessage.getContent();
            if (msgContent != null && msgContent instanceof CTChatTextMessage) {
                conversationRecord.setLastMsg(((CTChatTextMessage) msgContent).getContent());
            }
        }
        return conversationRecord;
    }

    /**
     * Upserts by conversation id. When a row exists, its primary key is copied onto the passed
     * entity so that update replaces that whole row; otherwise a new row is inserted. A null
     * entity or an empty id is ignored.
     */
    public void insertConversationWithEntity(Conversation conversation) {
        try {
            if (conversation != null && !TextUtils.isEmpty(conversation.getConversationID())) {
                ConversationDao conversationDao = getOpenReadableDb().getConversationDao();
                ConversationDao insertDao = getOpenWritableDb().getConversationDao();
                // unique() throws when more than one row matches; that and any database error are
                // caught below and only printed, so the caller never learns that the write failed.
                Conversation conversationRecord = conversationDao
                        .queryBuilder().where(Properties.ConversationID
                                .eq(conversation.getConversationID().toLowerCase()))
                        .unique();
                if (conversationRecord != null) {
                    conversation.setId(conversationRecord.getId());
                    insertDao.update(conversation);
                } else {
                    insertDao.insert(conversation);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts and upserts each entry in order. An entry that converts to null, because it is null
     * or has no partner id, is skipped by insertConversationWithEntity.
     */
    public void insertConversations(List<CTConversationInfo> chatConversations) {
        if (chatConversations.size() > 0) {
            for (int i = 0, n = chatConversations.size(); i < n; i++) {
                Conversation conversation = insertionRecordForConversation(
                        chatConversations.get(i));
                insertConversationWithEntity(conversation);
            }
        }
    }

    public void insertConversation(CTConversationInfo conversationInfo) {
        insertConversation(conversationInfo, true);
    }

    /**
     * Upserts one conversation when it has a partner id; the one-argument overload passes true for
     * notified.
     */
    public void insertConversation(CTConversationInfo conversationInfo, boolean notified) {
        if (conversationInfo != null && !TextUtils.isEmpty(conversationInfo.getPartnerId())) {
            if (!notified) {
                Conversation conversation = insertionRecordForConversation(conversationInfo);
                insertConversationWithEntity(conversation);
            } else {
                Conversation conversation = insertionRecordForConversation(conversationInfo);
                insertConversationWithEntity(conversation);
            }
        }
    }

    /**
     * Deletes only the conversation row for the info's partner id; its messages stay in the
     * message table.
     */
    public void deleteConversation(CTConversationInfo conversationInfo) {
        deleteConversationForId(conversationInfo.getPartnerId());
    }

    /**
     * Returns true whenever the delete statement runs without throwing, even if no row matched.
     * Returns false for an empty id or a failed delete.
     */
    public boolean deleteConversationForId(String conversationId) {
        boolean deleted = false;
        if (!TextUtils.isEmpty(conversationId)) {
            try {
                // Deleting without detaching leaves cached entities in the session's identity
                // scope; that session is a new one, built just for this call.
                getOpenWritableDb().getConversationDao()
                        .queryBuilder().where(Properties.ConversationID
                                .eq(conversationId.toLowerCase()))
                        .buildDelete().executeDeleteWithoutDetachingEntities();
                deleted = true;
            } catch (Exception ex) {
            }
        }
        return deleted;
    }

    /**
     * Removes every message row whose conversation id equals the lowercased id; failures are
     * printed and ignored.
     */
    private void deleteAllMessageOfConversationForId(String conversationId) {
        if (!TextUtils.isEmpty(conversationId)) {
            try {
                getOpenWritableDb().getMessageDao()
                        .queryBuilder().where(MessageDao.Properties.ConversationID
                                .eq(conversationId.toLowerCase())).buildDelete()
                        .executeDeleteWithoutDetachingEntities();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The conversation row goes first and its messages second. Each step catches its own failure,
     * so the messages are still deleted when the row delete fails.
     */
    public void deleteConversationAndItsMessagesForId(String conversationId) {
        deleteConversationForId(conversationId);
        deleteAllMessageOfConversationForId(conversationId);
    }

    /**
     * Builds the model from a stored entity: chat type 1 becomes "chat", 2 becomes "groupchat" and
     * any other value "normal". The owner id comes from the logged-in user. The unread count costs
     * one extra message query per conversation, and every list method below pays that for each
     * row.
     */
    private CTConversationInfo conversationWithEntity(Conversation conversation) {
        CTConversationInfo conversaionInfo = new CTConversationInfo();
        conversaionInfo.setAvatarUrl(conversation.getAvatar());
        if (conversation.getChatType() == 1) {
            conversaionInfo.setType("chat");
        } else if (conversation.getChatType() == 2) {
            conversaionInfo.setType("groupchat");
        } else {
            conversaionInfo.setType("normal");
        }
        conversaionInfo.setIsBlock(conversation.getIsBlock());
        conversaionInfo.setCreateTime(conversation.getCreateAt());
        conversaionInfo.setId(conversation.getId());
        conversaionInfo.setBizType(conversation.getBizType());
        conversaionInfo.setUpdateAt(conversation.getUpdateAt());
        conversaionInfo.setMsgSyncAt(conversation.getMsgSyncAt());
        conversaionInfo.setLastActivityTime(conversation.getLastMsgAt());
        conversaionInfo.setPartnerId(conversation.getConversationID());
        conversaionInfo.setOwnerId(this.getUserId());
        conversaionInfo.setTitle(conversation.getName());
        conversaionInfo.setMsgIdSyncAt(conversation.getMsgIdSyncAt());
        conversaionInfo.setLastServerMsgId(conversation.getLastServerMsgId());
        conversaionInfo.setTopAtTime(conversation.getTopAtTime());
        int unReadCount = CTChatMessageDbStore.instance()
                .unReadCountMessageForConversation(conversation.getConversationID());
        conversaionInfo.setUnReadCount(unReadCount);
        return conversaionInfo;
    }

    /**
     * Looks up one conversation by lowercased id; returns null for an empty id, for no match, or
     * on any database error.
     */
    public CTConversationInfo conversationForId(String conversationId) {
        CTConversationInfo conversationInfo = null;
        try {
            if (!TextUtils.isEmpty(conversationId)) {
                Conversation conversation = getOpenReadableDb().getConversationDao()
                        .queryBuilder().where(Properties.ConversationID
                                .eq(conversationId.toLowerCase())).limit(1).unique();
                conversationInfo = conversation == null ? null
                        : conversationWithEntity(conversation);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return conversationInfo;
    }

    /**
     * Walks conversations by descending creation time and returns the first one that passes the
     * length check. A newer row with a 10-character value is skipped in favour of an older
     * 13-character one. Returns null when no row qualifies.
     */
    public CTConversationInfo lastCreatconversation() {
        CTConversationInfo conversationInfo = null;
        try {
            ConversationDao conversationDao = getOpenReadableDb().getConversationDao();
            List<Conversation> conversationTmpList = conversationDao.queryBuilder()
                    .orderDesc(Properties.CreateAt)
                    .list();
            if (conversationTmpList == null || conversationTmpList.size() == 0) {
                return null;
            }

            // Only a 13-digit (millisecond) creation time counts as valid
            for (Conversation conversation : conversationTmpList) {
                String string = conversation.getCreateAt();
                if (TextUtils.isEmpty(string) || string.length() != 13) {
                    continue;
                }
                conversationInfo = conversationWithEntity(conversation);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return conversationInfo;
    }

    /**
     * Works all-or-nothing. One empty id, or one id with no stored conversation, makes the whole
     * result null; for ["a","b"] with "b" missing the result is null, not ["a"]. A null list gives
     * null and an empty list gives an empty list.
     */
    public List<CTConversationInfo> conversationsForIds(List<String> conversationIds) {
        boolean success = false;
        List<CTConversationInfo> conversationInfoList = null;
        if (conversationIds != null) {
            conversationInfoList = new ArrayList<>();
            success = true;
            for (int i = 0, n = conversationIds.size(); i < n; i++) {
                String conversationId = conversationIds.get(i);
                if (TextUtils.isEmpty(conversationId)) {
                    success = false;
                    break;
                }

                CTConversationInfo conversationInfo = conversationForId(
                        conversationId.toLowerCase());
                if (conversationInfo == null) {
                    success = false;
                    break;
                }

                conversationInfoList.add(conversationInfo);
            }
        }
        return success == false ? null : conversationInfoList;
    }

    /**
     * Returns every conversation, most recent message time first. The result is null only if the
     * query itself throws; an error during conversion returns the rows converted so far.
     */
    public List<CTConversationInfo> allConversations() {
        List<CTConversationInfo> conversationList = null;
        try {
            ConversationDao conversationDao = getOpenReadableDb().getConversationDao();
            List<Conversation> conversationTmpList = conversationDao.queryBuilder()
                    .orderDesc(Properties.LastMsgAt).list();
            if (conversationTmpList != null) {
                conversationList = new ArrayList<>();
                for (int i = 0; i < conversationTmpList.size(); i++) {
                    CTConversationInfo conversationInfo = conversationWithEntity(
                            conversationTmpList.get(i));
                    if (conversationInfo != null) {
                        conversationList.add(conversationInfo);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return conversationList;
    }

    /**
     * Uses the same ordering as allConversations but returns the raw entities, skipping conversion
     * and its per-row unread-count queries.
     */
    public List<Conversation> allConversationsForJudgeActive() {
        List<Conversation> conversationList = null;
        try {
            ConversationDao conversationDao = getOpenReadableDb().getConversationDao();
            conversationList = conversationDao.queryBuilder()
                    .orderDesc(Properties.LastMsgAt).list();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return conversationList;
    }

    public List<Conversation> allActiveConversations() {
        List<Conversation> conversationList = null;
        // greenDAO's queryRaw appends this clause to a SELECT over the conversation table aliased
        // T. A row is returned when its id-sync marker is empty or null, when its last server
        // message id is empty or "0", or when the marker compares below the last server message
        // id.
        String sql =
                " where length(T.MSG_ID_SYNC_AT) = 0"
                        + " or T.MSG_ID_SYNC_AT IS NULL"
                        + " or  length(T.LAST_SERVER_MSG_ID) = 0"
                        + " or  T.LAST_SERVER_MSG_ID = '0'"
                        + " or  T.MSG_ID_SYNC_AT <  T.LAST_SERVER_MSG_ID"
                        + " order by T.LAST_MSG_AT desc";
        try {
            ConversationDao conversationDao = getOpenReadableDb().getConversationDao();
            conversationList = conversationDao.queryRaw(sql);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return conversationList;
    }

    /**
     * Sorts by pin time, with last message time breaking ties. SQLite puts null pin times last in
     * a descending sort, so pinned conversations come before unpinned ones.
     */
    public List<CTConversationInfo> allConversationsDescOrderByTopTime() {
        List<CTConversationInfo> conversationList = null;
        try {
            ConversationDao conversationDao = getOpenReadableDb().getConversationDao();
            List<Conversation> conversationTmpList = conversationDao.queryBuilder()
                    .orderDesc(Properties.TopAtTime, Properties.LastMsgAt).list();
            if (conversationTmpList != null) {
                conversationList = new ArrayList<>();
                for (int i = 0; i < conversationTmpList.size(); i++) {
                    CTConversationInfo conversationInfo = conversationWithEntity(
                            conversationTmpList.get(i));
                    if (conversationInfo != null) {
                        conversationList.add(conversationInfo);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return conversationList;
    }


    /**
     * The raw clause "limit 1" fetches at most one row, so this checks whether any conversation
     * exists without loading them all. Any error reports false.
     */
    public boolean hasConversation() {
        boolean success = false;
        try {
            ConversationDao conversationDao = getOpenReadableDb().getConversationDao();
            String sqlTemplate = "limit 1";
            List<Conversation> conversationList = conversationDao.queryRaw(sqlTemplate);
            if (conversationList.size() > 0) {
                success = true;
            }
        } catch (Exception ex) {
        }
        return success;
    }

    /**
     * Pages backwards: returns up to limit conversations whose last message time is strictly
     * before lastMsgAt, newest first. Each one is passed to ConversationManager.appendMessageInfo
     * before it is added. Passing the last returned item's time as lastMsgAt fetches the next
     * older page. An empty lastMsgAt or a negative limit returns null.
     */
    public List<CTConversationInfo> getConversationsWithLimit(String lastMsgAt, int limit,
            boolean signal) {
        List<CTConversationInfo> conversationList = null;
        if (!TextUtils.isEmpty(lastMsgAt) && limit >= 0) {
            try {
                ConversationDao conversationDao = getOpenReadableDb().getConversationDao();
                List<Conversation> conversationTmpList = conversationDao.queryBuilder()
                        .where(Properties.LastMsgAt.lt(lastMsgAt))
                        .orderDesc(Properties.LastMsgAt)
                        .limit(limit).list();
                if (conversationTmpList != null) {
                    conversationList = new ArrayList<>();
                    CTConversationInfo conversationInfo = null;
                    for (int i = 0, n = conversationTmpList.size(); i < n; i++) {
                        conversationInfo = conversationWithEntity(conversationTmpList.get(i));
                        if (conversationInfo != null) {
                            ConversationManager.appendMessageInfo(conversationInfo);
                            conversationList.add(conversationInfo);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return conversationList;
    }

    /**
     * Returns up to limit conversations strictly newer than lastMsgAt, newest first. When more
     * than limit are newer, the ones closest to lastMsgAt are left out. Unlike the older-page
     * query, this does not call appendMessageInfo.
     */
    public List<CTConversationInfo> getLatestConversationsWithLimit(
            String lastMsgAt, int limit, boolean signal) {
        List<CTConversationInfo> conversationList = null;
        if (!TextUtils.isEmpty(lastMsgAt) && limit >= 0) {
            try {
                ConversationDao conversationDao = getOpenReadableDb().getConversationDao();
                List<Conversation> conversationTmpList = conversationDao.queryBuilder()
                        .where(Properties.LastMsgAt.gt(lastMsgAt))
                        .orderDesc(Properties.LastMsgAt)
                        .limit(limit).list();
                if (conversationTmpList != null) {
                    conversationList = new ArrayList<>();
                    CTConversationInfo conversationInfo = null;
                    for (int i = 0, n = conversationTmpList.size(); i < n; i++) {
                        conversationInfo = conversationWithEntity(conversationTmpList.get(i));
                        if (conversationInfo != null) {
                            conversationList.add(conversationInfo);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return conversationList;
    }

    /**
     * Returns only rows with a non-null pin time, most recently pinned first.
     */
    public List<CTConversationInfo> getAllTopConversations() {
        List<CTConversationInfo> conversationList = null;
        try {
            ConversationDao conversationDao = getOpenReadableDb().getConversationDao();
            List<Conversation> conversationTmpList = conversationDao.queryBuilder()
                    .where(Properties.TopAtTime.isNotNull())
                    .orderDesc(Properties.TopAtTime)
                    .list();
            if (conversationTmpList != null) {
                conversationList = new ArrayList<>();
                CTConversationInfo conversationInfo = null;
                for (int i = 0, n = conversationTmpList.size(); i < n; i++) {
                    conversationInfo = conversationWithEntity(conversationTmpList.get(i));
                    if (conversationInfo != null) {
                        conversationList.add(conversationInfo);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return conversationList;
    }

    /**
     * Does nothing for an empty id or an empty time. The row is read through a readable session
     * and written back through a writable one; a missing row is left alone.
     */
    public void updateLastMsgAtForConversationId(String conversationId, String lastMsgAt) {
        if (!TextUtils.isEmpty(conversationId)) {
            if (!TextUtils.isEmpty(lastMsgAt)) {
                try {
                    ConversationDao conversationDao = getOpenReadableDb().getConversationDao();
                    Conversation conversationRecord = conversationDao.queryBuilder()
                            .where(Properties.ConversationID
                                    .eq(conversationId.toLowerCase()))
                            .unique();
                    if (conversationRecord != null) {
                        ConversationDao insertDao = getOpenWritableDb().getConversationDao();
                        conversationRecord.setLastMsgAt(lastMsgAt);
                        insertDao.update(conversationRecord);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Changes only the block flag; every other field is written back as it was read.
     */
    public void updateBlockForConversationId(String conversationId, boolean isBlock) {
        if (!TextUtils.isEmpty(conversationId)) {
            try {
                ConversationDao conversationDao = getOpenReadableDb().getConversationDao();
                Conversation conversationRecord = conversationDao.queryBuilder()
                        .where(Properties.ConversationID
                                .eq(conversationId.toLowerCase()))
                        .unique();
                if (conversationRecord != null) {
                    ConversationDao insertDao = getOpenWritableDb().getConversationDao();
                    conversationRecord.setIsBlock(isBlock);
                    insertDao.update(conversationRecord);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * topAtTime is not checked, so passing null clears the pin and drops the row from
     * getAllTopConversations.
     */
    public void updateTopTimeForConversationId(String conversationId, String topAtTime) {
        if (!TextUtils.isEmpty(conversationId)) {
            try {
                ConversationDao conversationDao = getOpenReadableDb().getConversationDao();
                Conversation conversationRecord = conversationDao.queryBuilder()
                        .where(Properties.ConversationID
                                .eq(conversationId.toLowerCase())).unique();
                if (conversationRecord != null) {
                    ConversationDao insertDao = getOpenWritableDb().getConversationDao();
                    conversationRecord.setTopAtTime(topAtTime);
                    insertDao.update(conversationRecord);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads every row in the open database's conversation table and counts them; returns 0 on
     * error.
     */
    public int queryConversationCountByOwnerId() {
        try {
            List<Conversation> conversationList = getOpenReadableDb().getConversationDao()
                    .queryBuilder().list();
            return conversationList == null ? 0 : conversationList.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

}
