/*
 * Stores, reads and updates one-to-one chat message rows in a message table behind a content
 * provider. A row is known by a server message id (_mid), which is "-1" until assigned, and by a
 * client-side local id (_localid). Inserts, deletes and simple updates go through ContentResolver
 * insert/update/delete with bound arguments. Aggregate and list queries build raw SQL text, with
 * single quotes doubled by escapeSql, and pass it to ContentResolver.call; the method name picks
 * the provider handler and is also the Bundle key the result comes back under. Conversation
 * filters match the (user, target) pair in both directions, case-insensitively. insertRecord and
 * the two existence checks are synchronized on the class, so a duplicate check and its insert
 * cannot interleave with another insert through this class.
 */
package com.ctrip.im.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ctrip.im.message.ImageMessage;
import com.ctrip.im.message.MessageStatus;
import com.ctrip.im.message.MessageType;
import com.ctrip.im.model.ChatMessageBean;
import com.ctrip.im.model.FlightHotelMessageBean;
import com.ctrip.im.service.ChatMessage;
import com.ctrip.im.utils.AccountUtil;
import com.ctrip.im.utils.CommonUtil;
import com.ctrip.im.utils.LocalCache;
import com.ctrip.im.utils.MessageCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods and no fields, so every call reads or writes the provider directly and
 * no state is kept between calls.
 */
public class UserMessageRecord {

    /**
     * 把MessageBean插入数据库，返回当前插入的消息记录的时间戳
     *
     * @param context
     * @param message
     * @return 当前插入的消息记录的时间戳
     */
    public static synchronized long insertRecord(Context context, ChatMessage message) {
        // Stores the message's own body; the three-argument overload lets a caller store a
        // different body text for the same message.
        return insertRecord(context, message, message.getBody());
    }

    /**
     * 把MessageBean插入数据库，返回当前插入的消息记录的时间戳
     *
     * @param context
     * @param message
     * @return 当前插入的消息记录的时间戳
     */
    public static synchronized long insertRecord(Context context, ChatMessage message, String body) {
        // Three outcomes share this value: 0 when the message is already stored, -1 when anything
        // throws, and otherwise the timestamp written to the row.
        long curTimeStamp = 0;
        try {
            // A message that already has a server id is skipped if any row carries that _mid, so a
            // message delivered twice is stored once.
            if (!("-1".equals(message.getMessageId())) && UserMessageRecord.isMessageExist(context, message
                    .getMessageId())) {
                return curTimeStamp;
            }

            // Without a server id, the local id is the only key. A local id of "-1" is never
            // looked up, so a message with both ids at "-1" is always inserted.
            if (("-1".equals(message.getMessageId())) && !("-1".equals(message.getLocalId())) && UserMessageRecord
                    .isMessageExistLocal(context, message.getLocalId())) {
                return curTimeStamp;
            }

            // Both addresses are reduced to bare names before the lookup, matching how _from and
            // _to are written below. queryMaxTimestamp checks both directions of the conversation,
            // and an empty conversation yields whatever the provider returns, or 0 when no Bundle
            // comes back.
            long maxTimeStamp = UserMessageRecord.queryMaxTimestamp(context, AccountUtil
                            .parseBareName(message.getFrom()),
                    AccountUtil.parseBareName(message.getTo()));
            curTimeStamp = maxTimeStamp;
            // The stored timestamp defaults to the conversation maximum. It is replaced by the
            // message's own timestamp only when CommonUtil.isAfter(messageTime, max) is false.
            // Whichever value wins is also the method's return value.
            if (!CommonUtil.isAfter(message.getTimeStamp(), maxTimeStamp)) {
                curTimeStamp = message.getTimeStamp();
            }

            // Column names here must match the ones the raw SQL queries below filter and select
            // on. _status is stored as the enum ordinal, so reordering MessageStatus constants
            // changes the meaning of rows already saved.
            ContentValues values = new ContentValues();
            values.put("_localid", message.getLocalId());
            values.put("_mid", message.getMessageId());
            values.put("_from", AccountUtil.parseBareName(message.getFrom()));
            values.put("_to", AccountUtil.parseBareName(message.getTo()));
            values.put("_body", body);
            values.put("_bizType", message.getBizType());
            values.put("_type", message.getType());
            values.put("_btype", message.getContentType().getValue());
            values.put("_status", message.getStatus().ordinal());
            values.put("_read", message.getRead());
            values.put("_visible", message.getVisibility());
            values.put("_timestamp", curTimeStamp);
            values.put("_thread_id", message.getThreadId());
            values.put("_play", message.getPlay());

            // Image columns are filled only for IMAGE content. The cast relies on every IMAGE
            // message being an ImageMessage; a ClassCastException is caught below and turns into a
            // -1 result.
            if (message.getContentType() == MessageType.IMAGE) {
                values.put("_url", ((ImageMessage) message).getURL());
                values.put("_thumburl", ((ImageMessage) message).getThumbURL());
                values.put("_width", ((ImageMessage) message).getWidth());
                values.put("_height", ((ImageMessage) message).getHeight());
            }

            // The returned Uri is ignored; a failure only surfaces if insert throws.
            context.getContentResolver().insert(UserMessageColumns.getContentUri(), values);
        } catch (Exception e) {
            // -1 separates a failed insert from the 0 returned for a duplicate.
            curTimeStamp = -1L;
            e.printStackTrace();
        }

        return curTimeStamp;
    }

    /**
     * 判断messageid的消息是否存在
     *
     * @param context
     * @param messageId 插入消息ID
     * @return 是否已经存在该ID的消息
     */
    public static synchronized boolean isMessageExist(Context context, String messageId) {
        // Returns false for "-1" without querying, and also when the query throws. A caller like
        // insertRecord then treats the id as new and inserts it.
        Cursor cursor = null;
        boolean isExist = false;
        try {
            if (!"-1".equals(messageId)) {
                // Only the _mid column is projected because only the row count matters. The id is
                // bound as an argument, so it needs no escaping.
                cursor = context.getContentResolver().query(UserMessageColumns.getContentUri(),
                        new String[]{"_mid"},
                        "_mid=?",
                        new String[]{messageId}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    isExist = true;
                } else {
                    isExist = false;
                }
            }
        } catch (Exception e) {
            Log.d("path---", "isMessageExist not close");
        } finally {
            // The cursor is closed in finally, so it is released on both the normal and the
            // exception path.
            if (cursor != null) {
                cursor.close();
            }
        }

        return isExist;
    }

    /**
     * 判断本地消息为messageid的消息是否存在
     *
     * @param context
     * @param localId
     * @return 是否已经存在该ID的消息
     */
    public static synchronized boolean isMessageExistLocal(Context context, String localId) {
        // Unlike isMessageExist, there is no "-1" guard here. insertRecord only calls it when the
        // local id is not "-1".
        Cursor cursor = null;
        boolean isExist = false;
        try {
            cursor = context.getContentResolver().query(UserMessageColumns.getContentUri(),
                    new String[]{"_localid"},
                    "_localid=?",
                    new String[]{localId}, null);
            if (cursor != null && cursor.getCount() > 0) {
                isExist = true;
            } else {
                isExist = false;
            }
        } catch (Exception e) {
            // A failed query is logged and reported as "not present".
            Log.d("path---", "isMessageExist not close");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isExist;
    }

    /**
     * 转义SQL字符串常量中的单引号
     *
     * @param value
     * @return
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so a value stays inside the quoted SQL literal it is appended
        // into; O'Neil becomes O''Neil. A null is passed through, and StringBuffer.append then
        // writes the four letters null into the SQL text.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 根据消息id，本地id查询数据库id 需要localId mid的区分，因为messageid 有可能是会没有的 -1
     *
     * @param context
     * @param messageId
     * @param localId
     * @return
     */
    public static int queryMessageAutoId(Context context, String messageId, String localId) {
        // Looks up a row's _id through the provider's "queryMessageAutoId" handler and returns 0
        // when no Bundle comes back or reading the int fails. The call itself is outside the try,
        // so an exception from the provider reaches the caller.
        StringBuffer sqlBuff = new StringBuffer();
        sqlBuff.append("SELECT ")
                .append("_id").append(" FROM ")
                .append("USER_MESSAGE_TABLE").append(" WHERE ");

        // A server id of "-1" means none was assigned yet, so the row is found by local id
        // instead. For example, mid "-1" and localId "abc" give WHERE _localid = 'abc' COLLATE
        // NOCASE; any other mid is matched on _mid.
        if ("-1".equalsIgnoreCase(messageId)) {
            sqlBuff.append("_localid").append(" = ")
                    .append("'").append(escapeSql(localId)).append("'").append(" COLLATE NOCASE ");
        } else {
            sqlBuff.append("_mid").append(" = ")
                    .append("'").append(escapeSql(messageId)).append("'").append(" COLLATE NOCASE ");
        }

        int count = 0;
        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryMessageAutoId", sqlBuff.toString(), null);
        try {
            if (null != bundle)
                count = bundle.getInt("queryMessageAutoId");
        } catch (Exception ignored) {
        }

        return count;
    }

    /**
     * 查询user与target之间聊天记录的最大时间戳
     *
     * @param context
     * @param user    当前用户
     * @return 当前user的聊天信息的最大时间戳
     */
    public static long queryMaxTimestamp(Context context, String user, String target) {
        // Builds SELECT max(_timestamp) over rows from user to target OR from target to user,
        // comparing names case-insensitively. Returns 0 when the Bundle is missing or has no
        // readable long.
        StringBuffer sqlBuff = new StringBuffer();
        sqlBuff.append("SELECT max(").append("_timestamp").append(") ");
        sqlBuff.append("FROM ").append("USER_MESSAGE_TABLE").append(" WHERE ");
        sqlBuff.append("(").append("_from").append(" = ")
                .append("'").append(escapeSql(user)).append("'").append(" COLLATE NOCASE ")
                .append(" AND ").append("_to").append(" = ")
                .append("'").append(escapeSql(target)).append("'").append(" COLLATE NOCASE ")
                .append(")");
        sqlBuff.append(" OR ");
        sqlBuff.append("(").append("_from").append(" = ")
                .append("'").append(escapeSql(target)).append("'").append(" COLLATE NOCASE ")
                .append(" AND ").append("_to").append(" = ")
                .append("'").append(escapeSql(user)).append("'").append(" COLLATE NOCASE ")
                .append(")");

        // The 0 default lets insertRecord treat a conversation with no rows as having no upper
        // bound.
        long timeStamp = 0;
        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryMaxTimestamp", sqlBuff.toString(), null);
        try {
            if (null != bundle)
                timeStamp = bundle.getLong("queryMaxTimestamp");
        } catch (Exception ignored) {
        }

        return timeStamp;
    }

    /**
     * 查询和指定的BaseMessage User聊天过的，最后的聊天记录列表
     *
     * @param context
     * @param user
     * @return
     */
    @SuppressWarnings("unchecked")
    public static List<ChatMessageBean> queryLastChatMessageList(Context context, String user) {
        // Returns two lists concatenated: first one summary row per conversation partner of user,
        // then every unread event row. The provider returns both as ChatMessageBean lists under
        // the Bundle key named after the call method.
        List<ChatMessageBean> results = new ArrayList<>();

        // 1
        StringBuffer sqlBuff = new StringBuffer();

        sqlBuff.append("SELECT ")
                .append("T").append(".")
                .append("_localid").append(" AS ").append("_localid").append(", ");

        sqlBuff.append("T").append(".")
                .append("_mid").append(" AS ").append("_mid").append(", ");

        sqlBuff.append("T").append(".")
                .append("_from").append(" AS ").append("_from").append(", ");

        sqlBuff.append("T").append(".")
                .append("_to").append(" AS ").append("_to").append(", ");

        sqlBuff.append("T").append(".")
                .append("_body").append(" AS ").append("_body").append(", ");

        // In SQLite, when a query uses a single MAX aggregate, the bare T columns in the same
        // select are taken from the row holding that maximum. Each group therefore reports the
        // body, ids and status of its latest message.
        sqlBuff.append("MAX (")
                .append("T").append(".")
                .append("_timestamp")
                .append(") AS ").append("_timestamp").append(", ");

        sqlBuff.append("T").append(".")
                .append("_type").append(" AS ").append("_type").append(", ");

        sqlBuff.append("T").append(".")
                .append("_btype").append(" AS ").append("_btype").append(", ");

        sqlBuff.append("T").append(".")
                .append("_bizType").append(" AS ").append("_bizType").append(", ");

        // A partner's display name is the profile nick, falling back to the profile name, and is
        // null when no USER row matches.
        sqlBuff.append("IFNULL (")
                .append("USER").append(".")
                .append("nick").append(", ")
                .append("USER").append(".")
                .append("name")
                .append(") AS ").append("_name").append(", ");

        sqlBuff.append("T").append(".")
                .append("_read").append(" AS ").append("_read").append(", ");

        sqlBuff.append("T").append(".")
                .append("_visible").append(" AS ").append("_visible").append(", ");

        sqlBuff.append("T").append(".")
                .append("_status").append(" AS ").append("_status").append(", ");

        sqlBuff.append("T").append(".")
                .append("_url").append(" AS ").append("_url").append(", ");

        sqlBuff.append("T").append(".")
                .append("_thumburl").append(" AS ").append("_thumburl").append(", ");

        sqlBuff.append("T").append(".")
                .append("_width").append(" AS ").append("_width").append(", ");

        sqlBuff.append("T").append(".")
                .append("_height").append(" AS ").append("_height").append(", ");

        sqlBuff.append("T").append(".")
                .append("_thread_id").append(" AS ").append("_thread_id").append(", ");

        sqlBuff.append("USER").append(".")
                .append("avatar").append(" AS ").append("_avatar").append(", ");

        // Counts the unread rows in each conversation group as _unreadCount, alongside the
        // latest-row columns.
        sqlBuff.append(" SUM (CASE")
                .append(" WHEN T.").append("_read").append("=")
                .append(ChatMessage.UNREAD).append(" THEN 1 ")
                .append("ELSE 0 END)")
                .append(" AS ").append("_unreadCount")
                .append(" FROM (");

        sqlBuff.append("SELECT ")
                .append("USER_MESSAGE_TABLE").append(".*").append(", ");

        // Adds a derived _user column naming the other party. With user "a", a row from "a" to "b"
        // gives _user "b", and a row from "b" to "a" also gives "b", so both directions land in
        // one group.
        sqlBuff.append(" (CASE WHEN ")
                .append("_from").append("=").append("'").append(escapeSql(user)).append("'")
                .append(" COLLATE NOCASE ").append(" THEN ")
                .append("_to")
                .append(" ELSE ").append("_from").append(" END)")
                .append(" AS ").append("_user");

        sqlBuff.append(" FROM ").append("USER_MESSAGE_TABLE");

        // The subquery keeps only rows where user is sender or receiver, so other accounts' rows
        // never enter the grouping.
        sqlBuff.append(" WHERE ")
                .append("_from")
                .append(" ='").append(escapeSql(user)).append("' ")
                .append(" COLLATE NOCASE ");

        sqlBuff.append(" OR ")
                .append("_to")
                .append(" ='").append(escapeSql(user)).append("' ")
                .append(" COLLATE NOCASE ");

        // LEFT JOIN keeps conversations whose partner has no USER row; their name and avatar
        // columns come back null instead of the conversation being dropped.
        sqlBuff.append(") T")
                .append(" LEFT JOIN ").append("USER")
                .append(" ON ")
                .append("USER").append(".")
                .append("name")
                .append(" = T.").append("_user");

        // Grouping with NOCASE merges partners whose names differ only by letter case into one
        // conversation row.
        sqlBuff.append(" GROUP BY T.").append("_user")
                .append(" COLLATE NOCASE ");

        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryLastChatMessageList", sqlBuff.toString(), null);
        // The Bundle must hold a List under this key. A Bundle without it makes addAll receive
        // null, which throws NullPointerException.
        if (null != bundle)
            results.addAll((List<ChatMessageBean>) bundle.get("queryLastChatMessageList"));

        // 2
        sqlBuff = new StringBuffer();
        // Event rows are picked by type and unread flag alone, newest first, and appended after
        // the conversation rows. The flag constants are written as quoted text.
        sqlBuff.append("SELECT * FROM ")
                .append("USER_MESSAGE_TABLE").append(" WHERE ")
                .append("_type").append(" = '")
                .append(ChatMessage.EVENT).append("'").append(" AND ")
                .append("_read").append(" = '")
                .append(ChatMessage.UNREAD).append("'")
                .append(" ORDER BY ").append("_timestamp").append(" DESC");

        bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryLastEventMessageList", sqlBuff.toString(), null);
        if (null != bundle)
            results.addAll((List<ChatMessageBean>) bundle.get("queryLastEventMessageList"));

        return results;
    }

    /**
     * 查询和指定的BaseMessage User的未读聊天记录
     *
     * @param context
     * @param user
     * @return
     */
    @SuppressWarnings("unchecked")
    public static List<ChatMessageBean> getUnreadMessageList(Context context, String user, String target) {
        // 查询和指定的BaseMessage User的未读聊天记录
        StringBuffer sqlBuff = new StringBuffer();

        // Matches unread chat-type rows in one direction only, sent by user to target. The result
        // is null, not an empty list, when the provider returns no Bundle.
        sqlBuff.append("SELECT * FROM ")
                .append("USER_MESSAGE_TABLE").append(" WHERE ")
                .append("_type").append(" = '")
                .append(ChatMessage.CHAT).append("'");

        sqlBuff.append(" AND ").append("_from")
                .append(" = '").append(escapeSql(user)).append("'")
                .append(" COLLATE NOCASE ");
        sqlBuff.append(" AND ").append("_to")
                .append(" = '").append(escapeSql(target)).append("'")
                .append(" COLLATE NOCASE ");

        sqlBuff.append(" AND ").append("_read")
                .append(" = '").append(ChatMessage.UNREAD).append("'");

        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryChatMessageList", sqlBuff.toString(), null);

        return null == bundle ? null : (List<ChatMessageBean>) bundle.get("queryChatMessageList");
    }

    /**
     * 查询和指定的BaseMessage User的聊天记录
     *
     * @param context
     * @param user
     * @return
     */
    public static List<ChatMessageBean> getChatMessage(Context context, String user, String target) {
        // Loads the newest page: 20 rows, with id 0 meaning no paging bound.
        return getChatMessage(context, user, target, 20, 0);
    }

    @SuppressWarnings("unchecked")
    public static List<ChatMessageBean> getChatMessage(Context context, String user, String target, int num, int id) {
        // Pages through a conversation by _id, newest first. With num 20 and id 500 it returns up
        // to 20 rows with _id below 500, highest first; passing the smallest _id of that page
        // fetches the next older page.
        StringBuffer sqlBuff = new StringBuffer();

        sqlBuff.append("SELECT * FROM ")
                .append("USER_MESSAGE_TABLE")
                .append(" WHERE ");

        sqlBuff.append(" ( ");
        sqlBuff.append("(");
        sqlBuff.append("_to").append(" = '")
                .append(escapeSql(target)).append("'")
                .append(" COLLATE NOCASE ");

        sqlBuff.append(" AND ").append("_from")
                .append(" = '").append(escapeSql(user)).append("'")
                .append(" COLLATE NOCASE ");
        sqlBuff.append(" ) OR ( ");
        sqlBuff.append("_from")
                .append(" = '").append(escapeSql(target)).append("'")
                .append(" COLLATE NOCASE ");
        sqlBuff.append(" AND ").append("_to")
                .append(" = '").append(escapeSql(user)).append("'")
                .append(" COLLATE NOCASE ");
        sqlBuff.append(")");
        sqlBuff.append(")");

        // Zero disables the bound, so the first call gets the latest rows. Ids are compared
        // numerically because the int is appended unquoted.
        if (id != 0) {
            sqlBuff.append(" AND ").append("_id").append(" < ").append(id).append("");
        }

        sqlBuff.append(" ORDER BY ").append("_id")
                .append(" DESC");

        // LIMIT is always added, so num 0 yields no rows here, unlike getChatMessageByBtype where
        // 0 removes the limit.
        sqlBuff.append(" LIMIT ").append(num);

        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryChatMessageList", sqlBuff.toString(), null);

        return null == bundle ? null : (List<ChatMessageBean>) bundle.get("queryChatMessageList");
    }

    @SuppressWarnings("unchecked")
    public static List<ChatMessageBean> getChatMessageByBtype(Context context, String user, String target, int num, int id, int btype, int direction) {
        // Like getChatMessage, but filtered to one _btype and able to page either way from id.
        StringBuffer sqlBuff = new StringBuffer();

        sqlBuff.append("SELECT * FROM ")
                .append("USER_MESSAGE_TABLE")
                .append(" WHERE ");

        sqlBuff.append(" ( ");
        sqlBuff.append("(");
        sqlBuff.append("_to").append(" = '")
                .append(escapeSql(target)).append("'")
                .append(" COLLATE NOCASE ");

        sqlBuff.append(" AND ").append("_from")
                .append(" = '").append(escapeSql(user)).append("'")
                .append(" COLLATE NOCASE ");
        sqlBuff.append(" ) OR ( ");
        sqlBuff.append("_from")
                .append(" = '").append(escapeSql(target)).append("'")
                .append(" COLLATE NOCASE ");
        sqlBuff.append(" AND ").append("_to")
                .append(" = '").append(escapeSql(user)).append("'")
                .append(" COLLATE NOCASE ");
        sqlBuff.append(")");
        sqlBuff.append(")");

        // direction -1 selects rows older than id; every other value selects newer ones. Results
        // stay ordered by _id descending either way, so with id 100, direction 1 and num 10 over
        // rows 101 to 150, the rows returned are 150 down to 141.
        if (id != 0) {
            if (direction == -1)
                sqlBuff.append(" AND ").append("_id").append(" < ").append(id).append("");
            else
                sqlBuff.append(" AND ").append("_id").append(" > ").append(id).append("");
        }

        // btype is an int and is appended unquoted, so it compares as a number.
        sqlBuff.append(" AND ").append("_btype").append(" = ").append(btype).append("");

        sqlBuff.append(" ORDER BY ").append("_id")
                .append(" DESC");
        // num 0 leaves out LIMIT and returns every matching row.
        if (num != 0) {
            sqlBuff.append(" LIMIT ").append(num);
        }

        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryChatMessageListBtype", sqlBuff.toString(), null);

        return null == bundle ? null : (List<ChatMessageBean>) bundle.get("queryChatMessageListBtype");
    }

    @SuppressWarnings("unchecked")
    public static List<ChatMessageBean> getChatMessageNumberList(Context context, String user, String target, int limitNum) {
        // 查询和指定的BaseMessage User的聊天记录
        StringBuffer sqlBuff = new StringBuffer();

        // Returns the latest limitNum chat-type rows of the conversation in both directions,
        // highest _id first, with no paging bound.
        sqlBuff.append("SELECT * FROM ")
                .append("USER_MESSAGE_TABLE").append(" WHERE ")
                .append("_type").append(" = '")
                .append(ChatMessage.CHAT).append("'");

        sqlBuff.append(" AND ").append("( ");
        sqlBuff.append("(");
        sqlBuff.append("_to").append(" = '")
                .append(escapeSql(target)).append("'")
                .append(" COLLATE NOCASE ");

        sqlBuff.append(" AND ").append("_from")
                .append(" = '").append(escapeSql(user)).append("'")
                .append(" COLLATE NOCASE ");
        sqlBuff.append(" ) OR ( ");
        sqlBuff.append("_from")
                .append(" = '").append(escapeSql(target)).append("'")
                .append(" COLLATE NOCASE ");
        sqlBuff.append(" AND ").append("_to")
                .append(" = '").append(escapeSql(user)).append("'")
                .append(" COLLATE NOCASE ");

        sqlBuff.append(")");
        sqlBuff.append(")");

        sqlBuff.append(" ORDER BY ").append("_id")
                .append(" DESC");
        // LIMIT is always appended, so limitNum 0 returns no rows.
        sqlBuff.append(" LIMIT ").append(limitNum);

        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryChatMessageList", sqlBuff.toString(), null);

        return null == bundle ? null : (List<ChatMessageBean>) bundle.get("queryChatMessageList");
    }

    @SuppressWarnings("unchecked")
    public static List<ChatMessageBean> getChatMessageForMid(Context context, String user,
                                                             String target, String mid) {
        StringBuffer sqlBuff = new StringBuffer();
        // Rows are matched on chat type and an exact, case-sensitive _mid only; the result is a
        // list even though normally one row matches.
        sqlBuff.append("SELECT * FROM ")
                .append("USER_MESSAGE_TABLE").append(" WHERE ")
                .append("_type").append(" = '")
                .append(ChatMessage.CHAT).append("'");

        sqlBuff.append(" AND ").append("_mid").append(" = '")
                .append(escapeSql(mid)).append("'");

        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryChatMessageList", sqlBuff.toString(), null);

        return null != bundle ? (List<ChatMessageBean>) bundle.get("queryChatMessageList") :
                null;

    }

    @SuppressWarnings("unchecked")
    public static List<ChatMessageBean> getChatMessageForLocalId(Context context, String user, String target, String localId) {
        StringBuffer sqlBuff = new StringBuffer();
        // Same lookup as getChatMessageForMid, keyed on _localid instead.
        sqlBuff.append("SELECT * FROM ")
                .append("USER_MESSAGE_TABLE").append(" WHERE ")
                .append("_type").append(" = '")
                .append(ChatMessage.CHAT).append("'");

        sqlBuff.append(" AND ").append("_localid").append(" = '").append(escapeSql(localId)).append("'");

        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryChatMessageList", sqlBuff.toString(), null);

        return null == bundle ? null : (List<ChatMessageBean>) bundle.get("queryChatMessageList");
    }

    public static boolean markAsRead(Context context, String user, String target, String mid) {
        // Marks the conversation read; a non-empty mid restricts the change as described in
        // markReadFlag.
        return markReadFlag(context, user, target, mid, ChatMessage.READ);
    }

    /**
     * 标志已读和未读
     *
     * @param context
     * @param user
     * @param target
     * @param mid
     * @param isRead
     * @return
     */
    public static boolean markReadFlag(Context context, String user, String target, String mid, int isRead) {
        // Sets _read to isRead on every row of the conversation in both directions. The flag is
        // written as a quoted literal.
        StringBuffer sqlBuff = new StringBuffer();

        sqlBuff.append("UPDATE ")
                .append("USER_MESSAGE_TABLE").append(" SET ")
                .append("_read").append(" = '")
                .append(isRead).append("'")
                .append(" WHERE ");

        sqlBuff.append(" (")
                .append("(")
                .append("_from").append(" = ")
                .append("'").append(escapeSql(user)).append("'").append(" COLLATE NOCASE ")
                .append(" AND ").append("_to").append(" = ")
                .append("'").append(escapeSql(target)).append("'").append(" COLLATE NOCASE ")
                .append(")");
        sqlBuff.append(" OR ");
        sqlBuff.append("(").append("_from").append(" = ")
                .append("'").append(escapeSql(target)).append("'").append(" COLLATE NOCASE ")
                .append(" AND ").append("_to").append(" = ")
                .append("'").append(escapeSql(user)).append("'").append(" COLLATE NOCASE ")
                .append(")");
        sqlBuff.append(")");

        // With a non-empty mid, only rows whose _mid compares <= the quoted mid are changed. An
        // empty or null mid changes the whole conversation.
        if (!TextUtils.isEmpty(mid)) {
            sqlBuff.append(" AND ").append("_mid").append("<= ")
                    .append("'").append(escapeSql(mid)).append("'");
        }
        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "setChatMessageReadFlag", sqlBuff.toString(), null);

        // Reports success whenever the provider returned a Bundle. The number of rows changed is
        // not checked.
        return null != bundle;
    }

    /**
     * 标志是否已播放
     *
     * @param context
     * @param mid
     * @param play
     * @return
     */
    public static boolean markPlayFlag(Context context, String mid, int play) {
        // Sets _play on rows with this _mid, case-insensitively. It reuses the
        // "setChatMessageReadFlag" handler because the SQL text itself names the column being
        // updated.
        StringBuffer sqlBuff = new StringBuffer();

        sqlBuff.append("UPDATE ")
                .append("USER_MESSAGE_TABLE").append(" SET ")
                .append("_play").append(" = '")
                .append(play).append("'")
                .append(" WHERE ");

        sqlBuff.append(" (")
                .append("_mid").append(" = ")
                .append("'").append(escapeSql(mid)).append("'").append(" COLLATE NOCASE ")
                .append(")");

        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "setChatMessageReadFlag", sqlBuff.toString(), null);

        return null != bundle;
    }


    /**
     * 删除消息记录
     *
     * @param context
     * @param user
     * @param target
     */
    public static void deleteRecord(Context context, String user, String target) {

        try {
            // The maximum mid is read before deleting, while the rows still exist. It spans all of
            // user's conversations, not just this one, and is handed to LocalCache afterwards.
            String maxId = getMaxMessageId(context, user);

            // Two deletes cover both directions of the conversation with bound arguments, so the
            // names need no escaping.
            context.getContentResolver().delete(UserMessageColumns.getContentUri(),
                    "_from" + "=? COLLATE NOCASE and " + "_to" + "=? " +
                            "COLLATE NOCASE ", new
                            String[]{user, target});
            context.getContentResolver().delete(UserMessageColumns.getContentUri(),
                    "_from" + "=? COLLATE NOCASE and " + "_to" + "=? " +
                            "COLLATE NOCASE ", new
                            String[]{target, user});

            // Runs only if both deletes succeed; any exception skips it and is only printed.
            LocalCache.setMaxDeleted(context, user, maxId, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除消息记录
     *
     * @param context
     * @param user
     * @param target
     */
    public static void deleteMessageRecord(Context context, String user, String target) {

        try {
            // The received and sent maxima are read before deleting, for the same reason as in
            // deleteRecord, and are stored separately in LocalCache.
            String maxToId = getMaxToMessageId(context, user);
            String maxFromId = getMaxFromMessageId(context, user);

            // 删除 自己 向 对方 发的消息
            context.getContentResolver().delete(UserMessageColumns.getContentUri(),
                    "_from" + "=? COLLATE NOCASE and " + "_to" + "=? " +
                            "COLLATE NOCASE ", new
                            String[]{user, target});
            // 删除 对方 向 自己 发的消息
            context.getContentResolver().delete(UserMessageColumns.getContentUri(),
                    "_from" + "=? COLLATE NOCASE and " + "_to" + "=? " +
                            "COLLATE NOCASE ", new
                            String[]{target, user});

            LocalCache.setMaxToDeleted(context, user, maxToId, false);
            LocalCache.setMaxFromDeleted(context, user, maxFromId, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除过期的已读消息记录
     *
     * @param context
     */
    public static void deleteExpired(Context context) {
        try {
            // The cutoff is the current time minus MessageCenter.EXPIRATION_MILLIS. Only rows that
            // are read and stamped at or before that cutoff are removed; unread rows stay
            // regardless of age.
            long expiredTime = System.currentTimeMillis() - MessageCenter.EXPIRATION_MILLIS;
            context.getContentResolver().delete(UserMessageColumns.getContentUri(),
                    "_timestamp" + "<=? AND " + "_read" + "=?",
                    new String[]{String.valueOf(expiredTime), String.valueOf(ChatMessage.READ)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 更新消息状态
    public static void updateMessageStatus(Context context, ChatMessage message) {
        // Updates every row sharing the message's local id, so a message still without a server id
        // can have its status changed.
        try {
            ContentValues values = new ContentValues();
            values.put("_status", message.getStatus().ordinal());
            context.getContentResolver().update(UserMessageColumns.getContentUri(), values,
                    "_localid" + "=?",
                    new
                            String[]{message.getLocalId()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same update as the ChatMessage overload, for callers that only hold the local id and the new
     * status.
     */
    public static void updateMessageStatus(Context context, String localId, MessageStatus status) {
        try {
            ContentValues values = new ContentValues();
            values.put("_status", status.ordinal());
            context.getContentResolver().update(UserMessageColumns.getContentUri(), values,
                    "_localid" + "=?",
                    new
                            String[]{localId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only the fields supplied: a non-empty mid, a non-null status, or both. With neither,
     * no update is issued.
     */
    public static void updateMessageId(Context context, String localId, String mid, MessageStatus status) {
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(mid) || status != null) {
            if (!TextUtils.isEmpty(mid))
                values.put("_mid", mid);
            if (status != null)
                values.put("_status", status.ordinal());

            try {
                context.getContentResolver().update(UserMessageColumns.getContentUri(), values,
                        "_localid" + "=?",
                        new String[]{localId});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when localId is empty, either URL is null, or the update throws. Empty URL
     * strings are accepted, and an update matching zero rows still returns true, because only a
     * negative count counts as failure.
     */
    public static boolean updateMessagePictureUrl(Context context, String localId, String url, String thumbURL) {
        boolean result = true;
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(localId) && url != null && thumbURL != null) {
            values.put("_url", url);
            values.put("_thumburl", thumbURL);
            try {
                int val = context.getContentResolver().update(UserMessageColumns.getContentUri(), values,
                        "_localid" + "=?",
                        new String[]{localId});
                if (val <= -1)
                    result = false;
            } catch (Exception e) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * An empty or null body is rejected with false. localId is not checked, so the update's row
     * count decides nothing beyond the negative-count test.
     */
    public static boolean updateMessageBody(Context context, String localId, String body) {
        boolean result = true;
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(body)) {
            values.put("_body", body);
            try {
                int val = context.getContentResolver().update(UserMessageColumns.getContentUri(), values,
                        "_localid" + "=?",
                        new String[]{localId});
                if (val <= -1)
                    result = false;
            } catch (Exception e) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Same as updateMessageBody but matches rows by _mid.
     */
    public static boolean updateMessageBodyByMid(Context context, String mid, String body) {
        boolean result = true;
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(body)) {
            values.put("_body", body);
            try {
                int val = context.getContentResolver().update(UserMessageColumns.getContentUri(), values,
                        "_mid" + "=?",
                        new String[]{mid});
                if (val <= -1)
                    result = false;
            } catch (Exception e) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 获取和user与target聊天的最大mid
     *
     * @param context
     * @param user
     * @param target
     * @return
     */
    public static String getMaxMessageId(Context context, String user, String target) {
        // Casting _mid to an integer type makes max numeric. Of '9' and '10' it picks 10, where a
        // text comparison would pick '9'. Unassigned "-1" ids are excluded and only this pair's
        // conversation is scanned.
        StringBuffer sqlBuff = new StringBuffer();
        sqlBuff.append("SELECT max(")
                .append("cast(")
                .append("_mid").append(" as ").append("long ").append("int")
                .append(") ").append(") ");
        sqlBuff.append("FROM ").append("USER_MESSAGE_TABLE").append(" WHERE ");
        sqlBuff.append("_mid").append(" <> ").append("'").append("-1").append("' ");
        sqlBuff.append(" AND ");
        sqlBuff.append("(").append("(").append("_from").append(" = ")
                .append("'").append(escapeSql(user)).append("'").append(" COLLATE NOCASE ")
                .append(" AND ").append("_to").append(" = ")
                .append("'").append(escapeSql(target)).append("'").append(" COLLATE NOCASE ")
                .append(")");

        sqlBuff.append(" OR ");

        sqlBuff.append("(").append("_from").append(" = ")
                .append("'").append(escapeSql(target)).append("'").append(" COLLATE NOCASE ")
                .append(" AND ").append("_to").append(" = ")
                .append("'").append(escapeSql(user)).append("'").append(" COLLATE NOCASE ")
                .append(")");
        sqlBuff.append(")");

        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryUserMessageid", sqlBuff.toString(), null);

        // The provider's result is read as a String; a missing Bundle gives null.
        return null == bundle ? null : (String) bundle.get("queryUserMessageid");
    }

    /**
     * 获取用户的最大消息ID mid
     *
     * @param context
     * @param user
     * @return
     */
    public static String getMaxMessageId(Context context, String user) {
        // Scans every row user sent or received. "-1" is not excluded, so it is returned only when
        // no row has a higher numeric mid.
        StringBuffer sqlBuff = new StringBuffer();
        sqlBuff.append("SELECT max(")
                .append("cast(")
                .append("_mid").append(" as ").append("long ").append("int")
                .append(") ").append(") ");
        sqlBuff.append("FROM ").append("USER_MESSAGE_TABLE").append(" WHERE ");

        sqlBuff.append("_from").append(" = ")
                .append("'").append(escapeSql(user)).append("'").append(" COLLATE NOCASE ")
                .append(" OR ").append("_to").append(" = ")
                .append("'").append(escapeSql(user)).append("'").append(" COLLATE NOCASE ");

        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryUserMessageid", sqlBuff.toString(), null);

        return null == bundle ? null : (String) bundle.get("queryUserMessageid");
    }

    /**
     * 获取对方发给用户的最大消息ID mid
     *
     * @param context
     * @param user
     * @return
     */
    public static String getMaxToMessageId(Context context, String user) {
        // Covers only rows addressed to user, meaning messages received from any partner.
        StringBuffer sqlBuff = new StringBuffer();
        sqlBuff.append("SELECT max(")
                .append("cast(")
                .append("_mid").append(" as ").append("long ").append("int")
                .append(") ").append(") ");
        sqlBuff.append("FROM ").append("USER_MESSAGE_TABLE").append(" WHERE ");

        sqlBuff.append("_to").append(" = ")
                .append("'").append(escapeSql(user)).append("'").append(" COLLATE NOCASE ");

        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryUserMessageid", sqlBuff.toString(), null);

        return null == bundle ? null : (String) bundle.get("queryUserMessageid");
    }

    /**
     * 获取用户发给对方的最大消息ID mid
     *
     * @param context
     * @param user
     * @return
     */
    public static String getMaxFromMessageId(Context context, String user) {
        // Covers only rows sent by user to any partner.
        StringBuffer sqlBuff = new StringBuffer();
        sqlBuff.append("SELECT max(")
                .append("cast(")
                .append("_mid").append(" as ").append("long ").append("int")
                .append(") ").append(") ");
        sqlBuff.append("FROM ").append("USER_MESSAGE_TABLE").append(" WHERE ");

        sqlBuff.append("_from").append(" = ")
                .append("'").append(escapeSql(user)).append("'").append(" COLLATE NOCASE ");

        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryUserMessageid", sqlBuff.toString(), null);

        return null == bundle ? null : (String) bundle.get("queryUserMessageid");
    }


    /**
     * 获取用户的最小消息ID mid
     *
     * @param context
     * @param user
     * @return
     */
    public static String getMinMessageId(Context context, String user) {
        // Returns the smallest _mid among user's rows in either direction, skipping unassigned
        // "-1" ids. Unlike the max queries, _mid is not cast here.
        StringBuffer sqlBuff = new StringBuffer();
        sqlBuff.append("SELECT min(")
                .append("_mid")
                .append(") ");
        sqlBuff.append("FROM ").append("USER_MESSAGE_TABLE").append(" WHERE ");

        sqlBuff.append("_mid").append(" <> ").append("'").append("-1").append("' ");
        sqlBuff.append("AND (")
                .append("_from").append(" = ")
                .append("'").append(escapeSql(user)).append("'").append(" COLLATE NOCASE ")
                .append(" OR ").append("_to").append(" = ")
                .append("'").append(escapeSql(user)).append("'").append(" COLLATE NOCASE ");
        sqlBuff.append(")");

        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryUserMessageid", sqlBuff.toString(), null);

        return null == bundle ? null : (String) bundle.get("queryUserMessageid");
    }

    /**
     * 查询指定用户的未读消息总数
     *
     * @param context
     * @param user    自己账号
     * @return 未读消息总数
     */
    public static int getUserTotalUnreadMessageCount(Context context, String user) {
        // Counts unread rows addressed to user from any sender. The provider's count comes back
        // under "queryUserUnreadCount", and 0 is returned when the Bundle is missing or
        // unreadable.
        StringBuffer sqlBuff = new StringBuffer();
        sqlBuff.append("SELECT count(*) ");
        sqlBuff.append("FROM ").append("USER_MESSAGE_TABLE").append(" WHERE ");

        sqlBuff.append("_read").append("=").append(ChatMessage.UNREAD);

        sqlBuff.append(" AND ");

        sqlBuff.append("(").append("_to").append(" = ").append("'").append(escapeSql(user)).append("'")
                .append(" COLLATE NOCASE ");
        sqlBuff.append(")");

        int SUM = 0;
        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryUserUnreadCount", sqlBuff.toString(), null);
        try {
            if (null != bundle) {
                SUM = bundle.getInt("queryUserUnreadCount");
            }
        } catch (Exception e) {
        }

        return SUM;
    }

    /**
     * 查询指定用户指定对话中的未读消息总数
     *
     * @param context
     * @param user    自己账号
     * @param fromId  会话对象id
     * @return 指定用户指定对话中的未读消息总数
     */
    public static int getUnreadMessageCountByUser(Context context, String user, String fromId) {
        // Narrows the unread count to rows sent by fromId to user. Unread rows user sent to fromId
        // are not counted.
        StringBuffer sqlBuff = new StringBuffer();
        sqlBuff.append("SELECT count(*) ");
        sqlBuff.append("FROM ").append("USER_MESSAGE_TABLE").append(" WHERE ");

        sqlBuff.append("_read").append("=").append(ChatMessage.UNREAD);

        sqlBuff.append(" AND ");

        sqlBuff.append("(");
        sqlBuff.append("(").append("_from").append(" = ")
                .append("'").append(escapeSql(fromId)).append("'").append(" COLLATE NOCASE ")
                .append(" AND ").append("_to").append(" = ")
                .append("'").append(escapeSql(user)).append("'").append(" COLLATE NOCASE ")
                .append(")");
        sqlBuff.append(")");

        int SUM = 0;
        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryUserUnreadCount", sqlBuff.toString(), null);
        try {
            if (null != bundle) {
                SUM = bundle.getInt("queryUserUnreadCount");
            }
        } catch (Exception e) {
        }

        return SUM;
    }

    /**
     * 查询指定用户的消息总数
     *
     * @param context
     * @param user    自己账号
     * @return 消息总数
     */
    public static int getUserTotalMessageCount(Context context, String user) {
        // Counts every row user sent or received, read or not. It reuses the
        // "queryUserUnreadCount" handler because the SQL text alone defines what is counted.
        StringBuffer sqlBuff = new StringBuffer();
        sqlBuff.append("SELECT count(*) ");
        sqlBuff.append("FROM ").append("USER_MESSAGE_TABLE").append(" WHERE ");

        sqlBuff.append("(").append("_from").append(" = ").append("'").append(escapeSql(user)).append("'")
                .append(" COLLATE NOCASE ");
        sqlBuff.append(" OR ").append("_to").append(" = ").append("'").append(escapeSql(user)).append("'")
                .append(" COLLATE NOCASE ");
        sqlBuff.append(")");

        int SUM = 0;
        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryUserUnreadCount", sqlBuff.toString(), null);
        try {
            if (null != bundle) {
                SUM = bundle.getInt("queryUserUnreadCount");
            }
        } catch (Exception e) {
        }

        return SUM;
    }


    /**
     * 查询和指定的BaseMessage User聊天过的，最后的聊天记录列表
     *
     * @param context
     * @param user
     * @return
     */
    @SuppressWarnings("unchecked")
    public static List<FlightHotelMessageBean> queryMessageListInfo(Context context, String user) {
        // Builds one summary row per conversation partner of user. Each row holds avatar, latest
        // timestamp (ts), title, uid, unread count, at count, push (the blacklist count below) and
        // bizType, mapped to FlightHotelMessageBean. uid comes from the USER row, so it is null
        // for partners without a profile.
        List<FlightHotelMessageBean> results = new ArrayList<>();

        StringBuffer sqlBuff = new StringBuffer();

        sqlBuff.append("SELECT ")
                .append("USER").append(".")
                .append("avatar").append(" AS ").append("avatar").append(", ");

        // As in queryLastChatMessageList, the MAX aggregate makes SQLite take bare T columns from
        // each group's newest row.
        sqlBuff.append("MAX ")
                .append("( T").append(".")
                .append("_timestamp")
                .append(" ) AS ").append("ts").append(", ");


        sqlBuff.append("IFNULL ")
                .append("( ").append("USER").append(".")
                .append("nick").append(", ")
                .append("USER").append(".")
                .append("name")
                .append(" ) ").append(" AS ").append("title").append(", ");

        sqlBuff.append("USER").append(".")
                .append("name").append(" AS ").append("uid").append(", ");

        // Counts unread rows per partner, comparing _read with the unquoted flag value.
        sqlBuff.append(" SUM ")
                .append("( CASE")
                .append(" WHEN T.").append("_read").append(" = ")
                .append(ChatMessage.UNREAD).append(" THEN 1 ")
                .append("ELSE 0 END)")
                .append(" AS ").append("unread").append(", ");

        // 统计@了自己的未读消息数量
        sqlBuff.append(" SUM ( CASE")
                .append(" WHEN ( T.").append("_btype").append(" = ").append("'9'")
                .append(" AND ").append("T.").append("_read").append(" =' ").append(ChatMessage.UNREAD).append("' )")
                .append(" THEN 1 ELSE 0 END )")
                .append(" AS ").append("at").append(", ");

        // 该会话在黑名单表中状态为1的记录数
        sqlBuff.append(" ( ").append("SELECT ")
                .append("count").append(" ( * ) ").append(" FROM ").append("UASER_BLACKLIST_TABLE");

        // This subquery runs once per group and counts blacklist rows from user to that group's
        // _user whose status is '1'.
        sqlBuff.append(" WHERE ").append("UASER_BLACKLIST_TABLE").append(".")
                .append("_from").append("=").append("'").append(escapeSql(user)).append("'").append("COLLATE NOCASE ");
        sqlBuff.append(" AND ").append("UASER_BLACKLIST_TABLE").append(".")
                .append("_to").append("=")
                .append(" T.").append("_user");
        sqlBuff.append(" AND ").append(
                "UASER_BLACKLIST_TABLE").append(".").append("_status")
                .append(" = ").append("'1'")
                .append(" ) AS ").append("push").append(",");

        // 用户的业务类型
        sqlBuff.append("USER").append(".")
                .append("biztype").append(" AS ").append("bizType");


        // The inner select derives _user as the other party in the same way as
        // queryLastChatMessageList, and keeps only rows involving user.
        sqlBuff.append(" FROM (")
                .append(" SELECT ")
                .append("USER_MESSAGE_TABLE").append(".*, ");

        sqlBuff.append(" ( CASE WHEN ")
                .append("_from").append(" = '").append(escapeSql(user)).append("'")
                .append(" COLLATE NOCASE THEN ")
                .append("_to")
                .append(" ELSE ").append("_from").append(" END )")
                .append(" AS ").append("_user")
                .append(" FROM ").append("USER_MESSAGE_TABLE")
                .append(" WHERE ")
                .append("_from").append(" = ").append("'").append(escapeSql(user)).append("'").append("COLLATE NOCASE").append(" OR ")
                .append("_to")
                .append(" = ").append("'").append(escapeSql(user)).append("'").append("COLLATE NOCASE ").append(") T")
                .append(" LEFT JOIN ").append("USER")
                .append(" ON ")
                .append("USER").append(".").append("name")
                .append(" = T.").append("_user");

        // NOCASE grouping merges partners that differ only in letter case.
        sqlBuff.append(" GROUP BY T.").append("_user")
                .append(" COLLATE NOCASE ");

        // Orders conversations by the timestamp of their newest row, so the most recent
        // conversation comes first.
        sqlBuff.append(" ORDER BY T.").append("_timestamp").append(" DESC ");

        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryLastChatNMessagesList", sqlBuff.toString(), null);

        // A missing Bundle leaves the list empty instead of returning null.
        if (null != bundle) {
            results.addAll((List<FlightHotelMessageBean>) bundle.get("queryLastChatNMessagesList"));
        }

        return results;
    }

    /**
     * 查询user与uid之间最近的3条消息（_type不为3）
     *
     * @param context
     * @param user
     * @return
     */
    @SuppressWarnings("unchecked")
    public static List<ChatMessageBean> queryLastChatMessagesList(Context context, String user, String uid) {
        List<ChatMessageBean> results = new ArrayList<>();

        StringBuffer sqlBuff = new StringBuffer();

        // Ordering is by _timestamp rather than _id, unlike the paging queries, so the three rows
        // are the latest by message time.
        sqlBuff.append("SELECT ")
                .append("* ").append("FROM ")
                .append("USER_MESSAGE_TABLE").append(" WHERE ")
                .append("( ")
                .append("( ")
                .append("( ")
                .append("_from").append(" = '").append(escapeSql(user)).append("'").append("COLLATE NOCASE ")
                .append(" AND ").append("_to").append(" = ").append("'").append(escapeSql(uid)).append("'").append("COLLATE NOCASE ").append(")")
                .append(" OR ")
                .append("( ")
                .append("_from").append(" = ").append("'").append(escapeSql(uid)).append("'").append("COLLATE NOCASE")
                .append(" AND ").append("_to").append(" = ").append("'").append(escapeSql(user)).append("'").append("COLLATE NOCASE ").append(")")
                .append(" )")
                .append("AND")
                .append(" ( ").append("_type").append(" != ").append("3").append(" ) ")
                .append(")");
        sqlBuff.append(" ORDER BY ").append("_timestamp").append(" DESC ").append(" LIMIT 3 ");

        Bundle bundle = context.getContentResolver().call(UserMessageColumns.getContentUri(),
                "queryMessageInfoList", sqlBuff.toString(), null);

        // A missing Bundle yields an empty list, not null.
        if (null != bundle) {
            results.addAll((List<ChatMessageBean>) bundle.get("queryMessageInfoList"));
        }

        return results;
    }

    public static boolean deleteMessage(String mid, String localId) {
        // Both ids must be non-empty even though only one is used to find the row.
        if (TextUtils.isEmpty(mid) || TextUtils.isEmpty(localId)) {
            return false;
        }

        boolean result = false;
        // Uses the context from CommonUtil rather than a parameter; a null context makes the
        // method return false.
        Context context = CommonUtil.getContext();
        if (null != context) {
            try {
                int val = -1;
                // A server id of "-1" means the row is only known by its local id; otherwise the
                // row is found by _mid. Both matches ignore case.
                if ("-1".equals(mid)) {
                    val = context.getContentResolver().delete(UserMessageColumns.getContentUri(),
                            "_localid" + "=? COLLATE NOCASE", new String[]{localId});
                } else {
                    val = context.getContentResolver().delete(UserMessageColumns.getContentUri(),
                            "_mid" + "=? COLLATE NOCASE", new String[]{mid});
                }

                // true only when at least one row was removed. Zero rows, a negative count, or an
                // exception all give false.
                if (val >= 1) {
                    result = true;
                }
            } catch (Exception e) {
            }
        }

        return result;
    }
}
